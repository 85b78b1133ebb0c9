/*
 * Draws a row of small dots along the bottom edge in the list divider color. The dots are spaced
 * by a fixed density-scaled step across the view's width.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;

public class DotsView extends View {
    private final RectF bounds = new RectF();

    private final Paint paint = new Paint();

    public DotsView(Context context, AttributeSet paramAttributeSet) {
        super(context, paramAttributeSet);
        initPaint();
    }

    public DotsView(Context context, AttributeSet paramAttributeSet, int defStyle) {
        super(context, paramAttributeSet, defStyle);
        initPaint();
    }

    private void initPaint() {
        Resources resources = getResources();
        // Without resources the paint keeps its default color and no anti-aliasing.
        if (resources == null) return;

        paint.setColor(resources.getColor(R.color.color_list_divider));
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With a density factor of 2, the step is 16 px and the dot size 5 px, so a 100 px wide
        // view gets 100 / 16 = 6 dots.
        int pixelsInsideDots = (int) DisplayUtils.dpToPxResources(8.0f, getResources());
        float pixelsDotRadius = DisplayUtils.dpToPxResources(2.5f, getResources());
        int numberOfDots = getWidth() / pixelsInsideDots;

        // Each oval is pixelsDotRadius wide and tall, sits on the bottom edge and ends at a
        // multiple of the step, so no dot starts at x 0.
        bounds.bottom = (float) (getHeight());
        bounds.top = bounds.bottom - pixelsDotRadius;

        for (int i = 1; i <= numberOfDots; ++i)
        {
            bounds.left = i * pixelsInsideDots - pixelsDotRadius;
            bounds.right = i * pixelsInsideDots;
            canvas.drawOval(bounds, paint);
        }
    }
}
