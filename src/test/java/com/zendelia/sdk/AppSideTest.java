/*
 * Drives YocAdManager as an app would and checks what the app and the page hear. It checks the
 * tracker's event sequence in events.seen, the HTML loaded into the ad WebView, the javascript:
 * calls PageShadow recorded, and the view's size and parent. Success cases use banner.html and
 * backfill.json from the AdServer; failure cases use answering() servers with a fixed status,
 * content type and body. runUntil polls work that runs in the background, while advance moves the
 * main looper's clock for refresh intervals, retries and pauses.
 */
package com.zendelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;
import com.zendelia.example.AppHost;
import com.zendelia.sdk.adview.YocAdViewContainer;
import com.zendelia.sdk.util.AdSize;

import org.junit.Test;

import java.util.Arrays;

/** The app's side: jobs 1 and 3 to 10. */
public class AppSideTest extends AdTestBase {

    @Test
    public void showsAnAdWithMraidAndTellsTheTracker() throws Exception {
        // show() has already waited for the WebView and fired onPageFinished, so all four events
        // must be present here, in this order and with nothing else.
        YocAdManager manager = show("banner.html", AdSize.BANNER_320x50);
        assertEquals(Arrays.asList("requestStarted", "response:Received an ad to render.", "loadingStarted",
                "loadingFinished:HTML Ad loaded in the YocAdViewContainer."), events.seen);
        WebView view = AppHost.adView(manager);
        // The data last passed to loadDataWithBaseURL: the served page, with the MRAID script
        // expected at the start of its head.
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<head><script type=\"text/javascript\">/* MRAID 2.0"));
        assertTrue(html.contains("internal.setPlacementType(\"inline\");"));
        assertTrue(html.contains("Sample ad"));
        assertTrue(html.contains("<script>\n  function ready() {\n"));
        // Checks only the scheme of the request URL built for a tag hash.
        assertTrue(com.zendelia.sdk.connection.BaseNetworkManager.buildYOCTagRequestURL("hash").startsWith("https://"));
        float density = activity.getResources().getDisplayMetrics().density;
        // The 320x50 dp size is multiplied by the display density and truncated: at density 1.5
        // the params are 480 by 75.
        assertEquals((int) (320 * density), view.getLayoutParams().width);
        assertEquals((int) (50 * density), view.getLayoutParams().height);
        // The SDK's MRAID calls reach the page as javascript: URLs, so PageShadow's list holds
        // them.
        assertTrue(pageCalls(view).contains("javascript:mraid.setState('default');"));
        assertTrue(pageCalls(view).contains("javascript:mraid.fireEvent('ready');"));
    }

    @Test
    public void requestWithoutAdvertisingIdSendsDoNotTrackEvenAfterATrackedOne() throws Exception {
        // Tracking is switched on before the request, yet the asserts expect device.dnt "1" and an
        // empty open_udid afterwards; startHost cleared the singleton, so only this test's calls
        // affect it.
        com.zendelia.targeting.YOCAdTargeting.getInstance().setIsTrackingEnabled(true);
        show("banner.html", AdSize.BANNER_320x50);
        assertEquals("1", com.zendelia.targeting.YOCAdTargeting.getInstance().getTargetingParams().get("device.dnt"));
        assertEquals("", com.zendelia.targeting.YOCAdTargeting.getInstance().getTargetingParams().get("device.identifier.open_udid"));
    }

    @Test
    public void activityIsTheTrackerAndAutoStartOffWaitsForRefresh() throws Exception {
        // This activity records into its own Events; the four-argument constructor is given no
        // tracker, yet the assertions below expect the activity's events to hear the load.
        TrackingActivity tracking = AppHost.startActivity(TrackingActivity.class);
        YocAdManager manager = new YocAdManager(tracking, adServer.url("banner.html"), AdSize.BANNER_320x50, false);
        tracking.layout.addView(manager.getYocAdViewContainer());
        // Waits for the manager to build its ad view; then 2 s of looper time pass, and with
        // autostart off no event may appear.
        runUntil(() -> manager.adView != null);
        advance(2000);
        assertTrue(tracking.events.seen.isEmpty());
        // Only this refresh starts the request, and the page it brings is finished by
        // finishLoading.
        manager.refresh();
        assertTrue(AppHost.finishLoading(manager) != null);
        assertEquals(1, tracking.events.count("loadingFinished"));
    }

    @Test
    public void serverAnswersFailWithTheirMessageAndEndTheOnlyTry() throws Exception {
        // Each row pairs an HTTP status with the failure string the tracker should get. The last
        // row shows that a 200 whose content type is text/plain also fails.
        Object[][] answers = {
                { 204, "failed:true: Error message: There is currently no ad available." },
                { 403, "failed:true: Error message: Erroneous request: ad" },
                { 404, "failed:true: Error message: The requested ad space could not be found." },
                { 500, "failed:true: Error message: An internal server error occurred." },
                { 502, "failed:true: Error message: Invalid response received from content server." },
                { 503, "failed:true: Error message: The service is currently unavailable." },
                { 504, "failed:true: Error message: The request to the content server timed out." },
                { 400, "failed:true: Error message: Unexpected response status from ad server: 400" },
                { 200, "failed:true: Error message: Content type of the response not recognized" } };
        for (Object[] answer : answers) {
            HttpServer server = answering((Integer) answer[0], "text/plain", "ad");
            events.seen.clear();
            manager(url(server), AdSize.BANNER_320x50);
            // The status is the assertion message, so a failing row is named; the count must reach
            // exactly 1, and the true flag in each expected string marks it as the only try.
            assertTrue("" + answer[0], runUntil(() -> events.count("failed") == 1));
            // Index 1, because requestStarted is the first event after clear.
            assertEquals(answer[1], events.seen.get(1));
            server.stop(0);
        }
    }

    @Test
    public void networkErrorAndEmptyBodyEndTheOnlyTry() throws Exception {
        // Started and stopped at once, so its port is known and refuses connections.
        HttpServer closed = answering(200, "text/html", "");
        String closedUrl = url(closed);
        closed.stop(0);
        // https goes through the same client, which the framework's own classes must not break
        for (String refused : new String[] { closedUrl, closedUrl.replace("http:", "https:") }) {
            events.seen.clear();
            manager(refused, AdSize.BANNER_320x50);
            assertTrue(runUntil(() -> events.count("failed") == 1));
            assertEquals("failed:true: Error message: Connection to " + refused.replace("/ad", "") + " refused", events.seen.get(1));
        }

        HttpServer empty = answering(200, "text/html", "");
        events.seen.clear();
        manager(url(empty), AdSize.BANNER_320x50);
        assertTrue(runUntil(() -> events.count("failed") == 1));
        // A 200 with an empty HTML body is its own failure, with finalError true.
        assertEquals("failed:true: Error message: received empty response from ad server", events.seen.get(1));
        empty.stop(0);
    }

    @Test
    public void temporaryFailureIsRetriedAfterOneSecondWhileTriesRemain() throws Exception {
        HttpServer unavailable = answering(503, "text/plain", "");
        YocAdManager manager = new YocAdManager(activity, url(unavailable), AdSize.BANNER_320x50, events, null, false);
        activity.layout.addView(manager.getYocAdViewContainer());
        runUntil(() -> manager.adView != null);
        manager.refresh();
        // Set just after refresh(). With it, the 503 is first reported with finalError false,
        // retried after 1000 ms of looper time, and then reported as final.
        manager.refreshMode = 2;
        assertTrue(runUntil(() -> events.count("failed") == 1));
        assertEquals("failed:false: Error message: The service is currently unavailable.", events.seen.get(1));
        advance(1000);
        assertTrue(runUntil(() -> events.count("failed") == 2));
        assertEquals("failed:true: Error message: The service is currently unavailable.", events.seen.get(3));
        // Two requests in all; the 3 s advance below shows no third try follows the final failure.
        assertEquals(2, events.count("requestStarted"));
        advance(3000);
        assertEquals(2, events.count("requestStarted"));
        unavailable.stop(0);
    }

    @Test
    public void refreshRequestsAgainAndRefreshWithTagChangesUrlAndSize() throws Exception {
        YocAdManager manager = show("banner.html", AdSize.BANNER_320x50);
        manager.refresh();
        assertTrue(runUntil(() -> events.count("loadingStarted") == 2));
        // A refresh with a new URL and size: the backfill response and adWidth and adHeight, still
        // in dp, show that both were taken.
        manager.refresh(adServer.url("backfill.json"), AdSize.BANNER_300x250);
        assertTrue(runUntil(() -> events.count("response:No ad currently available") == 1));
        assertEquals(3, events.count("requestStarted"));
        assertEquals(300, (int) manager.adWidth);
        assertEquals(250, (int) manager.adHeight);
    }

    @Test
    public void autoRefreshRequestsEveryIntervalOfAtLeastEightSecondsUntilCancelled() throws Exception {
        YocAdManager manager = show("banner.html", AdSize.BANNER_320x50);
        // refresh(5) asks for 5 s, but no request comes before 8000 ms: at 7900 ms the count is
        // still 1, and 100 ms later a second request starts.
        manager.refresh(5);
        advance(7900);
        assertEquals(1, events.count("requestStarted"));
        advance(100);
        assertTrue(runUntil(() -> events.count("requestStarted") == 2));
        manager.cancelAutoRefresh();
        // After cancelAutoRefresh, 20 s pass with no further request.
        advance(20000);
        assertEquals(2, events.count("requestStarted"));

        // an app's first onResume, with no pause before it, keeps one chain
        manager.refresh(8);
        advance(4000);
        // resume() comes 4 s into an 8 s interval; 8 s later only one more request has started,
        // making 3. A second timer would have added a fourth at 12 s.
        manager.resume();
        advance(8000);
        assertEquals(3, events.count("requestStarted"));
    }

    @Test
    public void autoRefreshSkipsRequestsWhileTheLastAdFailed() throws Exception {
        // A 204 with no content type fails the first request; auto refresh every 8 s then starts
        // no new request in 20 s.
        HttpServer noAd = answering(204, null, "");
        YocAdManager manager = manager(url(noAd), AdSize.BANNER_320x50);
        assertTrue(runUntil(() -> events.count("failed") == 1));
        manager.refresh(8);
        advance(20000);
        assertEquals(1, events.count("requestStarted"));
        noAd.stop(0);
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        YocAdManager manager = show("banner.html", AdSize.BANNER_320x50);
        WebView view = AppHost.adView(manager);
        manager.refresh(8);
        manager.pause();
        advance(100);
        // pause() sends the page a script with vid.pause(), the last recorded call 100 ms later;
        // the next 20 s while paused start no request.
        assertTrue(pageCalls(view).get(pageCalls(view).size() - 1).contains("vid.pause();"));
        advance(20000);
        assertEquals(1, events.count("requestStarted"));

        manager.resume();
        YocAdViewContainer container = manager.getYocAdViewContainer();
        int children = container.getChildCount();
        android.view.View focusView = container.getChildAt(children - 1);
        // After resume, the container's last child is a focusable, invisible view; stop() below
        // removes it, leaving one child fewer.
        assertTrue(focusView.isFocusable() && focusView.getVisibility() == android.view.View.INVISIBLE);
        advance(8000);
        assertTrue(runUntil(() -> events.count("requestStarted") == 2));

        manager.stop();
        assertEquals(children - 1, container.getChildCount());
        // refresh() and then stop() start no request, even 20 s later.
        manager.refresh();
        manager.stop();
        advance(20000);
        assertEquals(2, events.count("requestStarted"));

        // stopped before the advertising id lookup ended, the manager sets the ad up on resume
        YocAdManager early = manager(adServer.url("banner.html"), AdSize.BANNER_320x50);
        early.stop();
        early.resume();
        assertTrue(AppHost.finishLoading(early) != null);
    }

    @Test
    public void containerTrackerLandingPageAndVersion() throws Exception {
        YocAdManager manager = show("banner.html", AdSize.BANNER_320x50);
        WebView view = AppHost.adView(manager);
        YocAdViewContainer other = new YocAdViewContainer(activity);
        // Moving to another container moves the existing WebView into it as its parent.
        manager.setYocAdViewContainer(other);
        assertSame(other, manager.getYocAdViewContainer());
        assertSame(other, view.getParent());
        // With the tracker set to null, opening a percent-encoded landing page URL adds no event
        // to the recorder.
        manager.setAdActionTracker(null);
        manager.jsBridge.openInBrowser("http%3A%2F%2F127.0.0.1%2Flanding");
        assertEquals(0, events.count("landingPageOpened"));
        assertFalse(manager.closeLandingPageView());
        assertEquals("2.1", manager.getSdKVersion());

        // an app's container that is hidden before a manager sets its callback
        YocAdViewContainer hidden = new YocAdViewContainer(activity);
        // Laid out at 320x50 and then at zero size, so the container ends with width 0 before any
        // manager is attached.
        hidden.layout(0, 0, 320, 50);
        hidden.layout(0, 0, 0, 0);
        assertEquals(0, hidden.getWidth());

        // This manager gets its own container before that container is in the layout; the finished
        // page must still end up inside it.
        YocAdManager early = new YocAdManager(activity, adServer.url("banner.html"), AdSize.BANNER_320x50, events, null, true);
        YocAdViewContainer own = new YocAdViewContainer(activity);
        early.setYocAdViewContainer(own);
        activity.layout.addView(own);
        assertSame(own, AppHost.finishLoading(early).getParent());
    }

    @Test
    public void backfillPutsAnAdMobBannerInTheContainer() throws Exception {
        YocAdManager manager = show("banner.html", AdSize.BANNER_320x50);
        events.seen.clear();
        // After clear, index 1 is the backfill response and index 2 the AdMob load, and the
        // container's first child is the AdMob AdView.
        manager.refresh(adServer.url("backfill.json"), AdSize.BANNER_320x50);
        assertTrue(runUntil(() -> events.count("loadingFinished") == 1));
        assertEquals("response:No ad currently available. Received Data for Backfilling.", events.seen.get(1));
        assertEquals("loadingFinished:Ad successfully loaded through the AdMob SDK.", events.seen.get(2));
        YocAdViewContainer container = manager.getYocAdViewContainer();
        assertTrue(container.getChildAt(0) instanceof AdView);

        // the next HTML ad takes the banner's place, with its close button
        manager.refresh(adServer.url("banner.html"), AdSize.BANNER_320x50);
        assertTrue(runUntil(() -> events.count("loadingStarted") == 1));
        // The HTML ad's WebView must be child 0 and CloseButtonLayout child 1, with no AdView
        // left: two children in all.
        assertSame(AppHost.finishLoading(manager), container.getChildAt(0));
        assertTrue(container.getChildAt(1) instanceof CloseButtonLayout);
        assertEquals(2, container.getChildCount());
    }

    @Test
    public void backfillFailuresReachTheTracker() throws Exception {
        // Each row is a JSON body and the failure it should cause: an empty adunitid rejected by
        // AdMob, a class_android that does not exist, and an object without the expected array.
        String[][] answers = {
                { "[{\"adunitid\":\"\",\"class_android\":\"com.zendelia.sdk.backfilling.AdMobBanner\"}]",
                        "failed:true: Error message: Currently no ad available with AdMob SDK. Error Code : ERROR_CODE_INVALID_REQUEST" },
                { "[{\"adunitid\":\"unit\",\"class_android\":\"com.zendelia.sdk.backfilling.Unknown\"}]",
                        "failed:true: Error message: Backfilling failed : provided class not found." },
                { "{}", "failed:true: Error message: Impossible to retrieved JSON data for backfilling." } };
        for (String[] answer : answers) {
            HttpServer server = answering(200, "application/json", answer[0]);
            events.seen.clear();
            manager(url(server), AdSize.BANNER_320x50);
            assertTrue(runUntil(() -> events.count("failed") == 1));
            // Index 2, after requestStarted and the response event.
            assertEquals(answer[1], events.seen.get(2));
            server.stop(0);
        }
    }

    @Test
    public void rotationRebuildsAnInterstitialButNotAnInlineAd() throws Exception {
        YocAdManager inline = show("banner.html", AdSize.BANNER_320x50);
        WebView inlineView = AppHost.adView(inline);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration sent to the inline ad's container leaves the same WebView in
        // place after 100 ms.
        inline.getYocAdViewContainer().dispatchConfigurationChanged(landscape);
        advance(100);
        assertSame(inlineView, AppHost.adView(inline));

        events.seen.clear();
        YocAdManager interstitial = show("banner.html", AdSize.BANNER_INTERSTITIAL);
        WebView first = AppHost.adView(interstitial);
        interstitial.getYocAdViewContainer().dispatchConfigurationChanged(landscape);
        advance(100);
        // For BANNER_INTERSTITIAL the same change builds a new WebView and loads again, so
        // loadingStarted counts 2 and the new page is set to the interstitial placement.
        assertNotSame(first, AppHost.adView(interstitial));
        assertEquals(2, events.count("loadingStarted"));
        assertTrue(shadowOf(AppHost.adView(interstitial)).getLastLoadDataWithBaseURL().data
                .contains("internal.setPlacementType(\"interstitial\");"));
    }

    @Test
    public void pageHearsViewabilityAndVolume() throws Exception {
        YocAdManager manager = show("banner.html", AdSize.BANNER_320x50);
        WebView view = AppHost.adView(manager);
        // Viewability reaches the page through non_mraid behind a typeof check; the string, tab
        // included, must match exactly.
        assertTrue(runUntil(() -> pageCalls(view).contains(
                "javascript:if(typeof non_mraid !== 'undefined') \tnon_mraid.setViewable(true);")));
        // The page must be given the current STREAM_MUSIC volume, then a volumeChange event.
        int volume = ((android.media.AudioManager) activity.getSystemService(android.content.Context.AUDIO_SERVICE))
                .getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
        assertTrue(pageCalls(view).contains("javascript:mraid.setVolumeValue(" + volume + ");"));
        assertTrue(pageCalls(view).contains("javascript:mraid.fireEvent('volumeChange');"));
        view.setVisibility(android.view.View.GONE);
        advance(100);
        // Hiding the WebView makes the last recorded call set viewable to false within 100 ms.
        assertTrue(pageCalls(view).get(pageCalls(view).size() - 1).endsWith("non_mraid.setViewable(false);"));

        // the next ad's volume observer takes the place of this one's
        manager.refresh();
        assertTrue(runUntil(() -> events.count("loadingStarted") == 2));
        AppHost.finishLoading(manager);
        // After the next ad loads, exactly one observer is registered for the volume_music
        // setting, so the first ad's observer is gone.
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(
                android.provider.Settings.System.getUriFor("volume_music")).size());
    }
}
