package com.zendelia.sdk.util;

/**
 * The ad sizes in device-independent pixels (dp). A full screen interstitial is 1 x 1.
 */
public enum AdSize {
	BANNER_INTERSTITIAL(1, 1),
	BANNER_320x50(320, 50),
	BANNER_300x250(300, 250),
	BANNER_468x60(468, 60),
	BANNER_728x90(728, 90),
	BANNER_160x600(160, 600);

	private final int width;
	private final int height;

	AdSize(final int width, final int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
