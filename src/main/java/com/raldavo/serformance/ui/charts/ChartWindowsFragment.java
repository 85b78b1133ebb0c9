/*
 * Shows the chart windows of the selected symbol as an expandable list, with one group per window
 * and that window's indicators as children. The main window (group 0) hides its first item, so a
 * child position there is raised by one before it is used as a terminal indicator index.
 * windowList is filled from terminal.historyChartWindows, and the adapter holds that same list, so
 * updateWindows changes what deleteIndicator and onStart inspect. Selection mode stores child ids
 * of the form (group + 1) * 1000 + indicator index, and deletion walks them in reverse before
 * publishing event 3002. Tapping an indicator opens its parameters, and the add icon in a group
 * header opens the indicators list for that window.
 */
package com.raldavo.serformance.ui.charts;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.ChartWindowInfo;
import com.raldavo.serformance.ui.common.BaseListFragment;

import java.util.ArrayList;
import java.util.List;

public class ChartWindowsFragment extends BaseListFragment implements
  OnChildClickListener, OnClickListener, OnGroupClickListener {

  /**
   * All chart windows descriptors.
   */
  private List<ChartWindowInfo> windowList = null;

  /**
   * Adapter for the chart windows.
   */
  private ChartWindowsAdapter adapter = null;

  /**
   * Initialize the empty chart windows fragment.
   */
  public ChartWindowsFragment() {
    super(2);
  }

  /**
   * Open the screen with indicators list.
   */
  private void openIndicatorsList(int window) {
    // The receiving screen gets the window index under "window".
    Bundle settings = new Bundle();
    settings.putInt("window", window);
    openScreenWithArgs(MainScreen.INDICATORS_LIST, settings);
  }

  /**
   * Remove one indicator from the terminal.
   */
  private void deleteIndicator(int window, int indicator) {
    Terminal terminal = Terminal.getInstance();
    if (terminal == null)
      return;

    // After deleting, the shared list is reloaded; refreshWindows does nothing without a view,
    // which leaves the list unchanged.
    terminal.historyIndicatorDelete(window, indicator);
    refreshWindows(terminal);

    /* Go back if the last indicator is deleted. */
    if ((windowList.size() == 0) ||
        ((windowList.size() == 1) &&
         ((windowList.get(0).getCount() == 0) ||
          (windowList.get(0).getCount() == 1))))
      handleBack();
  }

  /**
   * Open the parameters screen for selected indicator.
   * 
   * @param indicator the indicator index.
   */
  private void openIndicatorParams(String subtitle, int window, int indicator) {
    Bundle settings = new Bundle();
    settings.putString("name", subtitle);
    settings.putInt("window", window);
    settings.putInt("indicator", indicator);
    openScreenWithArgs(MainScreen.INDICATOR_PARAMS, settings);
  }

  @Override
  public void deleteSelectedItems() {
    if ((adapter == null) || (selectedIds == null))
      return;

    /*
     * Go in the reverse order.
     */
    for (int group = adapter.getGroupCount() - 1; group >= 0; --group) {
      for (int child = adapter.getChildrenCount(group) - 1;
           child >= 0; --child) {

        if (!selectedIds.contains(adapter.getChildId(group, child)))
          continue;

        /*
         * The first item of the main window is skipped.
         */
        if (group == 0)
          deleteIndicator(group, child + 1);
        else
          deleteIndicator(group, child);
      }
    }

    // Event 3002 is published to the terminal's subscribers after the batch.
    selectedIds.clear();
    TerminalPublisher observer = Terminal.getInstance();
    if (observer != null)
      observer.publish(3002);
  }

  @Override
  protected boolean areAllItemsSelected() {
    if ((adapter == null) || (selectedIds == null))
      return true;

    int itemCount = 0;
    for (int index = 0; index < adapter.getGroupCount(); ++index)
      itemCount += adapter.getChildrenCount(index);

    return (itemCount != selectedIds.size());
  }

  @Override
  protected void selectAllItems() {

    if ((adapter == null) || (selectedIds == null))
      return;

    // This toggles the selection: with 3 children and 3 ids selected the check returns false and
    // the selection is cleared; otherwise every child id is added.
    if (!areAllItemsSelected()) {
      selectedIds.clear();
    } else {

      for (int group = adapter.getGroupCount() - 1; group >= 0; --group) {

        for (int child = adapter.getChildrenCount(group) - 1;
             child >= 0; --child) {
          selectedIds.add(adapter.getChildId(group, child));
        }
      }
    }

    adapter.notifyDataSetChanged();
  }

  @Override
  protected boolean setSelectionMode(boolean flag) {
    // Without a view, or if the base class refuses the change, the mode stays as it was.
    if (getView() == null)
      return false;

    if (!super.setSelectionMode(flag))
      return false;

    // Every change of mode starts with an empty selection.
    selectedIds.clear();
    if (adapter != null)
      adapter.notifyDataSetChanged();

    return true;
  }

  /**
   * Retrieve all indicator windows information from the terminal and update the
   * screen.
   * 
   * @param terminal the terminal manager.
   */
  public void refreshWindows(Terminal terminal) {
    ArrayList<ChartWindowInfo> list = new ArrayList<ChartWindowInfo>();
    View view = getView();

    if ((terminal == null) || (view == null))
      return;

    terminal.historyChartWindows(list);

    if (adapter != null) {
      // Only groups added by this update are expanded; for example, going from 2 windows to 3
      // expands group 2 alone, and the others keep their state.
      int initialSize = adapter.getGroupCount();
      adapter.updateWindows(list);
      ExpandableListView listView = (ExpandableListView)
        view.findViewById(R.id.chart_windows);
      if (listView != null) {
        for (int window = initialSize;
             window < adapter.getGroupCount(); ++window) {
          listView.expandGroup(window);
        }
      }
    }
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View view,
    int groupPosition, int childPosition, long id) {
    if (adapter == null)
      return false;

    if (isSelectionMode()) {
      toggleSelection(adapter.getChildId(groupPosition, childPosition));
      adapter.notifyDataSetChanged();
    } else {
      int windowIndex = groupPosition;
      int indicatorIndex = childPosition;
      // getChild shifts group 0 by itself, so the raw child position is passed there and only the
      // terminal index is raised.
      if (groupPosition == 0)
        indicatorIndex += 1;
      String name = adapter.getChild(groupPosition, childPosition).toString();
      openIndicatorParams(name, windowIndex, indicatorIndex);
    }
    return true;
  }

  @Override
  public void onClick(View view) {
    // The tag is the group position set in getGroupView; views without a tag are ignored.
    Integer window = (Integer)view.getTag();
    if (window == null)
      return;
    openIndicatorsList(window);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    ExpandableListContextMenuInfo info = null;
    if (item.getMenuInfo() instanceof ExpandableListContextMenuInfo)
      info = (ExpandableListContextMenuInfo)item.getMenuInfo();
    else
      return false;

    int windowIndex = 0;
    int indicatorIndex = 0;
    // Always non-null at this point, because the instanceof check returned otherwise.
    if (info != null) {
      windowIndex = ExpandableListView.getPackedPositionGroup(
        info.packedPosition);
      indicatorIndex = ExpandableListView.getPackedPositionChild(
        info.packedPosition);
    }

    switch (item.getItemId()) {
    case R.id.menu_indicator_delete:
      // Deletion needs the terminal index, so the main window's position is raised by one.
      if (windowIndex == 0)
        ++indicatorIndex;
      deleteIndicator(windowIndex, indicatorIndex);
      break;

    case R.id.menu_indicator_settings:
      // The name is read before the shift, because getChild applies its own shift for group 0.
      String name = adapter.getChild(windowIndex,
        indicatorIndex).toString();
      if (windowIndex == 0)
        ++indicatorIndex;
      openIndicatorParams(name, windowIndex, indicatorIndex);
      break;

    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
    ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    /* Check if this is an indicator menu. */
    ExpandableListContextMenuInfo info =
      (ExpandableListContextMenuInfo)menuInfo;
    if (info == null)
      return;
    // Only indicator rows get a menu; group headers do not.
    if (ExpandableListView.getPackedPositionType(info.packedPosition) !=
        ExpandableListView.PACKED_POSITION_TYPE_CHILD)
      return;

    int windowIndex = 0;
    int indicatorIndex = 0;
    try {
      windowIndex = ExpandableListView.getPackedPositionGroup(
        info.packedPosition);
      indicatorIndex = ExpandableListView.getPackedPositionChild(
        info.packedPosition);
      // If the adapter is not set or getChild returns null, the NullPointerException is caught and
      // the menu keeps no items of its own.
      CharSequence title = adapter.getChild(windowIndex, indicatorIndex)
        .toString();
      menu.setHeaderTitle(title);
      /* If this is an indicator. */
      menu.add(Menu.NONE, R.id.menu_indicator_settings, 1,
        R.string.indicator_edit);
      menu.add(Menu.NONE, R.id.menu_indicator_delete, 1,
        R.string.indicator_delete);
    } catch (NullPointerException ignored) {
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_chart_windows, container, false);
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v,
    int groupPosition, long id) {
    if (parent != null)
      parent.expandGroup(groupPosition);
    // Consuming the click means a tap on a group always expands it and never collapses it.
    return true;
  }

  @Override
  public void onStart() {
    super.onStart();

    TerminalHistory pub = Terminal.getInstance();

    /* Show the symbol and the period in the title. */
    if (pub != null) {
      // The title reads as "symbol, period", formatted from the selected period index.
      String label = pub.getSelectedSymbol();
      if (label != null) {
        StringBuilder subtitleBuilder = new StringBuilder(label);
        subtitleBuilder.append(", ");
        ValueFormatter.appendPeriod(
          subtitleBuilder, pub.getSelectedIndex());
        setTitle(getString(R.string.indicators_on,
          subtitleBuilder.toString()));
      }
    }

    updateMainActivity();

    // windowList stays null when onViewCreated found no terminal.
    if (windowList == null)
      return;

    // With no windows, or only the main window holding just its hidden item, the indicators list
    // for window 0 is opened directly.
    if ((windowList.size() == 0) ||
        ((windowList.size() == 1) && (windowList.get(0).getCount() == 1))) {
      /*
       * Show the indicators list.
       */
      Bundle settings = new Bundle();
      settings.putInt("window", 0);
      launchScreen(MainScreen.INDICATORS_LIST, settings);
    }

    View view = getView();
    if (view == null)
      return;
    ExpandableListView listView =
      (ExpandableListView)view.findViewById(R.id.chart_windows);
    if (listView == null)
      return;

    /* Expand the all element in the list. */
    for (int group = 0, count = windowList.size();
         group < count; ++group) {
      listView.expandGroup(group);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    TerminalHistory terminal = Terminal.getInstance();
    if ((terminal == null) || (view == null))
      return;

    if (windowList == null)
      windowList = new ArrayList<ChartWindowInfo>();

    windowList.clear();
    // If the terminal reports a failure, no adapter is created and the list stays empty.
    if (!terminal.historyChartWindows(windowList))
      return;

    ExpandableListView listView = (ExpandableListView)
      view.findViewById(R.id.chart_windows);
    adapter = new ChartWindowsAdapter(getActivity(), windowList);

    if (listView != null) {
      listView.setAdapter(adapter);
      listView.setOnGroupClickListener(this);
      listView.setOnChildClickListener(this);
      listView.setOnCreateContextMenuListener(this);
    }
  }

  private class ChartWindowsAdapter extends BaseExpandableListAdapter {

    /**
     * Inflater for new views for a list.
     */
    private final LayoutInflater inflater;

    /**
     * Information about the chart windows.
     */
    private final List<ChartWindowInfo> windows;

    /**
     * The context is used only to obtain the inflater.
     */
    public ChartWindowsAdapter(Context context, List<ChartWindowInfo> windows) {
      this.inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      this.windows = windows;
    }

    /**
     * Refills the list in place, which is the fragment's windowList, instead of replacing it.
     */
    public void updateWindows(List<ChartWindowInfo> newWindows) {
      this.windows.clear();
      for (ChartWindowInfo info : newWindows)
        this.windows.add(info);
      this.notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      if (groupPosition == 0)
        childPosition++; /* Skip the first item of the main window. */
      // A group past the end yields null, which callers that call toString on it do not expect.
      if (groupPosition >= windows.size())
        return null;
      return windows.get(groupPosition).getItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // For example, group 0 child 0 gives 1001 and group 2 child 3 gives 3003, so the low part is
      // always the terminal indicator index.
      if (groupPosition == 0)
        return (groupPosition + 1) * 1000 + childPosition + 1;

      return (groupPosition + 1) * 1000 + childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
      boolean isLastChild, View convertView, ViewGroup parent) {
      // Recycled rows are reused; only new rows are inflated.
      if (convertView == null)
        convertView = inflater.inflate(R.layout.record_main_indicator,
          parent, false);

      long itemId = getChildId(groupPosition, childPosition);
      CheckBox checkbox = convertView.findViewById(
        R.id.delete_checkbox);

      if (checkbox != null) {
        // Checkboxes appear only in selection mode, checked from the stored ids.
        if (!isSelectionMode()) {
          checkbox.setVisibility(View.GONE);
        } else {
          checkbox.setVisibility(View.VISIBLE);
          checkbox.setChecked(selectedIds.contains(itemId));
        }
      }

      TextView text = convertView.findViewById(R.id.name);
      if (text != null) {
        int indicatorPosition = childPosition;
        if (groupPosition == 0)
          indicatorPosition += 1;
        text.setText(windows.get(groupPosition).getItem(indicatorPosition));
      }
      return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      // An empty main window stays at 0 instead of going to -1.
      if (groupPosition == 0) {
        /* The first item of the main window is not shown. */
        int count = windows.get(0).getCount();
        return (count == 0 ? 0 : count - 1);
      }
      return windows.get(groupPosition).getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return windows.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
      return windows.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
      View convertView, ViewGroup parent) {
      /*
       * Show the hint instead of the group.
       */
      if (groupPosition == windows.size()) {
        return inflater.inflate(R.layout.record_chart_hint,
          parent, false);
      }

      // Group headers are inflated anew each time; convertView is not reused here.
      convertView = inflater.inflate(R.layout.record_chart_window,
        parent, false);
      TextView text = convertView.findViewById(R.id.window_name);
      if (text != null) {
        Context context = inflater.getContext();
        CharSequence label = null;
        if (groupPosition == 0)
          label = context.getString(R.string.main_chart);
        else
          label = context.getString(R.string.indicator_window,
            groupPosition);

        text.setText(label.toString().toUpperCase());
      }

      View imageView = convertView.findViewById(R.id.add_indicator);
      if (imageView != null) {
        // onClick reads this tag to know which window to add an indicator to.
        imageView.setTag(groupPosition);
        imageView.setOnClickListener(ChartWindowsFragment.this);
      }

      /* Hide the divider for the main chart. */
      if (groupPosition == 0) {
        View divider = convertView.findViewById(R.id.divider);
        if (divider != null)
          divider.setVisibility(View.GONE);
      }
      return convertView;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Children must be selectable for onChildClick and the context menu to fire.
      return true;
    }
  }
}
