/*
 * Resizes a view by rewriting its layout params on each animation frame, moving from the width and
 * height they had when the animation was built to a target size in pixels.
 */
package com.zendelia.sdk.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the layout params of a view from their current width and height to the given ones (pixels).
 */
public class ResizeAnimation extends Animation {
	private final View view;
	private final int startWidth;
	private final int startHeight;
	private final int targetWidth;
	private final int targetHeight;

	/**
	 * The start size is read here, once, so the view must already have layout params.
	 */
	public ResizeAnimation(final View view, final int width, final int height) {
		this.view = view;
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		this.startWidth = lp.width;
		this.startHeight = lp.height;
		this.targetWidth = width;
		this.targetHeight = height;
	}

	@Override
	protected void applyTransformation(final float interpolatedTime, final Transformation t) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Linear between start and target, truncated: from 320 to 640 at interpolatedTime 0.5 the
		// width is 480.
		lp.width = (int) (startWidth + (targetWidth - startWidth) * interpolatedTime);
		lp.height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
		view.setLayoutParams(lp);
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
