/*
 * Drives a shown ad from the creative's side: each test loads banner.html at a given size, takes
 * the "mraid_bridge" and "add_bridge" objects that the ad's WebView exposes, and calls them as the
 * page would. It then checks the ad's views, the manager's MRAID state, started intents, dialogs
 * and the calls the SDK makes back into the page. The show helper must run first in each test,
 * since it sets the shared fields that every later helper reads. Work that the SDK posts runs only
 * once a test advances the clock, so assertions follow an advance or a helper that advances.
 */
package com.zendelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zendelia.example.AppHost;
import com.zendelia.sdk.adview.LandingPageView;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.util.AdSize;

import adserver.AdServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.util.List;

/** The creative's side: jobs 12 to 22, each call made on the bridge objects of a shown ad, as the page makes it. */
public class CreativeSideTest extends AdTestBase {
    /**
     * Set by show for the latest ad; a second show in the same test replaces all five fields.
     */
    private YocAdManager manager;
    private WebView view;
    private JavaScriptBridge mraid;
    private AdJavascriptBridge add;
    private float density;

    /**
     * Clears the recorded page calls last, so pageHeard only matches calls made after loading
     * finished and not the setup the SDK runs on load.
     */
    private void show(AdSize size) throws Exception {
        manager = show("banner.html", size);
        view = AppHost.adView(manager);
        mraid = (JavaScriptBridge) shadowOf(view).getJavascriptInterface("mraid_bridge");
        add = (AdJavascriptBridge) shadowOf(view).getJavascriptInterface("add_bridge");
        // Used to turn dp into pixels in assertions; the (int) casts there truncate the same way
        // the expected pixel sizes are taken.
        density = activity.getResources().getDisplayMetrics().density;
        pageCalls(view).clear();
    }

    /**
     * Advances 100 ms so that posted page calls get recorded, then does a substring match over
     * every call seen since show; it is false when nothing matches.
     */
    private boolean pageHeard(String text) {
        advance(100);
        for (String call : pageCalls(view)) {
            if (call.contains(text)) return true;
        }
        return false;
    }

