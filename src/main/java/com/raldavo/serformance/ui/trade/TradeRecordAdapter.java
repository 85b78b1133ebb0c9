/*
 * Lists the terminal's trade records, split into open positions (type 1 or below) and pending
 * orders (type above 1). On phones, each non-empty group is preceded by a title row. On tablets,
 * positions come first, then a summary row, then orders, with each record a TradeRecordRowView
 * whose column clicks sort the table. Clicking a column saves the sort to Settings, applies it in
 * the terminal and reloads both lists. getCount, getItem and getItemViewType must agree on this
 * index layout, and touch position and column are kept for callers to read.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.Settings;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeInfoRecord;
import com.raldavo.serformance.types.TradeRecord;
import com.raldavo.serformance.ui.trade.widgets.TradeTableRowView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TradeRecordAdapter
  extends BaseAdapter
  implements TradeTableRowView.OnRowActionListener
{
  
  private final Context context;
  
  private List<TradeRecord> positions = new ArrayList<TradeRecord>();
  private List<TradeRecord> orders = new ArrayList<TradeRecord>();
  /**
   * Tickets of expanded phone rows. toggleSelection flips them, and getView applies them on every
   * bind.
   */
  private Set<Integer> selectedIds = new HashSet<Integer>();
  
  /**
   * Filled by updateTradeAllowed on tablets and shown by bindSummary.
   */
  private final TradeInfoRecord summaryInfo = new TradeInfoRecord();
  
  /**
   * When false, the summary profit is drawn in the neutral color.
   */
  private boolean tradeAllowed = false;
  /**
   * Sort modes by column index.
   */
  private static final int[] sortModes = new int[] {
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
  };
  
  /**
   * Stays -1 until the first row touch.
   */
  private int touchX = -1;
  private int touchY = 0;
  private int selectedColumn = -1;
  
  public TradeRecordAdapter(final Context aContext)
  {
    this.context = aContext;
  }
  
  /**
   * The header row gets three things. Titles and weights are looked up by column index, with
   * column 8 and any index outside the arrays giving an empty title and weight 0. A click listener
   * forwards to onRowClick and moves the sort indicator. An initial indicator reflects the
   * terminal's current sort.
   */
  private View setupTable(final TradeTableRowView rowView)
  {
    final Resources resources = context.getResources();
    rowView.setAdapter(new TradeRecordRowView.TradeColumnAdapter()
    {
      
      @Override
      public String getColumnTitle(final int columnIndex)
      {
        if(columnIndex==8)
          return "";
          
        if((resources==null)
            || (columnIndex<0)
            || (columnIndex>=columnTitles.length))
          return "";
        
        return resources.getString(columnTitles[columnIndex]);
      }
      
      @Override
      public float getColumnWeight(final int columnIndex)
      {
        if(columnIndex==8)
          return 0;
        
        if((columnIndex<0)
            || (columnIndex>=columnWeights.length))
          return 0;
        
        return columnWeights[columnIndex];
      }
    });
    
    final TradeRecordAdapter adapter = this;
    
    rowView.setOnClickListener(new TradeTableRowView.OnRowActionListener()
    {
      
      @Override
      public boolean onRowClick(final View view, final int columnIndex)
      {
        // After a successful sort, the direction is read back from the terminal so the indicator
        // shows the direction actually applied.
        final boolean result = adapter.onRowClick(view, columnIndex);
        
        if(result)
        {
          final TerminalTrade trade = Terminal.getInstance();
          final boolean direction = (trade==null)? false:
            trade.tradeSortDirection();
          
          rowView.setSortIndicator(columnIndex, direction);
        }
        
        return result;
      }
      
      @Override
      public boolean onRowTouch(final View view, final int columnIndex, final int x, final int y)
      {
        return adapter.onRowTouch(view, columnIndex, x, y);
      }
    });
    
    final TerminalTrade trade = Terminal.getInstance();
    
    final int sortMode = (trade==null)? -1:
      trade.tradeSortMode();
    final boolean sortDirection = (trade==null)? false:
      trade.tradeSortDirection();
    
    // Finds the column whose sort mode matches the terminal's. Since sortModes[i] is i+1, mode 3
    // maps to column 2. A mode of -1 (no terminal) matches nothing, so no indicator is set.
    for(int scanIndex = 0; scanIndex<sortModes.length; scanIndex++)
      if(sortModes[scanIndex]==sortMode)
      {
        rowView.setSortIndicator(scanIndex, sortDirection);
        break;
      }
    
    return rowView;
  }
  
  /**
   * Valid columns are 0 to 11. Clicking the column already sorted flips the direction, and any
   * other column keeps it. Example: mode 4 ascending (false), click column 3 gives newMode 4, so
   * the direction becomes true. Click column 0 instead and the mode becomes 1 with the direction
   * still false.
   */
  @Override
  public boolean onRowClick(final View view, final int columnIndex)
  {
    final TerminalTrade trade = Terminal.getInstance();
    if(trade==null)
      return false;
    
    final boolean direction = trade.tradeSortDirection();
    final int mode = trade.tradeSortMode();
    
    if((columnIndex<0)
        || (columnIndex>=sortModes.length))
      return false;
    
    final int newMode = sortModes[columnIndex];
    
    Settings.putInt("Trade.Sort", newMode);
    Settings.putBoolean("Trade.Sort.Direction", direction^(mode==newMode));
    trade.tradeSort(newMode, direction^(mode==newMode));
    
    // The summary flag is refreshed and the lists are refetched so rows appear in the new order.
    updateTradeAllowed();
    reloadTrades();
    
    return true;
  }
  
  @Override
  public boolean onRowTouch(final View view, final int columnIndex, final int x, final int y)
  {
    // Coordinates and column are stored even when the touch is rejected.
    touchX = x;
    touchY = y;
    // Returns true only for a non-null view with no tag. Tablet rows are tagged with their record
    // in getView.
    selectedColumn = columnIndex;
    
    /*
     * Only views without a record tag accept the click.
     */
    return (view!=null)
      && (view.getTag()==null);
  }
  
  /**
   * Returns 1 for stop-loss and take-profit columns, 2 for the last column and 0 for the rest.
   */
  public int getRecordType(final int columnIndex)
  {
    if(TradeRecordRowView.isStopLossColumn(columnIndex)
        || TradeRecordRowView.isTakeProfitColumn(columnIndex))
      return 1;
    else
      if(TradeRecordRowView.isLastColumn(columnIndex))
        return 2;
    
    return 0;
  }
  
  public TradeTableRowView createRowView()
  {
    // The cast holds because setupTable returns the same view it was given.
    return (TradeTableRowView)setupTable(new TradeTableRowView(context));
  }
  
  public final int getPositionCount()
  {
    return (positions==null)? 0:
      positions.size();
  }
  
  @Override
  public int getCount()
  {
    // Example on a phone: 2 positions and 3 orders give (2+1)+(3+1)=7, no positions gives 4, and
    // two empty lists give 0. A tablet always counts at least 1, for the summary row.
    if(DisplayUtils.isTablet())
      /*
       * Positions, orders and the summary row between them.
       */
      return positions.size()+orders.size()+1;
    
    /*
     * That accounts positions header.
     */
    int result = ((positions.size()!=0)? positions.size()+1:0);
    
    if(!orders.isEmpty())
      result+= orders.size()+1; /* orders + header */
    
    return result;
  }
  
  @Override
  public Object getItem(final int position)
  {
    // With both lists empty this returns null for every index, including the tablet summary at 0.
    if(positions.isEmpty()
        && orders.isEmpty())
      return null;
    
    if(!DisplayUtils.isTablet())
    {
      // Index 0 is the title of whichever group comes first.
      if(position==0)
        return context.getString(positions.isEmpty()?
          R.string.orders: R.string.positions);
      
      // Example with 2 positions and 3 orders: index 1 gives positions[0] and index 2 gives
      // positions[1]. Index 3 reaches myPosition 0 and returns the orders title. Index 4 becomes
      // 4-1-2-1=0, which is orders[0].
      int myPosition = position-1;
      
      if(!positions.isEmpty())
      {
        /*
         * Treat as position.
         */
        if((myPosition>=0) && (myPosition<positions.size()))
          return positions.get(myPosition);
        
        myPosition-= positions.size();
        
        if((myPosition==0) && !orders.isEmpty())
          /*
           * Header.
           */
          return context.getString(R.string.orders);
        
        /*
         * That accounts order header.
         */
        myPosition--;
      }
      
      if((myPosition>=0) && (myPosition<orders.size()))
        return orders.get(myPosition);
      
      return null;
    }
    
    if((position>=0) && (position<positions.size()))
      return positions.get(position);
    
    // The summary sits at positions.size() and maps to -1, so it returns null. Example with 2
    // positions: index 2 is the summary and index 3 is orders[0].
    final int myPosition = position-positions.size()-1;
    
    if((myPosition>=0) && (myPosition<orders.size()))
      return orders.get(myPosition);
    
    return null;
  }
  
  @Override
  public long getItemId(final int position)
  {
    final Object obj = getItem(position);
    
    // Records use their ticket as id, and titles and the summary use 0.
    return ((obj instanceof TradeRecord))?
      ((TradeRecord)obj).ticket: 0;
  }
  
  @Override
  public int getViewTypeCount()
  {
    // Type 0 is a phone title, 1 is a record row and 2 is the tablet summary.
    return 3;
  }
  
  @Override
  public int getItemViewType(final int position)
  {
    if(DisplayUtils.isTablet())
    {
      // The summary index equals positions.size(), which is 0 when there are no positions.
      if((position==positions.size())
          || ((positions.isEmpty())
              && (position==0)))
        /*
         * Summary row.
         */
        return 2;
    }
    else
    {
      // With 2 positions, indices 0 and 3 are titles and the rest are records. With no positions,
      // only index 0 is a title.
      if((position!=0)
          && ((positions.size()<=0)
              || (position!=positions.size()+1)))
        return 1;
      
      return 0;
    }
    
    return 1;
  }
  
  @Override
  public View getView(final int position, final View view, final ViewGroup parent)
  {
    final int type = getItemViewType(position);
    final LayoutInflater inflater =
      (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    if(type==0)
    {
      /*
       * Phone header.
       */
      View currentView = view;
      
      if(!DisplayUtils.isTablet())
      {
        if(currentView==null)
          currentView = inflater.inflate(R.layout.control_trade_title, parent, false);
        
        final TextView titleView = currentView.findViewById(R.id.title);
        
        if(titleView!=null)
          titleView.setText((String)getItem(position));
      }
      
      return currentView;
    }
    
    if(type==2)
    {
      /*
       * Tablet summary row.
       */
      if(view==null)
      {
        final View currentView = inflater.inflate(R.layout.record_trade_summary, parent, false);
        
        // The summary is rebound on both new and recycled views so profit and color stay current.
        bindSummary(currentView);
        
        return currentView;
      }
      
      bindSummary(view);
      
      return view;
    }
    
    // Views of type 1 always map to a TradeRecord.
    final TradeRecord record = (TradeRecord)getItem(position);
    TradeRecordView recordView = null;
    
    View currentView = view;
    
    if(currentView==null)
    {
      if(DisplayUtils.isTablet())
      {
        final TradeRecordRowView recordRowView = new TradeRecordRowView(context);
        currentView = recordRowView;
        // Tablet record rows report clicks and touches straight to this adapter.
        recordRowView.setOnClickListener(this);
      }
      else
        currentView = inflater.inflate(R.layout.record_trade_order, parent, false);
    }
    
    if(DisplayUtils.isTablet())
    {
      // Tablets tag the row itself, while phones tag the inner trade_record view.
      currentView.setTag(record);
    }
    else
    {
      recordView = currentView.findViewById(R.id.trade_record);
      recordView.setTag(record);
    }
    
    // Expansion is reapplied on every bind because recycled phone views may carry another row's
    // state.
    if(recordView!=null)
    {
      if(selectedIds.contains(record.ticket))
        recordView.expand();
      else
        recordView.collapse();
    }
    
    return currentView;
  }
  
  public int getTouchX()
  {
    return touchX;
  }
  
  public int getTouchY()
  {
    return touchY;
  }
  
  public int getSelectedColumn()
  {
    return selectedColumn;
  }
  
  /**
   * Updates each record in place through tradeUpdate and returns true if any changed. It does not
   * notify, so the caller must.
   */
  public boolean refreshRecords()
  {
    final TerminalTrade trade = Terminal.getInstance();
    
    boolean notify = false;
    
    if(trade==null)
      return false;
    
    for(final TradeRecord record : positions)
      if(trade.tradeUpdate(record))
        notify = true;
    
    for(final TradeRecord record : orders)
      if(trade.tradeUpdate(record))
        notify = true;
    
    return notify;
  }
  
  /**
   * Changes only the set. The caller refreshes the views.
   */
  public void toggleSelection(final int ticket)
  {
    if(selectedIds.contains(ticket))
      selectedIds.remove(ticket);
    else
      selectedIds.add(ticket);
  }
  
  /**
   * Does nothing off tablets. When tradeGetInfo fails, allowed is false without asking
   * tradeAllowed. After the call, tradeAllowed equals allowed in every case.
   */
  public void updateTradeAllowed()
  {
    final TerminalTrade trade = Terminal.getInstance();
    
    if((trade==null)
        || !DisplayUtils.isTablet())
      return;
    
    final boolean allowed = trade.tradeGetInfo(summaryInfo) && trade.tradeAllowed();
    if(allowed || (allowed!=tradeAllowed))
      tradeAllowed = allowed;
  }
  
  public boolean reloadTrades()
  {
    ThreadChecker.check();
    
    final Terminal terminal = Terminal.getInstance();
    final List<TradeRecord> newList = new ArrayList<TradeRecord>();
    
    // The lists are cleared before fetching, so a failed fetch shows no records and still
    // notifies.
    positions.clear();
    orders.clear();
    if((terminal==null)
        || !terminal.tradeGet(newList))
    {
      notifyDataSetChanged();
      
      return false;
    }
    
    /*
     * distribute positions/orders
     */
    for(final TradeRecord result : newList)
    {
      // Types 0 and 1 go to positions, and higher types go to orders.
      if(result.type>1)
        orders.add(result);
      else
        positions.add(result);
    }
    
    /*
     * Finally adjust adapter.
     */
    notifyDataSetChanged();
    
    return terminal.accountsIsBasesVisible();
  }
  
  /**
   * Profit is neutral when trading is not allowed, down when negative and up otherwise, so zero
   * shows as up. Example: a profit of -5 with trading allowed uses color_direction_down.
   */
  public void bindSummary(final View view)
  {
    if(view==null)
      return;
    
    final TradeInfoViewWide tradeInfo = view.findViewById(R.id.info);
    final TextView profitView = view.findViewById(R.id.profit);
    
    final Resources resources;
    
    if((tradeInfo==null)
        || (profitView==null))
      return;
    
    // summaryInfo holds whatever updateTradeAllowed last fetched.
    tradeInfo.setInfo(summaryInfo);
    
    profitView.setText(ValueFormatter.formatMoney(summaryInfo.profit, summaryInfo.digits));
    
    resources = view.getResources();
    if(resources==null)
      return;
    
    if(!tradeAllowed)
      profitView.setTextColor(resources.getColor(R.color.color_direction_none));
    else
      if(summaryInfo.profit<0)
        profitView.setTextColor(resources.getColor(R.color.color_direction_down));
      else
        profitView.setTextColor(resources.getColor(R.color.color_direction_up));
  }
  
}
