package com.zendelia.sdk.view.category;

import com.zendelia.sdk.YocAdManager;

/**
 * The tracker used when the app gives none: it ignores every event.
 */
public class IdleActionTracker implements ActionTracker {

    public void onAdRequestStarted(YocAdManager YocAdManager) {}

    public void onAdResponseReceived(YocAdManager YocAdManager, String requestURL) {}

    public void onAdLoadingStarted(YocAdManager YocAdManager) {}

    public void onAdLoadingFinished(YocAdManager YocAdManager, String responseURL) {}

    public void onAdLoadingFailed(YocAdManager YocAdManager, String responseURL, boolean errorCriticality) {}
}
