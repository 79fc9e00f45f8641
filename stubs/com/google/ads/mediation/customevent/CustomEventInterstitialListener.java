// Stand-in for the AdMob SDK, which no registry here serves: only the members this project calls.
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onReceivedAd();

    void onFailedToReceiveAd();
}
