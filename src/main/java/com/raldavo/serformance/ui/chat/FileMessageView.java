/*
 * Renders a chat row for a file attachment: a preview image, the message text, the size or
 * download progress, the time, the author icon and a mark icon, aligned right for the current
 * user's own messages. setMessage stores the message and its predecessor and calls bindMessage,
 * which fills every view. Afterwards, events delivered through Publisher refresh only the parts
 * they affect. A click on the preview or the download button starts or cancels a download through
 * ChatFacade, first asking for storage write permission. While that permission is pending, a
 * separate listener retries the save when the permission event arrives.
 */
package com.raldavo.serformance.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.AttachmentFile;
import com.raldavo.serformance.tools.Permissions;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.ui.chat.controls.ChatDownloadButton;
import com.raldavo.terr.ChatFacade;

public class FileMessageView extends ChatItemView implements TerminalEventListener, View.OnClickListener, View.OnLongClickListener {
    private TextView messageText;
    private TextView sizeText;
    private TextView timeText;
    private TextView outerFileText;
    private ImageView previewView;
    private ChatDownloadButton downloadButton;
    private ImageView userIcon;
    private View container;
    private ImageView markIcon;

    private ChatMessage message;
    private ChatMessage previousMessage;
    private ChatDialog dialog;

    /**
     * Last file state shown by updateFileInfo; Integer.MIN_VALUE marks nothing shown yet, and
     * setMessage resets it so a reused view rewrites the size text for its new message.
     */
    private int downloadState = Integer.MIN_VALUE;
    /**
     * True while a save waits for the storage permission; the permission listener resumes the save
     * only while this is still true, and rebinding or detaching clears it.
     */
    private boolean saveRequested = false;

    private TerminalEventListener permissionListener = new TerminalEventListener() {
        @Override
        public void onEvent(int eventId, int arg, Object payload) {
            // Only event id 0 on the permission channel is handled, and only for the request id
            // that saveFile uses.
            if (eventId != 0)
                return;

            switch (arg) {
                case R.id.permission_attachment_save:
                    if (saveRequested)
                        saveFile();
                    break;
            }
        }
    };

    private void bindMessage() {
        if (message == null)
            return;

        final boolean sameAuthor = ChatItemView.isSameAuthor(dialog, message, previousMessage);
        final long authorId = message.author;
        final long currentUserId = ChatFacade.getInstance().getCurrentUserId();
        final int authorNature = (authorId < currentUserId) ? -1 : ((authorId == currentUserId) ? 0 : 1);

        setupUserIcon(getContext(), userIcon, message, dialog, sameAuthor);

        if (downloadButton != null) {
            downloadButton.setFile(message);
        }

        setMessageText(messageText, message.payload, false);

        setMessageTime(timeText, message.time);

        updateAlignment(message, true);
        refreshPreview();
        updateFileInfo();

        // The mark icon is hidden with GONE when getMarkIcon returns 0, so rows without a mark
        // leave no empty space.
        if (markIcon != null) {
            int icon = getMarkIcon(message, dialog);
            if (icon != 0) {
                markIcon.setImageResource(icon);
                markIcon.setVisibility(VISIBLE);
            } else {
                markIcon.setVisibility(GONE);
            }
        }
    }

    private void saveFile() {
        final Context context = getContext();
        // A failed or still-pending message can't be saved or downloaded.
        if ((message == null) || message.isError() || message.isPending())
            return;

        // Set before the request so the permission callback can resume this call. When the context
        // is not an Activity, the permission step is skipped and the save goes ahead.
        saveRequested = true;
        if (context instanceof Activity)
        if (!Permissions.requestPermission(
                (Activity)context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.id.permission_attachment_save
        )) {
            // Permission is not granted yet: saveRequested stays true, and the permission event
            // calls saveFile again.
            return;
        }

        saveRequested = false;

        final ChatFacade chatFacade = ChatFacade.getInstance();
        int fileState = chatFacade.getFileState(message.id);
        // A negative state means no transfer is running, so the tap starts a download into the
        // file from fileDownload, or does nothing if that returns null. Any other state cancels
        // the running transfer, so repeated taps toggle.
        if (fileState < 0) {
            AttachmentFile file = message.fileDownload(context);
            if (file != null)
                chatFacade.downloadFile(message.id, message.fileSize, file);
        } else
            chatFacade.cancelFile(message.id);
    }

    public FileMessageView(Context context) {
        super(context);

        // The layout is inflated before initViews because initViews looks up its children;
        // subclasses override inflateLayout to supply another layout.
        inflateLayout(context);

        initViews();
    }

    @Override
    public void setMessage(ChatMessage m, ChatMessage prevM, ChatDialog c) {
        super.setMessage(m, prevM, c);

        saveRequested = false;
        message = m;
        previousMessage = prevM;
        dialog = c;

        downloadState = Integer.MIN_VALUE;

        bindMessage();
    }

