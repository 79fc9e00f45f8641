package com.zendelia.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zendelia.sdk.mraid.EnhancedMraidProperties.AdPosition;
import com.zendelia.sdk.mraid.EnhancedMraidProperties.CloseButtonPosition;

final class CloseButtonLayout extends RelativeLayout {

	private float density;
	private int anchorId;
	private boolean applyMargins;
	private ImageButton closeButton;
	private CloseButtonPosition closeButtonPosition;
	private AdPosition adPosition;

	public CloseButtonLayout(final Context context) {
		super(context);

		this.closeButton = new ImageButton(context);

		this.closeButton.setBackgroundColor(Color.TRANSPARENT);
		this.setBackgroundColor(Color.TRANSPARENT);

		this.closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		this.addView(this.closeButton);

		this.setLayoutParams(new LayoutParams(50, 50));
	}

	final void showCloseButton(final boolean show) {
		if(show) {
			this.setLayoutVisible(true);
			this.closeButton.setVisibility(View.VISIBLE);
			this.bringToFront();
		} else this.closeButton.setVisibility(View.INVISIBLE);
	}

	final void setLayoutVisible(final boolean show) {
		this.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Configure visibility and position of the close button.
	 *
	 * @param closeButtonPosition Position of the close button.
	 * @param anchorId View id of the hosting relative layout.
	 * @param adPosition Position of the advertisement.
	 * @param applyMargin Whether to configure a small margin for the offset between layout and close button.
	 * @param density Display density for margins and size requirements, as defined by display configuration values.
	 */
	final void configure(final CloseButtonPosition closeButtonPosition, final int anchorId, final AdPosition adPosition, final boolean applyMargin, final float density) {
		this.closeButtonPosition = closeButtonPosition;
		this.anchorId = anchorId;
		this.adPosition = adPosition;
		this.applyMargins = applyMargin;
		this.density = density;

		this.updateLayout();
	}

	final void updateLayout() {
		if(this.closeButtonPosition == null || this.adPosition == null) return;

		final LayoutParams lp = new LayoutParams(50, 50);

		if(this.closeButtonPosition == CloseButtonPosition.TOP_RIGHT) {
			lp.addRule(RelativeLayout.ALIGN_RIGHT, this.anchorId);
			lp.addRule(RelativeLayout.ALIGN_TOP, this.anchorId);
		} else if(this.closeButtonPosition == CloseButtonPosition.TOP_LEFT) {
			lp.addRule(RelativeLayout.ALIGN_TOP, this.anchorId);
			lp.addRule(RelativeLayout.ALIGN_LEFT, this.anchorId);
		} else if(this.closeButtonPosition == CloseButtonPosition.BOTTOM_LEFT) {
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, this.anchorId);
			lp.addRule(RelativeLayout.ALIGN_LEFT, this.anchorId);
		} else {
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, this.anchorId);
			lp.addRule(RelativeLayout.ALIGN_RIGHT, this.anchorId);
		}

		// check if we need to apply a small padding
		if(this.applyMargins) {
			if(this.closeButtonPosition == CloseButtonPosition.TOP_RIGHT || this.closeButtonPosition == CloseButtonPosition.TOP_LEFT) {
				if(this.adPosition == AdPosition.BOTTOM) lp.topMargin = (int)(15.0f * this.density);
			} else if(this.closeButtonPosition == CloseButtonPosition.BOTTOM_LEFT || this.closeButtonPosition == CloseButtonPosition.BOTTOM_RIGHT) {
				if(this.adPosition == AdPosition.TOP) lp.bottomMargin = (int)(15.0f * this.density);
			}
		}

		// update the layout of the close button
		this.setLayoutParams(lp);
	}

	@Override public final void setOnClickListener(final OnClickListener onClickListener) {
		super.setOnClickListener(onClickListener);
		this.closeButton.setOnClickListener(onClickListener);
	}

	/**
	 * Reformats the size of the close button according to a resizable ad's maximum width.
	 * @param maxWidth The maximum width available to the expanded ad.
	 * @param density The current display density.
	 */
	final void resizeToWidth(final int maxWidth, final float density) {
		int closeButtonWidth = (int)(50.0f * density);
		final int availableWidth = (int)(maxWidth - 15.0f * density);

		if(50.0f * density > availableWidth) closeButtonWidth = availableWidth;

		final ViewGroup.LayoutParams lp = this.getLayoutParams();
		lp.width = lp.height = closeButtonWidth;
	}

}
