/*
 * Draws a symbol's ask price to the right of the view's center and its bid to the left, both taken
 * from the SelectedRecord stored in the view's tag. ValueFormatter.formatParts splits each price
 * into up to three strings: part 0 is drawn small, part 1 large, and part 2 smaller still and
 * raised to the top of part 1. One static Paint and set of color lists serve every instance,
 * loaded once from the first view's resources, so each draw sets size and color before using the
 * paint.
 */
package com.raldavo.serformance.ui.selected;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SelectedRecord;

/**
 * Class SelectedTradeView.
 * Draws ask and bid prices of a selected symbol.
 */
public class SelectedTradeView extends View
{
    /**
     * Shared by all instances; drawPriceFields and onDraw set its size and color again before each
     * use.
     */
    private static final Paint textPaint = new Paint();

    private static ColorStateList unknownColors = null;
    private static ColorStateList upColors = null;
    private static ColorStateList downColors = null;

    private static float textScale;

    /**
     * Direction 1 picks the up colors, 2 the down colors and anything else the unknown colors,
     * each resolved against the view's current drawable state.
     */
    private void setTextColor(int marAgainst)
    {
        switch (marAgainst)
        {
            case 1:
                textPaint.setColor(upColors.getColorForState(getDrawableState(), upColors.getDefaultColor()));

                return;
            case 2:
                textPaint.setColor(downColors.getColorForState(getDrawableState(), downColors.getDefaultColor()));

                return;
        }

        textPaint.setColor(unknownColors.getColorForState(getDrawableState(), unknownColors.getDefaultColor()));
    }

    private void setupUI(Context context)
    {
        Resources resources = context.getResources();

        // A null unknownColors marks the statics as not loaded, so the density, typeface and
        // colors of the first view's context are kept for all later views.
        if (unknownColors == null)
        {
            textScale = resources.getDisplayMetrics().scaledDensity;
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(TypefaceCache.getTypeface(1, context));
            unknownColors = resources.getColorStateList(R.color.symbol_color_unknown);
            upColors = resources.getColorStateList(R.color.symbol_color_up);
            downColors = resources.getColorStateList(R.color.symbol_color_down);
        }
    }

    public SelectedTradeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI(context);
    }

    public SelectedTradeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /*
     Draws price parts: first part small, second part large, third part raised to the top of the second
     */
    protected void drawPriceFields(Canvas canvas, float margin, boolean alignRight, float textY, String texts[], int partCount)
    {
        // Nothing is drawn without a first part.
        if (texts[0] == null)
            return;

        textPaint.setTextSize(25 * textScale);
        float textWidthMain = texts[1] == null? 0 : textPaint.measureText(texts[1]);
        // Top edge of the large text: ascent is negative, so this lies above the baseline.
        float mainY = textY + textPaint.ascent();
        textPaint.setTextSize(17 * textScale); // sub-symbols
        float priceWidth = textPaint.measureText(texts[0]);

        // Total width includes 2 scaled units of gap after each part: with textScale 2, part
        // widths 40 and 100 give 40 + 100 + 4 = 144 before any third part.
        float textWidth = priceWidth + textWidthMain + 2 * textScale;
        if (partCount > 2 && texts[2] != null)
        {
            textPaint.setTextSize(15 * textScale);
            textWidth += textPaint.measureText(texts[2]) + 2 * textScale;
            textPaint.setTextSize(17 * textScale);
        }

        // The ask (alignRight) starts margin to the right of center; the bid ends margin to the
        // left of it. With width 400, margin 32 and textWidth 144, the ask starts at 232 and the
        // bid at 24.
        float realX = alignRight? (getMeasuredWidth() / 2 + margin) : (getMeasuredWidth() / 2 - margin - textWidth);
        canvas.drawText(texts[0], realX, textY, textPaint);

        realX += priceWidth + 2 * textScale;
        textPaint.setTextSize(25 * textScale); // back to main size
        if (texts[1] != null)
        {
            canvas.drawText(texts[1], realX, textY, textPaint);
            realX += textPaint.measureText(texts[1]) + 2 * textScale;
        }

        if (partCount > 2) // is there 3-part exists?
        {
            textPaint.setTextSize(15 * textScale);
            // The baseline puts the top of the 15-size text 2 scaled units below the top of the
            // large part, so the third part sits raised beside it.
            canvas.drawText(texts[2], realX, mainY - textPaint.ascent() + 2 * textScale, textPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        SelectedRecord record;

        try
        {
            record = (SelectedRecord)getTag();
            if (record == null)
                return;
        }
        catch (ClassCastException ex) // always selected record
        {
            return;
        }

        textPaint.setTextSize(25 * textScale);
        // Vertical baseline that centers the 25-size text, computed once and shared by both
        // prices.
        float textY = (getMeasuredHeight() - textPaint.ascent()) / 2;

        String texts[] = new String[3];
        int partCount;

        // A zero price is left undrawn.
        if (record.getAsk() != 0)
        {
            partCount = ValueFormatter.formatParts(record.getAsk(), record.digits, texts);
            if (partCount > 0)
            {
                setTextColor(record.getDirection());
                drawPriceFields(canvas, 16 * textScale, true, textY, texts, partCount);
            }
        }

        if (record.getBid() != 0)
        {
            partCount = ValueFormatter.formatParts(record.getBid(), record.digits, texts);
            if (partCount > 0)
            {
                setTextColor(record.getDirection());
                drawPriceFields(canvas, 16 * textScale, false, textY, texts, partCount);
            }
        }
    }
}
