/*
 * Acts as AdMob mediation would toward the SDK's custom event. It starts the AdServer on the ADS
 * folder and the host activity through AppHost.startActivity, then creates the class named by
 * CUSTOM_EVENT twice by reflection: once as a CustomEventBanner and once as a
 * CustomEventInterstitial. Both requests share one MediationAdRequest (location, gender, date) and
 * one extras map. The banner listener adds the received view to the activity's layout, and the
 * first wait polls that layout's child count. The interstitial listener sets a flag that the
 * second wait polls, and both events are destroyed before the server stops.
 */
package com.zendelia.example;

import android.location.Location;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;

/**
 * Does AdMob mediation's part: loads the SDK's custom event by its class name, asks it for a banner and an
 * interstitial from the stand-in ad server, shows what it receives and prints what the listeners hear.
 * Run: mvn -q test -Dtest=MediationExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediationExample {
    /**
     * Loaded with Class.forName, so the SDK class is never referenced at compile time; a wrong
     * name only fails at run time, with ClassNotFoundException.
     */
    static final String CUSTOM_EVENT = "com.zendelia.sdk.mediation.admob.YocMediationHandler";

    @Test
    public void mediate() throws Exception {
        AdServer server = AdServer.start(AppHost.ADS, 0);
        final AppHost.AdActivity activity = AppHost.startActivity(AppHost.AdActivity.class);
        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.40);
        MediationAdRequest request = new MediationAdRequest(location, AdRequest.Gender.FEMALE, new Date(0));
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("interest", "sports");

        // newInstance needs a public no-argument constructor, and the cast fails if the class does
        // not implement CustomEventBanner.
        CustomEventBanner banner = (CustomEventBanner) Class.forName(CUSTOM_EVENT).newInstance();
        banner.requestBannerAd(new CustomEventBannerListener() {
            public void onReceivedAd(View view) {
                System.out.println("banner: onReceivedAd(" + view.getClass().getSimpleName() + ")");
                activity.layout.addView(view);
            }

            public void onFailedToReceiveAd() {
                System.out.println("banner: onFailedToReceiveAd");
            }
        }, activity, "YOC_Mediation_Label", server.url("banner.html") + "&flagBug40x=true", new AdSize(320, 50), request, extras);
        // The result is ignored: if no banner view arrives within runUntil's 500 rounds, the
        // example goes on to the interstitial anyway.
        AppHost.runUntil(() -> activity.layout.getChildCount() > 0);

        // A one-element array, because the anonymous listener may only capture effectively final
        // locals yet has to record that the callback ran.
        final boolean[] received = { false };
        CustomEventInterstitial interstitial = (CustomEventInterstitial) Class.forName(CUSTOM_EVENT).newInstance();
        interstitial.requestInterstitialAd(new CustomEventInterstitialListener() {
            public void onReceivedAd() {
                System.out.println("interstitial: onReceivedAd");
                received[0] = true;
            }

            public void onFailedToReceiveAd() {
                System.out.println("interstitial: onFailedToReceiveAd");
            }
        }, activity, "YOC_Mediation_Label", server.url("banner.html"), request, extras);
        // The interstitial is shown only after onReceivedAd has run; on failure or timeout this is
        // skipped, and both events are still destroyed below.
        if (AppHost.runUntil(() -> received[0])) {
            android.view.ViewGroup decor = (android.view.ViewGroup) activity.getWindow().getDecorView();
            interstitial.showInterstitial();
            // Reads the decor view's last child after showInterstitial to print where the
            // interstitial view went.
            System.out.println("interstitial: shown over the window content, in " + decor.getChildAt(decor.getChildCount() - 1));
        }
        banner.destroy();
        interstitial.destroy();
        server.stop();
    }
}
