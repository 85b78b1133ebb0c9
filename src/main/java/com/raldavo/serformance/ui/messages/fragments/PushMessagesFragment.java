/*
 * Shows one category's push messages newest first in a chat-style list, with multi-select deletion
 * and search. onStart reads the category id from the "MESSAGES_CATEGORY" argument, marks the
 * category read, cancels its system notification and subscribes messageListener to event 4000.
 * onStop undoes the subscription and marks the category read again. The inner adapter recounts the
 * category's messages on every notifyDataSetChanged and maps list positions to store positions in
 * reverse. createAdapter runs from onViewCreated before onStart sets the category, so the first
 * notify in onStart is what gives the adapter its data.
 */
package com.raldavo.serformance.ui.messages.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.notification.NotificationHelper;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.types.PushMessage;
import com.raldavo.serformance.ui.chat.BaseChatFragment;
import com.raldavo.serformance.ui.chat.ChatMessageAdapter;
import com.raldavo.serformance.ui.chat.ChatSearchFragment;
import com.raldavo.serformance.ui.chat.controls.ChatMessagesList;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.NotificationsBase;

import java.util.HashSet;

import unnamed.ChatPlaceholderItem;

/**
 * Messages List.
 */
public class PushMessagesFragment extends BaseChatFragment {

  // ----------------------------------------------------------------------------------------------
  private ChatMessagesList messagesList;
  /**
   * Built lazily by createAdapter and reused on every later call.
   */
  private ChatMessageAdapter adapter;

  /**
   * Set in onStart; it stays null when the argument is missing or negative.
   */
  private ChatPlaceholderItem category;

  /**
   * Runs on each 4000 event while the fragment is started. If the recount grew, the list jumps to
   * position 0, which holds the newest message because getDataAt reverses positions. Example: a
   * count going from 4 to 5 jumps, while 5 to 5 or a deletion keeps the scroll position.
   */
  private final TerminalEventListener messageListener = new TerminalEventListener() {

    @Override
    public void onEvent(int event, int arg1, Object arg) {

      Activity activity = getActivity();
      if (activity == null) {
        return;
      }

      if (adapter != null) {
        final int oldSize = adapter.getCount();

        adapter.notifyDataSetChanged();
        if (oldSize < adapter.getCount() && messagesList != null) {
          messagesList.jumpToPosition(0);
        }
      }

      refreshOptionsMenu();
      updateEmptyState(false);
    }
  };

  @Override
  public void addMenuItems(Menu menu, MenuInflater inflater) {
    // The store-wide total, not this category's count, decides whether search and the base items
    // are added; the search item here has no title.
    int total = NotificationsBase.getInstance().total();

    if (!DisplayUtils.isTablet()) {
      MenuItem copyID = menu.add(0, R.id.menu_copy, 1, R.string.copy_mqid);
      copyID.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      copyID.setIcon(R.drawable.ic_mqid);
    }

    if (total > 0) {
      MenuItem menuSearch = menu.add(0, R.id.menu_message_search, 1, null);
      menuSearch.setIcon(R.drawable.ic_menu_search);
      menuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      super.addMenuItems(menu, inflater);
    }
  }

