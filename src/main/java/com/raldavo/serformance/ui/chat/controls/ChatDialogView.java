/*
 * Each setData overload first sets the row's tag to its argument, so a click handler can read what
 * the row stands for. When the argument is null, the views keep whatever a recycled row last
 * showed. setData with a dialog and a message builds on the dialog overload, then overwrites the
 * text, time and unread count. Every path that binds data ends in setTime and setUnread, which
 * blank the time for non-positive values and hide the badge for counts of zero or less.
 */
package com.raldavo.serformance.ui.chat.controls;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.serformance.ui.chat.ChatListAdapter;
import com.raldavo.terr.NotificationsBase;

import unnamed.ChatPlaceholderItem;

/**
 * Row of the chats list: avatar, title, last message, its time and the unread count, for a chat
 * or for a push category placeholder. Search results reuse it for found messages.
 */
public class ChatDialogView extends FrameLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final TextView timeView;
    private final TextView unreadView;

    public ChatDialogView(Context context) {
        super(context);
        inflate(context, R.layout.record_chat_dialog, this);
        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        timeView = findViewById(R.id.time);
        unreadView = findViewById(R.id.unread);
    }

    public void setData(ChatDialog dialog) {
        setTag(dialog);
        // Only the tag changes, so a recycled row keeps its previous text.
        if (dialog == null)
            return;

        iconView.setImageDrawable(ChatListAdapter.createDialogAvatar(getContext(), dialog));
        titleView.setText(dialog.displayText());
        messageView.setText(dialog.lastMessageText(getResources()));
        setTime(dialog.time);
        setUnread(dialog.unreadCount);
    }

    /**
     * The chat with one of its messages in place of the last one, as a search result.
     */
    public void setData(ChatDialog dialog, ChatMessage message) {
        setData(dialog);
        if (dialog == null || message == null)
            return;

        messageView.setText(message.payload);
        setTime(message.time);
        // Found messages never show an unread badge.
        setUnread(0);
    }

    /**
     * A push message under its sender's name, as a search result.
     */
    public void setData(PushMessage message) {
        setTag(message);
        if (message == null)
            return;

        // The avatar letters and title both come from the sender text in by.
        iconView.setImageDrawable(new ChatListAdapter.AvatarDrawable(getContext(), ChatDialog.twoLettersTitle(message.by), message.by));
        titleView.setText(message.by);
        messageView.setText(message.payload);
        setTime(message.time);
        setUnread(0);
    }

    /**
     * Shows the category title and its newest push message.
     */
    public void setData(ChatPlaceholderItem item) {
        setTag(item);
        if (item == null)
            return;

        String title = getResources().getString(item.titleRes);
        NotificationsBase base = NotificationsBase.getInstance();
        // Position 0 is shown as the category's latest message; an empty category shows no text
        // and, through time 0, no time.
        PushMessage last = base.getByPosition(0, item.category);

        iconView.setImageDrawable(new ChatListAdapter.AvatarDrawable(getContext(), ChatDialog.twoLettersTitle(title), title));
        titleView.setText(title);
        messageView.setText(last == null ? "" : last.payload);
        setTime(last == null ? 0 : last.time);
        setUnread(item.count);
    }

    private void setTime(long time) {
        // A time of 0 or below, as used for an empty category, shows an empty label.
        if (time <= 0) {
            timeView.setText("");
        } else if (DateUtils.isToday(time)) {
            // A time from today shows the clock time only; any other day shows the date with an
            // abbreviated month.
            timeView.setText(DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_TIME));
        } else {
            timeView.setText(DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        }
    }

    private void setUnread(int count) {
        unreadView.setText(String.valueOf(count));
        // A count of 0 or below hides the badge, though its text is still set.
        unreadView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