    /**
     * Returns the first CloseButtonLayout among the container's direct children, or null when
     * there is none, so a test that expects a button fails on the null.
     */
    private View closeButton() {
        ViewGroup container = manager.getYocAdViewContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CloseButtonLayout) return container.getChildAt(i);
        }
        return null;
    }

    /**
     * Each call consumes one started intent, so assertNull(started()) proves that nothing further
     * was launched after the last intent taken.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void closeFromDefaultHidesTheAdAndClosesAnInterstitial() throws Exception {
        show(AdSize.BANNER_320x50);
        // Closing a non-interstitial banner from the default state hides it: the view becomes
        // GONE, the container collapses to 0x0, the state becomes HIDDEN and no interstitialClosed
        // event fires.
        mraid.close();
        advance(100);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0, manager.getYocAdViewContainer().getLayoutParams().width);
        assertEquals(0, manager.getYocAdViewContainer().getLayoutParams().height);
        assertEquals(0, events.count("interstitialClosed"));
        assertEquals(MraidProperties.State.HIDDEN, manager.state);
        assertTrue(pageHeard("mraid.setState('hidden');"));

        show(AdSize.BANNER_INTERSTITIAL);
        assertEquals(View.VISIBLE, closeButton().getVisibility());
        closeButton().performClick();
        advance(100);
        assertEquals(1, events.count("interstitialClosed"));
        // A second click on the same close button must not fire interstitialClosed again, so the
        // count stays at 1.
        closeButton().performClick();
        advance(100);
        assertEquals(1, events.count("interstitialClosed"));
    }

    @Test
    public void expandFillsTheVisibleWindowWithCloseButtonAndForcedOrientationUntilClosed() throws Exception {
        show(AdSize.BANNER_320x50);
        // Kept so the test can check that closing restores the orientation the activity had before
        // the expand.
        int before = activity.getRequestedOrientation();
        // Set before expand so the forced landscape orientation applies when the ad expands.
        mraid.setOrientationProperties("false", "landscape");
        mraid.expand();
        advance(1000);
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        assertEquals(MraidProperties.State.EXPANDED, manager.state);
        assertEquals(visible.width(), view.getLayoutParams().width);
        // The expanded height leaves room for the action bar, so it is the visible frame height
        // minus getActionBarHeight().
        assertEquals(visible.height() - manager.getActionBarHeight(), view.getLayoutParams().height);
        assertTrue(pageHeard("mraid.setState('expanded');"));
        assertEquals(View.VISIBLE, closeButton().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Moving the close button after expanding changes its RelativeLayout rules: it aligns to
        // the bottom and left edges of the ad view, referenced by id.
        mraid.setCloseButtonPosition("bottom-left");
        advance(100);
        int[] rules = ((RelativeLayout.LayoutParams) closeButton().getLayoutParams()).getRules();
        assertEquals(view.getId(), rules[RelativeLayout.ALIGN_BOTTOM]);
        assertEquals(view.getId(), rules[RelativeLayout.ALIGN_LEFT]);

        mraid.close();
        advance(100);
        assertEquals(MraidProperties.State.DEFAULT, manager.state);
        assertEquals(before, activity.getRequestedOrientation());
        // Closing returns the ad to 50 dp, scaled by the manager's own scale factor rather than
        // the display density.
        assertEquals((int) (50 * manager.scale), view.getLayoutParams().height);
        assertEquals(View.GONE, closeButton().getVisibility());
    }

    @Test
    public void expandWithCustomCloseShowsNoCloseButton() throws Exception {
        show(AdSize.BANNER_320x50);
        // The third argument asks for a custom close: the close layout is still added, but its
        // first child stays INVISIBLE.
        mraid.setExpandProperties("320", "480", "true");
        mraid.expand();
        advance(1000);
        assertEquals(MraidProperties.State.EXPANDED, manager.state);
        assertEquals(View.INVISIBLE, ((ViewGroup) closeButton()).getChildAt(0).getVisibility());
    }

    @Test
    public void resizeMovesTheAdIntoTheWindowAtItsOffsetAndCloseRestoresIt() throws Exception {
        show(AdSize.BANNER_320x50);
        ViewGroup container = manager.getYocAdViewContainer();
        // 200x100 dp, close region at bottom-right, 10 dp x offset, 0 dp y offset, offscreen not
        // allowed.
        mraid.setResizeProperties("200", "100", "bottom-right", "10", "0", "false");
        mraid.resize();
        advance(100);
        // Resizing reparents the ad view into a new layout attached to the decor view, out of its
        // container.
        ViewGroup resizeLayout = (ViewGroup) view.getParent();
        assertSame(activity.getWindow().getDecorView(), resizeLayout.getParent());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Width and left margin are dp times density; at density 1.5, for example, they are 300
        // and 15 px.
        assertEquals((int) (200 * density), params.width);
        assertEquals((int) (10 * density), params.leftMargin);
        // Child 1 of the resize layout is the close button; it is aligned to the ad view's bottom
        // and right edges.
        int[] closeRules = ((RelativeLayout.LayoutParams) resizeLayout.getChildAt(1).getLayoutParams()).getRules();
        assertEquals(view.getId(), closeRules[RelativeLayout.ALIGN_BOTTOM]);
        assertEquals(view.getId(), closeRules[RelativeLayout.ALIGN_RIGHT]);
        assertEquals(MraidProperties.State.RESIZED, manager.state);
        // The host event names the resized size in pixels, for example "resized:300x150" at
        // density 1.5.
        assertEquals(1, events.count("resized:" + (int) (200 * density) + "x" + (int) (100 * density)));

        // The close button puts the view back into its original container and detaches the resize
        // layout from the window.
        resizeLayout.getChildAt(1).performClick();
        advance(100);
        assertSame(container, view.getParent());
        assertNull(resizeLayout.getParent());
        assertEquals(MraidProperties.State.DEFAULT, manager.state);
        assertEquals(1, events.count("resizedAdClosed"));

        // a YOC resize afterwards closes the YOC way, in place
        mraid.resizeOpen("false", "top", "top-right", "false", "250");
        advance(1000);
        mraid.close();
        advance(1000);
        assertSame(container, view.getParent());
        assertEquals(MraidProperties.State.DEFAULT, manager.state);
        assertEquals(1, events.count("resizedAdClosed"));
    }

    @Test
    public void resizeErrorsAreFiredToThePage() throws Exception {
        show(AdSize.BANNER_320x50);
        // 2000 dp is wider than the screen, so resize is refused.
        mraid.setResizeProperties("2000", "100", "top-right", "0", "0", "false");
        mraid.resize();
        assertTrue(pageHeard("The given resize dimensions are larger than the screen."));
        // With offscreen allowed, an x offset of -300 dp still fails because the close region
        // would leave the screen.
        mraid.setResizeProperties("200", "100", "top-right", "-300", "0", "true");
        mraid.resize();
        assertTrue(pageHeard("Resize must not move the MRAID close event region off the screen."));
        // A non-numeric value is reported by setResizeProperties itself, without any call to
        // resize.
        mraid.setResizeProperties("200", "wide", "top-right", "0", "0", "false");
        assertTrue(pageHeard("Resize properties contain an invalid number."));
        // A non-numeric height for resizeOpen fails with its own message.
        mraid.resizeOpen("false", "top", "top-right", "false", "tall");
        assertTrue(pageHeard("Resize size is invalid."));
        // None of the rejected calls leaves the default state.
        assertEquals(MraidProperties.State.DEFAULT, manager.state);
    }

    @Test
    public void yocResizeOpenGrowsTheAdAndResizeCloseCollapsesItToItsTrigger() throws Exception {
        show(AdSize.BANNER_320x50);
        // The last argument is the new height in dp: 250 dp becomes 250 * density px, and the
        // close button appears.
        mraid.resizeOpen("true", "top", "top-right", "false", "250");
        advance(1000);
        assertEquals((int) (250 * density), view.getLayoutParams().height);
        assertEquals(MraidProperties.State.RESIZED, manager.state);
        assertEquals(View.VISIBLE, closeButton().getVisibility());

        // resizeClose takes its height from its fifth argument, 30 dp here, and returns the state
        // to DEFAULT.
        mraid.resizeClose("false", "top", "top-right", "false", "30", "false");
        advance(100);
        assertEquals((int) (30 * density), view.getLayoutParams().height);
        assertEquals(MraidProperties.State.DEFAULT, manager.state);
    }

    @Test
    public void openStartsTheBrowserAfterTheExitAlertOnlyOnOk() throws Exception {
        show(AdSize.BANNER_320x50);
        mraid.open("http%3A%2F%2F127.0.0.1%2Flanding%3Fa%3D1", "true", "&t=2");
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/landing?a=1&t=2", browser.getDataString());
        assertEquals(1, events.count("landingPageOpened:true"));

        // With the exit alert enabled, openInBrowser asks first, using the given title, message
        // and button labels.
        mraid.setExitApplicationAlertData("true", "Leave?", "Open the browser?", "Stay", "Go");
        mraid.openInBrowser("http://127.0.0.1/landing");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling starts nothing and adds no landingPageOpened event, so after the later OK the
        // count is 2, not 3.
        assertNull(started());
        mraid.openInBrowser("http://127.0.0.1/landing");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(100);
        assertEquals("http://127.0.0.1/landing", started().getDataString());
        assertEquals(2, events.count("landingPageOpened:true"));
    }

    @Test
    public void linksInTheAdGoToBrowserDialerAndSms() throws Exception {
        // Declared before show, so the ad sees a device with telephony;
        // smsLinksDoNothingWithoutTelephony relies on its absence.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.telephony", true);
        show(AdSize.BANNER_320x50);
        AdWebViewClient client = (AdWebViewClient) shadowOf(view).getWebViewClient();
        add.setLandingPageURLs("127.0.0.1/landing|127.0.0.1/other");
        client.onLoadResource(view, "127.0.0.1/other");
        assertEquals("http://127.0.0.1/other", started().getDataString());
        // A resource that is not in the list, such as an image, launches nothing.
        client.onLoadResource(view, "127.0.0.1/image.png");
        assertNull(started());

        // http(s), tel and sms links are consumed (true) and handed to an app: browser, dialer, or
        // SMS with the query stripped from the data.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://127.0.0.1/page"));
        assertEquals("https://127.0.0.1/page", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+49301234"));
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "sms:+49301234?body=Hello%20there"));
        Intent sms = started();
        assertEquals("sms:+49301234", sms.getDataString());
        // The body parameter is URL-decoded into the sms_body extra, so "Hello%20there" becomes
        // "Hello there".
        assertEquals("Hello there", sms.getStringExtra("sms_body"));
        // Schemes the client does not handle return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "about:blank"));
    }

    @Test
    public void smsLinksDoNothingWithoutTelephony() throws Exception {
        show(AdSize.BANNER_320x50);
        // The sms link is still consumed, but with no telephony feature no intent is started.
        assertTrue(((AdWebViewClient) shadowOf(view).getWebViewClient()).shouldOverrideUrlLoading(view, "sms:+49301234"));
        assertNull(started());
    }

    @Test
    public void openInAppViewShowsTheLandingPageUntilClosed() throws Exception {
        show(AdSize.BANNER_320x50);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The landing page view is wrapped in a layout that is added to the decor view; its child
        // 1 is the WebView, child 2 the control bar with four controls.
        mraid.openInAppView("http%3A%2F%2F127.0.0.1%2Flanding");
        LandingPageView landingPage = manager.landingPageView;
        assertSame(decor, landingPage.getParent().getParent());
        assertEquals("http://127.0.0.1/landing", shadowOf((WebView) landingPage.getChildAt(1)).getLastLoadedUrl());
        ViewGroup controls = (ViewGroup) landingPage.getChildAt(2);
        assertEquals(4, controls.getChildCount());
        assertEquals(1, events.count("landingPageOpened:false"));
        // Simulates a rotation: after the layout pass the WebView's bottom meets the top of the
        // controls, so the controls sit directly below the page.
        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        landingPage.dispatchConfigurationChanged(landscape);
        advance(100);
        assertEquals(controls.getTop(), landingPage.getChildAt(1).getBottom());
        // Control 3 closes the page, detaches the wrapper from the decor view and fires
        // landingPageClosed.
        controls.getChildAt(3).performClick();
        assertNull(landingPage.getParent().getParent());
        assertEquals(1, events.count("landingPageClosed"));
        // Once the page is closed, closeLandingPageView returns false; with a page open, as below,
        // it returns true and detaches it.
        assertFalse(manager.closeLandingPageView());

        mraid.openInAppView("http%3A%2F%2F127.0.0.1%2Flanding");
        ViewGroup layout = (ViewGroup) manager.landingPageView.getParent();
        assertTrue(manager.closeLandingPageView());
        assertNull(layout.getParent());
    }

    @Test
    public void positionAndSizesAreAnsweredInDp() throws Exception {
        show(AdSize.BANNER_320x50);
        int[] onScreen = new int[2];
        view.getLocationOnScreen(onScreen);
        // The y value is the screen position minus the status bar and action bar, in dp and
        // rounded; for example, 150 px with 50 px of bars at density 2 gives 50.
        int top = Math.round((onScreen[1] - manager.getStatusBarHeight() - manager.getActionBarHeight()) / density);
        assertEquals("{ \"x\" : 0 , \"y\" : " + top + " , \"width\" : 320 , \"height\" : 50 }", mraid.getCurrentPosition());
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The max size height leaves out the action bar and status bar, while the screen size uses
        // the real display size; both are converted to rounded dp.
        int maxHeight = Math.round((metrics.heightPixels - manager.getActionBarHeight() - manager.getStatusBarHeight()) / density);
        assertEquals("{\"width\":" + Math.round(metrics.widthPixels / density) + ", \"height\": " + maxHeight + "}", mraid.getMaxSize());
        android.graphics.Point real = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        assertEquals("{\"width\":" + Math.round(real.x / density) + ", \"height\": " + Math.round(real.y / density) + "}",
                mraid.getScreenSize());
        mraid.setAdPosition("bottom");
        assertEquals(com.zendelia.sdk.mraid.EnhancedMraidProperties.AdPosition.BOTTOM, manager.adPosition);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the gallery decodes the picture
    public void storePictureAsksThenSavesTheDownloadToTheGallery() throws Exception {
        // storePicture works only with this permission and mounted external storage; without them
        // (see the next test) no dialog appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdServer images = AdServer.start(new File("src/main/resources"), 0);
        show(AdSize.BANNER_320x50);
        mraid.storePicture(images.url("ic_menu_back_mdpi.png"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download and save happen in the background, so the test polls until the page hears
        // the success event.
        assertTrue(runUntil(() -> pageHeard("mraid.fireEvent('success', {\"action\":\"storePicture\"});")));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());

        // the gallery cannot write the next picture and stores nothing
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(android.content.ContentUris.withAppendedId(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), () -> { throw new IllegalStateException("no space left"); });
        mraid.storePicture(images.url("ic_menu_back_mdpi.png"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> pageHeard("The picture could not be saved.")));

        // A server that answers 404 makes the download fail before anything is stored.
        com.sun.net.httpserver.HttpServer gone = answering(404, null, "");
        mraid.storePicture(url(gone));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> pageHeard("The picture could not be downloaded.")));
        gone.stop(0);

        // The four-argument form sets the dialog's message and button labels; declining reports
        // the refusal to the page.
        mraid.storePicture(images.url("ic_menu_back_mdpi.png"), "Keep it?", "Yes", "No");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Keep it?", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(pageHeard("User does not permit storing this picture."));

        // An unparsable URL is rejected at once, without a dialog.
        mraid.storePicture("not a url");
        assertTrue(pageHeard("Image URL is malformed."));
        images.stop();
    }

    @Test
    public void storePictureIsOffWithoutTheStoragePermission() throws Exception {
        show(AdSize.BANNER_320x50);
        mraid.storePicture(adServer.url("banner.html"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void calendarEventCarriesTheEventAndBadDatesFireErrors() throws Exception {
        show(AdSize.BANNER_320x50);
        // Arguments in order: description, location, summary, start, end, status, transparency,
        // recurrence, reminder; the summary becomes the intent's title.
        mraid.createCalendarEvent("Launch", "Berlin", "Release party", "2012-12-21T10:30:00-05:00",
                "2012-12-21T12:00:00-05:00", "tentative", "opaque", "{\"frequency\":\"daily\",\"interval\":1}", "");
        Intent intent = started();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertEquals("Release party", intent.getStringExtra("title"));
        // The begin and end extras are epoch milliseconds that keep the -05:00 offset: 12:00 minus
        // 10:30 gives the asserted 5,400,000 ms gap.
        assertEquals(1356103800000L, intent.getLongExtra("beginTime", 0));
        assertEquals(1356109200000L, intent.getLongExtra("endTime", 0));
        // "tentative" maps to status 0.
        assertEquals(0, intent.getIntExtra("eventStatus", -1));
        // The JSON recurrence is turned into an RRULE that starts with FREQ=DAILY.
        assertTrue(intent.getStringExtra("rrule").startsWith("FREQ=DAILY"));

        // The default time zone is process-wide, so it is restored in the finally block before
        // anything else runs.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        try {
            java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
            // Offsets in the strings win over the Berlin default: 18:30+02:00 is 16:30 UTC and
            // 20:00+05:30 is 14:30 UTC, so the end lands 7,200,000 ms before the begin and is
            // still accepted.
            mraid.createCalendarEvent("", "", "", "2025-06-01T18:30:00+02:00", "2025-06-01T20:00:00+05:30", "", "", "", "");
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        intent = started();
        assertEquals(1748795400000L, intent.getLongExtra("beginTime", 0));
        assertEquals(1748788200000L, intent.getLongExtra("endTime", 0));

        // A bad end time or a date-only start fires an error to the page, and no calendar intent
        // starts.
        mraid.createCalendarEvent("", "", "", "2012-12-21T10:30:00+01:00", "someday", "", "", "", "");
        assertTrue(pageHeard("Date format for end time is invalid."));
        mraid.createCalendarEvent("", "", "", "2012-12-21", "", "", "", "", "");
        assertTrue(pageHeard("Date format for start time is invalid."));
        assertNull(started());
    }

    @Test
    public void playVideoStartsAVideoIntent() throws Exception {
        show(AdSize.BANNER_320x50);
        mraid.playVideo("http://127.0.0.1/clip.mp4");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("http://127.0.0.1/clip.mp4", intent.getDataString());
    }

    @Test
    public void tiltValuesReachThePageUntilTheAdCloses() throws Exception {
        // Both sensors are registered before show, since the orientation manager needs an
        // accelerometer and a magnetic sensor to report tilt.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        show(AdSize.BANNER_320x50);
        mraid.addedTiltEvenetListener();
        // The listener is the singleton DeviceOrientationManager for this activity, and the same
        // instance is looked up again after close.
        assertTrue(shadowSensors.hasListener(com.zendelia.location.DeviceOrientationManager.getInstance(activity)));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0f, 0f, 9.81f }).build());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] { 0f, 22f, -40f }).build());
        // One event from each sensor makes the page receive tilt values followed by a tiltChange
        // event.
        assertTrue(pageHeard("mraid.setTiltValues('-0.0','0.0','-0.0'); mraid.fireEvent('tiltChange');"));
        mraid.close();
        advance(100);
        // Closing the ad unregisters the sensor listener.
        assertFalse(shadowSensors.hasListener(com.zendelia.location.DeviceOrientationManager.getInstance(activity)));
    }

    @Test
    public void addBridgeExtras() throws Exception {
        show(AdSize.BANNER_320x50);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is a fraction of the music stream's maximum, found with integer division, and
        // the resulting step is reported to the page.
        add.setDeviceVolume("0.5");
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, volume);
        assertTrue(pageHeard("mraid.setVolumeValue(" + volume + ");"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        assertTrue(add.isAppInstalled("com.example.installed"));
        assertFalse(add.isAppInstalled("com.example.absent"));
        assertEquals("2.1", add.getSdkVersion());
        assertEquals(android.os.Build.VERSION.SDK_INT, add.getAndroidAPILevel());
        // the page can call it: the WebView exposes only annotated methods
        assertTrue(AdJavascriptBridge.class.getMethod("getAndroidAPILevel").isAnnotationPresent(android.webkit.JavascriptInterface.class));

        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams before = view.getLayoutParams();
        int beforeHeight = before.height;
        add.expandExpandableVideo();
        advance(100);
        // expandExpandableVideo makes the ad view as tall as the display and the container as wide
        // as the display.
        assertEquals(metrics.heightPixels, view.getLayoutParams().height);
        assertEquals(metrics.widthPixels, manager.getYocAdViewContainer().getLayoutParams().width);
        // Reset runs the page's close() if it exists and restores the height saved before the
        // expand.
        add.resetExpandableVideo();
        assertTrue(pageHeard("if(close){ close(); }"));
        assertEquals(beforeHeight, view.getLayoutParams().height);

        // For a non-interstitial ad, expandToFullscreen leaves the height unchanged; compare
        // expandToFullscreenFillsTheDisplayForInterstitials.
        add.expandToFullscreen();
        advance(100);
        assertEquals(beforeHeight, view.getLayoutParams().height);
        add.startVideoPlayback();
        // startVideoPlayback asks the page to play its video element.
        assertTrue(pageHeard("vid.play();"));
    }

    @Test
    public void legacyVideoOverlayReportsACompletionOnceToTheCurrentListener() throws Exception {
        com.zendelia.sdk.adview.LegacyVideoViewContainer overlay = new com.zendelia.sdk.adview.LegacyVideoViewContainer(activity);
        final int[] pauses = { 0 };
        com.zendelia.sdk.adview.LegacyVideoViewContainer.VideoViewListener listener = new com.zendelia.sdk.adview.LegacyVideoViewContainer.VideoViewListener() {
            public void onPlay() {}
            public void onPause() { pauses[0]++; }
        };
        // Setting the same listener twice must not register it twice: one completion gives exactly
        // one onPause.
        overlay.setVideoViewListener(listener);
        overlay.setVideoViewListener(listener);
        android.widget.VideoView video = (android.widget.VideoView) overlay.getChildAt(0);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(1, pauses[0]);
        // With the listener cleared, a completion is ignored and the count stays at 1.
        overlay.setVideoViewListener(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(1, pauses[0]);
    }

    @Test
    public void expandToFullscreenFillsTheDisplayForInterstitials() throws Exception {
        show(AdSize.BANNER_INTERSTITIAL);
        // For an interstitial, expandToFullscreen sets the view to the display height and leaves
        // the container at WRAP_CONTENT.
        add.expandToFullscreen();
        advance(100);
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(metrics.heightPixels, view.getLayoutParams().height);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, manager.getYocAdViewContainer().getLayoutParams().height);
    }
}
