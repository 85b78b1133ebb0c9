/*
 * Shows one chat dialog, picked by the "chat_id" argument, with its message list, an input bar, a
 * subscribe button and an attachment picker. It reads and changes dialog state through ChatFacade
 * and reacts to events from Publisher through three listeners. The messageListener listens from
 * onCreate to onDestroy; eventListener and chatStateListener listen from onStart to onStop. Most
 * event paths go through refreshDialogState, which keeps calling ChatFacade until the last-read
 * position is known and the chat is enabled. On the first pass after that, it posts any pending
 * message once, sets the list selection, loads history and marks the dialog read. createAdapter
 * must build the adapter before refreshDialogState touches it.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.notification.NotificationHelper;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.AttachmentFile;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.Api;
import com.raldavo.terr.ChatFacade;

import java.io.File;

/**
 * Registers itself as the click, editor-action, layout-change and global-layout listener for its
 * own views. The two layout listeners are added in onStart and removed in onStop.
 */
public class ChatFragment extends BaseChatFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        View.OnLayoutChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Its input is capped at 5120 characters by the filter set in onViewCreated.
     */
    private EditText messageInput;
    private ChatMessageAdapter adapter;
    private View sendButton;
    private View subscribeButton;
    private View attachButton;
    /**
     * Stays 0 until createAdapter reads it from the arguments.
     */
    private long chatId;
    private View bottomBar;
    private View bottomSpacer;
    /**
     * Text from the "chat_send" argument. refreshDialogState posts it once and then clears it.
     */
    private String pendingMessage;
    /**
     * Set from ChatFacade.isChatEnabled. While true and lastPosition is known, refreshDialogState
     * returns at once. It also gates onNearTop and onNearBottom.
     */
    private boolean dataReady = false;
    /**
     * Set to true in scrollToLatest and never reset here, so the first-scroll logic runs once per
     * fragment instance.
     */
    private boolean initialScrollDone = false;
    /**
     * Last-read position from getLastRead. Integer.MAX_VALUE means it is not known yet and makes
     * refreshDialogState retry on its next call. -1 is set after a pending message is sent, which
     * makes scrollToLatest go to position 0.
     */
    private int lastPosition = 0;
    /**
     * Camera target file, kept from takePhoto until onActivityResult receives the photo result.
     */
    private File attachmentFile = null;

    /**
     * Forwards every event to onChatUpdated with code 6, passing param != 0 as the flag. It adds
     * one unread only when param is 0 and the event is non-zero.
     */
    private final TerminalEventListener chatStateListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int param, Object data) {
            // Events can arrive after the fragment has detached, so a null activity ends handling.
            Activity activity = getActivity();

            if (activity == null)
                return;

            onChatUpdated(6, param != 0, chatId);

            if (param == 0) {
                if (event != 0)
                    addUnread(1);
            }
        }
    };

    /**
     * Reacts only to events 3, 4 and 5. It first refreshes dialog state, then passes the same
     * event code to onChatUpdated.
     */
    private final TerminalEventListener messageListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int param, Object data) {
            Activity activity = getActivity();

            if (activity == null)
                return;

            if (event == 3 || event == 4 || event == 5) {
                refreshDialogState();
                onChatUpdated(event, param != 0, chatId);
            }
        }
    };

    /**
     * Calls refreshDialogState first, so every branch below works on current dialog state. Then it
     * handles each event code separately.
     */
    private final TerminalEventListener eventListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, final int param, final Object data) {
            final Activity activity = getActivity();
            if (activity == null)
                return;

            refreshDialogState();

            // Events 0 and 1 refresh the title, the subscribe/bottom-bar visibility and the menu.
            // Event 1 also redraws the list; createAdapter returns the existing adapter here
            // rather than building a new one.
            if (event == 0 || event == 1) {
                updateTitle();
                updateSubscribeVisibility();
                refreshOptionsMenu();

                if (event == 1)
                    createAdapter().notifyDataSetChanged();
            }

            // Upload result: any negative param is an error, and -11 gets the size-specific
            // message. Only param 0 together with an AttachmentFile payload opens the file.
            if (event == 17) {
                if (param < 0) {
                    if (param == -11)
                        Toast.makeText(activity, R.string.chat_upload_error_size, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(activity, R.string.chat_upload_error, Toast.LENGTH_LONG).show();
                } else if (data instanceof AttachmentFile && param == 0)
                    ((AttachmentFile) data).showInActivity(activity);
            } else if (event == 6) {
                // Shows the banned toast, with the dialog name, only when the current dialog is
                // private.
                if (param == -9) {
                    Resources resources = activity.getResources();
                    ChatDialog chatDialog = ChatFacade.getInstance().getDialogById(chatId);
                    if (chatDialog != null && chatDialog.type == ChatDialog.T_PRIVATE)
                        Toast.makeText(activity, resources.getString(R.string.chat_banned, chatDialog.name), Toast.LENGTH_LONG).show();
                }
            } else if (event == -2) {
                if (param == -2)
                    Toast.makeText(activity, activity.getResources().getString(R.string.chat_unable_to_delete), Toast.LENGTH_LONG).show();
            } else if (event == 16) {
                if (param == -9)
                    Toast.makeText(activity, R.string.chat_not_all_banned, Toast.LENGTH_LONG).show();
            } else if (event == 14) {
                // Leaves the screen only when the payload is this fragment's dialog. Tablets
                // switch to the chart screen, and other devices go back.
                if (param > 0 && data != null && ((ChatDialog) data).id == chatId) {
                    if (DisplayUtils.isTablet())
                        openScreen(MainScreen.CHART);
                    else
                        handleBack();
                }
            } else if (event == 23) {
                // A non-Long payload counts as channel 0. The success toast therefore needs both a
                // non-zero param and a non-zero channel id.
                long channelId = data instanceof Long ? (long) data : 0;
                Toast.makeText(activity, param != 0 && channelId != 0 ?
                        R.string.chat_subscribe_success : R.string.chat_subscribe_error, Toast.LENGTH_LONG).show();
                updateSubscribeVisibility();
            }
        }
    };

    /**
     * Does its full work only while dataReady is false or the last-read position is unknown. Needs
     * adapter to be non-null, which is why createAdapter builds it before calling here.
     */
    private void refreshDialogState() {
        if (dataReady && lastPosition != Integer.MAX_VALUE)
            return;

        ChatFacade terminalApi = ChatFacade.getInstance();
        ChatDialog dialog = terminalApi.getDialogById(chatId);
        lastPosition = terminalApi.getLastRead(chatId);
        dataReady = terminalApi.isChatEnabled(dialog);

        // With no last-read position yet, it stops before touching the adapter or history. The
        // next event or refresh tries again.
        if (lastPosition == Integer.MAX_VALUE)
            return;

        adapter.notifyDataSetChanged();

        // A pending message is posted once. Removing "chat_send" from the arguments stops a
        // fragment rebuilt from the same arguments from posting it again.
        if (!TextUtils.isEmpty(pendingMessage)) {
            lastPosition = -1;
            adapter.clearSelection();
            terminalApi.postMessage(dialog, pendingMessage);
            pendingMessage = null;
            Bundle arguments = getArguments();
            if (arguments != null)
                arguments.remove("chat_send");
        } else if (lastPosition == adapter.getCount() || lastPosition < 0)
            adapter.clearSelection();
        else
            adapter.setSelectedId(dialog.lastAccess);

        // Runs on every pass that gets this far, including the one that posted a pending message.
        terminalApi.loadMessageHistory(dialog);
        terminalApi.markDialogRead(dialog);
    }

    /**
     * Text that is only whitespace is not posted, but the field is still cleared and the selection
     * reset. For example, "   " just empties the input.
     */
    private void sendMessage() {
        ChatFacade terminalApi = ChatFacade.getInstance();
        if (terminalApi == null)
            return;

        ChatDialog dialog = terminalApi.getDialogById(chatId);
        if (messageInput != null && dialog != null) {
            String message = messageInput.getText().toString();
            if (!message.trim().isEmpty())
                terminalApi.postMessage(dialog, message);

            messageInput.setText("");
            adapter.clearSelection();
        }
    }

    /**
     * Adds getTop of the view and each ancestor until the parent is the root view, giving the
     * offset from the root. For example, a bar at top 40 inside a container at 100 whose parent is
     * the root gives 140.
     */
    private int computeTopOffset(View view) {
        if (view.getParent() == view.getRootView())
            return view.getTop();

        return view.getTop() + computeTopOffset((View) view.getParent());
    }


    /**
     * Runs once, and only after lastPosition is known; earlier layout passes leave it to retry.
     * With count 50 and lastPosition 10, index is 39 and the list scrolls to 40, which is count -
     * lastPosition. A negative lastPosition scrolls to 0.
     */
    private void scrollToLatest() {
        if (!initialScrollDone && messageList != null && lastPosition != Integer.MAX_VALUE) {
            if (lastPosition >= 0) {
                int count = messageList.getCount();
                int index = messageList.getCount() - lastPosition - 1;
                messageList.scrollToPosition(index + 1, true, count > 0);
            } else
                messageList.scrollToPosition(0, true, false);

            initialScrollDone = true;
        }
    }

    /**
     * The bottom bar shows only for an open dialog with permissions above 0 that is not a private
     * dialog with a system user. Otherwise the subscribe button replaces it, but only for a hidden
     * channel.
     */
    private void updateSubscribeVisibility() {
        ChatFacade terminalApi = ChatFacade.getInstance();
        ChatDialog chatDialog = terminalApi.getDialogById(chatId);

        if (bottomBar != null) {
            if (chatDialog != null && chatDialog.permissions > 0 && !chatDialog.isClosed() && (!chatDialog.isMql5SystemUser() || chatDialog.type != ChatDialog.T_PRIVATE)) {
                bottomBar.setVisibility(View.VISIBLE);
                subscribeButton.setVisibility(View.GONE);
            } else {
                bottomBar.setVisibility(View.GONE);
                if (chatDialog != null && chatDialog.isHidden() && chatDialog.type == ChatDialog.T_CHANNEL)
                    subscribeButton.setVisibility(View.VISIBLE);
                else
                    subscribeButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes the id as "chat_id", which createAdapter reads back. Nothing opens when the activity
     * is not a MetaTraderBaseActivity.
     */
    public static void openChat(BaseFragment fragment, long id) {
        Activity activity = fragment.getActivity();
        Bundle bundle = new Bundle();
        bundle.putLong("chat_id", id);
        if (activity instanceof MetaTraderBaseActivity)
            ((MetaTraderBaseActivity) activity).openDialog(MainScreen.CHAT, bundle);
    }

    /**
     * Falls back to the generic chat title when the dialog is missing or its display text is
     * empty.
     */
    private void updateTitle() {
        ChatFacade terminalApi = ChatFacade.getInstance();
        ChatDialog chatDialog = terminalApi.getDialogById(chatId);
        if (chatDialog != null && !TextUtils.isEmpty(chatDialog.displayText())) {
            setTitle(chatDialog.displayText());
            setSubtitle(chatDialog.subTitle(getActivity()));
        } else
            setTitleResource(R.string.category_chat);
    }

    /**
     * Adds the edit action, always shown in the bar, only once the dialog is known.
     */
    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        ChatDialog chatDialog = ChatFacade.getInstance().getDialogById(chatId);
        if (chatDialog != null) {
            MenuItem item = menu.add(0, R.id.menu_chat_edit, 0, R.string.menu_edit);
            item.setIcon(R.drawable.button_edit);
            item.setEnabled(true);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Quietly does nothing if the fragment is detached or the input service is unavailable.
     */
    protected void hideKeyboard(View view) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null)
            return;

        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Offers camera, gallery and file as the first, second and third choices. The camera keeps its
     * target file in attachmentFile under the file-attachment request code. Gallery and file share
     * the other request code, and their result arrives as a Uri in the result intent.
     */
    public void showAttachmentPicker() {
        final Activity activity = getActivity();
        final Resources resources = activity == null ? null : activity.getResources();
        if (resources == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        CharSequence[] items = new CharSequence[]{resources.getString(R.string.document_from_camera),
                resources.getString(R.string.document_from_gallery),
                resources.getString(R.string.document_from_file)};
        builder.setTitle(resources.getString(R.string.chat_attachment));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        attachmentFile = ImagePicker.takePhoto(ChatFragment.this, R.id.chat_request_file_attachment);
                        break;
                    case 1:
                        ImagePicker.pickImage(ChatFragment.this, R.id.chat_request_new_chat_avatar);
                        break;
                    case 2:
                        ImagePicker.pickDocument(ChatFragment.this, R.id.chat_request_new_chat_avatar);
                }
            }
        });
        builder.create().show();
        adapter.clearSelection();
    }

    /**
     * Offers sharing only for files already downloaded; otherwise only deletion is offered.
     */
    protected void showFileMessageMenu(ChatMessage message, Resources resources) {
        if (message.isDownloaded(getActivity()))
            showMessageMenu(message, new CharSequence[]{resources.getString(R.string.share),
                    resources.getString(R.string.delete)}, new int[]{R.id.chat_share, R.id.chat_delete});
        else
            showMessageMenu(message, new CharSequence[]{resources.getString(R.string.delete)},
                    new int[]{R.id.chat_delete});
    }

    /**
     * Builds the adapter once and returns the same instance afterwards. Chat id and pending
     * message are read from the arguments only while chatId is still 0.
     */
    @Override
    protected BaseAdapter createAdapter() {
        if (adapter != null)
            return adapter;

        if (chatId == 0) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                chatId = arguments.getLong("chat_id");
                pendingMessage = arguments.getString("chat_send");
            }
        }

        ChatFacade facade = ChatFacade.getInstance();
        ChatDialog chatDialog = facade.getDialogById(chatId);
        adapter = new ChatMessageAdapter(chatDialog, null, getActivity());
        refreshDialogState();
        return adapter;
    }

    /**
     * Ignores any result that is not RESULT_OK. The camera path posts the stored attachmentFile,
     * because it does not read the result intent. The gallery and file path posts the Uri from the
     * intent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity activity = getActivity();
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == R.id.chat_request_file_attachment) {
            if (attachmentFile == null)
                Journal.add("Chat", "take photo internal error");
            else {
                Uri targetUri = Uri.fromFile(attachmentFile);
                Journal.debug("%1$s", "Attach uri: " + targetUri.toString());

                ChatFacade terminalApi = ChatFacade.getInstance();
                ChatDialog dialog = terminalApi.getDialogById(chatId);
                terminalApi.postFileFromUri(dialog, targetUri, activity);
            }
        }

        if (requestCode == R.id.chat_request_new_chat_avatar && data != null && activity != null) {
            Uri targetUri = data.getData();
            if (targetUri != null) {
                Journal.debug("%1$s", "Attach uri: " + targetUri.toString());

                ChatFacade terminalApi = ChatFacade.getInstance();
                ChatDialog dialog = terminalApi.getDialogById(chatId);
                terminalApi.postFileFromUri(dialog, targetUri, activity);
            }
        }
    }

    /**
     * Send, attach and subscribe are the only ids handled; clicks on other views do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        switch (v.getId()) {
            case R.id.send:
                sendMessage();
                break;
            case R.id.attach:
                showAttachmentPicker();
                break;
            case R.id.button_subscribe:
                ChatFacade chatFacade = ChatFacade.getInstance();
                chatFacade.subscribeToChannel(chatFacade.getDialogById(chatId));
                adapter.clearSelection();
                break;
        }
    }

    /**
     * Unlike the other two listeners, this one stays subscribed while the fragment is stopped,
     * until onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Publisher.subscribe((short) 4001, messageListener);
    }

    @Override
    public void onDestroy() {
        Publisher.unsubscribe((short) 4001, messageListener);
        super.onDestroy();
    }

    /**
     * Consumes only the send action. Other IME actions return false, so the default handling still
     * runs.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendMessage();
            hideKeyboard(view);
            return true;
        }
        return false;
    }

    /**
     * Runs on tablets only. It needs bottomBar, which onViewCreated sets.
     */
    @Override
    public void onGlobalLayout() {
        if (!DisplayUtils.isTablet())
            return;

        Activity activity = getActivity();
        View view = getView();
        if (activity == null || bottomSpacer == null || view == null)
            return;

        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);

        // resize the spacer so the bottom bar ends at the bottom of the visible frame
        int diff = computeTopOffset(bottomBar) + bottomBar.getHeight() - rect.bottom;
        // For example, with the bar top at 600, a height of 80 and a frame bottom of 650, diff is
        // 30. A spacer of 100 then grows to 130. A diff of -150 on that spacer would clamp it to
        // 0.
        if (diff != 0) {
            ViewGroup.LayoutParams params = bottomSpacer.getLayoutParams();
            int height = params.height;
            params.height += diff;
            if (params.height < 0)
                params.height = 0;
            // A spacer that keeps its height asks for no new layout, which would come back here.
            if (params.height != height)
                bottomSpacer.setLayoutParams(params);
        }
    }

    /**
     * Waits for a layout with a non-zero height before trying the first scroll.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottom - top > 0)
            scrollToLatest();
    }

    /**
     * Returns true for every item, so other items are reported as handled too. Only the edit item
     * opens chat properties, and only off-tablet does it clear the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_chat_edit) {
            ChatPropertiesFragment.showChatProperties((MetaTraderBaseActivity) getActivity(), chatId);
            if (!DisplayUtils.isTablet())
                adapter.clearSelection();

            return true;
        }

        return true;
    }

    /**
     * Marks this dialog as current for notifications and ChatFacade before subscribing, then
     * refreshes the UI. A missing dialog triggers handleBack, but the remaining steps still run
     * with it null.
     */
    @Override
    public void onStart() {
        super.onStart();

        ChatFacade terminalApi = ChatFacade.getInstance();
        ChatDialog chatDialog = terminalApi.getDialogById(chatId);
        updateMainActivity();
        NotificationHelper.setActiveChat(chatDialog == null ? 0 : chatDialog.id);
        terminalApi.setCurrentDialog(chatDialog != null ? chatDialog.id : 0);
        if (chatDialog != null && chatDialog.unreadCount > 0)
            Api.trackChatRead();

        Publisher.subscribe((short) 4001, eventListener);
        Publisher.subscribe((short) 4000, chatStateListener);
        updateTitle();
        updateSubscribeVisibility();

        NotificationHelper.clearNotifications();

        onChatUpdated(4, false, chatId);

        if (chatDialog == null)
            handleBack();

        refreshDialogState();

        // Cancels the notification tagged with this dialog's id and numbered 0.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null && chatDialog != null)
            notificationManager.cancel(String.valueOf(chatDialog.id), 0);

        View view = getView();
        if (view != null) {
            view.addOnLayoutChangeListener(this);
            view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /**
     * Undoes onStart: it marks the dialog read, clears the current dialog, restores notifications
     * and drops both listeners and the layout callbacks.
     */
    @Override
    public void onStop() {
        super.onStop();

        ChatFacade terminalApi = ChatFacade.getInstance();
        terminalApi.markDialogRead(terminalApi.getDialogById(chatId));
        terminalApi.setCurrentDialog(0);

        NotificationHelper.restoreNotifications();

        Publisher.unsubscribe((short) 4001, eventListener);
        Publisher.unsubscribe((short) 4000, chatStateListener);

        View view = getView();
        if (view != null) {
            view.removeOnLayoutChangeListener(this);
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    /**
     * Calls createAdapter before wiring the views, so chatId and pendingMessage are read from the
     * arguments first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        createAdapter();

        bottomBar = view.findViewById(R.id.bottom_bar);
        messageInput = view.findViewById(R.id.message_input);
        // The keyboard is hidden whenever the input loses focus.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus)
                    hideKeyboard(view);
            }
        });
        messageInput.setOnEditorActionListener(this);
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(5120);
        messageInput.setFilters(filterArray);

        sendButton = view.findViewById(R.id.send);
        subscribeButton = view.findViewById(R.id.button_subscribe);
        if (sendButton != null)
            sendButton.setOnClickListener(this);

        attachButton = view.findViewById(R.id.attach);
        if (attachButton != null)
            attachButton.setOnClickListener(this);

        if (subscribeButton != null)
            subscribeButton.setOnClickListener(this);

        bottomSpacer = view.findViewById(R.id.bottom_spacer);
    }

    /**
     * Returns at once for a detached fragment or a null value, for every action including delete
     * and share.
     */
    @Override
    public void onMenuAction(final Object data, String value, int item) {
        ChatFacade terminalApi = ChatFacade.getInstance();
        final Activity activity = getActivity();
        if (activity == null || value == null)
            return;

        switch (item) {
            case R.id.chat_resent:
                ChatDialog dialog = terminalApi.getDialogById(chatId);
                if (dialog != null)
                    ChatFacade.getInstance().postMessage(dialog, value);
                break;
            case R.id.chat_delete:
                ChatDialog chatDialog = terminalApi.getDialogById(chatId);
                if (chatDialog != null && data instanceof ChatMessage)
                    ChatFacade.getInstance().deleteMessage(chatDialog, ((ChatMessage) data).id);
                break;
            // Shares only a message whose file download gives an AttachmentFile. Images use a
            // generic image type, and other files use the file's own MIME type.
            case R.id.chat_share:
                if (!(data instanceof ChatMessage))
                    return;

                ChatMessage message = (ChatMessage) data;
                AttachmentFile attachmentFile = message.fileDownload(activity);
                if (attachmentFile == null)
                    return;

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, attachmentFile.getUri(activity));
                if (message.isImage())
                    shareIntent.setType("image/*");
                else
                    shareIntent.setType(attachmentFile.getMimeType());

                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
                break;
            default:
                super.onMenuAction(data, value, item);
        }
    }

    /**
     * Service messages and null are not handled and return false.
     */
    @Override
    protected boolean onChatMessageClick(ChatMessage chatMessage) {
        if (chatMessage == null || chatMessage.isService())
            return false;

        // A message the server refused is offered to be sent again.
        if (chatMessage.isError())
            return super.onChatMessageClick(chatMessage);

        ChatFacade terminalApi = ChatFacade.getInstance();
        ChatDialog chatDialog = terminalApi.getDialogById(chatId);

        boolean hasExtendedRights = false;
        if (chatDialog != null && !chatDialog.isClosed()) {
            hasExtendedRights = chatMessage.author == terminalApi.getCurrentUserId();
            hasExtendedRights = chatDialog.hasPermissionAdmin() && !chatDialog.isClosed() || hasExtendedRights;
            hasExtendedRights = chatDialog.hasPermissionModerator() && !hasExtendedRights || hasExtendedRights;
        }

        if (!hasExtendedRights)
            return super.onChatMessageClick(chatMessage);

        // Returns false without a menu when the fragment is detached.
        Activity activity = getActivity();
        Resources resources = activity == null ? null : activity.getResources();
        if (resources == null)
            return false;

        if (chatMessage.isFile())
            showFileMessageMenu(chatMessage, resources);
        else
            showOwnMessageMenu(chatMessage, resources);
        return true;
    }

    /**
     * Does nothing until dataReady is true.
     */
    @Override
    protected void onNearTop() {
        if (!dataReady)
            return;

        ChatFacade terminalApi = ChatFacade.getInstance();
        terminalApi.isChatEnabled(terminalApi.getDialogById(chatId));
    }

    /**
     * Loads more history for the dialog, but only once dataReady is true.
     */
    @Override
    protected void onNearBottom() {
        if (!dataReady)
            return;

        ChatFacade terminalApi = ChatFacade.getInstance();
        terminalApi.loadMessageHistory(terminalApi.getDialogById(chatId));
    }

    /**
     * In a closed dialog, the file menu is shown; otherwise copy and delete are offered.
     */
    @Override
    protected void showOwnMessageMenu(ChatMessage chatMessage, Resources resources) {
        if (ChatFacade.getInstance().getDialogById(chatId).isClosed())
            showFileMenu(chatMessage, resources);
        else
            showMessageMenu(chatMessage, new CharSequence[]{resources.getString(R.string.copy),
                    resources.getString(R.string.delete)}, new int[]{R.id.chat_copy, R.id.chat_delete});
    }

    /**
     * Send and attach follow the enabled state. Clearing dataReady when the chat is disabled makes
     * the next refreshDialogState do its full work again.
     */
    @Override
    protected void refreshChatEnabled() {
        super.refreshChatEnabled();
        if (sendButton != null)
            sendButton.setEnabled(isChatEnabled());
        if (attachButton != null)
            attachButton.setEnabled(isChatEnabled());

        refreshDialogState();

        if (!isChatEnabled())
            dataReady = false;
    }
}