  /**
   * bFiltered picks which empty text is shown; the list and the empty message swap visibility on
   * the adapter count. The ClassCastException guard covers an empty-message view that is not a
   * TextView.
   */
  public void updateEmptyState(boolean bFiltered) {
    View root = getView();

    if (root == null) {
      return;
    }

    View view = root.findViewById(R.id.content_list);
    TextView emptyView;

    try {
      emptyView = root.findViewById(R.id.empty_list_message);

      if (view == null || emptyView == null) {
        return;
      }
    } catch (ClassCastException e) {
      return;
    }

    if (adapter.getCount() == 0) {
      emptyView.setText(bFiltered ? R.string.empty_messages_filter : R.string.empty_messages_list);

      view.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
    else {
      emptyView.setVisibility(View.GONE);
      view.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Search is ignored when no category is set; after the search screen opens, the adapter is
    // invalidated.
    if (Intent.ACTION_SEARCH.equals(intent.getAction()) && category != null) {
      String keyword = intent.getStringExtra(SearchManager.QUERY);
      if (keyword != null) {
        keyword = keyword.trim();
      }
      ChatSearchFragment.openPushSearch((MetaTraderBaseActivity) getActivity(), keyword);

      adapter.notifyDataSetInvalidated();
    }
  }

  @Override
  protected void deleteSelectedItems() {
    // The Terminal instance is only required to exist. With every row selected, the whole category
    // goes in one call; otherwise each selected id is deleted as a single message.
    Terminal terminal = Terminal.getInstance();
    if (adapter == null || terminal == null || category == null) {
      return;
    }

    if (adapter.getCount() == selectedIds.size()) {
      NotificationsBase.getInstance().deleteAll(category.id);
    }
    else {
      for (long id : selectedIds) {
        NotificationsBase.getInstance().delete(id);
      }
    }

    selectedIds.clear();
    adapter.notifyDataSetChanged();

    // A category left empty leaves the screen through handleBack.
    if (adapter.getCount() == 0) {
      handleBack();
    }
  }

  @Override
  protected boolean areAllItemsSelected() {
    return adapter.getCount() != selectedIds.size();
  }

  @Override
  protected void selectAllItems() {
    // Works as a toggle, like the categories screen. For 3 rows and 3 selected ids the set is
    // cleared; for 3 rows and 1 selected id all 3 are added.
    if (adapter != null && adapter.getCount() != 0) {

      if (!areAllItemsSelected()) {
        selectedIds.clear();
      }
      else {

        for (int i = 0; i < adapter.getCount(); i++) {
          selectedIds.add(adapter.getItemId(i));
        }
      }

      adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected boolean setSelectionMode(boolean enable) {
    // Each accepted mode change starts from an empty selection and redraws the rows.
    if (!super.setSelectionMode(enable)) {
      return false;
    }

    selectedIds.clear();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    return true;
  }

  @Override
  protected BaseAdapter createAdapter() {
    // The first call builds the adapter; later calls return the same instance.
    if (adapter != null) {
      return adapter;
    }

    adapter = new CategoryMessagesAdapter(selectedIds);
    int category = -1;

    Bundle args = getArguments();

    if (args != null) {
      category = args.getInt("MESSAGES_CATEGORY", -1);
    }

    // For a valid category, the unread count is used as a store position to pick a message that is
    // passed to setSelectedId.
    if (category >= 0) {
      NotificationsBase base = NotificationsBase.getInstance();

      PushMessage msg = base.getByPosition(base.unread(category), category);
      if (msg != null) {
        adapter.setSelectedId(msg.id);
      }
    }

    // On a first call before onStart, the fragment's category is still null, so refreshCount sets
    // the count to 0 until onStart notifies again.
    adapter.notifyDataSetChanged();

    return adapter;
  }

  @Override
  public boolean hasCustomBack() {
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_pushmessage_list, container, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Without an activity, every item goes to the base class. Any other item refreshes the adapter
    // after the base class has handled it.
    Activity activity = getActivity();

    if (activity == null) {
      return super.onOptionsItemSelected(item);
    }

    final int id = item.getItemId();

    switch (id) {
      case R.id.menu_copy:
        PushCategoriesFragment.showPushIdDialog(getActivity());
        return true;
      case R.id.menu_message_search:
        activity.startSearch(null, false, null, false);
        return true;
      default:
        boolean res = super.onOptionsItemSelected(item);
        adapter.notifyDataSetChanged();
        return res;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Bundle args = getArguments();
    int id = -1;

    if (args != null) {
      id = args.getInt("MESSAGES_CATEGORY", -1);
    }

    // A missing or negative argument leaves category null. That selects the generic title and
    // skips entering the category, marking it read and cancelling its notification.
    category = id < 0 ? null : ChatPlaceholderItem.fromId(id);

    updateMainActivity();
    if (category != null) {
      setTitleResource(category.title);
    }
    else {
      setTitleResource(R.string.push_notifications);
    }

    if (category != null) {
      NotificationHelper.enterCategory(category.id);
    }
    NotificationHelper.refresh();

    Publisher.subscribe((short) 4000, messageListener);

    if (category != null) {
      // The category is marked read before the recount below; the system notification is cancelled
      // by the helper's tag with id 0.
      NotificationsBase.getInstance().markReadCategory(category.id);

      final String tag = NotificationHelper.getTag(category.id);
      NotificationManager notificationManager = (NotificationManager) getActivity()
        .getSystemService(Activity.NOTIFICATION_SERVICE);

      if (notificationManager != null && tag != null) {
        notificationManager.cancel(tag, 0);
      }
    }
    // This notify copies the now-set category into the adapter and caches its count.
    adapter.notifyDataSetChanged();
    updateEmptyState(false);
    refreshOptionsMenu();
  }

  @Override
  public void onStop() {
    super.onStop();
    NotificationHelper.leave();

    Publisher.unsubscribe((short) 4000, messageListener);

    if (category != null) {
      // Marked read again on stop, so messages that arrived while the screen was shown are
      // included.
      NotificationsBase.getInstance().markReadCategory(category.id);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle args) {
    super.onViewCreated(view, args);

    createAdapter();
    // When an adapter already exists, createAdapter returns it unchanged.
    messagesList = view.findViewById(R.id.content_list);
  }

  // ==============================================================================================
  private class CategoryMessagesAdapter extends ChatMessageAdapter {

    /**
     * Copied from the fragment in refreshCount; getDataAt reads this copy, not the fragment's
     * field.
     */
    private ChatPlaceholderItem category;
    /**
     * Message count for the cached category, or 0 when there is none; getCount returns it without
     * querying the store.
     */
    private int cachedCount = 0;

    public CategoryMessagesAdapter(HashSet<Long> selectedIds) {
      super(null, selectedIds, PushMessagesFragment.this.getActivity());
    }

    private void refreshCount() {
      category = PushMessagesFragment.this.category;

      if (category != null) {
        cachedCount = NotificationsBase.getInstance().totalCategory(category.id);
      }
      else {
        cachedCount = 0;
      }
    }

    /**
     * Example: with 10 messages, position 0 maps to store position 9 and position 9 to 0. category
     * is non-null whenever cachedCount is above 0.
     */
    @Override
    protected Object getDataAt(int position, boolean fromStart) {
      // newest message first
      return NotificationsBase.getInstance().getByPosition(getCount() - position - 1, category.id);
    }

    @Override
    public int getCount() {
      return cachedCount;
    }

    @Override
    protected boolean isSelectionMode() {
      return PushMessagesFragment.this.isSelectionMode();
    }

    @Override
    public void notifyDataSetChanged() {
      // Recounts before the base class redraws, so getCount matches the store.
      refreshCount();
      super.notifyDataSetChanged();
    }
  }

}
