/*
 * Draws one trade-history row by reusing the trade record row drawing of its superclass and
 * changing parts of it by record type. Each draw hook reads the TradeRecord from the view's tag,
 * so the tag must be set before the row is drawn. The background gets a narrow colored tape that
 * depends on how close two price fields of the record are. Types 2 to 5 lose the right-hand value.
 * Types 6 and up lose the footer and show their type name as the label. The close time is drawn as
 * a right-aligned subtitle.
 */
package com.raldavo.serformance.ui.history;

import android.content.Context;
import android.graphics.Canvas;

import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.ui.trade.TradeRecordView;

public class HistoryRecordView extends TradeRecordView {

    public HistoryRecordView(Context context) {
        super(context);
    }

    //--- overrides ---

    @Override
    protected void drawBackground(Canvas canvas) {

        // Draw regular background
        canvas.drawColor(backgroundColors.getColorForState(getDrawableState(), backgroundColors.getDefaultColor()));

        // Without a tag only the plain background is drawn and the tape is skipped.
        TradeRecord record = (TradeRecord) getTag();
        if (record == null) {
            return;
        }
        int direction = record.direction;

        // direction is the negative exponent of the threshold below, e.g. 2 gives 0.01. Values
        // outside 0..5 draw no tape.
        if ((direction < 0) || (direction > 5)) {
            return;
        }

        // Draw colored tape indicator.
        double treshold = Math.pow(10.0, -direction);

        // Distances checked against the threshold; 1000 means "far away".
        double bearishDistance = 1000.0;
        // Each distance stays at 1000 unless the record type sets it. The threshold is at most 1
        // (direction 0), so an unset side can never pass it.
        double bullishDistance = 1000.0;
        // Types 0 and 1 compare commission against openPrice for the bearish side and against
        // closePrice for the bullish side, each only when that price is positive, with opposite
        // signs for the two types. Types 2 to 5 set only the bullish distance, from swap. Other
        // types leave both distances far away, so the tape is neutral.
        switch (record.type) {
            case 0:
                if ( record.openPrice > 0 ) {
                    bearishDistance = record.commission - record.openPrice;
                }
                if ( record.closePrice > 0 ) {
                    bullishDistance = record.closePrice - record.commission;
                }
                break;

            case 1:
                if ( record.openPrice > 0 ) {
                    bearishDistance = record.openPrice - record.commission;
                }
                if ( record.closePrice > 0 ) {
                    bullishDistance = record.commission - record.closePrice;
                }
                break;

            case 2:
            case 5:
                bullishDistance = record.commission - record.swap;
                break;

            case 3:
            case 4:
                bullishDistance = record.swap - record.commission;
                break;
        }

        // Find color.
        if (bullishDistance <= treshold) {
            // Bullish.
            if (record.isPending()) {
                // Bullish is checked first, so it wins when both sides pass, and negative
                // distances pass too. E.g. direction 2 gives a threshold of 0.01. Type 0 with
                // commission 1.2345 and closePrice 1.2400 gives 0.0055, so it takes this branch.
                paint.setColor(indicatorGreenColor);
            } else {
                paint.setColor(buyColor);
            }

        } else if (bearishDistance <= treshold) {
            // Bearish.
            if (record.isPending()) {
                paint.setColor(indicatorRedColor);
            } else {
                paint.setColor(sellColor);
            }

        } else {
            // Neutral.
            paint.setColor(backgroundColors.getDefaultColor());
        }

        // The tape covers the left edge, four scaled-density units wide and the full height of the
        // canvas.
        canvas.drawRect(0, 0, 4 * scaledDensity, canvas.getHeight(), paint);
    }

    /**
     * Right-aligns the text one margin from the right edge, with its baseline bottomPadding above
     * collapsedHeight, in typeface 3 at 13 scaled units.
     */
    @Override
    protected void drawRightText(String text, int color, Canvas canvas) {

        if ((null == text) || (null == canvas)) {

            return;
        }

        paint.setColor(color);
        paint.setTypeface(TypefaceCache.getTypeface(3, this.getContext()));
        paint.setTextSize(13.0f * this.scaledDensity);

        float width = paint.measureText(text);

        canvas.drawText(
            text,
            this.getMeasuredWidth() - (width + margin),
            this.collapsedHeight - bottomPadding,
            paint);
    }

    @Override
    protected void drawFooterText(String text, Canvas canvas) {
        // no footer for balance operations
        TradeRecord record = (TradeRecord)this.getTag();
        // Types 6 and up skip the footer, while a missing tag still draws it.
        if (record != null && record.type >= 6) {
            return;
        }
        super.drawFooterText(text, canvas);
    }

    @Override
    protected void drawRightValue(String text, int color, Canvas canvas) {
        // no value for types 2..5
        TradeRecord record = (TradeRecord)this.getTag();
        // Types 2 through 5 draw no right-hand value. Others draw it at 18 scaled units.
        if (record != null && (record.type > 1 && record.type < 6)) {
            return;
        }
        paint.setColor(color);
        paint.setTextSize(18.0f * this.scaledDensity);
        paint.setTypeface(TypefaceCache.getTypeface(3, this.getContext()));
        float width = paint.measureText(text);
        // The baseline centres the text's ascent-to-descent box in collapsedHeight. E.g. height
        // 100, ascent -20 and descent 5 give (100 - 25) / 2 + 20 = 57.5.
        canvas.drawText(text, this.getMeasuredWidth() - width - margin, (collapsedHeight - (paint.descent() - paint.ascent())) / 2.0f - paint.ascent(), paint);
    }

    @Override
    protected float drawCapitalizedLabel(String text, Canvas canvas) {
        // balance operations show their type name instead of the given label
        TradeRecord record = (TradeRecord) getTag();
        // Types above 5 replace the caller's label with the record's type name. Either way the
        // superclass's return value is passed through.
        if ((record != null) && (record.type > 5)) {
            // balance operation
            return super.drawCapitalizedLabel(record.getTypeName(), canvas);
        } else {
            return super.drawCapitalizedLabel(text, canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The subtitle is drawn after the superclass finishes, so it paints over anything already
        // drawn at that spot.
        super.onDraw(canvas);

        TradeRecord record = (TradeRecord) getTag();
        if (record == null) {
            return;
        }

        // The close time, not the open time, becomes the subtitle.
        String subtitle = ValueFormatter.formatDateTime(record.closeTime);
        drawSubtitle(subtitle, canvas);
    }

    protected void drawSubtitle(String subtitle, Canvas canvas) {

        if ((null == subtitle) || (null == canvas)) {

            return;
        }

        paint.setColor(grayColor);
        paint.setTypeface(TypefaceCache.getTypeface(2, this.getContext()));
        paint.setTextSize(13.0f * this.scaledDensity);

        float subtitleWidth = paint.measureText(subtitle);

        // Right-aligned like the right text, but placed on baselineY in gray using typeface 2.
        canvas.drawText(
            subtitle,
            this.getMeasuredWidth() - (margin + subtitleWidth),
            baselineY,
            paint);
    }
}
