/*
 * Lets the user choose a chat for content shared into the app: either text or one stream Uri, with
 * an optional subject and MIME type. The static show methods dismiss the tracked dialog, pass the
 * content through fragment arguments and track the new one by a weak static reference.
 * onViewCreated shows the subject and a downscaled image preview and fills the list with dialogs
 * from ChatFacade that allow writing, are not closed and are not the system user. onItemClick
 * posts the text, or else the file, to the chosen chat and opens the chat screen.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.ui.chat.controls.ChatDialogView;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.ChatFacade;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SharedContentDialog extends DialogFragment
        implements AdapterView.OnItemClickListener {

    private SharedChatListAdapter adapter;
    /**
     * Weak reference to the dialog shown last; dismissCurrent clears it.
     */
    private static WeakReference<SharedContentDialog> currentDialog;
    /**
     * Set when decoding the preview throws; onStart then closes the dialog.
     */
    private boolean imageLoadFailed = false;

    private static void dismissCurrent() {
        if (currentDialog == null) {
            return;
        }

        SharedContentDialog prev = currentDialog.get();
        if (prev != null) {
            prev.dismiss();
        }
        // Cleared even when the referenced dialog was already collected.
        currentDialog = null;
    }

    public static void showSharedImage(Uri data, String subject, String types,
                                       FragmentManager manager)
    {
        if (manager == null) {
            return;
        }

        // Closes the dialog tracked so far before showing a new one.
        dismissCurrent();

        SharedContentDialog dlg = new SharedContentDialog();
        try {
            Bundle args = new Bundle();
            args.putParcelable(Intent.EXTRA_STREAM, data);
            args.putString(Intent.EXTRA_SUBJECT, subject);
            args.putString(Intent.EXTRA_MIME_TYPES, types);
            dlg.setArguments(args);
            // If show throws IllegalStateException, nothing is shown and currentDialog stays null,
            // since dismissCurrent has already cleared it.
            dlg.show(manager, null);
            currentDialog = new WeakReference<>(dlg);
        } catch (IllegalStateException ignored) {}
    }

    public static void showSharedText(String text, String subject,
                                      FragmentManager manager)
    {
        if (manager == null) {
            return;
        }

        dismissCurrent();

        SharedContentDialog dlg = new SharedContentDialog();
        try {
            Bundle args = new Bundle();
            args.putString(Intent.EXTRA_TEXT, text);
            args.putString(Intent.EXTRA_SUBJECT, subject);
            dlg.setArguments(args);
            dlg.show(manager, null);
            currentDialog = new WeakReference<>(dlg);
        } catch (IllegalStateException ignored) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window has no title and a transparent background, and touches outside it do not
            // cancel it.
            dialog.requestWindowFeature(STYLE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCanceledOnTouchOutside(false);
        }
        return inflater.inflate(R.layout.fragment_shared_content, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = getActivity();
        Bundle args = getArguments();
        ChatFacade facade = ChatFacade.getInstance();
        // The arguments and activity are read before dismiss.
        String text = args == null ? null : args.getString(Intent.EXTRA_TEXT);
        Uri data = args == null ? null : (Uri) args.getParcelable(Intent.EXTRA_STREAM);

        dismiss();

        Object item = adapter.getItem(position);

        // Only ChatDialog rows lead to a post; any other item ends the click.
        if (!(item instanceof ChatDialog)) {
            return;
        }

        ChatDialog dialog = (ChatDialog)item;

        // Text is used over the stream when both are present; with neither, nothing is posted and
        // the chat screen is not opened.
        if (!TextUtils.isEmpty(text)) {
            facade.postMessage(dialog, text);
        } else if (data != null) {
            facade.postFileFromUri(dialog, data, activity);
        } else {
            return;
        }

        Bundle chatArgs = new Bundle();
        // The chat screen finds the target dialog under the "chat_id" key.
        chatArgs.putLong("chat_id", dialog.id);

        if (activity instanceof MetaTraderBaseActivity) {
            ((MetaTraderBaseActivity) activity).openDialog(MainScreen.CHAT, chatArgs);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onViewCreated, where a decode failure is recorded, and closes the
        // tracked dialog, which is this one when it was opened through the show methods.
        if (imageLoadFailed) {
            dismissCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        Bundle args = getArguments();
        TextView subject = view.findViewById(R.id.subject);
        ImageView image = view.findViewById(R.id.image);
        String mimeType = args == null ? null : args.getString(Intent.EXTRA_MIME_TYPES);
        String subjectText = args == null ? null : args.getString(Intent.EXTRA_SUBJECT);
        Uri data = args == null ? null : (Uri) args.getParcelable(Intent.EXTRA_STREAM);

        if (subject != null) {
            if (!TextUtils.isEmpty(subjectText)) {
                subject.setText(subjectText);
            } else {
                subject.setVisibility(View.GONE);
            }
        }

        if (image != null) {

            try {
                // A preview is decoded only for a stream whose MIME type starts with "image/";
                // otherwise the image view is hidden.
                if (data == null || mimeType == null || !mimeType.startsWith("image/")) {
                    image.setVisibility(View.GONE);
                } else {
                    // Decodes a preview scaled down to about the screen size.
                    int maxSize = Math.max(activity.getResources().getDisplayMetrics().widthPixels,
                            activity.getResources().getDisplayMetrics().heightPixels);
                    Bitmap thumbnail = decodeScaled(activity.getContentResolver(), data, maxSize);
                    image.setImageBitmap(thumbnail);
                }
            } catch (IOException ex) {
                // The error is logged and the flag is set; the chat list below is still built.
                Journal.add("Chat", "Unable to share: " + ex.getMessage());
                imageLoadFailed = true;
            }
        }

        adapter = new SharedChatListAdapter(getActivity());
        ListView chats = view.findViewById(R.id.chats);

        if (chats != null) {
            chats.setAdapter(adapter);
            chats.setOnItemClickListener(this);
        }

        // This call fills the list, because the adapter loads its dialogs in notifyDataSetChanged.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the image twice: first only its size, then the pixels at a power-of-two sample size.
     */
    private static Bitmap decodeScaled(ContentResolver resolver, Uri uri, int maxSize)
            throws IOException
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, opts);
        }

        int sample = 1;
        // The sample doubles while half the current scale would still reach maxSize on either
        // side. For 4000x3000 with maxSize 1080, 2000 passes and the next test fails (1000 and
        // 750), so sample is 2 and the bitmap is 2000x1500. Unknown sizes or maxSize 0 keep sample
        // 1.
        while (maxSize > 0 && (opts.outWidth / (sample * 2) >= maxSize
                || opts.outHeight / (sample * 2) >= maxSize)) {
            sample *= 2;
        }

        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sample;
        // A new stream is opened because the size pass used up the first one; try-with-resources
        // closes each.
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, decodeOpts);
        }
    }

    /**
     * Keeps a copy of the qualifying dialogs, rebuilt on every notifyDataSetChanged.
     */
    private static class SharedChatListAdapter extends BaseAdapter {

        private final Context context;
        private final List<Object> dialogs = new ArrayList<>();

        public SharedChatListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return dialogs.size();
        }

        @Override
        public Object getItem(int position) {
            return dialogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            // The cast holds because only ChatDialog objects are ever added to the list.
            ChatDialog dialog = (ChatDialog) item;

            // A recycled ChatDialogView is rebound; anything else is replaced by a new view.
            if (convertView != null && convertView instanceof ChatDialogView) {
                ChatDialogView view = (ChatDialogView) convertView;
                view.setData(dialog);
                return convertView;
            } else {
                ChatDialogView view = new ChatDialogView(context);
                view.setData(dialog);

                return view;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            ChatFacade facade = ChatFacade.getInstance();
            int count = facade.getDialogsCount();

            // Rebuilt from scratch, keeping non-null dialogs that allow writing, are not the
            // system user and are not closed.
            dialogs.clear();

            for (int i = 0; i < count; i++) {
                ChatDialog dialog = facade.getDialog(i);
                if (dialog != null &&
                        dialog.hasPermissionWriter() &&
                        !dialog.isMql5SystemUser() &&
                        !dialog.isClosed())
                {
                    dialogs.add(dialog);
                }
            }
            // super is called after the rebuild so the ListView reads the new contents.
            super.notifyDataSetChanged();
        }
    }
}
