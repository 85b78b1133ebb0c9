/*
 * Shows the app settings as an expandable list in a dialog or embedded fragment, with five groups,
 * the fifth only when DisplayUtils.isSupported. The inner adapter rebuilds every row from the
 * current values in Settings, the Terminal singleton and ChatFacade. onChildClick toggles a value
 * or opens a choice dialog, writes the result back, sometimes publishes a terminal event, and
 * invalidates the adapter so the rows redraw. Between onResume and onPause a listener on terminal
 * event 32761 refreshes the list, and the ringtone picker's result comes back through
 * onActivityResult.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.LMAApplication;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.serformance.ui.messages.fragments.PushCategoriesFragment;
import com.raldavo.terr.ChatFacade;

/**
 * The fragment is itself the group, child and button click listener, wired up in onViewCreated.
 */
public class SettingsFragment
  extends BaseDialogFragment
  implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, View.OnClickListener
{
  /**
   * Created in onViewCreated; null before that, hence the null checks in onActivityResult and the
   * terminal listener.
   */
  private SettingsListAdapter adapter;

  /**
   * A stored preference wins; the DisplayUtils tablet detection is only the default.
   */
  private static boolean isTabletScreen()
  {
    return Settings.getBoolean("UI.TabletScreen", DisplayUtils.isTablet());
  }

  /**
   * Applies the new mode to DisplayUtils at once and returns whether it was stored; the caller
   * restarts the app only on true.
   */
  private boolean toggleTabletScreen()
  {
    final boolean newMode = !isTabletScreen();

    DisplayUtils.setTablet(newMode);
    return Settings.putBoolean("UI.TabletScreen", newMode);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    final Uri uri;

    // A result without data returns early, so sound and list stay unchanged.
    if (data == null) return;

    // Choosing silent yields no picked URI; the empty string stored then is what the ringtone row
    // shows as silent.
    if (resultCode == Activity.RESULT_OK)
    {
      uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      if (uri != null)
        Settings.putString("C2DM.Sound", uri.toString());
      else
        Settings.putString("C2DM.Sound", "");
    }

    if (adapter != null) adapter.notifyDataSetChanged();
  }

