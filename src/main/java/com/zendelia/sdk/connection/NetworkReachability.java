package com.zendelia.sdk.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Provides methods to get and evaluate the devices network connectivity state.
 */
public final class NetworkReachability {

    private NetworkReachability() {
	super();
    }

    /**
     * Returns the device's current network connectivity state. True is returned if the network is Reachable
     */
    public static boolean isReachable(final Context context) {
	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
		Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	// null if no default network is currently active  
	if (activeNetwork == null) {
	    return false;
	}

	int activeNetworkType = activeNetwork.getType();
	return (activeNetworkType == ConnectivityManager.TYPE_MOBILE
		|| activeNetworkType == ConnectivityManager.TYPE_WIFI);
    }

    public static int getNetworkType(final Context context) {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
    			Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	// null if no default network is currently active  
    	if (activeNetwork == null) {
    		return -1;
    	}
    	return activeNetwork.getType();
    }
}