    @SuppressWarnings("deprecation")
    protected void updateAlignment(ChatMessage message, boolean animate) {
        final ChatFacade chatFacade = ChatFacade.getInstance();
        final Resources resources = getResources();
        if ((container == null) || (resources == null) || (message == null))
            return;

        // Own messages are aligned right and all others left; only the gravity of the container
        // changes.
        final boolean isMine = (message.author == chatFacade.getCurrentUserId());
        final int gravity;
        if (isMine)
            gravity = Gravity.RIGHT;
        else
            gravity = Gravity.LEFT;

        // The cast requires the container to sit inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
        params.gravity = gravity;
        container.setLayoutParams(params);
    }

    @Override
    protected void initViews() {
        super.initViews();
        messageText = findViewById(R.id.message);
        sizeText = findViewById(R.id.file_size);
        timeText = findViewById(R.id.message_outer);
        outerFileText = findViewById(R.id.message_outer_file);
        downloadButton = findViewById(R.id.file_state);
        previewView = findViewById(R.id.preview);
        userIcon = findViewById(R.id.user_icon);
        markIcon = findViewById(R.id.mark);

        // The preview and the download button share one click handler, and onLongClick returns
        // false, so long clicks are not consumed.
        if (previewView != null) {
            previewView.setOnClickListener(this);
            previewView.setOnLongClickListener(this);
        }
        if (downloadButton != null) {
            downloadButton.setOnClickListener(this);
            downloadButton.setOnLongClickListener(this);
        }
    }

    @Override
    public void onEvent(int eventId, int arg, Object payload) {
        // Event 17 refreshes the preview and file info, 2 redraws only the author icon, and 1
        // reloads the dialog by id before rebinding everything; other ids are ignored.
        switch (eventId) {
            case 17:
                if (message != null) {
                    refreshPreview();
                    updateFileInfo();
                }
                break;
            case 2:
                if (message == null)
                    break;

                final boolean sameAuthor = ChatItemView.isSameAuthor(dialog, message, previousMessage);
                setupUserIcon(getContext(), userIcon, message, dialog, sameAuthor);
                break;
            case 1:
                if (dialog != null)
                    dialog = ChatFacade.getInstance().getDialogById(dialog.id);

                if (message != null)
                    bindMessage();
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // These subscriptions are paired with the unsubscribes in onDetachedFromWindow, so a
        // detached view receives no events.
        Publisher.subscribe((short) 4001, this);
        Publisher.subscribe((short) 9000, permissionListener);

        final ChatFacade chatFacade = ChatFacade.getInstance();
        // The message stays registered as outgoing with the facade for as long as the view is
        // attached.
        chatFacade.addOutgoing(message);
    }

    @Override
    public void onClick(View v) {
        if ((message != null) && (message.id > 0))
            saveFile();
        else
            ChatFacade.getInstance().cancelFile(message.id);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        final ChatFacade chatFacade = ChatFacade.getInstance();
        chatFacade.removeOutgoing(message);

        Publisher.unsubscribe((short) 4001, this);
        Publisher.unsubscribe((short) 9000, permissionListener);
        // A save still waiting for permission is dropped once the view leaves the window.
        saveRequested = false;
        super.onDetachedFromWindow();
    }

    protected void inflateLayout(Context context) {
        inflate(context, R.layout.record_chat_file, this);
        // Cached for updateAlignment, which changes its gravity.
        container = findViewById(R.id.container);
    }

    protected void refreshPreview() {
        final ChatFacade chatFacade = ChatFacade.getInstance();
        final Context context = getContext();

        // Falls back to the generic attachment drawable when the facade has no bitmap for this
        // message.
        ChatFacade.ChatAttachment attachment = chatFacade.getImageAttachmentFromContext(context, message);
        if ((attachment != null) && (attachment.getBitmap() != null))
            setPreview(previewView, attachment);
        else if (previewView != null) {
            previewView.setImageResource(R.drawable.image_attachment_generic);
        }
    }

    protected void setPreview(ImageView imageView, ChatFacade.ChatAttachment attachment) {
        if (imageView != null) {
            imageView.setImageBitmap(attachment.image);
        }
    }

    protected void updateFileInfo() {
        final ChatFacade chatFacade = ChatFacade.getInstance();

        // Requires a non-null message; both callers check this first.
        int fileState = chatFacade.getFileState(message.id);
        // An unchanged state only redraws the button and leaves the text alone.
        if (fileState == downloadState) {
            downloadButton.invalidate();
            return;
        }
        downloadState = fileState;

        if (sizeText != null) {
            // A message that is not pending and has no running transfer shows only its total size.
            // Otherwise the state counts as bytes done, e.g. state 512 with fileSize 2048 shows
            // the formatted 512 over the formatted 2048. A pending message with a negative state
            // shows zero over the total.
            if (!message.isPending() && (downloadState < 0))
                sizeText.setText(Formatter.formatShortFileSize(getContext(), message.fileSize));
            else {
                int currentDownloaded = (downloadState >= 0) ? downloadState : 0;
                sizeText.setText(Formatter.formatShortFileSize(getContext(), currentDownloaded) + " / " + Formatter.formatShortFileSize(getContext(), message.fileSize));
            }
            downloadButton.invalidate();
        }

        if (outerFileText != null) {
            String displayTime = formatTime(message.time);
            outerFileText.setText(displayTime);
        }
    }

}
