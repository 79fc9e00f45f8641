package com.zendelia.sdk.mraid;

/**
 * Called from creative JavaScript. Every value, numbers and flags included, arrives as a String
 * for the implementation to parse.
 */
public interface JavaScriptBridgeInterface {

	void close();

    void openInBrowser(String arg);

    void openInAppView(String arg);
	
	void useCustomClose(String arg);
	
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
	
	void setOrientationProperties(String orientation, String lock);
	
	void storePicture(String url);
	
	/**
	 * Overload that also takes a file name, a pictures directory and a custom suffix, all as
	 * strings.
	 */
	void storePicture(String url, String filename, String picturesDirectory, String customSuffix);

	void createCalendarEvent(String date,
			String eventName,
			String location,
			String reminderDate,
			String repetitionMonth,
			String summary,
			String time,
			String type,
			String url);
	
	void playVideo(String mediaURL);

	void enableOrientationSensor();
	
	/**
	 * Takes the same values as setResizeProperties(). resizeOpen() below has no allowOffscreen
	 * argument.
	 */
	void resizeClose(String width, String height, String customClosePosition, String offsetX, String offsetY, String allowOffscreen);
	
	void resizeOpen(String width, String height, String customClosePosition, String offsetX, String offsetY);
	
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
    void setExitApplicationAlertData(String title, String message, String okText, String cancelText, String duration);

    @Deprecated
    void setAdPosition(String position);
}
