/*
 * Listens to the resize animation that ResizeRunnable starts. While it plays, the ad view ignores
 * clicks and long clicks; when it ends, the view takes input again and the container gets the
 * manager's default width and height.
 */
package com.zendelia.sdk;

import android.view.animation.Animation;

final class ResizeAnimationListener implements Animation.AnimationListener {
    private ResizeRunnable runnable;

    ResizeAnimationListener(ResizeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
        runnable.adManager.adView.setClickable(false);
        runnable.adManager.adView.setLongClickable(false);
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        runnable.adManager.adView.setClickable(true);
        runnable.adManager.adView.setLongClickable(true);
        // The params object is edited in place and no setLayoutParams call follows, so this method
        // itself requests no new layout.
        runnable.adManager.adContainer.getLayoutParams().width =
                runnable.adManager.defaultWidth;
        runnable.adManager.adContainer.getLayoutParams().height =
                runnable.adManager.defaultHeight;
    }
}
