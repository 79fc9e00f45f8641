package com.zendelia.sdk.adview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;

/**
 * Custom ShapeDrawable drawing a white background with a gray top border for
 * the expanded browser controls
 */
public class BrowserControlBackground extends ShapeDrawable {

	private final Paint borderPaint;
	private int borderHeight;

	public BrowserControlBackground() {
		super();
		borderPaint = new Paint();
		borderPaint.setColor(0xffaaaaaa);
		borderPaint.setStyle(Paint.Style.FILL);

		getPaint().setColor(Color.WHITE);
		getPaint().setStyle(Paint.Style.FILL);
	}

	public void setBorderHeight(int height) {
		borderHeight = height;
	}

	/**
	 * The shape paints the white fill first. The grey strip is then drawn over the top
	 * borderHeight pixels across the full canvas width. A height of 0 draws no border.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		canvas.drawRect(0, 0, canvas.getWidth(), borderHeight, borderPaint);
	}
}
