package com.zendelia.sdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendelia.sdk.adview.YocAdView;
import com.zendelia.sdk.media.MediaVolumeManager;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.mraid.NativeFeature;
import com.zendelia.sdk.util.Util;

/**
 * The WebViewClient that handles page loads and link clicks of the ad view.
 */
final class AdWebViewClient extends WebViewClient
{

	/**
	 * Reference to the controlling side, which is the manager.
	 */
	private final YocAdManager adManager;

	/**
	 * Variable set to true, when a page load event was received. Note that events
	 * may be called multiple times.
	 */
	private boolean pageLoaded = false;

	/**
	 * Default constructor to get a reference unto the controlling side.
	 * @param manager Reference to the controlling side.
	 * @param adTemplate Not used.
	 */
	AdWebViewClient(YocAdManager manager, String adTemplate) {
		this.adManager = manager;
	}

	/**
	 * Opens resources matching one of the registered landing page URLs in the browser
	 * instead of loading them in the ad view.
	 */
	@Override public final void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);

		// abort the process if no landing page URLs are registered
		if(this.adManager.landingPageUrls == null) return;

		if(this.adManager.landingPageUrls.contains(url))
		{
			// correct format of url to work on some devices
			if(!url.startsWith("http://") && !url.startsWith("https://")) url = new StringBuilder("http://").append(url).toString();

			// we do not need ad to be loaded in this case
			this.adManager.adView.stopLoading();
			// forward this URL to the browser
			this.adManager.jsBridge.openInBrowser(url);
		}
	}

	/**
	 * Event for when a page is finished loading into the webview. This can indicate
	 * a loaded ad - otherwise we receive other events per webview.
	 */
	@Override public final void onPageFinished(WebView view, String url) {
		// event is triggered for every frame load - so we need to ignore it
		if(this.pageLoaded || this.adManager.adView == null) return;

		this.pageLoaded = true;

		super.onPageFinished(view, url);

		// check if element is visible on screen
		this.adManager.adView.checkReady();

		// set default state instead of loading
		this.adManager.state = MraidProperties.State.DEFAULT;

		// correct our current ad view display size (in dips in the case of MRAID)
		this.adManager.internalTracker.onAdLoadingFinished(this.adManager, "HTML Ad loaded in the YocAdViewContainer.");
		this.adManager.updateAdSize();
		this.adManager.adView.setVisibility(View.VISIBLE);

		// register the ad view with the media volume manager and notify him
		MediaVolumeManager.getInstance(this.adManager.context).registerVolumeChangeListener(this.adManager.adView);
		MediaVolumeManager.getInstance(this.adManager.context).notifyAdView();

		/*
		 * If the ad is not inline, the ad container is sized to the display metrics.
		 */
		if (!this.adManager.inlineAd) {
			final DisplayMetrics dm = this.adManager.context.getResources().getDisplayMetrics();
			final ViewGroup.LayoutParams lp = this.adManager.adContainer.getLayoutParams();
			lp.width = dm.widthPixels;
			lp.height = dm.heightPixels;
			this.adManager.adContainer.setLayoutParams(lp);
		}

		this.adManager.adView.injectJs("var s = document.createElement('style');s.innerHTML = '* { -webkit-tap-highlight-color: rgba(0,0,0,0); }'; document.querySelector('head').appendChild(s);");

		// hide the custom controls on Android 2.3 and older, and work around a rendering issue on API levels 14 and 15
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			YocAdView adView = (YocAdView)view;
			adView.hideCustomControls();
		}

	    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) this.adManager.adView.injectJs("(function() {var c = 0, b = document.querySelector('body').style;var iv = setInterval(function() {if(c<=0) { b.opacity = 0.99; }else { b.opacity = 1; clearInterval(iv); } c++;}, 300);})();");

	    this.adManager.adView.setDefaultPosition(this.adManager.context, this.adManager.getActionBarHeight() + this.adManager.getStatusBarHeight());
	}

	/**
	 * Triggered event when a click on a "forwarding" button occurs. We now delegate
	 * this call to the correct procedures.
	 */
	@Override public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		// all parameter and configuration checks fail here; we did not override anything, so let the superclass handle it.
		if(url == null || url.length() <= 0) return false;

		/*
		 * Are we dealing with an URI / browser-link in the ad? If so, we should use the browser instead.
		 */
		if(url.startsWith("http:") || url.startsWith("https:")) {
			final Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			this.adManager.context.startActivity(i);

			return true;
		}

		/*
		 * Are we dealing with a dialer fwd?
		 */
		else if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			this.adManager.context.startActivity(intent);
			return true;
		}

		/*
		 * Are we dealing with sms?
		 */
		else if (url.startsWith("sms:")) {
			// trigger sms only if the feature is supported
			if(!this.adManager.featureSupport.get(NativeFeature.SMS.toString()).booleanValue()) return true;

			Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			// body passed as query parameter
			String[] smsStringList = url.split("\\?body=");
			if(smsStringList.length > 1) {
				intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(smsStringList[0]));

				// the SMS body is URL-encoded
				String smsBody = Util.decodeUrl(smsStringList[1]);
				intent.putExtra("sms_body", smsBody);

				this.adManager.context.startActivity(intent);
				return true;
			}

			this.adManager.context.startActivity(intent);
			return true;
		}

		/*
		 * Everything else is left to the webview.
		 */
		else return false;
	}

}
