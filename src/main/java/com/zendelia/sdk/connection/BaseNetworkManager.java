package com.zendelia.sdk.connection;

import android.os.Handler;
import android.os.Message;

import com.zendelia.sdk.InternalActionTrackerImpl;
import com.zendelia.sdk.util.Util;
import com.zendelia.sdk.util.network.NetworkUtil;
import com.zendelia.sdk.view.category.ActionTracker;

import java.util.Map;

import org.apache.http.HttpStatus;

/**
 * Base class for network management, containing basic network communication methods.
 */
public class BaseNetworkManager {

	/**
	 * Generic class to request a creative. Ads will be requested from the server, the response
	 * parsed and the result communicated back to the ad view.
	 * Errors are reported through the onAdLoadingFailed-method of the ActionTracker, with a flag
	 * telling whether the error is permanent or temporary.
	 * 
	 * @param requestUrl the URL to request the ad from.
	 * @param customParams parameters appended to the request URL.
	 * @param mActionTracker Object to track actions in the ad view.
	 */
	public void requestCreative(final String requestUrl, final Map<String, String> customParams,
			final InternalActionTrackerImpl mActionTracker) {
		ResponseHandler responseHandler = new ResponseHandler(BaseNetworkManager.this,
				mActionTracker);
		HttpConnection connection = new HttpConnection(responseHandler);
		final String url = NetworkUtil.createHttpGetURL(requestUrl, customParams);
		if ("prod".equals("dev")) {
			connection.get("http://203.0.113.51/sdk_testserver/template/render/current");
		} else {
			connection.get(url);
		}
		mActionTracker.onAdRequestStarted(null);
	}

	/**
	 * Builds the tag request URL from the hash.
	 * 
	 * @param hash the hash of the required ad material
	 * @return the URL where the ad creative can be obtained from
	 */
	public static String buildYOCTagRequestURL(final String hash) {
		if ("prod".equals("dev")) {
			return "https://tag-stage.adserver.example/api/ads/" + hash + ".html?";
		} else {
			final StringBuilder url = new StringBuilder();
			url.append("https://tag.adserver.example/api/ads/");
			url.append(hash);
			url.append(".html?");
			return url.toString();
		}
	}
	/**
	 * Handler object for the server response
	 *
	 */
	private static final class ResponseHandler extends Handler {

		private final BaseNetworkManager manager;
		private final InternalActionTrackerImpl actionTracker;
		/**
		 * Constructor
		 * 
		 * @param aManager the parent manager
		 * @param tracker the action tracker
		 */
		private ResponseHandler(final BaseNetworkManager aManager,
				final InternalActionTrackerImpl tracker) {
			super();
			manager = aManager;
			actionTracker = tracker;
		}

		@Override
		public final void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HttpConnection.DID_START:
				break;
			case HttpConnection.DID_ERROR:
				Exception e = (Exception) msg.obj;
				//NOTE: this should not be treated as a permanent error to enable
				// retry by the ad view
				manager.handleError(e.getMessage(), actionTracker, false);
				break;
			case HttpConnection.DID_SUCCEED:
				String contentType = null;
				int statusCode = -1;
				if (msg.getData() != null) {
					contentType = msg.getData().getString(HttpConnection.KEY_CONTENTTYPE);
					statusCode = msg.getData().getInt(HttpConnection.KEY_STATUSCODE, -1);
				}
				switch (statusCode) {
				case HttpStatus.SC_OK:
					if (contentType != null && contentType.contains("text/html")) {
						String responseString = msg.obj.toString();
						manager.handleHTMLResponse(responseString, actionTracker, "text/html");
					} else if (contentType != null 
							&& contentType.contains("application/json")) {
						String responseString = msg.obj.toString();
						manager.handleHTMLResponse(responseString, actionTracker,
								"application/json");
					} else {
						// any other content type is reported as not recognized
						manager.handleHTMLResponse(msg.obj.toString(), actionTracker,
								String.valueOf(contentType));
					}
					break;
				case HttpStatus.SC_FORBIDDEN:
					actionTracker.onAdLoadingFailed(null, "Erroneous request: " + msg.obj, true);
					break;
				case HttpStatus.SC_NOT_FOUND:
					actionTracker.onAdLoadingFailed(null, 
							"The requested ad space could not be found.", true);
					break;
				case HttpStatus.SC_NO_CONTENT:
					actionTracker.onAdLoadingFailed(null, 
							"There is currently no ad available.", true);
					break;
				case HttpStatus.SC_GATEWAY_TIMEOUT:
					actionTracker.onAdLoadingFailed(null, 
							"The request to the content server timed out.", false);
					break;
				case HttpStatus.SC_SERVICE_UNAVAILABLE:
					actionTracker.onAdLoadingFailed(null, 
							"The service is currently unavailable.", false);
					break;
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					actionTracker.onAdLoadingFailed(null, 
							"An internal server error occurred.", false);
					break;
				case HttpStatus.SC_BAD_GATEWAY:
					actionTracker.onAdLoadingFailed(null, 
							"Invalid response received from content server.", true);
					break;
				case HttpStatus.SC_MOVED_TEMPORARILY:
				case HttpStatus.SC_MOVED_PERMANENTLY:
				default:
					// a redirect the client did not follow, or any other status
					actionTracker.onAdLoadingFailed(null,
							"Unexpected response status from ad server: " + statusCode, true);
					break;
				}
				break;
			default:
				break;
			}
		}

	}
	/**
	 * Processes a successful server response (HTML or JSON). Can be overridden by subclasses
	 * if required.
	 * 
	 * @param responseData data as received from the server
	 * @param actionTracker reference to the action tracker out of which the request was issued
	 * @param contentType the content type of the response
	 */
	protected void handleHTMLResponse(final String responseData,
			final InternalActionTrackerImpl actionTracker, String contentType) {
		if (responseData == null) {
			actionTracker.onAdLoadingFailed(null, "received null response from ad server", false);
			return;
		}
		if (responseData.length() <= 0) {
			actionTracker.onAdLoadingFailed(null, "received empty response from ad server", false);
			return;
		}
		
		if (contentType.equals("application/json")) {
			actionTracker.onAdResponseReceived(responseData, responseData);
			return;
		}
		
		if (contentType.equals("text/html")) {
			final String initScript = Util.loadMraidJs();
			String result = responseData.replace("<head>",
					"<head><script type=\"text/javascript\">" + initScript
							+ "/** insert MRAID init script calls here */</script>");
			actionTracker.onAdResponseReceived(result, responseData);
			return;
		}
		
		actionTracker.onAdLoadingFailed(null, "Content type of the response not recognized", true);	
	}
	
	/**
	 * Called whenever processing of the ad response triggered an error.
	 * 
	 * @param message the error message
	 * @param mActionTracker reference to the action tracker out of which the request was issued
	 * @param isPermanent distinguishes between permanent and temporary errors
	 * 
	 * @deprecated
	 */
	@Deprecated
	protected void handleError(final String message, final ActionTracker mActionTracker,
			final boolean isPermanent) {
		mActionTracker.onAdLoadingFailed(null, message, isPermanent);
	}
}
