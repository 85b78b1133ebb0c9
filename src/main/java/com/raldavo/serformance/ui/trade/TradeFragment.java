/*
 * Displays the terminal's trade records in a ListView. It turns taps, swipes, long presses and
 * menu picks into calls on the hosting activity through TradeActionListener, when the activity
 * implements it. Phones and tablets are wired differently: phones get a header view inside the
 * list, swipe buttons, long-press menus and a colored action bar, while tablets get a row view in
 * the header container and tap-driven actions or a details popup. Two terminal listeners are
 * subscribed in onResume and removed in onPause; one rebuilds or refreshes the list, the other
 * restyles the bar and options menu. The sort field and direction are kept in Settings and pushed
 * to the terminal in onStart and whenever a sort option is picked.
 */
package com.raldavo.serformance.ui.trade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.BaseActivity;
import com.raldavo.anader.ui.ContextMenuBuilder;
import com.raldavo.anader.ui.WrappedPopup;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.Analytics;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.AccountRecord;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.ui.MainActivity;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.OptionListAdapter;
import com.raldavo.serformance.ui.common.SwipeButtonsListener;
import com.raldavo.serformance.ui.selected.SelectedFragment;
import com.raldavo.serformance.ui.trade.widgets.TradeDetailsPopup;

public class TradeFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Implemented by the hosting activity. Every caller in this fragment checks the activity with
     * instanceof before casting, so an activity without it simply gets no actions. Records are
     * identified by ticket, and openChart is given the record's comment field.
     */
    public interface TradeActionListener {
        public void closeTrade(int ticket);
        public void closeTradeBy(int ticket);
        public void deleteTrade(int ticket);
        public void modifyTrade(int ticket);
        public void newOrderFromTrade(int ticket);
        public void openChart(String symbol);
    }

    private OptionListAdapter sortAdapter = null;

    private TradeRecordAdapter tradeAdapter;
    /**
     * Reused as an out-parameter: updateActionBar lets tradeGetInfo fill it and then reads profit
     * and digits from it.
     */
    private final TradeInfoRecord tradeInfo = new TradeInfoRecord();
    private TradeHeaderView headerView;

    /**
     * Recomputes the bar colors, the tablet trade-allowed state and the options menu, so the
     * new-order item's enabled flag follows the terminal's current trade permission.
     */
    protected final TerminalEventListener tradeUpdateListener = new TerminalEventListener() {
        @Override
        public void onEvent(int type, int arg, Object data) {
            updateActionBar();
            if (DisplayUtils.isTablet()) {
                if (tradeAdapter != null)
                    tradeAdapter.updateTradeAllowed();
            }
            refreshOptionsMenu();
        }
    };

    private final TerminalEventListener orderListener = new TerminalEventListener() {
        @Override
        public void onEvent(int type, int arg, Object data) {
            // Event type 0 rebuilds the adapter data through reloadTrades; any other type only
            // refreshes the records already loaded and redraws the rows on screen.
            if (type == 0) {
                reloadTrades();

            } else {
                refreshVisibleRows();
            }
            updateActionBar();
        }
    };

    public TradeFragment() {
        super(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trade, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = view.getContext();

        headerView = new TradeHeaderView(context);

        tradeAdapter = new TradeRecordAdapter(context);

        sortAdapter = new OptionListAdapter(context, false);

        ListView tradeList = view.findViewById(R.id.trades);
        if (tradeList != null) {

            // On phones the header view sits inside the list as a non-selectable first row, which
            // shifts every list position by one against the adapter; recordAt and onItemLongClick
            // subtract that one back.
            if (!DisplayUtils.isTablet())
                tradeList.addHeaderView(headerView, null, false);

            tradeList.setAdapter(tradeAdapter);

            tradeList.setOnItemClickListener(this);
        }

        // Phones hide the separate header and divider, because the list carries its own header
        // view, and get swipe buttons and long-press menus; tablets instead put a row view from
        // the adapter into the header container.
        if (!DisplayUtils.isTablet()) {

            View header = view.findViewById(R.id.header);
            View divider = view.findViewById(R.id.divider);

            if (divider != null) {
                divider.setVisibility(View.GONE);
            }

            if (header != null) {
                header.setVisibility(View.GONE);
            }

            if (tradeList != null) {
                tradeList.setOnTouchListener(
                        new TradeRecordSwipeListener(tradeList, R.id.delete_button));

                tradeList.setOnItemLongClickListener(this);
            }

        } else {

            ViewGroup header = view.findViewById(R.id.header);
            header.addView(tradeAdapter.createRowView());
        }

        Analytics.WindowEvent.TRADE.trackWindow();
    }

    @Override
    public void onStart() {

        super.onStart();

        setTitle(getString(R.string.tab_trade));

        // Only phones clear the activity state here.
        if (!DisplayUtils.isTablet()) {
            clearActivityState();
        }

        updateActionBar();

        TerminalTrade terminal = Terminal.getInstance();
        if (terminal != null) {
            // With nothing saved, sort field 1 and direction true are used; applyTradeSort then
            // reads the terminal's mode back so the sort popup shows the same state.
            terminal.tradeSort(
                    Settings.getInt("Trade.Sort", 1),
                    Settings.getBoolean("Trade.Sort.Direction", true));
        }

        applyTradeSort();
    }

    /**
     * Phone-only: colors the action bar by trading state and shows profit plus the account's
     * company as the subtitle. Blue is the default, gray when the terminal disallows trading, and
     * red when trading is allowed and profit is not at least zero; for example, profit -12.5 gives
     * red and 0 stays blue.
     */
    private void updateActionBar() {

        if (DisplayUtils.isTablet())
            return;

        String subtitle = null;

        int accountState = R.color.nav_bar_blue;
        int barState = R.drawable.actionbar_background;

        Terminal celix = Terminal.getInstance();

        // Subtitle and colors change only when the terminal fills tradeInfo, the account id is
        // positive and the account record is found; otherwise the default blue bar is set with no
        // subtitle.
        if ((celix != null) && (tradeInfo != null) && celix.tradeGetInfo(tradeInfo)) {

            long accountId = celix.getAccountId();
            if (accountId > 0) {

                AccountRecord account = celix.accountsGet(accountId);
                if (account != null) {

                    String currency = ValueFormatter.formatValue(tradeInfo.profit, tradeInfo.digits, 0);

                    subtitle = currency + " " + account.company;

                    if (celix.tradeAllowed()){

                        // Written as a negated >= so that a NaN profit also counts as a loss and
                        // turns the bar red.
                        if (!(tradeInfo.profit >= 0.d)) {
                            barState = R.drawable.actionbar_red;
                            accountState = R.color.nav_bar_red;
                        }

                    } else {

                        barState = R.drawable.actionbar_gray;
                        accountState = R.color.nav_bar_gray;
                    }
                }
            }
        }

        setBarStyle(barState, accountState);

        // The subtitle is dropped when the adapter reports no positions, even if it was built
        // above.
        setSubtitle((tradeAdapter == null || tradeAdapter.getPositionCount() == 0) ? null : subtitle);
    }

    /**
     * Mirrors the terminal's current sort mode and direction into the sort popup's adapter; it
     * does not change the sort itself.
     */
    private void applyTradeSort() {

        TerminalTrade terminal = Terminal.getInstance();
        if (terminal == null)
            return;

        int sortField = terminal.tradeSortMode();
        if (sortAdapter != null)
            sortAdapter.setSortState(sortField, terminal.tradeSortDirection());
    }

    @Override
    public void onResume() {

        super.onResume();

        // Listeners are attached only while resumed and detached in onPause, so no terminal event
        // reaches a paused fragment through them.
        Publisher.subscribe((short) 1000, orderListener);
        Publisher.subscribe((short) 1, tradeUpdateListener);

        // Reload runs before updateActionBar because the subtitle depends on the adapter's
        // position count.
        reloadTrades();

        updateActionBar();
    }

    @Override
    public void onPause() {

        super.onPause();

        Publisher.unsubscribe((short) 1000, orderListener);
        Publisher.unsubscribe((short) 1, tradeUpdateListener);
    }

    /**
     * Switches between three states: no_content alone when there are no trades, the list alone, or
     * the list with empty_list shown when the loaded data has no items. On tablets the header and
     * divider are shown with the list; on phones they stay as onViewCreated left them.
     */
    private void updateListVisibility(boolean hasTrades, boolean isEmpty) {
        
        View view = getView();
        if (view == null)
            return;

        View tradeList = view.findViewById(R.id.trades);
        View emptyList = view.findViewById(R.id.empty_list);
        View noContent = view.findViewById(R.id.no_content);
        View header = view.findViewById(R.id.header);
        View divider = view.findViewById(R.id.divider);
        
        if (tradeList == null || emptyList == null || noContent == null || header == null)
            return;

        if (!hasTrades) {

            // No_content is already showing, so there is nothing to change; this skips repeated
            // hiding on every event.
            if (noContent.getVisibility() == View.VISIBLE)
                return;

            tradeList.setVisibility(View.GONE);
            emptyList.setVisibility(View.GONE);
            noContent.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);

        } else {

            noContent.setVisibility(View.GONE);

            if (tradeList.getVisibility() != View.VISIBLE)
                tradeList.setVisibility(View.VISIBLE);

            if (isEmpty && !(emptyList.getVisibility() == View.VISIBLE)) {
                emptyList.setVisibility(View.VISIBLE);

            } else if (!isEmpty && emptyList.getVisibility() == View.VISIBLE) {
                emptyList.setVisibility(View.GONE);
            }

            if (DisplayUtils.isTablet()) {
                header.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes header info and trade permission, then asks the adapter to reload. A false result
     * is shown as no trades at all (no_content), and a true result as the list, with the empty
     * notice when the adapter has no items. The sort state is mirrored last so the popup matches
     * what the terminal now uses.
     */
    private void reloadTrades() {

        if (headerView != null)
            headerView.updateInfo();

        if (tradeAdapter != null)
            tradeAdapter.updateTradeAllowed();

        if (tradeAdapter != null) {
            if (!tradeAdapter.reloadTrades()) {
                updateListVisibility(false, false);

            } else
                updateListVisibility(true, tradeAdapter.isEmpty());
        }

        applyTradeSort();
    }

    /**
     * Lighter than reloadTrades: the adapter refreshes the records it already holds, and only the
     * child views currently attached to the list are redrawn, without touching the visibility
     * state.
     */
    private void refreshVisibleRows() {

        if (headerView != null)
            headerView.updateInfo();

        if (tradeAdapter != null)
            tradeAdapter.updateTradeAllowed();

        if (tradeAdapter == null)
            return;

        View view = getView();
        if (view == null)
            return;

        tradeAdapter.refreshRecords();
        
        ListView tradeList = view.findViewById(R.id.trades);
        if (tradeList == null) {
            return;
        }

        // getChildCount covers only the child views the ListView has laid out, not every adapter
        // item.
        for (int index = 0; index < tradeList.getChildCount(); index++) {
            View childView = tradeList.getChildAt(index);

            // Tablet record rows repopulate their cells; any other child on a tablet is rebound as
            // the summary row.
            if (DisplayUtils.isTablet()) {
                if (childView instanceof TradeRecordRowView) {
                    ((TradeRecordRowView) childView).populateCells();
                } else {
                    tradeAdapter.bindSummary(childView);
                }
                continue;
            }

            // On phones each child holds a trade_record view that is only invalidated, so it
            // redraws from its record.
            View itemView = childView.findViewById(R.id.trade_record);
            if (itemView != null) {
                itemView.invalidate();
            }
        }
    }

    /**
     * Adds trade rules to the swipe buttons: it remembers which record was touched so buttons can
     * be hidden for disabled records, and it sends button clicks to the activity.
     */
    private class TradeRecordSwipeListener extends SwipeButtonsListener {
        private ListView listView;
        private TradeRecord pressedRecord;

        public TradeRecordSwipeListener(ListView listView, int defaultVisibility) {
            super(listView, defaultVisibility);

            this.listView = listView;
            pressedRecord = null;
        }

        /**
         * Takes a list position, not a view, and turns it into an adapter position by removing the
         * phone header; for example, list position 3 on a phone is adapter item 2. Adapter view
         * type 0 is treated as a row without a record and gives null.
         */
        private TradeRecord recordAt(int view) {

            int itemPosition = view - (DisplayUtils.isTablet() ? 0 : 1);
            return (tradeAdapter.getItemViewType(itemPosition) == 0) ? null :
                    (TradeRecord) tradeAdapter.getItem(itemPosition);
        }

        @Override
        protected boolean onTouchDown(View v, MotionEvent event) {

            // Captured on touch-down because updateSwipeButtons runs later and needs the record
            // under the finger.
            pressedRecord = recordAt(listView.getPositionForView(v));

            return super.onTouchDown(v, event);
        }

        @Override
        public void updateSwipeButtons(View swiped, int maxButtonWidth) {
            super.updateSwipeButtons(swiped, maxButtonWidth);

            TerminalTrade celix = Terminal.getInstance();

            if (swiped instanceof ViewGroup) {

                ViewGroup swipeButtonsView = (ViewGroup) swiped;

                for (int index = 0; index < swipeButtonsView.getChildCount(); index++) {

                    View button = swipeButtonsView.getChildAt(index);
                    if (button == null)
                        continue;

                    int id = button.getId();

                    // Add, close and edit appear only when the terminal allows trading and the
                    // touched record is enabled; with no touched record, only the trade permission
                    // decides. Other buttons keep the state set by the base class.
                    if (id == R.id.add || id == R.id.close || id == R.id.edit) {

                        boolean isPressedOn = pressedRecord != null;

                        boolean isTradeEnabled = (isPressedOn && pressedRecord.enabled) || !isPressedOn;

                        boolean isButtonVisible = celix != null && celix.tradeAllowed() && isTradeEnabled;

                        button.setVisibility(isButtonVisible ? View.VISIBLE : View.GONE);

                    }
                }
            }
        }

        @Override
        public void onSwipeButtonClick(View button, int view) {

            Activity activity = getActivity();
            // When the click cannot be turned into a record action, the base class handles it as
            // usual.
            if ((button == null) || (view < 0) || (tradeAdapter == null) || (activity == null) ||
                    !(activity instanceof TradeActionListener)) {

                super.onSwipeButtonClick(button, view);
                return;
            }

            TradeActionListener actionListener = (TradeActionListener) activity;

            TradeRecord record = recordAt(view);
            // A row without a record ends here without passing the click to the base class.
            if (record == null)
                return;

            switch (button.getId()) {
                case R.id.add:
                    actionListener.newOrderFromTrade(record.ticket);
                    break;

                case R.id.close:
                    // Types up to 1 are closed and higher types are deleted;
                    // handleRecordMenuAction and the long-press menu split on the same threshold.
                    if (record.type <= 0x01) {
                        actionListener.closeTrade(record.ticket);

                    } else {
                        actionListener.deleteTrade(record.ticket);
                    }
                    break;

                // The delete button returns early, so the base class never gets this click.
                case R.id.delete_button:
                    return;

                case R.id.edit:
                    actionListener.modifyTrade(record.ticket);
                    break;

                case R.id.to_chart:
                    actionListener.openChart(record.comment);
                    break;

                default:
                    break;
            }

            super.onSwipeButtonClick(button, view);
        }
    }

    /**
     * Tablets get no items. Phones get sort and new-order items, and nothing is added while there
     * is no terminal instance.
     */
    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        if (DisplayUtils.isTablet()) {
            return;
        }

        Terminal celix = Terminal.getInstance();
        if (celix == null)
            return;

        if (!DisplayUtils.isTablet()) {
            MenuItem sort = menu.add(0, R.id.menu_trade_sort, 1, R.string.sort);
            sort.setIcon(R.drawable.ic_menu_sort);
            sort.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                    MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        MenuItem trade = menu.add(0, R.id.menu_new_order, 1, R.string.new_order);
        // Enabled only when trading is allowed and the selected list has something tradable.
        trade.setEnabled(!celix.tradeAllowed() || !celix.selectedHasTradable() ? false : true);
        trade.setIcon(R.drawable.ic_actionbar_new_order);
        trade.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Routes a context-menu id to the activity and returns false when the activity is not a
     * TradeActionListener. Close, close-by, new-based-order, delete and modify report handled even
     * when the record is null or its type fails the guard. The chart id reports false even after
     * opening the chart.
     */
    public boolean handleRecordMenuAction(TradeRecord record, int menuItem) {

        boolean isHandled = false;

        Activity activity = getActivity();
        if (activity == null || !(activity instanceof TradeActionListener)) {
            return isHandled;
        }

        TradeActionListener tradeActionHandler = (TradeActionListener) activity;

        // Close, close-by and new-based-order act only on types up to 1, delete only on higher
        // types, and modify on any type.
        switch(menuItem) {
            case R.id.menu_close: {
                if (record != null && record.type <= 0x01) {
                    tradeActionHandler.closeTrade(record.ticket);
                }
                isHandled = true;
                break;
            }

            case R.id.menu_close_by: {
                if (record != null && record.type <= 0x01) {
                    tradeActionHandler.closeTradeBy(record.ticket);
                }
                isHandled = true;
                break;
            }

            case R.id.menu_delete: {
                if (record != null && record.type > 0x01) {
                    tradeActionHandler.deleteTrade(record.ticket);
                }
                isHandled = true;
                break;
            }

            case R.id.menu_modify: {
                if (record != null) {
                    tradeActionHandler.modifyTrade(record.ticket);
                }
                isHandled = true;
                break;
            }

            case R.id.menu_new_bases_order: {
                if (record != null && record.type <= 0x01) {
                    tradeActionHandler.newOrderFromTrade(record.ticket);
                }
                isHandled = true;
                break;
            }

            case R.id.menu_trade_chart:
                if (record != null) {
                    tradeActionHandler.openChart(record.comment);
                }
                break;

            default:
                break;
        }

        return isHandled;
    }

    /**
     * On tablets, acts on the row's tagged record according to the selected column's record type:
     * 1 modifies, and 2 deletes a pending order or closes anything else. Any other value, or
     * either of those while trading is disallowed, opens a details popup. On phones, toggles
     * selection of the tapped record.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (view == null) {

            return;
        }

        if (DisplayUtils.isTablet() && (tradeAdapter != null)) {

            Activity activity = getActivity();

            // May be null; the popup is still built and shown with a null listener.
            TradeActionListener tradeActionListener = activity instanceof TradeActionListener ? (TradeActionListener) activity : null;

            FragmentManager fragmentManager = getFragmentManager();

            Object tradeRecordTag = view.getTag();

            if (fragmentManager == null) {

                return;
            }

            TerminalTrade celix = Terminal.getInstance();

            boolean tradeAllowed = celix != null && celix.tradeAllowed();

            if (tradeRecordTag instanceof TradeRecord) {

                TradeRecord record = (TradeRecord) tradeRecordTag;

                // The click mode comes from whichever column the adapter marks as selected, not
                // from the tapped row.
                int onClickMode = tradeAdapter.getRecordType(tradeAdapter.getSelectedColumn());

                if (onClickMode == 1 && tradeAllowed) {

                    if (tradeActionListener != null) {

                        tradeActionListener.modifyTrade(record.ticket);
                    }

                } else if (onClickMode == 2 && tradeAllowed) {

                    if (tradeActionListener != null) {

                        if (record.isPending()) {

                            tradeActionListener.deleteTrade(record.ticket);

                        } else {

                            tradeActionListener.closeTrade(record.ticket);
                        }
                    }

                } else {

                    TradeDetailsPopup details = new TradeDetailsPopup(activity, tradeActionListener);

                    if (record.isPending()) {

                        details.showOrder(record, false);

                    } else {

                        details.showPosition(record, false);
                    }

                    View popupContentView = details.getContentView();

                    BaseActivity rootActivity = (MainActivity) getActivity();

                    if (rootActivity != null && popupContentView != null) {

                        int popupHeight = popupContentView.getMeasuredHeight();

                        int rowHeight = view.getMeasuredHeight();

                        // Places the popup above the row, centered on the last touch: a 200-high
                        // popup over a 48-high row gives y = -248, and a 300-wide popup touched at
                        // x 500 gives x 350.
                        int popupY = -(popupHeight + rowHeight);

                        int middleX = tradeAdapter.getTouchX();

                        int popupX = middleX - (popupContentView.getMeasuredWidth() / 2);

                        rootActivity.showPopupAt(details, view, popupX, popupY);
                    }
                }
            }
            return;
        }

        View itemView = view.findViewById(R.id.trade_record);
        if (itemView == null)
            return;

        if (itemView instanceof TradeRecordView) {

            if (tradeAdapter != null) {

                Object tag = itemView.getTag();
                if (tag instanceof TradeRecord) {
                    // Selection is kept in the adapter by ticket, and the row view's own toggle is
                    // flipped as well.
                    tradeAdapter.toggleSelection(((TradeRecord) tag).ticket);
                }
            }
            ((TradeRecordView) itemView).toggle();
        }
    }

    /**
     * Builds a dialog of record actions for phone long presses. Disabled records get only the
     * chart item. Types up to 1 get close, close-by when the terminal allows it for the ticket, a
     * new order when the symbol is in the selected list with a non-negative spread, and modify.
     * Other types get modify and delete. Trade items are added disabled when trading is not
     * allowed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Terminal celix = Terminal.getInstance();

        Context context = getActivity();

        if (celix == null || context == null) {

            return false;
        }

        if (!DisplayUtils.isTablet()) {

            position -= 1; // Compensate position of a list header
        }

        boolean isTradeAllowed = celix.tradeAllowed();

        // View type 0 is a row without a record, so no menu opens, and false leaves the press
        // unhandled.
        if (tradeAdapter.getItemViewType(position) == 0)
            return false;

        TradeRecord tradeRecord = (TradeRecord) tradeAdapter.getItem(position);
        if (tradeRecord == null)
            return false;

        ContextMenuBuilder menu = new ContextMenuBuilder(context);

        if (tradeRecord.enabled) {

            if (tradeRecord.type <= 0x01) {

                menu.addItem(context.getString(R.string.position_close),
                        R.id.menu_close, isTradeAllowed);

                if (celix.tradeIsCloseByEnabled(tradeRecord.ticket))
                    menu.addItem(context.getString(R.string.position_close_by),
                            R.id.menu_close_by, isTradeAllowed);

                // The record's comment is wrapped in an MQString to look the symbol up in the
                // selected list.
                MQString symbol = new MQString();
                symbol.addString(tradeRecord.comment);

                SelectedRecord selected = celix.selectedGet(symbol);
                if (selected != null && selected.getSpread() >= 0)
                    menu.addItem(context.getString(R.string.position_trade),
                            R.id.menu_new_bases_order, isTradeAllowed);

                menu.addItem(context.getString(R.string.order_modify),
                        R.id.menu_modify, isTradeAllowed);

            } else {

                menu.addItem(context.getString(R.string.order_modify),
                        R.id.menu_modify, isTradeAllowed);

                menu.addItem(context.getString(R.string.order_delete),
                        R.id.menu_delete, isTradeAllowed);
            }
        }

        // Chart is added for every record, enabled or not, and without an enabled flag.
        menu.addItem(context.getString(R.string.chart), R.id.menu_trade_chart);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(tradeRecord.comment + ", " + tradeRecord.getTypeName());
        builder.setAdapter(menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {

                // Items are added conditionally, so the dialog row is mapped back to its menu id
                // rather than used directly.
                int setId = menu.getMenuId(position);

                handleRecordMenuAction(tradeRecord, setId);

                dialog.dismiss();
            }
        });
        builder.create().show();
        return true;
    }

    // Actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Asks the activity for a new order on the symbol saved under Trade.SymbolName, or null
        // when none is saved; true is returned only when the activity can take the request.
        if (item.getItemId() == R.id.menu_new_order) {
            Activity activity = getActivity();
            if ((activity != null) && (activity instanceof SelectedFragment.SelectedActionListener)) {
                ((SelectedFragment.SelectedActionListener) getActivity()).onNewOrderRequested(
                        Settings.getString("Trade.SymbolName", null));
                return true;
            }

        } else if (item.getItemId() == R.id.menu_trade_sort) {
            // Shows the sort options in a popup anchored to the sort menu item's view.
            final Activity activity = getActivity();
            if (activity == null)
                return false;

            View view = activity.findViewById(R.id.menu_trade_sort);

            WrappedPopup.WrappedPopupBuilder builder = new WrappedPopup.WrappedPopupBuilder(activity);
            builder.setAdapter(sortAdapter);
            builder.setOnItemSelectListener(new WrappedPopup.WrappedPopupBuilder.ItemSelectListener() {

                @Override
                public void onItemSelected(int id) {

                    OptionListAdapter.OptionItem optionItem = (OptionListAdapter.OptionItem) sortAdapter.getItem(id);

                    TerminalTrade celix = Terminal.getInstance();

                    if (optionItem != null && celix != null) {

                        // Choosing the current field flips the direction, while choosing another
                        // keeps the previous direction: with field 3 and direction true, picking 3
                        // stores false and picking 5 stores true. The choice is saved, pushed to
                        // the terminal, and reloadTrades rebuilds the list and updates the popup's
                        // checked state.
                        int lastSortField = celix.tradeSortMode();

                        boolean lastSortDirection = celix.tradeSortDirection();

                        Settings.putInt("Trade.Sort", optionItem.id);

                        Settings.putBoolean("Trade.Sort.Direction",
                                lastSortField == optionItem.id ? !lastSortDirection : lastSortDirection);

                        celix.tradeSort(
                                optionItem.id,
                                lastSortField == optionItem.id ? !lastSortDirection : lastSortDirection);

                        reloadTrades();
                    }
                }
            });

            showPopupAnchored(builder, view);
        }

        // Unhandled items and the sort branch both return false.
        return false;
    }
}
