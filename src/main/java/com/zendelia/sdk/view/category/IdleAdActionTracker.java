package com.zendelia.sdk.view.category;

import com.zendelia.sdk.mraid.EnhancedMraidProperties;

/**
 * The ad action tracker used when the app gives none: it ignores every event.
 */
public class IdleAdActionTracker implements AdActionTracker {

    public void onInterstitialClosed() {}

    public void onLandingPageOpened(boolean external) {}

    public void onLandingPageClosed() {}

    public void onAdResized(int width, int height, int offsetX, int offsetY, EnhancedMraidProperties.CloseButtonPosition position) {}

    public void onResizedAdClosed() {}
}
