package com.zendelia.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.zendelia.sdk.media.MediaVolumeManager;
import com.zendelia.sdk.mraid.EnhancedJavaScriptInterface;
import com.zendelia.sdk.mraid.EnhancedMraidProperties;
import com.zendelia.sdk.util.Constants;

import java.util.Arrays;

/**
 * An extended Mraid javascript interface used to inject custom functions onto the webpage, which in turn sends phone feedback to the webview page.
 * Library-specific Support
 */
final class AdJavascriptBridge implements EnhancedJavaScriptInterface
{
	private final YocAdManager adManager;

	private boolean videoExpanded = false;

	private RelativeLayout.LayoutParams originalAdLayoutParams;
	private RelativeLayout.LayoutParams originalVideoLayoutParams;

	AdJavascriptBridge(final YocAdManager adManager) {
		this.adManager = adManager;
	}

	/**
	 * Sets the allowed landing page URLs.
	 */
	@Override @JavascriptInterface public final void setLandingPageURLs(final String params) {
		if(params == null || params.length() <= 0) return;

		// remove delimiter
		this.adManager.landingPageUrls = Arrays.asList(params.split("\\|"));
	}

	/**
	 * Native Video functions, if available.
	 */
	@Override @JavascriptInterface public final void startVideoPlayback() {
		/*
		 * On API levels below 11, the video is started natively as well.
		 */
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// run on the UI thread
			((Activity)this.adManager.context).runOnUiThread(new Runnable() {
				@Override public final void run() {
					AdJavascriptBridge.this.adManager.videoAdHandler.showVideo(true);
				}
			});
		}

