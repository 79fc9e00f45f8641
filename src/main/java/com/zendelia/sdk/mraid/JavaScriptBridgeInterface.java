package com.zendelia.sdk.mraid;

/**
 * Called from creative JavaScript. Every value, numbers and flags included, arrives as a String
 * for the implementation to parse.
 */
public interface JavaScriptBridgeInterface {

	void close();

    void openInBrowser(String url);

    void openInAppView(String url);
	
	void useCustomClose(String value);
	
	void setExpandProperties(String width, String height, String useCustomClose);

	void expand();
	
	void setResizeProperties(
			String width,
			String height,
			String customClosePosition,
			String offsetX,
			String offsetY,
			String allowOffscreen);
	
	void resize();
	
	String getCurrentPosition();

	String getScreenSize();
	
	String getMaxSize();
	
	void setOrientationProperties(String allowOrientationChange, String forceOrientation);
	
	void storePicture(String url);
	
	/**
	 * Overload that also takes the confirmation message and the labels of its yes and no buttons.
	 */
	void storePicture(String url, String message, String buttonYes, String buttonNo);

	void createCalendarEvent(String description,
			String location,
			String summary,
			String start,
			String end,
			String status,
			String transparency,
			String recurrence,
			String reminder);
	
	void playVideo(String mediaURL);

	void enableOrientationSensor();
	
	void resizeClose(String animate, String adPosition, String closeButtonPosition, String offscreen, String creativeTriggerHeight, String hasStandardTrigger);
	
	void resizeOpen(String animate, String adPosition, String closeButtonPosition, String offscreen, String size);
	
	/**
	 * Defines a position in the AdView for the close button the ad writer
	 * wants to set.
	 * 
	 * <p>
	 * The value might be one of the 
	 * {@link com.zendelia.sdk.mraid.EnhancedMraidProperties.CloseButtonPosition}
	 * close button definitions.
	 * </p>
	 * 
	 */
	void setCloseButtonPosition(String position);

    /**
     * Sets the title, message and button labels of the exit alert dialog.
     */
    void setExitApplicationAlertData(String enabled, String title, String message, String cancelButton, String okButton);

    @Deprecated
    void setAdPosition(String position);
}
