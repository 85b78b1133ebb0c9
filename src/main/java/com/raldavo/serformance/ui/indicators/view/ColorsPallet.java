/*
 * Draws a fixed palette of 60 colors as a grid of 10 rows by 6 columns of ovals and lets the user
 * pick one by tapping. The selected entry is marked with a check bitmap drawn over its oval.
 * setCurrentColor snaps any color to the nearest palette entry, stores it as the selection and
 * notifies a listener held only through a weak reference. onMeasure sizes the view so each oval
 * comes out round, and onDraw and onTouchEvent both split the measured size into the same 6 by 10
 * cells.
 */
package com.raldavo.serformance.ui.indicators.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;

import java.lang.ref.WeakReference;

public class ColorsPallet extends View {

    /**
     * Entry row * 6 + column gives the cell at that row and column.
     */
    private static final int[] palette = new int[] {
            -15329770, -18603, -486142, -2522624, -4559359, -6595839,
            -13619152, -38307, -49120, -2220533, -4646903, -6614266,
            -11842998, -42581, -454780, -2225035, -4650655, -6617776,
            -8750469, -4694785, -6938631, -8054050, -9562951, -10809445,
            -7303024, -9804801, -14078996, -14802722, -15198023, -15527269,
            -5723992, -11228161, -15954433, -16746531, -16751943, -16756325,
            -4210753, -11341575, -16718864, -16659754, -16075861, -16740971,
            -2829100, -11469130, -16648300, -16718199, -16721021, -13257617,
            -723724, -5702320, -8260095, -9315583, -10569984, -11691776,
            -197380, -1050543, -1839614, -3484671, -5656320, -7564287,
    };
    // Palette colors that need an outline to be visible on a light background
    private static final int[] lightColors = {
            0xFFF4F4F4,
            0xFFFCFCFC
    };
    private final Paint paint = new Paint();
    private Bitmap checkBitmap;
    private WeakReference<OnColorSelectedListener> listener;
    /**
     * Zero means nothing selected, since no palette entry is 0.
     */
    private int selectedColor = 0;

    private final RectF rect = new RectF();
    private int horizontalInset = 8;
    private int verticalInset = 2;

    public ColorsPallet(Context context, AttributeSet attrs) {
        super(context, attrs);

        initResources();
    }

    public ColorsPallet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initResources();
    }

    private void initResources() {
        Resources res = getResources();
        if (res == null) return;

        // Insets are converted from 8 and 2 dp to pixels; if resources are missing they keep 8 and
        // 2 pixels and no check bitmap is loaded.
        horizontalInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, res.getDisplayMetrics());
        verticalInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        checkBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_check_color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getMeasuredWidth() / 6, h = getMeasuredHeight() / 10;
        // Offsets that center the check bitmap within one cell.
        int bitmapLeft = checkBitmap == null ? 0 : (w - checkBitmap.getWidth()) / 2,
                bitmapTop = checkBitmap == null ? 0 : (h - checkBitmap.getHeight()) / 2;
        for (int i = 0, y = 0; i < 10; i++, y += h) {
            for (int j = 0, x = 0; j < 6; j++, x += w) {
                paint.setColor(palette[i * 6 + j]);

                rect.left = x + horizontalInset;
                rect.top = y + verticalInset;
                rect.right = x + w - horizontalInset;
                rect.bottom = y + h - verticalInset;
                canvas.drawOval(rect, paint);
                for (int color : lightColors) {
                    if (palette[i * 6 + j] == color) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(0xFFD7D7D7);
                        canvas.drawOval(rect, paint);
                        // The paint is shared, so its style goes back to FILL here or the
                        // following ovals would be drawn as outlines only.
                        paint.setStyle(Paint.Style.FILL);
                    }
                }
                if (selectedColor == palette[i * 6 + j] &&  checkBitmap != null) {
                    canvas.drawBitmap(checkBitmap, x + bitmapLeft, y + bitmapTop, paint);
                }
            }
        }
    }

    /**
     * The row height is made the cell width minus the horizontal insets plus the vertical ones, so
     * each oval is as tall as it is wide; with insets of 16 and 4 pixels and a width of 480, cells
     * are 80 wide, rows 56 tall, the view 560 tall and every oval 48 by 48. On tablets the same
     * rule runs from the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (DisplayUtils.isTablet()) {
            int size = View.MeasureSpec.getSize(heightMeasureSpec);
            int h = size / 10;
            int width = (h - 2 * verticalInset + 2 * horizontalInset) * 6;
            setMeasuredDimension(width, size);
        } else {
            int size = View.MeasureSpec.getSize(widthMeasureSpec);
            int w = size / 6;
            int height = (w - 2 * horizontalInset + 2 * verticalInset) * 10;
            setMeasuredDimension(size, height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) return false;

        boolean handled = false;
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int w = getMeasuredWidth() / 6, h = getMeasuredHeight() / 10;
        // Flooring keeps touches left of or above the view out of the grid; an x of -10 over cells
        // 80 wide gives -1, where a plain cast would give 0.
        int x = (int) Math.floor(event.getX() / w);
        int y = (int) Math.floor(event.getY() / h);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is what makes the matching up event reach this view.
                return true;
            case MotionEvent.ACTION_UP:
                // Clearing the selection first makes setCurrentColor act even when the current
                // color is tapped again, and a release outside the grid leaves nothing selected.
                selectedColor = 0;
                if (x >= 0 && y >= 0 && x < 6 && y < 10) {
                    setCurrentColor(palette[y * 6 + x]);
                    handled = true;
                }
                break;
        }
        return super.onTouchEvent(event) || handled;
    }

    public void setCurrentColor(int color) {
        // A listener that has already been garbage collected reads as null and is simply not
        // notified.
        OnColorSelectedListener listener = this.listener == null ? null : this.listener.get();
        if (selectedColor != color) {
            // Select the palette entry nearest to the requested color
            int min = -1, r1 = Color.red(color), g1 = Color.green(color), b1 = Color.blue(color);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 6; j++) {
                    int col = palette[i * 6 + j];
                    int r2 = Color.red(col), g2 = Color.green(col), b2 = Color.blue(col);
                    int val = Math.abs(r1 - r2) + Math.abs(g1 - g2) + Math.abs(b1 - b2);
                    // The distance is the sum of the red, green and blue differences; on a tie the
                    // earlier entry is kept because the comparison is strict.
                    if (val < min || min < 0) {
                        min = val;
                        selectedColor = col;
                    }
                }
            }
            if (listener != null) {
                // The listener receives the color that was passed in, while selectedColor holds
                // the nearest palette entry.
                listener.onColorSelected(color);
                invalidate();
            }
        }
        invalidate();
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
