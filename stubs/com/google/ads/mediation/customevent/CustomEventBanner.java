// Stand-in for the AdMob SDK, which no registry here serves: only the members this project calls.
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {
    void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter,
            AdSize size, MediationAdRequest request, Object extra);

    void destroy();
}
