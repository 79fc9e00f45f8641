/*
 * Declares callbacks, each given the YocAdManager, for an ad request, its response and content
 * loading; a loading failure also reports whether it is final.
 */
package com.zendelia.sdk.view.category;

import com.zendelia.sdk.YocAdManager;

public interface ActionTracker {

    public void onAdRequestStarted(YocAdManager adManager);

    public void onAdResponseReceived(YocAdManager adManager, String message);

    public void onAdLoadingStarted(YocAdManager adManager);

    public void onAdLoadingFinished(YocAdManager adManager, String message);

    public void onAdLoadingFailed(YocAdManager adManager, String message, boolean finalError);

}
