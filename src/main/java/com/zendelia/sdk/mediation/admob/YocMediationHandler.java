package com.zendelia.sdk.mediation.admob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zendelia.sdk.YocAdManager;
import com.zendelia.sdk.adview.YocAdViewContainer;
import com.zendelia.sdk.mraid.EnhancedMraidProperties;
import com.zendelia.sdk.view.category.ActionTracker;
import com.zendelia.sdk.view.category.AdActionTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Interface to load YOC Ads into existing AdMob applications via Mediation.
 * <p>
 * This class is the central access point for adding YOC-specific code to an AdMob integration.
 *
 */
public class YocMediationHandler implements CustomEventBanner, CustomEventInterstitial {

    /**
     * The basic identifier to use with AdMobs custom Mediation Events.
     * This identifier is <b>not hard-coded</b> into AdMob, instead you
     * have to set up this identifier manually (and you can choose the
     * label yourself). <br>
     * Make sure that you use the same label in your mediation setups
     * with AdMob.
     */
    public static final String YOC_CUSTOM_EVENT_LABEL = "YOC_Mediation_Label";

    /**
     * Replaced on every request; destroy() pauses and stops only the most recent manager. The
     * callbacks below read this field, not their sender argument.
     */
    private YocAdManager adManager;
    /**
     * Set only when an interstitial ad response arrives. showInterstitial() reads it, so that
     * method expects a received ad.
     */
    private YocAdViewContainer adViewContainer;
    /**
     * Both are set by requestInterstitialAd(). showInterstitial() uses them to attach the
     * interstitial above the window content.
     */
    private ViewGroup decorView;
    private RelativeLayout interstitialLayout;

    /**
     * Holds the flagBug40x option from the server parameter. Only the exact string "true" enables
     * the software layer type, and the empty default leaves it off. It is only reassigned when a
     * server parameter contains '&', so a value persists into later requests that carry no
     * options.
     */
    private String bug40xFlag = "";


    /**
     * Pauses and stops the ad manager, if an ad has been requested.
     */
    @Override
    public void destroy() {
        // nothing to release when no ad was requested
        if (adManager == null) return;

        // adManager is not cleared here, so a second destroy() repeats both calls on the same
        // manager.
        adManager.pause();
        adManager.stop();
    }

