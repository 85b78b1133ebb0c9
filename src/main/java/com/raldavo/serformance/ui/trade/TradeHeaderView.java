/*
 * Inflates its header layout into itself when built, then fills its child views on each updateInfo
 * call. updateInfo has the terminal fill one reused TradeInfoRecord and writes the values out,
 * money formatted with the record's digits. Balance, equity and free margin are always written.
 * The rows for margin level, margin and credit appear only while their value is nonzero. If there
 * is no terminal, or tradeGetInfo returns false, no view is touched and the last values stay on
 * screen.
 */
package com.raldavo.serformance.ui.trade;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.TradeInfoRecord;

/**
 * This view displays trade common information:
 * balance, equity, margin, free margin etc.
 */
public class TradeHeaderView
  extends FrameLayout
{
  
  /**
   * One record is reused for every update and overwritten by tradeGetInfo each time.
   */
  private final TradeInfoRecord info = new TradeInfoRecord();

  public TradeHeaderView(final Context context)
  {
    super(context);
    
    inflateLayout();
  }
  
  private void inflateLayout()
  {
    final LayoutInflater inflater =
      (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    // Passing this as the root attaches the inflated children directly to this FrameLayout.
    inflater.inflate(R.layout.control_trade_info_header, this);
  }
  
  public void updateInfo()
  {
    final TerminalTrade trade = Terminal.getInstance();
    
    // Short-circuit: tradeGetInfo runs only when a terminal exists, and its result gates every
    // update below.
    if((trade!=null) && trade.tradeGetInfo(info))
    {
      final TextView balance = findViewById(R.id.balance);
      if(balance!=null)
        balance.setText(ValueFormatter.formatMoney(info.balance, info.digits));
      
      final TextView equity = findViewById(R.id.equity);
      if(equity!=null)
        equity.setText(ValueFormatter.formatMoney(info.equity, info.digits));
      
      final View marginLevelRow = findViewById(R.id.margin_level_row);
      if(marginLevelRow!=null)
      {
        if(info.marginLevel!=0)
        {
          // isShown also returns false while an ancestor is hidden, so this may set VISIBLE again
          // on a row that already has it.
          if(!marginLevelRow.isShown())
            marginLevelRow.setVisibility(View.VISIBLE);
          
          final TextView marginLevel = findViewById(R.id.margin_level);
          if(marginLevel!=null)
            marginLevel.setText(ValueFormatter.formatNumber(info.marginLevel, 2));
        }
        else
        {
          // Visibility is changed only when it differs, which avoids needless relayout on repeated
          // updates. The same pattern is used for each optional row.
          if(marginLevelRow.getVisibility()!=View.GONE)
            marginLevelRow.setVisibility(View.GONE);
        }
      }
      
      final View marginRow = findViewById(R.id.margin_row);
      if(marginRow!=null)
      {
        if(info.margin!=0)
        {
          if(!marginRow.isShown())
            marginRow.setVisibility(View.VISIBLE);
          
          final TextView margin = findViewById(R.id.margin);
          if(margin!=null)
            margin.setText(ValueFormatter.formatMoney(info.margin, info.digits));
        }
        else
        {
          if(marginRow.getVisibility()!=View.GONE)
            marginRow.setVisibility(View.GONE);
        }
      }
      
      final View creditRow = findViewById(R.id.credit_row);
      if(creditRow!=null)
      {
        if(info.credit!=0)
        {
          if(!creditRow.isShown())
            creditRow.setVisibility(View.VISIBLE);
          
          final TextView credit = findViewById(R.id.credit);
          if(credit!=null)
            credit.setText(ValueFormatter.formatMoney(info.credit, info.digits));
        }
        else
        {
          if(creditRow.getVisibility()!=View.GONE)
            creditRow.setVisibility(View.GONE);
        }
      }
      
      final TextView freeMargin = findViewById(R.id.margin_free);
      if(freeMargin!=null)
        freeMargin.setText(ValueFormatter.formatMoney(info.marginFree, info.digits));
    }
  }
  
}
