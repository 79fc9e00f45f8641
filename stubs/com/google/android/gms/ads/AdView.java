// Stand-in for the AdMob SDK, which no registry here serves: only the members this project calls.
// A plain stand-in for the ad service: loadAd tells the listener onAdLoaded when an ad unit id is set,
// else onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        // the stand-in loads no creative, so the size is not kept
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener == null) {
            return;
        }
        if (adUnitId != null && adUnitId.length() > 0) {
            adListener.onAdLoaded();
        } else {
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
    }
}
