/*
 * Shared setup for SDK tests under Robolectric. Before each test it clears the instance field of
 * three SDK singletons, starts an AdServer on the ADS folder and starts an AppHost activity; after
 * each test it stops that server. Subclasses build managers with manager() or show(), which give
 * the single Events recorder to the SDK as both its ActionTracker and its AdActionTracker, so
 * assertions can read events.seen in order. PageShadow replaces the WebView shadow for every
 * WebView, recording each loaded URL and giving the view real measuring and layout. answering()
 * builds a JDK HttpServer that returns one fixed reply, for failure cases.
 */
package com.zendelia.sdk;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.zendelia.example.AppHost;
import com.zendelia.sdk.mraid.EnhancedMraidProperties;
import com.zendelia.sdk.util.AdSize;
import com.zendelia.sdk.view.category.ActionTracker;
import com.zendelia.sdk.view.category.AdActionTracker;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shows ads from the stand-in ad server in an app's activity, recording what the app and the page hear. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdTestBase.PageShadow.class)
public abstract class AdTestBase {

    /**
     * The ad view's page: records every URL the SDK loads into it, the injected javascript: calls included.
     * It is measured and laid out as on a device (Robolectric's WebView only stores new layout params and
     * measures nothing).
     */
    @Implements(WebView.class)
    public static class PageShadow extends ShadowWebView {
        /**
         * Filled in call order by loadUrl and read through pageCalls, so a test can check whether
         * a javascript: call was made or look at the last one.
         */
        final List<String> urls = new ArrayList<String>();
        @RealObject
        WebView view;

        @Implementation
        @Override
        protected void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
            super.setLayoutParams(params);
            // requestLayout makes the new params reach onMeasure and setFrame below, so the view's
            // width and height follow them.
            view.requestLayout();
        }

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // getDefaultSize with a size of 0 returns the spec's size for EXACTLY and AT_MOST and
            // 0 for UNSPECIFIED; a view whose params are 480x75 in a wider parent therefore
            // measures 480 by 75 pixels.
            reflector(ViewReflector.class, view).setMeasuredDimension(View.getDefaultSize(0, widthSpec),
                    View.getDefaultSize(0, heightSpec));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Calls View's own setFrame so that left, top, right and bottom are really stored and
            // getWidth and getHeight return the laid-out size.
            return reflector(ViewReflector.class, view).setFrame(left, top, right, bottom);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before the shadow's usual handling, so the list also holds javascript:
            // calls that load no page.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void setMeasuredDimension(int width, int height);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** Records the events of the app's trackers, in order. */
    static final class Events implements ActionTracker, AdActionTracker {
        /**
         * Each event becomes one string. For example, onAdLoadingFailed with message "x" and
         * finalError true gives "failed:true:x", so a test can compare the whole sequence or count
         * events by prefix.
         */
        final List<String> seen = new ArrayList<String>();

        public void onAdRequestStarted(YocAdManager m) { seen.add("requestStarted"); }
        public void onAdResponseReceived(YocAdManager m, String s) { seen.add("response:" + s); }
        public void onAdLoadingStarted(YocAdManager m) { seen.add("loadingStarted"); }
        public void onAdLoadingFinished(YocAdManager m, String s) { seen.add("loadingFinished:" + s); }
        public void onAdLoadingFailed(YocAdManager m, String s, boolean finalError) { seen.add("failed:" + finalError + ":" + s); }
        public void onInterstitialClosed() { seen.add("interstitialClosed"); }
        public void onLandingPageOpened(boolean external) { seen.add("landingPageOpened:" + external); }
        public void onLandingPageClosed() { seen.add("landingPageClosed"); }
        public void onAdResized(int w, int h, int x, int y, EnhancedMraidProperties.CloseButtonPosition p) {
            seen.add("resized:" + w + "x" + h + "@" + x + "," + y + ":" + p);
        }
        public void onResizedAdClosed() { seen.add("resizedAdClosed"); }

        /**
         * Counts the entries that start with the prefix. "failed" matches every failure whatever
         * its flag, and a longer prefix such as "response:No ad currently available" also matches
         * a message that goes on after it.
         */
        int count(String prefix) {
            int n = 0;
            for (String s : seen) {
                if (s.startsWith(prefix)) n++;
            }
            return n;
        }
    }

