/*
 * Drives the screen for starting a chat. One page lets the user search contacts for a private
 * chat; the other collects a name, an avatar and option checkboxes for a group or a channel, and
 * setChatType switches between them. Search text goes to ChatFacade, and the contact list reports
 * back through onDataChanged to toggle the logo placeholder. Tapping a contact asks ChatFacade to
 * open a private dialog, and a Publisher event carrying the resulting ChatDialog launches the chat
 * screen. A picked image flows through onActivityResult and the crop dialog into avatarBitmap, and
 * the preview refreshes one second after any name or avatar change.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import com.raldavo.anader.ui.TextInput;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.serformance.ui.common.TabBar;
import com.raldavo.terr.ChatFacade;

import java.util.List;

public class ChatCreateFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, ChatSearchView.SearchDataListener,
        View.OnClickListener, ChatCropDialog.CropCallback {

    private ChatSearchView contactList;
    /**
     * Handles events from the 4001 subscription. Ids 13 and 18 behave the same way: a ChatDialog
     * payload opens MainScreen.CHAT with its id under "chat_id", and any other payload shows the
     * create-error toast. All other ids, and events that arrive while the fragment is detached,
     * are ignored.
     */
    private final TerminalEventListener chatCreatedListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object data) {
            Activity activity = getActivity();
            if (activity == null)
                return;

            if (id == 13) {
                if (data instanceof ChatDialog) {
                    ChatDialog dialog = (ChatDialog) data;
                    Bundle params = new Bundle();
                    params.putLong("chat_id", dialog.id);
                    launchScreen(MainScreen.CHAT, params);
                } else {
                    Toast.makeText(activity, R.string.chat_create_error, Toast.LENGTH_SHORT).show();
                }
            } else if (id == 18) {
                if (data instanceof ChatDialog) {
                    ChatDialog dialog = (ChatDialog) data;
                    Bundle params = new Bundle();
                    params.putLong("chat_id", dialog.id);
                    launchScreen(MainScreen.CHAT, params);
                } else {
                    Toast.makeText(activity, R.string.chat_create_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    private View logoView;
    /**
     * Each query change reruns the contact search on the content list. Submit returns true without
     * any further action.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return true;
        }

        @Override
        public boolean onQueryTextChange(String searchFilter) {
            searchContacts(searchFilter, R.id.content_list);
            return false;
        }
    };
    /**
     * The create-group button is enabled only while the trimmed name is non-empty, and every edit
     * schedules an avatar refresh.
     */
    private final TextWatcher groupNameWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable sequence) {
            String text = (sequence == null ? "" : sequence.toString()).trim();

            if (createGroupButton != null) {
                createGroupButton.setEnabled(!TextUtils.isEmpty(text));
            }

            scheduleAvatarUpdate();
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }
    };
    private ImageView avatarView;
    private TextInput groupNameInput;
    private CheckedTextView limitedCheckBox;
    private CheckedTextView publicCheckBox;
    /**
     * Null means the preview shows the letter avatar built from the group name. It is set by
     * onCropDone and cleared by the avatar menu's remove entry.
     */
    private Bitmap avatarBitmap = null;
    /**
     * Stays true from scheduling until updateAvatarPreview runs, so edits made within that second
     * post no further refreshes.
     */
    private boolean avatarUpdatePending = false;
    /**
     * Does nothing if a direct updateAvatarPreview call, such as the one in onStart, already
     * cleared the pending flag.
     */
    private Runnable avatarRefresher = new Runnable() {
        @Override
        public void run() {
            if (!avatarUpdatePending)
                return;

            updateAvatarPreview();
        }
    };
    private View groupChatPage;
    private View privateChatPage;
    private View createGroupButton;
    /**
     * Set to 0, 1 or 2 by the private, group and channel tab ids in onClick. Only group (1) shows
     * the limited checkbox, and only channel (2) shows the public checkbox.
     */
    private int chatType = 0;

    public ChatCreateFragment() {
        super(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_chat_create, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SearchView filterInput = view.findViewById(R.id.filter);
        if (filterInput != null) {
            // The query is cleared before the listener is attached, so this does not trigger a
            // search. The explicit searchContacts(null) call below loads the initial list.
            filterInput.setQuery("", true);
            filterInput.setOnQueryTextListener(queryListener);
        }

        logoView = view.findViewById(R.id.logo);

        contactList = view.findViewById(R.id.content_list);
        if (contactList != null) {
            contactList.setOnItemClickListener(this);
            contactList.setOnDataListener(this);
        }

        createGroupButton = view.findViewById(R.id.create_group);
        if (createGroupButton != null) {
            createGroupButton.setOnClickListener(this);
        }

        TabBar tabs = view.findViewById(R.id.tabs);
        if (tabs != null) {
            tabs.setSelected(chatType);
            tabs.setOnItemSelected(this);
        }

        avatarView = view.findViewById(R.id.avatar);
        groupNameInput = view.findViewById(R.id.group_name);
        limitedCheckBox = view.findViewById(R.id.limited);
        publicCheckBox = view.findViewById(R.id.public_mark);

        privateChatPage = view.findViewById(R.id.page_private_chat);
        groupChatPage = view.findViewById(R.id.page_group_chat);

        setChatType(chatType);

        searchContacts(null, R.id.content_list);

        if (groupNameInput != null) {
            groupNameInput.addTextWatcher(groupNameWatcher);
        }

        if (avatarView != null)
            avatarView.setOnClickListener(this);
    }

    /**
     * The two-letter short name comes from the trimmed group name, or is empty when the name is
     * blank. A chosen bitmap takes priority over the generated rounded drawable. Clearing the
     * pending flag here lets any delayed refresher that is still queued skip its run.
     */
    private void updateAvatarPreview() {
        Activity activity = getActivity();
        if (avatarView == null || groupNameInput == null || activity == null)
            return;

        String name = groupNameInput.getText().toString().trim();
        String short_name;

        if (!TextUtils.isEmpty(name)) {
            short_name = ChatDialog.twoLettersTitle(name);
        } else {
            short_name = "";
        }

        if (avatarBitmap != null) {
            avatarView.setImageBitmap(avatarBitmap);
        } else {
            ChatListAdapter.AvatarDrawable drawable = new ChatListAdapter.AvatarDrawable(activity, short_name, name);
            drawable.setRounded();
            avatarView.setImageDrawable(drawable);
        }

        avatarUpdatePending = false;
    }

    /**
     * The first change posts a refresh 1000 ms later and later changes within that window are
     * absorbed. For example, typing "a", "b", "c" quickly produces one preview, showing "abc" if
     * all three keys arrived within that second.
     */
    private void scheduleAvatarUpdate() {
        if (avatarView == null || avatarUpdatePending)
            return;
        avatarUpdatePending = true;
        avatarView.postDelayed(avatarRefresher, 1000);
    }

    /**
     * Search depends on the trimmed filter length. Three or more characters run searchFriends,
     * null or empty runs checkFriends(4, ...), and one or two characters on the content list show
     * the placeholder directly. For example, "  ab " becomes "ab", which has length 2 and shows
     * the placeholder.
     */
    private void searchContacts(String filter, int listId) {
        if (filter != null)
            filter = filter.trim();

        ChatFacade chat = ChatFacade.getInstance();

        if (filter != null && filter.length() >= 3) {
            chat.searchFriends(filter, listId);
        } else if (TextUtils.isEmpty(filter)) {
            chat.checkFriends(4, listId);
        } else if (listId == R.id.content_list) {
            onDataChanged(null);
        }
    }

    /**
     * A null list counts as zero users. The logo then shows and the contact list is hidden, and
     * the reverse applies once any user is present.
     */
    @Override
    public void onDataChanged(List<ChatUser> users) {
        int count = (users == null ? 0 : users.size());

        if (logoView != null)
            logoView.setVisibility((count == 0) ? View.VISIBLE : View.GONE);
        if (contactList != null)
            contactList.setVisibility((count == 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();

        setTitleResource(R.string.category_chat);
        setBarStyle(R.drawable.accounts_background, R.color.nav_bar_blue);
        updateMainActivity();

        // Draws the preview at once, without waiting for the delayed refresh.
        updateAvatarPreview();

        Publisher.subscribe((short) 4001, chatCreatedListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe((short) 4001, chatCreatedListener);
    }

    /**
     * Contacts with no login are ignored. The private dialog is opened asynchronously and reported
     * through chatCreatedListener.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View item, int position, long id) {
        ChatUser user = contactList.getUser(position);
        if (user != null && user.login != null) {
            ChatFacade.getInstance().openPrivateDialog(user);
        }
    }

    /**
     * Entries are indexed 0 for gallery, 1 for file and 2 for remove, and remove appears only when
     * an avatar bitmap is set. Both pickers use R.id.chat_resent as the request code, which
     * onActivityResult checks.
     */
    private void showAvatarMenu() {
        Activity activity = getActivity();
        Resources resources = null;

        if (activity != null)
            resources = activity.getResources();
        if (resources == null)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ImagePicker.pickImage(ChatCreateFragment.this, R.id.chat_resent);
                        break;

                    case 1:
                        ImagePicker.pickDocument(ChatCreateFragment.this, R.id.chat_resent);
                        break;

                    case 2:
                        avatarBitmap = null;
                        scheduleAvatarUpdate();
                        break;
                }
            }
        };

        CharSequence[] items;

        if (avatarBitmap == null)
            items = new CharSequence[]{
                    resources.getString(R.string.document_from_gallery),
                    resources.getString(R.string.document_from_file)
            };
        else
            items = new CharSequence[]{
                    resources.getString(R.string.document_from_gallery),
                    resources.getString(R.string.document_from_file),
                    resources.getString(R.string.remove)
            };

        builder.setItems(items, listener);
        builder.show();
    }

    /**
     * Only the private chat type (0) shows the private page, and both group (1) and channel (2)
     * show the group page.
     */
    private void setChatType(int chatType) {
        this.chatType = chatType;

        if (privateChatPage != null)
            privateChatPage.setVisibility((chatType == 0) ? View.VISIBLE : View.GONE);
        if (groupChatPage != null)
            groupChatPage.setVisibility((chatType == 1 || chatType == 2) ? View.VISIBLE : View.GONE);
        if (limitedCheckBox != null)
            limitedCheckBox.setVisibility((chatType == 1) ? View.VISIBLE : View.GONE);
        if (publicCheckBox != null)
            publicCheckBox.setVisibility((chatType == 2) ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing without a view. Passes chatType == 2 as its own flag together with the checkbox
     * states, where an absent checkbox counts as unchecked. The hosting activity must be a
     * MetaTraderBaseActivity for the cast to succeed.
     */
    private void createGroup() {
        if (getView() == null)
            return;

        String groupName = (groupNameInput == null ?
                "" : groupNameInput.getText().toString());
        boolean limited = (limitedCheckBox != null && limitedCheckBox.isChecked());
        boolean isPublic = (publicCheckBox != null && publicCheckBox.isChecked());

        ChatGroupConstructor.show(
                (MetaTraderBaseActivity) getActivity(),
                groupName,
                chatType == 2,
                limited,
                isPublic,
                avatarBitmap
        );
    }

    /**
     * Routes the create button, the three chat-type ids and the avatar view. Other ids are
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.create_group:
                createGroup();
                break;
            case R.id.private_chat:
                setChatType(0);
                break;
            case R.id.group_chat:
                setChatType(1);
                break;
            case R.id.channel_chat:
                setChatType(2);
                break;
            case R.id.avatar:
                showAvatarMenu();
                break;
        }
    }

    /**
     * A cropped image replaces the avatar, and the preview shows it after the usual delay.
     */
    @Override
    public void onCropDone(Bitmap avatar) {
        avatarBitmap = avatar;
        scheduleAvatarUpdate();
    }

    /**
     * Acts only on RESULT_OK for the avatar request code with non-null data. A null URI or a
     * bitmap that cannot be decoded is logged to the Journal, while a decoded bitmap opens the
     * crop dialog, whose result comes back through onCropDone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == R.id.chat_resent && data != null) {
            try {
                Uri uri = data.getData();
                if (uri == null) {
                    Journal.add("Chat", "unable to read avatar image: uri null");
                    return;
                }

                Journal.debug("%1$s", "Avatar uri: " + uri.toString());

                Bitmap bitmap = ChatFacade.loadBitmap(getActivity(), uri);
                if (bitmap == null) {
                    Journal.add("Chat", "unable to read avatar image from \"" + uri + "\"");
                } else {
                    ChatCropDialog.showWithCallback(
                            getMainActivity(),
                            bitmap,
                            this
                    );
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory while decoding is caught here. It is logged, a garbage
                // collection is requested, and an error toast is shown if the activity is still
                // attached.
                Journal.add("Chat", "unable to process avatar image: out of memory");

                System.gc();
                Activity activity = getActivity();
                if (activity != null) {
                    Toast toast = Toast.makeText(activity, R.string.chat_avatar_error, Toast.LENGTH_LONG);
                    if (toast != null)
                        toast.show();
                }
            }
        }
    }
}
