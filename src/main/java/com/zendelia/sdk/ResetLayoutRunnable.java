/*
 * Restores the ad layout when run: the container is set to wrap its content, and the ad view gets
 * new params sized to the full display width and height in pixels.
 */
package com.zendelia.sdk;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class ResetLayoutRunnable implements Runnable {
    private YocAdManager adManager;

    ResetLayoutRunnable(YocAdManager manager) {
        adManager = manager;
    }

    @Override
    public final void run() {
        // Without a container there is nothing to reset, and the ad view is left as it is too.
        if (adManager.adContainer == null) {
            return;
        }
        DisplayMetrics metrics = adManager.context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams adlp = adManager.adContainer.getLayoutParams();
        adlp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        adlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adManager.adContainer.setLayoutParams(adlp);
        adManager.adView.setLayoutParams(new RelativeLayout.LayoutParams(metrics.widthPixels,
                metrics.heightPixels));
    }
}
