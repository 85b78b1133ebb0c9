/*
 * Shows a filterable list of servers taken from the terminal, in demo or existing-account mode
 * depending on the "is_demo" argument. Each edit in the filter field starts a background
 * FilterServersTask that runs terminal.filterServers and then redraws the adapter. Only the newest
 * task is kept, and the previous one is cancelled without interrupting it. While resumed, the
 * fragment listens to three Publisher event codes: two re-run the current filter and one only
 * redraws the list. Picking a server either starts demo registration or stores the server in the
 * arguments, then hands those arguments to the next screen.
 */
package com.raldavo.serformance.ui.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalServers;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.terr.Api;

public class ServerListFragment extends BaseDialogFragment implements
    View.OnClickListener, AdapterView.OnItemClickListener {

  /**
   * Created in onCreateView and null before that, so the listeners check it and filter tasks may
   * capture null.
   */
  private ServerListAdapter serverAdapter = null;
  private boolean demoMode = false;

  /**
   * Re-runs the last filter text, subscribed in onResume to codes 100 and 32760.
   */
  private final TerminalEventListener reapplyFilterListener =
    new TerminalEventListener() {

    @Override
    public void onEvent(int eventType, int messageSize, Object object) {
      applyFilter(filterText);
    }
  };

  /**
   * Only redraws the list without filtering again, subscribed to code 32759.
   */
  private final TerminalEventListener adapterRefreshListener =
    new TerminalEventListener() {

    @Override
    public void onEvent(int eventType, int messageSize, Object object) {
      if (serverAdapter != null)
        serverAdapter.notifyDataSetChanged();
    }
  };

  /* Edit filter field */
  private final TextWatcher filterWatcher = new TextWatcher() {

    // Once Api.refreshIfStale returns true, later edits skip the call, and until then every edit
    // calls it again; the watcher lives as long as the fragment, so a recreated view does not
    // reset the flag.
    private boolean filterRefreshed = false;

    @Override
    public void afterTextChanged(Editable s) {
      if (!filterRefreshed)
        filterRefreshed = Api.refreshIfStale(5 * 60 * 1000);
      applyFilter(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s,
      int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s,
      int start, int before, int count) {
    }
  };

  /**
   * Async worker thread to filter servers.
   */
  private static class FilterServersTask extends AsyncTask<String, Void, Void> {

    /**
     * The task is static and keeps only the adapter it was given, so if applyFilter runs before
     * onCreateView the captured adapter is null and no redraw happens.
     */
    private final BaseAdapter adapter;
    private final boolean demo;

    public FilterServersTask(BaseAdapter adapter, boolean demo) {
      this.adapter = adapter;
      this.demo = demo;
    }

    @Override
    protected Void doInBackground(String... params) {
      TerminalServers terminal = Terminal.getInstance();
      // With no terminal nothing is filtered, but onPostExecute still redraws the list.
      if (terminal == null)
        return null;
      // The filtered result stays inside the terminal, which the adapter reads, so the task
      // returns nothing.
      terminal.filterServers(params[0], null, demo);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Runs on the UI thread, and a task cancelled by applyFilter gets onCancelled instead, so a
      // superseded filter never redraws the list.
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * Null until the user types; applyFilter stores the raw value, so onResume re-applies null,
   * which filters as an empty string.
   */
  private String filterText = null;
  private FilterServersTask filterTask = null;

  /**
   * For example, typing "ab" quickly starts a task for "a", then the edit to "ab" cancels it
   * (cancel(false) lets doInBackground finish but suppresses onPostExecute) and starts a new one.
   */
  private void applyFilter(String filter) {
    filterText = filter;
    if (filter == null)
      filter = "";
    if (filterTask != null)
      filterTask.cancel(false);
    filterTask = new FilterServersTask(serverAdapter, demoMode);
    filterTask.execute(filter);
  }

  /**
   * Going back reopens the account type chooser and then dismisses this dialog.
   */
  @Override
  protected void onDismissRequested() {
    (new AccountTypeFragment()).show(getFragmentManager(), null);
    dismiss();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.ask_brocker_button:
      (new BrokerHelpDialog()).show(getFragmentManager(),
        "broker_dialog");
      break;

    case R.id.back_button:
      onDismissRequested();
      break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
    ViewGroup container, Bundle savedInstanceState) {
    final Bundle args = getArguments();
    // The fragment must be created with arguments, because they are read without a null check.
    demoMode = args.getBoolean("is_demo", false);

    // Each new view gets a new adapter over the current terminal instance.
    serverAdapter = new ServerListAdapter(Terminal.getInstance());
    View view = null;

    // Both layouts are searched for the same ids in onViewCreated, which tolerates any that are
    // missing.
    if (DisplayUtils.isTablet())
      view = inflater.inflate(R.layout.fragment_servers_wide, container, false);
    else
      view = inflater.inflate(R.layout.fragment_servers, container, false);

    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view,
    int position, long id) {
    try {
      // A click on a position the adapter no longer holds, such as after the list shrank, is
      // silently ignored.
      Object item = serverAdapter.getItem(position);
      openServer((ServerRecord)item);
    } catch (IndexOutOfBoundsException ex) {
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    /* Remove terminal listeners. */
    Publisher.unsubscribe((short) 100,
      reapplyFilterListener);
    Publisher.unsubscribe((short) 32760,
      reapplyFilterListener);
    Publisher.unsubscribe((short) 32759,
      adapterRefreshListener);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Filters again on each resume, so the list reflects terminal changes made while the fragment
    // was paused.
    applyFilter(filterText);

    /* Add terminal listeners. */
    Publisher.subscribe((short) 100,
      reapplyFilterListener);
    Publisher.subscribe((short) 32760,
      reapplyFilterListener);
    Publisher.subscribe((short) 32759,
      adapterRefreshListener);
  }

  @Override
  public void onStart() {
    super.onStart();

    updateMainActivity();

    final Bundle args = getArguments();
    // Read again on every start to pick the title for the current mode.
    demoMode = args.getBoolean("is_demo", false);
    if (demoMode)
      setTitleResource(R.string.open_demo_account_title);
    else
      setTitleResource(R.string.login_with_existing_account_short_title);
    setSubtitleResource(R.string.choose_server);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final ListView serversListView = view.findViewById(R.id.servers);
    if (serversListView != null) {
      serversListView.setAdapter(serverAdapter);
      serversListView.setOnItemClickListener(this);
    }

    final EditText filterInput = view.findViewById(R.id.filter);
    if (filterInput != null)
      filterInput.addTextChangedListener(filterWatcher);

    final View askBrokerButton = view.findViewById(R.id.ask_brocker_button);
    if (askBrokerButton != null)
      askBrokerButton.setOnClickListener(this);

    final View backButton = view.findViewById(R.id.back_button);
    if (backButton != null)
      backButton.setOnClickListener(this);
  }

  public void openServer(ServerRecord server) {
    Bundle arguments = getArguments();
    // Nothing happens without arguments or a server.
    if ((arguments == null) || (server == null))
      return;

    /*
     * Prepare the registration process.
     */
    DemoAccountManager registrant = DemoAccountManager.getInstance();
    // The mode comes from the arguments here, not from the demoMode field.
    boolean isDemoMode = arguments.getBoolean("is_demo", false);
    if (isDemoMode) {
      // If demo registration cannot start, the user stays on the list.
      if (!registrant.startDemoRegistration(server))
        return;
    } else {
      /*
       * Pass the selected server to the next screen.
       */
      arguments.putParcelable("label", server);
      // The server goes into this fragment's own argument Bundle under "label", and that same
      // Bundle is passed to the next screen.
      arguments.putParcelable("label", server);
    }

    Activity parent = getActivity();

    /*
     * Handle Open server.
     */
    boolean isTablet = DisplayUtils.isTablet();
    // Phone path: navigation goes through MainActivity, and the host is cast to it without a
    // check.
    if (!isTablet) {
      String next = arguments.getString("next.fragment", "");
      MainScreen screen = null;
      try {
        // valueOf throws for an unknown name, including the empty default, which leaves screen
        // null.
        screen = MainScreen.valueOf(next);
      } catch (IllegalArgumentException ex) {
      }
      // A value of 0 opens the screen as a dialog and 1 passes it to onTerminalEvent; any other
      // value, or a null screen, falls through to the default. For example, with no
      // "next.fragment" in non-demo mode, LoginDialogFragment is shown.
      int method = arguments.getInt("move.method", -1);
      /*
       * If the next action is defined.
       */
      if (screen != null) {
        if (method == 0) {
          ((MainActivity)parent).openDialog(screen, arguments);
          return;
        }
        if (method == 1) {
          ((MainActivity)parent).onTerminalEvent(screen, arguments);
          return;
        }
      }

      if (isDemoMode)
        ((MainActivity)parent).showFragment((new DemoAccountFragment()),
          arguments);
      else
        ((MainActivity)parent).showFragment((new LoginDialogFragment()),
          arguments);
      return;
    }

    // Tablet path: the next step opens as its own dialog with the same arguments, and this dialog
    // is dismissed.
    DialogFragment nextDialog = null;
    if (isDemoMode)
      nextDialog = (new DemoAccountFragment());
    else
      nextDialog = (new LoginDialogFragment());
    nextDialog.setArguments(arguments);
    nextDialog.show(getFragmentManager(), null);
    dismiss();
  }

  public static class BrokerHelpDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Context context = getActivity();
      // From Honeycomb on, the dialog uses the Holo Light theme; older platforms keep the
      // activity's theme.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        context = new ContextThemeWrapper(context,
          android.R.style.Theme_Holo_Light);
      }
      AlertDialog.Builder dlgBuilder =
        new AlertDialog.Builder(context);
      dlgBuilder.setTitle(R.string.cant_find_brocker);
      dlgBuilder.setMessage(R.string.ask_brocker_for_support);
      // With a null listener, the button only closes the dialog.
      dlgBuilder.setPositiveButton("Ok", null);
      dlgBuilder.setCancelable(true);
      return dlgBuilder.create();
    }
  }
}
