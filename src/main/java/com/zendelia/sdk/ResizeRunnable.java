/*
 * Collapses the ad to its resize height and sets the MRAID state back to DEFAULT. When animate is
 * "true", a 700 ms ResizeAnimation changes the ad view, and its listener later restores input and
 * the container size. With any other value, the container is aligned to the top or bottom of its
 * parent and the ad view height is set at once. On both paths the close button layout is hidden
 * afterwards.
 */
package com.zendelia.sdk;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zendelia.sdk.mraid.EnhancedMraidProperties;
import com.zendelia.sdk.mraid.MraidProperties;
import com.zendelia.sdk.util.ResizeAnimation;
import com.zendelia.sdk.util.YocLog;

/**
 * Runs the actual resize call with the resize properties stored locally, this should take effect on the UI thread only.
 *
 */
final class ResizeRunnable implements Runnable {
    private String animate;
    /**
     * Package visible so that ResizeAnimationListener can reach the manager's views and default
     * size.
     */
    final YocAdManager adManager;

    ResizeRunnable(YocAdManager adManager, String animate) {
        this.adManager = adManager;
        this.animate = animate;
    }

    @Override
    public final void run() {
        // Height in pixels is dp times density: a density of 2.0 turns the 20 dp default into 40,
        // and resizeHeight 50 with useDefaultHeight false into 100.
        int heightPixels = (int) (20.0F * adManager.density);
        if (!adManager.useDefaultHeight) {
            heightPixels = (int) (adManager.resizeHeight * adManager.density);
        }

        // Only the exact string "true" animates; "TRUE" or any other value takes the direct path,
        // and a null animate throws here.
        if (this.animate.equals("true")) {
            // animate the resize
            Animation animation = new ResizeAnimation(adManager.adView,
                    adManager.resizeWidth, heightPixels);
            animation.setDuration(700L);
            animation.setAnimationListener(new ResizeAnimationListener(this));
            adManager.adView.startAnimation(animation);
            // The video collapse is called as soon as the animation starts, not when it ends.
            adManager.videoAdHandler.collapse();
        } else {

            // find ad space parent and do vertical alignment
            if (RelativeLayout.class.isInstance(adManager.adContainer.getParent())) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Any position other than TOP, including null, aligns the container to the bottom.
                if (adManager.adPosition == EnhancedMraidProperties.AdPosition.TOP) {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                } else {
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
                adManager.adContainer.setLayoutParams(lp);
            } else if (FrameLayout.class.isInstance(adManager.adContainer.getParent())) {
                FrameLayout.LayoutParams lp;
                // find ad space parent and do vertical alignment
                if (adManager.adPosition == EnhancedMraidProperties.AdPosition.TOP) {
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
                } else {
                    lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                }
                adManager.adContainer.setLayoutParams(lp);
            } else {
                // Other parent types keep their params, so only the ad view height below changes.
                YocLog.d("YMNSDK",
                        "Ad space parent view is not RelativeLayout or FrameLayout, skipping vertical alignment.");
            }
            // The ad view's params must be RelativeLayout.LayoutParams or the cast throws; only
            // the height is changed, and the width stays as it was.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adManager.adView.getLayoutParams();
            lp.height = heightPixels;
            adManager.adView.setLayoutParams(lp);
        }
        // return to default state

        adManager.setCloseButtonLayoutVisible(false);
        // The view and the manager each hold their own state, so both are set to keep them in
        // step.
        adManager.adView.setState(MraidProperties.State.DEFAULT);
        adManager.state = MraidProperties.State.DEFAULT;
    }
}
