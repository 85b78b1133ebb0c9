/*
 * Draws one quote row: the ask right-aligned at the view's right edge, the bid right-aligned in
 * front of a column whose width comes from the inherited width field, and the symbol name
 * ellipsized into the space left of the last price drawn. Paint, textPaint, padding, width,
 * scaledDensity and the colors come from BaseSelectedView, whose onDraw runs first. The row height
 * is fixed at 48 scaled units.
 */
package com.raldavo.serformance.ui.selected;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SelectedRecord;

/**
 * Class SelectedView - basic view for one symbol quote.
 */
public class SelectedView extends BaseSelectedView
{
    /**
     * Shared by every instance as scratch bounds for measuring price text.
     */
    private static final Rect textBounds = new Rect();

    /**
     * Direction 1 uses the profit color, 2 the loss color and anything else the normal color.
     */
    private void setTextColor(int marAgainst)
    {
        switch (marAgainst)
        {
            case 1:
                paint.setColor(profitColor);

                return;
            case 2:
                paint.setColor(lossColor);

                return;
        }
        paint.setColor(normalColor);
    }

    public SelectedView(Context context)
    {
        super(context);
    }

    public SelectedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SelectedView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        SelectedRecord record = (SelectedRecord)getTag();
        // Centers the line's ascent-to-descent box vertically, using the paint as it stands on
        // entry, before the size below is set: with height 96, descent minus ascent 30 and ascent
        // -24, the baseline is 33 + 24 = 57.
        float textY = (getMeasuredHeight() - (paint.descent() - paint.ascent())) / 2 - paint.ascent();
        float textX = getMeasuredWidth();
        final float maxX = width - padding;

        super.onDraw(canvas);

        if (record == null || canvas == null)
            return;

        paint.setTextSize(22 * scaledDensity);
        paint.setTypeface(TypefaceCache.getTypeface(2, getContext()));
        // textPaint keeps the unshrunk 22-size copy used to measure, while paint may be shrunk for
        // drawing.
        textPaint.set(paint);

        if (record.getAsk() != 0)
        {
            final float maxTextWidth = maxX - padding / 2;
            setTextColor(record.getDirection());
            final String text = ValueFormatter.formatValue(record.getAsk(), record.digits, 0);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // A price wider than the limit is shrunk proportionally: a limit of 150 with bounds of
            // 200 at base size 44 draws at 33.
            if (textBounds.width() > maxTextWidth)
                paint.setTextSize(22 * scaledDensity * maxTextWidth / textBounds.width());
            textX -= padding + paint.measureText(text);
            canvas.drawText(text, textX, textY, paint);
        }
        // The size is restored so each price and the symbol start from the same base size.
        paint.setTextSize(22 * scaledDensity);

        if (record.getBid() != 0)
        {
            final float maxTextWidth = maxX - padding / 2;
            // The bid's right edge sits width plus half the padding in from the view's right edge.
            textX = getMeasuredWidth() - (width + padding / 2);
            setTextColor(record.getDirection());
            final String text = ValueFormatter.formatValue(record.getBid(), record.digits, 0);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            if (textBounds.width() > maxTextWidth)
                paint.setTextSize(22 * scaledDensity * maxTextWidth / textBounds.width());
            textX -= paint.measureText(text);
            canvas.drawText(text, textX, textY, paint);
        }
        paint.setTextSize(22 * scaledDensity);

        // draw symbol name
        final String symbolText = record.symbol;
        if (symbolText == null)
            return;

        // The name may use the space up to the start of the last price drawn, minus padding; with
        // no prices this is the whole measured width minus padding.
        final float symbolMaxWidth = textX - padding;
        paint.setColor(tradable ? logsTextColor : defaultColor);
        textPaint.set(paint);
        final String title = TextUtils.ellipsize(symbolText, textPaint, symbolMaxWidth, TextUtils.TruncateAt.END).toString();
        canvas.drawText(title, padding, textY, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured width is kept and the height is forced to 48 scaled units, whatever the
        // parent's height spec.
        setMeasuredDimension(getMeasuredWidth(), (int)(48 * scaledDensity));
    }
}
