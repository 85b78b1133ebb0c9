/*
 * An abstract row view that marks a selected symbol with a coloured corner triangle when it has
 * open positions or orders. The paint, path, colours and sizes are static and shared by every
 * instance. The first constructed view fills them from resources, and later ones reuse them.
 * onDraw reads the SelectedRecord from the view tag, asks the terminal to fill this view's
 * SelectedInfo, and picks the triangle colour from the sign of the profit. requestRedraw and
 * redrawPending merge repeated invalidations until the next onDraw.
 */
package com.raldavo.serformance.ui.selected;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.types.SelectedInfo;
import com.raldavo.serformance.types.SelectedRecord;

public abstract class BaseSelectedView extends View {
    protected static final Paint paint = new Paint();
    protected static final TextPaint textPaint = new TextPaint(paint);
    protected static final Path trianglePath = new Path();
    /**
     * The value -1 marks the colours as not yet loaded, which triggers the one-time setup in
     * setupUI.
     */
    protected static int normalColor = -1;
    protected static int profitColor = -1;
    protected static int lossColor = -1;
    protected static int defaultColor = -1;
    protected static int logsTextColor = -1;
    protected static float margin = 0;
    protected static float padding = 0;
    protected static float width = 0;
    protected static float textSizeLarge = 0;
    protected static float textSizeMedium = 0;
    protected static float textSizeSmall = 0;
    protected static float scaledDensity = 0;
    protected boolean tradable = true;
    /**
     * Starts as true, so requestRedraw does nothing until the first onDraw clears it.
     */
    private boolean redrawPending = true;
    protected SelectedInfo info = new SelectedInfo();

    static {
        paint.setAntiAlias(true);
    }

    private void setupUI(Context context) {
        Resources resources = context.getResources();
        if (resources == null)
            return;

        // Shared setup runs once for all instances. Text sizes below are recomputed on every
        // construction.
        if ((normalColor == -1) || (defaultColor == -1) ||
                (lossColor == -1) || (logsTextColor == -1) || (profitColor == -1)) {
            padding = DisplayUtils.dpToPx(16);
            margin = DisplayUtils.dpToPx(8);
            width = DisplayUtils.dpToPx(110);

            paint.setAntiAlias(true);

            normalColor = resources.getColor(R.color.market_watch_normal);
            profitColor = resources.getColor(R.color.trade_blue);
            lossColor = resources.getColor(R.color.market_watch);
            logsTextColor = resources.getColor(R.color.logs_text_color);
            defaultColor = normalColor;

            paint.setTypeface(TypefaceCache.getTypeface(2, getContext()));
            // The path is a right triangle with 16 dp legs along the top and left edges, filling
            // the view's top-left corner.
            int triangleSize = (int) DisplayUtils.dpToPx(16);

            trianglePath.setFillType(Path.FillType.EVEN_ODD);
            trianglePath.moveTo(0, 0);
            trianglePath.lineTo(triangleSize, 0);
            trianglePath.lineTo(0, triangleSize);
            trianglePath.lineTo(0, 0);
            trianglePath.close();
        }

        try {
            scaledDensity = resources.getDisplayMetrics().scaledDensity;
            // Text sizes are scaled like sp units: a scaledDensity of 2.0 gives 52, 36 and 26 px.
            textSizeLarge = scaledDensity * 26;
            textSizeMedium = scaledDensity * 18;
            textSizeSmall = scaledDensity * 13;
        } catch (NullPointerException e) {
            textSizeLarge = 0;
            textSizeMedium = 0;
            textSizeSmall = 0;
            scaledDensity = 0;
        }
    }

    public BaseSelectedView(Context context) {
        super(context);
        setupUI(context);
    }

    public BaseSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public BaseSelectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUI(context);
    }

    /**
     * While a redraw is pending, further calls are dropped, so many updates before one frame cause
     * a single invalidate.
     */
    public void requestRedraw() {
        if (redrawPending)
            return;
        redrawPending = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        redrawPending = false;

        // When a terminal exists, the tag must hold a non-null SelectedRecord, because its symbol
        // and id are read below.
        SelectedRecord selectedRecord = (SelectedRecord)getTag();
        Terminal terminalSelected = Terminal.getInstance();

        super.onDraw(canvas);

        if (terminalSelected != null) {
            // If the profit data cannot be read, another frame is requested. redrawPending was
            // cleared above, so this call does invalidate.
            if (!terminalSelected.tradeGetProfit(this.info, selectedRecord.symbol))
                requestRedraw();
            tradable = terminalSelected.selectedIsTradable(selectedRecord.id);
        } else
            tradable = true;

        if (info.valid && (info.positions > 0 || info.orders > 0)) {
            // The sign of the profit picks the colour: 12.5 uses profitColor, -3.5 uses lossColor,
            // and exactly 0 uses normalColor.
            if (info.profit > 0)
                paint.setColor(profitColor);
            else
            if (info.profit < 0)
                paint.setColor(lossColor);
            else
                paint.setColor(normalColor);

            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setAntiAlias(true);
            canvas.drawPath(trianglePath, paint);
        }

        // The paint is static and shared, so its colour is reset to stop this triangle colour from
        // leaking into other views' drawing.
        paint.setColor(defaultColor);
    }
}
