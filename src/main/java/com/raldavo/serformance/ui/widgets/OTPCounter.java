/*
 * Draws a one-time-password panel: a filled background, a 270-degree gauge open at the bottom with
 * a progress arc over it, the current code centred, and a logo. updateProgress takes progress from
 * 0 to 1000 with a timestamp, and a newer timestamp makes refreshOtp fetch a fresh code from the
 * Terminal singleton before the redraw. Colors, sizes and stroke widths are static, shared by all
 * instances, and loaded from resources, with fixed fallbacks if the lookup throws
 * NullPointerException.
 */
package com.raldavo.serformance.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalAccounts;

public class OTPCounter extends View {

	private final Paint paint = new Paint();
	private final RectF arcBounds = new RectF();
	private float progress = 0;
	private long lastUpdate = 0;
	private String otpText;
	private Drawable logo;
	private static float textSize;
	private static float borderWidth, progressWidth, lossWidth;
	/**
	 * Static, so the last constructed counter's loadResources sets them for every instance.
	 */
	private static int backgroundColor, textColor, progressColor, lossColor, borderColor;

	private void loadResources() {
		try {
			backgroundColor = getResources().getColor(R.color.trade_blue);
			borderColor = getResources().getColor(R.color.otp_progress_border);
			lossColor = getResources().getColor(R.color.otp_progress_los);
			progressColor = getResources().getColor(R.color.otp_progress);
			textColor = getResources().getColor(R.color.otp_text);
			textSize = getResources().getDisplayMetrics().scaledDensity * 35;
			logo = getResources().getDrawable(R.drawable.ic_otp_logo);
			borderWidth = DisplayUtils.getDensity() * 8;
			lossWidth = DisplayUtils.getDensity() * 6;
			progressWidth = DisplayUtils.getDensity() * 2;
		} catch (NullPointerException e) {
			backgroundColor = Color.WHITE;
			borderColor = Color.WHITE;
			lossColor = Color.WHITE;
			progressColor = Color.BLACK;
			textColor = Color.WHITE;
			textSize = 35;
			borderWidth = 8;
			lossWidth = 7;
			progressWidth = 1;
		}
	}

	/**
	 * Values outside 0 to 1000 are rejected with false. Only a timestamp strictly newer than the
	 * last one fetches a new code, so the first positive timestamp always does, since lastUpdate
	 * starts at 0.
	 */
	public boolean updateProgress(float value, long timestamp) {
		if (value < 0 || value > 1000)
			return false;

		if (lastUpdate < timestamp)
			refreshOtp();

		lastUpdate = timestamp;
		progress = value;

		invalidate();
		return true;
	}

	public void refreshOtp() {
		// With no terminal instance the previous code stays on screen.
		final TerminalAccounts terminal = Terminal.getInstance();
		if (terminal != null) {
			otpText = String.valueOf(terminal.accountsOTPGet());
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas == null)
			return;

		paint.setAntiAlias(true);
		paint.setColor(backgroundColor);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		// Insets the arc box by half the widest stroke so the border stays inside the view.
		arcBounds.left = borderWidth / 2;
		arcBounds.right = canvas.getWidth() - borderWidth / 2;
		arcBounds.top = borderWidth / 2;
		arcBounds.bottom = canvas.getHeight() - borderWidth / 2;

		paint.setColor(borderColor);
		paint.setStrokeWidth(borderWidth);
		// Android measures angles clockwise from three o'clock, so starting at 135 and sweeping
		// 270 leaves a 90-degree gap at the bottom. The three arcs share bounds and go from widest
		// to narrowest so each stroke layers over the one before.
		canvas.drawArc(arcBounds, 135, 270, false, paint);

		paint.setColor(lossColor);
		paint.setStrokeWidth(lossWidth);
		canvas.drawArc(arcBounds, 135, 270, false, paint);

		paint.setColor(progressColor);
		paint.setStrokeWidth(progressWidth);
		// Maps 0 to 1000 onto the 270-degree track, e.g. 500 sweeps 135 degrees.
		canvas.drawArc(arcBounds, 135, progress / 1000 * 270, false, paint);

		if (otpText != null && !otpText.isEmpty()) {
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setStyle(Paint.Style.FILL);
			paint.setTypeface(TypefaceCache.getTypeface(1, getContext()));
			float textPos = paint.measureText(otpText);
			// Centres the code horizontally and places its baseline one descent below the vertical
			// middle.
			canvas.drawText(otpText, canvas.getWidth() / 2 - textPos / 2, canvas.getHeight() / 2 +
					paint.descent(), paint);
		}

		if (logo != null) {
			// The logo is centred horizontally, and its vertical centre is half the arc width plus
			// a sine-scaled half width, which puts it in the lower part of the view.
			float textPos = (float) (arcBounds.width() / 2 + arcBounds.width() / 2 * Math.sin(
					45.0));
			logo.setBounds(
					canvas.getWidth() / 2 - logo.getIntrinsicWidth() / 2,
					(int) (textPos - logo.getIntrinsicHeight() / 2),
					canvas.getWidth() / 2 + logo.getIntrinsicWidth() / 2,
					(int) (textPos + logo.getIntrinsicHeight() / 2));
			logo.draw(canvas);
		}
	}

	public OTPCounter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadResources();
	}

	public OTPCounter(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadResources();
	}
}