  /**
   * Does nothing unless both terminal and activity exist, and always returns true so the list does
   * no default handling of the click.
   */
  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id)
  {
    final Terminal terminal = Terminal.getInstance();
    final Activity activity = getActivity();

    if (terminal != null && activity != null)
    {
      if (groupPosition == 0)
      {
        if (childPosition == 0)
        {// advanced view mode
          // Flips between 0 and 1; any other stored value becomes 1.
          Settings.putInt("MarketWatch.ViewMode", Settings.getInt("MarketWatch.ViewMode", 0) == 1? 0: 1);
          terminal.publish(32767);
        }
        else if (childPosition == 1)
        {// order sounds enabled
          Settings.putBoolean("Trade.Sound", !Settings.getBoolean("Trade.Sound", true));
        }
      }
      else if (groupPosition == 1)
      {
        switch (childPosition)
        {
        case 0:
          {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Preselects the adapter's cached mode rather than asking the terminal again.
            final int selection = adapter.getSelectedChartMode();

            builder.setTitle(R.string.chart_line_type);
            builder.setSingleChoiceItems(R.array.chart_line_types, selection, new DialogInterface.OnClickListener()
            {
              // Updates the cache before the terminal so the redraw shows the chosen type, then
              // publishes event 3002.
              public void onClick(DialogInterface dialog, int item)
              {
                dialog.dismiss();

                adapter.setSelectedChartMode(item);
                terminal.historyChartMode(item);
                adapter.notifyDataSetInvalidated();
                terminal.publish(3002);
              }
            });

            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();

            if (dialog != null) dialog.show();
            break;
          }

        case 1:
          terminal.historyChartOHLC(!terminal.historyChartOHLC());
          terminal.publish(3002);
          break;

        case 2:
          terminal.historyChartDataWindow(!terminal.historyChartDataWindow());
          terminal.publish(3002);
          break;

        case 3:
          terminal.historyChartVolumes(!terminal.historyChartVolumes());
          terminal.publish(3002);
          break;

        case 4:
          terminal.historyChartTrade(!terminal.historyChartTrade());
          terminal.publish(3002);
          break;

        // Unlike rows 1 to 4, rows 5 to 7 publish no event after toggling.
        case 5:
          terminal.historyChartObjShared(!terminal.historyChartObjShared());
          break;

        case 6:
          terminal.historyChartSeparator(!terminal.historyChartSeparator());
          break;

        case 7:
          terminal.historyChartAskLine(!terminal.historyChartAskLine());
          break;

        case 8:
          // Only works inside MainActivity: phones show the color settings inside the activity,
          // while tablets open them as a dialog and close this one.
          if (activity instanceof MainActivity)
          {
            if (!DisplayUtils.isTablet())
              ((MainActivity)activity).showFragment(new ChartColorSettingsFragment(), null);
            else
            {
              new ChartColorSettingsFragment().show(getFragmentManager(), null);
              dismiss();
            }
          }
          break;
        }
      }
      else if (groupPosition == 2)
      {
        switch (childPosition)
        {
        case 0:
          // show push categories dialog
          PushCategoriesFragment.showPushIdDialog(getActivity());
          break;

        case 1:
          {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // With no stored value, item 2 is preselected.
            final int selection = Settings.getInt("C2DM.Vibration", 2);

            builder.setTitle(R.string.vibration);
            builder.setSingleChoiceItems(R.array.vibration_modes, selection, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int item)
              {
                dialog.dismiss();
                // Clamps the choice to the range 0..2 before storing.
                if (item < 0) item = 0;
                Settings.putInt("C2DM.Vibration", item > 2? 2: item);
                adapter.notifyDataSetInvalidated();
              }
            });

            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();

            if (dialog != null) dialog.show();
            break;
          }

        case 2:
          {
            final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Falls back to the system default notification sound when nothing is stored.
            final String uri = Settings.getString("C2DM.Sound", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            final Uri tone = Uri.parse(uri);

            if (uri != null)
            {
              // The current tone is passed as both default and existing URI so the picker
              // highlights it; the default entry is hidden and a silent entry shown.
              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, tone);
              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, tone);
            }
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, activity.getResources().getString(R.string.ringtone));

            // Result arrives in onActivityResult, which does not check the request code.
            startActivityForResult(intent, 0);
            break;
          }

        case 3:
          {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Preselects the policy currently held by ChatFacade, which also stores the new
            // choice.
            final int selection = ChatFacade.getInstance().getDownloadPolicy();

            builder.setTitle(R.string.download_policy);
            builder.setSingleChoiceItems(R.array.download_modes, selection, new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int item)
              {
                dialog.dismiss();
                ChatFacade.getInstance().setDownloadPolicy(item);
                adapter.notifyDataSetInvalidated();
              }
            });

            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();

            if (dialog != null) dialog.show();
            break;
          }
        }
      }
      else if (groupPosition == 3)
      {
        // enable/disable news loading
        Settings.putBoolean("News.LoadEnabled", !Settings.getBoolean("News.LoadEnabled", true));
      }
      else if (groupPosition == 4)
      {
        switch (childPosition)
        {
        case 0:
          // The restart happens only when the new mode was stored.
          if (toggleTabletScreen())
            LMAApplication.restart(getActivity());
          break;
        }
      }

      // Redraws all rows after any handled click; choices made in dialogs redraw again from their
      // own listeners.
      adapter.notifyDataSetInvalidated();
    }
    return true;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.button_ok:
      dismiss();
      break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_settings, container, false);
  }

  /**
   * Always expands and consumes the click, so groups can never be collapsed.
   */
  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
  {
    if (parent != null) parent.expandGroup(groupPosition);
    return true;
  }

  /**
   * Any event on the subscribed code simply redraws the list.
   */
  private final TerminalEventListener historyListener = new TerminalEventListener()
  {
    @Override
    public void onEvent(int notCode, int objId, Object data)
    {
      if (adapter != null) adapter.notifyDataSetChanged();
    }
  };

  @Override
  public void onPause()
  {
    super.onPause();

    final TerminalPublisher publisher = Terminal.getInstance();
    // Matches the subscription in onResume, so no updates reach the list while paused.
    if (publisher != null) publisher.unsubscribe((short) 32761, historyListener);
  }

  @Override
  protected void onDismissRequested()
  {
  }

  @Override
  public void onResume()
  {
    super.onResume();

    final TerminalPublisher publisher = Terminal.getInstance();
    if (publisher != null) publisher.subscribe((short) 32761, historyListener);

    setTitleResource(R.string.menu_settings);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    final Activity parent = getActivity();
    // On phones the host activity is locked to portrait while this is shown.
    if (parent != null && !DisplayUtils.isTablet())
      parent.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    clearActivityState();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    final ExpandableListView lv;

    super.onViewCreated(view, savedInstanceState);

    // Built before the list is wired, so click handlers can rely on a non-null adapter.
    adapter = new SettingsListAdapter(getActivity());
    lv = view.findViewById(R.id.settings_list);
    if (lv != null)
    {
      lv.setAdapter(adapter);

      lv.setOnGroupClickListener(this);
      lv.setOnChildClickListener(this);
      // Expands every group at start; with onGroupClick they stay open.
      for (int i = 0; i < adapter.getGroupCount(); i++) lv.expandGroup(i);
    }

    // Divider and OK button appear only when shown as a dialog; embedded use hides both.
    view.findViewById(R.id.divider).setVisibility(getDialog() == null? View.GONE: View.VISIBLE);

    final View button = view.findViewById(R.id.button_ok);
    button.setVisibility(getDialog() == null? View.GONE: View.VISIBLE);
    button.setOnClickListener(this);
  }

  /**
   * Has no data objects behind rows: views are rebuilt from the current setting values on each
   * call, keyed only by group and child position.
   */
  private class SettingsListAdapter extends BaseExpandableListAdapter
  {
    /**
     * Cached chart line type, seeded from the terminal and changed by the chart type dialog.
     */
    private int selectedChartMode = 0;
    private LayoutInflater inflater;

    public final int getSelectedChartMode()
    {
      return selectedChartMode;
    }

    public final void setSelectedChartMode(int value)
    {
      selectedChartMode = value;
    }

    public SettingsListAdapter(Context context)
    {
      final TerminalHistory history = Terminal.getInstance();

      // Without a terminal the cached mode stays 0.
      if (history != null) selectedChartMode = history.historyChartMode();

      inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean hasStableIds()
    {
      return true;
  }

    @Override
    public Object getGroup(int groupPosition)
    {
      return null;
    }

    @Override
    public long getGroupId(int groupPosition)
    {
      return 0;
    }

    @Override
    public int getGroupCount()
    {
      // The interface group is counted only when DisplayUtils.isSupported, so its row cannot be
      // reached otherwise.
      return DisplayUtils.isSupported()? 5: 4;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
      return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
      return 0;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
      return true;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
      // Counts must match the positions handled in onChildClick and getChildView, e.g. group 1 has
      // rows 0 to 8.
      switch (groupPosition)
      {
      case 0: return 2;
      case 1: return 9;
      case 2: return 4;
      case 3:
      case 4: return 1;
      }
      return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
      // convertView is ignored; a fresh row is inflated each time.
      final View view = inflater.inflate(R.layout.control_list_title, parent, false);

      final TextView title = view.findViewById(R.id.title);
      if (title == null) return view;
      title.setAllCaps(true);
      switch (groupPosition)
      {
      case 0:
        title.setText(R.string.tab_quotes);
        break;

      case 1:
        title.setText(R.string.tab_charts);
        break;

      case 2:
        title.setText(R.string.push_notifications);
        break;

      case 3:
        title.setText(R.string.menu_news);
        break;

      case 4:
        title.setText(R.string.settings_interface_group);
        break;
      }
      return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
      View convertView, ViewGroup parent)
    {
      final View view = inflater.inflate(R.layout.record_settings_checkbox, parent, false);
      final TextView title = view.findViewById(R.id.title);
      final TextView hint = view.findViewById(R.id.hint);
      final TextView hintAlt = view.findViewById(R.id.hint_alt);
      final CheckBox check = view.findViewById(R.id.check);
      final TerminalHistory history = Terminal.getInstance();

      // If a view part or the terminal is missing, the bare inflated row is returned.
      if (title == null || hint == null || check == null || history == null) return view;

      final View divider = view.findViewById(R.id.divider);
      // The first row of each group hides its top divider.
      if (divider != null && childPosition == 0)
        divider.setVisibility(View.GONE);

      final Resources res = view.getResources();

      if (groupPosition == 0)
      {
        switch (childPosition)
        {
        case 0:
          title.setText(R.string.view_mode_advanced);
          hint.setText(R.string.view_mode_advanced_summary);
          check.setChecked(Settings.getInt("MarketWatch.ViewMode", 0) == 1);
          break;

        case 1:
          title.setText(R.string.order_sounds);
          hint.setText(R.string.order_sounds_hint);
          check.setChecked(Settings.getBoolean("Trade.Sound", true));
          check.setVisibility(View.VISIBLE);
          break;

        default:
          break;
        }
      }

      if (groupPosition == 1)
      {
        switch (childPosition)
        {
        case 0:
          {
            title.setText(R.string.chart_line_type);
            final String[] items = res.getStringArray(R.array.chart_line_types);
            // Bounds check keeps an out-of-range mode from throwing; the hint is then left as
            // inflated.
            if (items != null && selectedChartMode >= 0 && selectedChartMode < items.length)
              hint.setText(items[selectedChartMode]);
            check.setVisibility(View.GONE);
            break;
          }

        case 1:
          title.setText(R.string.chart_show_ohlc);
          hint.setText(R.string.chart_show_ohlc_summary);
          check.setChecked(history.historyChartOHLC());
          break;

        case 2:
          title.setText(R.string.chart_show_datawindow);
          hint.setText(R.string.chart_show_datawindow_summary);
          check.setChecked(history.historyChartDataWindow());
          break;

        case 3:
          title.setText(R.string.chart_show_volumes);
          hint.setText(R.string.chart_show_volumes_summary);
          check.setChecked(history.historyChartVolumes());
          break;

        case 4:
          title.setText(R.string.chart_trade_levels);
          hint.setText(R.string.chart_trade_levels_summary);
          check.setChecked(history.historyChartTrade());
          break;

        case 5:
          {
            title.setText(R.string.objects_independent_charts);
            hint.setText(R.string.objects_independent_charts_detail_on);
            hintAlt.setText(R.string.objects_independent_charts_detail_off);
            // Holds the negation of historyChartObjShared, so the box is checked when objects are
            // not shared; INVISIBLE keeps the space of the hidden hint.
            boolean shared = !history.historyChartObjShared();
            hint.setVisibility(shared? View.VISIBLE: View.INVISIBLE);
            hintAlt.setVisibility(!shared? View.VISIBLE: View.INVISIBLE);
            check.setChecked(shared);
            break;
          }

        case 6:
          title.setText(R.string.chart_separators);
          hint.setText(R.string.chart_separators_summary);
          check.setChecked(history.historyChartSeparator());
          break;

        case 7:
          title.setText(R.string.ask_line);
          hint.setText(R.string.show_ask_line);
          check.setChecked(history.historyChartAskLine());
          break;

        case 8:
          title.setText(R.string.chart_color_settings);
          hint.setText(R.string.chart_color_settings_summary);
          check.setVisibility(View.GONE);
          break;
        }
      }

      if (groupPosition == 2)
      {
        String value, list[];
        int index;

        // No row in this group has a checkbox.
        check.setVisibility(View.GONE);
        switch (childPosition)
        {
        case 0:
          title.setText(R.string.push_id);
          // An unset or empty id shows the not-registered text.
          value = Settings.getString("GCM.UID", null);
          if (!TextUtils.isEmpty(value))
            hint.setText(value);
          else
            hint.setText(R.string.not_registered);
          break;

        case 1:
          title.setText(R.string.vibration);
          list = res.getStringArray(R.array.vibration_modes);
          index = Settings.getInt("C2DM.Vibration", 2);
          if (list != null && index >= 0 && index < list.length)
            hint.setText(list[index]);
          break;

        case 2:
          final Uri uri;
          title.setText(R.string.ringtone);
          value = Settings.getString("C2DM.Sound", android.provider.Settings.System.DEFAULT_NOTIFICATION_URI.toString());
          String name;

          // An empty stored value is the silent choice from onActivityResult.
          if (TextUtils.isEmpty(value))
              hint.setText(R.string.silent);
          else
          {
            uri = Uri.parse(value);
            // Failures in ringtone lookup or title fall back to an empty hint; a null tone also
            // shows nothing.
            try
            {
              final Ringtone tone = RingtoneManager.getRingtone(view.getContext(), uri);
              name = null;
              if (tone != null) name = tone.getTitle(view.getContext());
              hint.setText(name);
            }
            catch (RuntimeException exc)
            {
              hint.setText(null);
            }
          }
          break;

        case 3:
          title.setText(R.string.download_policy);
          list = res.getStringArray(R.array.download_modes);
          index = ChatFacade.getInstance().getDownloadPolicy();
          if (list != null && index >= 0 && index < list.length)
            hint.setText(list[index]);
          break;
        }
      }

      if (groupPosition == 3 && childPosition == 0)
      {
        title.setText(R.string.enable_news);
        hint.setText(R.string.enable_news_hint);
        check.setChecked(Settings.isNewsEnabled());
      }

      if (groupPosition == 4 && childPosition == 0)
      {
        title.setText(R.string.settings_widescreen_ui);
        hint.setText(R.string.settings_widescreen_ui_hint);
        // Shows the stored preference; a change takes effect through the restart in onChildClick.
        check.setChecked(isTabletScreen());
        check.setVisibility(View.VISIBLE);
      }
      return view;
    }
  }
}
