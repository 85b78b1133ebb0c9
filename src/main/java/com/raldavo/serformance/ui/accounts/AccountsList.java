/*
 * A ListView that passes each scroll change to one optional listener after the normal handling.
 * The listener is held through a weak reference, so the caller must keep its own reference, or
 * callbacks stop once the listener is collected.
 */
package com.raldavo.serformance.ui.accounts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.lang.ref.WeakReference;

public class AccountsList extends ListView {
    public interface OnScrollChangedListener {
        void onScrolled(int x, int y, int ox, int oy);
    }

    private WeakReference<OnScrollChangedListener> scrollListener = null;

    public AccountsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int ox, int oy) {
        super.onScrollChanged(x, y, ox, oy);

        OnScrollChangedListener scrollListener = this.scrollListener==null? null : this.scrollListener.get();

        if (scrollListener!=null)
            scrollListener.onScrolled(x, y, ox, oy);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollListener = new WeakReference<OnScrollChangedListener>(listener);
    }

    public AccountsList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
