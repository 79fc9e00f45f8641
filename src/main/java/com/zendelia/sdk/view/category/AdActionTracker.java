package com.zendelia.sdk.view.category;

import com.zendelia.sdk.mraid.EnhancedMraidProperties;

/**
 * Interface used for tracking ad-related events.
 * 
 */
public interface AdActionTracker {

    /**
     * Called when an interstitial ad is closed.
     */
    public void onInterstitialClosed();

    /**
     * Called when a landing page is opened.
     * 
     * @param external
     *            true if the landing page is opened in an external application
     *            (e.g. the browser), false otherwise
     */
    public void onLandingPageOpened(boolean external);

    /**
     * Called when an opened landing page is closed.
     */
    public void onLandingPageClosed();

    /**
     * Called when an ad is resized.
     * 
     * @param width
     *            the width of the resized ad
     * @param height
     *            the height of the resized ad
     * @param offsetX
     *            the x-offset of the resized ad
     * @param offsetY
     *            the y-offset of the resized ad
     * @param position
     *            the position of the ad's close button
     */
    public void onAdResized(int width, int height, int offsetX, int offsetY, EnhancedMraidProperties.CloseButtonPosition position);

    /**
     * Called when a resized ad is closed.
     */
    public void onResizedAdClosed();

}
