/*
 * Draws a live chart of recent ticks: two price series at one sample per dp of width, a dashed
 * price grid, boxed latest-price labels, and optional stop-loss, take-profit and order-price level
 * lines taken from a trade. The tick buffers, their fill count, the symbol id, the paints and the
 * colors are static, so all instances share them. addRecord appends to or shifts the buffers, then
 * asks for a redraw limited to one per 100 ms through a handler. onSizeChanged sizes the buffers
 * to the width. onDraw chooses an offset so only the points that fit are shown, recomputes the
 * price range over them, and draws the grid, then the series and level lines. setCurrentSymbol
 * resets the collected points when the symbol changes.
 */
package com.raldavo.serformance.ui.trade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalSymbols;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.SymbolInfo;
import com.raldavo.serformance.types.TradeTransaction;

/** Chart for last ticks in market. */

public class TickChartView extends View
{
    /**
     * Loaded from resources in setupUI; being static, each construction overwrites them for every
     * instance.
     */
    private static int colorTakeProfit;
    private static int colorPrice;
    private static int colorLine;
    private static int colorText;
    private static int colorAsk;
    private static int colorBid;
    private static int colorStopLoss;

    /**
     * Shared drawing objects reused on every frame; their colors are switched before each shape is
     * drawn.
     */
    private static final Paint paint = new Paint();
    private static final Paint dashPaint = new Paint();
    private static final Path path = new Path();

    /**
     * Tick buffers and their fill count, shared by all instances; null until the first
     * onSizeChanged, and addRecord ignores ticks before then.
     */
    private static double[] askPrices = null, bidPrices = null;
    private static int pointCount = 0;
    /**
     * Symbol whose ticks fill the buffers; -1 before any symbol is set.
     */
    private static long symbolId = -1;
    /**
     * Pixel width of a price label box, set in onDraw; it reserves room on the right for grid
     * lines and limits the number of visible points.
     */
    private int labelWidth = 0;

    /**
     * Price range of the visible points, recomputed by updateRange on each draw.
     */
    private double minPrice, maxPrice;
    private float padding;

    private Rect textBounds = new Rect(),
        sampleTextBounds = new Rect();
    private RectF labelRect = new RectF(); 
    private String tradePriceLabel;
    private int precision = 1;
    private int formatMode = 0;
    private float cornerRadius = 0;
    /**
     * Price of one tick, taken from the latest record; grid steps are multiples of it.
     */
    private double tickSize = 10;
    private TradeTransaction trade = null;
    private Handler handler = null;
    private Runnable invalidateTask = null;
    /**
     * True while a delayed redraw is posted, so repeated requests do not queue more.
     */
    private boolean invalidatePending = false;
    private long lastInvalidateTime = 0;

    /**
     * Draws both series and then, if a trade is set, its non-zero stop-loss and take-profit levels
     * and, for shown orders, its price. A flat range returns early, because every y mapping
     * divides by the range.
     */
    private void drawPriceLines(
        Canvas canvas,
        int x, int y, 
        int width, int height,
        String askTextValue, 
        String bidTextValue,
        int offset)
    {
        if (maxPrice - minPrice == 0)
            return;

        paint.setColor(colorBid);
        drawSeries(canvas, x, y, width, height, askPrices, 
            askTextValue, offset);
        paint.setColor(colorAsk);
        drawSeries(canvas, x, y, width, height, bidPrices, 
            bidTextValue, offset);

        if (trade == null)
            return;

        if (trade.stopLoss != 0)
            drawLevelLine(canvas, x, y, width, height, trade.stopLoss, colorStopLoss, "SL");
        if (trade.takeProfit != 0)
            drawLevelLine(canvas, x, y, width, height, trade.takeProfit, colorTakeProfit, "TP");
        if (trade.price != 0 && isShownOrder(trade.command, trade.side))
            drawLevelLine(canvas, x, y, width, height, trade.price, colorPrice, tradePriceLabel);
    }

