/*
 * Draws a translucent stroke around a filled rounded rectangle and reports the stroke's width as
 * padding. onBoundsChange works out the inset card rectangle once for each size change, and draw
 * reuses it. getPadding rounds the inset up the same way, so padded content lines up with the
 * drawn card.
 */
package com.raldavo.anader.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Rounded card: a shadow border of borderWidth around a rounded rectangle filled with the card
 * colour. rect is the card area inside the border; content is padded to it.
 */
public class CardDrawable extends Drawable {

	/**
	 * ARGB with a low alpha byte, so the border only tints what lies beneath it.
	 */
	private static final int BORDER_COLOR = 0x30000000;

	public final Rect rect = new Rect();

	private final RectF cardRect = new RectF();
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float borderWidth;
	private final float cornerRadiusX;
	private final float cornerRadiusY;

	public CardDrawable(Resources res, int color, float borderWidth, float cornerRadiusX, float cornerRadiusY) {
		this.borderWidth = borderWidth;
		this.cornerRadiusX = cornerRadiusX;
		this.cornerRadiusY = cornerRadiusY;
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(color);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
		borderPaint.setColor(BORDER_COLOR);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Rounded up so a fractional border never overlaps the card. For example, borderWidth 2.5
		// gives an inset of 3, and bounds 0,0,100,50 give rect 3,3,97,47.
		int inset = (int) Math.ceil(borderWidth);
		rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
		cardRect.set(rect);
	}

	@Override
	public void draw(Canvas canvas) {
		if (borderWidth > 0) {
			// A stroke is centred on its path, so the path is pushed out by half the width. Its
			// inner edge then sits on cardRect, and the corner radius grows by the same half so
			// the corners stay concentric.
			float half = borderWidth / 2;
			canvas.drawRoundRect(cardRect.left - half, cardRect.top - half, cardRect.right + half,
					cardRect.bottom + half, cornerRadiusX + half, cornerRadiusY + half, borderPaint);
		}
		// Filled after the border, so the card covers any anti-aliased overlap of the stroke's
		// inner edge.
		canvas.drawRoundRect(cardRect, cornerRadiusX, cornerRadiusY, fillPaint);
	}

	@Override
	public boolean getPadding(Rect padding) {
		int inset = (int) Math.ceil(borderWidth);
		padding.set(inset, inset, inset, inset);
		// False for a zero inset tells the framework there is no padding to apply.
		return inset != 0;
	}

	@Override
	public void setAlpha(int alpha) {
		fillPaint.setAlpha(alpha);
		borderPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		fillPaint.setColorFilter(colorFilter);
		borderPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
