/*
 * Renders a service chat message as a non-clickable row whose single line of text comes from
 * ChatMessage.displayText, given the payload, author name, subtype and dialog. setMessage stores
 * the message and dialog and binds at once. While attached, event 0 under Publisher id 4001
 * rebinds, which looks the author up again.
 */
package com.raldavo.serformance.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.terr.ChatFacade;

public class ServiceMessageView extends ChatItemView implements TerminalEventListener {

    private TextView messageView;
    private ChatDialog dialog;
    private ChatMessage message;

    public ServiceMessageView(Context context) {
        super(context);

        inflate(context, R.layout.record_chat_service_message, this);

        messageView = findViewById(R.id.message);
        setClickable(false);

        initViews();
    }

    private void bindMessage() {
        // A null message leaves the previous text in place.
        if (message != null) {
            ChatFacade facade = ChatFacade.getInstance();
            ChatUser user = facade.getUserById(message.author);
            // "?" is used when the author is unknown to the facade.
            String name = user == null ? "?" : user.displayText();
            Resources res = getResources();
            String displayText = ChatMessage.displayText(
                    res, message.payload, name, message.subType, dialog);
            messageView.setText(displayText);
        }
    }

    @Override
    public void setMessage(ChatMessage message, ChatMessage previousMessage,
                          ChatDialog dialog)
    {
        super.setMessage(message, previousMessage, dialog);
        this.message = message;
        this.dialog = dialog;
        bindMessage();
    }

    @Override
    public void onEvent(int eventId, int packet, Object data) {
        // Only event 0 is handled here; ChatMessageView reacts to events 1 and 2 under the same
        // id.
        if (eventId == 0) {
            bindMessage();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Subscribed only while attached and removed before detaching.
        Publisher.subscribe((short) 4001, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Publisher.unsubscribe((short) 4001, this);

        super.onDetachedFromWindow();
    }
}