    /**
     * Maps a price p to y + height - (p - min) * height / range, so min lands at the bottom and
     * max at the top; with min 1.0, max 2.0 and height 100, p 1.25 sits 75 px below y. Sample i is
     * drawn at x + dp(i - offset). The method leaves paint set to the text color, so callers set
     * the series color before each call.
     */
    private void drawSeries(Canvas canvas, int x, int y, int width, int height, double[] prices, String priceAtEnd, 
        int offset)
    {
        final double totalPriceDelta = maxPrice - minPrice;

        if (totalPriceDelta == 0)
            return;
        
        // The y of the newest point, which anchors the connector line and the label box.
        float labelHotPointY = (float)(height - (prices[pointCount - 1] - minPrice) * height / 
            totalPriceDelta) + y;

        for (int i = offset; i + 1 < pointCount; ++i) {
            canvas.drawLine(DisplayUtils.dpToPx(i - offset) + x, y + (float)(height - (prices[i] - minPrice) * height / 
                totalPriceDelta), 
                x + DisplayUtils.dpToPx(i + 1 - offset), y + (float)(height - (prices[i + 1] - minPrice) * height / 
                totalPriceDelta),
                paint);
        }

        canvas.drawLine(
            DisplayUtils.dpToPx(pointCount - 1 - offset) + x, labelHotPointY,
            width - x - sampleTextBounds.width() - padding * 2, labelHotPointY, paint);

        // The box is as wide as the sample text plus padding on both sides, right-aligned at width
        // - x and vertically centered on the newest point.
        labelRect.set(width - x - sampleTextBounds.width() - padding * 2, 
            labelHotPointY - sampleTextBounds.height() / 2 - padding, 
            width - x,
            labelHotPointY + sampleTextBounds.height() - sampleTextBounds.height() / 2 + padding);
        canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, paint);
        paint.setColor(colorText);
        canvas.drawText(priceAtEnd, width - sampleTextBounds.width() - padding, 
            labelHotPointY + sampleTextBounds.height() - sampleTextBounds.height() / 2, paint);
    }
    
    /**
     * Uses the same price-to-y mapping to draw a line up to a boxed, formatted price. The short
     * name is drawn 16 dp from the left, just above the line, lifted by the font's bottom metric.
     */
    private void drawLevelLine(Canvas canvas, int x, int y, int width, int height, double price, int color,
        String labelText)
    {
        final double totalPriceDelta = maxPrice - minPrice;

        if (totalPriceDelta == 0)
            return;

        float labelHotPointY = (float)(height - (price - minPrice) * height / 
            totalPriceDelta) + y;

        labelRect.set(width - x - sampleTextBounds.width() - padding * 2, 
            labelHotPointY - sampleTextBounds.height() / 2 - padding, 
            width - x,
            labelHotPointY + sampleTextBounds.height() - sampleTextBounds.height() / 2 + padding);

        paint.setColor(color);
        canvas.drawLine(x, labelHotPointY, 
            x + width - sampleTextBounds.width() - padding * 2, labelHotPointY, paint);
        canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, paint);
        paint.setColor(colorText);
        String priceLabel = ValueFormatter.format(price, precision, formatMode);
        canvas.drawText(priceLabel, width - sampleTextBounds.width() - padding, 
            labelHotPointY + sampleTextBounds.height() - sampleTextBounds.height() / 2, paint);
        paint.setColor(colorPrice);
        if (labelText != null)
            canvas.drawText(labelText, DisplayUtils.dpToPx(16), 
                labelHotPointY - paint.getFontMetrics().bottom - DisplayUtils.dpToPx(0), paint);
    }

    /**
     * The step, in ticks, is the ticks per pixel rounded down to a multiple of 5, and at least 5.
     * Example: range 0.0100, tick 0.0001 and height 99 give 1 tick per pixel, so the step is 5
     * ticks, or 0.0005.
     */
    private void drawGrid(Canvas canvas, int x, int y, int width, int height)
    {
        final double totalPriceDelta = maxPrice - minPrice,
            expectedPriceDelta = totalPriceDelta / tickSize / (height + 1),
            priceToPixel = (double)(height - 1) / totalPriceDelta;
        double priceDelta = Math.max(5, (int)(expectedPriceDelta / 5) * 5) * tickSize,
            priceTicker;

        dashPaint.setColor(colorLine);
        paint.setColor(colorPrice);
        final int bottomY = y + height;
        // Y of the last drawn label, used to keep labels apart
        float lastLabelY = bottomY;
        // The first line sits one step above the minimum rounded down to a multiple of 5 ticks, so
        // every line falls on a whole multiple of 5 ticks.
        priceTicker = (int)(minPrice / tickSize / 5) * 5 * tickSize + priceDelta;
        for (; priceTicker < maxPrice; priceTicker += priceDelta) {
            // Rounds to the nearest pixel, measuring up from the bottom edge.
            final float pixelY = bottomY - 1 - (int)((priceTicker - minPrice) * priceToPixel + 0.5);

            if (pixelY <= y)
                break;
            // Lines closer than 32 dp to the last labelled one, or to the bottom edge at first,
            // are skipped so labels never overlap.
            if (lastLabelY - pixelY < DisplayUtils.dpToPx(32))
                continue;

            path.moveTo(x, pixelY);
            path.lineTo(width + x - labelWidth - DisplayUtils.dpToPx(8), pixelY);

            canvas.drawPath(path, dashPaint);
            // Rewinding clears the shared path for the next line while keeping its storage.
            path.rewind();

            String label = ValueFormatter.format(priceTicker, precision, formatMode);
            paint.getTextBounds(label, 0, label.length(), textBounds);
            canvas.drawText(label, width - textBounds.width() - padding,
                textBounds.height() + pixelY - textBounds.height() / 2, paint);
            lastLabelY = pixelY;
        }
    }

    /**
     * Only grows: an array already large enough is returned as is. A new array receives the
     * current samples from the start; if there are more samples than the new size, only the newest
     * newSize are kept.
     */
    private double[] resizeArray(int newSize, double oldData[])
    {
        if (oldData == null || newSize > oldData.length) {
            double[] newArray = new double[newSize];

            if (oldData != null) {
                if (pointCount > newSize) {
                    for (int i = 0; i < newSize; ++i)
                        newArray[i] = oldData[pointCount + i - newSize];
                }
                else {
                    for (int i = 0; i < pointCount; ++i)
                        newArray[i] = oldData[i];
                }
            }
            return newArray;
        }
        return oldData;
    }

    /**
     * True only for the two listed command codes combined with one of the four listed side codes;
     * it decides whether the trade price is drawn and included in the range.
     */
    private static boolean isShownOrder(int type, int state)
    {
        return (type == 67 || type == 71) && (
            state == 3 || state == 2 ||
            state == 5 || state == 4
        );
    }

    /**
     * Takes the min and max over both series from offset to the newest point, so the range follows
     * only the visible points. A shown trade price seeds the range, so its line always fits. Empty
     * buffers or a bad offset keep the old range.
     */
    private void updateRange(int offset)
    {
        if (askPrices == null || bidPrices == null || askPrices.length == 0 || bidPrices.length == 0 ||
            offset < 0 || offset >= pointCount)
            return;

        double localMin = askPrices[offset], localMax = localMin;

        if (trade != null && trade.price != 0 && isShownOrder(trade.command, trade.side))
            localMax = localMin = trade.price;

        for (int i = offset; i < pointCount; ++i) {
            localMax = Math.max(localMax, Math.max(askPrices[i], bidPrices[i]));
            localMin = Math.min(localMin, Math.min(askPrices[i], bidPrices[i]));
        }
        minPrice = localMin;
        maxPrice = localMax;
        // The label size depends on the newest price, so it is measured again after each range
        // update.
        measureSample();
    }

    /**
     * Configures the shared paints: 1 dp strokes, 12 sp text, and a dashed grid with 8 dp dashes
     * and 2 dp gaps. A missing resource stops loading at that point and leaves the later colors
     * unchanged. The handler has no explicit looper, so it posts to the constructing thread's
     * looper.
     */
    private void setupUI(Context context)
    {
        Resources r = context.getResources();

        if (r == null)
            return;

        paint.setAntiAlias(true);
        paint.setStrokeWidth(DisplayUtils.dpToPx(1));
        paint.setTypeface(Typeface.DEFAULT);

        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setPathEffect(new DashPathEffect(new float[] { 
            DisplayUtils.dpToPx(8), DisplayUtils.dpToPx(2)}, 0));
        dashPaint.setStrokeWidth(DisplayUtils.dpToPx(1));

        cornerRadius = DisplayUtils.dpToPx(1);
        padding = DisplayUtils.dpToPx(4);

        DisplayMetrics dm = r.getDisplayMetrics();

        if (dm != null)
            paint.setTextSize(12f * dm.scaledDensity);

        try {
            colorLine = r.getColor(R.color.tick_chart_line);
            colorAsk = r.getColor(R.color.tick_chart_ask);
            colorBid = r.getColor(R.color.tick_chart_bid);
            colorTakeProfit = r.getColor(R.color.tick_chart_tp);
            colorStopLoss = r.getColor(R.color.tick_chart_sl);
            colorText = r.getColor(android.R.color.white);
            colorPrice = r.getColor(R.color.tick_chart_price);
            tradePriceLabel = r.getString(R.string.price_trade);
        } catch (Resources.NotFoundException | NumberFormatException e) {}

        handler = new Handler();
        invalidateTask = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before invalidating, so the next request can schedule again.
                invalidatePending = false;
                invalidate();
            }
        };
    }

    /** Constructor.
     *
     * @param context Caller context.
     * @param attrs XML attributes.
     */
    public TickChartView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setupUI(context);
    }

    /** Constructor.
     *
     * @param context Caller context.
     * @param attrs XML attributes.
     * @param defStyle Style.
     */
    public TickChartView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setupUI(context);
    }

    /** Add record to the chart.
     *
     * @param r Record to draw.
     */
    public void addRecord(SelectedRecord r)
    {
        // Ticks are dropped until onSizeChanged has created the buffers. Each buffer takes one of
        // the record's prices at pointCount while there is room; once full, it shifts left by one,
        // dropping the oldest value, and writes at the end.
        if (bidPrices == null || askPrices == null || r == null)
            return;

        boolean added = false;

        tickSize = r.point;

        if (bidPrices.length > 0) {
            if (pointCount < bidPrices.length) {
                bidPrices[pointCount] = r.getAsk();
                added = true;
            }
            else {
                for (int i = 0; i + 1 < bidPrices.length; ++i)
                    bidPrices[i] = bidPrices[i + 1];
                bidPrices[bidPrices.length - 1] = r.getAsk();
            }
        }

        if (askPrices.length > 0) {
            if (pointCount < askPrices.length) {
                askPrices[pointCount] = r.getBid();
                added = true;
            }
            else {
                for (int i = 0; i + 1 < askPrices.length; ++i)
                    askPrices[i] = askPrices[i + 1];
                askPrices[askPrices.length - 1] = r.getBid();
            }
        }

        // The count grows only when a free slot was filled, so it never passes the buffer length
        // here.
        if (added)
            ++pointCount;

        invalidateThrottled();
    }

    /** Safe invalidate view with max 10Hz frequency. */
    public void invalidateThrottled()
    {
        // Draws at once if more than 100 ms have passed since the last draw; otherwise it posts
        // one redraw for that moment. Example: last draw at 1000, now 1040, so the redraw runs
        // after 60 ms.
        if (invalidatePending)
            return;

        long now = System.currentTimeMillis(),
            next = lastInvalidateTime + 100;

        if (now > next) {
            invalidate();
            lastInvalidateTime = now;
        }
        else {
            invalidatePending = true;
            handler.postDelayed(invalidateTask, Math.max(0, next - now));
        }
    }

    /**
     * Builds a placeholder of zeros the size of the widest label: one zero per integer digit of
     * the newest higher price, a space after every three, a dot, then precision zeros. Example:
     * 1234.5 with precision 2 gives "000 0.00". Its bounds size all label boxes.
     */
    void measureSample()
    {
        final StringBuilder sb = new StringBuilder();
        int maxPrice = pointCount > 0 ? (int)Math.max(
            askPrices[pointCount - 1],
            bidPrices[pointCount - 1]) : 0;

        if (maxPrice == 0)
            sb.append('0');
        for (int k = 0; maxPrice > 0; maxPrice /= 10) {
            sb.append('0');
            if (++k % 3 == 0)
                sb.append(' ');
        }
        sb.append('.');
        for (int i = 0; i < precision; ++i)
            sb.append('0');
        final String sample = sb.toString();
        paint.getTextBounds(sample, 0, sample.length(), sampleTextBounds);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (askPrices == null || bidPrices == null || askPrices.length == 0 || bidPrices.length == 0)
            return;
        
        if (pointCount > 0) {
            // Points that fit are (width - labelWidth) / 1 dp - 15, using the previous frame's
            // labelWidth. At density 2, a 400 px view gives width 368; with labelWidth 100, that
            // is 119 points, so 150 points give offset 31.
            final int rightPadding = (int)DisplayUtils.dpToPx(16),
                width = getWidth() - rightPadding,
                pointsLimit = (int)((width - labelWidth) / DisplayUtils.dpToPx(1) - 16 + 1),
                offset = Math.max(0, pointCount - pointsLimit);

            updateRange(offset);

            final String askTextValue =
                    ValueFormatter.format(askPrices[pointCount - 1], precision, formatMode);
            final String bidTextValue = 
                    ValueFormatter.format(bidPrices[pointCount - 1], precision, formatMode);
            // The bottom margin is one label box high, so labels at the range edges stay inside
            // the view.
            final int bottom = (int)(sampleTextBounds.height() + padding * 2),
                emRadius = (int)(sampleTextBounds.width() + padding * 2);
            int labelAtTop = bottom / 2;

            labelWidth = emRadius;

            // When the trade price tops the range, the top margin grows to fit the name drawn
            // above its line.
            if (trade != null && trade.price == maxPrice) {
                paint.getTextBounds(tradePriceLabel, 0, tradePriceLabel.length(), textBounds);
                labelAtTop = (int)Math.max(bottom / 2, textBounds.height() + paint.getFontMetrics().bottom + 
                    DisplayUtils.dpToPx(3));
            }
            drawGrid(canvas, 0, labelAtTop, getWidth() - rightPadding, getHeight() - bottom);
            drawPriceLines(canvas, 0, labelAtTop, width, getHeight() - 
                bottom / 2 - labelAtTop, 
                askTextValue, bidTextValue, offset);
        }
        // Stamped even with no points, so the throttle counts from any draw.
        lastInvalidateTime = System.currentTimeMillis();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // One slot per dp of width, rounded up; for example, 1080 px at density 3 gives 360 slots.
        final int wid = (int)Math.ceil(width / DisplayUtils.dpToPx(1));

        askPrices = resizeArray(wid, askPrices);
        bidPrices = resizeArray(wid, bidPrices);
        pointCount = Math.min(pointCount, width);
    }

    /** Set symbol for display data.<p>
     *
     * Precision is always updated; collected ticks are reset only when the symbol
     * differs from the current one.</p>
     *
     * @param id Symbol ID.
     */
    public void setCurrentSymbol(int id)
    {
        // Precision comes from the symbol info's calcMode. A new symbol zeroes the shared count
        // but keeps the buffers, so all instances restart.
        TerminalSymbols t = Terminal.getInstance();

        if (t != null) {
            SymbolInfo si = t.symbolsInfo(id);

            if (si != null)
                precision = si.calcMode; 
        }

        if (symbolId == id)
            return;

        symbolId = id;
        pointCount = 0;
        invalidate();
    }

    /** Assign trade params, to show corrective lines. */
    public void setTradeParams(TradeTransaction trade)
    {
        // A set trade also widens the range in updateRange, so the redraw can rescale the whole
        // chart.
        this.trade = trade;
        invalidate();
    }
}
