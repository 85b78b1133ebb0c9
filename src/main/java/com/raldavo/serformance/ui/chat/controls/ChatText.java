/*
 * Draws a message's text with its time and an optional sent or read icon tucked after the last
 * line, moving them onto an extra line below when they do not fit. onMeasure reserves room for
 * that trailer and onDraw paints it with a static Paint shared by every instance and reconfigured
 * by each constructor. A long press sets a flag that suppresses the click and the link opening
 * ended by the same touch. Links open through an ACTION_VIEW intent.
 */
package com.raldavo.serformance.ui.chat.controls;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.RobotoTextView;
import com.raldavo.anader.ui.TypefaceCache;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.ui.chat.ChatItemView;
import com.raldavo.serformance.ui.chat.ChatLinks;

public class ChatText extends RobotoTextView implements View.OnLongClickListener, ChatLinks.LinkView {
    /**
     * Shared by every ChatText, so measuring and drawing depend on each instance configuring it
     * identically in setupUi.
     */
    private final static Paint textPaint = new Paint();
    private final static Rect textBounds = new Rect();
    private final int endGap = (int) DisplayUtils.dpToPx(12);
    private final int iconGap = (int) DisplayUtils.dpToPx(4);
    private final int verticalGap = (int) DisplayUtils.dpToPx(4);
    private String timeText = "12:20";
    private Drawable sentIcon = null;
    private Drawable readIcon = null;
    private boolean longPressed = false;
    private int seenState = ChatItemView.DEFAULT_SEEN;

    public ChatText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUi(context);
    }

    public ChatText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupUi(context);
    }

    private void drawTimeText(Canvas canvas, String text, int start, int end, int bottom,
                              Drawable icon)
    {
        int textWidth = measureTextWidth(text);
        int iconWidth = icon == null ? 0 : icon.getIntrinsicWidth() + iconGap;
        int totalWidth = textWidth + iconWidth;
        // When the trailer plus endGap does not fit between the last line's right edge and the
        // view's width, it drops one text size lower onto the line onMeasure reserved.
        if (end - start < totalWidth + endGap)
            bottom += textPaint.getTextSize();
        // Right-aligned so the trailer ends at the view's right edge.
        int offset = end - totalWidth;
        canvas.drawText(text, offset, bottom, textPaint);
        // Tinting needs API 21, so older devices draw no status icon.
        if (icon != null && Build.VERSION.SDK_INT >= 21) {
            int iconOffset = offset + textWidth + iconGap;
            icon.setTint(0xff66bb6a);
            icon.setBounds(
                iconOffset, bottom - icon.getIntrinsicHeight(),
                        iconOffset + icon.getIntrinsicWidth(), bottom);
            icon.draw(canvas);
        }
    }

    private int getLastLineRight() {
        Layout layout = getLayout();
        int lines = layout.getLineCount();
        int right = 0;
        if (lines > 0)
            right = (int) layout.getLineRight(lines - 1);
        return right;
    }

    private int getStatusIconWidth() {
        Drawable icon = null;
        // seenState holds a drawable resource id; only the sent and read ids select an icon.
        if (seenState == R.drawable.ic_chat_reded)
            icon = readIcon;
        else if (seenState == R.drawable.ic_chat_sended)
            icon = sentIcon;
        return icon == null ? 0 : icon.getIntrinsicWidth() + iconGap;
    }

    private int getTextHeight(String text) {
        if (text == null) return 0;
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        return (int) Math.ceil(textPaint.getTextSize());
    }

    private int measureTextWidth(String text) {
        if (text == null) return 0;
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // bounds.right is the ink's right edge from the drawing origin.
        return textBounds.right;
    }

    private void setupUi(Context context) {
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(R.color.chat_friend_time));
        textPaint.setTypeface(TypefaceCache.getTypeface(0, getContext()));
        textPaint.setTextSize(DisplayUtils.spToPx(12));
        setOnLongClickListener(this);
        sentIcon = context.getResources().getDrawable(R.drawable.ic_chat_sended);
        if (sentIcon != null) sentIcon = sentIcon.mutate();
        readIcon = context.getResources().getDrawable(R.drawable.ic_chat_reded);
        if (readIcon != null) readIcon = readIcon.mutate();
    }

    @Override
    public boolean onLinkClick(String url, View widget) {
        // A link released after a long press is ignored once and the flag cleared.
        if (url == null || widget == null || longPressed) {
            if (longPressed)
                longPressed = false;
            return false;
        }
        Uri uri = Uri.parse(url);
        Context context = widget.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Tagging the intent with this package lets a browser reuse one window for this app's
        // links.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        try { context.startActivity(intent); }
        catch (ActivityNotFoundException exception) {
            Journal.add("URLSpan", "Actvity was not " +
                "found for intent, " + intent.toString());
        }
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        int lines = layout.getLineCount();
        if (lines > 0) {
            int line = lines - 1;
            int right = (int) layout.getLineRight(line);
            int bottom = layout.getLineBaseline(line);
            Drawable icon = null;
            if (seenState == R.drawable.ic_chat_reded)
                icon = readIcon;
            else if (seenState == R.drawable.ic_chat_sended)
                icon = sentIcon;
            // The trailer starts at the last line's right edge, verticalGap below its baseline.
            drawTimeText(canvas, timeText, right, getWidth(), bottom + verticalGap, icon);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Not consumed; the flag only blocks the click that follows.
        longPressed = true;
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec),
            height, measured, measuredHeight;
        // height holds the measured width here, widened if the trailer needs more room on the last
        // line.
        height = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        int statusWidth = getStatusIconWidth();
        // Example: last line ending at 400 px, endGap 36, time 90 and icon 40 give 566; in 600 px
        // that fits and only verticalGap is added, otherwise a text height is added for the time's
        // own line.
        measured = getLastLineRight() + endGap + measureTextWidth(timeText) + statusWidth;
        if (measured < width) {
            if (height < measured) height = measured;
            measuredHeight += verticalGap;
        }
        else measuredHeight += getTextHeight(timeText);
        setMeasuredDimension(height, measuredHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each new touch clears the flag, so only the long-pressing gesture is suppressed.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            longPressed = false;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        if (!longPressed)
            return super.performClick();
        return false;
    }

    public void setSeen(int seen) {
        seenState = seen;
        // The trailer affects measured size, so layout is requested, not just a redraw.
        requestLayout();
        invalidate();
    }

    public void setTime(String timeText) {
        if (timeText == null) timeText = "";
        this.timeText = timeText;
        requestLayout();
        invalidate();
    }
}
