package com.zendelia.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zendelia.sdk.adview.LandingPageView;
import com.zendelia.sdk.adview.YocAdView;
import com.zendelia.sdk.adview.YocAdViewContainer;
import com.zendelia.sdk.connection.BaseNetworkManager;
import com.zendelia.sdk.mraid.EnhancedMraidProperties;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.mraid.NativeFeature;
import com.zendelia.sdk.util.AdSize;
import com.zendelia.sdk.util.Constants;
import com.zendelia.sdk.util.Util;
import com.zendelia.sdk.util.YocLog;
import com.zendelia.sdk.util.network.NetworkUtil;
import com.zendelia.sdk.view.category.ActionTracker;
import com.zendelia.sdk.view.category.AdActionTracker;
import com.zendelia.sdk.view.category.IdleActionTracker;
import com.zendelia.sdk.view.category.IdleAdActionTracker;
import com.zendelia.targeting.YOCAdTargeting;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code YocAdManager} class is the starting point of the YOC integration and is responsible for managing YOC mobile ads.
 * After instantiating a YocAdManager object during the runtime of your application you can call the {@link #refresh()} method to trigger
 * ads from the YOC ad server which will be displayed in the {@link YocAdViewContainer} returned by {@link #getYocAdViewContainer()}
 * or registered using the {@link #setYocAdViewContainer(YocAdViewContainer)} method. If the autoStart parameter of the
 * constructor is true, the first ad is requested automatically as soon as the {@code YocAdManager} has been set up.
 * 
 * <p/>
 * The {@code YocAdManager} class is also responsible for delivering event notifications to the application depending on the state
 * of YOC ads displayed in the ad container.
 * 
 * <p/>
 * YocAdManager instances are constructed by using one of the provided constructors. Ad sizes are specified using either
 * integral width and height parameters or an {@link AdSize} instance. Every constructor expects a YOC Tag hash as parameter.
 * An optional parameter of the constructor is {@link ActionTracker} which is a callback interface for
 * {@code YocAdManager} notifications and needs to be implemented by the application if this information is being used.
 * 
 * <p/>
 * When the Activity showing the ads is paused or stopped, {@link #pause()} or {@link #stop()} should be called, and
 * {@link #resume()} when it becomes active again.
 * 
 * @see ActionTracker
 */
public class YocAdManager {
    /**
     * Set to true only as the last step of a constructor run that passed every check. Public
     * methods that need the ad view return early while it is false.
     */
    private boolean initialized = false;

    /**
     * Advertising ID retrieved from Google Play Services, empty if not available.
     */
    private String advertisingId;

    /**
     * Flag indicating ad tracking is enabled or not.
     */
    private boolean trackingEnabled = false;

    /**
     * The AsyncTask reading the advertisement ID for advertising purposes from Google Play Services API and setting up the ad view afterwards.
     */
    private AdvertisingIdTask advertisingIdTask;
    private boolean autoStart;
    private String yocTagHash;
    private boolean debugUrlMode = false;
    /**
     * Starts true and is only cleared by reloadWebview, so that method loads the prepared HTML at
     * most once per manager.
     */
    private boolean webviewLoadPending = true;
    private String adHtml;
    Context context;
    ActionTracker actionTracker;

    AdActionTracker adActionTracker = new IdleAdActionTracker();
    YocAdViewContainer adContainer;
    YocAdView adView;
    LandingPageView landingPageView;
    private View focusView;

    Point maxSize = null;

    Integer adWidth, adHeight;

    float density;
    double scale = 1.0;

    boolean inlineAd;

    private CloseButtonLayout closeButton = null;
    boolean useCustomClose = false;
    private EnhancedMraidProperties.CloseButtonPosition closeButtonPosition = EnhancedMraidProperties.CloseButtonPosition.TOP_RIGHT;
    MraidProperties.State state = MraidProperties.State.LOADING;
    EnhancedMraidProperties.AdPosition adPosition = EnhancedMraidProperties.AdPosition.TOP;
    EnhancedMraidProperties.AlertData alertData = null;

    Handler refreshHandler = new Handler();
    volatile Runnable refreshRunnable;
    volatile int refreshMode = 1;
    Handler autoRefreshHandler = new Handler();
    private AutoRefreshTask autoRefreshTask;
    int refreshInterval = 8;
    boolean lastAdLoaded = false;
    boolean autoRefreshEnabled = false;

    private String requestUrl;
    private HashMap<String, String> customTargeting;

    MraidProperties.ResizeProperties resizeProperties;
    MraidProperties.ExpandProperties expandProperties;

    int resizeHeight = 0;
    boolean useDefaultHeight;

    List<String> landingPageUrls;

    private final YocAdViewContainer.Callback containerCallback = new AdViewCallback(this);
    AdJavascriptBridge adBridge = new AdJavascriptBridge(this);
    JavaScriptBridge jsBridge;
    String adTemplate;
    InternalActionTrackerImpl internalTracker = new InternalActionTrackerImpl(this);
    int defaultWidth;
    int defaultHeight;

    OrientationPropertyHandler orientationHandler;
    volatile HashMap<String, Boolean> featureSupport;

    VideoAdHandler videoAdHandler;

    int pendingAdSpace;
    int videoWidth = 0;
    int videoHeight = 0;

    boolean landingPageShown = false;
    public Boolean isMraidResize = false;
    int resizeWidth = 0;

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param adSize The size of the ads displayed as an {@link AdSize} object.
     */
    public YocAdManager(Context context, String yocTagHash, AdSize adSize) {
        this(context, yocTagHash, adSize.getWidth(), adSize.getHeight(), null, null, true);
    }

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param adSize The size of the ads displayed as an {@link AdSize} object.
     * @param autoStart specify the ad to initialize and start display if the param has true value, otherwise is not.
     */
    public YocAdManager(Context context, String yocTagHash, AdSize adSize, boolean autoStart) {
        this(context, yocTagHash, adSize.getWidth(), adSize.getHeight(), null, null, autoStart);
    }

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param adSize The size of the ads displayed as an {@link AdSize} object.
     * @param callback A callback implementation which will be notified any time an ad has been successfully loaded or an ad request has returned
     *            no ad or has failed.
     */
    public YocAdManager(Context context, String yocTagHash, AdSize adSize, ActionTracker callback) {
        this(context, yocTagHash, adSize.getWidth(), adSize.getHeight(), callback, null, true);
    }

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param adSize The size of the ads displayed as an {@link AdSize} object.
     * @param callback A callback implementation which will be notified any time an ad has been successfully loaded or an ad request has returned
     *            no ad or has failed.
     * @param autoStart specify the ad to initialize and start display if the param has true value, otherwise is not.
     */
    public YocAdManager(Context context, String yocTagHash, AdSize adSize, ActionTracker callback, boolean autoStart) {
        this(context, yocTagHash, adSize.getWidth(), adSize.getHeight(), callback, null, autoStart);
    }

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param adSize The size of the ads displayed as an {@link AdSize} object.
     * @param customTargetingParams Custom targeting parameters that should be used to request suitable ads.
     */
    public YocAdManager(Context context, String yocTagHash, AdSize adSize, HashMap<String, String> customTargetingParams) {
        this(context, yocTagHash, adSize.getWidth(), adSize.getHeight(), null, customTargetingParams, true);
    }

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param adSize The size of the ads displayed as an {@link AdSize} object.
     * @param customTargetingParams Custom targeting parameters that should be used to request suitable ads.
     * @param autoStart specify the ad to initialize and start display if the param has true value, otherwise is not.
     */
    public YocAdManager(Context context, String yocTagHash, AdSize adSize, HashMap<String, String> customTargetingParams, boolean autoStart) {
        this(context, yocTagHash, adSize.getWidth(), adSize.getHeight(), null, customTargetingParams, autoStart);
    }

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param adSize The size of the ads displayed as an {@link AdSize} object.
     * @param callback A callback implementation which will be notified any time an ad has been successfully loaded or an ad request has returned
     *            no ad or has failed.
     * @param customTargetingParams Custom targeting parameters that should be used to request suitable ads.
     */
    public YocAdManager(Context context, String yocTagHash, AdSize adSize, ActionTracker callback, HashMap<String, String> customTargetingParams) {
        this(context, yocTagHash, adSize.getWidth(), adSize.getHeight(), callback, customTargetingParams, true);
    }

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param adSize The size of the ads displayed as an {@link AdSize} object.
     * @param callback A callback implementation which will be notified any time an ad has been successfully loaded or an ad request has returned
     *            no ad or has failed.
     * @param customTargetingParams Custom targeting parameters that should be used to request suitable ads.
     * @param autoStart specify the ad to initialize and start display if the param has true value, otherwise is not.
     */
    public YocAdManager(Context context, String yocTagHash, AdSize adSize, ActionTracker callback, HashMap<String, String> customTargetingParams, boolean autoStart) {
        this(context, yocTagHash, adSize.getWidth(), adSize.getHeight(), callback, customTargetingParams, autoStart);
    }

    /**
     * Constructs a {@code YocAdManager} instance which will request ads of the given size using the given YOC Tag hash.
     * 
     * @param context The context (e.g. activity) the ads will be shown in.
     * @param yocTagHash The YOC Tag hash used for retrieving suitable ads for the context app from the YOC Ad Server pool.
     * @param callback A callback implementation which will be notified any time an ad has been successfully loaded or an ad request has returned
     *            no ad or has failed.
     * @param customTargetingParams Custom targeting parameters that should be used to request suitable ads.
     * @param adSpaceWidth the width of the ad space in device-independent pixels (dp). <br>
     *        For interstitial full screen ads, use 1 for both width and height.
     * @param adSpaceHeight the height of the ad space in device-independent pixels (dp). <br>
     *        For interstitial full screen ads, use 1 for both width and height.
     * @param autoStart specify the ad to initialize and start display if the param has true value, otherwise is not.
     */

    public YocAdManager(Context context, String yocTagHash, int adSpaceWidth, int adSpaceHeight, ActionTracker callback, HashMap<String, String> customTargetingParams, boolean autoStart) {
        // Every failure in this constructor is reported through onAdLoadingFailed and leaves
        // initialized false, so the manager then ignores refresh, resume and the other guarded
        // calls.
        try {
            try {
                // Debug URL mode is on whenever the DebugUrlModeLocker class is absent from this
                // package. In that mode the tag hash is used as the request URL as given, and
                // requests carry no targeting map.
                Class.forName(getClass().getPackage().getName() + ".DebugUrlModeLocker");
            } catch (ClassNotFoundException e) {
                YocLog.d("Debug URL mode is enabled.");
                debugUrlMode = true;
            }
            // The tracker is the explicit callback, else the context if it implements
            // ActionTracker, else an idle tracker. It is chosen before the checks below so they
            // have somewhere to report.
            if (callback != null) {
                actionTracker = callback;
            } else if (context instanceof ActionTracker) {
                actionTracker = (ActionTracker) context;
            } else {
                actionTracker = new IdleActionTracker();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                actionTracker.onAdLoadingFailed(YocAdManager.this,
                        "The Android version installed on this device is lower than the minimum version (2.3.3).", true);
                return;
            }
            if (context == null) {
                actionTracker.onAdLoadingFailed(YocAdManager.this, "Parameter context is null. Please provide a valid Activity context.", true);
                return;
            }
            if (!(context instanceof Activity)) {
                actionTracker.onAdLoadingFailed(YocAdManager.this, "Parameter context has to be a valid Activity context.", true);
                return;
            }
            if (yocTagHash == null || yocTagHash.length() <= 0) {
                actionTracker.onAdLoadingFailed(YocAdManager.this, !debugUrlMode ? "Please provide a valid YOC Tag hash." : "Please provide a valid URL.", true);
                return;
            }
            this.context = context;
            this.adWidth = adSpaceWidth;
            this.adHeight = adSpaceHeight;
            // Only exactly 1 x 1 counts as a full-screen interstitial; 320 x 1 or 1 x 50 is still
            // inline.
            this.inlineAd = ((adWidth != 1) || (adHeight != 1));
            requestUrl = !debugUrlMode ? BaseNetworkManager.buildYOCTagRequestURL(yocTagHash) : yocTagHash;
            if (customTargetingParams == null) {
                this.customTargeting = new HashMap<String, String>();
            } else {
                this.customTargeting = customTargetingParams;
            }
            // The map is filled locally and published to the volatile featureSupport field in one
            // assignment, so readers see either no map or a complete one.
            HashMap<String, Boolean> featureCheckMap = new HashMap<String, Boolean>();

            // SMS
            featureCheckMap.put(NativeFeature.SMS.toString(), context.getPackageManager().hasSystemFeature("android.hardware.telephony"));

            // TEL
            featureCheckMap.put(NativeFeature.TEL.toString(), true);

            // Calendar
            featureCheckMap.put(NativeFeature.CALENDAR.toString(), true);

            // storage
            featureCheckMap.put(NativeFeature.STORE_PICTURE.toString(),
                    context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

            // inline video support
            featureCheckMap.put(NativeFeature.INLINE_VIDEO.toString(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1);

            featureSupport = featureCheckMap;

            // store params
            this.autoStart = autoStart;
            this.yocTagHash = yocTagHash;

            adContainer = new YocAdViewContainer(context);
            // The class lookup guards every later use of Google Play Services. If the library is
            // missing, the constructor fails here instead of inside the background task.
            try {
                Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
                // The lookup runs asynchronously, so initialized becomes true before the ad view
                // exists; adView stays null until onPostExecute.
                advertisingIdTask = new AdvertisingIdTask();
                advertisingIdTask.execute(context);
            } catch (ClassNotFoundException e) {
                actionTracker.onAdLoadingFailed(YocAdManager.this,
                        "The YOC Android SDK could not be initialized because the Google Play Services utility library com.google.android.gms.common.GooglePlayServicesUtil could not be found.", true);
                return;
            }
            initialized = true;

        } catch (RuntimeException re) {
            actionTracker.onAdLoadingFailed(YocAdManager.this, "YOC SDK failed : RuntimeException.", true);
            re.printStackTrace(System.err);
        } catch (Exception e) {
            actionTracker.onAdLoadingFailed(YocAdManager.this, "YOC SDK failed : Caughted Exception.", true);
            e.printStackTrace(System.err);
        } catch (Error e) {
            actionTracker.onAdLoadingFailed(YocAdManager.this, "YOC SDK failed : Uncaughted Error.", true);
            e.printStackTrace(System.err);
        }
    }

    /**
     * Clears any pending refresh on this handler before posting a new one, so at most one
     * ServerRequestTask from here waits in the queue.
     */
    final void scheduleRefresh() {
        refreshHandler.removeMessages(0);
        refreshHandler.removeCallbacks(refreshRunnable);
        refreshRunnable = new ServerRequestTask(this);
        refreshHandler.post(refreshRunnable);
        refreshMode = 1;
        if (orientationHandler != null) {
            orientationHandler.refresh();
        }
    }

    /**
     * Cancels periodic ad reloading started with {@link #refresh(int)}.
     */
    public void cancelAutoRefresh() {
        if (autoRefreshHandler != null && autoRefreshTask != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshTask);
        }
        autoRefreshEnabled = false;
    }

    /**
     * Starts requesting a fresh ad periodically every {@code interval} seconds, at least every 8 seconds.
     */
    public void refresh(int interval) {
        if (!initialized)
            return;
        // Examples: 5 becomes 8, and 30 stays 30, giving a delay of 30000 ms. The first periodic
        // request fires after one full interval, not immediately.
        autoRefreshEnabled = true;
        // make sure interval is 8 seconds at minimum
        if (interval > Constants.AUTOREFRESH_MIN_INTERVAL) {
            refreshInterval = interval;
        } else {
            refreshInterval = Constants.AUTOREFRESH_MIN_INTERVAL;
        }

        // begin periodic request
        if (autoRefreshHandler != null && autoRefreshTask != null) {
            // Removes the previous task so repeated calls do not run two refresh chains.
            autoRefreshHandler.removeCallbacks(autoRefreshTask);
        }
        autoRefreshTask = new AutoRefreshTask(this, refreshInterval);
        autoRefreshHandler.postDelayed(autoRefreshTask, 1000 * refreshInterval);
    }

    /**
     * Loads the prepared ad HTML into the ad view, only once.
     */
    public void reloadWebview() {
        // Reuses the HTML and template from the last setupAdView; nothing here rebuilds the MRAID
        // init script.
        if (webviewLoadPending) {
            adView.loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);
            adView.setWebViewClient(new AdWebViewClient(this, adTemplate));
            webviewLoadPending = false;
        }
    }

    /**
     * Cancels periodic ad reloading and initiates a request for a fresh ad.
     */
    public void refresh() {
        if (!initialized)
            return;
        if (autoRefreshHandler != null && autoRefreshTask != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshTask);
        }
        // An explicit refresh always ends periodic reloading; call refresh(int) again to restart
        // it.
        autoRefreshEnabled = false;
        scheduleRefresh();

    }

    /**
     * Initiates a request for a fresh ad using the given YOC Tag hash and ad size.
     */
    public void refresh(String yocTagHash, AdSize adSize) {
        if (!initialized)
            return;
        // The URL, size and inlineAd change. The stored yocTagHash and the custom targeting keep
        // their earlier values.
        requestUrl = !debugUrlMode ? BaseNetworkManager.buildYOCTagRequestURL(yocTagHash) : yocTagHash;
        this.adWidth = adSize.getWidth();
        this.adHeight = adSize.getHeight();
        this.inlineAd = ((adWidth != 1) || (adHeight != 1));
        refresh();
    }

    /**
     * Resumes periodic ad requests if they are enabled and recreates the focus view. Should be called after
     * {@link #pause()} or {@link #stop()}, usually in the {@code onResume} method of the {@link Activity}.
     */
    public void resume() {
        if (!initialized)
            return;
        // a lookup that stop() cancelled before it finished starts again
        if (adView == null && advertisingIdTask.isCancelled()) {
            advertisingIdTask = new AdvertisingIdTask();
            advertisingIdTask.execute(context);
        }
        // resume periodic requests
        if (autoRefreshEnabled) {
            // pause() and stop() only remove the task and leave autoRefreshEnabled set, so the
            // chain restarts here after a full interval. A task still pending is removed first,
            // so only one chain runs.
            autoRefreshHandler.removeCallbacks(autoRefreshTask);
            autoRefreshHandler.postDelayed(autoRefreshTask, 1000 * refreshInterval);
        }
        // recreate focus view
        focusView = new RelativeLayout(context);
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
        focusView.requestFocus();
        focusView.setVisibility(View.INVISIBLE);
        focusView.setClickable(false);
        adContainer.addView(focusView);
    }

    /**
     * Halts periodic ad requests and pauses video playback in the ad to stop sound.
     */
    public void pause() {
        // halt periodic requests
        if (autoRefreshHandler != null && autoRefreshTask != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshTask);
        }
        // A paused video is played and then paused again, so either way the element ends paused
        // and its sound stops.
        if (adView != null) {
            // pause video playback through JavaScript
            adView.injectJs("var vid = document.querySelector('video');"
                    + "if(vid) {" + "if(vid.paused) {" + "vid.play();" + "} " + "vid.pause();" + "}");
        }
    }

    /**
     * Stops pending ad requests and removes the focus view.
     * 
     * <p/>
     * Usually called in the {@code onPause} or {@code onStop} method of the {@link Activity}. Call {@link #resume()}
     * to continue.
     */
    public void stop() {
        if (focusView != null)
            adContainer.removeView(focusView);
        // A cancelled AsyncTask skips onPostExecute, so if the ID lookup is still running, the ad
        // view is not set up by it until resume() starts the lookup again.
        if (advertisingIdTask != null)
            advertisingIdTask.cancel(true);
        // ensure periodic requests are not restarted automatically
        if (autoRefreshHandler != null && autoRefreshTask != null) {
            autoRefreshHandler.removeCallbacks(autoRefreshTask);
        }
        // ensure no repeating reload is run
        refreshHandler.removeMessages(0);
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * The YocAdViewContainer can be set by the user
     * 
     * @param adViewContainer to be set.
     */
    public void setYocAdViewContainer(YocAdViewContainer adViewContainer) {
        if (adViewContainer == null)
            return;
        if (!initialized)
            return;
        // Only the ad view moves to the new container; the focus view and close button stay in the
        // old one.
        if (adView != null)
            this.adContainer.removeView(adView);
        this.adContainer = adViewContainer;
        adContainer.setCallback(containerCallback);
        if (adView != null)
            this.adContainer.addView(adView);
    }

    /**
     * Returns the YocAdViewContainer the ads are displayed in.
     * @return the ad view container.
     */
    public YocAdViewContainer getYocAdViewContainer() {
        return adContainer;
    }

    private final YocAdView.YocAdViewListener viewListener = new YocAdView.YocAdViewListener() {
        @Override
        public final void onDetached() {
            // Teardown on detach runs only below Honeycomb. On newer versions the view and the
            // video handler are left as they are.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                if (videoAdHandler != null)
                    videoAdHandler.release();
                if (adView != null) {
                    adView.getSettings().setJavaScriptEnabled(false);
                    adView = null;
                }
            }
        }
    };

    /**
     * Sets a new AdActionTracker instance which will be notified on every event during an ad display and interaction performed.
     * 
     * @param tracker A new AdActionTracker instance which will be notified on every event during an ad display and interaction
     *            being performed.
     */
    public void setAdActionTracker(AdActionTracker tracker) {
        if (!initialized)
            return;
        // Null is replaced by an idle tracker, so adActionTracker is never null.
        if (tracker == null) {
            tracker = new IdleAdActionTracker();
        }
        this.adActionTracker = tracker;
    }

    /**
     * Closes the landing page view which is displayed when the user clicks on an banner ad in expanded state. The landing page view
     * in the foreground will be removed from the window if it is currently shown.
     * 
     * @return true if a landing page view was closed, false else.
     */
    public boolean closeLandingPageView() {
        // landingPageShown is set elsewhere. The view removed from the decor view is the landing
        // page's parent, not the landing page itself.
        if (landingPageShown) {
            ((ViewGroup) ((Activity) context).getWindow().getDecorView()).removeView((View) landingPageView.getParent());
            landingPageShown = false;
            return true;
        }
        return false;
    }

    /**
     * Convenience method returning the current SDK version formatted as a String.
     * 
     * @return SDK version as a string.
     */
    public String getSdKVersion() {
        return Constants.SDK_VERSION;
    }

    /**
     * Builds the targeting parameters and requests a creative from the ad server.
     */
    final synchronized void requestAd() throws PackageManager.NameNotFoundException, IOException {
        // The size is sent in dp as passed, before any density scaling.
        Map<String, String> sizeParams = NetworkUtil.createAppropriateMapRequest(
                "resolution.available.width", String.valueOf(adWidth),
                "resolution.available.height", String.valueOf(adHeight));
        YOCAdTargeting yocTargeting = YOCAdTargeting.getInstance();
        yocTargeting.setAdvertisingID(advertisingId);
        yocTargeting.setIsTrackingEnabled(trackingEnabled);
        yocTargeting.updateTargetingParams(context);
        Map<String, String> deviceTargeting = yocTargeting.getTargetingParams();
        Map<String, String> cleanedCustomTargeting = new HashMap<String, String>();
        for (Map.Entry<String, String> param : customTargeting.entrySet()) {
            String key = param.getKey();
            String value = param.getValue();
            if (key != null && key.length() > 0 && value != null && value.length() > 0) {
                // Custom keys get a "targeting." prefix and are URL-encoded; values are passed as
                // they are. Entries with a null or empty key or value are dropped, e.g. {"age":
                // "30", "city": ""} yields only "targeting.age" = "30".
                cleanedCustomTargeting.put(new StringBuilder("targeting.").append(Util.encodeUrl(key)).toString(), value);
            }
        }

        // Later putAll calls overwrite earlier keys, so custom targeting wins over device
        // targeting, which wins over the size entries. In debug URL mode the map stays null.
        Map<String, String> requestMap = null;
        if (!debugUrlMode) {
            requestMap = new HashMap<String, String>();
            requestMap.putAll(sizeParams);
            requestMap.putAll(deviceTargeting);
            requestMap.putAll(cleanedCustomTargeting);
        }

        BaseNetworkManager baseNetworkManager = new BaseNetworkManager();
        baseNetworkManager.requestCreative(requestUrl, requestMap, internalTracker);
    }

    /**
     * Adjusts size of ad
     */
    final void updateAdSize() {
        ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // An interstitial fills the display below the status and action bars, and its scale is
        // just the density.
        if ((adHeight == 1) && (adWidth == 1)) {
            layoutParams.height = metrics.heightPixels
                    - (getActionBarHeight() + getStatusBarHeight());
            layoutParams.width = metrics.widthPixels;
            scale = density;
        } else {
            double scaleFactor = 1.0;
            // Inline sizes are converted from dp to pixels and then shrunk to fit maxSize, keeping
            // the aspect ratio; maxSize must be set by this point. Example: 320 x 50 dp at density
            // 2 is 640 x 100 px; with maxSize.x 480 the factor is 0.75, giving 480 x 75 px and a
            // scale of 1.5.
            int inlineWidth = (int) (adWidth * density);
            int inlineHeight = (int) (adHeight * density);
            int scaledWidth = inlineWidth;
            int scaledHeight = inlineHeight;
            if (inlineAd) {
                int maxAdWidth = maxSize.x;
                int maxAdHeight = maxSize.y;
                if (inlineWidth > maxAdWidth) {
                    scaleFactor = (double) maxAdWidth / (double) inlineWidth;
                    scaledWidth = maxAdWidth;
                    scaledHeight = (int) (inlineHeight * scaleFactor);
                }
                if (inlineHeight > maxAdHeight) {
                    double heightScaleFactor = (double) maxAdHeight / (double) inlineHeight;
                    // The height factor replaces the width factor only when it is smaller, so the
                    // tighter limit always decides.
                    if (heightScaleFactor < scaleFactor) {
                        scaleFactor = heightScaleFactor;
                        scaledWidth = (int) (inlineWidth * scaleFactor);
                        scaledHeight = maxAdHeight;
                    }
                }
            }
            scale = scaleFactor * density;
            layoutParams.width = scaledWidth;
            layoutParams.height = scaledHeight;
        }
        adView.setLayoutParams(layoutParams);
    }

    final void setupAdView() {
        // Full-screen ads apply orientation changes directly. This needs orientationHandler, which
        // onPostExecute creates.
        if (!inlineAd) {
            orientationHandler.setDirectlyApplyChanges(true);
        }
        internalTracker.onAdLoadingStarted(YocAdManager.this);

        // The old ad view and any view of an earlier backfill go; the focus view and close button stay.
        for (int i = adContainer.getChildCount() - 1; i >= 0; i--) {
            View child = adContainer.getChildAt(i);
            if (child != focusView && child != closeButton)
                adContainer.removeViewAt(i);
        }
        // The video handler is replaced only if one exists; onPostExecute creates the first one.
        if (videoAdHandler != null) {
            videoAdHandler.release();
            videoAdHandler = new VideoAdHandler(this);
        }
        if (jsBridge != null) {
            jsBridge.destroy();
        }
        jsBridge = new JavaScriptBridge(this);
        if (jsBridge.decorView == null) {
            jsBridge.decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        }
        jsBridge.decorView.removeView(jsBridge.resizeLayout);

        adView = new YocAdView(context, jsBridge);
        adView.setId(50); // id the close button is positioned against
        adView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // The listener removes itself, so only the first touch cancels periodic refresh
                // and stops the duration timer. Returning false lets the web view still handle
                // that touch.
                adView.setOnTouchListener(null);
                cancelAutoRefresh();
                adView.injectStopDurationTimer();
                return false;
            }
        });
        adView.addJavascriptInterface(adBridge, "add_bridge");
        adContainer.addListener(viewListener);
        adContainer.addView(adView);

        // Make the ad view clickable
        alertData = null;
        adView.setClickable(true);
        adView.setWebChromeClient(new ChromeClient(this));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The status and action bar pixels are subtracted from the screen height given to the ad.
        int offset = getActionBarHeight() + getStatusBarHeight();
        StringBuilder builder = new StringBuilder();
        // create our MRAID init script
        builder.append(adView.createAbsSizeJS(metrics.widthPixels, metrics.heightPixels - offset));
        builder.append(adView.createDensityJS(metrics.density));
        // The expand size is the full display in dp, e.g. 1080 x 1920 px at density 3 gives 360 x
        // 640.
        expandProperties = new MraidProperties.ExpandProperties(Math.round(metrics.widthPixels / density),
                Math.round(metrics.heightPixels / density), false);
        builder.append(adView
                .createPlacementTypeJS(adWidth == 1 && adHeight == 1 ? "interstitial" : "inline"));
        builder.append(adView.createExpandPropertiesJS(expandProperties));
        builder.append(adView.createFeatureSupportJS(featureSupport));
        // If the template lacks this exact placeholder, it is loaded unchanged and no init script
        // is inserted.
        adHtml = adTemplate.replace(
                "/** insert MRAID init script calls here */",
                builder.toString());
        adView.loadDataWithBaseURL(null, adHtml,
                "text/html", "utf-8", null);
        adView.setWebViewClient(new AdWebViewClient(this, adTemplate));

        // close button handling by default: top right corner
        closeButtonPosition = EnhancedMraidProperties.CloseButtonPosition.TOP_RIGHT;
        // The close button is created once per manager and reused by later setups; only its
        // position and visibility are reset.
        if (closeButton == null) {
            closeButton = new CloseButtonLayout(context);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Interstitials stop video playback before the bridge closes the ad.
                    if (!inlineAd) {
                        videoAdHandler.stop();
                    }
                    adView.setFocusedElementType("");
                    jsBridge.close();
                }
            });
        }
        // A backfill answer removed the close button with the container's other views.
        if (closeButton.getParent() == null)
            adContainer.addView(closeButton);
        // reconfigure button for current settings
        if (adWidth == 1 && adHeight == 1) {
            // on interstitial full screen ads keep the close button visible
            setCloseButtonLayoutVisible(true);
            showCloseButton(true);
        } else {
            // inline ads hide the close button
            setCloseButtonLayoutVisible(false);
        }
        updateCloseButton(closeButtonPosition);
    }

    /**
     * Rebuilds the ad for the new screen after a rotation: adjusts the ad size and sets the ad view up
     * again when a template is there.
     */
    final void initializeMraid() {
        updateAdSize();
        if (adTemplate != null) {
            setupAdView();
        }
    }

    /**
     * Updates the position of the close button contained in the ad display.
     **/
    final void updateCloseButton(EnhancedMraidProperties.CloseButtonPosition closeButtonPosition) {
        closeButton.configure(closeButtonPosition, adView.getId(), adPosition, useDefaultHeight,
                density);
        // getHeight() is 0 until the ad view has been laid out, so the button is sized from the
        // current layout, not from the requested size.
        closeButton.resizeToWidth(adView.getHeight(), density);
    }

    /**
     * Displays or hides the close button contained in the ad display.
     **/

    final void showCloseButton(boolean show) {
        closeButton.showCloseButton(show);
        closeButton.updateLayout();
        closeButton.resizeToWidth(adView.getHeight(), density);
    }

    /**
     * Shows or hides the layout holding the close button.
     */
    final void setCloseButtonLayoutVisible(boolean show) {
        closeButton.setLayoutVisible(show);
        closeButton.resizeToWidth(adView.getHeight(), density);
    }

    // resize ad to a collapsed state with the provided resize properties
    final void resizeAd(String animate) {
        // Resizing changes views, so the work is run on the UI thread.
        ResizeRunnable runnable = new ResizeRunnable(this, animate);
        ((Activity) context).runOnUiThread(runnable);
    }

    /**
     * Retrieves the height of the Android status bar.
     **/
    final int getStatusBarHeight() {
        int statusBarHeight = 0;
        Rect rect = new Rect();
        Window win = ((Activity) context).getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible display frame is taken as the status bar height.
        statusBarHeight = rect.top;
        if (statusBarHeight < 0) {
            // negative frame tops count as no status bar
            statusBarHeight = 0;
        }
        return statusBarHeight;
    }

    /**
     * Retrieves the height of the Android action bar as the offset of the content view below the status bar.
     * 
     * @return the height of the action bar in pixel, or 0 if the offset is negative
     */

    final int getActionBarHeight() {
        // Example: a content top of 128 px and a status bar of 48 px give 80 px.
        int actionBarHeight = ((Activity) context).getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        actionBarHeight = actionBarHeight - getStatusBarHeight();
        if (actionBarHeight < 0) {
            actionBarHeight = 0;
        }
        return actionBarHeight;
    }

    /***
     * Background task which is used to retrieve the device-unique advertising ID from the Google Play Services API. If successful, the ID
     * will be used by the {@link YOCAdTargeting} class to construct a request URL pointing to an ad.
     */
    private final class AdvertisingIdTask extends AsyncTask<Context, Void, String> {
        /**
         * Attempts to retrieve the device-unique advertising ID from the Google Play Services API.
         * 
         * @return The device-unique advertising ID if the Google Play Services API could be accessed successfully and ad tracking is
         *         not limited, an empty string otherwise.
         */
        @Override
        protected String doInBackground(Context... contexts) {
            // Exactly one Context is required; AsyncTask passes the arguments of execute() here.
            if (contexts.length != 1) {
                throw new IllegalArgumentException("GoogleAdvertisingIDThread has to be run with exactly one Context reference.");
            }
            Context executionContext = contexts[0];
            // getAdvertisingIdInfo blocks, so it is called here, off the main thread.
            int googlePlayServicesAvailabilityStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(executionContext);
            if (googlePlayServicesAvailabilityStatus == ConnectionResult.SUCCESS) {
                try {
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient
                            .getAdvertisingIdInfo(executionContext);
                    if (!idInfo.isLimitAdTrackingEnabled()) {
                        // This is written from the background thread and stays false whenever no
                        // ID is returned.
                        trackingEnabled = true;
                        return idInfo.getId();
                    } else {
                        YocLog.d("User has limited ad tracking - not using advertiser ID.");
                        // Every failure path returns an empty string rather than null.
                        return "";
                    }
                } catch (IllegalStateException ise) {
                    YocLog.d("Advertiser ID acquiration procedure called from wrong thread - not using advertiser ID.");
                    return "";
                } catch (GooglePlayServicesRepairableException gpsre) {
                    YocLog.d("GooglePlayServicesRepairableException - not using advertiser ID.");
                    return "";
                } catch (IOException ioe) {
                    // Encountered a (potentially recoverable) connection error.
                    YocLog.d("Connection to Google Play Servives has failed with IOException - not using advertiser ID.");
                    return "";
                } catch (GooglePlayServicesNotAvailableException gpsnae) {
                    YocLog.d("GooglePlayServicesNotAvailableException - not using advertiser ID.");
                    return "";
                }
            }
            YocLog.d("Google Play Services is not available - not using advertiser ID.");
            return "";
        }

        /**
         * Sets the determined advertising ID in the parent {@code YocAdManager} and sets up the ad view.
         */
        @Override
        protected final void onPostExecute(String result) {
            // This runs on the UI thread, so the views below are created there.
            super.onPostExecute(result);
            advertisingId = result;
            videoAdHandler = new VideoAdHandler(YocAdManager.this);
            adView = new YocAdView(context, jsBridge);
            adView.addJavascriptInterface(adBridge, "add_bridge");
            RelativeLayout.LayoutParams adlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adContainer.setCallback(containerCallback);
            adContainer.setLayoutParams(adlp);
            adContainer.addView(adView);
            // The density must be set before the conversion below; e.g. 320 x 50 dp at density 2
            // gives a 640 x 100 px view.
            density = context.getResources().getDisplayMetrics().density;
            int inlineWidth = (int) (adWidth * density);
            int inlineHeight = (int) (adHeight * density);
            ViewGroup.LayoutParams layoutParams = adView.getLayoutParams();
            layoutParams.width = inlineWidth;
            layoutParams.height = inlineHeight;
            adView.setLayoutParams(layoutParams);

            // refresh() only posts a task, and orientationHandler is created after it, so
            // scheduleRefresh skips the orientation refresh on this first request.
            if (autoStart) {
                refresh();
            }
            adView.addListener(viewListener);
            orientationHandler = new OrientationPropertyHandler(YocAdManager.this);
        }
    }

}
