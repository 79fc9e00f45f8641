/*
 * Shows one banner from the AdServer in an AppHost activity and prints each tracker event as it
 * arrives. An anonymous ActionTracker prints every callback. The YocAdManager gets the server's
 * banner.html URL, the 320x50 size, that tracker and a one-entry targeting map, and its container
 * goes into the activity's layout. AppHost.finishLoading then waits for the ad WebView and
 * completes its page load; the HTML last given to loadDataWithBaseURL is printed only if a view
 * came.
 */
package com.zendelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.zendelia.sdk.YocAdManager;
import com.zendelia.sdk.util.AdSize;
import com.zendelia.sdk.view.category.ActionTracker;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * An app that shows an ad from the stand-in ad server and prints each event of its tracker.
 * Run: mvn -q test -Dtest=ShowAdExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShowAdExample {

    @Test
    public void showAd() throws Exception {
        AdServer server = AdServer.start(AppHost.ADS, 0);
        AppHost.AdActivity activity = AppHost.startActivity(AppHost.AdActivity.class);
        ActionTracker printer = new ActionTracker() {
            public void onAdRequestStarted(YocAdManager m) { System.out.println("onAdRequestStarted"); }
            public void onAdResponseReceived(YocAdManager m, String s) { System.out.println("onAdResponseReceived: " + s); }
            public void onAdLoadingStarted(YocAdManager m) { System.out.println("onAdLoadingStarted"); }
            public void onAdLoadingFinished(YocAdManager m, String s) { System.out.println("onAdLoadingFinished: " + s); }
            public void onAdLoadingFailed(YocAdManager m, String s, boolean finalError) {
                System.out.println("onAdLoadingFailed: " + s + (finalError ? " (final)" : ""));
            }
        };
        HashMap<String, String> targeting = new HashMap<String, String>();
        targeting.put("interest", "sports");
        // The last argument is true; AppSideTest shows that with false the manager makes no
        // request until refresh() is called.
        YocAdManager manager = new YocAdManager(activity, server.url("banner.html"), AdSize.BANNER_320x50, printer, targeting, true);
        activity.layout.addView(manager.getYocAdViewContainer());

        WebView adView = AppHost.finishLoading(manager);
        if (adView != null) {
            System.out.println("Loaded HTML:\n" + shadowOf(adView).getLastLoadDataWithBaseURL().data);
        }
        server.stop();
    }
}
