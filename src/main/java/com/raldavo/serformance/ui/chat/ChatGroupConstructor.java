/*
 * Lets the user pick friends for a new group or channel and then asks for it to be created. show()
 * packs the step-one choices into the screen's arguments. onStart reads the name back as the
 * title, and onClick sends everything to ChatFacade.createChat. The members list is kept on the
 * fragment and shared with contactList: each tap in onItemClick adds or removes a user and hands
 * the list back. The listener on 4001 is registered only between onStart and onStop, so a creation
 * result that arrives outside that window is not handled.
 */
package com.raldavo.serformance.ui.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.Toast;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatUser;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.ChatFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * Second step of creating a group or channel: the user picks the friends to add, then the create
 * button asks ChatFacade for the chat with the name, kind, flags and avatar chosen on the first
 * step. The new chat (event 13) opens in place of this screen.
 */
public class ChatGroupConstructor extends BaseFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, ChatSearchView.SearchDataListener, SearchView.OnQueryTextListener {

    /**
     * Picked users in tap order. This field outlives the view, so onViewCreated hands it back to a
     * freshly inflated list.
     */
    private final List<ChatUser> members = new ArrayList<>();
    private ChatSearchView contactList;
    private View logoView;

    /**
     * Reacts only to event id 13, and only while an activity is attached. Any data other than a
     * ChatDialog, including null, gives the error toast.
     */
    private final TerminalEventListener chatCreatedListener = new TerminalEventListener() {
        @Override
        public void onEvent(int id, int param, Object data) {
            Activity activity = getActivity();
            if (activity == null || id != 13)
                return;

            if (data instanceof ChatDialog) {
                Bundle params = new Bundle();
                params.putLong("chat_id", ((ChatDialog) data).id);
                launchScreen(MainScreen.CHAT, params);
            } else {
                Toast.makeText(activity, R.string.chat_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public ChatGroupConstructor() {
        super(2);
    }

    /**
     * The argument keys written here are the ones onStart and onClick read back. A null activity
     * does nothing.
     */
    public static void show(MetaTraderBaseActivity activity, String groupName, boolean isChannel,
                            boolean limited, boolean isPublic, Bitmap avatar) {
        if (activity == null)
            return;

        Bundle args = new Bundle();
        args.putString("name", groupName);
        args.putBoolean("channel", isChannel);
        args.putBoolean("limited", limited);
        args.putBoolean("public", isPublic);
        args.putParcelable("avatar", avatar);
        activity.openDialog(MainScreen.CHAT_NEW_GROUP, args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_chat_new_group, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        SearchView filterInput = view.findViewById(R.id.filter);
        filterInput.setOnQueryTextListener(this);

        logoView = view.findViewById(R.id.logo);
        contactList = view.findViewById(R.id.content_list);
        contactList.setOnItemClickListener(this);
        contactList.setOnDataListener(this);
        contactList.setMembers(members);

        view.findViewById(R.id.create_group).setOnClickListener(this);

        // A null filter counts as empty for TextUtils.isEmpty, so the friend list loads as soon as
        // the view is ready.
        onQueryTextChange(null);
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        // Without arguments, or without a stored name, the title is an empty string.
        setTitle(args == null ? "" : args.getString("name", ""));
        updateMainActivity();

        Publisher.subscribe((short) 4001, chatCreatedListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe((short) 4001, chatCreatedListener);
    }

    @Override
    public void onDataChanged(List<ChatUser> users) {
        // A null list counts as zero users. The logo then shows in place of the contact list.
        int count = (users == null ? 0 : users.size());

        if (logoView != null)
            logoView.setVisibility((count == 0) ? View.VISIBLE : View.GONE);
        if (contactList != null)
            contactList.setVisibility((count == 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Three or more characters search the users, an empty query lists the friends.
     */
    @Override
    public boolean onQueryTextChange(String filter) {
        if (filter != null)
            filter = filter.trim();

        ChatFacade chat = ChatFacade.getInstance();

        // The query is trimmed first. "ab" is too short to search and too long to be empty, so the
        // else branch clears the view through onDataChanged(null). "   " trims to "" and lists
        // friends again. Returning false leaves the SearchView's default handling in place.
        if (filter != null && filter.length() >= 3) {
            chat.searchFriends(filter, R.id.content_list);
        } else if (TextUtils.isEmpty(filter)) {
            chat.checkFriends(4, R.id.content_list);
        } else {
            onDataChanged(null);
        }
        return false;
    }

    /**
     * A tap adds the user to the new chat, a second tap takes them out again.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View item, int position, long id) {
        ChatUser user = contactList.getUser(position);
        if (user == null)
            return;

        boolean removed = false;
        // Walking backwards keeps the remaining indices valid while removing. Every entry with a
        // matching id is dropped, not just the first.
        for (int i = members.size() - 1; i >= 0; i--) {
            if (members.get(i).id == user.id) {
                members.remove(i);
                removed = true;
            }
        }
        if (!removed)
            members.add(user);

        contactList.setMembers(members);
    }

    @Override
    public void onClick(View view) {
        Bundle args = getArguments();
        if (args == null)
            return;

        // A copy of the list is sent, so taps after pressing create do not change the members of
        // this request. Nothing opens here; the new chat arrives through chatCreatedListener.
        ChatFacade.getInstance().createChat(
                args.getString("name"),
                args.getBoolean("channel"),
                args.getBoolean("limited"),
                args.getBoolean("public"),
                (Bitmap) args.getParcelable("avatar"),
                new ArrayList<>(members)
        );
    }
}