    /**
     * Request a banner ad from the YOC Ad Server.
     *
     * @param cel The Listener that receives Banner Ad callbacks.
     * @param act The Activity that is requesting an ad. Used as ActionTracker and AdActionTracker if it implements them.
     * @param clan The label of the custom event; not used.
     * @param serverParameter The YOC location ID, optionally followed by '&amp;'-separated key=value options.
     * @param size The requested banner size; it has to match one of the YOC ad sizes.
     * @param mar The additional metadata AdMob collected from the user by itself.
     * @param extra Additional request parameters; used if it is a HashMap.
     */
    @SuppressLint("NewApi")
    @Override
    public void requestBannerAd(final CustomEventBannerListener cel, final Activity act, String clan, String serverParameter, AdSize size, MediationAdRequest mar, Object extra) {

        // Failures thrown in this block are printed to standard error and reported to cel as a
        // failed ad.
        try {
            // Convert the AdMob AdSize object to something we can use.
            int width = size.getWidth();
            int height = size.getHeight();
            com.zendelia.sdk.util.AdSize yocSize = null;

            // Picks the YOC size whose width and height both equal the AdMob size, so a 320x50
            // request maps only to a 320x50 YOC size. 1x1 YOC sizes are never matched, and if
            // several sizes match, the last one in values() wins.
            for (int i = 0; i < com.zendelia.sdk.util.AdSize.values().length; i++) {

                if (com.zendelia.sdk.util.AdSize.values()[i].getWidth() == 1 && com.zendelia.sdk.util.AdSize.values()[i].getHeight() == 1) {
                    continue;
                }

                if (com.zendelia.sdk.util.AdSize.values()[i].getWidth() == width && com.zendelia.sdk.util.AdSize.values()[i].getHeight() == height) {
                    yocSize = com.zendelia.sdk.util.AdSize.values()[i];
                }
            }

            // Without a matching size no manager is created, and AdMob is told at once.
            if (yocSize == null) {
                cel.onFailedToReceiveAd();
                return;
            }

            // convert possible ActionTracker from the Activity
            final ActionTracker tracker;
            if (act instanceof ActionTracker) {
                tracker = (ActionTracker)act;
            }
            else {
                tracker = null;
            }

            Location l = mar.getLocation();

            AdRequest.Gender g = mar.getGender();

            Date d = mar.getBirthday();

            // Built before the server parameter is split. Entries from a HashMap extra override
            // the geo, gender and birthday keys of the same name.
            HashMap<String,String> requestParams = buildRequestParams(l, g, d, extra);

            // solution to get parameters over location string
            if (serverParameter.contains("&")) {

                // Example: "id&flagBug40x=true" leaves "id" as the location ID and sets bug40xFlag
                // to "true".
                String[] params = serverParameter.split("&");

                serverParameter = params[0];

                parseParams(params);
            }

            // initialize adManager object
            adManager = new YocAdManager(act, serverParameter, yocSize, new ActionTracker() {

                @Override
                public final void onAdResponseReceived(YocAdManager sender, String message) {

                    if (null != tracker) {
                        tracker.onAdResponseReceived(sender, message);
                    }

                    // AdMob is notified after the Activity's own tracker. The view handed over is
                    // the container of the current adManager.
                    cel.onReceivedAd(adManager.getYocAdViewContainer());
                }

                @Override
                public final void onAdRequestStarted(YocAdManager sender) {

                    if (null != tracker) {
                        tracker.onAdRequestStarted(sender);
                    }
                }

                @Override
                public final void onAdLoadingStarted(YocAdManager sender) {

                    if (null != tracker) {
                        tracker.onAdLoadingStarted(sender);
                    }
                }

                @Override
                public final void onAdLoadingFinished(YocAdManager sender, String message) {

                    if (null != tracker) {
                        tracker.onAdLoadingFinished(sender, message);
                    }
                }

                @Override
                public final void onAdLoadingFailed(YocAdManager sender, String message, boolean finalTry) {

                    // Only the final failed attempt reports failure to AdMob; earlier attempts
                    // reach only the Activity's tracker.
                    if (finalTry) {
                        cel.onFailedToReceiveAd();
                    }

                    if (null != tracker) {
                        tracker.onAdLoadingFailed(sender, message, finalTry);
                    }
                }
            }, requestParams);

            // check api-level
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && bug40xFlag.equals("true")) {

                YocAdViewContainer adViewContainer = adManager.getYocAdViewContainer();

                // on api-level 14 or 15 set layer type to software
                adViewContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // register the possible incoming Activity as AdActionTracker
            if (act instanceof AdActionTracker) {
                // The banner path registers the Activity directly. The interstitial path wraps it,
                // so closing can also detach the layout.
                adManager.setAdActionTracker((AdActionTracker)act);
            }
        }

        catch (RuntimeException rte)
        {
            System.err.println("YOC Mediation failed : RuntimeException.");

            rte.printStackTrace(System.err);

            cel.onFailedToReceiveAd();
        }
        catch (Exception e) {
            System.err.println("YOC Mediation failed : Caughted Exception.");

            e.printStackTrace(System.err);

            cel.onFailedToReceiveAd();
        }
        catch (Error t) {
            System.err.println("YOC Mediation failed : Uncaughted Error.");

            t.printStackTrace(System.err);

            cel.onFailedToReceiveAd();
        }
    }

