/*
 * Chat row that inflates the record_chat_loader layout into itself and then runs the base
 * initViews, adding no behaviour of its own.
 */
package com.raldavo.serformance.ui.chat;

import android.content.Context;

import com.raldavo.serformance.R;

public class LoaderView extends ChatItemView {
    public LoaderView(Context context) {
        super(context);
        inflateLoader(context);
        initViews();
    }

    protected void inflateLoader(Context context) {
        inflate(context, R.layout.record_chat_loader, this);
    }
}
