/*
 * The fragment gets its query and search type only through the arguments that open puts in its
 * Bundle, and onViewCreated, onStart and historyListener all read them back from there. search
 * always clears results and owners together and appends to both in step, so the adapter and
 * onItemClick can read the same position from either list. While the fragment is started,
 * historyListener reruns the same search on event 4 of the 4001 channel and redraws the list, so
 * the hits follow the history the facade holds at that moment.
 */
package com.raldavo.serformance.ui.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ChatDialog;
import com.raldavo.serformance.types.ChatMessage;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.serformance.ui.chat.controls.ChatDialogView;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.ChatFacade;
import com.raldavo.terr.NotificationsBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search results: the chat messages, the channels or the push messages whose text contains the
 * query, ignoring case. Chats whose history is not loaded yet are asked for it, and the results
 * are searched again when it comes. A tap opens the chat, or the push category, the result
 * belongs to.
 */
public class ChatSearchFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Stored as the "type" argument; each static entry point picks one and search branches on it.
     */
    private static final int TYPE_MESSAGES = 0;
    private static final int TYPE_CHANNELS = 1;
    private static final int TYPE_PUSH = 2;

    /**
     * Found items (ChatMessage, ChatDialog or PushMessage) and, at the same index, the chat each
     * belongs to (null for push messages).
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * A channel result is its own owner, so onItemClick can open it the same way as a found
     * message.
     */
    private final List<ChatDialog> owners = new ArrayList<>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            return results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only if it is a ChatDialogView; any other convertView is
            // dropped and a new row is inflated.
            ChatDialogView view = convertView instanceof ChatDialogView ?
                    (ChatDialogView) convertView : new ChatDialogView(parent.getContext());
            Object item = results.get(position);

            // Anything that is neither a ChatMessage nor a PushMessage can only come from a
            // TYPE_CHANNELS search, which is why the last branch casts to ChatDialog.
            if (item instanceof ChatMessage) {
                view.setData(owners.get(position), (ChatMessage) item);
            } else if (item instanceof PushMessage) {
                view.setData((PushMessage) item);
            } else {
                view.setData((ChatDialog) item);
            }
            return view;
        }
    };

    private final TerminalEventListener historyListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int param, Object data) {
            // The arguments hold the query and type the screen was opened with, so a refresh
            // repeats exactly that search.
            Bundle args = getArguments();
            // Every other event id on the 4001 channel is ignored here.
            if (event != 4 || args == null)
                return;
            search(args.getString("query"), args.getInt("type", TYPE_MESSAGES));
            adapter.notifyDataSetChanged();
        }
    };

    public ChatSearchFragment() {
        super(2);
    }

    /**
     * Searches chat messages, or channels when messageSearch is false.
     */
    public static void openSearchWithType(MetaTraderBaseActivity activity, String query, boolean messageSearch) {
        // True searches message text and false searches channel names; both open the chat search
        // screen.
        open(activity, MainScreen.CHAT_SEARCH, query, messageSearch ? TYPE_MESSAGES : TYPE_CHANNELS);
    }

    public static void openSearch(MetaTraderBaseActivity activity, String query) {
        openSearchWithType(activity, query, true);
    }

    public static void openPushSearch(MetaTraderBaseActivity activity, String query) {
        open(activity, MainScreen.PUSH_SEARCH, query, TYPE_PUSH);
    }

    private static void open(MetaTraderBaseActivity activity, MainScreen screen, String query, int type) {
        // A null activity opens nothing.
        if (activity == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("query", query);
        args.putInt("type", type);
        activity.openDialog(screen, args);
    }

    /**
     * search has already trimmed and lower-cased the needle, so only the text is converted here; a
     * null text never matches.
     */
    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(needle);
    }

    private void search(String query, int type) {
        results.clear();
        owners.clear();

        // A null, empty or blank query leaves both lists empty, so the list shows its empty
        // message. For example, "  EUR " becomes "eur".
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        if (needle.isEmpty()) {
            return;
        }

        // A push search returns early and never asks the chat facade for anything.
        if (type == TYPE_PUSH) {
            NotificationsBase base = NotificationsBase.getInstance();
            // Push categories are 0 to 5, see PushMessage.parseCategory. Newest first.
            for (int category = 0; category <= 5; category++) {
                // totalCategory is read again on each pass, and a null entry at a position is
                // skipped.
                for (int i = 0; i < base.totalCategory(category); i++) {
                    PushMessage message = base.getByPosition(i, category);
                    if (message != null && contains(message.payload, needle)) {
                        results.add(message);
                        owners.add(null);
                    }
                }
            }
            return;
        }

        ChatFacade facade = ChatFacade.getInstance();
        long[] ids = facade.getViewIndex(true);
        // A null index leaves the lists empty.
        if (ids == null) {
            return;
        }

        for (long id : ids) {
            // Negative ids are the push category placeholders.
            ChatDialog dialog = id < 0 ? null : facade.getDialogById(id);
            if (dialog == null) {
                continue;
            }

            // A channel search matches names only and skips the isChatEnabled check, which applies
            // only to message search.
            if (type == TYPE_CHANNELS) {
                if (dialog.type == ChatDialog.T_CHANNEL && contains(dialog.displayText(), needle)) {
                    results.add(dialog);
                    owners.add(dialog);
                }
                continue;
            }

            if (!facade.isChatEnabled(dialog)) {
                continue;
            }

            // Only messages the facade holds for this chat right now are scanned; history that
            // arrives later is picked up by historyListener.
            int count = (int) facade.getMessagesCount(id);
            for (int i = 0; i < count; i++) {
                Object item = facade.getMessage(id, i);
                // Items that are not ChatMessage objects, and service messages, are skipped, so
                // only message text written by users can match.
                if (item instanceof ChatMessage && !((ChatMessage) item).isService() && contains(((ChatMessage) item).payload, needle)) {
                    results.add(item);
                    owners.add(dialog);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_chat_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments the query is null, which search turns into an empty result, and the
        // type falls back to message search.
        search(args == null ? null : args.getString("query"), args == null ? TYPE_MESSAGES : args.getInt("type", TYPE_MESSAGES));

        ListView list = view.findViewById(R.id.content_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setEmptyView(view.findViewById(R.id.empty_list_message));
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = getArguments();
        String query = args == null ? null : args.getString("query");
        // The title shows the raw query as typed, not the trimmed one.
        setTitle(query == null ? "" : query);
        updateMainActivity();
        // Subscribing in onStart and unsubscribing in onStop keep refreshes to the time the
        // fragment is started, so a stopped fragment is not rebuilt.
        Publisher.subscribe((short) 4001, historyListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        Publisher.unsubscribe((short) 4001, historyListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = results.get(position);

        // A push result opens the push messages screen filtered to its category. Any other result
        // opens the chat stored at the same position in owners, which is non-null for message and
        // channel hits.
        if (item instanceof PushMessage) {
            Bundle bundle = new Bundle();
            bundle.putInt("MESSAGES_CATEGORY", ((PushMessage) item).category);
            openScreenWithArgs(MainScreen.PUSH_MESSAGES, bundle);
        } else {
            ChatFragment.openChat(this, owners.get(position).id);
        }
    }
}
