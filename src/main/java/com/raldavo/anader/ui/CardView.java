/*
 * A FrameLayout card that draws a touch ripple over its background. A press records the touch
 * point and starts the ripple. Each draw schedules another invalidate 10 ms later, grows the
 * circle from the frame count and fades the view toward 0.4 alpha. This continues until the touch
 * is released and the circle covers every corner of the card's CardDrawable bounds, which resets
 * the state. Styled attributes set the colors, radius, border and timing.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.raldavo.serformance.Styleable;

public class CardView extends FrameLayout
{
	private int cardColor = 0;
	private float cornerRadius = 2;
	private float borderWidth = 2;
	private float padding = 0;

	private int rippleDuration = 400;
	private int rippleColor = cardColor;
	private int rippleAlpha = 128;

	private float maxRippleRadius = 0;
	private boolean rippling = false;
	private boolean released = false;
	private int viewWidth, viewHeight;
	private int rippleFrames = 0;
	private float touchX = -1, touchY = -1;
	private Paint ripplePaint;
	private CardDrawable rippleDrawable;

	private final Runnable invalidateRunnable = new Runnable()
	{
		@Override
		public void run() {
			invalidate();
		}
	};

	private Handler handler;
	private boolean pressed = false;

	public CardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void startRipple(final float x, final float y) {
		// The larger side is the full radius, reached after rippleDuration/10 frames; a 300 by 200
		// view gives 300.
		maxRippleRadius = Math.max(viewWidth, viewHeight);
		touchX = x;
		touchY = y;
		rippling = true;
		released = false;
		invalidate();
	}

	private void initAttributes(Context context, AttributeSet attrs)
	{
		if (attrs != null)
		{
			// Values are read by index into Styleable.CardView, so each index must match that
			// array's attribute order.
			TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.CardView);
			cardColor = typedArray.getColor(2, cardColor);
			cornerRadius = typedArray.getDimension(5, cornerRadius);
			borderWidth = typedArray.getDimension(4, borderWidth);
			padding = typedArray.getDimension(3, padding);
			rippleColor = typedArray.getColor(15, cardColor);
			rippleAlpha = typedArray.getColor(14, rippleAlpha);
			rippleDuration = typedArray.getColor(16, rippleDuration);
			typedArray.recycle();
		}

		handler = new Handler();

		ripplePaint = new Paint();
		ripplePaint.setAlpha(rippleAlpha);
		ripplePaint.setColor(rippleColor);
		ripplePaint.setAntiAlias(true);
		ripplePaint.setStyle(Paint.Style.FILL);

		setClickable(true);
		setFocusable(true);
		setWillNotDraw(false);

		// A CardDrawable is built only when no background came from the layout, and it then also
		// serves as rippleDrawable for clipping and hit tests.
		if (getBackground() == null)
		{
			rippleDrawable = new CardDrawable(getResources(),
					cardColor, borderWidth, cornerRadius, cornerRadius);

			setBackgroundDrawable(rippleDrawable);
		}
	}

	/**
	 * True once the squared distance from the touch point to every corner of the rect is below the
	 * squared radius, meaning the circle covers the whole rect; with no drawable rect it reports
	 * done at once.
	 */
	private boolean isRippleComplete(float radius) {
		if (rippleDrawable != null && rippleDrawable.rect != null)
		{
			float left = rippleDrawable.rect.left;
			float top = rippleDrawable.rect.top;
			float right = rippleDrawable.rect.right;
			float bottom = rippleDrawable.rect.bottom;

			return ((left - touchX) * (left - touchX) + (top - touchY) * (top - touchY) < radius * radius) &&
					((right - touchX) * (right - touchX) + (bottom - touchY) * (bottom - touchY) < radius * radius) &&
					((left - touchX) * (left - touchX) + (bottom - touchY) * (bottom - touchY) < radius * radius) &&
					((right - touchX) * (right - touchX) + (top - touchY) * (top - touchY) < radius * radius);
		}
		else
		{
			return true;
		}
	}

	private boolean isOutsideBounds(float x, float y) {
		if (rippleDrawable != null && !rippleDrawable.rect.isEmpty())
			return !rippleDrawable.rect.contains((int) x, (int) y);
		else
			return x < 0 || x > getWidth() || y < 0 || y > getHeight();
	}

	private void handleTouch(final MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				startRipple(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving outside the bounds counts as a release, so the ripple finishes even while
				// the finger stays down.
				if (isOutsideBounds(event.getX(), event.getY()) && !released)
					released = true;
				break;
			default:
				if (!released)
					released = true;
				break;
		}

	}

	private void resetRipple()
	{
		pressed = false;
		setAlpha(1f);
		rippling = false;
		rippleFrames = 0;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		// While pressed, each frame lowers the view's alpha by 0.05 until it drops to about 0.4.
		if (pressed && getAlpha() > 0.4f)
			setAlpha(getAlpha() - 0.05f);

		// The radius grows linearly with frames; for example, frame 20 with a max of 300 and a
		// duration of 400 gives 20*10*300/400 = 150 px.
		float curRadius = ((rippleFrames * 10.0f) * maxRippleRadius) / rippleDuration;
		int stepCount = 1;

		if (released) {
			// After release the frame counter advances four per draw, so the ripple finishes four
			// times faster.
			stepCount = 4;
		}

		if (isRippleComplete(curRadius) && released) {
			resetRipple();
		}

		if (rippling)
		{
			// Rescheduling from draw keeps the animation running at about one frame every 10 ms
			// for as long as rippling stays set.
			handler.postDelayed(invalidateRunnable, 10);

			if (rippleDrawable != null && !rippleDrawable.rect.isEmpty())
				canvas.clipRect(rippleDrawable.rect);
			else
				canvas.clipRect(0, 0, getWidth(), getHeight());

			canvas.drawCircle(touchX, touchY, curRadius, ripplePaint);

			if (ripplePaint.getAlpha() > 0.4f)
				ripplePaint.setAlpha((int) (rippleAlpha - 0.05f));

			rippleFrames += stepCount;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The intercept step also sees touches bound for children, so the ripple starts even when
		// a child handles the tap.
		handleTouch(event);
		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleTouch(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		// Keeps rippleDrawable in step with the background, so setting any other drawable type
		// switches clipping and bounds checks to the view's own size.
		if (background instanceof CardDrawable)
		{
			rippleDrawable = (CardDrawable) background;
		}
		else
		{
			rippleDrawable = null;
		}
		super.setBackgroundDrawable(background);
	}
}
