/*
 * Wraps an AmountEdit price field, inflated from one of two layouts, together with optional back
 * and forward step buttons and an optional hint label, into one composite view. Pressing a step
 * button starts an auto-repeat loop: the spinner itself is the Runnable posted to a main-looper
 * Handler, and each run steps the field and reposts itself with a shorter delay. The loop stops on
 * release, cancel, focus loss or detach. If the value is zero on the first press, it is first
 * seeded from a weakly held InitialPriceListener. Field changes are passed on to a weakly held
 * listener with the spinner as sender. The constructors must read the layout attribute before
 * setupUI inflates the layout, and apply the hint attributes only afterwards, because those need
 * the inflated views.
 */
package com.raldavo.serformance.ui.trade.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raldavo.serformance.R;

import java.lang.ref.WeakReference;

/** Control for enter and modify price. */

public class PriceSpinner extends FrameLayout 
    implements
        AmountEdit.OnAmountChangeListener,
        View.OnFocusChangeListener,
        View.OnTouchListener,
        Runnable
{
    /**
     * Runs this spinner's run() for auto-repeat; its callbacks are removed on release, cancel,
     * focus loss and detach.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Step direction while a button is held: -1 back, 1 forward; 0 makes run() stop reposting
     * itself.
     */
    private int repeatDirection = 0;
    /**
     * Delay in ms before the next repeat; 0 marks the first run of a press.
     */
    private int repeatDelay = 0;
    /**
     * Counts repeats made at the 100 ms pace; the 35th switches the pace to 30 ms.
     */
    private long repeatCount = 0;
    /**
     * True while the pointer is off the pressed button; stepping pauses, but the loop keeps
     * running.
     */
    private boolean outside = false;

    /**
     * Listeners are held weakly, so the caller must keep its own reference or calls silently stop.
     */
    private WeakReference<AmountEdit.OnAmountChangeListener> amountChangeListener = null;
    private WeakReference<InitialPriceListener> initialPriceListener = null;
    private AmountEdit amountEdit = null;
    private View forwardButton;
    private View backButton;
    private TextView hintView = null;
    /**
     * Digits used when seeding an initial price; stored even when no edit field exists.
     */
    private int digits = 0;
    /**
     * Layout inflated by setupUI; readLayoutAttribute may switch it before inflation.
     */
    private int layoutId = R.layout.control_price;

    public interface InitialPriceListener
    {
        /** Called when a step button is pressed while the value is 0.
         *
         * @param sender The spinner.
         * @return Initial value.
         */
        double getInitialPrice(View sender);
    }

    /**
     * Must run before setupUI, since layoutId is read only once, at inflation time.
     */
    private void readLayoutAttribute(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PriceSpinner, 0, 0);

        try {
            // Attribute 1 selects the deviation layout
            if (a.getBoolean(1, false))
                layoutId = R.layout.control_deviation;
        } finally {
            a.recycle();
        }
    }

    /**
     * Reads the hint text at index 0 and the same boolean at index 1 that chose the deviation
     * layout. When the flag is set, the hint goes to the separate label and the field is
     * left-aligned; otherwise it becomes the field's own hint, centered. Gravity is changed only
     * when a hint label exists.
     */
    private void applyHintAttributes(Context context, AttributeSet attrs)
    {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.PriceSpinner, 0, 0);
        try {
            String hint = a.getString(0);
            boolean outsideHint = a.getBoolean(1, false);
            if (amountEdit != null && hint !=null) {
                if (!outsideHint)
                    amountEdit.setHint(hint);
            }
            if (hint != null && hintView != null) {
                if (outsideHint) {
                    hintView.setText(hint);
                    hintView.setVisibility(View.VISIBLE);
                    if (amountEdit != null)
                        amountEdit.setGravity(Gravity.LEFT);
                } else {
                    if (amountEdit != null)
                        amountEdit.setGravity(Gravity.CENTER_HORIZONTAL);
                }
            }
            // Moves the container's next-focus-forward target onto the inner field and clears it
            // on the container, so forward navigation leaves from the field being typed in.
            if (amountEdit != null) {
                int id = getNextFocusForwardId();
                setNextFocusForwardId(0);
                amountEdit.setNextFocusForwardId(id);
            }
        } finally {
            a.recycle();
        }
    }

    /**
     * Relays the field's change with this spinner as sender, so callers see the composite view and
     * not the inner field.
     */
    @Override
    public void onAmountChanged(View sender, int delta)
    {
        AmountEdit.OnAmountChangeListener l = amountChangeListener == null ? null : amountChangeListener.get();
        if (l != null)
            l.onAmountChanged(this, delta);
    }

    public void commitEdit()
    {
        amountEdit.applyPendingValue();
    }

    /**
     * Change spinner amount.
     *
     * @param amount New value.
     * @param digits Value digits.
     */
    public void setAmount(double amount, int digits)
    {
        // Stored first so that later initial-price seeding in onTouch uses the same digits.
        this.digits = digits;
        if (amountEdit != null)
            amountEdit.setDoubleValue(amount, digits);
    }

    /**
     * Get spinner amount.
     *
     * @return current value, 0 without an edit field.
     */
    public double getDoubleValue()
    {
        return amountEdit == null ? 0 : amountEdit.getDoubleValue();
    }

    /** Constructor.
     *
     * @param context current context.
     * @param attrs Attributes.
     * @param defStyle Style.
     */
    public PriceSpinner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Order matters: the layout choice must exist before inflation, and the hint setup needs
        // the inflated field and label.
        readLayoutAttribute(context, attrs);
        setupUI(context);
        applyHintAttributes(context, attrs);
    }

    /** Constructor.
     *
     * @param context current context.
     * @param attrs Attributes.
     */
    public PriceSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readLayoutAttribute(context, attrs);
        setupUI(context);
        applyHintAttributes(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Stops the repeat loop so no stepping runs against a detached view.
        repeatDirection = 0;
        handler.removeCallbacks(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Losing focus commits any typed but unapplied value and ends a running repeat.
        if (!hasFocus) {
            amountEdit.applyPendingValue();
            repeatDirection = 0;
            handler.removeCallbacks(this);
        }
    }

    @Override
    public boolean onTouch(View sender, MotionEvent ev)
    {
        // Masking drops the pointer-index bits so multi-touch actions compare equal to the plain
        // constants.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        
        if (amountEdit == null)
            return false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Any button other than the one with id back counts as forward.
                repeatDirection = sender.getId() == R.id.back ? -1 : 1;
                // Delay 0 makes the first run step at once and then schedule the second step after
                // 300 ms.
                repeatDelay = 0;
                repeatCount = 0;
                outside = false;

                // With a zero value, the listener's price becomes the starting point, so the first
                // step moves from that price instead of from zero.
                if (amountEdit.getValue() == 0) {
                    // Setup initial price:
                    InitialPriceListener l =
                        initialPriceListener == null ? null : initialPriceListener.get();
                    if (l != null)
                        amountEdit.setDoubleValue(l.getInitialPrice(this), digits);
                }

                // The first step runs on the next handler turn, not inside this touch callback.
                handler.post(this);
                sender.setPressed(true);
                // Returning true claims the gesture, so the later MOVE, UP and CANCEL events reach
                // this listener.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                repeatDirection = 0;
                handler.removeCallbacks(this);
                sender.setPressed(false);
                return true;
            case MotionEvent.ACTION_MOVE: {
                    // Compares raw screen coordinates with the button's on-screen bounds; the
                    // comparisons are strict, so edge pixels count as outside.
                    int[] dpos = new int[2];
                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    sender.getLocationOnScreen(dpos);
                    if (x > dpos[0] && y > dpos[1] && x < dpos[0] + sender.getMeasuredWidth() &&
                        y < dpos[1] + sender.getMeasuredHeight()) {
                        // Back inside the button: stepping resumes on the next run and the pressed
                        // look returns.
                        if (outside) {
                            outside = false;
                            sender.setPressed(true);
                        }
                    }
                    else {
                        // On leaving, the pace resets to 100 ms and the counter to 0, so after
                        // returning the 30 ms pace must be earned again.
                        if (!outside) {
                            outside = true;
                            repeatDelay = 100;
                            repeatCount = 0;
                            sender.setPressed(false);
                        }
                    }
                    break;
                }
        }
        // MOVE and any other action return false after updating state.
        return false;
    }

    @Override
    public void run()
    {
        // Each pass steps once unless outside, picks the next delay and reposts itself. Held
        // inside, steps land at 0, 300, 400, 500 ms and so on; the 35th pass at the 100 ms pace
        // comes at 3800 ms and sets 30 ms, which then stays.
        if (repeatDirection != 0 && amountEdit != null) {
            if (!outside) {
                if (repeatDirection > 0)
                    amountEdit.stepUp();
                else
                    amountEdit.stepDown();
            }
            // While outside, the delay is not advanced, so the loop just polls every 100 ms.
            if (repeatDelay == 0)
                repeatDelay = 300;
            else if (!outside) {
                if (repeatDelay == 300)
                    repeatDelay = 100;
                else if (repeatDelay == 100 && (++repeatCount) == 35)
                    repeatDelay = 30;
            }
            handler.postDelayed(this, repeatDelay);
        }
    }

    /** Setup spinner to display static value.
     *
     * @param value Text to display.
     */
    public void setAsStatic(String value)
    {
        if (amountEdit != null)
            amountEdit.setAsStatic(value);
    }

    public void setDeferCorrectEnabled(boolean enabled) { amountEdit.setDeferCorrectEnabled(enabled); }

    public void setDigits(int digits)
    {
        this.digits = digits;
        if (amountEdit != null)
            amountEdit.setDigits(digits);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Propagates the state so the field and both buttons match the container.
        super.setEnabled(enabled);
        if (amountEdit != null)
            amountEdit.setEnabled(enabled);
        if (forwardButton != null)
            forwardButton.setEnabled(enabled);
        if (backButton != null)
            backButton.setEnabled(enabled);
    }

    /**
     * Set {@link AmountEdit.OnAmountChangeListener}
     * @param l Listener, held weakly.
     */
    public void setOnAmountChangeListener(AmountEdit.OnAmountChangeListener l)
    {
        amountChangeListener = new WeakReference<>(l);
    }

    /**
     * Held weakly as well; the listener is consulted only on a press while the value is 0.
     */
    public void setOnInitialPriceListener(InitialPriceListener l)
    {
        initialPriceListener = new WeakReference<>(l);
    }

    /**
     * Zero or negative tick sizes fall back to a step of 1.
     */
    public void setTickSize(int size)
    {
        if (size > 0)
            amountEdit.setStep(size);
        else
            amountEdit.setStep(1);
    }

    /**
     * Change spinner amount.
     *
     * @param value New value.
     */
    public void setValue(int value)
    {
        if (amountEdit != null)
            amountEdit.setValue(value);
    }

    /**
     * Any background set on the spinner is captured before inflation and then moved onto the
     * inflated root view, clearing the spinner's own background.
     */
    protected void setupUI(final Context context)
    {
        Drawable background = getBackground();

        View.inflate(context, layoutId, this);

        amountEdit = findViewById(R.id.price_edit);
        // The spinner receives the field's amount changes, which it relays, and its focus changes,
        // which commit the value and stop repeating.
        amountEdit.setOnAmountChangeListener(this);
        amountEdit.setOnFocusChangeListener(this);
        hintView = findViewById(R.id.price_hint);
        if (hintView != null) {
            if (amountEdit != null) {
                // Tapping the hint label focuses the field and asks the input method to show the
                // keyboard; a tap on the container below does the same.
                hintView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        amountEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        }
        View container = findViewById(R.id.container);
        if (container != null) {
            if (amountEdit != null) {
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        amountEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        }

        // Each button is optional; only the buttons present get the touch listener that drives
        // repeating.
        backButton = findViewById(R.id.back);
        if (backButton != null)
            backButton.setOnTouchListener(this);

        forwardButton = findViewById(R.id.forward);
        if (forwardButton != null)
            forwardButton.setOnTouchListener(this);

        if (background != null) {
            findViewById(R.id.root).setBackgroundDrawable(background);
            setBackgroundDrawable(null);
        }
    }
}