		// play the video in the webview
		this.adManager.adView.post(new Runnable() {
			@Override public final void run() {
				AdJavascriptBridge.this.adManager.adView.loadUrl("javascript:var vid = document.querySelector('video'); if(vid) { vid.play(); }");
			}
		});
	}

	/**
	 * Fullscreen functions, if available.
	 */
	@Deprecated @Override @JavascriptInterface public final void expandToFullscreen() {
		// only possible if the width or the height of the ad is 1
		if(this.adManager.adWidth.intValue() != 1 && this.adManager.adHeight.intValue() != 1) return;

		((Activity)this.adManager.context).runOnUiThread(new Runnable() {
			@Override public void run() {
				if (AdJavascriptBridge.this.adManager.adContainer == null) return;

				//update ad container and its child webview with fullscreen layout
				final DisplayMetrics dm = AdJavascriptBridge.this.adManager.context.getResources().getDisplayMetrics();

				ViewGroup.LayoutParams lp = AdJavascriptBridge.this.adManager.adContainer.getLayoutParams();
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

				AdJavascriptBridge.this.adManager.adContainer.setLayoutParams(lp);

				lp = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);
				AdJavascriptBridge.this.adManager.adView.setLayoutParams(lp);
			}
		});
	}

	/**
	 * The IAB's common function to adapt to video size.
	 * The given size is scaled by the display density.
	 */
	@Override @JavascriptInterface public final void setVideoSize(final String width, final String height) {
		this.adManager.videoWidth = (int)(Integer.parseInt(width) * this.adManager.density);
		this.adManager.videoHeight = (int)(Integer.parseInt(height) * this.adManager.density);
	}

	/**
	 * The IAB's common function to adjust the position where the video should be
	 * displayed.
	 */
	@Override @JavascriptInterface public final void setVideoPosition(final String position) {
		this.adManager.videoAdHandler.setPosition(position);
	}

	/**
	 * Expand the video.
	 */
	@Override @JavascriptInterface public final void expandVideo() {
		this.adManager.videoAdHandler.expandToScreen();
	}

	/**
	 * Reset the video.
	 */
	@Override @JavascriptInterface public final void resetVideo() {
		this.adManager.videoAdHandler.restoreSavedLayout();
	}

	/**
	 * Expand the ad container and the ad view to the full display size.
	 */
	@Override @JavascriptInterface public final void expandExpandableVideo() {
		// only possible if the ad container is part of a relative layout
		if(!(this.adManager.adContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams)) return;

		this.videoExpanded = true;

		// call the appropriate function
		this.expandVideo();

		((Activity)this.adManager.context).runOnUiThread(new Runnable() {
			@Override public final void run() {
				final DisplayMetrics dm = AdJavascriptBridge.this.adManager.context.getResources().getDisplayMetrics();

				// cache the current layout parameters
				AdJavascriptBridge.this.originalAdLayoutParams = new RelativeLayout.LayoutParams(AdJavascriptBridge.this.adManager.adContainer.getLayoutParams());
				AdJavascriptBridge.this.originalVideoLayoutParams = new RelativeLayout.LayoutParams(AdJavascriptBridge.this.adManager.adView.getLayoutParams());

				// set new layout params, to change the size of the ad view
				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dm.widthPixels, dm.heightPixels);

				AdJavascriptBridge.this.adManager.adContainer.setLayoutParams(lp);
				AdJavascriptBridge.this.adManager.adView.setLayoutParams(lp);
			}
		});
	}

	/**
	 * We simply reset the rendered ad view size to the former one.
	 */
	@Override @JavascriptInterface public final void resetExpandableVideo() {
		// cannot happen if the video has not been expanded before
		if(!this.videoExpanded) return;

		// stop video
		this.resetVideo();

		((Activity)this.adManager.context).runOnUiThread(new Runnable() {
			@Override public final void run() {
				// change the layout according to the ad position and use the former ad size data
				if(AdJavascriptBridge.this.adManager.adPosition == EnhancedMraidProperties.AdPosition.TOP) AdJavascriptBridge.this.originalAdLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else AdJavascriptBridge.this.originalAdLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				// put the updated layout onto the containing view
				AdJavascriptBridge.this.adManager.adContainer.setLayoutParams(AdJavascriptBridge.this.originalAdLayoutParams);

				// reset the cached parameters for the ad view
				if(AdJavascriptBridge.this.adManager.adView != null) AdJavascriptBridge.this.adManager.adView.setLayoutParams(AdJavascriptBridge.this.originalVideoLayoutParams);

				// close the expanded content in the creative
				if(AdJavascriptBridge.this.adManager.adView != null) AdJavascriptBridge.this.adManager.adView.injectJs("if(close){ close(); }");

				AdJavascriptBridge.this.videoExpanded = false;
			}
		});
	}

	/**
	 * The IAB's common function to setup the device's volume.
	 */
	@Override @JavascriptInterface public final void setDeviceVolume(final String volume) {
		MediaVolumeManager.getInstance(this.adManager.context).setDeviceVolume(Float.parseFloat(volume));
    }

	@Override @JavascriptInterface public final void disableNativeControls(final String option) {
		this.adManager.videoAdHandler.updatePlayButton(option);
    }

	/**
	 * On API levels below 11, starts the native video without playing it.
	 */
	@Override @JavascriptInterface public final void startVideoWithoutPlayback() {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			((Activity)this.adManager.context).runOnUiThread(new Runnable() {
				@Override public final void run() {
					AdJavascriptBridge.this.adManager.videoAdHandler.showVideo(false);
				}
			});
		}
    }

	/**
	 * Changes the color of the volume button on API levels below 11.
	 */
	@Override public final void setVolumeButtonColor(final String param) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) adManager.videoAdHandler.setMuteButtonColor(param);
	}

	/**
	 * Returns the Android API Level.
	 */
	@Override @JavascriptInterface public final int getAndroidAPILevel() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Returns the library version.
	 */
	@Override @JavascriptInterface public final String getSdkVersion() {
		return Constants.SDK_VERSION;
	}

	/**
	 * Checks whether an app is installed or not on the device.
	 * @param packageName Name of the app's package.
	 */
	@Override @JavascriptInterface public final boolean isAppInstalled(final String packageName) {
		if(packageName == null || packageName.length() <= 0) return false;

		boolean installed = false;
		PackageManager pm = this.adManager.context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e) { installed = false; }

		return installed;
	}

	/**
	 * Passes the type of the currently focused element in the webview to the ad view.
	 * @param type Value of currently focused element type passed as string.
	 */
	@Override @JavascriptInterface public final void setFocusedElementType(final String type) {
		this.adManager.adView.setFocusedElementType(type);
	}


	/**
	 * Reloads the ad webview on API level 10 and below.
	 */
	@Override @JavascriptInterface public final void reloadWebview() {
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) this.adManager.reloadWebview();
	}
}
