/*
 * Counts down nine seconds by showing the remaining whole seconds in the centre and a thin arc
 * that grows with each 20 ms tick. An instance initializer starts a CountDownTimer as each object
 * is built; its ticks store elapsedTicks and redraw, and onDraw derives both the number and the
 * arc sweep from that one value. When the timer ends, the listener given to setTimeCallback
 * receives onClick, so that listener has to be set, and still reachable, before the nine seconds
 * pass.
 */
package com.raldavo.serformance.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;

import java.lang.ref.WeakReference;

/**
 * This is a view graphically visualizing a loading process. It shows the
 * remaining seconds and an arc growing with the elapsed time.
 */
public class GraphicCounter extends View implements Runnable {
	private WeakReference<OnClickListener> callback;
	/**
	 * Static text color and size are shared by all counters and set by whichever loadResources ran
	 * last.
	 */
	private static int textColor;
	private static float textSize;
	private final Paint paint;
	private final RectF arcBounds;
	private int elapsedTicks;

	// the timer is created and started with the view
	{
		new CountDownTimer(9000, 20) {

			@Override
			public void onFinish() {
				notifyFinished();
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// Elapsed milliseconds divided by the 20 ms interval, e.g. 4000 ms remaining gives
				// 250 ticks.
				elapsedTicks = (int) ((9000 - millisUntilFinished) / 20);
				invalidate();
			}
		}.start();
	}

	private void notifyFinished() {
		callback.get().onClick(this);
	}

	private void loadResources() {
		try {
			textColor = getResources().getColor(R.color.messages_text_color);
			textSize = getResources().getDisplayMetrics().scaledDensity * 17;
		} catch (NullPointerException e) {
			if (textColor > 0)
				textColor = Color.BLACK;
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		final float oldStrokeWidth = paint.getStrokeWidth();
		paint.setTypeface(TypefaceCache.getTypeface(2, getContext()));
		paint.setTextSize(textSize);
		// At tick 0 this shows 10; at 250 ticks, 4000 ms remain, so it shows 4 + 1 = 5.
		final Integer remainingSeconds = ((9000 - elapsedTicks * 20) / 1000) + 1;
		final float x = canvas.getWidth() / 2
				- paint.measureText(remainingSeconds.toString()) / 2;
		// The ascent is negative, so subtracting half of it lowers the baseline toward vertical
		// centre; the result is then raised by 2 scaled pixels.
		final float y = (canvas.getHeight() / 2 - paint.ascent() / 2)
				- (getResources().getDisplayMetrics().scaledDensity * 2);
		canvas.drawText(remainingSeconds.toString(), x, y, paint);
		final float density = DisplayUtils.getDensity();
		final float w = density * 2;
		arcBounds.left = w;
		arcBounds.right = canvas.getWidth() - w;
		arcBounds.top = w;
		arcBounds.bottom = canvas.getHeight() - w;
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(density);
		// The sweep is 7 degrees per tick, wrapping at 360, so the arc restarts about every 51
		// ticks, roughly once a second.
		canvas.drawArc(arcBounds, 0, 7.0f * elapsedTicks % 360, false, paint);
		paint.setStrokeWidth(oldStrokeWidth);
	}

	/**
	 * Lets the view be posted as a Runnable purely to request a redraw.
	 */
	@Override
	public void run() {
		invalidate();
	}

	public void setTimeCallback(final OnClickListener callback) {
		this.callback = new WeakReference<>(callback);
	}

	public GraphicCounter(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		arcBounds = new RectF();
		elapsedTicks = 0;
		loadResources();
	}

	public GraphicCounter(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		arcBounds = new RectF();
		elapsedTicks = 0;
		loadResources();
	}
}
