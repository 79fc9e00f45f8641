/*
 * Acts as AdMob mediation toward YocMediationHandler: the handler is created by class name, used
 * through the AdMob custom-event banner and interstitial interfaces, and given one shared request
 * with location, gender and birthday. Every listener callback is appended to the shared heard list
 * in order, and the tests read the handler's private adManager and the manager's customTargeting
 * by reflection.
 */
package com.zendelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.sun.net.httpserver.HttpServer;
import com.zendelia.example.AppHost;
import com.zendelia.sdk.adview.YocAdViewContainer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** AdMob's side (jobs 23 and 24): YocMediationHandler as AdMob mediation loads and calls it. */
public class MediationTest extends AdTestBase {
    /**
     * Holds the received view, "received" or "failed" in call order; runUntil polls it for
     * asynchronous results.
     */
    private final List<Object> heard = new ArrayList<Object>();

    private final CustomEventBannerListener bannerListener = new CustomEventBannerListener() {
        public void onReceivedAd(View view) { heard.add(view); }
        public void onFailedToReceiveAd() { heard.add("failed"); }
    };

    private final CustomEventInterstitialListener interstitialListener = new CustomEventInterstitialListener() {
        public void onReceivedAd() { heard.add("received"); }
        public void onFailedToReceiveAd() { heard.add("failed"); }
    };

    /**
     * Loaded by name at run time and then cast to whichever custom-event interface the test
     * drives.
     */
    private static Object customEvent() throws Exception {
        return Class.forName("com.zendelia.sdk.mediation.admob.YocMediationHandler").newInstance();
    }

    /**
     * Null until the handler has set up a manager, which an unsupported size never does.
     */
    private static YocAdManager managerOf(Object handler) throws Exception {
        return (YocAdManager) field(handler, "adManager");
    }

    /**
     * Reads a field declared on the object's own class only, not on superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Only the latitude is set on the location; the birthday's 12:00 time is dropped when
     * targeting formats it as "1990-05-17".
     */
    private static MediationAdRequest request() {
        Location location = new Location("gps");
        location.setLatitude(52.5);
        Calendar birthday = Calendar.getInstance();
        birthday.set(1990, Calendar.MAY, 17, 12, 0);
        return new MediationAdRequest(location, AdRequest.Gender.FEMALE, birthday.getTime());
    }

    @Test
    public void bannerLoadsAYocAdOfTheSameSizeWithTheRequestsTargeting() throws Exception {
        TrackingActivity app = AppHost.startActivity(TrackingActivity.class);
        CustomEventBanner banner = (CustomEventBanner) customEvent();
        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("interest", "sports");
        // The last argument is the extras map, whose entries join the request's targeting
        // alongside the geo, gender and birthday keys.
        banner.requestBannerAd(bannerListener, app, "label", adServer.url("banner.html") + "&flagBug40x=true",
                new AdSize(320, 50), request(), extras);
        YocAdManager manager = managerOf(banner);
        assertTrue(runUntil(() -> !heard.isEmpty()));
        assertSame(manager.getYocAdViewContainer(), heard.get(0));
        // The received view must be attached to the host layout before finishLoading can complete.
        app.layout.addView((View) heard.get(0));
        assertTrue(AppHost.finishLoading(manager) != null);
        assertEquals(320, (int) manager.adWidth);
        assertEquals(50, (int) manager.adHeight);
        assertEquals(1, app.events.count("loadingFinished"));
        @SuppressWarnings("unchecked")
        Map<String, String> targeting = (Map<String, String>) field(manager, "customTargeting");
        assertEquals("52.5", targeting.get("geo.latitude"));
        assertEquals("female", targeting.get("gender"));
        assertEquals("1990-05-17", targeting.get("birthday"));
        assertEquals("sports", targeting.get("interest"));
        // Opens through the ad's own bridge to check that landing-page events still reach the host
        // activity when the ad comes through mediation.
        manager.jsBridge.openInBrowser("http%3A%2F%2F127.0.0.1%2Flanding");
        assertEquals(1, app.events.count("landingPageOpened:true"));
    }

    @Test
    public void bannerFailsForAnUnknownSizeAFinalLoadFailureAndAFailedSetup() throws Exception {
        CustomEventBanner banner = (CustomEventBanner) customEvent();
        // 320x51 is not a supported size, so the failure is reported synchronously and no manager
        // is created.
        banner.requestBannerAd(bannerListener, activity, "label", adServer.url("banner.html"), new AdSize(320, 51), request(), null);
        assertEquals("failed", heard.get(0));
        assertNull(managerOf(banner));

        HttpServer unavailable = answering(503, null, "");
        heard.clear();
        // A 503 from the ad server fails asynchronously, after the load gives up.
        banner.requestBannerAd(bannerListener, activity, "label", url(unavailable), new AdSize(300, 250), request(), null);
        assertTrue(runUntil(() -> heard.contains("failed")));
        unavailable.stop(0);

        // a request that cannot be set up, here without a location id, fails at once
        heard.clear();
        banner.requestBannerAd(bannerListener, activity, "label", null, new AdSize(320, 50), request(), null);
        ((CustomEventInterstitial) customEvent()).requestInterstitialAd(interstitialListener, activity, "label", null, request(), null);
        assertEquals(java.util.Arrays.asList("failed", "failed"), heard);
    }

    @Test
    public void interstitialShowsOverTheContentAndItsCloseRemovesIt() throws Exception {
        TrackingActivity app = AppHost.startActivity(TrackingActivity.class);
        CustomEventInterstitial interstitial = (CustomEventInterstitial) customEvent();
        interstitial.requestInterstitialAd(interstitialListener, app, "label", adServer.url("banner.html"), request(), null);
        assertTrue(runUntil(() -> heard.contains("received")));
        interstitial.showInterstitial();
        YocAdManager manager = managerOf(interstitial);
        YocAdViewContainer container = manager.getYocAdViewContainer();
        ViewGroup layout = (ViewGroup) container.getParent();
        ViewGroup decor = (ViewGroup) app.getWindow().getDecorView();
        assertSame(decor, layout.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);
        assertEquals(app.findViewById(android.R.id.content).getTop(), ((RelativeLayout.LayoutParams) container.getLayoutParams()).topMargin);
        assertTrue(AppHost.finishLoading(manager) != null);

        // Closing through the bridge detaches that layout and fires interstitialClosed once.
        manager.jsBridge.close();
        advance(100);
        assertNull(layout.getParent());
        assertEquals(1, app.events.count("interstitialClosed"));

        // Neither refresh call, the destroy nor 20 s of advanced time starts another request, so
        // requestStarted stays at one.
        manager.refresh();
        manager.refresh(8);
        interstitial.destroy();
        advance(20000);
        assertEquals(1, app.events.count("requestStarted"));
    }
}
