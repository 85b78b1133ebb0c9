/*
 * Custom-drawn list row for a TradeRecord supplied through setTag, which resets the row, builds
 * four InfoRow entries and collapses it to a fixed height. onDraw paints a background with a
 * colored bar 4 * scaledDensity px wide, then a header line, a right-aligned value and a footer,
 * and, when expanded, the info rows below the collapsed area. Records that are not pending use
 * drawSideBar and drawCollapsedLayout; pending ones use drawProfitBar and drawExpandedLayout.
 * Sizes, colors and one TextPaint are static and shared by every instance, so each draw helper
 * sets its own color, typeface and size before drawing. toggle animates the height through run on
 * a Handler, while expand and collapse jump straight to the target.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeRecord;

import unnamed.MathUtil;
import unnamed.TradeLevels;

public class TradeRecordView extends View implements Runnable {

    protected static ColorStateList backgroundColors;

    /**
     * Static values filled once by initResources; collapsedHeight starting at -1 marks them as not
     * yet loaded.
     */
    protected static float scaledDensity, textLeft, margin, topPadding, bottomPadding, lineSpacing, collapsedHeight = -1;
    /**
     * Shared by all instances and all draw calls, so it carries whatever settings the last caller
     * left on it.
     */
    protected static final TextPaint paint = new TextPaint();
    /**
     * Created on the thread that constructs the view, so run executes on that thread's looper.
     */
    private final Handler handler = new Handler();
    protected static final String placeholder = new String(Character.toChars(0x2014));
    protected static final String separator = new String(Character.toChars(0x2192));
    /**
     * Set by drawCapitalizedLabel and reused by drawLabel, so the capitalized header part must be
     * drawn before the type label.
     */
    protected float baselineY;

    protected static int blueColor, redColor, sellColor, buyColor, indicatorRedColor,
            indicatorGreenColor, messagesTextColor, grayColor, selectedColor;
    protected boolean expanded = false;

    /**
     * The area below the collapsed row whose height run uses as its expanded target; built in
     * onMeasure and cleared by setTag.
     */
    private RectF bounds = null;

    /**
     * Starts empty, so a draw before any record is tagged produces no rows.
     */
    private InfoRow[] infoRows = new InfoRow[0];
    /**
     * The date-and-symbol line for row 0, built once per record and cleared in setTag.
     */
    private String cachedFirstLine;

    static {
        paint.setAntiAlias(true);
    }

    public TradeRecordView(Context context) {
        super(context);
        initResources();
    }

    public TradeRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    public TradeRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
    }

    /**
     * Height of the info block in 13-size text: a top margin plus the first line's ascent, then
     * one full line (spacing + descent - ascent) for each row beyond two, then a bottom margin.
     * Example: with 4 rows it is lineSpacing - ascent + 2 * (lineSpacing + descent - ascent) +
     * lineSpacing.
     */
    private float getHeightCompact() {
        paint.setTextSize(13 * scaledDensity);
        paint.setTypeface(TypefaceCache.getTypeface(0, getContext()));

        // top margin + first line
        float result = lineSpacing - paint.ascent();
        // info lines
        result += (lineSpacing + paint.descent() - paint.ascent()) * (getInfoLinesCount() - 2);
        // bottom margin
        result += lineSpacing;

        return result;
    }

    private void initResources() {
        // Only the first constructed instance loads resources; later ones reuse the static values.
        // Example with scaledDensity 2: collapsedHeight 96, margin and textLeft 28, topPadding 12,
        // bottomPadding 20, lineSpacing 10.
        if (collapsedHeight == -1) {
            Resources r = getResources();

            scaledDensity = r.getDisplayMetrics().scaledDensity;
            textLeft = 14 * scaledDensity;
            lineSpacing = 5 * scaledDensity;
            scaledDensity = r.getDisplayMetrics().scaledDensity;
            collapsedHeight = 48 * scaledDensity;
            margin = 14 * scaledDensity;
            topPadding = 6 * scaledDensity;
            bottomPadding = 10 * scaledDensity;
            lineSpacing = 5 * scaledDensity;
            backgroundColors = r.getColorStateList(R.color.list_item_background);
            blueColor = r.getColor(R.color.trade_blue);
            redColor = r.getColor(R.color.trade_red);
            sellColor = r.getColor(R.color.trade_red);
            buyColor = r.getColor(R.color.trade_green);
            indicatorRedColor = r.getColor(R.color.indicator_red);
            indicatorGreenColor = r.getColor(R.color.indicator_green);
            messagesTextColor = r.getColor(R.color.messages_text_color);
            grayColor = r.getColor(R.color.trade_gray);
            selectedColor = r.getColor(R.color.trade_record_selected);

            paint.setAntiAlias(true);
        }
    }

    /**
     * Draws a label on the first line at the passed offset for passed canvas using passed color.
     *
     * @param text   Text to draw.
     * @param x      Offset X of the start point.
     * @param color  Color used to draw text.
     * @param canvas Canvas to draw in.
     * @return Width of passed string.
     */
    protected float drawLabel(String text, float x, int color, Canvas canvas) {
        if (text == null || canvas == null)
            return 0;

        paint.setColor(color);
        paint.setTypeface(TypefaceCache.getTypeface(2, getContext()));
        paint.setTextSize(16 * scaledDensity);
        // Drawn on the baseline stored by drawCapitalizedLabel, shifted right by x, which callers
        // pass as the width of the header drawn before it.
        canvas.drawText(text, margin + x, baselineY, paint);

        return paint.measureText(text);
    }

    protected void drawBackground(Canvas canvas) {
        // Draws general background
        canvas.drawColor(backgroundColors.getColorForState(getDrawableState(),
                backgroundColors.getDefaultColor()));

        // The tag must be a TradeRecord or null; any other object fails this cast.
        TradeRecord tr = (TradeRecord) getTag();
        if (tr == null) {
            return;
        }

        // Non-pending records get the stop-loss/take-profit side bar, pending ones get the profit
        // bar.
        if (!tr.isPending()) {
            drawSideBar(canvas, tr);
        } else {
            drawProfitBar(canvas, tr);
        }
    }

    protected void drawInfoRows(Canvas canvas) {
        // Row 0 gets its text at draw time because ellipsizing it needs the measured width.
        if (infoRows.length != 0 && infoRows[0].getLeftTitle() == null) {
            infoRows[0].setLeft(getInfoFirstLine(), "");
        }

        paint.setTypeface(TypefaceCache.getTypeface(0, getContext()));
        paint.setColor(grayColor);
        paint.setTextSize(13 * scaledDensity);
        // Rows start below the collapsed area: the first baseline is collapsedHeight minus the
        // ascent of 13-size text.
        float baseY = collapsedHeight - paint.ascent();
        for (InfoRow row : infoRows) {
            // Null rows are skipped and do not advance the baseline.
            if (row != null) {
                if (row.getLeftTitle() != null)
                    canvas.drawText(
                            row.getLeftTitle(),
                            margin,
                            baseY,
                            paint);

                if (row.getLeftValue() != null) {
                    // The left value ends half a margin left of center and the right title starts
                    // half a margin right of center, which splits the row into two columns at the
                    // middle.
                    float x = paint.measureText(row.getLeftValue());
                    canvas.drawText(row.getLeftValue(), getMeasuredWidth() / 2 - x - margin / 2.0F, baseY, paint);
                }

                if (row.getRightTitle() != null) {
                    canvas.drawText(
                            row.getRightTitle(),
                            getMeasuredWidth() / 2 + margin / 2.0F,
                            baseY,
                            paint);
                }

                if (row.getRightValue() != null) {
                    canvas.drawText(
                            row.getRightValue(),
                            getMeasuredWidth() - paint.measureText(row.getRightValue()) - margin,
                            baseY,
                            paint);
                }
                baseY += lineSpacing + paint.descent() - paint.ascent();
            }
        }
    }

    protected void drawExpandedLayout(Canvas canvas, TradeRecord tr) {
        // Draws comment
        StringBuilder sb = new StringBuilder();
        // The header is tr.comment plus ", ", with its first letter capitalized; its returned
        // width places the type label right after it.
        sb.append(tr.comment).append(", ");
        float right = 0;
        right += drawCapitalizedLabel(sb.toString(), canvas);
        // Draws type name
        sb.setLength(0);
        sb.append(tr.getTypeName()).append(" ");

        int color;
        // Types 0, 2 and 4 are blue and 1, 3 and 5 red; types above 5 draw no label, and any other
        // value, such as a negative type, draws in gray.
        switch (tr.type) {
            case 0:
            case 2:
            case 4:
                color = blueColor;
                break;
            case 1:
            case 3:
            case 5:
                color = redColor;
                break;
            default:
                color = grayColor;
        }

        if (tr.type <= 5) {
            drawLabel(sb.toString(), right, color, canvas);
        }

        // Draws commission
        drawRightValue(ValueFormatter.formatPrice(tr.commission, tr.direction), getTextColor(), canvas);

        // Draws footer line
        String swap = ValueFormatter.formatPrice(tr.swap, tr.direction);
        // The footer shows the volume formatted from tr.magic, then " at " and tr.swap formatted
        // as a price.
        sb.setLength(0);
        ValueFormatter.appendVolume(sb, tr.magic, true);
        sb.append(" at ").append(swap);
        drawFooterText(sb.toString(), canvas);

        // Info rows are drawn only when expanded; the view's current height decides how much of
        // them is visible.
        if (expanded) {
            drawInfoRows(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    protected void drawProfitBar(Canvas canvas, TradeRecord tr) {
        // enterPoint is the threshold: 10 by default and 100 for direction 3 or 5.
        double enterPoint = 10;

        // Types outside 2 to 5 keep 1000 as their profit, which is then scaled like the others.
        double profit = 1000;

        switch (tr.direction) {
            case 3:
            case 5:
                enterPoint = 100;
                break;
        }
        // Types 2 and 5 take commission minus swap; types 3 and 4 take swap minus commission.
        switch (tr.type) {
            case 2:
            case 5:
                profit = tr.commission - tr.swap;
                break;
            case 3:
            case 4:
                profit = tr.swap - tr.commission;
                break;
        }

        final double factor = MathUtil.getPointsFactor(tr.direction);
        // Scaled by the points factor for the direction and rounded to 0 digits.
        profit = MathUtil.round(profit * factor, 0);

        // Example with enterPoint 10: a scaled profit of -3 or 0 draws a red bar, 7 draws a green
        // one, and 15 draws nothing, so the background shows through.
        if (profit <= 0) {
            paint.setColor(indicatorRedColor);
            canvas.drawRect(0, 0, 4 * scaledDensity, canvas.getHeight(), paint);
        } else if (profit <= enterPoint) {
            paint.setColor(indicatorGreenColor);
            canvas.drawRect(0, 0, 4 * scaledDensity, canvas.getHeight(), paint);
        }
    }

    protected void drawCollapsedLayout(Canvas canvas, TradeRecord tr) {
        // Draws comment
        StringBuilder sb = new StringBuilder();
        sb.append(tr.comment).append(", ");
        float right = 0;
        right += drawCapitalizedLabel(sb.toString(), canvas);
        // Draws type name
        sb.setLength(0);
        sb.append(tr.getTypeName()).append(" ");
        // The volume from tr.magic is appended to the type name here, whereas the expanded layout
        // puts it in the footer.
        ValueFormatter.appendVolume(sb, tr.magic, true);

        int color;
        switch (tr.type) {
            case 0:
            case 2:
            case 4:
                color = blueColor;
                break;
            case 1:
            case 3:
            case 5:
                color = redColor;
                break;
            default:
                color = grayColor;
        }

        if (tr.type <= 5) {
            drawLabel(sb.toString(), right, color, canvas);
        }

        // Draws price
        int priceColor = tr.currentPrice >= 0 ? blueColor : redColor;
        // The current price is blue for zero or above and red below zero.
        drawRightText(ValueFormatter.formatProfit(tr.currentPrice), priceColor, canvas);

        // Draws footer line
        String swap = ValueFormatter.formatNumber(tr.swap, tr.direction, 0);
        String commission = ValueFormatter.formatNumber(tr.commission, tr.direction, 0);
        sb.setLength(0);
        // The footer reads swap, separator, commission, with both numbers formatted for
        // tr.direction with 0 extra digits.
        sb.append(swap).append(" ").append(separator).append(" ").append(commission);
        drawFooterText(sb.toString(), canvas);

        if (expanded) {
            drawInfoRows(canvas);
        }
    }

    protected void drawSideBar(Canvas canvas, TradeRecord tr) {
        // Uses the same thresholds as drawProfitBar.
        double enterPoint = 10;

        switch (tr.direction) {
            case 3:
            case 5:
                enterPoint = 100;
                break;
        }

        double stopLoss = TradeLevels.getStopLossDistance(tr);
        double takeProfit = TradeLevels.getTakeProfitDistance(tr);
        int color = 0;

        // Example with enterPoint 10: stop-loss 5 and take-profit 8 gives sellColor because the
        // stop-loss is nearer; 50 and 8 gives buyColor; both 0, or both above 10, leave color 0, a
        // fully transparent bar.
        if (stopLoss > 0 || takeProfit > 0) {
            if (stopLoss <= enterPoint && takeProfit <= enterPoint)
                color = (stopLoss < takeProfit) ? sellColor : buyColor;
            else if (stopLoss <= enterPoint)
                color = sellColor;
            else if (takeProfit <= enterPoint)
                color = buyColor;
        }

        paint.setColor(color);
        canvas.drawRect(0, 0, 4 * scaledDensity, canvas.getHeight(), paint);
    }

    protected String getInfoFirstLine() {
        TradeRecord tr = (TradeRecord) getTag();

        // Cached after the first build; the text is ellipsized to the width between the two
        // margins using the shared paint as it stands at call time.
        if (TextUtils.isEmpty(this.cachedFirstLine)) {
            StringBuilder line = new StringBuilder(ValueFormatter.formatDateTime(tr.expiration));
            // The symbol is appended only when non-empty, giving "date, symbol".
            if (!TextUtils.isEmpty(tr.symbol))
                line.append(", ").append(tr.symbol);
            this.cachedFirstLine = TextUtils.ellipsize(
                    line, paint, getMeasuredWidth() - margin * 2,
                    TextUtils.TruncateAt.END).toString();
        }

        return this.cachedFirstLine;
    }

    /**
     * Returns count of info rows of the current trading record.
     *
     * @return Info rows count.
     */
    protected int getInfoLinesCount() {
        if (infoRows == null) {
            return 0;
        }
        return infoRows.length;
    }

    protected int getTextColor() {
        return grayColor;
    }

    protected void drawRightText(String text, int color, Canvas canvas) {
        if (text == null) {
            return;
        }

        paint.setColor(color);
        paint.setTextSize(16 * scaledDensity);
        paint.setTypeface(TypefaceCache.getTypeface(3, getContext()));
        float right = paint.measureText(text);
        // The baseline centers the text's ascent-to-descent box within the collapsed height.
        // Example: collapsedHeight 96, ascent -30 and descent 8 give (96 - 38) / 2 + 30 = 59.
        canvas.drawText(
                text,
                getMeasuredWidth() - right - margin,
                (collapsedHeight - (paint.descent() - paint.ascent())) / 2 - paint.ascent(),
                paint);
    }

    protected void drawFooterText(String text, Canvas canvas) {
        if (text != null && canvas != null) {
            paint.setColor(grayColor);
            paint.setTypeface(TypefaceCache.getTypeface(3, getContext()));
            paint.setTextSize(16 * scaledDensity);

            // The footer baseline sits bottomPadding above the bottom of the collapsed area,
            // starting at textLeft.
            canvas.drawText(text, textLeft, collapsedHeight - bottomPadding, paint);
        }
    }

    protected void drawRightValue(String text, int color, Canvas canvas) {
        paint.setColor(color);
        paint.setTextSize(16 * scaledDensity);
        paint.setTypeface(TypefaceCache.getTypeface(3, getContext()));
        float right = paint.measureText(text);
        // Uses the same right-aligned, vertically centered placement as drawRightText.
        canvas.drawText(
                text,
                getMeasuredWidth() - right - margin,
                (collapsedHeight - (paint.descent() - paint.ascent())) / 2 - paint.ascent(),
                paint);
    }

    /**
     * Draws capitalized message on the first line for passed canvas.
     *
     * @param text  Text to draw.
     * @param canvas Canvas to draw in.
     * @return Width of passed string.
     */
    protected float drawCapitalizedLabel(String text, Canvas canvas) {
        if (text == null || canvas == null)
            return 0;

        paint.setColor(messagesTextColor);
        paint.setTypeface(TypefaceCache.getTypeface(3, getContext()));
        paint.setTextSize(16 * scaledDensity);
        // Stores the shared header baseline, topPadding below the top plus the ascent, which
        // drawLabel later reuses.
        this.baselineY = topPadding - paint.ascent();
        // Only the first character is upper-cased, so the text needs at least one character.
        canvas.drawText(text.substring(0, 1).toUpperCase() + text.substring(1), margin, baselineY, paint);

        return paint.measureText(text);
    }

    public void collapse() {
        expanded = false;
        // Jumps straight to the collapsed height without animating.
        setHeight((int) collapsedHeight);
    }

    public void expand() {
        expanded = true;
        // Expanded height is the collapsed height plus the info block, one line spacing and a
        // margin, which is the same target that run animates toward.
        setHeight((int) (collapsedHeight + getHeightCompact() + lineSpacing + margin));
    }

    public void toggle() {
        expanded = !expanded;
        // The flag flips first, then run starts after 25 ms and steps the height toward the new
        // state.
        handler.postDelayed(this, 25);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TradeRecord tr = (TradeRecord) getTag();
        if (tr == null) {
            return;
        }

        drawBackground(canvas);

        // Same pending split as the bar chosen in drawBackground.
        if (!tr.isPending()) {
            drawCollapsedLayout(canvas, tr);
        } else {
            drawExpandedLayout(canvas, tr);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // bounds is built on the first measure after a new tag, from the measured width and the
        // info-block height; run depends on it.
        if (bounds == null) {
            bounds = new RectF(margin, collapsedHeight, getMeasuredWidth() - margin,
                    collapsedHeight + getHeightCompact() + lineSpacing);
        }

        // Enforces the collapsed height as the minimum measured height.
        if (getMeasuredHeight() < collapsedHeight) {
            setMeasuredDimension(getMeasuredWidth(),
                    (int) collapsedHeight);
        }
    }

    @Override
    public void run() {
        boolean hasDone = false;

        ViewGroup.LayoutParams params = getLayoutParams();
        if (expanded) {
            // Each step grows the height by 50 * scaledDensity px, for example 100 px at
            // scaledDensity 2, until it is clamped at collapsedHeight + bounds height + margin.
            params.height += 50 * scaledDensity;
            if (params.height > collapsedHeight + bounds.height() + margin) {
                params.height = (int) (collapsedHeight + bounds.height() + margin);
                hasDone = true;
            }
        } else {
            // Already collapsed, so it stops without changing the layout or reposting.
            if (params.height == collapsedHeight) {
                return;
            }

            params.height -= 50 * scaledDensity;
            if (params.height < collapsedHeight) {
                params.height = (int) collapsedHeight;
                hasDone = true;
            }
        }
        setLayoutParams(params); // set changed params

        ViewParent parent = getParent();
        // The parent's height is set to match, so the containing view resizes together with the
        // row.
        if (parent != null && parent instanceof ViewGroup) {
            View parentViewGroup = (View) parent;
            ViewGroup.LayoutParams parentParams = parentViewGroup.getLayoutParams();
            if (parentParams != null) {
                parentParams.height = params.height;
                parentViewGroup.setLayoutParams(parentParams);
            }
        }
        // Reposts itself every 50 ms until the clamp is reached.
        if (!hasDone) {
            handler.postDelayed(this, 50);
        }
    }

    public void setHeight(int value) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Nothing changes until the view has layout params.
        if (params != null) {
            params.height = value;
            setLayoutParams(params);

            ViewParent parent = getParent();
            if (parent != null && parent instanceof ViewGroup) {
                View parentViewGroup = (View) parent;
                ViewGroup.LayoutParams parentParams = parentViewGroup.getLayoutParams();
                if (parentParams != null) {
                    parentParams.height = params.height;
                    parentViewGroup.setLayoutParams(parentParams);
                }
            }
        }
    }

    @Override
    public void setTag(Object tag) {
        // Work happens only for a different TradeRecord; setting the same object again, or any
        // non-record, just stores the tag.
        if (getTag() != tag) {
            if (tag != null && tag instanceof TradeRecord) {
                // A new record collapses the row and clears the cached first line, bounds and
                // expanded flag so they are rebuilt for it.
                setHeight((int) collapsedHeight);
                cachedFirstLine = null;
                bounds = null;
                expanded = false;

                TradeRecord tr = (TradeRecord) tag;
                // Four rows: row 0 is filled in drawInfoRows, and rows 1 to 3 carry the left and
                // right columns.
                infoRows = new InfoRow[4];

                infoRows[0] = new InfoRow();
                infoRows[1] = new InfoRow();
                // Prices that round to zero at the direction's precision show the placeholder.
                String openPrice = MathUtil.round(tr.openPrice, tr.direction) == 0
                        ? placeholder : ValueFormatter.formatNumber(tr.openPrice, tr.direction, 0);
                infoRows[1].setLeft("S/L:", openPrice);

                infoRows[2] = new InfoRow();
                String closePrice = MathUtil.round(tr.closePrice, tr.direction) == 0
                        ? placeholder : ValueFormatter.formatNumber(tr.closePrice, tr.direction, 0);
                infoRows[2].setLeft("T/P:", closePrice);

                infoRows[3] = new InfoRow();
                infoRows[3].setLeft("ID:", String.valueOf(tr.ticket));

                // Types 2 to 5 show price, date and time on the right, and an openTime of 0 shows
                // the placeholder; other types show swap, taxes and commission taken from
                // tr.margin, tr.volume and tr.profit with 2 digits.
                if (tr.type > 1 && tr.type < 6) {
                    infoRows[1].setRight(getContext().getString(R.string.price),
                            ValueFormatter.formatPrice(tr.swap, tr.direction));
                    infoRows[2].setRight(getContext().getString(R.string.date),
                            tr.openTime == 0 ? placeholder : ValueFormatter.formatDate(tr.openTime));
                    infoRows[3].setRight(getContext().getString(R.string.time),
                            tr.openTime == 0 ? placeholder : ValueFormatter.formatTime(tr.openTime, true));
                } else {
                    infoRows[1].setRight(getContext().getString(R.string.swap),
                            ValueFormatter.formatNumber(tr.margin, 2, 0));
                    infoRows[2].setRight(getContext().getString(R.string.taxes),
                            ValueFormatter.formatNumber(tr.volume, 2, 0));
                    infoRows[3].setRight(getContext().getString(R.string.commission),
                            ValueFormatter.formatNumber(tr.profit, 2, 0));
                }
            }
        }

        super.setTag(tag);
    }

    /**
     * Holds two title/value pairs, each optional; the getters return null for an unset side, and
     * drawInfoRows skips nulls.
     */
    protected static class InfoRow {
        private class InfoLine {
            final String title, value;

            public InfoLine(String title, String value) {
                this.title = title;
                this.value = value;
            }
        }

        private InfoLine left, right;

        public String getLeftTitle() {
            return left != null ? left.title : null;
        }

        public String getLeftValue() {
            return left != null ? left.value : null;
        }

        public String getRightTitle() {
            return right != null ? right.title : null;
        }

        public String getRightValue() {
            return right != null ? right.value : null;
        }

        public void setLeft(String title, String value) {
            left = new InfoLine(title, value);
        }

        public void setRight(String title, String value) {
            right = new InfoLine(title, value);
        }
    }


}
