/*
 * Keeps one shared, lazily created instance that collects device, app, locale, time and network
 * details into a string map under dotted keys for ad targeting. updateTargetingParams reads each
 * value from Android services and the Java runtime and overwrites the map entries, while
 * getTargetingParams hands out that same map rather than a copy. The advertising id and
 * do-not-track flag are only stored by their setters and copied into the map at the next update,
 * so the setters must run before updateTargetingParams for their values to appear.
 */
package com.zendelia.targeting;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zendelia.sdk.connection.NetworkReachability;
import com.zendelia.sdk.util.Constants;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class YOCAdTargeting {
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static YOCAdTargeting instance; 

	private String advertisingId = "";
	/**
	 * Starts as "1", so do-not-track is reported until setIsTrackingEnabled(true) is called.
	 */
	private String doNotTrack = "1";
	/**
	 * Filled only by updateTargetingParams and empty until that method first runs.
	 */
	private final Map<String, String> targetingParams;

	private YOCAdTargeting() {
		this.targetingParams = new HashMap<String,String>();
	}

	public static YOCAdTargeting getInstance() {
		if (instance == null){
			instance = new YOCAdTargeting();
		}
		return instance;
	}

	public final Map<String, String> getTargetingParams() {
		// Returns the live map, so callers see later updates, and any change they make alters the
		// shared state.
		return targetingParams;
	}

	public final void updateTargetingParams(Context context)
			throws PackageManager.NameNotFoundException, IOException {
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		// Width and height of the default display in pixels, as strings.
		String resolutionLayerWidth = String.valueOf(d.getWidth());
		String resolutionLayerHeight = String.valueOf(d.getHeight());
		
		String deviceName = Build.PRODUCT;
		String deviceModel = Build.MODEL;
		String deviceVendor = Build.MANUFACTURER;
		String deviceVersion = "";
		String deviceDoNotTrack = doNotTrack;

		// A WebView is created only to read the default user agent, then destroyed; it needs a
		// thread able to host views, normally the main thread.
		WebView webView = new WebView(context);
		String deviceUseragent = webView.getSettings().getUserAgentString();
		webView.destroy();
		
		// A null receiver reads the sticky battery broadcast without registering anything.
		Intent batteryStatus = context.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// E.g. level 45 of scale 100 gives 0.45 and then "45.0"; if both extras are missing, -1 /
		// -1 gives "100.0".
		float batteryPct = level / (float) scale;
		String deviceBatteryStatus = String.valueOf(batteryPct * 100);
		String osName = "Android";
		String osVersion = String.valueOf(Build.VERSION.RELEASE);
		
		
		// packageName of the app's own package, so it equals context.getPackageName(); the lookup
		// throws NameNotFoundException if it fails.
		String appName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		String deviceIdentifierOpenUdid = advertisingId;
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String environmentCarrier = telephonyManager.getNetworkOperatorName();

		int timezoneGmtTime = 0;
		String environmentTimezone = "GMT";
		TimeZone timeZone = TimeZone.getDefault();
		// The raw offset leaves out daylight saving time.
		timezoneGmtTime = timeZone.getRawOffset();
		// Integer division truncates to whole hours: 3600000 ms gives "GMT+1", -18000000 gives
		// "GMT-5", 19800000 gives "GMT+5", and zero takes the else branch to give "GMT0".
		if (timezoneGmtTime > 0) {
			environmentTimezone += "+" + (timezoneGmtTime / (1000 * 60 * 60));
		} else {
			environmentTimezone += (timezoneGmtTime / (1000 * 60 * 60)); // milliseconds to hours
		}
		Calendar calendar = Calendar.getInstance();
		// Milliseconds since the epoch at the moment of the update.
		String environmentTimestamp = String.valueOf(calendar.getTimeInMillis());

		String environmentMcc = "";
		String environmentMnc = "";
		// E.g. "26201" splits into MCC "262" and MNC "01"; a string of three or fewer characters
		// becomes the MCC as a whole, with an empty MNC.
		String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null) {
        	if (networkOperator.length() > 3) {
        		environmentMcc = networkOperator.substring(0, 3);
        	} else {
        		environmentMcc = networkOperator;
        	}
        }
        
        if (networkOperator != null) {
        	if (networkOperator.length()  > 3) {
        		environmentMnc = networkOperator.substring(3);
        	}
        }
		// Country comes from the resource configuration locale and language from the JVM default
		// locale, which are separate sources.
		String environmentCountry = context.getResources()
				.getConfiguration().locale.getCountry();
		String environmentLanguage = Locale.getDefault().getLanguage();
		
		String connectionType = "Offline";
		int currentNetworkType = NetworkReachability.getNetworkType(context);
		// any other type counts as Offline
		if (currentNetworkType == ConnectivityManager.TYPE_WIFI){
			connectionType = "Wifi";
		} else if (currentNetworkType == ConnectivityManager.TYPE_MOBILE){
			connectionType = "Cell";
		}

		targetingParams.put("resolution.layer.width", resolutionLayerWidth);
		targetingParams.put("resolution.layer.height", resolutionLayerHeight);
		targetingParams.put("device.name", deviceName);
		targetingParams.put("device.model", deviceModel);
		targetingParams.put("device.vendor", deviceVendor);
		// device.version and device.identifier.apple are always written as empty strings.
		targetingParams.put("device.version", deviceVersion);
		targetingParams.put("device.useragent", deviceUseragent);
		targetingParams.put("device.battery.status", deviceBatteryStatus);
		targetingParams.put("device.dnt", deviceDoNotTrack);
		targetingParams.put("os.name", osName);
		targetingParams.put("os.version", osVersion);
		targetingParams.put("app.name", appName);
		targetingParams.put("app.version", appVersion);
		targetingParams.put("device.identifier.open_udid", deviceIdentifierOpenUdid);
		targetingParams.put("environment.carrier", environmentCarrier);
		targetingParams.put("environment.timezone", environmentTimezone);
		targetingParams.put("environment.timestamp", environmentTimestamp);
		targetingParams.put("environment.mcc", environmentMcc);
		targetingParams.put("environment.mnc", environmentMnc);
		targetingParams.put("environment.country", environmentCountry);
		targetingParams.put("environment.language", environmentLanguage);
		targetingParams.put("connection.type", connectionType);
		targetingParams.put("device.identifier.apple", "");
		targetingParams.put("sdk.version", Constants.SDK_VERSION);
	}
	
	/**
	 * Only stored here; it reaches the map as device.identifier.open_udid at the next update.
	 */
	public final void setAdvertisingID(String id) {
		this.advertisingId = id;
	}

	/**
	 * Sets the flag from the argument: "0" when tracking is enabled, "1" when it is not.
	 */
	public final void setIsTrackingEnabled(boolean trackingEnabled) {
		this.doNotTrack = trackingEnabled ? "0" : "1";
	}
}
