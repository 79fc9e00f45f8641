package com.zendelia.sdk;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;

import com.zendelia.sdk.adview.YocAdViewContainer;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.util.Util;

final class AdViewCallback implements YocAdViewContainer.Callback {
	private final YocAdManager adManager;
	
	AdViewCallback(YocAdManager manager) {
		adManager = manager;
	}
	
	@Override
	public final void onSizeInitialized(int width, int height) {
		// The size is stored even before a template exists. setupAdView runs only once one is
		// present.
		adManager.maxSize = new Point(width, height);
		adManager.updateAdSize();
		// Only proceed if we have an adTemplate...
		if (adManager.adTemplate == null) return;
		adManager.setupAdView();
	}

	@Override
	public final void onClosed() {
		// Hide keyboard if it's visible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// The keyboard is hidden only on KitKat and above.
			Util.toggleSoftKeyBoard(adManager.context, adManager.adView, false);
		}
	}

	@Override
	public final void onRotate() {
		// Re-initialize if the size is not known yet or the ad is expanded
		if (adManager.adWidth == 1 || adManager.adHeight == 1 || adManager.state == MraidProperties.State.EXPANDED){
			((Activity) adManager.context).runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// Posted to the UI thread because initializeMraid rebuilds views.
					adManager.initializeMraid();
				}
			});
		}
	}
}
