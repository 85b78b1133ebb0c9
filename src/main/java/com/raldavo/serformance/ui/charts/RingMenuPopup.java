/*
 * Shows a round popup menu that spins into place, hit-tests touches by angle and distance from its
 * center, and reports the chosen slice's view id to a listener. The popup owns one RingMenuView,
 * built in the constructor. That view lays out icon items for indicators, cross and objects,
 * followed by nine chart period labels, each at an equal share of the circle. Drawing and
 * hit-testing both depend on the same rotation value, which the spin animation lowers on each
 * frame. The show method sets a static flag that onDismiss clears. Lifting a finger anywhere
 * closes the popup.
 */
package com.raldavo.serformance.ui.charts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.ChartColorInfo;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;

import java.util.ArrayList;

public class RingMenuPopup extends PopupWindow implements PopupWindow.OnDismissListener {

    /**
     * Receives the view id of the slice where the touch both started and ended.
     */
    interface MenuItemListener {
        void onItemSelected(int id);
    }

    /**
     * Static, so it is shared by every instance: show sets it to true, and onDismiss sets it back
     * to false for whichever popup closes.
     */
    private static boolean menuShowing = false;

    private Activity activity;
    /**
     * Read by the inner view on touch-up; when it is null, a selection is ignored but the popup
     * still closes.
     */
    MenuItemListener listener;

    static boolean isMenuShowing() {
        return menuShowing;
    }

    public RingMenuPopup(Activity activity) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        listener = null;
        setFocusable(true);
        setOutsideTouchable(true);
        setContentView(new RingMenuView(activity));
        // Style 0 turns off the window's enter and exit animations, so the only motion is the spin
        // the view runs itself.
        setAnimationStyle(0);
        // With a transparent window background, only what RingMenuView draws is visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Registers this class's own onDismiss, which resets the shared showing flag.
        setOnDismissListener(this);

