/*
 * Builds and runs a popup card that shows one TradeRecord and its action buttons. showPosition or
 * showOrder stores the record and fills the inflated layout: header text, two columns of
 * title/value rows, button visibility, and then column widths. showAsDropDown places the popup,
 * flips it below the anchor when there is not enough room above, and subscribes to terminal events
 * with code 1000. Each event re-reads the record through refreshValues. Dismissal unsubscribes,
 * and a button click forwards the ticket to a weakly held TradeActionListener.
 */
package com.raldavo.serformance.ui.trade.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.CardDrawable;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.SymbolInfo;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.ui.trade.TradeFragment;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import unnamed.MathUtil;

/**
 * Serves as its own touch interceptor, terminal event listener, dismiss listener and click
 * listener for every bound button, so all callbacks work on the same trade and isOrder state.
 */
public class TradeDetailsPopup extends PopupWindow implements View.OnTouchListener,
        TerminalEventListener, PopupWindow.OnDismissListener, View.OnClickListener {

    /**
     * Paints a small cosine-shaped bump that the popup uses as its pointer mark: a filled hump in
     * the primary color, then an anti-aliased outline in the secondary color. The curve is drawn
     * in pixel columns from the canvas origin, with width set by the table length and not by the
     * bounds.
     */
    public static class CurveDrawable extends Drawable {

        /**
         * Height of the bump in pixels, from 5 density units; with density 2 this is 10.
         */
        private final static float amplitude = DisplayUtils.getDensity() * 5;
        /**
         * Number of pixel columns the bump spans; with density 2 this is 36.
         */
        private final static float sampleSize = DisplayUtils.getDensity() * 18;
        /**
         * Angle step so that one full cosine period fits the sample count; for 36 samples it is
         * about 0.1745 radians.
         */
        private final static float angleStep = (float) ((2 * Math.PI) / sampleSize);

        /**
         * Shared by all instances and built once, because it depends only on display density.
         */
        private final static float[] waveTable = new float[(int) sampleSize];

        static {
            // Each entry is amplitude/2 × (cos(-π + step·i) + 1), which rises from 0 at i=0 to
            // amplitude at the midpoint and falls back. With amplitude 10 and 36 samples, entry 18
            // is 10 and entry 9 is 5. The loop stops before the last index, so that entry keeps
            // the array default of 0.
            for (int i = 0; i < waveTable.length - 1; i++) {
                waveTable[i] = (float) (amplitude / 2 * (Math.cos(-Math.PI + angleStep * i) + 1));
            }
        }

        private final Paint paint = new Paint();
        private final int primaryColor;
        private final int secondaryColor;
        private final int side;

        public CurveDrawable(int side, int primaryColor, int secondaryColor) {
            this.side = side;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
        }

        @Override
        public void draw(Canvas canvas) {
            // Only the height of the bounds is used, and only for the TOP variant, to measure the
            // curve up from the bottom edge.
            Rect bounds = getBounds();
            paint.setColor(primaryColor);
            paint.setStrokeWidth(DisplayUtils.getDensity());
            // For BOTTOM the hump hangs down from y=0. Each line joins column i to its mirror
            // column at the mirror's height, and the stacked chords fill the area between the top
            // edge and the curve.
            if (side == Gravity.BOTTOM) {
                for (int i = 0; i < waveTable.length; i++) {
                    canvas.drawLine(i, waveTable[i], waveTable.length - 1 - i, waveTable[
                            waveTable.length - 1 - i], paint);
                }
            }
            else {
                // Same fill, flipped vertically so that the hump rises from the bottom edge of the
                // bounds.
                for (int i = 0; i < waveTable.length; i++) {
                    canvas.drawLine(i, bounds.height() - waveTable[i], waveTable.length - 1 - i,
                            bounds.height() - waveTable[waveTable.length - 1 - i], paint);
                }
            }

            // Second pass traces the outline by joining each sample to the next one. It draws over
            // the filled edge, so a different secondary color gives a visible border.
            paint.setColor(secondaryColor);
            paint.setAntiAlias(true);
            if (side == Gravity.BOTTOM) {
                for (int i = 1; i < waveTable.length; i++) {
                    canvas.drawLine(i - 1, waveTable[i - 1], i, waveTable[i], paint);
                }
            }
            else {
                for (int i = 1; i < waveTable.length; i++) {
                    canvas.drawLine(i - 1, bounds.height() - waveTable[i - 1], i, bounds.height() -
                            waveTable[i], paint);
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the bump's pixels are painted and the rest of
            // the bounds stays clear.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * These colors are static, so every popup instance shares them, and each construction with
     * resources overwrites them for all instances.
     */
    private static int growthColor = Color.GREEN;
    private static int fallingColor = Color.RED;
    /**
     * Until a constructor has loaded resources, this and redColor stay at int 0. Any text colored
     * with them in that state is fully transparent.
     */
    private static int blueColor;
    private static int redColor;
    private static int defaultColor = Color.BLACK;
    /**
     * One-character string built from a code point. It replaces values that format to zero and
     * missing open times.
     */
    protected final static String dashText = new String(Character.toChars(8212));

    /**
     * Set by showOrder or showPosition. It selects whether refreshValues updates the record in
     * place or re-fetches it by ticket. It also hides the action panel and several rows.
     */
    private boolean isOrder = false;

    private TradeRecord trade;
    /**
     * Held weakly so the popup does not keep the listener alive. Clicks are ignored once the
     * listener has been collected.
     */
    private WeakReference<TradeFragment.TradeActionListener> listenerRef;

    private TextView profitView = null;
    private TextView priceCloseView = null;
    private ImageView indicatorView = null;
    private TextView percentageView = null;
    /**
     * Used only for the percentage figure. It always uses '.' as the separator and two decimals,
     * so 0.4545 becomes "0.45".
     */
    private DecimalFormat formatter;

    /**
     * These row value views are captured while filling so that refreshValues can rewrite their
     * text on each terminal event without rebuilding the rows.
     */
    private TextView stopLossView = null;
    private TextView takeProfitView = null;
    private TextView swapView = null;
    private TextView expirationView = null;
    private TextView openPriceView = null;

    // Максимальная ширина строки информации
    private int maxInfoWidth = -1;

    // Расстояние между столбцами
    private static final int spacing = (int) DisplayUtils.dpToPx(8);

    /**
     * Must be an Activity, because measureTextWidth casts it to one.
     */
    private Context context = null;

    public TradeDetailsPopup(final Context context,
            TradeFragment.TradeActionListener actionListener) {
        super(context);
        this.context = context;
        listenerRef = new WeakReference<>(actionListener);

        // If inflation yields null, the constructor returns before the formatter, listeners and
        // background are set up.
        View view = View.inflate(context, R.layout.fragment_trade_details,
                null);
        if (view == null) {
            return;
        }

        // A copy of the default locale's symbols, with the decimal separator forced to '.'
        // whatever the locale's separator is.
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
        dfs.setDecimalSeparator('.');
        formatter = new DecimalFormat("0.00", dfs);

        setContentView(view);
        setTouchInterceptor(this);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.Animations_PopDownMenu_Center);
        // Both modes are set to WRAP_CONTENT, which PopupWindow uses in place of the explicit
        // width and height below. The popup therefore sizes itself to the measured content.
        setWindowLayoutMode(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        setHeight(1);
        setWidth(1);
        setOnDismissListener(this);

        Resources res = context.getResources();
        // Without resources, the popup keeps the framework's default background and the static
        // colors keep their previous values.
        if (res != null) {
            setBackgroundDrawable(
                    new CardDrawable(res,
                            Color.TRANSPARENT, DisplayUtils.dpToPx(4), DisplayUtils.dpToPx(10),
                            DisplayUtils.dpToPx(10))
            );

            growthColor = res.getColor(R.color.value_growth);
            fallingColor = res.getColor(R.color.value_falling);
            blueColor = res.getColor(R.color.trade_blue);
            redColor = res.getColor(R.color.trade_red);
        }
    }

    /**
     * Adds a row whose value uses the default black text color.
     */
    private TextView addInfoLine(ViewGroup parent, LayoutInflater inflater, String title, CharSequence value) {
        return addInfoRow(parent, inflater, title, value, defaultColor);
    }

    /**
     * Inflates one title/value row into parent, widens parent when this row is the widest so far,
     * and returns the value view so callers can update it later. It returns null and adds nothing
     * if any argument is null.
     */
    private TextView addInfoRow(ViewGroup parent, LayoutInflater inflater, String title, CharSequence value, int color) {
        if (parent == null || inflater == null || title == null || value == null) {
            return null;
        }

        View row = inflater.inflate(R.layout.record_trade_info_line, parent, false);
        TextView titleView = row.findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        }
        // A missing title view measures as -1, which slightly reduces the width computed below.
        int titleWidth = measureTextWidth(titleView, title);

        TextView valueView = row.findViewById(R.id.value);
        if (valueView != null) {
            valueView.setTextColor(color);
            // An empty value hides the value view but still adds the row, so the title alone is
            // shown.
            if (TextUtils.isEmpty(value)) {
                valueView.setVisibility(View.GONE);
            }
            else {
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(value);
            }
        }
        int valueWidth = measureTextWidth(valueView, value.toString());

        // Example: title 60 px, value 40 px and spacing 16 px (8 dp at density 2) give a row width
        // of 116.
        int width = titleWidth + valueWidth + spacing;
        // The parent is given fixed LinearLayout params only when this row beats the previous
        // maximum, so a column never shrinks while rows are added.
        if (maxInfoWidth < width) {
            maxInfoWidth = width;
            parent.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        parent.addView(row);

        return valueView;
    }

    /**
     * Attaches this popup as the click handler for the button with the given id. Missing views are
     * skipped silently.
     */
    private void bindButton(int id) {
        View view = getContentView();
        if (view == null) {
            return;
        }
        View button = view.findViewById(id);
        if (button == null) {
            return;
        }
        button.setOnClickListener(this);
    }

    /**
     * Gives each pointer mark a fresh CurveDrawable, with fill and outline in one color.
     */
    private void tintMarks(Resources resources) {
        if (resources == null) {
            return;
        }

        View view = getContentView();
        if (view == null) {
            return;
        }

        int primaryColor = resources.getColor(R.color.dialog_blue_bar);
        int secondaryColor = resources.getColor(android.R.color.white);

        View bottomMarkView = view.findViewById(R.id.bottom_mark);
        if (bottomMarkView != null) {
            // The bottom mark is white when isOrder is set and uses the blue bar color otherwise.
            // The top mark below is always white.
            if (isOrder) {
                Drawable d = new CurveDrawable(Gravity.BOTTOM, secondaryColor, secondaryColor);
                bottomMarkView.setBackgroundDrawable(d);
            }
            else {
                Drawable d = new CurveDrawable(Gravity.BOTTOM, primaryColor, primaryColor);
                bottomMarkView.setBackgroundDrawable(d);
            }
        }
        View topMarkView = view.findViewById(R.id.top_mark);
        if (topMarkView != null) {
            Drawable d = new CurveDrawable(Gravity.TOP, secondaryColor, secondaryColor);
            topMarkView.setBackgroundDrawable(d);
        }
    }

    /**
     * Returns the dash string when MathUtil.round of the value at the given digit count is exactly
     * 0.0. Otherwise it returns ValueFormatter's price text with that many digits.
     */
    private String formatValue(double value, int digits) {
        if (MathUtil.round(value, digits) == 0.0d) {
            return dashText;
        }
        else {
            return ValueFormatter.formatPrice(value, digits, 0);
        }
    }

    /**
     * Fills the layout for the position view of the current trade. It rebuilds both info columns,
     * sets button visibility, then refreshes the live values, tints the marks, measures the view
     * and sizes the columns, in that order.
     */
    private void fillPosition() {
        final Terminal terminal = Terminal.getInstance();
        boolean isEmpty = false;
        View root = getContentView();
        Context context = root == null ? null : root.getContext();
        Resources resources = context == null ? null : context.getResources();
        ViewGroup infoLeft = root == null ? null : (ViewGroup) root.findViewById(R.id.info_left);
        ViewGroup infoRight = root == null ? null : (ViewGroup) root.findViewById(R.id.info_right);

        // Nothing is filled unless the content view, the trade and the resources are all present.
        if (root != null && trade != null && resources != null) {
            // тип сделки - позиция
            TextView tvSymbol = root.findViewById(R.id.symbol);
            if (tvSymbol != null) {
                // An empty comment marks the record as isEmpty. The header then shows the
                // upper-case type name, and the type, sl, tp, volume and taxes rows are left out.
                // The flag is set only when the symbol view exists.
                if (TextUtils.isEmpty(trade.comment)) {
                    isEmpty = true;
                    tvSymbol.setText(trade.getTypeName().toUpperCase());
                }
                else {
                    tvSymbol.setText(trade.comment);
                }
            }

            // Описание инструмента
            TextView tvDescription = (TextView) root
                    .findViewById(R.id.symbol_description);
            if (tvDescription != null && terminal != null) {
                // The lookup key is built from trade.comment and released after the lookup on both
                // branches.
                MQString mq_symbol = new MQString();
                mq_symbol.addString(trade.comment);
                SymbolInfo si = terminal.symbolsInfo(mq_symbol);
                // Unlike fillOrder, an empty description also hides the view here.
                if (si != null && !si.description.isEmpty()) {
                    tvDescription.setText(si.description);
                }
                else {
                    tvDescription.setVisibility(View.GONE);
                }
                mq_symbol.release();
            }

            // Цена открытия
            TextView tvPriceOpen = root.findViewById(R.id.price_open);
            if (tvPriceOpen != null) {
                // The open-price field shows trade.swap, with trade.direction as the digit count.
                // The same pairing is used for every price-like value in this class.
                tvPriceOpen.setText(formatValue(trade.swap, trade.direction));
            }

            LayoutInflater li = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (infoLeft != null) {
                infoLeft.removeAllViews();
                int color = defaultColor;
                // Type 0 colors the type row with blueColor and type 1 with redColor. Any other
                // type keeps the default black.
                switch (trade.type) {
                    case 0:
                        color = blueColor;
                        break;
                    case 1:
                        color = redColor;
                        break;
                }
                // время открытия
                addInfoLine(infoLeft, li, resources.getString(R.string.time_trade),
                        ValueFormatter.formatTime(trade.expiration));

                // Left column order: time from trade.expiration, type, sl from openPrice, tp from
                // closePrice, then the ticket.
                if (!isEmpty) {
                    // Тип
                    addInfoRow(infoLeft, li, resources.getString(R.string.type),
                            trade.getTypeName().toUpperCase(), color);
                }
                // sl
                if (!isEmpty) {
                    // The sl and tp view references are reassigned only when those rows are added.
                    stopLossView = addInfoLine(infoLeft, li, resources.getString(R.string.sl_trade),
                            formatValue(trade.openPrice, trade.direction));
                }

                // tp
                if (!isEmpty) {
                    takeProfitView = addInfoLine(infoLeft, li, resources.getString(R.string.tp_trade),
                            formatValue(trade.closePrice, trade.direction));
                }

                // Номер сделки
                addInfoLine(infoLeft, li, resources.getString(R.string.order),
                        String.valueOf(trade.ticket));
            }
            if (infoRight != null) {
                infoRight.removeAllViews();

                // When isOrder is set, the right column starts with a time row taken from
                // trade.closeTime.
                if (isOrder) {
                    addInfoLine(infoRight, li, resources.getString(R.string.time_trade),
                            ValueFormatter.formatTime(trade.closeTime));
                }
                // Right column: volume from trade.magic, swap from trade.margin, taxes from
                // trade.volume and commission from trade.profit. Swap and commission are always
                // shown.
                if (!isEmpty) {
                    // объем сделки
                    addInfoLine(infoRight, li, resources.getString(R.string.volume_trade),
                            ValueFormatter.formatVolume(trade.magic, false));
                }
                // swap
                swapView = addInfoLine(infoRight, li,
                        resources.getString(R.string.swap_trade),
                        formatValue(trade.margin, trade.direction));
                if (!isEmpty) {
                    // налоги
                    addInfoLine(infoRight, li, resources.getString(R.string.taxes_trade),
                            formatValue(trade.volume, trade.direction));
                }
                // коммиссия
                addInfoLine(infoRight, li,
                        resources.getString(R.string.commission_trade),
                        formatValue(trade.profit, trade.direction));
            }

            TextView tvComment = (TextView) root
                    .findViewById(R.id.comment);
            View commentRow = root.findViewById(R.id.comment_row);
            // The comment row shows trade.symbol and is hidden when that is empty.
            if (TextUtils.isEmpty(trade.symbol) && commentRow != null) {
                commentRow.setVisibility(View.GONE);
            } else {
                if (tvComment != null && commentRow != null) {
                    tvComment.setText(trade.symbol);
                    commentRow.setVisibility(View.VISIBLE);
                }
            }
            // These views are not part of the rebuilt rows. They are looked up here so
            // refreshValues can write the live profit, close value and percentage into them.
            percentageView = root.findViewById(R.id.percentage);
            indicatorView = root.findViewById(R.id.indicator);

            profitView = root.findViewById(R.id.profit);
            priceCloseView = root.findViewById(R.id.price_close);

            // Every button is bound, whether it is visible or not. The visibility rules below
            // decide which ones the user can reach.
            bindButton(R.id.button_copy);
            bindButton(R.id.button_close);
            bindButton(R.id.button_close_by);
            bindButton(R.id.button_modify);
            bindButton(R.id.button_delete);

            // With isOrder set, position_info is hidden for an isEmpty record. In both cases
            // order_info is hidden.
            if (isOrder) {
                setViewVisibility(R.id.position_info, isEmpty ? View.GONE : View.VISIBLE);
                setViewVisibility(R.id.order_info, View.GONE);
            } else {
                setViewVisibility(R.id.order_info, View.GONE);
                setViewVisibility(R.id.position_info, View.VISIBLE);
            }
            setViewVisibility(R.id.action_panel, isOrder ? View.GONE : View.VISIBLE);
            // Trading permission is checked only once, at fill time. A later change in permission
            // does not update the buttons until the next fill.
            boolean tradeAllowed = terminal != null && terminal.tradeAllowed(); // есть разрешение на торговлю
            // Скрываем кнопки действий
            setViewVisibility(R.id.button_modify, (tradeAllowed && !isOrder ? View.VISIBLE : View.GONE));
            setViewVisibility(R.id.button_close, (tradeAllowed && !isOrder ? View.VISIBLE : View.GONE));
            setViewVisibility(R.id.button_copy, (tradeAllowed && !isOrder ? View.VISIBLE : View.GONE));
            // позиция может быть закрыта другой (встречной)
            if (terminal != null && terminal.tradeIsCloseByEnabled(trade.ticket)) {
                // Close-by needs the same permission and non-order state as the other buttons, and
                // also needs the terminal to report close-by as enabled for this ticket.
                setViewVisibility(R.id.button_close_by, (tradeAllowed && !isOrder ? View.VISIBLE : View.GONE));
            }
            else {
                setViewVisibility(R.id.button_close_by, View.GONE);
            }
            // Delete is used only in the order view, so it is always hidden here.
            setViewVisibility(R.id.button_delete, View.GONE);
            // May replace trade with a fresh copy, or dismiss the popup if the terminal no longer
            // returns the ticket. tintMarks still runs after that.
            refreshValues();
            tintMarks(resources);
            // An unbounded measure gives every child a measured width, which equalizeColumns reads
            // from the action panel buttons.
            root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            // Выравниваем ширину колонок
            ViewGroup panel = root.findViewById(R.id.action_panel);
            equalizeColumns(panel, infoLeft, infoRight);
        }
    }


    /**
     * Sets the visibility of the view with the given id and does nothing if the content view or
     * the target view is missing.
     */
    private void setViewVisibility(int id, int visibility) {
        View root = getContentView();
        if (root == null) {
            return;
        }
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Returns the right edge of the text's tight bounds in pixels (left offset plus width), or -1
     * when the view or the string is null.
     */
    private int measureTextWidth(TextView textView, String value) {
        // The cast throws ClassCastException if the popup was built with a context that is not an
        // Activity.
        Activity activity = (Activity) this.context;
        if (textView == null || value == null || activity == null) {
            return -1;
        }

        Paint paint = textView.getPaint();
        Rect textBounds = new Rect();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        paint.getTextBounds(value, 0, value.length(), textBounds);
        return textBounds.width() + textBounds.left;
    }

    /**
     * Re-reads the trade from the terminal and rewrites every live value view. Callers are the
     * fill methods and every terminal event. It dismisses the popup when a non-order trade can no
     * longer be obtained.
     */
    private void refreshValues() {
        TerminalTrade terminal = Terminal.getInstance();
        if (terminal == null) {
            return;
        }
        if (trade != null) {
            // With isOrder set, the existing record object is passed to tradeUpdate. Otherwise the
            // field is replaced by whatever tradeGet returns for the ticket, which may be null.
            if (isOrder) {
                terminal.tradeUpdate(trade);
            } else {
                trade = terminal.tradeGet(trade.ticket);
            }
            if (trade != null) {
                if (profitView != null) {
                    // Profit text comes from trade.currentPrice. Values below zero get redColor,
                    // and zero or above get blueColor.
                    profitView.setText(ValueFormatter.formatProfit(trade.currentPrice));

                    if (trade.currentPrice < 0) {
                        profitView.setTextColor(redColor);
                    } else {
                        profitView.setTextColor(blueColor);
                    }
                }
                if (priceCloseView != null) {
                    priceCloseView.setText(ValueFormatter.formatPrice(trade.commission,
                            trade.direction, 0));
                }
                // The percentage is commission relative to swap. For example, 1.1050 against
                // 1.1000 gives (1.004545 − 1) × 100 ≈ 0.45. A zero swap does not throw: double
                // division gives Infinity, which shows as growth, or NaN when both are zero, which
                // hides the figure.
                updatePercentage(true,
                        (trade.commission / trade.swap - 1) * 100);

                if (stopLossView != null) {
                    stopLossView.setText(formatValue(trade.openPrice, trade.direction));
                }
                if (takeProfitView != null) {
                    takeProfitView.setText(formatValue(trade.closePrice, trade.direction));
                }
                // Only the expiration view created by fillOrder is set here, and only when the
                // comment is non-empty. An openTime of 0 shows the dash.
                if (expirationView != null && !TextUtils.isEmpty(trade.comment)) {
                    if (trade.openTime != 0) {
                        expirationView.setText(trade.formatOpenTime());
                    } else {
                        expirationView.setText(dashText);
                    }
                }
                if (openPriceView != null) {
                    openPriceView.setText(formatValue(trade.swap, trade.direction));
                }
                if (swapView != null) {
                    swapView.setText(formatValue(trade.margin, trade.direction));
                }
            } else if (!isOrder) {
                // The position has disappeared from the terminal, so the popup closes instead of
                // showing stale values.
                dismiss();
            }
        } else if (!isOrder) {
            dismiss();
        }
    }

    /**
     * Shows the signed percentage with a growth or falling icon and color. Zero, or enabled set to
     * false, hides the icon and clears the text.
     */
    private void updatePercentage(boolean enabled, double value) {
        if (percentageView == null || indicatorView == null) {
            return;
        }

        if (enabled) {
            // A negative value keeps its minus sign from the formatter, so -1.234 becomes
            // "-1.23%".
            String percentage = formatter.format(value) + "%";
            if (value > 0) {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.setImageResource(R.drawable.ic_growth);

                percentageView.setTextColor(growthColor);
                percentageView.setText(percentage);
            } else if (value < 0) {
                indicatorView.setVisibility(View.VISIBLE);
                indicatorView.setImageResource(R.drawable.ic_falling);

                percentageView.setTextColor(fallingColor);
                percentageView.setText(percentage);
            } else {
                indicatorView.setVisibility(View.GONE);
                percentageView.setText(null);
            }
        } else {
            indicatorView.setVisibility(View.GONE);
            percentageView.setText(null);
        }
    }

    /**
     * Widens both info columns to half the width of the action panel's visible buttons when that
     * is wider than the widest info row. This keeps the columns lined up with the buttons.
     */
    private void equalizeColumns(final ViewGroup menu, final ViewGroup infoLeft, final ViewGroup infoRight) {
        View root = getContentView();
        if (root == null) {
            return;
        }
        if (menu == null || infoLeft == null || infoRight == null) {
            return;
        }
        final View scrolled = root.findViewById(R.id.content_center);
        if (scrolled == null) {
            return;
        }

        // Выравниваем ширину колонок
        int menuWidth = 0;
        // Only visible buttons count, each with one spacing step added. The measured widths come
        // from the root.measure call made just before.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                menuWidth += child.getMeasuredWidth() + spacing;
            }
        }

        // Example: three visible 100 px buttons with 16 px spacing sum to 348. Half is 174, and
        // after 12 px padding on each side of content_center the column width is 150.
        int columnWidth = (menuWidth / 2) - scrolled.getPaddingRight() - scrolled.getPaddingLeft();
        // When no wider value is needed, the columns keep the width that addInfoRow gave them.
        // Both columns share one params object, so their widths stay equal.
        if (columnWidth > maxInfoWidth) {
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                    columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT
            );
            infoLeft.setLayoutParams(params);
            infoRight.setLayoutParams(params);
        }
    }

    /**
     * Position 1 shows the top mark and hides the bottom one. Any other value does the reverse.
     */
    public void setMarkPosition(int position) {
        View root = getContentView();
        View bottomMark = root == null ? null : root.findViewById(R.id.bottom_mark);
        View topMark = root == null ? null : root.findViewById(R.id.top_mark);
        switch (position) {
            case 1:
                if (topMark != null) {
                    topMark.setVisibility(View.VISIBLE);
                }
                if (bottomMark != null) {
                    bottomMark.setVisibility(View.GONE);
                }
                break;
            default:
                if (topMark != null) {
                    topMark.setVisibility(View.GONE);
                }
                if (bottomMark != null) {
                    bottomMark.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Sets the record and mode, then fills the order layout. It should be called before
     * showAsDropDown so the content is measured with its rows.
     */
    public void showOrder(TradeRecord order, boolean isOrder) {
        this.trade = order;
        this.isOrder = isOrder;
        fillOrder();
    }

    /**
     * Same as showOrder, but fills the position layout.
     */
    public void showPosition(TradeRecord trade, boolean isOrder) {
        this.trade = trade;
        this.isOrder = isOrder;
        fillPosition();
    }

    /**
     * Fills the layout for the order view. It follows the same steps as fillPosition but uses
     * order_info, different rows, and only the modify and delete buttons.
     */
    public void fillOrder() {
        final Terminal terminal = Terminal.getInstance();
        boolean isEmpty = false;
        View root = getContentView();
        Context context = root == null ? null : root.getContext();
        Resources resources = context == null ? null : context.getResources();
        ViewGroup infoLeft = root == null ? null : (ViewGroup) root.findViewById(R.id.info_left);
        ViewGroup infoRight = root == null ? null : (ViewGroup) root.findViewById(R.id.info_right);

        if (root != null && trade != null && resources != null) {
            // Выставленный ордер
            TextView tvSymbol = root.findViewById(R.id.symbol);
            if (tvSymbol != null) {
                if (TextUtils.isEmpty(trade.comment)) {
                    isEmpty = true;
                    tvSymbol.setText(trade.getTypeName().toUpperCase());
                }
                else {
                    tvSymbol.setText(trade.comment);
                }
            }

            // Описание инструмента
            TextView tvDescription = (TextView) root
                    .findViewById(R.id.symbol_description);
            if (tvDescription != null && terminal != null) {
                MQString mq_symbol = new MQString();
                mq_symbol.addString(trade.comment);
                SymbolInfo si = terminal.symbolsInfo(mq_symbol);
                // Any non-null symbol info sets the description, even an empty one. Only a failed
                // lookup hides the view.
                if (si != null) {
                    tvDescription.setText(si.description);
                }
                else {
                    tvDescription.setVisibility(View.GONE);
                }
                mq_symbol.release();
            }

            // Цена открытия
            TextView tvPriceOpen = (TextView) root
                    .findViewById(R.id.order_price_open);
            // Kept so refreshValues keeps the order's open price current.
            openPriceView = tvPriceOpen;
            if (tvPriceOpen != null) {
                tvPriceOpen
                        .setText(formatValue(trade.swap, trade.direction));
            }

            TextView tvVolume = (TextView) root
                    .findViewById(R.id.order_volume);
            if (tvVolume != null) {
                // Volume from trade.magic, formatted with the flag set to true, unlike the
                // position view's false.
                tvVolume.setText(ValueFormatter
                        .formatVolume(trade.magic, true));
            }

            LayoutInflater li = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (infoLeft != null) {
                infoLeft.removeAllViews();

                int color = defaultColor;
                // Types 2 and 4 get blueColor and types 3 and 5 get redColor. Any other type keeps
                // black.
                switch (trade.type) {
                    case 2:
                    case 4:
                        color = blueColor;
                        break;
                    case 3:
                    case 5:
                        color = redColor;
                        break;
                }

                // Left column: time from trade.expiration, type (unless isEmpty), then the
                // expiration row. The expiration view is captured so refreshValues can update its
                // text.
                addInfoLine(infoLeft, li,
                        resources.getString(R.string.time_trade),
                        ValueFormatter.formatTime(trade.expiration));
                // Тип
                if (!isEmpty) {
                    addInfoRow(infoLeft, li, resources.getString(R.string.type),
                            trade.getTypeName().toUpperCase(), color);
                }
                // Время экспирации
                expirationView = addInfoLine(infoLeft, li,
                        context.getString(R.string.expiration),
                        (trade.openTime == 0 ? dashText : trade.formatOpenTime()));
            }
            if (infoRight != null) {
                infoRight.removeAllViews();

                // номер ордера
                addInfoLine(infoRight, li, "ID", String.valueOf(trade.ticket));

                // The sl and tp rows go into the right column after the ticket, unlike the
                // position layout, and are skipped for isEmpty records.
                if (!isEmpty) {
                    // sl
                    stopLossView = addInfoLine(infoRight, li, resources.getString(R.string.sl_trade),
                            formatValue(trade.openPrice, trade.direction));
                    // tp
                    takeProfitView = addInfoLine(infoRight, li,
                            resources.getString(R.string.tp_trade),
                            formatValue(trade.closePrice, trade.direction));
                }
            }
            percentageView = root.findViewById(R.id.percentage);
            indicatorView = root.findViewById(R.id.indicator);
            // In this layout the close-value text from refreshValues is written into the profit
            // view.
            priceCloseView = root.findViewById(R.id.profit);

            bindButton(R.id.button_copy);
            bindButton(R.id.button_close);
            bindButton(R.id.button_close_by);
            bindButton(R.id.button_modify);
            bindButton(R.id.button_delete);

            // Order view: order_info is shown and position_info hidden, regardless of isOrder.
            setViewVisibility(R.id.order_info, View.VISIBLE);
            setViewVisibility(R.id.position_info, View.GONE);
            setViewVisibility(R.id.action_panel, isOrder ? View.GONE : View.VISIBLE);
            boolean tradeAllowed = terminal != null && terminal.tradeAllowed(); // есть разрешение на торговлю
            // Close, close-by and copy are always hidden for orders. Modify and delete depend on
            // trading permission and on isOrder not being set.
            setViewVisibility(R.id.button_close, View.GONE);
            setViewVisibility(R.id.button_close_by, View.GONE);
            setViewVisibility(R.id.button_copy, View.GONE);

            setViewVisibility(R.id.button_modify, (tradeAllowed && !isOrder ? View.VISIBLE : View.GONE));
            setViewVisibility(R.id.button_delete, (tradeAllowed && !isOrder ? View.VISIBLE : View.GONE));

            refreshValues();
            tintMarks(resources);
            root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            // Выравниваем ширину колонок
            ViewGroup panel = root.findViewById(R.id.action_panel);
            equalizeColumns(panel, infoLeft, infoRight);
        }
    }

    /**
     * Event code and payload are ignored, and every delivered event triggers a full value refresh.
     */
    @Override
    public void onEvent(int code, int param, Object event) {
        refreshValues();
    }

    /**
     * Passes the current ticket to the listener for the clicked button and then dismisses. If the
     * listener reference is missing or collected, it returns without dismissing.
     */
    @Override
    public void onClick(View view) {
        if (view == null || listenerRef == null) {
            return;
        }
        TradeFragment.TradeActionListener listener = listenerRef.get();
        if (listener == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.button_modify:
                if (trade != null) {
                    listener.modifyTrade(trade.ticket);
                }
                break;
            case R.id.button_copy:
                if (trade != null) {
                    listener.newOrderFromTrade(trade.ticket);
                }
                break;
            case R.id.button_delete:
                // Delete is forwarded only for types above 1, and close and close-by only for
                // types 0 and 1 or below. Other combinations do nothing and still dismiss.
                if (trade != null && trade.type > 1) {
                    listener.deleteTrade(trade.ticket);
                }
                break;
            case R.id.button_close:
                if (trade != null && trade.type <= 1) {
                    listener.closeTrade(trade.ticket);
                }
                break;
            case R.id.button_close_by:
                if (trade != null && trade.type <= 1) {
                    listener.closeTradeBy(trade.ticket);
                }
                break;
        }
        // Reached after any button, including unknown ids or a null trade.
        dismiss();
    }

    /**
     * Matches the subscribe in showAsDropDown, so the popup stops receiving refreshes once closed.
     */
    @Override
    public void onDismiss() {
        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal == null) {
            return;
        }
        // Отписываемся от событий терминала
        terminal.unsubscribe((short) 1000, this);
    }

    /**
     * Installed as the touch interceptor, so it sees touches before the popup content does.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch outside the window closes the popup and is consumed. All other touches return
        // false and reach the popup as usual.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
            return true;
        }
        return false;
    }

    /*
     * @see android.widget.PopupWindow#showAsDropDown(android.view.View, int,
     * int)
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        // The anchor must be non-null, because its location and height are read first.
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // The anchor's bottom edge in window coordinates, which is the room available above the
        // anchor's bottom.
        int measuredHeight = location[1] + anchor.getMeasuredHeight();
        // A negative yoff asks for the popup to sit above. If that needs more room than is
        // available, the popup is moved just over the anchor's top and the top mark is shown.
        // Example: anchor top 100, height 50, yoff -400 → 150 < 400 → yoff becomes -50. Otherwise
        // the marks keep their current visibility.
        if (yoff < 0 && measuredHeight < Math.abs(yoff)) {
            yoff = -anchor.getMeasuredHeight();
            setMarkPosition(1);
        }
        // The soft keyboard is hidden after the window is shown, using the anchor's window token.
        super.showAsDropDown(anchor, xoff, yoff);
        Context context = anchor.getContext();
        if (context != null) {
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(anchor.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // The subscription is made only while the popup is shown, and onDismiss removes it.
        TerminalPublisher terminal = Terminal.getInstance();
        if (terminal == null) {
            return;
        }
        // Подписываемся на события терминала
        terminal.subscribe((short) 1000, this);
    }
}
