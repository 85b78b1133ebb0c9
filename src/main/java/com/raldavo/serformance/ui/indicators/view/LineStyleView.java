/*
 * Draws a color swatch at the right edge of its content area: a light gray rounded rectangle with
 * a rounded rectangle of the current color inset inside it, so the gray shows as a thin border.
 * The swatch is square, sized to the content height, unless fullWidth stretches it across the
 * content width. An optional arrow bitmap is drawn near the bottom-right corner and is recycled
 * when the view is detached or the arrow is hidden. Each setter stores its value and calls
 * invalidate so the view redraws.
 */
package com.raldavo.serformance.ui.indicators.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.raldavo.serformance.R;

public class LineStyleView extends View {

    private final Paint paint = new Paint();
    private final RectF rect = new RectF();
    private int color = 0xffffffff;
    private int strokeWidth;
    private int lineWidth = 1;
    private int cornerRadius;
    private Bitmap arrowBitmap = null;

    private boolean fullWidth = false;


    public LineStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public LineStyleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /**
     * The border is density rounded up, at least one pixel on any display, so 1.5 gives 2; the
     * corner radius is three times density truncated, so 1.5 gives 4.
     */
    private void setupUI(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setAntiAlias(true);
        strokeWidth = (int) Math.ceil(density);
        cornerRadius = (int) (3 * density);
    }

    public int getColor() {
        return color;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // After detachment the arrow is gone and is not drawn again until setArrowVisible(true)
        // decodes it anew.
        if (arrowBitmap != null && !arrowBitmap.isRecycled()) {
            arrowBitmap.recycle();
            arrowBitmap = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Here width holds the content height and height the swatch's horizontal extent; with a
        // measured height of 48, vertical padding of 4 each and fullWidth off, the swatch is 40 by
        // 40 and, with a measured width of 200 and right padding 4, starts at x 156.
        int width = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int height;
        if (fullWidth) {
            height = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        } else {
            height = width;
        }
        int xPos = getMeasuredWidth() - getPaddingRight() - height;
        int yPos = getPaddingTop();

        rect.left = xPos;
        rect.top = yPos;
        rect.right = xPos + height;
        rect.bottom = yPos + width;
        paint.setColor(0xFFD9D9D9);
        paint.setStrokeWidth(0);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // Shrinking the rectangle by the border width on every side leaves the gray outer shape
        // showing as the border.
        rect.left += strokeWidth;
        rect.top += strokeWidth;
        rect.bottom -= strokeWidth;
        rect.right -= strokeWidth;
        paint.setColor(color);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        if (arrowBitmap != null) {
            canvas.drawBitmap(arrowBitmap, getMeasuredWidth() - arrowBitmap.getWidth() - 2 * cornerRadius, getMeasuredHeight() - arrowBitmap.getHeight() - 2 * cornerRadius, paint);
        }
    }

    public void setArrowVisible(boolean visible) {
        if (visible) {
            // Each call with true decodes a fresh bitmap.
            arrowBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_color_selector_arrow);
            invalidate();
        } else if (arrowBitmap != null && !arrowBitmap.isRecycled()) {
            arrowBitmap.recycle();
            arrowBitmap = null;
            invalidate();
        }
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
        invalidate();
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        invalidate();
    }
}