        this.activity = activity;
    }

    public void setListener(MenuItemListener listener) {
        this.listener = listener;
    }

    public void show(Resources r, View anchor, float x, float y) {

        // Set before any other step, whatever kind of activity this popup holds.
        menuShowing = true;

        if (activity instanceof MetaTraderBaseActivity) {
            // Offset x,y by the ring radius, and move up by the anchor height
            x -= (r == null) ? 0 : DisplayUtils.dpToPxResources(120, r);
            // 120dp is half of the fixed 240dp view size from onMeasure and is also the outer edge
            // of the touch band in indexAt. When r is null, y moves up by the anchor height alone
            // and x is unchanged.
            y -= anchor.getHeight() + ((r == null) ? 0 : DisplayUtils.dpToPxResources(120, r));
            ((MetaTraderBaseActivity) activity).showPopupAt(this, anchor, (int) x, (int) y);
        }
        // The keyboard is hidden from the anchor's window even when the popup was not passed to
        // showPopupAt.
        InputMethodManager imm = (InputMethodManager) anchor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(anchor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onDismiss() {
        menuShowing = false;
    }


    /**
     * Draws the ring, runs the spin-in animation, and maps touches to item indexes. The slice
     * order in items drives both drawing and hit-testing.
     */
    private class RingMenuView extends View {

        private final Paint ringPaint;
        private final RectF ringBounds;
        private final Paint textPaint;
        private final Rect textBounds;
        private final ArrayList<RingMenuItem> items;
        private boolean darkTheme;
        /**
         * Subtracted from each slice's drawn angle and added in indexAt, so what is drawn and what
         * is hit stay aligned while the value changes.
         */
        private int rotation;
        /**
         * Number of animation steps still to run; integer division makes 360 / 32 equal 11.
         */
        private int animFrames;
        /**
         * Index of the slice under the finger from the touch-down, or -1 when there is none.
         */
        private int pressedIndex;
        /**
         * Stays -1 unless the terminal's value matches one of the nine period numbers, so in that
         * case no label is highlighted.
         */
        private int selectedId;
        private final Handler handler;
        private final Runnable spinner;

        public RingMenuView(Context context) {
            super(context);

            darkTheme = false;
            rotation = 0;
            animFrames = 360 / 32;
            pressedIndex = -1;
            selectedId = -1;

            // 180 - 11 * -8 = 268. The spinner takes 8 off on each of its 11 steps, so the ring
            // comes to rest at 180.
            rotation = 180 - animFrames * -8;

            ringPaint = new Paint();
            ringBounds = new RectF();
            textPaint = new Paint();
            final Typeface boldTf = TypefaceCache.getTypeface(1, context);
            textPaint.setTypeface(boldTf);
            textBounds = new Rect();
            ringPaint.setAntiAlias(true);

            darkTheme = false;
            TerminalHistory terminal = Terminal.getInstance();
            ChartColorInfo colors = (terminal == null) ? null : terminal.historyChartGetCurrentColors();
            // The dark icon set and colors are used only on non-tablet devices whose chart color
            // type is 1 or 3. Otherwise darkTheme stays false.
            if (colors != null && !DisplayUtils.isTablet()) {
                darkTheme = (colors.type == 1 || colors.type == 3);
            }

            items = new ArrayList<RingMenuItem>();
            Resources resources = getResources();

            // Without resources no icon items are added, leaving 9 period items, so each slice
            // spans 40 degrees instead of 30.
            if (resources != null) {
                if (darkTheme) {
                    items.add(new RingMenuItem(null, resources.getDrawable(R.drawable.ic_indicator_white), R.id.menu_indicators));
                    items.add(new RingMenuItem(null, resources.getDrawable(R.drawable.ic_cross_white), R.id.menu_cross));
                    items.add(new RingMenuItem(null, resources.getDrawable(R.drawable.ic_objects_white), R.id.menu_objects));
                } else {
                    items.add(new RingMenuItem(null, resources.getDrawable(R.drawable.ic_chart_indicator), R.id.menu_indicators));
                    items.add(new RingMenuItem(null, resources.getDrawable(R.drawable.ic_chart_cross), R.id.menu_cross));
                    items.add(new RingMenuItem(null, resources.getDrawable(R.drawable.ic_objects_normal), R.id.menu_objects));
                }
            }

            // Pre-define all menu items here

            items.add(new RingMenuItem(ValueFormatter.formatPeriod(1), null, R.id.submenu_period_m1));
            items.add(new RingMenuItem(ValueFormatter.formatPeriod(5), null, R.id.submenu_period_m5));
            items.add(new RingMenuItem(ValueFormatter.formatPeriod(15), null, R.id.submenu_period_m15));
            items.add(new RingMenuItem(ValueFormatter.formatPeriod(30), null, R.id.submenu_period_m30));
            items.add(new RingMenuItem(ValueFormatter.formatPeriod(60), null, R.id.submenu_period_h1));
            items.add(new RingMenuItem(ValueFormatter.formatPeriod(240), null, R.id.submenu_period_h4));
            items.add(new RingMenuItem(ValueFormatter.formatPeriod(1440), null, R.id.submenu_period_d1));
            items.add(new RingMenuItem(ValueFormatter.formatPeriod(10080), null, R.id.submenu_period_w1));
            items.add(new RingMenuItem(ValueFormatter.formatPeriod(43200), null, R.id.submenu_period_mn));

            // Determine what the selected ID is, so that we can draw their label in a different color

            if (terminal != null) {
                // The cases use the same numbers that were passed to formatPeriod above, so a
                // match picks out the label to draw in the selected color.
                int period = terminal.getSelectedIndex();
                switch (period) {
                    case 1:
                        selectedId = R.id.submenu_period_m1;
                        break;
                    case 5:
                        selectedId = R.id.submenu_period_m5;
                        break;
                    case 15:
                        selectedId = R.id.submenu_period_m15;
                        break;
                    case 30:
                        selectedId = R.id.submenu_period_m30;
                        break;
                    case 60:
                        selectedId = R.id.submenu_period_h1;
                        break;
                    case 240:
                        selectedId = R.id.submenu_period_h4;
                        break;
                    case 1440:
                        selectedId = R.id.submenu_period_d1;
                        break;
                    case 10080:
                        selectedId = R.id.submenu_period_w1;
                        break;
                    case 43200:
                        selectedId = R.id.submenu_period_mn;
                        break;
                }
            }

            handler = new Handler();
            spinner = new Runnable() {
                @Override
                public void run() {
                    // The redraw is requested before rotation changes, but it runs after this
                    // method returns, so each frame shows the new angle. The step with animFrames
                    // 1 posts nothing more, leaving rotation at 180.
                    invalidate();
                    rotation -= 8;
                    animFrames--;
                    if (animFrames > 0) {
                        handler.postDelayed(this, 16);
                    }
                }
            };
            handler.postDelayed(spinner, 16);
        }

        /**
         * Returns the slice index at a point in view coordinates, or -1 when the point lies
         * outside the ring band or there are no items.
         */
        private int indexAt(double x, double y) {

            // Get the distance from the center of the view
            double ox = x - (getWidth() / 2);
            double oy = y - (getHeight() / 2);
            double distance = Math.sqrt(ox * ox + oy * oy);

            // Ensure it's within the ring band

            Resources resources = getResources();
            if (resources == null) {
                return -1;
            } else if ((distance < DisplayUtils.dpToPxResources(70, resources)) || (distance > DisplayUtils.dpToPxResources(120, resources)) || items.size() == 0) {
                return -1;
            }

            // Get the arc that corresponds to the clicked location.

            int delta = (360 / items.size());
            // Adding one slice width to rotation offsets the slice boundaries to match the slice
            // start that onDraw uses for the pressed arc.
            int off = rotation + delta;

            int index;
            // atan2 + 90 puts 0 degrees at the top, running clockwise. For example, at rest with
            // 12 items a touch straight above the center gives (0 + 210) / 30 = 7, and 7 % 12 = 7,
            // the item drawn centered at 15 degrees.
            int angle = ((int) (Math.atan2(oy, ox) * 180.0 / Math.PI + 90) + off) / delta % items.size();
            // Java's % keeps the sign of the dividend, so a negative sum is wrapped back into the
            // range 0 to size - 1.
            if (angle < 0) {
                index = angle + items.size();
            } else {
                index = angle;
            }

            return index;
        }

        @Override
        protected void onDraw(Canvas canvas) {

            TerminalHistory terminal = Terminal.getInstance();
            Resources resources = getResources();
            // When there is no terminal, nothing is drawn at all, not even the ring.
            if (resources == null || terminal == null) return;

            int ringColor = resources.getColor(darkTheme ? R.color.ring_menu_background_dark : R.color.ring_menu_background);
            int ringPressedColor = resources.getColor(darkTheme ? R.color.ring_menu_background_pressed_dark : R.color.ring_menu_background_pressed);
            final int ringMenuItemColor = resources.getColor(darkTheme ? R.color.ring_menu_item_default_dark : R.color.ring_menu_item_default);
            final int ringMenuSelectedColor = resources.getColor(darkTheme ? R.color.ring_menu_item_selected_dark : R.color.ring_menu_item_selected);

            int thickness = (int) DisplayUtils.dpToPxResources(50, resources);

            // With 12 items at rest this is 15 + 180 = 195, which places item i at 30 * i - 195
            // degrees, so item 7 sits at 15 degrees.
            int offset = 180 / items.size() + rotation;

            // Insetting by half the stroke keeps the whole 50dp stroke inside the view.
            ringBounds.set(thickness / 2, thickness / 2, getWidth() - (thickness / 2), getHeight() - (thickness / 2));

            // Draw the full ring or the pie-like arc depending on whether there is any active element (pressed)

            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(ringColor);
            ringPaint.setStrokeWidth(thickness);

            if (pressedIndex >= 0) {
                float degree = 360.0f / items.size();
                // Android arc angles start at 3 o'clock. For item 7 of 12 at rest, this is 210 -
                // 180 - 90 - 30 = -90, so the 30-degree highlight runs from the top to 30 degrees
                // clockwise, the same slice that indexAt maps to 7.
                float start = pressedIndex * degree - rotation - 90.0f - (360 / items.size());
                canvas.drawOval(ringBounds, ringPaint);
                ringPaint.setColor(ringPressedColor);
                canvas.drawArc(ringBounds, start, degree, false, ringPaint);
            } else {
                canvas.drawOval(ringBounds, ringPaint);
            }

            // Draw the menu item text for text-based items, or the icons for the others

            final int height = (int) DisplayUtils.dpToPxResources(32, resources);

            textPaint.setTextSize(DisplayUtils.dpToPxResources(16, resources));

            for (int i = 0; i < items.size(); i++) {

                float degrees = (360.0f * i) / items.size() - offset;

                RingMenuItem item = items.get(i);
                if (item == null || item.label == null) {
                    // This is an icon item, so draw it at the ring location
                    if (item != null && item.icon != null) {
                        // Subtracting 90 turns the top-based slice angle into the canvas's 3
                        // o'clock-based angle. The 95dp radius is the middle of the 70 to 120dp
                        // band.
                        double angle = (degrees - 90.0f) * Math.PI / 180.0;
                        double arc = DisplayUtils.dpToPxResources(95, resources);
                        int iconOx = (int) (arc * Math.cos(angle)) + getWidth() / 2;
                        int iconOy = (int) (arc * Math.sin(angle)) + getHeight() / 2;
                        // Using height - height / 2 on the far side keeps the box exactly height
                        // pixels wide even when height is odd.
                        item.icon.setBounds(iconOx - height / 2, iconOy - height / 2, iconOx + height - height / 2, iconOy + height - height / 2);
                        item.icon.draw(canvas);
                    }
                } else {
                    final String label = item.label;
                    if (selectedId == item.id) {
                        textPaint.setColor(ringMenuSelectedColor);
                    } else {
                        textPaint.setColor(ringMenuItemColor);
                    }
                    canvas.save();

                    // Calculate the text bounds so that we can correctly center it on the x axis

                    canvas.rotate(degrees, getWidth() / 2, getHeight() / 2);
                    textPaint.getTextBounds(label, 0, label.length(), textBounds);
                    // The canvas is rotated so the label can be drawn as if at the top. The
                    // baseline sits at half of the 50dp band plus the text height, which roughly
                    // centers the text vertically within the ring.
                    int oy = (int) (DisplayUtils.dpToPxResources(50, resources) + textBounds.bottom - textBounds.top) / 2;
                    int ox = (getWidth() - (textBounds.right - textBounds.left)) / 2;
                    canvas.drawText(label, ox, oy, textPaint);
                    canvas.restore();
                }
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The square taken from the smaller spec size is used only when resources are null.
            // Otherwise it is replaced by a fixed 240dp.
            int size = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            // Make a squared view

            if (size >= heightSize) {
                size = heightSize;
            }

            // Set a fixed size
            Resources resources = getResources();
            if (resources != null) {
                size = (int) DisplayUtils.dpToPxResources(240, resources);
            }
            setMeasuredDimension(size, size);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // ACTION_MOVE is not handled, so the highlight stays on the slice from the touch-down
            // while the finger drags.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Record the finger-down index
                    pressedIndex = indexAt(event.getX(), event.getY());
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    {
                        // Only send the item if the up is on the same item as the initial touch
                        int pi = indexAt(event.getX(), event.getY());
                        // pi >= 0 rules out touches outside the band, and the equality check
                        // requires the finger to lift on the slice where it went down.
                        if (listener != null && pressedIndex == pi && pi >= 0 && pi < items.size()) {
                            RingMenuItem item = items.get(pressedIndex);
                            if (item != null) {
                                listener.onItemSelected(item.id);
                            }
                        }

                        pressedIndex = -1;
                        // Any lift closes the popup, whether or not an item was chosen.
                        RingMenuPopup.this.dismiss();
                    }
                    break;
                // A cancel clears the highlight but leaves the popup open.
                case MotionEvent.ACTION_CANCEL:
                    pressedIndex = -1;
                    invalidate();
                    break;
            }
            // Returning true for every event, including the first touch-down, keeps the rest of
            // the gesture coming to this view.
            return true;
        }
    }

    /**
     * Holds either a text label or an icon; onDraw treats an item with a null label as an icon
     * item.
     */
    private static class RingMenuItem {

        final String label;
        final Drawable icon;
        final int id;

        public RingMenuItem(String label, Drawable icon, int id) {
            this.label = label;
            this.icon = icon;
            this.id = id;
        }
    }
}