    /**
     * Request an interstitial ad from the YOC Ad Server.
     *
     * @param cel The Listener that receives Interstitial Ad callbacks.
     * @param act The Activity that is requesting an ad. Used as ActionTracker and AdActionTracker if it implements them.
     * @param clan The label of the custom event; not used.
     * @param serverParameter The YOC location ID, optionally followed by '&amp;'-separated key=value options.
     * @param mar The additional metadata AdMob collected from the user by itself.
     * @param extra Additional request parameters; used if it is a HashMap.
     */
    @SuppressLint("NewApi")
    @Override
    public void requestInterstitialAd(final CustomEventInterstitialListener cel, Activity act, String clan, String serverParameter, MediationAdRequest mar, Object extra) {

        try {
            // convert possible ActionTracker from the Activity
            final ActionTracker tracker;
            if (act instanceof ActionTracker) {
                tracker = (ActionTracker)act;
            }
            else {
                tracker = null;
            }

            Location l = mar.getLocation();

            AdRequest.Gender g = mar.getGender();

            Date d = mar.getBirthday();

            HashMap<String,String> requestParams = buildRequestParams(l, g, d, extra);

            // solution to get parameters over location string
            if (serverParameter.contains("&")) {

                String[] params = serverParameter.split("&");

                serverParameter = params[0];

                parseParams(params);
            }

            // prepare the layout that will hold the interstitial
            Window window = act.getWindow();
            // Fills its parent. It is attached to the decor view only in showInterstitial().
            interstitialLayout = new RelativeLayout(act);
            interstitialLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            decorView = (ViewGroup) window.getDecorView();
            // Read once at request time and used as the ad's top margin, so the ad starts where
            // the content view starts. For example, a content view at 75 px puts the ad 75 px
            // down.
            int titleBarHeight = window.findViewById(android.R.id.content).getTop();

            // initialize adManager object
            adManager = new YocAdManager(act, serverParameter, com.zendelia.sdk.util.AdSize.BANNER_INTERSTITIAL, new ActionTracker() {

                @Override
                public final void onAdResponseReceived(YocAdManager sender, String message) {

                    if (null != tracker) {
                        tracker.onAdResponseReceived(sender, message);
                    }

                    // AdMob is told before the container is fetched and positioned.
                    cel.onReceivedAd();

                    // The cast requires the container's layout params to be
                    // RelativeLayout.LayoutParams.
                    adViewContainer = adManager.getYocAdViewContainer();
                    ((RelativeLayout.LayoutParams)adViewContainer.getLayoutParams()).setMargins(0, titleBarHeight, 0, 0);
                }

                @Override
                public final void onAdRequestStarted(YocAdManager sender) {

                    if (null != tracker) {
                        tracker.onAdRequestStarted(sender);
                    }
                }

                @Override
                public final void onAdLoadingStarted(YocAdManager sender) {

                    if (null != tracker) {
                        tracker.onAdLoadingStarted(sender);
                    }
                }

                @Override
                public final void onAdLoadingFinished(YocAdManager sender, String message) {

                    if (null != tracker) {
                        tracker.onAdLoadingFinished(sender, message);
                    }
                }

                @Override
                public final void onAdLoadingFailed(YocAdManager sender, String message, boolean finalTry) {

                    if (finalTry) {
                        cel.onFailedToReceiveAd();
                    }

                    if (null != tracker) {
                        tracker.onAdLoadingFailed(sender, message, finalTry);
                    }
                }
            }, requestParams);

            // check api-level
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && bug40xFlag.equals("true")) {

                YocAdViewContainer adViewContainer = adManager.getYocAdViewContainer();

                // on api-level 14 or 15 set layer type to software
                adViewContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // register the possible incoming Activity as AdActionTracker
            final AdActionTracker adTracker;
            if (act instanceof AdActionTracker) {
                adTracker = (AdActionTracker)act;
            }
            else {
                adTracker = null;
            }

            // Always installed, even when the Activity is no AdActionTracker, so that closing the
            // interstitial still removes the layout.
            adManager.setAdActionTracker(new AdActionTracker() {

                @Override
                public final void onResizedAdClosed() {

                    if (adTracker != null) {
                        adTracker.onResizedAdClosed();
                    }
                }

                @Override
                public final void onLandingPageOpened(boolean externally) {

                    if (adTracker != null) {
                        adTracker.onLandingPageOpened(externally);
                    }
                }

                @Override
                public final void onLandingPageClosed() {

                    if(adTracker != null) {
                        adTracker.onLandingPageClosed();
                    }
                }

                @Override
                public final void onInterstitialClosed() {

                    // The layout is removed before the Activity's tracker is told. A parent that
                    // is not a ViewGroup is left as it is.
                    if(interstitialLayout != null && interstitialLayout.getParent() != null) {
                        try{
                            ((ViewGroup) interstitialLayout.getParent()).removeView(interstitialLayout);
                        }
                        catch(ClassCastException cce) {
                            // Nothing to do here
                        }
                    }

                    if(adTracker != null) {
                        adTracker.onInterstitialClosed();
                    }
                }

                @Override
                public final void onAdResized(int width, int height, int posX, int posY, EnhancedMraidProperties.CloseButtonPosition closeBtnPos) {

                    if (adTracker != null) {
                        adTracker.onAdResized(width, height, posX, posY, closeBtnPos);
                    }
                }
            });
        }

        catch (RuntimeException rte)
        {
            System.err.println("YOC Mediation failed : RuntimeException.");

            rte.printStackTrace(System.err);

            cel.onFailedToReceiveAd();
        }
        catch (Exception e) {
            System.err.println("YOC Mediation failed : Caughted Exception.");

            e.printStackTrace(System.err);

            cel.onFailedToReceiveAd();
        }
        catch (Error t) {
            System.err.println("YOC Mediation failed : Uncaughted Error.");

            t.printStackTrace(System.err);

            cel.onFailedToReceiveAd();
        }
    }

