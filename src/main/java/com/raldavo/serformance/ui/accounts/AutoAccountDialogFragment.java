/*
 * Shows a dialog with a spinning sweep animation while a demo account is allocated in fast mode
 * and then connected. show() keeps a single dialog through a static weak reference. onStart
 * subscribes connectListener under Publisher id 32758 and, on the first start, begins allocation,
 * moving state from IDLE to ALLOC. Events then lead connectListener to take the demo result,
 * switch to CONNECT, subscribe sessionListener under id 1 and connect with the demo credentials.
 * sessionListener dismisses once a matching event arrives, and onDismiss unsubscribes both
 * listeners, clears the instance and resets a fast-mode allocator.
 */
package com.raldavo.serformance.ui.accounts;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.DemoAccountManager;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalNetwork;
import com.raldavo.serformance.types.DemoResultRecord;
import com.raldavo.serformance.types.ServerRecord;
import com.raldavo.serformance.ui.MainActivity;

import java.lang.ref.WeakReference;

public class AutoAccountDialogFragment extends DialogFragment implements
        DemoAccountManager.AllocationCallback
{
    public static void show(final MainActivity activity) {
        // Returns silently for a null activity or fragment manager. If the manager rejects the
        // transaction with IllegalStateException, nothing is recorded, so a later call can try
        // again.
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        // Don't show if it's already shown
        final WeakReference<AutoAccountDialogFragment> aadf = instance;
        // A live referent means an earlier dialog has not yet been dismissed, since onDismiss
        // nulls this field.
        if (aadf != null && aadf.get() != null) {
            return;
        }

        AutoAccountDialogFragment instance = new AutoAccountDialogFragment();

        try {
            instance.show(fragmentManager, null);
            // The static reference and activity are set only after show succeeded.
            AutoAccountDialogFragment.instance = new WeakReference<>(instance);
            instance.activity = activity;
        }
        catch (IllegalStateException ignored) {
        }
    }

    /**
     * IDLE until allocation starts, ALLOC while waiting for a demo result, CONNECT once a result
     * is in hand.
     */
    enum OpenState {
        IDLE,
        ALLOC,
        CONNECT
    }

    /**
     * Draws a disc of two rotating gradient tails with a white oval on top, leaving a thin
     * animated ring. It redraws itself continuously.
     */
    private static class SweepSpinnerDrawable extends Drawable {
        private SweepGradient gradient;
        private final Paint paint;
        private final RectF arcBounds;

        private float[] gradientStops = { 0.75f, 1.0f };
        /**
         * Both colours share one hue. The sweep stays transparent up to 0.75 of the turn and fades
         * to opaque by 1.0, giving each tail a soft trailing edge.
         */
        private int[] gradientColors = { 0x000064FF, 0xFF0064FF };

        public SweepSpinnerDrawable() {
            paint = new Paint();
            paint.setAntiAlias(true);
            arcBounds = new RectF();
        }

        private float getProgress() {
            // Cycles every 1500 ms: the remainder 0..1499 divided by 1499 spans 0 to 1.0, so 750
            // ms into a cycle is about 0.5, or 180 degrees.
            float delta = System.currentTimeMillis() % 1500;
            return delta / 1499;
        }

        @Override
        public void draw(Canvas canvas) {
            // There is no gradient until setBounds has run, so nothing is drawn before the
            // drawable is sized.
            if (gradient == null) {
                return;
            }

            float progress = getProgress();
            Rect bounds = getBounds();
            arcBounds.left = bounds.left;
            arcBounds.right = bounds.right;
            arcBounds.top = bounds.top;
            arcBounds.bottom = bounds.bottom;

            // The centre uses width and height, matching the gradient centre computed in
            // setBounds.
            int cx = bounds.width() / 2;
            int cy = bounds.height() / 2;

            paint.setShader(gradient);

            canvas.save();
            canvas.rotate(progress * 360.0f, cx, cy);
            canvas.drawArc(arcBounds, 0.0f, 360.0f, true, paint);
            // A second pass rotated half a turn puts a second tail opposite the first.
            canvas.rotate(180.0f, cx, cy);
            canvas.drawArc(arcBounds, 0.0f, 360.0f, true, paint);

            // Insetting 2 dp on each side before drawing the white oval leaves a 2 dp band of the
            // gradient showing as a ring.
            int stroke = (int) DisplayUtils.dpToPx(2.0f);
            arcBounds.left += stroke;
            arcBounds.right -= stroke;
            arcBounds.top += stroke;
            arcBounds.bottom -= stroke;
            paint.setColor(0xFFFFFFFF);
            paint.setShader(null);

            // The oval is drawn after restore, so it is not rotated; it is symmetric, so this only
            // matters for the shader-free paint.
            canvas.restore();
            canvas.drawOval(arcBounds, paint);

            // Requesting another draw from inside draw keeps the animation running for as long as
            // the drawable is shown.
            invalidateSelf();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            // The gradient is rebuilt for each new size so it stays centred; 100 by 100 bounds
            // give a centre of (50, 50).
            gradient = new SweepGradient((right - left) / 2, (bottom - top) / 2,
                    gradientColors, gradientStops);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            // Translucent because most of the sweep is transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // A nominal 1 by 1 size; used as a view background, the drawable is stretched to the
            // view's bounds.
            return 1;
        }

        @Override
        public int getIntrinsicHeight() {
            return 1;
        }
    }

    /**
     * This state survives repeated onStart calls, so fast allocation is started only once per
     * fragment.
     */
    private OpenState state = OpenState.IDLE;
    private MainActivity activity;
    /**
     * Captured from the manager while in ALLOC; later events reuse the stored result.
     */
    private DemoResultRecord demoResult = null;

    private static WeakReference<AutoAccountDialogFragment> instance;

    private final TerminalEventListener connectListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int result, Object data) {
            // The title is refreshed on every event so the server name appears once the manager
            // has picked one.
            updateTitle();

            DemoAccountManager demoAccountManager = DemoAccountManager.getInstance();
            // The manager's result is read only during ALLOC. On every event where a result is
            // known, the state becomes CONNECT, sessionListener is subscribed and a connect is
            // attempted.
            if (state == OpenState.ALLOC) {
                demoResult = demoAccountManager.getDemoResult();
            }
            if (demoResult != null) {
                state = OpenState.CONNECT;
                Publisher.subscribe((short) 1, sessionListener);

                // A connect is attempted only when the manager has a current server and the
                // terminal exists.
                if (demoAccountManager.getCurrentServer() != null) {
                    TerminalNetwork terminal = Terminal.getInstance();
                    if (terminal != null) {
                        terminal.connect(demoResult.login, demoResult.password, true);
                    }
                }
            }
        }
    };

    protected final TerminalEventListener sessionListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int result, Object data) {
            // Event codes below 2 are ignored.
            if (event < 2) {
                return;
            }

            TerminalNetwork terminal = Terminal.getInstance();
            // Events for a different account are ignored. If the terminal or the demo result is
            // missing, only the state check below applies.
            if (terminal != null && demoResult != null && terminal.getAccountId() != demoResult.login) {
                return;
            }

            if (state != OpenState.CONNECT) {
                return;
            }

            // Cleanup, including unsubscribing both listeners, happens in onDismiss.
            dismiss();
        }
    };

    public void updateTitle() {
        // Empty or null server names fall back to the generic title. Otherwise the name is
        // formatted into opening_auto_account, and any RuntimeException from resources or
        // formatting clears the title. Nothing happens before the view exists.
        ServerRecord server = DemoAccountManager.getInstance().getCurrentServer();
        String name = server == null ? "" : server.name;
        View view = getView();
        if (view == null) {
            return;
        }

        TextView mainTitle = view.findViewById(R.id.main_title);
        if (mainTitle != null) {
            try {
                if (TextUtils.isEmpty(name)) {
                    mainTitle.setText(R.string.open_demo_account_title);
                }
                else {
                    mainTitle.setText(getResources().getString(R.string.opening_auto_account, name));
                }
            }
            catch (RuntimeException e) {
                mainTitle.setText(null);
            }
        }
    }

    @Override
    public void onStarted() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Transparent background without the title bar
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Requested here, before DialogFragment sets the dialog's content from the returned
            // view, since window features must be requested before content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Touching outside does not dismiss, so the flow ends through sessionListener or
                // onStart's server check.
                dialog.setCanceledOnTouchOutside(false);
            }
        }

        return inflater.inflate(R.layout.fragment_auto_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View animationView = view.findViewById(R.id.animation);
        if (animationView != null) {
            // The spinner is set as the background of the animation view, so it is sized to that
            // view.
            animationView.setBackgroundDrawable(new SweepSpinnerDrawable());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The same ids used in onStart and connectListener are used here, so both subscriptions
        // are removed.
        Publisher.unsubscribe((short) 32758, connectListener);
        Publisher.unsubscribe((short) 1, sessionListener);
        // Clearing the static reference lets show() open a new dialog later.
        instance = null;

        // Reset allocator if it's in the fast mode
        if (DemoAccountManager.getInstance().getState() == DemoAccountManager.AllocState.FAST_ALLOC) {
            // Other allocator states are left untouched.
            DemoAccountManager.getInstance().reset();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Subscribed on every start; removal happens only in onDismiss, not in onStop.
        Publisher.subscribe((short) 32758, connectListener);
        if (state == OpenState.IDLE) {
            // Allocate in fast mode
            DemoAccountManager.getInstance().startFastAlloc(this, getActivity());
            state = OpenState.ALLOC;
        }
        else {
            // On a restart after allocation began, a missing current server closes the dialog.
            if (DemoAccountManager.getInstance().getCurrentServer() == null) {
                dismiss();
            }
        }

        updateTitle();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
