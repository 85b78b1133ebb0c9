/*
 * Shows and edits the settings of one chat (name, description, links, public or limited flag,
 * mute, avatar) together with its member list, as a floating dialog on tablets or as a screen
 * opened through the activity on phones. The chat id comes from the "chat_id" argument, and the
 * methods look the chat up again by that id through the ChatFacade singleton instead of keeping a
 * copy. onViewCreated binds the views and the member adapter, onStart loads the data, asks for a
 * member sync, subscribes two Publisher listeners and redraws, and onStop writes edits back and
 * unsubscribes. Publisher events, member taps, the avatar picker result and the menu items all
 * feed back into ChatFacade calls and then into updateViews and refreshOptionsMenu.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.CardDrawable;
import com.raldavo.anader.ui.TextInput;
import com.raldavo.anader.ui.TitleBar;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.NetworkMonitor;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.serformance.ui.MainActivity;
import android.widget.SearchView;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.ChatFacade;

import java.util.ArrayList;
import java.util.List;

import unnamed.CropTitleBarHelper;

public class ChatPropertiesFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ChatUsersAdapter usersAdapter;
    /**
     * Zero means not loaded yet: loadDialogData reads the argument only while this is zero, so an
     * id already set survives later onStart calls.
     */
    private long chatId;

    private TextInput nameInput;
    private TextView nameView;
    private EditText descriptionInput;
    private TextView descriptionView;
    private EditText linksInput;
    private TextView linksView;
    private ImageView avatarView;
    private ProgressBar avatarProgress;

    /**
     * These three toggles stay null until onViewCreated, and every use checks for null because
     * findViewById may find nothing.
     */
    private CheckedTextView limitedMark = null;
    private CheckedTextView publicMark = null;
    private CheckedTextView muteMark = null;

    /**
     * userIndex is a position in the facade's member list, not in the ListView, which has an extra
     * header row in front. The user's role comes back through a one-element array that
     * getDialogUser fills.
     */
    private void showUserRoleDialog(int userIndex) {
        Activity activity = getActivity();
        ChatFacade facade = ChatFacade.getInstance();

        final int[] userRole = new int[1];
        final ChatUser user = facade.getDialogUser(chatId, userIndex, userRole);
        final ChatDialog dialog = facade.getDialogById(chatId);

        if (dialog == null) {
            return;
        }

        // Without moderator rights, or in a closed chat, a tap opens a private chat with that
        // member instead, except inside a private chat or when the member is the current user.
        if (!dialog.hasPermissionModerator() || dialog.isClosed()) {
            if (dialog.type != ChatDialog.T_PRIVATE && user != null && user.id != facade.getCurrentUserId()) {
                facade.openPrivateDialog(user);
            }

            return;
        }

        // The current user cannot change their own role, and the dialog builder needs a live
        // activity.
        if ((user == null) || (user.id == facade.getCurrentUserId()) || (activity == null)) {
            return;
        }

        if (!dialog.hasPermissionModerator()) {
            return; // Only moderators
        }

        // Both flag checks are bit tests on the role value, so any member whose role carries the
        // admin or moderate bit can be changed only by someone holding admin permission.
        if ((userRole[0] & ChatUser.CHAT_PERMISSION_FLAG_ADMIN) != 0 && !dialog.hasPermissionAdmin()) {
            return; // Only admin
        }

        if ((userRole[0] & ChatUser.CHAT_PERMISSION_FLAG_MODERATE) != 0 && !dialog.hasPermissionAdmin()) {
            return; // Only admin
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The row used for any role value the switch below does not match is index 3, the reader
        // entry.
        int selection = 3;

        // The role is mapped to a row of userRoles: admin gives 0, moderator 1, role value 1 gives
        // 2 (the writer entry) and none gives 3.
        switch (userRole[0]) {
        case ChatUser.CHAT_USER_ROLE_NONE:
            selection = 3;
            break;
        case 1:
            selection = 2;
            break;
        case ChatUser.CHAT_USER_ROLE_MODERATOR:
            selection = 1;
            break;
        case ChatUser.CHAT_USER_ROLE_ADMIN:
            selection = 0;
            break;
        }

        // The order of these five entries must match both the role-to-row mapping above and the
        // row-to-role switch in onClick, and index 4 is the remove entry.
        final CharSequence[] userRoles = new CharSequence[] {
                activity.getString(R.string.chat_admin),
                activity.getString(R.string.chat_moderator),
                activity.getString(R.string.chat_writer),
                activity.getString(R.string.chat_reader),
                activity.getString(R.string.chat_remove_user)
        };

        builder.setTitle(R.string.chat_permission)
                .setSingleChoiceItems(userRoles, selection, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selection) {
                        // The remove row deletes the member outright and does not go through
                        // setAccess.
                        if (selection == 4) {
                            facade.deleteDialogUser(dialog, user);
                            dialogInterface.dismiss();
                            return;
                        }

                        // A moderator without admin rights can reach this dialog for ordinary
                        // members, so picking the admin row only closes the dialog and changes
                        // nothing.
                        if (selection == 0 && !dialog.hasPermissionAdmin()) {
                            dialogInterface.dismiss();
                            return;
                        }

                        // This is only a starting value, because each reachable case of the switch
                        // overwrites it.
                        int role = ChatUser.CHAT_USER_ROLE_MODERATOR;

                        switch (selection) {
                        case 0:
                            role = ChatUser.CHAT_USER_ROLE_ADMIN;
                            break;
                        case 1:
                            role = ChatUser.CHAT_USER_ROLE_MODERATOR;
                            break;
                        case 2:
                            role = 1;
                            break;
                        case 3:
                            role = ChatUser.CHAT_USER_ROLE_NONE;
                            break;
                        // The default case is reached only for an index outside 0 to 4; it returns
                        // without dismissing and without changing access.
                        default:
                            return;
                        }

                        // Tapping a row applies the change at once, while the cancel button below
                        // closes the dialog with no change.
                        dialogInterface.dismiss();
                        facade.setAccess(dialog, user, role);
                    }
                });

        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Returns whether the chooser was shown. That happens only for a non-private chat that the
     * user administers and that is not closed.
     */
    private boolean showAvatarDialog() {
        final ChatFacade facade = ChatFacade.getInstance();
        final ChatDialog dialog = facade.getDialogById(chatId);

        if (dialog == null || dialog.type == ChatDialog.T_PRIVATE || !dialog.hasPermissionAdmin() || dialog.isClosed()) {
            return false;
        }

        final Activity activity = getActivity();
        final Resources r = (activity == null) ? null : activity.getResources();

        if (r == null) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        CharSequence[] items;

        // The remove entry is offered only when the chat has an avatar hash, so index 2 in the
        // click handler can only be chosen then.
        if (dialog.avatarHash == null) {
            items = new CharSequence[] {
                    r.getString(R.string.document_from_gallery),
                    r.getString(R.string.document_from_file)
            };
        } else {
            items = new CharSequence[] {
                    r.getString(R.string.document_from_gallery),
                    r.getString(R.string.document_from_file),
                    r.getString(R.string.remove)
            };
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    // The gallery and file choices use the same request code, so onActivityResult
                    // treats both results the same way.
                    ImagePicker.pickImage(ChatPropertiesFragment.this, R.id.chat_request_camera_attachment);
                    break;
                case 1:
                    ImagePicker.pickDocument(ChatPropertiesFragment.this, R.id.chat_request_camera_attachment);
                    break;
                case 2:
                    // Passing null as the new avatar removes the current one.
                    facade.setAvatar(chatId, null);
                    break;
                }
            }
        });

        builder.show();
        return true;
    }

    @Override
    protected void onDismissRequested() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick ends here, so no error is logged for it.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == R.id.chat_request_camera_attachment && data != null) {
            try {
                Uri uri = data.getData();

                if (uri == null) {
                    Journal.add("Chat", "unable to process avatar image: uri null");
                } else {
                    Journal.debug("%1$s", "Avatar uri: " + uri.toString());

                    Bitmap bitmap = ChatFacade.loadBitmap(getActivity(), uri);

                    if (bitmap == null) {
                        Journal.add("Chat", "unable to read avatar image from \"" + uri + "\"");
                    } else {
                        ChatCropDialog.showForChat(getMainActivity(), bitmap, chatId);
                    }
                }
            } catch (OutOfMemoryError e) {
                Journal.add("Chat", "unable to process avatar image: out of memory");
                // Memory is requested back right after the failed decode, before the toast is
                // built.
                System.gc();

                Activity activity = getActivity();

                if (activity != null) {
                    Toast toast = Toast.makeText(activity, R.string.chat_avatar_error, Toast.LENGTH_LONG);

                    // makeText is checked for null before show.
                    if (toast != null) {
                        toast.show();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();

        if (dialog != null) {
            // requestWindowFeature has to come before the dialog's content is set, which is why it
            // runs here rather than after inflation.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            Window window = dialog.getWindow();

            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        return inflater.inflate(R.layout.fragment_chat_propertyes, container, false);
    }

    /**
     * Switches each field between its editable input and its read-only text. edit is true only for
     * an admin of a chat that is not closed. A static text view shows only when editing is off and
     * its text is non-empty, and the description and links inputs also need isDescriptionEnable or
     * isLinksEnable. For example, a non-admin viewing a group with an empty description sees
     * neither the description input nor its text.
     */
    private void updateViews() {
        ChatFacade facade = ChatFacade.getInstance();
        ChatDialog dialog = facade.getDialogById(chatId);

        if (dialog == null) {
            return;
        }

        boolean edit = dialog.hasPermissionAdmin() && !dialog.isClosed();

        if (nameInput != null) {
            if (edit) {
                nameInput.setEnabled(true);
                nameInput.setVisibility(View.VISIBLE);
            } else {
                nameInput.setEnabled(false);
                nameInput.setVisibility(View.GONE);
            }
        }

        if (nameView != null) {
            if (edit || TextUtils.isEmpty(dialog.name)) {
                nameView.setVisibility(View.GONE);
            } else {
                nameView.setVisibility(View.VISIBLE);
            }

            nameView.setText(dialog.name);
        }

        if (descriptionInput != null) {
            if (edit && dialog.isDescriptionEnable()) {
                descriptionInput.setEnabled(true);
                descriptionInput.setVisibility(View.VISIBLE);
            } else {
                descriptionInput.setEnabled(false);
                descriptionInput.setVisibility(View.GONE);
            }
        }

        if (descriptionView != null) {
            if (edit || TextUtils.isEmpty(dialog.description)) {
                descriptionView.setVisibility(View.GONE);
            } else {
                descriptionView.setVisibility(View.VISIBLE);
            }

            descriptionView.setText(dialog.description);
        }

        if (linksInput != null) {
            if (edit && dialog.isLinksEnable()) {
                linksInput.setEnabled(true);
                linksInput.setVisibility(View.VISIBLE);
            } else {
                linksInput.setEnabled(false);
                linksInput.setVisibility(View.GONE);
            }
        }

        if (linksView != null) {
            if (edit || TextUtils.isEmpty(dialog.links)) {
                linksView.setVisibility(View.GONE);
            } else {
                linksView.setVisibility(View.VISIBLE);
            }

            linksView.setText(dialog.links);
        }

        if (publicMark != null) {
            // The public toggle is offered only for channels and the limited toggle only for
            // groups, and both only when editing is allowed.
            publicMark.setVisibility(edit && dialog.type == ChatDialog.T_CHANNEL ? View.VISIBLE : View.GONE);
        }

        if (limitedMark != null) {
            limitedMark.setVisibility(edit && dialog.type == ChatDialog.T_GROUP ? View.VISIBLE : View.GONE);
        }

        // Groups and channels get a title naming their kind, and any other type, such as a private
        // chat, gets its displayText as subtitle.
        switch (dialog.type) {
        case ChatDialog.T_GROUP:

            if (dialog.isLimited()) {
                setTitleResource(R.string.chat_limited_group);
            } else {
                setTitleResource(R.string.chat_unlimited_group);
            }

            break;
        case ChatDialog.T_CHANNEL:

            if (dialog.isPublic()) {
                setTitleResource(R.string.chat_public_channel);
            } else {
                setTitleResource(R.string.chat_private_channel);
            }

            break;
        default:
            setSubtitle(dialog.displayText());
            break;
        }

        // While an avatar upload runs, the image is made INVISIBLE rather than GONE so that it
        // keeps its space, and the progress bar shows in its place.
        boolean uploading = facade.isAvatarInUpload(chatId);

        if (avatarView != null) {
            Drawable icon = ChatListAdapter.createDialogAvatar(getActivity(), dialog);
            avatarView.setImageDrawable(icon);
            avatarView.setVisibility(uploading ? View.INVISIBLE : View.VISIBLE);
        }

        if (avatarProgress != null) {
            avatarProgress.setVisibility(uploading ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.actionbar_back:
            closeDialog();
            break;
        case R.id.mute_mark:
            ChatFacade facade = ChatFacade.getInstance();
            ChatDialog dialog = facade.getDialogById(chatId);
            // The new mute state is the opposite of the checkbox. It is sent and the box flipped
            // only when it differs from the chat's stored state. For example, an unchecked box on
            // an unmuted chat gives mute true, muteDialog(true) and a checked box. A stale box
            // (unchecked while the chat is muted) gives no call, and updateMuteMark resyncs it on
            // the next event.
            final boolean mute = muteMark != null && !muteMark.isChecked();

            if (dialog != null && muteMark != null && dialog.isMuted() != mute) {
                facade.muteDialog(dialog, mute);
                muteMark.setChecked(mute);
            }

            break;
        case R.id.avatar:
            showAvatarDialog();
            break;
        }
    }

    /**
     * Any event on its topic only rebuilds the menu, whose items depend on permissions and on
     * NetworkMonitor.isOnline.
     */
    private final TerminalEventListener chatListener = new TerminalEventListener() {
        @Override
        public void onEvent(int message, int result, Object data) {
            refreshOptionsMenu();
        }
    };

    /**
     * Sorts events by message code, and ignores all of them while the fragment has no
     * MainActivity.
     */
    private final TerminalEventListener eventListener = new TerminalEventListener() {
        @Override
        public void onEvent(int message, int result, Object data) {
            MainActivity activity = getMainActivity();

            if (activity == null) {
                return;
            }

            switch (message) {
            // Codes 0, 1 and 2 reload the member count, redraw the property views and rebuild the
            // menu.
            case 0:
            case 1:
            case 2:
                if (usersAdapter != null) {
                    usersAdapter.notifyDataSetChanged();
                }

                updateViews();
                refreshOptionsMenu();
                break;
            case 26:
                updateMuteMark();
                break;
            case 16:

                // Code 16 acts only when the result is -9 and the data is a ChatUser. It then
                // shows the chat_group_banned string for groups, the chat_channel_banned string
                // for other non-private types, and nothing for private chats.
                if (result == -9 && data instanceof ChatUser) {
                    Resources r = activity.getResources();
                    ChatUser user = (ChatUser) data;
                    ChatFacade facade = ChatFacade.getInstance();
                    ChatDialog dialog = facade.getDialogById(chatId);

                    if (dialog == null) {
                        return;
                    }

                    switch (dialog.type) {
                    case ChatDialog.T_PRIVATE:
                        break;
                    case ChatDialog.T_GROUP:
                        Toast.makeText(activity, r.getString(R.string.chat_group_banned, user.name),
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(activity, r.getString(R.string.chat_channel_banned, user.name),
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                break;
            case 13:

                // Code 13 with a ChatDialog opens that chat. A tablet first dismisses this dialog,
                // a phone first returns to the root screen, and both then open the CHAT screen
                // under the same "chat_id" key.
                if (data instanceof ChatDialog) {
                    ChatDialog dialog = (ChatDialog) data;
                    Bundle bundle = new Bundle();
                    bundle.putLong("chat_id", dialog.id);

                    if (DisplayUtils.isTablet()) {
                        dismiss();
                    } else {
                        activity.resetToRoot();
                    }

                    activity.openDialog(MainScreen.CHAT, bundle);
                } else {
                    Toast.makeText(activity, R.string.chat_create_error, Toast.LENGTH_SHORT).show();
                }

                break;
            }
        }
    };

    /**
     * The checkbox mirrors the stored mute state. The toggle is hidden only for a channel that is
     * also hidden, and shown in every other case.
     */
    private void updateMuteMark() {
        ChatDialog dialog = ChatFacade.getInstance().getDialogById(chatId);

        if (dialog == null || muteMark == null) {
            return;
        }

        muteMark.setChecked(dialog.isMuted());
        muteMark.setVisibility(!dialog.isHidden() || dialog.type != ChatDialog.T_CHANNEL ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // On tablets the dialog window takes the content's width and the full height of the
        // screen.
        if (DisplayUtils.isTablet()) {
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();

            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }

        // This must run first, because it reads chatId from the arguments, and the sync, the views
        // and the menu below all look the chat up by that id.
        loadDialogData();
        ChatFacade.getInstance().syncDialogUsers(chatId);

        // Each subscription here is paired with an unsubscribe in onStop, so the listeners only
        // get events while the fragment is started.
        Publisher.subscribe((short) 4001, eventListener);
        Publisher.subscribe((short) 32766, chatListener);

        updateViews();
        updateMuteMark();
        refreshOptionsMenu();
    }

    /**
     * Copies the chat's stored name, description, links and flags into both the inputs and the
     * read-only views, which overwrites any unsaved text. If no chat is found for the id, the
     * fragment closes itself.
     */
    private void loadDialogData() {
        if (chatId == 0) {
            Bundle bundle = getArguments();
            chatId = (bundle != null) ? bundle.getLong("chat_id") : 0;
        }

        ChatFacade facade = ChatFacade.getInstance();
        ChatDialog dialog = facade.getDialogById(chatId);

        if (dialog == null) {
            closeDialog();
            return;
        }

        if (nameInput != null) {
            nameInput.setText(dialog.name);
            // The current name is also set as the input's right hint.
            nameInput.setRightHint(dialog.name);
        }

        if (descriptionInput != null) {
            descriptionInput.setText(dialog.description);
        }

        if (nameView != null) {
            nameView.setText(dialog.name);
        }

        if (descriptionView != null) {
            descriptionView.setText(dialog.description);
        }

        if (linksView != null) {
            linksView.setText(dialog.links);
        }

        if (linksInput != null) {
            linksInput.setText(dialog.links);
        }

        if (publicMark != null) {
            publicMark.setChecked(dialog.isPublic());
        }

        if (limitedMark != null) {
            limitedMark.setChecked(dialog.isLimited());
        }

        if (usersAdapter != null) {
            usersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both paths pass the id under "chat_id", the key that loadDialogData reads. A tablet shows
     * the fragment as a floating dialog, and a phone asks the activity to open the CHAT_PROPERTIES
     * screen.
     */
    public static void showChatProperties(MetaTraderBaseActivity activity, long chatId) {
        if (activity == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("chat_id", chatId);

        if (DisplayUtils.isTablet()) {
            ChatPropertiesFragment dialog = new ChatPropertiesFragment();
            dialog.setArguments(bundle);
            dialog.show(activity.getFragmentManager(), null);
        } else {
            activity.openDialog(MainScreen.CHAT_PROPERTIES, bundle);
        }
    }

    /**
     * Lists the chat's members, fetching each one from the facade by index on every call.
     * userCount caches the count and changes only in notifyDataSetChanged, and userRoles is one
     * reused out-array for the role of the row being drawn.
     */
    private class ChatUsersAdapter extends BaseAdapter {
        private final Context context;
        private final int[] userRoles = new int[1];
        private int userCount = 0;

        public ChatUsersAdapter(Context context) {
            this.context = context;
            // The override below is called here so that the first count is read before the list
            // asks for it.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return userCount;
        }

        @Override
        public Object getItem(int i) {
            ChatFacade facade = ChatFacade.getInstance();
            // A null role array is passed because only the user object is wanted here.
            return facade.getDialogUser(chatId, i, null);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ChatFacade facade = ChatFacade.getInstance();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (view == null) {
                view = inflater.inflate(R.layout.record_chat_search_item, viewGroup, false);
            }

            // getDialogUser writes this row's role into userRoles, and the status switch below
            // reads it later in the same call.
            final ChatUser user = facade.getDialogUser(chatId, i, userRoles);

            ImageView imageView = view.findViewById(R.id.icon);
            TextView nameView = view.findViewById(R.id.name);
            TextView loginView = view.findViewById(R.id.login);
            TextView statusView = view.findViewById(R.id.user_status);

            // An index with no user stays counted but its row is hidden, and a recycled row is
            // made visible again below.
            if (user == null) {
                view.setVisibility(View.GONE);
                return view;
            }

            view.setVisibility(View.VISIBLE);

            if (nameView != null) {
                nameView.setText(user.displayText());
            }

            if (loginView != null) {
                loginView.setText(user.login);
            }

            if (imageView != null) {
                Drawable icon = ChatListAdapter.createUserAvatar(context, user);
                imageView.setImageDrawable(icon);
            }

            if (statusView != null) {
                statusView.setVisibility(View.VISIBLE);

                // Only admin, moderator and none get a label, so role value 1 and any other value
                // clear the status text.
                switch (userRoles[0]) {
                case ChatUser.CHAT_USER_ROLE_ADMIN:
                    statusView.setText(R.string.chat_admin);
                    break;
                case ChatUser.CHAT_USER_ROLE_MODERATOR:
                    statusView.setText(R.string.chat_moderator);
                    break;
                case ChatUser.CHAT_USER_ROLE_NONE:
                    statusView.setText(R.string.chat_reader);
                    break;
                default:
                    statusView.setText(null);
                    break;
                }
            }

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            ChatFacade facade = ChatFacade.getInstance();
            userCount = facade.getDialogUsersCount(chatId);
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (i >= 1) {
            showUserRoleDialog(i - 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Edits are saved while the views still hold their text, before the listeners are removed.
        saveChanges();
        Publisher.unsubscribe((short) 32766, chatListener);
        Publisher.unsubscribe((short) 4001, eventListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final View header = View.inflate(view.getContext(), R.layout.record_chat_common_properties, null);
        ListView usersList = view.findViewById(R.id.users_list);
        usersAdapter = new ChatUsersAdapter(getActivity());

        if (usersList != null) {
            usersList.addHeaderView(header);
            usersList.setAdapter(usersAdapter);
            usersList.setOnItemClickListener(this);
        }

        nameInput = view.findViewById(R.id.group_name);
        nameView = view.findViewById(R.id.group_name_static);
        descriptionInput = view.findViewById(R.id.description);
        descriptionView = view.findViewById(R.id.description_static);
        linksInput = view.findViewById(R.id.links);
        linksView = view.findViewById(R.id.links_static);

        limitedMark = view.findViewById(R.id.limited);
        publicMark = view.findViewById(R.id.public_mark);
        muteMark = view.findViewById(R.id.mute_mark);

        if (nameInput != null) {
            nameInput.setEnabled(false);
        }

        if (descriptionInput != null) {
            descriptionInput.setEnabled(false);
        }

        if (limitedMark != null) {
            limitedMark.setVisibility(View.GONE);
        }

        if (publicMark != null) {
            publicMark.setVisibility(View.GONE);
        }

        if (muteMark != null) {
            muteMark.setOnClickListener(this);
        }

        if (linksInput != null) {
            linksInput.setEnabled(false);
        }

        avatarView = view.findViewById(R.id.avatar);
        avatarProgress = view.findViewById(R.id.avatar_progress);

        if (avatarView != null) {
            avatarView.setOnClickListener(this);
        }

        View title = view.findViewById(R.id.title);

        if (title != null) {
            if (DisplayUtils.isTablet()) {
                CropTitleBarHelper host = new CropTitleBarHelper((TitleBar) view.findViewById(R.id.title), this);
                setActionBarHost(host);

                if (title instanceof TitleBar) {
                    ((TitleBar) title).setOnBackListener(this);
                }
            } else {
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the inputs back only for an admin of a chat that is not closed. Each value falls back
     * to the stored one when its view is missing, the public flag is taken only for channels and
     * the limited flag only for groups, and url is always the stored value. updateChat is called
     * only when something differs. For example, if the name is cleared and the description changed
     * from "a" to "b", the old name is kept and updateChat is sent with description "b".
     */
    private void saveChanges() {
        ChatFacade facade = ChatFacade.getInstance();
        ChatDialog dialog = facade.getDialogById(chatId);

        if (dialog == null || !dialog.hasPermissionAdmin() || dialog.isClosed()) {
            return;
        }

        String name = nameInput == null ? dialog.name : nameInput.getText().toString();
        boolean isPublic = dialog.isPublic();
        boolean isLimited = dialog.isLimited();
        String description = descriptionInput == null ? dialog.description : descriptionInput.getText().toString();
        String links = linksInput == null ? dialog.links : linksInput.getText().toString();
        String url = dialog.url;

        if (publicMark != null && dialog.type == ChatDialog.T_CHANNEL) {
            isPublic = publicMark.isChecked();
        }

        if (limitedMark != null && dialog.type == ChatDialog.T_GROUP) {
            isLimited = limitedMark.isChecked();
        }

        // An empty name is not saved and the stored name is kept instead.
        if (TextUtils.isEmpty(name)) {
            name = dialog.name;
        }

        if (TextUtils.equals(dialog.name, name) && dialog.isPublic() == isPublic && dialog.isLimited() == isLimited
                && TextUtils.equals(dialog.description, description) && TextUtils.equals(dialog.links, links)
                && TextUtils.equals(dialog.url, url)) {
            return;
        }

        facade.updateChat(chatId, name, isPublic, isLimited, description, links, url);
    }

    /**
     * Popup for inviting people into the chat. Typed text starts a facade search tagged with
     * R.id.content_list, and onDataChanged swaps between the result list and the logo shown when
     * there are no results. users holds the current members, so that picking one of them does
     * nothing.
     */
    private class UsersSearchPopup extends PopupWindow implements SearchView.OnQueryTextListener,
            AdapterView.OnItemClickListener, ChatSearchView.SearchDataListener {
        private ChatSearchView contentList;
        private View logoView;
        private List<ChatUser> users;

        UsersSearchPopup(Context context) {
            super(context);

            final View rootView = View.inflate(context, R.layout.popup_chat_users_search, null);
            setContentView(rootView);
            setTouchable(true);
            setFocusable(true);
            setOutsideTouchable(true);
            setAnimationStyle(R.style.Animations_PopDownMenu_Right);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // This pixel width is replaced by 300 dp, together with the card background, whenever
            // resources are available.
            setWidth(300);

            final Resources res = context.getResources();

            if (res != null) {
                CardDrawable bgr = new CardDrawable(res, 0, DisplayUtils.dpToPx(2.0f),
                        DisplayUtils.dpToPx(5.0f), DisplayUtils.dpToPx(5.0f));
                setBackgroundDrawable(bgr);
                setWidth((int) DisplayUtils.dpToPx(300.0f));
            }

            // initViews needs the content view set above, because it looks up its views in
            // rootView.
            initViews(rootView, null);
        }

        /**
         * contentList is used without a null check here, so initViews must already have found it.
         */
        public void setUsers(List<ChatUser> users) {
            this.users = users;
            contentList.setMembers(users);
        }

        public void initViews(View rootView, Bundle savedState) {
            SearchView searchView = rootView.findViewById(R.id.filter);
            if (searchView != null) {
                // The query is cleared before the listener is attached, so clearing it does not
                // start a search.
                searchView.setQuery("", true);
                searchView.setOnQueryTextListener(this);
            }

            contentList = rootView.findViewById(R.id.content_list);
            logoView = rootView.findViewById(R.id.logo);

            if (contentList != null) {
                contentList.setOnItemClickListener(this);
                contentList.setOnDataListener(this);
            }
        }

        @Override
        public void onDataChanged(List<ChatUser> data) {
            // A null list counts as empty, and an empty result shows the logo instead of the list.
            int count = data == null ? 0 : data.size();

            if (logoView != null) {
                logoView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }

            if (contentList != null) {
                contentList.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText != null) {
                newText = newText.trim();
            }

            ChatFacade facade = ChatFacade.getInstance();

            if ((newText != null) && (newText.length() >= 3)) {
                facade.searchFriends(newText, R.id.content_list);
            } else if (TextUtils.isEmpty(newText)) {
                facade.checkFriends(4, R.id.content_list);
            } else {
                onDataChanged(null);
            }

            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ChatFacade facade = ChatFacade.getInstance();
            ChatUser user = contentList.getUser(position);
            ChatDialog dialog = facade.getDialogById(chatId);

            if (user != null && user.login != null && dialog != null) {

                if (users != null) {
                    for (int i = 0; i < users.size(); i++) {
                        if (users.get(i).id == user.id) {
                            return;
                        }
                    }
                }

                // The popup stays open if invite reports failure.
                if (facade.invite(dialog, user)) {
                    dismiss();
                }
            }
        }
    }

    /**
     * The anchor is looked up in the fragment's own view on tablets, where its title bar holds the
     * menu, and in the activity on phones. The member list is copied, skipping null users, so the
     * popup can ignore existing members. The popup shows only when the activity is a
     * MetaTraderBaseActivity and an anchor was found.
     */
    private void showAddUserPopup() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        View anchor;

        if (DisplayUtils.isTablet()) {
            View rootView = getView();

            if (rootView != null) {
                anchor = rootView.findViewById(R.id.menu_chat_add_user);
            } else {
                anchor = null;
            }
        } else {
            anchor = activity.findViewById(R.id.menu_chat_add_user);
        }

        UsersSearchPopup popup = new UsersSearchPopup(activity);
        ChatFacade facade = ChatFacade.getInstance();
        int usersCount = facade.getDialogUsersCount(chatId);
        List<ChatUser> users = new ArrayList<>(usersCount);

        for (int i = 0; i < usersCount; i++) {
            ChatUser user = facade.getDialogUser(chatId, i, null);

            if (user != null) {
                users.add(user);
            }
        }

        popup.setUsers(users);

        if ((activity instanceof MetaTraderBaseActivity) && anchor != null) {
            ((MetaTraderBaseActivity) activity).showPopupAt(popup, anchor, -popup.getWidth() + anchor.getWidth(), -anchor.getHeight());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ChatFacade facade = ChatFacade.getInstance();

        // Returns true for the add, close and reopen items handled here, and false for any other
        // item.
        switch (item.getItemId()) {
        case R.id.menu_chat_add_user:
            showAddUserPopup();
            return true;
        case R.id.menu_chat_close:
            facade.closeChat(chatId);
            return true;
        case R.id.menu_chat_reopen:
            facade.reopenChat(chatId);
            return true;
        }

        return false;
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        ChatDialog dialog = ChatFacade.getInstance().getDialogById(chatId);

        if (dialog == null || dialog.type == ChatDialog.T_PRIVATE) {
            return;
        }

        MenuItem searchItem = menu.add(0, R.id.menu_chat_add_user, Menu.NONE, getString(R.string.menu_add));
        searchItem.setIcon(R.drawable.ic_menu_add);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        searchItem.setEnabled(dialog.canInviteUser() && NetworkMonitor.isOnline());

        if (!dialog.hasPermissionAdmin()) {
            return;
        }

        if (dialog.isClosed()) {
            MenuItem closeItem = menu.add(0, R.id.menu_chat_reopen, Menu.NONE, getString(R.string.chat_reopen));
            closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            closeItem.setEnabled(dialog.hasPermissionAdmin() && NetworkMonitor.isOnline());
        } else {
            MenuItem closeItem = menu.add(0, R.id.menu_chat_close, Menu.NONE, getString(R.string.chat_close));
            closeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            closeItem.setEnabled(dialog.hasPermissionAdmin() && NetworkMonitor.isOnline());
        }
    }
}
