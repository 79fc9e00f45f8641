/*
 * Fills a placement with an AdMob banner. Each loadAd call builds a new AdView of the stored size,
 * adds it to the given layout and starts loading. It reports success or failure to the action
 * tracker for the given ad manager.
 */
package com.zendelia.sdk.backfilling;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zendelia.sdk.InternalActionTrackerImpl;
import com.zendelia.sdk.YocAdManager;

public class AdMobBanner {

    /**
     * Set to the standard banner size in the constructor and not changed in this class.
     */
    private AdSize adSize;
    public AdMobBanner() {
        adSize = AdSize.BANNER;
    }

    public void loadAd(final String adUnitID, final Context context, final RelativeLayout placementView, final InternalActionTrackerImpl actionTracker, final YocAdManager adManager) {
        final AdView mAdView = new AdView(context);
        mAdView.setAdUnitId(adUnitID);
        mAdView.setAdSize(adSize);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Codes outside 0 to 3 leave the name empty, so the failure message then ends with
                // an empty code.
                String loadAdError = "";
                if (i == 0) loadAdError = "ERROR_CODE_INTERNAL_ERROR";
                if (i == 1) loadAdError = "ERROR_CODE_INVALID_REQUEST";
                if (i == 2) loadAdError = "ERROR_CODE_NETWORK_ERROR";
                if (i == 3) loadAdError = "ERROR_CODE_NO_FILL";

                actionTracker.onAdLoadingFailed(adManager, "Currently no ad available with AdMob SDK. Error Code : " + loadAdError, false);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                actionTracker.onAdLoadingFinished(adManager, "Ad successfully loaded through the AdMob SDK.");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        // The view is added before the request starts, so it is already in the layout when
        // onAdLoaded reports success.
        placementView.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }
}
