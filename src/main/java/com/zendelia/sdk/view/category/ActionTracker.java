package com.zendelia.sdk.view.category;

import com.zendelia.sdk.YocAdManager;

/**
 * Lifecycle callbacks for an ad request and its loading, each receiving the YocAdManager involved.
 */
public interface ActionTracker {

    public void onAdRequestStarted(YocAdManager YocAdManager);

    public void onAdResponseReceived(YocAdManager YocAdManager, String requestURL);

    public void onAdLoadingStarted(YocAdManager YocAdManager);

    public void onAdLoadingFinished(YocAdManager YocAdManager, String responseURL);

    public void onAdLoadingFailed(YocAdManager YocAdManager, String responseURL, boolean errorCriticality);

}