    /**
     * Shows the interstitial ad on top of the content view.
     */
    @Override
    public void showInterstitial() {

        // Each view is added only while it has no parent, so repeated calls do not attach it
        // twice; Android throws when a view with a parent is added again.
        if( adViewContainer.getParent() == null ) {
            interstitialLayout.addView(adViewContainer);
        }

        if( interstitialLayout.getParent() == null ) {
            decorView.addView(interstitialLayout);
        }

    }

    /**
     * Element 0 is the location ID and is skipped. Each later element is split at '='. For "a=b=c"
     * the value is "b", and a later duplicate key overwrites an earlier one. Only flagBug40x is
     * read, and when it is absent the flag resets to "".
     */
    private void parseParams(String[] params) {

        Map<String, String> map = new HashMap<String, String>();

        for (int i = 1; i < params.length; i++) {

            // An entry without a value, such as "key" or "key=", yields one element; indexing it
            // throws, and the entry is dropped.
            String[] currentParams = params[i].split("=");

            try {
                map.put(currentParams[0],currentParams[1]);
            }
            catch(Exception e) {
                continue;
            }
        }

        // collect bugflag information from the map
        bug40xFlag = (map.get("flagBug40x") != null) ? map.get("flagBug40x") : "";
    }


    /**
     * Puts the given information into a HashMap so they can be used
     * in the YOC Ad Request later on.
     *
     * @param l The Location of the user defined by AdMob.
     * @param g The Gender of the user defined by AdMob.
     * @param d The Birthday of the user as defined by AdMob.
     * @param extra An Object via the AdMob interface that might contain additional Extras.
     * @return A HashMap with the information transformed to String:String pairs.
     */
    private static HashMap<String, String> buildRequestParams(Location l, AdRequest.Gender g, Date d, Object extra) {

        // Null inputs are left out, so an empty request gives an empty map.
        HashMap<String, String> ret = new HashMap<String, String>();

        // put location info
        if (l != null) {
            ret.put("geo.latitude", String.valueOf(l.getLatitude()));
            ret.put("geo.longitude", String.valueOf(l.getLongitude()));
            ret.put("geo.altitude", String.valueOf(l.getAltitude()));
            ret.put("geo.accuracy", String.valueOf(l.getAccuracy()));
            ret.put("geo.speed", String.valueOf(l.getSpeed()));
        }

        // put gender info
        if (g != null) {
            String gS;

            switch (g) {

                case MALE:
                    gS = "male";
                    break;
                case FEMALE:
                    gS = "female";
                    break;
                default:
                    // Any gender other than MALE or FEMALE is sent as "unknown".
                    gS = "unknown";
                    break;
            }

            ret.put("gender", gS);
        }

        // put birthday info
        if (d != null) {
            // Gives a four-digit year, then two-digit month and day, in the device's default time
            // zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

            ret.put("birthday", formatter.format(d));
        }

        // Only a HashMap is used; other Map types and all other objects are ignored.
        if (extra != null && extra instanceof HashMap) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> extras = (HashMap<String, String>) extra;

            ret.putAll(extras);
        }

        return ret;
    }
}
