package com.zendelia.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Various utilities.
 */
public final class Util {

	/** Private constructor */
	private Util() {}

	/**
	 * Decodes a UTF-8 encoded URL.
	 * @param toDecode The URL to decode
	 * @return Decoded URL, or original URL if UTF-8 is unsupported
	 */
	public static String decodeUrl(String toDecode) {
		String decoded = toDecode;
		// UTF-8 is required on every Java platform, so the fallback is not expected to run.
		try {
			// Form decoding: '+' becomes a space, and %XX escapes are decoded.
			decoded = URLDecoder.decode(toDecode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// fall back to the original URL
		}
		return decoded;
	}

	/**
	 * Encodes a URL using UTF-8 Format.
	 * @param toEncode The URL to encode
	 * @return Encoded URL, or original URL if unsupported encoding
	 */
	public static String encodeUrl(String toEncode) {
		String encoded = toEncode;
		try {
			// Form encoding: a space becomes '+', not %20. For example, "a b&c" becomes "a+b%26c".
			encoded = URLEncoder.encode(toEncode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// fall back to the original URL
		}
		return encoded;
	}

	/**
	 * Loads the MRAID javascript file packaged with the SDK
	 * @return the MRAID javascript
	 */
	public static String loadMraidJs() {
		// Throws IllegalArgumentException if mraid.js is not on the classpath, and returns null if
		// it is empty.
		return ResourceLoader.loadPlainTextResource("mraid.js");
	}

	/**
	 * Creates a new json object whose initial state is defined by a string
	 * @param str the string to be parsed
	 * @return a new json object representing str
	 * @throws JSONException error in the root level object could not be parsed
	 */
	public static JSONObject parseJSONString(String str) throws JSONException {
		return new JSONObject(str);
	}

	/**
	 * Toggles soft keyboard visibility.
	 *
	 * @param context the context for the current activity
	 * @param view the view which has the focus or will have it (make sure view
	 *            is focusable)
	 * @param visible true to show soft keyboard, false to hide it
	 */
	public static void toggleSoftKeyBoard(Context context, View view, boolean visible) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visible) {
			imm.showSoftInput(view, 0);
			YocLog.d("showing keyboard");
		} else {
			// Hiding uses the view's window token, so the view must be attached to a window.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			YocLog.e("hidding keyboard");
		}
	}

	/**
	 * open the given URL in the user's default browser
	 *
	 * @param context the current context
	 * @param url the URL to open
	 */
	public static void openURLInBrowser(final Context context, final String url) {
		// Without FLAG_ACTIVITY_NEW_TASK, a non-Activity context makes startActivity throw. With
		// no app to handle the URL, it throws ActivityNotFoundException.
		Intent openURL = new Intent(Intent.ACTION_VIEW,
				Uri.parse(url));
		context.startActivity(openURL);
	}

	/**
	 * Converts a stack trace to a String.
	 *
	 * @param exception the exception to convert the stack trace from
	 * @return the stack trace as a String
	 */
	public static String convertExceptionStackTraceToString(Exception exception) {
		final StringWriter writer = new StringWriter();
		// The output includes the chained "Caused by" traces.
		exception.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}
