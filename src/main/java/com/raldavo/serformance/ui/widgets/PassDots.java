package com.raldavo.serformance.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;

import java.util.Arrays;

/**
 * Row of dots for a PIN of fixed length: entered characters show as filled dots. When the last
 * character is entered the listener gets a copy of the PIN.
 */
public class PassDots extends View {

	public interface PassDotsListener {
		void onPasswordFilled(char[] password);
	}

	private static final int LENGTH = 4;

	private final char[] chars = new char[LENGTH];
	private int count;
	private PassDotsListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius = DisplayUtils.dpToPx(8);

	public PassDots(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(R.color.otp_text));
		paint.setStrokeWidth(DisplayUtils.dpToPx(2));
	}

	public void setOnFilledListener(PassDotsListener listener) {
		this.listener = listener;
	}

	/**
	 * False when the PIN is already complete.
	 */
	public boolean addChar(char c) {
		if (count >= LENGTH)
			return false;
		chars[count++] = c;
		if (count == LENGTH && listener != null)
			listener.onPasswordFilled(Arrays.copyOf(chars, LENGTH));
		return true;
	}

	/**
	 * False when there is nothing to delete.
	 */
	public boolean deleteChar() {
		if (count == 0)
			return false;
		chars[--count] = 0;
		return true;
	}

	public void clear() {
		Arrays.fill(chars, (char) 0);
		count = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (radius * 4 * LENGTH) + getPaddingLeft() + getPaddingRight();
		int height = (int) (radius * 3) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = radius * 4;
		float x = (getWidth() - step * LENGTH) / 2 + step / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < LENGTH; i++, x += step) {
			paint.setStyle(i < count ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x, y, radius, paint);
		}
	}
}
