package com.zendelia.sdk.mraid;

/**
 * The native features a creative can ask for with MRAID's supports(); toString gives the MRAID name.
 */
public enum NativeFeature {
	SMS("sms"),
	TEL("tel"),
	CALENDAR("calendar"),
	STORE_PICTURE("storePicture"),
	INLINE_VIDEO("inlineVideo");

	private final String name;

	NativeFeature(final String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
