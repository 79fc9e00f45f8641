// Stand-in for the AdMob SDK, which no registry here serves: only the members this project calls.
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
    void onReceivedAd(View view);

    void onFailedToReceiveAd();
}
