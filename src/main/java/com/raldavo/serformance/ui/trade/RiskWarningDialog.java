/*
 * Shows a risk disclaimer whose OK button is enabled only while its checkbox is ticked. OK reports
 * acceptance to the terminal and closes the dialog, and Cancel only closes it. onViewCreated wires
 * every listener and stores okButton, which both callbacks read afterwards. Tapping the
 * accept_check view toggles the checkbox too, so the whole row acts as the control.
 */
package com.raldavo.serformance.ui.trade;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalTrade;
import com.raldavo.serformance.ui.common.BaseDialogFragment;

public class RiskWarningDialog
  extends BaseDialogFragment
  implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
  
  /**
   * Stays null until onViewCreated finds it, so every use is guarded.
   */
  private View okButton;
  
  @Override
  protected void onDismissRequested()
  {
    closeDialog();
  }
  
  @Override
  public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
  {
    if(okButton!=null)
      okButton.setEnabled(isChecked);
  }
  
  @Override
  public void onClick(final View view)
  {
    if(view==null)
      return;
    
    switch(view.getId())
    {
      // Calling setChecked here also fires onCheckedChanged through the listener set in
      // onViewCreated. Both paths give okButton the new checked state.
      case R.id.accept_check:
      {
        final View parentView = getView();
        final CheckBox check = (parentView==null)? null:
          (CheckBox)parentView.findViewById(R.id.check);
        if(check!=null)
        {
          check.setChecked(!check.isChecked());
          if(okButton!=null)
            okButton.setEnabled(check.isChecked());
        }
      }
      break;
      
      case R.id.button_ok:
      {
        // With no terminal instance, acceptance is not recorded, but the dialog still closes.
        final TerminalTrade trade = Terminal.getInstance();
        if(trade!=null)
          trade.riskAccept(true);
        
        onDismissRequested();
      }
      break;
      case R.id.button_cancel:
        onDismissRequested();
      break;
    }
  }
  
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_disclaimer, container, false);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The title is applied each time the dialog starts, after the base class's onStart.
    setTitleResource(R.string.risk_warning);
  }
  
  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    
    final View acceptCheck = view.findViewById(R.id.accept_check);
    if(acceptCheck!=null)
      acceptCheck.setOnClickListener(this);
    
    final CheckBox check = view.findViewById(R.id.check);
    if(check!=null)
      check.setOnCheckedChangeListener(this);
    
    okButton = view.findViewById(R.id.button_ok);
    if(okButton!=null)
      okButton.setOnClickListener(this);
    
    final View cancelButton = view.findViewById(R.id.button_cancel);
    if(cancelButton!=null)
      cancelButton.setOnClickListener(this);
    
    // The in-layout title row is shown only on tablets and is removed from layout on other
    // devices.
    final View fragmentTitle = view.findViewById(R.id.title);
    if(fragmentTitle!=null)
      fragmentTitle.setVisibility(DisplayUtils.isTablet()? View.VISIBLE:View.GONE);
  }
  
}
