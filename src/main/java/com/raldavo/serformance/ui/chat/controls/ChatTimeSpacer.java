/*
 * Shows a date header, an unread marker and a large spacer above a chat item, switching child
 * visibility as the adapter calls. Each setter changes its own children and then hides the
 * container when the date and unread views are both gone.
 */
package com.raldavo.serformance.ui.chat.controls;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;

public class ChatTimeSpacer extends FrameLayout {
    private TextView textView;
    private TextView unreadView;
    private View containerView;
    private View largeSpacer;
    /**
     * Last formatted time, so setTime skips reformatting an unchanged value; -1 before the first
     * call.
     */
    private long lastTime = -1;

    public ChatTimeSpacer(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    public ChatTimeSpacer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bindViews();
    }

    private void updateContainerVisibility() {
        // The large spacer is not counted; it can show while the container is hidden.
        if (textView.getVisibility() == GONE &&
            unreadView.getVisibility() == GONE)
            containerView.setVisibility(GONE);
        else containerView.setVisibility(VISIBLE);
    }

    private void bindViews() {
        inflate(getContext(), R.layout.record_time_spacer, this);
        textView = findViewById(R.id.text);
        unreadView = findViewById(R.id.unread);
        containerView = findViewById(R.id.container_spacer);
        largeSpacer = findViewById(R.id.spacer_large);
    }

    public void setTime(long timeMills) {
        textView.setVisibility(VISIBLE);
        if (timeMills != lastTime) {
            textView.setText(DateUtils.formatDateTime(getContext(), timeMills, DateUtils.FORMAT_SHOW_DATE));
            lastTime = timeMills;
        }
        updateContainerVisibility();
    }

    public void showLargeSpacer() {
        // The large spacer replaces the date text; hideSpacers hides both.
        textView.setVisibility(GONE);
        largeSpacer.setVisibility(VISIBLE);
        updateContainerVisibility();
    }

    public void hideSpacers() {
        textView.setVisibility(GONE);
        largeSpacer.setVisibility(GONE);
        updateContainerVisibility();
    }

    public void setUnreadVisible(boolean visible) {
        unreadView.setVisibility(visible ? VISIBLE : GONE);
        updateContainerVisibility();
    }
}
