package com.zendelia.sdk.view.category;

import com.zendelia.sdk.YocAdManager;

/**
 * The tracker used when the app gives none: it ignores every event.
 */
public class IdleActionTracker implements ActionTracker {

    public void onAdRequestStarted(YocAdManager adManager) {}

    public void onAdResponseReceived(YocAdManager adManager, String message) {}

    public void onAdLoadingStarted(YocAdManager adManager) {}

    public void onAdLoadingFinished(YocAdManager adManager, String message) {}

    public void onAdLoadingFailed(YocAdManager adManager, String message, boolean finalError) {}
}
