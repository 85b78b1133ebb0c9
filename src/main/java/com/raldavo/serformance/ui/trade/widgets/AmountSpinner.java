package com.raldavo.serformance.ui.trade.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.raldavo.serformance.R;

/** Control for enter and modify volume: a PriceSpinner whose value keeps within min and max. */

public class AmountSpinner extends PriceSpinner
{
    public AmountSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private AmountEdit getEdit()
    {
        return findViewById(R.id.price_edit);
    }

    public int getValue()
    {
        return getEdit().getValue();
    }

    public void setMinValue(int value)
    {
        getEdit().setMinValue(value);
    }

    public void setMaxValue(int value)
    {
        getEdit().setMaxValue(value);
    }

    public void setStep(int step)
    {
        setTickSize(step);
    }
}
