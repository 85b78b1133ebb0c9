package com.raldavo.serformance.ui.trade.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.raldavo.serformance.tools.ValueFormatter;

/**
 * Numeric field for prices and volumes. The value is an integer scaled by 10^digits: with 5 digits
 * 123456 is 1.23456. Stepping and applying a typed value keep it a multiple of the step within
 * the min and max values, and report it to the listener; values set by code are not reported.
 */
public class AmountEdit extends EditText implements TextWatcher
{
    public interface OnAmountChangeListener
    {
        void onAmountChanged(View sender, int value);
    }

    private OnAmountChangeListener listener = null;
    private int value = 0;
    private int digits = 0;
    private int step = 1;
    private int minValue = 0;
    private int maxValue = Integer.MAX_VALUE;
    /**
     * When set, a typed value is kept as typed until applyPendingValue corrects it.
     */
    private boolean deferCorrect = false;
    /**
     * True while the text is set by code, so the watcher ignores it.
     */
    private boolean updating = false;
    /**
     * True when the text was typed and not yet applied.
     */
    private boolean pending = false;

    public AmountEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        addTextChangedListener(this);
    }

    private int correct(int amount)
    {
        if (step > 0)
            amount -= amount % step;
        if (amount > maxValue)
            amount = maxValue;
        if (amount < minValue)
            amount = minValue;
        return amount;
    }

    private int parse()
    {
        try {
            double typed = Double.parseDouble(getText().toString().replace(" ", ""));
            return (int) Math.round(typed * Math.pow(10, digits));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showValue()
    {
        updating = true;
        setText(ValueFormatter.format(getDoubleValue(), digits, 1));
        updating = false;
        pending = false;
    }

    private void notifyChanged()
    {
        if (listener != null)
            listener.onAmountChanged(this, value);
    }

    /**
     * Corrects and shows the typed value, and reports it. Nothing happens when nothing was typed.
     */
    public void applyPendingValue()
    {
        if (!pending)
            return;
        value = correct(parse());
        showValue();
        notifyChanged();
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        if (updating)
            return;
        pending = true;
        value = deferCorrect ? parse() : correct(parse());
        notifyChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    public void setDoubleValue(double amount, int digits)
    {
        this.digits = digits;
        setValue((int) Math.round(amount * Math.pow(10, digits)));
    }

    public double getDoubleValue()
    {
        return value / Math.pow(10, digits);
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
        showValue();
    }

    public void stepUp()
    {
        value = correct(value + step);
        showValue();
        notifyChanged();
    }

    public void stepDown()
    {
        value = correct(value - step);
        showValue();
        notifyChanged();
    }

    /**
     * Shows text in place of the value, until the value is set or typed again.
     */
    public void setAsStatic(String text)
    {
        updating = true;
        setText(text);
        updating = false;
        pending = false;
    }

    public void setDeferCorrectEnabled(boolean enabled)
    {
        deferCorrect = enabled;
    }

    public void setDigits(int digits)
    {
        this.digits = digits;
        showValue();
    }

    public void setStep(int step)
    {
        this.step = step;
    }

    public void setMinValue(int minValue)
    {
        this.minValue = minValue;
    }

    public void setMaxValue(int maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setOnAmountChangeListener(OnAmountChangeListener listener)
    {
        this.listener = listener;
    }
}
