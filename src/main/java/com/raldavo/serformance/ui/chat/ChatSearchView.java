/*
 * The view keeps two lists: users, which each event carrying this view's id replaces as a whole,
 * and members, which setMembers replaces. The adapter draws one row per user and shows the member
 * label on rows whose id also appears in members. After users is replaced, the adapter is notified
 * and the optional SearchDataListener is handed the new list.
 */
package com.raldavo.serformance.ui.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.types.ChatUser;

import java.util.ArrayList;
import java.util.List;

/**
 * List of users found by ChatFacade.searchFriends or checkFriends. The facade answers with a chat
 * event (4001) whose param is the id of the list that asked and whose data is the List of
 * ChatUser found; this view takes the answers addressed to its own id while attached.
 */
public class ChatSearchView extends ListView implements TerminalEventListener {

    public interface SearchDataListener {
        void onDataChanged(List<ChatUser> data);
    }

    /**
     * Rows shown, in the order the facade sent them.
     */
    private final List<ChatUser> users = new ArrayList<>();
    /**
     * Used only to decide which rows show the member label.
     */
    private final List<ChatUser> members = new ArrayList<>();
    private SearchDataListener dataListener;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            // Goes through getUser, so a position out of range gives null instead of throwing.
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // A row is inflated only when there is no recycled one; a recycled row is fully
                // rebound below.
                view = LayoutInflater.from(getContext()).inflate(R.layout.record_chat_search_item, parent, false);
            }

            ChatUser user = users.get(position);
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(ChatListAdapter.createUserAvatar(getContext(), user));
            ((TextView) view.findViewById(R.id.name)).setText(user.displayText());
            ((TextView) view.findViewById(R.id.login)).setText(user.login);

            TextView status = view.findViewById(R.id.user_status);
            status.setText(R.string.chat_member);
            // The label text is fixed; only its visibility changes from row to row.
            status.setVisibility(isMember(user) ? View.VISIBLE : View.GONE);
            return view;
        }
    };

    public ChatSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
    }

    public void setOnDataListener(SearchDataListener listener) {
        dataListener = listener;
    }

    /**
     * Null past the end of the list, such as for a header or footer row.
     */
    public ChatUser getUser(int position) {
        return position >= 0 && position < users.size() ? users.get(position) : null;
    }

    /**
     * Users of this list shown as members; matched by id.
     */
    public void setMembers(List<ChatUser> list) {
        members.clear();
        if (list != null) {
            members.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    private boolean isMember(ChatUser user) {
        for (ChatUser member : members) {
            // Matched by id, so a member does not need to be the same object as the search result.
            // The check scans the whole members list for each row drawn.
            if (member.id == user.id) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onEvent(int event, int param, Object data) {
        // The param must equal this view's id, so several lists on screen each take only the
        // answer to their own request.
        if (param != getId() || !(data instanceof List)) {
            return;
        }

        users.clear();
        // The cast is unchecked; an element that is not a ChatUser fails only when a row reads it.
        users.addAll((List<ChatUser>) data);
        adapter.notifyDataSetChanged();

        if (dataListener != null) {
            // The listener gets the live users list, not a copy, so its contents change with the
            // next matching event.
            dataListener.onDataChanged(users);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Answers are received only while the view is attached; the unsubscribe in
        // onDetachedFromWindow must stay paired with this.
        Publisher.subscribe((short) 4001, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Publisher.unsubscribe((short) 4001, this);
        super.onDetachedFromWindow();
    }
}
