package com.zendelia.sdk.mraid;

/**
 * The JavaScript interface is called from the JavaScript code running in a
 * YOCMRAID creative.
 * 
 */
public interface EnhancedJavaScriptInterface {

	/**
	 * Called from creative JavaScript. Every argument arrives as a String, sizes and positions
	 * included.
	 */
	void setLandingPageURLs(String landingPageURLsArray);

    /* YOC video creatives */
    void startVideoPlayback();

    void startVideoWithoutPlayback();

    void expandToFullscreen();

    void setVideoPosition(String position);

    void setVideoSize(String width, String height);

    void expandVideo();

    void resetVideo();

    void expandExpandableVideo();

    void resetExpandableVideo();

    /* Set device volume */
    void setDeviceVolume(String volume);

    /* Disable native controls */
    void disableNativeControls(String option);

    /* Set background color of device volume button */
    void setVolumeButtonColor(String color);
    
    /* get Android API Level */
    int getAndroidAPILevel();
    
    /* get SDK Version */
    String getSdkVersion();
    
    /* check whether an app is installed */
    boolean isAppInstalled(String packageName);

    /* set the type of the focused element */
    void setFocusedElementType(String type);

    void reloadWebview();
    
}
