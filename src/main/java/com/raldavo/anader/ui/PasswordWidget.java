/*
 * A four-segment password strength bar. setPassword maps the password to a strength from 0 to 3,
 * and each draw fills strength plus one segments. Fills are red for the two weakest levels, orange
 * for the third and green for the strongest, and the remaining segments are gray. Colors, density,
 * the paint and the rect are static and shared by all instances. The first widget that can reach
 * resources loads them once.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;

public class PasswordWidget extends View {

	private int strength;
	/**
	 * -1 marks a color not yet read from resources; if any of the four is still -1, all four are
	 * read again.
	 */
	private static int redColor = -1;
	private static int grayColor = -1;
	private static int greenColor = -1;
	private static int orangeColor = -1;
	private int fillColor;
	private int filledCount;

	/**
	 * Taken from the first widget's display metrics and reused by every later instance.
	 */
	private static float density = -1;
	private static Paint segmentPaint = new Paint();
	private static RectF segmentRect = new RectF();

//--------------------------------------------------------------------------------------------------

	public PasswordWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initColors();
	}

//--------------------------------------------------------------------------------------------------

	private void initColors() {
		Context context = getContext();
		if (context == null) {
			return;
		}

		Resources res = context.getResources();
		if (res == null) {
			return;
		}

		if (density < 0) {
			DisplayMetrics metrics = res.getDisplayMetrics();
			if (metrics == null) {
				return;
			}

			density = metrics.density;
		}

		if (redColor == -1 || grayColor == -1 || greenColor == -1 || orangeColor == -1) {
			redColor = res.getColor(R.color.indicator_red);
			grayColor = res.getColor(R.color.indicator_gray);
			greenColor = res.getColor(R.color.indicator_green);
			orangeColor = res.getColor(R.color.order_close_to_open_pressed);
		}

	}

//--------------------------------------------------------------------------------------------------

	@Override
	protected void dispatchDraw(final Canvas canvas) {
		super.dispatchDraw(canvas);

		// Each segment gets a quarter of the width less 3 dp, and segments are spaced by that
		// width plus 4 dp; for example, 400 px at density 2 gives 94 px segments starting at 0,
		// 102, 204 and 306.
		final float width = getMeasuredWidth() / 4.0F;
		final float normalWidth = width - 3 * density;
		final float lineWidth = 4 * density;

		switch (strength) {
			case 0:
				filledCount = 1;
				fillColor = redColor;
				break;
			case 1:
				filledCount = 2;
				fillColor = redColor;
				break;
			case 2:
				filledCount = 3;
				fillColor = orangeColor;
				break;
			case 3:
				filledCount = 4;
				fillColor = greenColor;
				break;
			default:
				// Any other strength fills nothing, so all four segments are gray.
				filledCount = 0;
				break;
		}

		segmentRect.top = 0;
		segmentRect.bottom = getMeasuredHeight();
		segmentRect.left = 0;
		segmentRect.right = normalWidth;

		if (0 < filledCount) {
			segmentPaint.setColor(fillColor);
		}
		else {
			segmentPaint.setColor(grayColor);
		}

		canvas.drawRect(segmentRect, segmentPaint);

		segmentRect.left = segmentRect.left + (lineWidth + normalWidth);
		segmentRect.right = segmentRect.right + (lineWidth + normalWidth);

		if (1 < filledCount) {
			segmentPaint.setColor(fillColor);
		}
		else {
			segmentPaint.setColor(grayColor);
		}

		canvas.drawRect(segmentRect, segmentPaint);

		segmentRect.left = segmentRect.left + (lineWidth + normalWidth);
		segmentRect.right = segmentRect.right + (lineWidth + normalWidth);

		if (2 < filledCount) {
			segmentPaint.setColor(fillColor);
		}
		else {
			segmentPaint.setColor(grayColor);
		}

		canvas.drawRect(segmentRect, segmentPaint);

		segmentRect.left = segmentRect.left + (lineWidth + normalWidth);
		// The last segment's right edge is pushed out by a full width, so it runs past the view's
		// right edge.
		segmentRect.right = segmentRect.right + getMeasuredWidth();

		if (3 < filledCount) {
			segmentPaint.setColor(fillColor);
		}
		else {
			segmentPaint.setColor(grayColor);
		}

		canvas.drawRect(segmentRect, segmentPaint);
	}

	public void setPassword(String password) {
		// A null password keeps the previous strength.
		if (password == null) {
			return;
		}

		// Lengths 0 to 2 give 0 and lengths 3 to 4 give 1; from 5 characters on,
		// ValueFormatter.isStrongPassword decides between 2 and 3.
		if (password.length() < 3) {
			strength = 0;
			return;
		}

		if (password.length() < 5) {
			strength = 1;
			return;
		}

		if (!ValueFormatter.isStrongPassword(password)) {
			strength = 2;
			return;
		}

		strength = 3;
	}

//--------------------------------------------------------------------------------------------------

	public PasswordWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initColors();
	}

}
