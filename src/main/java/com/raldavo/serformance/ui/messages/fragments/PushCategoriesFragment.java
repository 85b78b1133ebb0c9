/*
 * Shows the push-message categories held by NotificationsBase, or a banner in place of the list
 * when the store holds no messages. It also shows the id stored under "GCM.UID": as the action bar
 * subtitle on phones, or in a clickable text view on tablets. onAttach builds the selectable
 * adapter over the base class's selectedIds, and onViewCreated binds it to the list. onStart
 * subscribes two terminal listeners that onStop removes: id events refresh the id view, and
 * category events refresh list visibility and the options menu. A row tap either toggles that
 * category's selection or opens the messages screen with its id under "MESSAGES_CATEGORY".
 */
package com.raldavo.serformance.ui.messages.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.notification.NotificationHelper;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalNotifications;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.ui.chat.ChatSearchFragment;
import com.raldavo.serformance.ui.common.BaseListFragment;
import com.raldavo.serformance.ui.common.MetaTraderBaseActivity;
import com.raldavo.terr.NotificationsBase;

import unnamed.ChatPlaceholderItem;
import unnamed.SelectableListAdapter;

public class PushCategoriesFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
    View.OnClickListener {

  /**
   * Created in onAttach over the base class's selectedIds, so it stays null until the fragment is
   * attached; the methods below check for null before using it.
   */
  private SelectableListAdapter adapter;
  //==============================================================================================
  private final TerminalEventListener idChangeListener = new TerminalEventListener() {

    @Override public void onEvent(int event, int arg1, Object arg) {
      updateIdView();
    }
  };

  /**
   * Picks the banner or the category list from the store-wide total, then rebinds the rows. When
   * the view no longer exists, only the adapter is notified.
   */
  private void updateVisibility() {
    boolean empty = NotificationsBase.getInstance().total() == 0;
    View root = getView();

    if (root != null) {
      View notPublished = root.findViewById(R.id.messages_categories);
      root.findViewById(R.id.no_messages_banner)
          .setVisibility(empty ? View.VISIBLE : View.GONE);
      notPublished.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Category events can change the total, so the options menu is rebuilt as well as the list
   * visibility: addMenuItems adds the search item only when messages exist.
   */
  private final TerminalEventListener categoryChangeListener = new TerminalEventListener() {

    @Override
    public void onEvent(int event, int arg1, Object arg) {
      updateVisibility();

      Activity activity = getActivity();
      if (activity != null) {
        activity.invalidateOptionsMenu();
      }
    }
  };

  //==============================================================================================
  public static void showPushIdDialog(final Context context) {
    // Builds an information dialog from the stored push status; any Context works because the
    // method is static and shared with PushMessagesFragment.
    if (context == null) {
      return;
    }

    AlertDialog.Builder alert = new AlertDialog.Builder(context);

    // A missing "GCM.Status" defaults to 4, which reaches the not-registered branch with a Retry
    // button that calls TerminalNotifications.registerPush. A status outside 0 to 4 leaves only
    // the title and the OK button.
    switch (Settings.getInt("GCM.Status", 4)) {
      case 0: {
        // Status 0 shows the stored id, or an empty string when it is absent, and adds a Copy
        // button; uid is final so the click listener can capture it.
        final String uid = Settings.getString("GCM.UID", "");
        alert.setMessage(context.getString(R.string.my_id, uid)
            + "\n\n" + context.getString(R.string.push_id_description));
        alert.setNeutralButton(R.string.copy, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            ValueFormatter.copyToClipboard(context, uid);
          }
        });
      }
      break;

      case 1:
        alert.setMessage(R.string.error_not_supported);
        break;

      case 2:
      case 3:
        alert.setMessage(R.string.error_invalid_account);
        break;

      case 4:
        alert.setMessage(R.string.error_not_registered);
        alert.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            TerminalNotifications.registerPush(context);
          }
        });
        break;

    }

    alert.setTitle(R.string.push_id);
    alert.setPositiveButton(R.string.ok, null);
    alert.create().show();
  }

  //==============================================================================================
  private void updateIdView() {
    // The null default lets TextUtils.isEmpty treat a missing id and an empty id alike.
    String uid = Settings.getString("GCM.UID", null);
    TextView view;

    // A detached fragment makes getActivity() null; that NullPointerException, or a
    // ClassCastException from the generic findViewById, ends the update.
    try {
      view = getActivity().findViewById(R.id.metaquotes_id_view);
    } catch (NullPointerException | ClassCastException e) {
      return;
    }

    // With no id, tablets blank the text view and phones clear the subtitle, matching where each
    // layout shows the id below.
    if (TextUtils.isEmpty(uid)) {
      if (DisplayUtils.isTablet()) {
        view.setText("");
      }
      else {
        setSubtitle(null);
      }
      return;
    }

    final String text = getString(R.string.my_id, uid);

    if (text != null && DisplayUtils.isTablet()) {
      view.setText(text);
    }
    else if (text != null) {
      setSubtitle(text);
    }
  }

  //==============================================================================================
  @Override
  public void addMenuItems(Menu menu, MenuInflater inflater) {
    // On phones a copy item always appears. The search item and the base class's items are added
    // only when the store holds any message, so an empty store gets none of the base items.
    int total = NotificationsBase.getInstance().total();

    if (!DisplayUtils.isTablet()) {
      MenuItem copyID = menu.add(0, R.id.menu_copy, 1, R.string.copy_mqid);
      copyID.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      copyID.setIcon(R.drawable.ic_mqid);
    }

    if (total > 0) {
      MenuItem menuSearch = menu.add(0, R.id.menu_message_search, 1, R.string.find_messages);
      menuSearch.setIcon(R.drawable.ic_menu_search);
      menuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

      super.addMenuItems(menu, inflater);
    }
  }

  //==============================================================================================
  @Override
  public void onNewIntent(Intent intent) {
    // The trimmed keyword, which may stay null, opens the push search screen; the host activity is
    // cast to the activity type that openPushSearch takes.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      String keyword = intent.getStringExtra(SearchManager.QUERY);
      if (keyword != null) {
        keyword = keyword.trim();
      }
      ChatSearchFragment.openPushSearch((MetaTraderBaseActivity) getActivity(), keyword);
    }
  }

  //==============================================================================================
  @Override
  protected void deleteSelectedItems() {
    // When every row is selected, the whole store is cleared in one call. Otherwise each selected
    // row id is cast to int and its category is deleted through deleteAll(int). Example: with 5
    // rows and 2 selected, two separate category deletions run.
    if (adapter == null) {
      return;
    }

    if (adapter.getCount() == selectedIds.size()) {
      NotificationsBase.getInstance().deleteAll();
    }
    else {
      for (int i = 0; i < adapter.getCount(); i++) {
        final long id = adapter.getItemId(i);

        if (selectedIds.contains(id)) {
          NotificationsBase.getInstance().deleteAll((int) id);
        }
      }
    }

    // Only the selection is emptied here; this method makes no adapter refresh.
    selectedIds.clear();
  }

  @Override
  protected boolean areAllItemsSelected() {
    return adapter.getCount() != selectedIds.size();
  }

  @Override
  protected void selectAllItems() {
    // Works as a toggle. For 3 rows and 3 selected ids, areAllItemsSelected() is false, so the set
    // is cleared. For 3 rows and 1 selected id, it is true, so all 3 row ids are added.
    if (adapter != null && adapter.getCount() != 0) {

      if (!areAllItemsSelected()) {
        selectedIds.clear();
      }
      else {
        final int orders = adapter.getCount();

        for (int i = 0; i < orders; i++) {
          selectedIds.add(adapter.getItemId(i));
        }
      }

      adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected boolean setSelectionMode(boolean enable) {
    // Selection starts empty after each accepted mode change, and the rows redraw their selection
    // state; a change the base class refuses leaves everything untouched.
    if (!super.setSelectionMode(enable)) {
      return false;
    }

    selectedIds.clear();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    return true;
  }

  //==============================================================================================
  public void copyIdToClipboard() {
    // Copies the stored id as plain text. A missing id, a missing clipboard service, a null
    // ClipData or a NullPointerException from setPrimaryClip each shows the same error toast.
    Context context = getActivity();
    if (context == null) {
      return;
    }
    ClipboardManager manager =
        (ClipboardManager) context.getSystemService(Activity.CLIPBOARD_SERVICE);
    String uid = Settings.getString("GCM.UID", null);

    if (uid == null || manager == null) {
      Toast.makeText(context, R.string.id_copy_error, Toast.LENGTH_LONG).show();
    }
    else {
      ClipData data = ClipData.newPlainText("", uid);

      if (data != null) {
        try {
          manager.setPrimaryClip(data);
          Toast.makeText(context, R.string.id_was_copied_to_clipboard, Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
          Toast.makeText(context, R.string.id_copy_error, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(context, R.string.id_copy_error, Toast.LENGTH_LONG).show();
      }
    }
  }

  //==============================================================================================
  @Override
  public boolean hasCustomBack() {
    return true;
  }

  //==============================================================================================
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // The anonymous subclass makes rows ask the fragment for the selection mode on each call,
    // instead of holding a flag of their own.
    adapter = new SelectableListAdapter(activity, selectedIds) {

      @Override
      protected final boolean isSelectionMode() {
        return PushCategoriesFragment.this.isSelectionMode();
      }
    };
  }

  @Override
  public void onClick(View v) {
    // The only listener registration shown is the tablet id view in onViewCreated, so a click here
    // copies the id.
    copyIdToClipboard();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_push_messages_category, container, false);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // The position is resolved through the adapter; a null adapter or a null item ends the click.
    ChatPlaceholderItem category = adapter == null ? null
        : (ChatPlaceholderItem) adapter.getItem(position);

    if (category == null) {
      return;
    }

    // In selection mode a tap toggles the category id and refreshes. Otherwise the id is passed
    // under the same key that PushMessagesFragment reads in onStart and createAdapter.
    if (isSelectionMode()) {
      toggleSelection(category.id);
      updateVisibility();
      return;
    }

    Bundle args = new Bundle();
    args.putInt("MESSAGES_CATEGORY", category.id);

    openScreenWithArgs(MainScreen.PUSH_MESSAGES, args);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();

    switch (id) {
      case R.id.menu_copy:
        // The copy item opens the id dialog rather than copying directly.
        showPushIdDialog(getActivity());
        return true;
      case R.id.menu_message_search: {
        final Activity activity = getActivity();
        if (activity != null) {
          // Opens the system search UI; onNewIntent handles the ACTION_SEARCH intent it produces.
          activity.startSearch(null, false, null, false);
        }
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The title and the id view are set before subscribing. With no Terminal instance the screen
    // still shows, but it gets no events and NotificationHelper is not entered.
    clearActivityState();
    setTitleResource(R.string.push_notifications);
    updateIdView();

    TerminalPublisher terminal = Terminal.getInstance();

    if (terminal == null) {
      return;
    }

    terminal.subscribe((short) 32761, idChangeListener);
    terminal.subscribe((short) 4000, categoryChangeListener);

    // enterCategoryList is paired with NotificationHelper.leave in onStop.
    NotificationHelper.enterCategoryList();
    NotificationHelper.refresh();
  }

  @Override
  public void onStop() {
    super.onStop();
    TerminalPublisher terminal = Terminal.getInstance();

    // With no Terminal instance, both unsubscribing and leave are skipped.
    if (terminal == null) {
      return;
    }

    terminal.unsubscribe((short) 32761, idChangeListener);
    terminal.unsubscribe((short) 4000, categoryChangeListener);

    NotificationHelper.leave();
  }

  @Override
  public void onViewCreated(View view, Bundle args) {
    // Uses the adapter built in onAttach, which the fragment lifecycle runs before view creation.
    ListView categoriesList = view.findViewById(R.id.content_list);

    categoriesList.setAdapter(adapter);
    registerForContextMenu(categoriesList);
    categoriesList.setOnItemClickListener(this);

    // Tablets show the id in this clickable view in place of the phone's copy menu item.
    if (DisplayUtils.isTablet()) {
      TextView idButton = view.findViewById(R.id.metaquotes_id_view);

      if (idButton != null) {
        idButton.setOnClickListener(this);
        idButton.setVisibility(View.VISIBLE);
      }
    }

    // The first banner-or-list state is set here because updateVisibility changes no views before
    // the view exists.
    updateVisibility();
  }
}
