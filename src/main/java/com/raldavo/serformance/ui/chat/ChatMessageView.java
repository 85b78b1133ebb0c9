/*
 * Renders one chat message or one push message as a list row, with a speech-bubble container, an
 * optional title, a user icon and a delete checkbox. setMessage and setPushMessage each clear the
 * other kind's fields before binding, so a recycled row holds only the latest data. While attached
 * to a window, the row subscribes to Publisher under id 4001. Event 2 refreshes only the user
 * icon, and event 1 reloads the dialog and rebinds the chat message. Checkbox clicks go to a
 * weakly held listener and pass this row as the view.
 */
package com.raldavo.serformance.ui.chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.serformance.ui.chat.controls.ChatText;
import com.raldavo.terr.ChatFacade;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class ChatMessageView extends ChatItemView implements TerminalEventListener {

    private ChatDialog dialog;
    private ChatMessage message;
    private ChatMessage previousMessage;
    private PushMessage pushMessage;
    private PushMessage previousPushMessage;

    private TextView titleView;

    private ChatText messageView;
    private View containerView;

    private CheckBox deleteCheckBox;
    /**
     * Held weakly, so the row does not keep the listener reachable on its own.
     */
    private WeakReference<OnClickListener> deleteListener;
    private ImageView userIconView;
    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OnClickListener listener = deleteListener == null ? null : deleteListener.get();
            if (listener != null) {
                // Passes the row rather than the checkbox, so the listener reads the row's tag.
                listener.onClick(ChatMessageView.this);
            }
        }
    };

    public ChatMessageView(Context context) {
        super(context);

        // The layout must be inflated into this view before initViews looks up its children.
        inflate(context, R.layout.record_chat_message, this);

        initViews();
    }

    private void bindChatMessage() {

        ChatFacade facade = ChatFacade.getInstance();

        // When the current user wrote the message, the title is hidden in the branches below.
        boolean isMe = message.author == facade.getCurrentUserId();
        // The result of isSameAuthor is passed on as hasTitle to both the icon setup and the
        // bubble.
        boolean hasTitle = isSameAuthor(dialog, message, previousMessage);
        setupUserIcon(getContext(), userIconView, message, dialog, hasTitle);

        ChatUser user = facade.getUserById(message.author);
        // name is null when the facade does not know the author.
        String name = user == null ? null : user.displayText();

        int visibility;

        if (titleView != null) {
            // In a channel without moderator permission, the title shows the dialog's name
            // and colour instead of the author's.
            if (dialog != null && dialog.type == ChatDialog.T_CHANNEL &&
                    !dialog.hasPermissionModerator()) {
                int bgColor[] = ChatUser.generateAvatar(dialog.displayText());
                visibility = !isMe ? View.VISIBLE : View.GONE;
                titleView.setVisibility(visibility);
                titleView.setText(dialog.displayText());
                titleView.setTextColor(bgColor[0]);
            } else if (dialog != null && dialog.type != ChatDialog.T_PRIVATE) {
                int bgColor[] = ChatUser.generateAvatar(name);
                visibility = !isMe ? View.VISIBLE : View.GONE;
                titleView.setVisibility(visibility);
                titleView.setText(name);
                titleView.setTextColor(bgColor[0]);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }

        // The payload, the formatted time and the seen mark all go into the one ChatText view.
        setMessageText(messageView, message.payload, true);
        messageView.setTime(formatTime(message.time));
        messageView.setSeen(getMarkIcon(message, dialog));

        bindBubble(message, hasTitle);
    }

    private void bindPushMessage() {
        Resources res = getResources();
        // a new day starts unless the previous push message is from the same day
        boolean separator = previousPushMessage == null ||
                previousPushMessage.time / 86400000L !=
                        pushMessage.time / 86400000L;

        setMessageText(messageView, pushMessage.payload, true);
        messageView.setTime(formatTime(pushMessage.time));

        // The bubble gets a right tail only when the previous push message fell on the same day;
        // epoch times 86400000 and 90000000 both divide to day 1, so they share a tail.
        if (containerView != null && res != null) {
            containerView.setBackgroundDrawable(
                    new ChatMessageAdapter.BubbleDrawable(
                            res.getColor(R.color.chat_friend_message),
                            res.getColor(R.color.chat_friend_border),
                            false, !separator
                    )
            );
        }
        // Push messages never show a user icon.
        userIconView.setVisibility(View.GONE);

        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(pushMessage.by);
        }
    }

    @Override
    public void setMessage(ChatMessage message, ChatMessage previousMessage, ChatDialog dialog)
    {
        super.setMessage(message, previousMessage, dialog);

        // Push state is cleared first. A null message returns right after the fields are reset and
        // leaves the child views as they were.
        pushMessage = null;
        this.message = message;
        this.previousMessage = previousMessage;
        this.dialog = dialog;

        if (message == null) {
            return;
        }

        bindChatMessage();
    }

    @Override
    public void setPushMessage(PushMessage pushMessage, PushMessage previousPushMessage,
                          ChatDialog dialog)
    {
        super.setPushMessage(pushMessage, previousPushMessage, dialog);

        // Chat message state is cleared so that onEvent stops rebinding a stale chat message on
        // this row.
        this.message = null;
        this.pushMessage = pushMessage;
        this.previousPushMessage = previousPushMessage;
        this.dialog = dialog;

        if (pushMessage == null) {
            return;
        }

        bindPushMessage();
    }

    @Override
    protected void initViews() {

        super.initViews();

        titleView = findViewById(R.id.title_name);

        messageView = findViewById(R.id.message);
        containerView = findViewById(R.id.container);
        userIconView = findViewById(R.id.user_icon);
        deleteCheckBox = findViewById(R.id.delete_checkbox);

        // The checkbox is optional in the layout, so it is wired up only when present.
        if (deleteCheckBox != null) {
            deleteCheckBox.setOnClickListener(deleteClickListener);
        }
    }

    @Override
    public void onEvent(int eventId, int packet, Object data) {
        // Event 2 recomputes only the user icon for the current chat message.
        if (eventId == 2) {
            if (message == null) {
                return;
            }
            boolean hasTitle = isSameAuthor(dialog, message, previousMessage);
            setupUserIcon(getContext(), userIconView, message, dialog, hasTitle);
        } else if (eventId == 1) {
            if (dialog != null) {
                ChatFacade facade = ChatFacade.getInstance();
                // The refetched dialog may be null; bindChatMessage then hides the title.
                dialog = facade.getDialogById(dialog.id);
            }
            if (message != null) {
                bindChatMessage();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The row listens only while attached and unsubscribes before detaching, so detached rows
        // get no events.
        Publisher.subscribe((short) 4001, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Publisher.unsubscribe((short) 4001, this);

        super.onDetachedFromWindow();
    }

    public void setDeleteCheckState(int visibility, boolean value) {
        final CheckBox checker = deleteCheckBox;
        if (checker != null) {
            checker.setVisibility(visibility);
            // Visibility and checked state are always set together, so a recycled row cannot keep
            // an old check.
            checker.setChecked(value);
        }
    }

    public void setOnDeleteListener(OnClickListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener elsewhere or later
        // clicks are dropped.
        deleteListener = new WeakReference<>(listener);
    }
}