    /** An app's activity that is the ActionTracker and AdActionTracker of the SDK. */
    public static class TrackingActivity extends AppHost.AdActivity implements ActionTracker, AdActionTracker {
        /**
         * Each callback forwards to this activity's own Events, so a test reads tracking.events,
         * not the base class's events.
         */
        final Events events = new Events();
        public void onAdRequestStarted(YocAdManager m) { events.onAdRequestStarted(m); }
        public void onAdResponseReceived(YocAdManager m, String s) { events.onAdResponseReceived(m, s); }
        public void onAdLoadingStarted(YocAdManager m) { events.onAdLoadingStarted(m); }
        public void onAdLoadingFinished(YocAdManager m, String s) { events.onAdLoadingFinished(m, s); }
        public void onAdLoadingFailed(YocAdManager m, String s, boolean f) { events.onAdLoadingFailed(m, s, f); }
        public void onInterstitialClosed() { events.onInterstitialClosed(); }
        public void onLandingPageOpened(boolean external) { events.onLandingPageOpened(external); }
        public void onLandingPageClosed() { events.onLandingPageClosed(); }
        public void onAdResized(int w, int h, int x, int y, EnhancedMraidProperties.CloseButtonPosition p) { events.onAdResized(w, h, x, y, p); }
        public void onResizedAdClosed() { events.onResizedAdClosed(); }
    }

    AdServer adServer;
    AppHost.AdActivity activity;
    final Events events = new Events();

    @Before
    public void startHost() throws Exception {
        // each test is a new app process: the SDK's singletons start empty
        for (Class<?> singleton : new Class<?>[] { com.zendelia.sdk.media.MediaVolumeManager.class,
                com.zendelia.location.DeviceOrientationManager.class, com.zendelia.targeting.YOCAdTargeting.class }) {
            // Sets the static field named instance to null by reflection so the next getInstance
            // starts from nothing; a class without that field makes every test fail in setup with
            // NoSuchFieldException.
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        adServer = AdServer.start(AppHost.ADS, 0);
        // Each test gets the activity AppHost prepares: the sticky battery intent, the Play
        // services meta-data and a visible window.
        activity = AppHost.startActivity(AppHost.AdActivity.class);
    }

    @After
    public void stopHost() {
        // Stops only the shared AdServer; each test stops the servers it builds with answering().
        adServer.stop();
    }

    /** Builds a manager as an app does, puts its container in the activity's layout, and lets it run. */
    YocAdManager manager(String url, AdSize size) {
        // true starts the first request without waiting for refresh(); the null is the targeting
        // map, which ShowAdExample passes in this position.
        YocAdManager manager = new YocAdManager(activity, url, size, events, null, true);
        // The same recorder also receives the ad actions, so landing-page, resize and close events
        // join the load events in events.seen.
        manager.setAdActionTracker(events);
        activity.layout.addView(manager.getYocAdViewContainer());
        return manager;
    }

    /** Shows the named ad of the stand-in server; the page has finished loading. */
    YocAdManager show(String name, AdSize size) throws Exception {
        YocAdManager manager = manager(adServer.url(name), size);
        // finishLoading returns null once runUntil gives up with no ad WebView; the error then
        // carries every event seen so far, to show where loading stopped.
        if (AppHost.finishLoading(manager) == null) {
            throw new AssertionError("no ad shown: " + events.seen);
        }
        return manager;
    }

    /**
     * Polls real time as well as looper time, for work that runs off the main thread.
     */
    static boolean runUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        return AppHost.runUntil(condition);
    }

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due, with no real sleep.
     * Timers such as refresh intervals, retry delays and the pause script are driven this way.
     */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The javascript: calls the SDK has made in the page so far. */
    static List<String> pageCalls(WebView view) {
        // Shadow.extract returns the PageShadow that @Config installs for every WebView, so this
        // cast holds for any ad view in these tests.
        return ((PageShadow) org.robolectric.shadow.api.Shadow.extract(view)).urls;
    }

    /** An ad server that answers each path with the given status, content type and body. */
    static HttpServer answering(final int status, final String type, final String body) throws Exception {
        // Port 0 on the loopback address lets the system pick a free port, which url() reads back
        // from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer there is no body, as a 204 needs; any other status
            // sends the body's exact byte length, and an empty body gives 0.
            exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
            if (status != 204) {
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ad";
    }
}
