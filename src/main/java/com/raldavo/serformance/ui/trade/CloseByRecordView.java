/*
 * Trade record row that can show a checked background and prefixes its label with the order
 * ticket. CloseByList sets its tag, checkability and checked state, and each setter triggers a
 * redraw.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.raldavo.serformance.types.TradeRecord;

public class CloseByRecordView extends TradeRecordView {
    private boolean checked = false;
    private boolean checkable = false;

    public CloseByRecordView(Context context) {
        super(context);
    }

    public CloseByRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CloseByRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The inherited selectedColor is painted beneath the normal background only when the row is
     * both checkable and checked.
     */
    @Override
    protected void drawBackground(Canvas canvas) {
        if (checked && checkable)
            canvas.drawColor(selectedColor);

        super.drawBackground(canvas);
    }

    /**
     * Ignores the passed label and draws "#" plus the ticket instead, for example "#1234, " for
     * ticket 1234. A row without a TradeRecord tag throws.
     */
    @Override
    protected float drawCapitalizedLabel(String label, Canvas canvas) {
        TradeRecord data = (TradeRecord) getTag();
        if (data == null)
            throw new IllegalStateException();

        return super.drawCapitalizedLabel("#" + data.ticket + ", " , canvas);
    }

    // =========== Mutators

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }
}
