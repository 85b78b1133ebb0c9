/*
 * Supplies a spinner with the order types a symbol allows. setSymbol rebuilds the list: for
 * session modes 0, 1 and 2 it adds one execution item first, and it always adds four pending items
 * that share code 67 and differ by variant 2 to 5. setSymbol also stores the mode and stop level,
 * which updateRequestInstant needs later to flip that first item between instant and request as
 * the bid moves. Both the closed and the drop-down view show the same label, read from a string
 * resource through a weakly held Context.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.types.TradeSymbol;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OrderTypeAdapter
  extends BaseAdapter
{
  
  /**
   * Held weakly so the adapter does not keep the Context alive. resolveLabel gives a null label
   * once the Context is gone.
   */
  private final WeakReference<Context> contextRef;
  private final List<OrderTypeItem> items = new ArrayList<OrderTypeItem>(7);
  /**
   * Copy of the symbol's sessionMode, kept so updateRequestInstant can run without the symbol.
   */
  private int executionMode;
  /**
   * Copy of the symbol's stopLevel. Zero means there is no threshold, so the item stays instant.
   */
  private long instantThreshold;
  
  public OrderTypeAdapter(final Context context)
  {
    this.contextRef = new WeakReference<Context>(context);
  }
  
  /**
   * Returns null when the Context has been collected or has no Resources. Otherwise it returns the
   * text of the item's current labelResId, which updateRequestInstant may have changed.
   */
  private String resolveLabel(final OrderTypeItem item)
  {
    final Context context = this.contextRef.get();
    if(context==null)
      return null;
    final Resources resources = context.getResources();
    if(resources==null)
      return null;
    return resources.getString(item.labelResId);
  }
  
  @Override
  public int getCount()
  {
    return this.items.size();
  }
  
  @Override
  public View getDropDownView(final int position, final View view, final ViewGroup parent)
  {
    View fragmentView = view;
    // A recycled view is reused and only relabelled. Inflation happens only when the list passes
    // no view.
    if(fragmentView==null)
    {
      fragmentView = ((LayoutInflater)this.contextRef.get()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
          .inflate(R.layout.record_param_spinner_dropdown, parent, false);
    }
    final TextView title = fragmentView.findViewById(R.id.param_title);
    
    if(title!=null)
    {
      title.setText(resolveLabel((OrderTypeItem)this.getItem(position)));
      title.setGravity(Gravity.CENTER);
    }
    
    return fragmentView;
  }
  
  @Override
  public Object getItem(final int position)
  {
    return this.items.get(position);
  }
  
  @Override
  public long getItemId(final int position)
  {
    // Every item reports id 0. This matches hasStableIds returning false.
    return 0;
  }
  
  @Override
  public View getView(final int position, final View view, final ViewGroup parent)
  {
    View fragmentView = view;
    if(fragmentView==null)
    {
      fragmentView = ((LayoutInflater)this.contextRef.get()
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
          .inflate(R.layout.record_param_spinner, parent, false);
    }
    final TextView title = fragmentView.findViewById(R.id.param_title);
    
    if(title!=null)
    {
      title.setText(resolveLabel((OrderTypeItem)this.getItem(position)));
      title.setGravity(Gravity.CENTER);
    }
    
    return fragmentView;
  }
  
  @Override
  public boolean hasStableIds()
  {
    return false;
  }
  
  /**
   * A null symbol leaves the list and stored state unchanged. Otherwise the list is rebuilt from
   * scratch and observers are notified.
   */
  public void setSymbol(final TradeSymbol tradeSymbol, final int bid)
  {
    if(tradeSymbol==null)
      return;
    
    this.executionMode = tradeSymbol.sessionMode;
    this.instantThreshold = tradeSymbol.stopLevel;
    
    this.items.clear();
    /*
     * First item is the market execution type, chosen by the symbol's mode.
     */
    switch(tradeSymbol.sessionMode)
    {
      case 0:
        items.add(new OrderTypeItem(65, 0, R.string.order_request));
      break;
      case 1:
        // With stopLevel 100, a bid of 100 gives instant (64) and a bid of 101 gives request (65).
        // With stopLevel 0 the result is always instant.
        if((tradeSymbol.stopLevel==0)
            || (bid<=tradeSymbol.stopLevel))
          items.add(new OrderTypeItem(64, 0, R.string.order_instant));
        else
          items.add(new OrderTypeItem(65, 0, R.string.order_request));
      break;
      case 2:
        items.add(new OrderTypeItem(66, 0, R.string.order_market));
      break;
    }
    
    // The pending items are added whatever the mode, so a mode outside 0 to 2 leaves just these
    // four.
    items.add(new OrderTypeItem(67, 2, R.string.order_buy_limit));
    items.add(new OrderTypeItem(67, 3, R.string.order_sell_limit));
    items.add(new OrderTypeItem(67, 4, R.string.order_buy_stop));
    items.add(new OrderTypeItem(67, 5, R.string.order_sell_stop));
    
    this.notifyDataSetChanged();
  }
  
  /**
   * Switches the first item between instant and request execution
   * depending on the threshold.
   */
  public boolean updateRequestInstant(final long bid)
  {
    // Nothing can switch in these cases: mode 1 is the only one whose first item depends on the
    // bid, a zero threshold always means instant, and an empty list has no first item.
    if((this.executionMode!=1)
        || (this.instantThreshold==0)
        || (this.items.size()==0))
      return false;
    
    final OrderTypeItem first = this.items.get(0);
    
    // Codes flip in pairs, 64 and 65, 68 and 69, with the label changed to match. With threshold
    // 100 and first item 64, a bid of 150 turns it into 65 and returns true. A second bid of 150
    // finds 65 already and returns false.
    if(bid>this.instantThreshold)
    {
      if((first.orderType==64)
          || (first.orderType==68))
      {
        first.orderType = (first.orderType==64)?
          65:
          69;
        first.labelResId = R.string.order_request;
        
        notifyDataSetChanged();
        return true;
      }
    }
    else
      if(bid<=this.instantThreshold)
      {
        // At or below the threshold, a request code is turned back into its instant partner.
        // Example: 65 becomes 64 and 69 becomes 68.
        if((first.orderType==65)
            || (first.orderType==69))
        {
          first.orderType = (first.orderType==65)?
            64:
            68;
          first.labelResId = R.string.order_instant;
          
          notifyDataSetChanged();
          return true;
        }
      }
    
    return false;
  }
  
  /**
   * orderType and labelResId are mutable so updateRequestInstant can change the first item in
   * place. variant is fixed when the item is built.
   */
  static class OrderTypeItem
  {
    public int orderType;
    public int labelResId;
    public final int variant;
    
    public OrderTypeItem(final int type, final int variant, final int labelResId)
    {
      this.orderType = type;
      this.labelResId = labelResId;
      this.variant = variant;
    }
  }
  
}
