/*
 * Small view helpers: one turns a TextView's whole text into a single colored link that forwards
 * taps to a listener, and the other focuses a view and asks the input method to show the soft
 * keyboard for it.
 */
package com.raldavo.serformance.tools;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

public class ViewUtils {
    /**
     * Shows text as one link drawn in color; a tap on it runs listener. The text is shown as
     * given, whatever the language.
     */
    public static void setClickableLink(TextView view, final int color, String text, final View.OnClickListener listener, String language) {
        if (view == null || text == null)
            return;
        final SpannableString link = new SpannableString(text);
        link.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null)
                    listener.onClick(widget);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                // This runs after the default link styling, so the given color replaces the
                // theme's link color while the underline stays.
                paint.setColor(color);
            }
        }, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(link);
        // Without LinkMovementMethod the ClickableSpan is drawn, but taps never reach its onClick.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null)
            return;
        // The view is focused first because showSoftInput acts on the view that holds input focus.
        view.requestFocus();
        final InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null)
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
