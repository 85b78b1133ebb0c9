/*
 * Provides the shared behaviour for chat screens that show messages in a ChatMessagesList. It
 * inflates the chat layout, registers itself as the list's scroll and long-click listener, and
 * keeps a floating time label, a fast-scroll button with an unread counter, and an empty-list
 * message in step with scrolling and data changes. Subclasses supply the adapter through
 * createAdapter and can override the near-top and near-bottom hooks and onMenuAction. Long clicks
 * pick a menu, open it as an AlertDialog, and pass the action id of the chosen entry to
 * onMenuAction. onStart subscribes Publisher listeners that recompute chatEnabled, and onStop
 * removes them.
 */
package com.raldavo.serformance.ui.chat;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.serformance.ui.chat.controls.ChatMessagesList;
import com.raldavo.serformance.ui.chat.controls.ChatTimeSpacer;
import com.raldavo.serformance.ui.common.BaseListFragment;
import com.raldavo.serformance.tools.NetworkMonitor;
import com.raldavo.terr.ChatFacade;

public abstract class BaseChatFragment extends BaseListFragment
        implements ChatMessagesList.OnScrollListener, ChatMessagesList.OnItemLongClickListener {

    /**
     * Looked up only when the fast-scroll view exists, so it stays null in layouts without one and
     * updateUnreadIndicator then does nothing.
     */
    private TextView numericIndicator;
    private ChatTimeSpacer timeSpacer;
    protected ChatMessagesList messageList;
    private View emptyListMessage;
    /**
     * Recomputed by refreshChatEnabled on start and on subscribed events; subclasses read it
     * through isChatEnabled.
     */
    private boolean chatEnabled = false;
    /**
     * Grown by addUnread and reset to zero when the near-top region is reached or when the new
     * items already fall inside the visible range.
     */
    private int unreadCount = 0;
    private View fastScroll;
    /**
     * Sets the fast-scroll view's final visibility when an alpha animation ends: any alpha above
     * zero keeps it VISIBLE, and zero makes it GONE so it takes neither space nor clicks.
     */
    private Animator.AnimatorListener fastScrollListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

            if (fastScroll != null) {
                if (fastScroll.getAlpha() > 0) {
                    fastScroll.setVisibility(View.VISIBLE);
                } else {
                    fastScroll.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public BaseChatFragment() {
        super(2);
    }

    /**
     * Shows the time of the message bound as the first child's tag. The label is visible only
     * while that child is partly scrolled off the top (negative y). A tag that is neither
     * ChatMessage nor PushMessage leaves the previous time on the label.
     */
    private void updateTopMessageTime() {
        if (timeSpacer == null)
            return;

        if (messageList == null || messageList.getChildCount() == 0) {
            timeSpacer.setVisibility(View.INVISIBLE);
            return;
        }

        View child = messageList.getChildAt(0);

        Object tag = child.getTag();
        if (tag instanceof ChatMessage) {
            ChatMessage message = (ChatMessage) tag;
            timeSpacer.setTime(message.time);
        } else if (tag instanceof PushMessage) {
            PushMessage message = (PushMessage) tag;
            timeSpacer.setTime(message.time);
        }

        // invisible if item is top most
        if (child.getY() < 0)
            timeSpacer.setVisibility(View.VISIBLE);
        else
            timeSpacer.setVisibility(View.INVISIBLE);
    }

    /**
     * Fades the time label in over 300 ms for any non-idle scroll state and out again when
     * scrolling stops. The visibility set by updateTopMessageTime applies on top of this alpha.
     */
    @Override
    public void onScrollStateChanged(ChatMessagesList view, int scrollState) {
        if (timeSpacer == null)
            return;

        if (scrollState != ListView.OnScrollListener.SCROLL_STATE_IDLE) {
            timeSpacer.animate().alpha(1).setDuration(300);
        } else {
            timeSpacer.animate().alpha(0).setDuration(300);
        }
    }

    /**
     * Empty by default. onScroll calls it whenever the first visible index is 0 or 1.
     */
    protected void onNearTop() {
    }

    /**
     * Empty by default. onScroll calls it once the visible range reaches the end of the list: for
     * example, first 10, visible 5 and total 15 gives 15 >= 15.
     */
    protected void onNearBottom() {
    }

    protected void resetUnreadCount() {
        unreadCount = 0;
        updateUnreadIndicator();
    }

    /**
     * In the near-top region (first visible index 0 or 1), a visible fast-scroll button is faded
     * out over 100 ms and the unread count is cleared. Anywhere else, a button that is not fully
     * opaque is made VISIBLE and faded in. Before it animates, the alpha is moved just off its end
     * value (0.99 or 0.01). The shared listener decides the final visibility.
     */
    @Override
    public void onScroll(ChatMessagesList view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateTopMessageTime();

        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            onNearBottom();
        }

        if (firstVisibleItem <= 1) {
            onNearTop();

            if (fastScroll != null && fastScroll.getAlpha() > 0) {
                resetUnreadCount();

                if (fastScroll.getAlpha() >= 1.0f)
                    fastScroll.setAlpha(0.99f);
                fastScroll.animate().alpha(0).setDuration(100).setListener(fastScrollListener);
            }
        } else {
            if (fastScroll != null && fastScroll.getAlpha() < 1.0f) {
                fastScroll.setVisibility(View.VISIBLE);

                if (fastScroll.getAlpha() <= 0)
                    fastScroll.setAlpha(0.01f);
                fastScroll.animate().alpha(1).setDuration(100).setListener(fastScrollListener);
            }
        }
    }

    /**
     * Deleting selected items is a no-op for chat lists.
     */
    @Override
    protected void deleteSelectedItems() {
    }

    protected abstract BaseAdapter createAdapter();

    /**
     * Selection never reports that all items are selected.
     */
    @Override
    protected boolean areAllItemsSelected() {
        return false;
    }

    /**
     * A file that has been downloaded gets a single share entry. Every other message gets a single
     * copy entry mapped to chat_copy.
     */
    protected void showFileMenu(ChatMessage message, Resources resources) {
        if (message.isFile() && message.isDownloaded(getActivity())) {
            showMessageMenu(message, new CharSequence[]{
                    resources.getString(R.string.share)
            }, new int[]{R.id.chat_share, R.id.chat_delete});
        } else {
            showMessageMenu(message, new CharSequence[]{
                    resources.getString(R.string.copy)
            }, new int[]{R.id.chat_copy});
        }
    }

    /**
     * Chat is enabled only when ChatFacade's login state equals 1 and NetworkMonitor reports
     * online. Both values are read fresh on each call.
     */
    protected void refreshChatEnabled() {
        chatEnabled = (ChatFacade.getInstance().getLoginState() == 1
                && NetworkMonitor.isOnline());
    }

    /**
     * Messages that are not in the error state get no dialog.
     */
    private void showResendMenu(ChatMessage message, Resources resources) {
        if (!message.isError())
            return;

        showMessageMenu(message, new CharSequence[]{
                resources.getString(R.string.chat_resent)
        }, new int[]{R.id.chat_resent});
    }

    protected void showOwnMessageMenu(ChatMessage message, Resources resources) {
        showMessageMenu(message, new CharSequence[]{
                resources.getString(R.string.copy),
                resources.getString(R.string.delete)
        }, new int[]{R.id.chat_copy, R.id.chat_delete});
    }

    /**
     * Returns false, with no menu, when there is no activity or resources, or when the message is
     * null or a service message. Otherwise the menu is chosen in order: error messages get resend,
     * messages whose author equals the current user id get copy/delete, and all others get the
     * file menu. It returns true even if showMessageMenu then declines because the payload is
     * empty.
     */
    protected boolean onChatMessageClick(ChatMessage message) {

        Resources resources = null;
        Activity activity = getActivity();
        if (activity != null)
            resources = activity.getResources();
        if (resources == null)
            return false;

        if (message != null && !message.isService()) {
            if (message.isError()) {
                showResendMenu(message, resources);
            } else if (message.author == ChatFacade.getInstance().getCurrentUserId()) {
                showOwnMessageMenu(message, resources);
            } else {
                showFileMenu(message, resources);
            }
            return true;
        }

        return false;
    }

    /**
     * A push message always gets a single copy entry once resources are available.
     */
    protected boolean onPushMessageClick(PushMessage message) {
        Resources resources = null;
        Activity activity = getActivity();
        if (activity != null)
            resources = activity.getResources();
        if (resources == null)
            return false;

        showMessageMenu(message, new CharSequence[]{
                resources.getString(R.string.copy)
        }, new int[]{R.id.chat_copy});
        return true;
    }

    /**
     * Fetches the item at the pressed position from createAdapter() and dispatches it by type.
     * Items of any other type still return true, so the long click is consumed.
     */
    @Override
    public boolean onItemLongClick(ChatMessagesList parent, View view, int position, long id) {
        BaseAdapter adapter = createAdapter();
        Object object = adapter.getItem(position);

        if (object instanceof ChatMessage)
            return onChatMessageClick((ChatMessage) object);
        if (object instanceof PushMessage)
            return onPushMessageClick((PushMessage) object);

        return true;
    }

    protected final boolean isChatEnabled() {
        return chatEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_chat, parent, false);
    }

    /**
     * Refreshes on every event delivered for its subscription, whatever the id.
     */
    private final TerminalEventListener updateListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object data) {
            refreshChatEnabled();
        }
    };
    /**
     * Refreshes only for event id 25 among the events of its subscription.
     */
    private final TerminalEventListener messageEventListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object data) {
            if (id == 25) {
                refreshChatEnabled();
            }
        }
    };

    /**
     * Refreshes right after subscribing so the state is current even before any event arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        Publisher.subscribe((short) 32766, updateListener);
        Publisher.subscribe((short) 4001, messageEventListener);

        refreshChatEnabled();
    }

    /**
     * Both listeners call back into this fragment, so they are removed when it stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        Publisher.unsubscribe((short) 4001, messageEventListener);
        Publisher.unsubscribe((short) 32766, updateListener);
    }

    /**
     * The text is always updated, but the indicator is hidden while the count is 0.
     */
    protected void updateUnreadIndicator() {
        if (numericIndicator == null)
            return;

        numericIndicator.setText(String.valueOf(unreadCount));
        numericIndicator.setVisibility((unreadCount == 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds the adapter and both listeners first, then finds the optional views. Tapping the
     * fast-scroll button resets the list's scroll only while the button is at least partly visible
     * (alpha > 0), so a faded-out button does nothing.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        messageList = view.findViewById(R.id.content_list);
        messageList.setAdapter(createAdapter());
        messageList.setOnItemLongClickListener(this);
        messageList.setOnScrollListener(this);

        timeSpacer = view.findViewById(R.id.top_message_time);
        fastScroll = view.findViewById(R.id.fast_scroll);
        emptyListMessage = view.findViewById(R.id.empty_list_message);

        if (fastScroll != null) {
            numericIndicator = view.findViewById(R.id.chat_numeric_indicator);

            fastScroll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageList != null && v.getAlpha() > 0)
                        messageList.resetScroll();
                }
            });
        }

        updateUnreadIndicator();
    }

    /**
     * Uses the message payload as the dialog title, and shows no dialog when the activity, message
     * or items are null or the payload is empty. The entry tapped at index i is mapped to
     * actions[i]. An index outside actions, or a null array, falls back to action 0.
     */
    protected void showMessageMenu(final Object message, CharSequence[] items, final int[] actions) {

        Activity activity = getActivity();
        if (activity == null || message == null || items == null)
            return;

        final String messageText;
        if (message instanceof ChatMessage)
            messageText = ((ChatMessage) message).payload;
        else if (message instanceof PushMessage)
            messageText = ((PushMessage) message).payload;
        else
            messageText = null;

        if (TextUtils.isEmpty(messageText))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(messageText);
        builder.setItems(
                items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int action = 0;
                        if (actions != null && i >= 0 && i < actions.length)
                            action = actions[i];
                        onMenuAction(message, messageText, action);
                    }
                });
        builder.show();
    }

    /**
     * Handles only chat_copy: the text goes to the clipboard and a long toast confirms it. Other
     * action ids are ignored here.
     */
    protected void onMenuAction(Object message, String messageText, int action) {

        Activity activity = getActivity();
        if (activity == null)
            return;

        if (messageText == null)
            return;

        if (action == R.id.chat_copy) {
            ValueFormatter.copyToClipboard(activity, messageText);

            Toast toast = Toast.makeText(activity, R.string.copied_to_clipboard, Toast.LENGTH_LONG);
            if (toast != null)
                toast.show();
        }
    }

    /**
     * Negative counts are treated as zero. If the new items reach the visible range, the counter
     * is reset: with last visible 17, count 2 and list count 20, 17 + 2 + 1 = 20 >= 20 gives 0.
     * With last visible 10 it gives 13 < 20, so the count is kept.
     */
    protected void addUnread(int count) {

        if (count < 0)
            count = 0;

        unreadCount += count;

        if (messageList != null && (messageList.getLastVisiblePosition() + count + 1) >= messageList.getCount()) {
            unreadCount = 0;
        }

        updateUnreadIndicator();
    }

    /**
     * For code 6 the change in item count is measured around notifyDataSetChanged. When isBottom
     * is set, the list scrolls to position 0. Otherwise, with oldCount 50 and new count 60 (delta
     * 10), last visible 45 gives 55 >= 50 and jumpToPosition(0), while last visible 30 gives 40 <
     * 50 and scrollUpByItems(10). Codes 4 and 5 only refresh the adapter.
     */
    protected void onChatUpdated(int code, boolean isBottom, long chatId) {
        BaseAdapter adapter = createAdapter();
        if (messageList == null || adapter == null)
            return;

        // Read before the adapter is notified, so it refers to the layout before the change.
        int lastVisible = messageList.getLastVisiblePosition();

        if (code == 6) {
            int oldCount = adapter.getCount();
            adapter.notifyDataSetChanged();
            int delta = adapter.getCount() - oldCount;

            if (isBottom) {
                messageList.scrollToPosition(0, false, false);
            } else {
                if ((lastVisible + delta) >= oldCount) {
                    messageList.jumpToPosition(0);
                } else {
                    messageList.scrollUpByItems(delta);
                }
            }
        } else if (code == 4) {
            adapter.notifyDataSetChanged();
        } else if (code == 5) {
            adapter.notifyDataSetChanged();
        }

        // The loader shows while ChatFacade reports this chat as not loaded. The empty-list
        // message appears only once the chat is loaded and the adapter holds no items.
        boolean loaderVisible = !ChatFacade.getInstance().isChatLoaded(chatId);
        messageList.setLoaderVisible(loaderVisible);
        if (emptyListMessage != null)
            emptyListMessage.setVisibility(loaderVisible || adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }
}
