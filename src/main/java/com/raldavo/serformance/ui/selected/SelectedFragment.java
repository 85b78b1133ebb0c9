/*
 * Shows the terminal's selected symbols in a list through SelectedRecordAdapter and hosts a small
 * inline rate prompt above it. Publisher events drive the list: event 10 reloads every record from
 * the terminal, event 11 applies pending quote updates and redraws the visible rows, event 32767
 * rebuilds the adapter when the view mode changes, and event 1 refreshes the options menu. Events
 * 10, 11 and 1 are subscribed only while resumed, and 32767 from onViewCreated to onDestroyView.
 * Taps, long taps and swipes reach the host activity through SelectedActionListener and do nothing
 * if the activity does not implement it. The rate prompt is a three-stage state machine kept in
 * rateStage.
 */
package com.raldavo.serformance.ui.selected;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.CardView;
import com.raldavo.anader.ui.ContextMenuBuilder;
import com.raldavo.anader.ui.RobotoButton;
import com.raldavo.anader.ui.RobotoTextView;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.Analytics;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.RateDialog;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.common.ListSwipeBase;
import com.raldavo.serformance.ui.journal.SendDescriptionDialog;
import com.raldavo.terr.Api;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing the list of selected symbols with their quotes
 */
public class SelectedFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener,
        AdapterView.OnItemLongClickListener
{
    /**
     * Callbacks the host activity must implement for chart, properties and new-order actions; each
     * caller checks for it with instanceof first.
     */
    public static interface SelectedActionListener
    {
        void onPropertiesRequested(int position);
        void onChartRequested(int position);
        void onNewOrderRequested(String symbol);
    }

    private SelectedRecordAdapter listAdapter;
    private View rateLayout = null;
    private View rateYesView;
    private View rateNoView;
    private TextView rateTextView;
    /**
     * Rate prompt stage: 0 is the first question, 1 follows "yes" and 2 follows "no". It is a
     * fragment field, so it outlives view recreation, and bindRateViews restores the matching
     * labels from it.
     */
    private int rateStage = 0;

    /**
     * Refresh receivers
     */

    private final TerminalEventListener refreshListener = new TerminalEventListener()
    {
        @Override
        public void onEvent(int event, int param, Object value)
        {
            refreshSelectedList();
        }
    };

    /**
     * Redraws rows in place without rebinding the adapter, and only when applyUpdates reports a
     * change; each list child is cast to BaseSelectedView, so every row view must extend it.
     */
    private final TerminalEventListener rowRefreshListener = new TerminalEventListener()
    {
        @Override
        public void onEvent(int event, int flags, Object value)
        {
            // listAdapter is created in onViewCreated, before onResume subscribes this listener.
            if (!listAdapter.applyUpdates())
                return;

            View view = getView();
            if (view == null)
                return;

            ListView list = view.findViewById(R.id.selected_list);
            if (list == null)
                return;

            // Only the rows currently on screen are children of the ListView, so this loop reaches
            // only those.
            int count = list.getChildCount();
            for (int p = 0; p < count; ++p)
            {
                ((BaseSelectedView)list.getChildAt(p)).requestRedraw();
            }
        }
    };

    private final TerminalEventListener reloadListener = new TerminalEventListener()
    {
        @Override
        public void onEvent(int event, int param, Object value)
        {
            applyViewMode();
        }
    };

    /**
     * Rebuilds the options menu on event 1, which lets addMenuItems re-read the terminal's
     * connection state.
     */
    TerminalEventListener modeListener = new TerminalEventListener()
    {
        @Override
        public void onEvent(int event, int param, Object value)
        {
            refreshOptionsMenu();
        }
    };

    public SelectedFragment()
    {
        super(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_selected_symbols, container, false);
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater)
    {
        Terminal terminal = Terminal.getInstance();
        MenuItem item;
        // The add item starts enabled and is disabled below only while a terminal instance exists
        // and reports no connection.
        item = menu.add(0, R.id.menu_symbols, 1, R.string.menu_add);
        item.setIcon(R.drawable.ic_menu_add);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        if (terminal != null)
            item.setEnabled(terminal.isConnected());

        // This edit item uses the menu_about id; onOptionsItemSelected maps that id to the
        // SELECTED_EDIT screen.
        item = menu.add(0, R.id.menu_about, 1, R.string.menu_edit);
        item.setIcon(R.drawable.ic_edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item == null)
            return false;

        switch (item.getItemId())
        {
            case R.id.menu_symbols:
                openScreen(MainScreen.SELECTED_ADD_FOLDERS);

                Analytics.ViewEvent.SYMBOLS.trackView();

                return true;
            case R.id.menu_about:
                openScreen(MainScreen.SELECTED_EDIT);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The view mode is read from the same "MarketWatch.ViewMode" key, default 0, that
        // applyViewMode and handleMenuAction use.
        listAdapter = new SelectedRecordAdapter(getActivity(), Settings.getInt("MarketWatch.ViewMode", 0));
        ListView list;
        list = view.findViewById(R.id.selected_list);
        if (list != null)
        {
            list.setAdapter(listAdapter);
            list.setOnItemClickListener(this);
            // Swipe gestures are installed on phones only; on tablets a tap opens the chart
            // directly.
            if (!DisplayUtils.isTablet())
                list.setOnTouchListener(new SelectedSwipeListener(list));
            list.setOnItemLongClickListener(this);
        }

        // Subscribed here rather than in onResume so a mode change still reaches this fragment
        // while it is paused; onDestroyView removes it.
        Publisher.subscribe((short) 32767, reloadListener);

        bindRateViews(view);

        Analytics.ViewEvent.MARKET_WATCH.trackView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        clearActivityState();
        setTitleResource(R.string.tab_quotes);

        // rateLayout was found by bindRateViews in onViewCreated and stays null if the layout has
        // no rate_layout view.
        if (rateLayout != null)
        {
            if (RateDialog.shouldShowRateDialog())
            {
                rateLayout.setVisibility(View.VISIBLE);
                // Each start that shows the prompt counts as one more showing.
                RateDialog.incrementShowCount();
            }
            else
            {
                rateLayout.setVisibility(View.GONE);
                // Hiding the prompt also resets the stage, so the next time it appears it opens at
                // the first question.
                rateStage = 0;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list is refreshed first, so row updates arriving through event 11 apply to current
        // records; onPause unsubscribes whether or not these calls were made.
        if (!isDetached() && !isHidden())
        {
            refreshSelectedList();
            Publisher.subscribe((short) 10, refreshListener);
            Publisher.subscribe((short) 11, rowRefreshListener);
            Publisher.subscribe((short) 1, modeListener);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Publisher.unsubscribe((short) 10, refreshListener);
        Publisher.unsubscribe((short) 11, rowRefreshListener);
        Publisher.unsubscribe((short) 1, modeListener);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        Publisher.unsubscribe((short) 32767, reloadListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Activity activity = getActivity();
        if (activity == null || !(activity instanceof SelectedActionListener))
            return;

        SelectedActionListener listener = (SelectedActionListener)activity;
        // On phones a tap goes through showContextMenuForChild, which in a ListView calls the item
        // long-click listener, so a tap opens the same action dialog as a long press.
        if (!DisplayUtils.isTablet())
        {
            parent.showContextMenuForChild(view);

            return;
        }

        // On tablets a tap asks the activity for the chart of the record's id.
        listener.onChartRequested(((SelectedRecord)listAdapter.getItem(position)).id);
    }

    @Override
    public void onClick(View v)
    {
        final Terminal terminal = Terminal.getInstance();
        final Activity activity = getActivity();

        if (v == null || terminal == null || activity == null)
            return;

        long updateTime = -1;
        try
        {
            // lastUpdateTime is in milliseconds and is converted to seconds here; if the lookup
            // fails the value stays -1 and is still sent with the tracking calls below.
            updateTime = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime / 1000;
        }
        catch (PackageManager.NameNotFoundException | NullPointerException ignored) {}

        // bindRateViews registers this fragment as the click listener of only text_yes and
        // text_no.
        switch (v.getId())
        {
            case R.id.text_yes:
                switch (rateStage)
                {
                    case 0: // rate dialog: -> thump up/down
                        setTextSafely(rateYesView, R.string.rate_it);
                        setTextSafely(rateNoView, R.string.rate_not_now);
                        setTextSafely(rateTextView, R.string.rate_hint);
                        rateStage = 1;

                        break;
                    case 1: // thump up: -> open market
                        // Reported time is the postponed duration plus the current session's
                        // length: with a later duration of 600, now 10000 and a session start of
                        // 9700, it sends 900. The postpone count is incremented by one for this
                        // final answer.
                        long nowTime = System.currentTimeMillis() / 1000;
                        Api.trackReviewAppStore(RateDialog.getLaterDuration() + nowTime - RateDialog.getSessionStart(), RateDialog.getLaterCount() + 1, updateTime);
                        // openMarketPage hides the prompt and resets its timeout; rateStage is not
                        // reset here, and onStart sets it to 0 the next time the prompt is not
                        // shown.
                        openMarketPage();

                        break;
                    case 2: // thump down: include log
                        // The prompt is reset and marked before the description screen opens, so
                        // it is already hidden when the user returns.
                        Api.trackReviewTechsupport(RateDialog.getLaterDuration(), RateDialog.getLaterCount(), updateTime);
                        resetRateState();
                        RateDialog.markNeedUpdate();
                        showJournal();

                        break;
                }

                break;
            case R.id.text_no:
                switch (rateStage)
                {
                    case 0: // rate dialog: -> ask 1 thump up/down
                        setTextSafely(rateYesView, R.string.rate_it);
                        setTextSafely(rateNoView, R.string.rate_not_now);
                        setTextSafely(rateTextView, R.string.rate_us);
                        rateStage = 2;

                        break;
                    case 1: // thump up: -> /ignore postpone rate
                    case 2: // thump down: -> ignore postpone rate
                        // "Not now" at either the thumbs-up or the thumbs-down stage records a
                        // rejection and postpones the prompt through resetRateState.
                        Api.trackReviewReject(RateDialog.getLaterDuration(), RateDialog.getLaterCount(), updateTime);
                        resetRateState();

                        break;
                }

                break;
        }
    }

    private void showJournal()
    {
        // Tablets show the description screen as a dialog; phones push it as a full fragment.
        if (DisplayUtils.isTablet())
            new SendDescriptionDialog().show(getFragmentManager(), null);
        else
            pushFragment(new SendDescriptionDialog(), null);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        Terminal terminal = Terminal.getInstance();
        final Context context = getActivity();
        int titleStringId = R.string.view_mode_simple;

        if (terminal == null || context == null)
            return false;

        // Returning false for a missing record leaves the long press unconsumed.
        final SelectedRecord record = (SelectedRecord)listAdapter.getItem(position);
        if (record == null)
            return false;

        // The mode item names the mode that will be switched to: "extended" while in mode 0,
        // "simple" otherwise.
        if (Settings.getInt("MarketWatch.ViewMode", 0) == 0)
            titleStringId = R.string.view_mode_extended;

        final ContextMenuBuilder menu = new ContextMenuBuilder(context);
        // New order is enabled only when trading is allowed, the symbol is tradable and the spread
        // is not negative; otherwise it is listed but disabled.
        boolean isTradeActive = terminal.tradeAllowed() &&
                                terminal.selectedIsTradable(record.id) &&
                                record.getSpread() >= 0;
        menu.addItem(context.getString(R.string.menu_new_order), R.id.menu_selected_new_order, isTradeActive);
        // The chart item is left out on tablets because a tap there already opens the chart.
        if (!DisplayUtils.isTablet())
            menu.addItem(context.getString(R.string.menu_chart), R.id.menu_chart);
        menu.addItem(context.getString(R.string.menu_symbol_info), R.id.menu_properties);
        menu.addItem(context.getString(titleStringId), R.id.menu_mode);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(record.symbol);
        builder.setAdapter(menu,
                           new DialogInterface.OnClickListener()
                           {
                               @Override
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   // The row index is mapped through the builder to its action id,
                                   // so leaving out the chart item does not shift the actions.
                                   handleMenuAction(record, menu.getMenuId(which));
                                   dialog.dismiss();
                               }
                           });
        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    /**
     * Public methods
     */
    public void applyViewMode()
    {
        // Before onViewCreated there is no adapter to rebuild.
        if (listAdapter == null)
            return;

        int viewMode = Settings.getInt("MarketWatch.ViewMode", 0);
        if (viewMode == listAdapter.getMode())
            return;

        // The new adapter takes over the old one's records, and the old one is then cleared. The
        // swap happens even when the fragment is not added, and only the ListView rebinding is
        // skipped then.
        SelectedRecordAdapter newAdapter = new SelectedRecordAdapter(listAdapter.getContext(), viewMode);
        newAdapter.copyRecords(listAdapter);
        listAdapter.clear();
        listAdapter = newAdapter;

        if (!isAdded())
            return;

        View view = getView();
        if (view == null)
            return;

        ListView list = view.findViewById(R.id.selected_list);
        if (list != null)
            list.setAdapter(listAdapter);
    }

    /**
     * Private methods
     */
    private class SelectedSwipeListener extends ListSwipeBase
    {
        public SelectedSwipeListener(ListView list)
        {
            super(list);
            setSwipeDirections(true, true);
        }

        @Override
        protected void onActionTriggered(int directions)
        {
            super.onActionTriggered(directions);
            // For direction value 4, a single swipe opens the chart of the swiped row and any
            // other swipe count opens the trade screen.
            if (directions == 4)
            {
                if (getSwipeCount() == 1)
                {
                    Activity activity = getActivity();
                    if (activity == null || !(activity instanceof SelectedActionListener))
                        return;

                    SelectedActionListener listener = (SelectedActionListener)activity;
                    int position = getSwipePosition();
                    SelectedRecord record = (SelectedRecord)listAdapter.getItem(position);
                    if (record != null)
                        listener.onChartRequested(record.id);
                }
                else
                    openScreen(MainScreen.TRADE);
            }
        }
    }

    private void bindRateViews(View rootView)
    {
        rateLayout = rootView.findViewById(R.id.rate_layout);
        rateYesView = rootView.findViewById(R.id.text_yes);
        rateNoView = rootView.findViewById(R.id.text_no);
        rateTextView = rootView.findViewById(R.id.rate_text);
        // Restores the labels of the current stage after the view is recreated with a non-zero
        // rateStage.
        if (rateStage != 0)
        {
            setTextSafely(rateYesView, R.string.rate_it);
            setTextSafely(rateNoView, R.string.rate_not_now);
            if (rateStage == 1)
                setTextSafely(rateTextView, R.string.rate_hint);
            else
            if (rateStage == 2)
                setTextSafely(rateTextView, R.string.rate_us);
        }
        else
        {
            setTextSafely(rateYesView, R.string.rate_yes);
            setTextSafely(rateNoView, R.string.rate_no);
            setTextSafely(rateTextView, R.string.rate_text);
        }

        CardView cardNo = rootView.findViewById(R.id.cardview_no);
        CardView cardYes = rootView.findViewById(R.id.cardview_yes);
        // Click listeners and widths are set only when all five rate views exist in the layout.
        if (rateYesView == null || rateNoView == null || rateTextView == null || cardNo == null || cardYes == null)
            return;

        rateYesView.setOnClickListener(this);
        rateNoView.setOnClickListener(this);

        // Widest of the four prompt labels plus the yes view's padding: with a widest label of 120
        // px and 16 px padding on each side this gives 152 px. Applying it to both cards and both
        // labels keeps the two buttons equal and stops them resizing when the stage changes their
        // text.
        int minWidth = measureRateButtonWidth(rateYesView) +
                       rateYesView.getPaddingLeft() +
                       rateYesView.getPaddingRight();
        cardNo.setMinimumWidth(minWidth);
        cardYes.setMinimumWidth(minWidth);
        rateYesView.setMinimumWidth(minWidth);
        rateNoView.setMinimumWidth(minWidth);
    }

    /**
     * Measures with the view's own Paint so the font matches what is drawn, falling back to a
     * default Paint for other view types, and returns the largest width among rate_yes, rate_no,
     * rate_not_now and rate_it.
     */
    private int measureRateButtonWidth(View view)
    {
        Paint paint;

        if (view instanceof RobotoButton)
        {
            RobotoButton rYes = (RobotoButton)view;
            paint = rYes.getPaint();
        }
        else if (view instanceof RobotoTextView)
        {
            RobotoTextView rYes = (RobotoTextView)view;
            paint = rYes.getPaint();
        }
        else
            paint = new Paint();

        int textWidth, stringWidth;
        final Rect bounds = new Rect();

        DisplayMetrics display = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);

        paint.getTextBounds(getString(R.string.rate_yes), 0, getString(R.string.rate_yes).length(), bounds);
        // width() plus left equals bounds.right, the ink extent measured from the drawing origin,
        // including any leading side bearing.
        textWidth = bounds.width() + bounds.left;
        stringWidth = textWidth;

        paint.getTextBounds(getString(R.string.rate_no), 0, getString(R.string.rate_no).length(), bounds);
        textWidth = bounds.width() + bounds.left;
        stringWidth = Math.max(stringWidth, textWidth);

        paint.getTextBounds(getString(R.string.rate_not_now), 0, getString(R.string.rate_not_now).length(), bounds);
        textWidth = bounds.width() + bounds.left;
        stringWidth = Math.max(stringWidth, textWidth);

        paint.getTextBounds(getString(R.string.rate_it), 0, getString(R.string.rate_it).length(), bounds);
        textWidth = bounds.width() + bounds.left;
        stringWidth = Math.max(stringWidth, textWidth);

        return stringWidth;
    }

    private void handleMenuAction(SelectedRecord record, int actionId)
    {
        Activity activity = getActivity();
        if (activity == null || !(activity instanceof SelectedActionListener))
            return;

        SelectedActionListener listener = (SelectedActionListener)activity;

        switch (actionId)
        {
            case R.id.menu_mode:
                // Toggles between the two modes: 1 becomes 0, and any other stored value becomes
                // 1.
                int mode = Settings.getInt("MarketWatch.ViewMode", 0);
                if (mode != 1)
                    mode = 1;
                else
                    mode = 0;
                Settings.putInt("MarketWatch.ViewMode", mode);

                // The adapter is rebuilt right away, so the list shows the new mode before the
                // dialog closes.
                applyViewMode();

                break;
            case R.id.menu_properties:
                if (record == null)
                    break;
                listener.onPropertiesRequested(record.id);

                break;
            case R.id.menu_chart:
                if (record != null)
                    listener.onChartRequested(record.id);

                break;
            case R.id.menu_selected_new_order:
                if (record != null)
                    listener.onNewOrderRequested(record.symbol);
        }
    }

    /**
     * Sets the text only on TextView instances, so null or other views are ignored; missing
     * resources and the IllegalStateException thrown when the fragment is not attached are
     * swallowed.
     */
    private void setTextSafely(View view, int stringId)
    {
        try
        {
            if (view instanceof TextView)
                ((TextView)view).setText(stringId);
        }
        catch (IllegalStateException | NullPointerException | Resources.NotFoundException ignored) {}
    }

    /**
     * Returns the prompt to stage 0 with its first-question labels, hides it and postpones its
     * next showing.
     */
    private void resetRateState()
    {
        rateStage = 0;
        setTextSafely(rateNoView, R.string.rate_no);
        setTextSafely(rateYesView, R.string.rate_yes);
        setTextSafely(rateTextView, R.string.rate_text);

        if (rateLayout != null)
            rateLayout.setVisibility(View.GONE);

        RateDialog.postponeRateDialog();
    }

    private void openMarketPage()
    {
        Context context = getActivity();

        if (context == null)
            return;

        String packageName = context.getPackageName();
        // With no package name nothing is launched, and the prompt stays visible.
        if (packageName == null || packageName.length() == 0)
            return;

        try
        {
            // The market scheme is tried first; if no activity can handle it, the web store page
            // for the same package is opened instead.
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(goToMarket);
        }
        catch (ActivityNotFoundException ignored)
        {
            Journal.add("Android", "Unable to open market application");
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        // hide this
        if (rateLayout != null)
            rateLayout.setVisibility(View.GONE);

        // Runs after either launch path; the prompt is hidden and its timeout reset.
        RateDialog.resetTimeout();
    }

    private void refreshSelectedList()
    {
        Terminal terminal = Terminal.getInstance();
        if (terminal == null)
            return;

        List<SelectedRecord> records = new ArrayList<>();
        // If the terminal cannot supply the list, the adapter keeps its previous records.
        if (!terminal.selectedGet(records))
            return;

        // The adapter is updated even when the fragment is not added; only the visibility switch
        // below needs the view.
        listAdapter.setRecords(records);

        if (!isAdded())
            return;

        View view = getView();
        if (view == null)
            return;

        View list = view.findViewById(R.id.selected_list);
        View emptyScreen = view.findViewById(R.id.empty_icon);

        if (list != null && emptyScreen != null)
        {
            // The list is shown only when there is at least one record and accountsIsBasesVisible
            // returns true; otherwise the empty icon replaces it.
            if (records.size() > 0 && terminal.accountsIsBasesVisible())
            {
                emptyScreen.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            }
            else
            {
                list.setVisibility(View.GONE);
                emptyScreen.setVisibility(View.VISIBLE);
            }
        } // views exists
    }

}
