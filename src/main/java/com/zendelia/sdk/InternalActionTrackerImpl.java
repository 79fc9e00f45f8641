package com.zendelia.sdk;

import android.content.Context;
import android.widget.RelativeLayout;

import com.zendelia.sdk.util.YocLog;
import com.zendelia.sdk.view.category.ActionTracker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An internal implementation of the interface <code>ActionTracker</code> which mainly propagates the calls to methods of the same name.
 */
public class InternalActionTrackerImpl implements ActionTracker {

	private final YocAdManager adManager;

	InternalActionTrackerImpl(final YocAdManager adManager) {
		this.adManager = adManager;
	}

	@Override
	public void onAdRequestStarted(final YocAdManager adManager) {
		this.adManager.actionTracker.onAdRequestStarted(this.adManager);
	}

	@Override
	public void onAdResponseReceived(final YocAdManager adManager, final String message) {
		return;
	}

	@Override
	public void onAdLoadingStarted(final YocAdManager adManager) {
		this.adManager.actionTracker.onAdLoadingStarted(adManager);
	}

	@Override
	public void onAdLoadingFinished(final YocAdManager adManager, final String message) {
		this.adManager.actionTracker.onAdLoadingFinished(adManager, message);
		this.adManager.lastAdLoaded = true;

		// if auto refresh is enabled, then we should plan the next call to the ad server
		if(this.adManager.autoRefreshEnabled) this.adManager.refresh(this.adManager.refreshInterval);
	}

	@Override
	public void onAdLoadingFailed(final YocAdManager adManager, final String message, final boolean finalError) {
		// periodic refreshes request no new ad until one has loaded again
		this.adManager.lastAdLoaded = false;

		// append the message if not null
		final String errorMessage = message != null ? (" Error message: " + message) : "";

		// stop the timer, auto refresh will be scheduled later
		this.adManager.refreshHandler.removeCallbacks(this.adManager.refreshRunnable);

		this.adManager.refreshMode--;
		if(this.adManager.refreshMode <= 0) {
			YocLog.e("YMNSDK", "Maximum number of request tries exceeded, aborting.");
			this.adManager.actionTracker.onAdLoadingFailed(this.adManager, errorMessage, true);
		} else if(finalError) {
			this.adManager.actionTracker.onAdLoadingFailed(this.adManager, errorMessage, true);
			this.adManager.cancelAutoRefresh();
		} else {
			YocLog.e("YMNSDK", new StringBuilder("Failed to load ad, waiting to start next try in 1 seconds.")
			 		.append(errorMessage)
			 		.toString());

			this.adManager.refreshRunnable = new ServerRequestTask(this.adManager);
			this.adManager.refreshHandler.postDelayed(this.adManager.refreshRunnable, 1000L);
			this.adManager.actionTracker.onAdLoadingFailed(this.adManager, errorMessage, false);
		}
	}

	/**
	 * Gets called when the JSON response containing the actual <code>message</code> was given, which we should render on the current ad webview.
 	 *
	 * @param message The MRAID 2.0 enriched message to render via webview.
	 * @param messageOriginal The original response; equal to <code>message</code> when it holds backfilling data.
	 */
	@SuppressWarnings("unchecked") public void onAdResponseReceived(final String message, final String messageOriginal)
	{

		if(message.equals(messageOriginal)) {
			this.adManager.actionTracker.onAdResponseReceived(this.adManager, "No ad currently available. Received Data for Backfilling.");

			adManager.adContainer.removeAllViews();

			if(adManager.videoAdHandler != null) adManager.videoAdHandler.release();
			if(adManager.jsBridge != null) adManager.jsBridge.destroy();

			// backfilling stuff
			try {
				// init json
				JSONArray ja = new JSONArray(messageOriginal);
				JSONObject jo = ja.getJSONObject(0);

				// get values of json
				String adUnitIdBackfill = jo.getString("adunitid");
				String adNetworkPath = jo.getString("class_android");

				// backfilling
				// the class is only initialized and instantiated once it is known to be a backfilling adapter
				Class c =  Class.forName(adNetworkPath, false, InternalActionTrackerImpl.class.getClassLoader());

				Class[] types = new Class[] { String.class, Context.class, RelativeLayout.class, InternalActionTrackerImpl.class, YocAdManager.class};
				Method method = c.getDeclaredMethod("loadAd", types);

				Object instance = c.newInstance();
				method.invoke(instance, adUnitIdBackfill, adManager.context, adManager.adContainer, adManager.internalTracker, adManager);

			} catch (JSONException e) {
				// when the backfilling JSON data can not be parsed
				adManager.internalTracker.onAdLoadingFailed(adManager, "Impossible to retrieved JSON data for backfilling.", true);

			} catch (InstantiationException e) {
				// when new instance can not be created
				adManager.internalTracker.onAdLoadingFailed(adManager, "Backfilling failed : wrong instantiation.", true);

			} catch (IllegalAccessException e) {
				// when access is illegal
				adManager.internalTracker.onAdLoadingFailed(adManager, "Backfilling failed : illegal access.", true);

			} catch (ClassNotFoundException e) {
				// when class to instantiate was not found
				adManager.internalTracker.onAdLoadingFailed(adManager, "Backfilling failed : provided class not found.", true);

			} catch (NoSuchMethodException e) {
				// when method to call doesn't exist
				adManager.internalTracker.onAdLoadingFailed(adManager, "Backfilling failed : requested method does not exist.", true);

			} catch (InvocationTargetException e) {
				// when invocation target is wrong
				adManager.internalTracker.onAdLoadingFailed(adManager, "Backfilling failed : wrong invocation target.", true);
			}

		} else {
			this.adManager.actionTracker.onAdResponseReceived(this.adManager, "Received an ad to render.");

			if(message == null) {
				this.onAdLoadingFailed(this.adManager, "Parameter message must not be null.", false);
				return;
			} else if(message.length() <= 0) {
				this.onAdLoadingFailed(this.adManager, "Parameter message must not be empty.", false);
				return;
			}

			this.adManager.adTemplate = message;

			// the ad view can only be set up once the maximum size is known
			if(this.adManager.maxSize == null) return;

			this.adManager.setupAdView();
		}
	}

}
