package com.zendelia.sdk.mraid;

/**
 * The outcome of a {@link StorePictureTask}, with the message fired to the page on failure.
 */
public enum StorePictureTaskOutcome {
	SUCCESS(""),
	ERROR_INVALID_ARGUMENT("The picture URL is invalid."),
	ERROR_CONNECTION("The picture could not be downloaded."),
	ERROR_NO_SD_CARD("No external storage is available to save the picture."),
	ERROR_SAVING("The picture could not be saved."),
	ERROR_IMAGE_TOO_BIG("The picture is too big to be saved.");

	private final String errorMessage;

	StorePictureTaskOutcome(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
