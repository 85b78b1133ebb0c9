/*
 * Shows the terminal's shared chart on an OpenGL surface, turns touch gestures into terminal
 * history-chart calls, and keeps the toolbar, side panels, action bar and full-screen state in
 * step with terminal events. onViewCreated builds the adapters, list and button listeners and the
 * surface. onStart sets the layout mode. onResume subscribes the event listeners to Publisher and
 * onPause unsubscribes the same listeners under the same codes. Every touch on the surface goes
 * through onTouch, which feeds the pinch detector and the gesture detector. Their listeners and
 * FlingHelper call the terminal and then ask the surface to redraw. chartSurface,
 * isFullscreenChart, suppressTap, actionMode and the shared handler are used by the gesture,
 * fling, panel and menu code together.
 */
package com.raldavo.serformance.ui.charts;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.BaseActivity;
import com.raldavo.anader.ui.WrappedPopup;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.ChartRenderer;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MQString;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.ChartColorInfo;
import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.selected.SelectedFragment;
import android.view.ScaleGestureDetector;
import com.raldavo.serformance.ui.widgets.gl.GlViewFactory;
import com.raldavo.serformance.ui.widgets.gl.GlViewHost;

import java.util.IllegalFormatException;

/**
 * Acts as click listener for the cross-off, refresh and order buttons and for the surface, and as
 * touch listener for the surface.
 */
public class ChartsFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Content view taken from BaseActivity.getContentView in onViewCreated; setFullScreen hides it
     * in full screen and shows it otherwise.
     */
    private View mainToolbar = null;
    /**
     * Last ring menu built by showChartContextMenu, kept so updateLayoutMode can dismiss it when
     * the layout mode is recomputed.
     */
    private RingMenuPopup contextPopup = null;
    /**
     * Null until createChartSurface succeeds, and null again if a later rebuild fails, so every
     * render request checks it first.
     */
    private GlViewHost chartSurface = null;
    /**
     * Created in onViewCreated; its records are reloaded on resume and on every event with code
     * 10.
     */
    private SelectedRecordAdapter symbolAdapter = null;
    private PeriodAdapter periodAdapter;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector pinchDetector;
    /**
     * Non-null while the object action mode started by a long press is open; onDown, onStop and
     * the mode's own callbacks finish or clear it.
     */
    private ActionMode actionMode;
    /**
     * True only on phones in landscape; set first in onCreateView and recomputed by
     * updateLayoutMode.
     */
    private boolean isFullscreenChart;
    /**
     * Set when the long-press runnable has fired, a pinch has begun, or a touch only closed the
     * action mode, so that the rest of that gesture (tap up and long-press runnable) does nothing;
     * onDown clears it on a normal new touch.
     */
    private boolean suppressTap;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * fragment; it carries the long-press runnable, fling frames and the panel auto-hide task.
     */
    private final Handler handler = new Handler();
    /**
     * One instance is kept because it is also the long-press Runnable, and onTouch must remove
     * exactly this instance from the handler on cancel.
     */
    private final GestureListener gestureListener = new GestureListener();
    private final ScaleListener scaleListener = new ScaleListener();

    public ChartsFragment() {
        super(2);
    }

    /**
     * Maps toolbar list rows by fixed position: 0 new order, 1 chart windows, 2 objects list, 3
     * cross cursor, and 4 to 6 pass 0, 1 and 2 to historyChartMode; any other position does
     * nothing.
     */
    private class ToolbarItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            final Terminal terminal = Terminal.getInstance();

            switch(position) {
            case 0:
                /* новый ордер */
                Activity activity = getActivity();
                // The order screen opens only when the hosting activity implements
                // SelectedActionListener; this path checks the symbol's tradability but not the
                // connection state or tradeAllowed that openNewOrder also checks.
                if (terminal != null && activity != null &&
                        activity instanceof SelectedFragment.SelectedActionListener) {
                    final String symbol;
                    final SelectedFragment.SelectedActionListener actionListener =
                            (SelectedFragment.SelectedActionListener)activity;
                    symbol = terminal.getSelectedSymbol();
                    // The symbol is wrapped in an MQString for selectedIsTradable, and the wrapper
                    // is released as soon as the result is taken, whatever the result.
                    final MQString symbolTest = new MQString();
                    symbolTest.addString(symbol);
                    final boolean tradable = symbol != null && terminal.selectedIsTradable(symbolTest);
                    symbolTest.release();
                    if (tradable) {
                        actionListener.onNewOrderRequested(symbol);
                    }
                }
                break;
            case 1:
                showChartWindows();
                break;
            case 2:
                /* список объектов */
                openScreen(MainScreen.OBJECTS_LIST);
                break;
            case 3:
                toggleCrossCursor();
                break;
            case 4:
                // After changing the mode the surface is asked to redraw so the change is shown at
                // once.
                if (terminal != null) terminal.historyChartMode(0);
                // chartSurface may be null if its creation failed.
                if (chartSurface != null) chartSurface.requestRender();
                break;
            case 5:
                if (terminal != null) terminal.historyChartMode(1);
                if (chartSurface != null) chartSurface.requestRender();
                break;
            case 6:
                if (terminal != null) terminal.historyChartMode(2);
                if (chartSurface != null) chartSurface.requestRender();
                break;
            default:
                break;
            }

            // The panels are hidden after every row, including rows that matched no case.
            showPanels(false);
        }
    }

    private void showChartWindows() {
        openScreenWithArgs(MainScreen.CHART_WINDOWS, null);
    }

    /**
     * Builds the GL surface for the terminal's shared renderer and puts it into chart_container,
     * replacing any earlier child. It returns without touching chartSurface when the terminal,
     * root view, renderer or activity is missing, but a null result from the factory does
     * overwrite chartSurface. New gesture and pinch detectors are made for each surface, and this
     * fragment becomes its touch and click listener. It is called from onStart when no surface
     * exists, from ensureChartSurface, and on every event 32762, which always rebuilds it.
     */
    private void createChartSurface(final View rootView) {

        final GestureDetector.OnGestureListener gestureListener;
        final TerminalHistory terminal = Terminal.getInstance();
        final Activity activity = getActivity();
        final ChartRenderer renderer;

        if (terminal == null || rootView == null ||
                (renderer=terminal.getSharedChart()) == null ||
                activity == null) {
            return;
        }

        // The full-screen flag at creation time is handed to the factory; updateLayoutMode changes
        // the flag later without rebuilding the surface.
        chartSurface = GlViewFactory.createView(getActivity(), renderer, isFullscreenChart);
        if (chartSurface == null) {
            return;
        }

        final ViewGroup surfaceContainer = rootView.findViewById(R.id.chart_container);
        if (surfaceContainer != null) {
            // Clearing the container first keeps exactly one surface in it after a rebuild.
            surfaceContainer.removeAllViews();
            surfaceContainer.addView((View) chartSurface);
        }

        gestureDetector = new GestureDetector(activity, gestureListener=this.gestureListener);
        gestureDetector.setIsLongpressEnabled(true);

        /* android >= 2.2 */
        if (Build.VERSION.SDK_INT >= 8) {
            pinchDetector = new ScaleGestureDetector(activity, scaleListener);
        }

        ((View) chartSurface).setOnTouchListener(this);
        ((View) chartSurface).setOnClickListener(this);
        // Lets onCreateContextMenu and onContextItemSelected serve the surface's context menu.
        registerForContextMenu((View) chartSurface);
    }

    /**
     * Switches between full-screen and normal chart display by hiding or showing mainToolbar and
     * the system bars. It is called with true by updateLayoutMode on phones in landscape, and with
     * false by updateLayoutMode otherwise and by onPause on phones.
     */
    @SuppressWarnings("deprecation")
    private void setFullScreen(boolean isFullscreen) {
        final Activity activity = getActivity();
        if (activity == null) {return;}
        final Window window = activity.getWindow();
        if (window == null) {return;}

        // override app toolbar top bar visibility
        if (mainToolbar != null) {
            mainToolbar.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
        }

        // hide system bars (API 19+)
        final View root = window.getDecorView();
        if (Build.VERSION.SDK_INT >= 19 && root != null) {
            try {
                if (isFullscreen) {
                    // Immersive sticky mode brings the bars back only briefly after an edge swipe;
                    // the layout flags keep the content laid out as if the bars were absent, so
                    // the chart size does not change when they appear.
                    root.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                } else {
                    // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every flag set above.
                    root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            } catch (final NullPointerException e) {/* do nothing */}
        } else { // API < 19 - use Android-Deprecated flags
            if (isFullscreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // A layout pass is requested so the changed window flag takes effect on the current
            // view tree.
            if (root != null) { // force relayout
                root.requestLayout();
            }
        }
    }

    /**
     * Reports true only when both the period list and the toolbar list exist and are shown;
     * isShown also needs every ancestor visible and the view attached. showPanels uses it to skip
     * re-showing, and onSingleTapUp uses it to toggle.
     */
    private boolean arePanelsVisible() {
        final View rootView = getView();
        if (rootView == null) {return false;}

        final View periodList = rootView.findViewById(R.id.period_list);
        if (periodList != null && periodList.isShown()) {
            final View chartTypeList = rootView.findViewById(R.id.toolbar_list);
            if (chartTypeList != null && chartTypeList.isShown()) {
                return true;
            }
        }

        return false;
    }

    /**
     * getResources throws IllegalStateException when the fragment is not attached; the failure is
     * logged and reported as not landscape, so updateLayoutMode then picks the normal layout.
     */
    private boolean isLandscape() {
        try {
            return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        } catch (IllegalStateException e) {
            Journal.add("Charts", "get screen orientation failed [" + e.getMessage() + "]");
            return false;
        }
    }

    /**
     * One helper for the fragment's lifetime; its Scroller is made on the first fling and reused.
     */
    private final FlingHelper flingHelper = new FlingHelper();

    /**
     * Plays a horizontal fling as a series of historyChartMove calls: it posts itself on handler
     * every 10 ms while the Scroller runs, and sends historyChartStopMove once the Scroller is
     * finished. Only the x velocity is used; the y velocity from onFling is dropped.
     */
    private class FlingHelper implements Runnable {
        /**
         * Sign applied to the Scroller velocity, which fling computes as a non-negative magnitude:
         * a negative x velocity gives 1, a positive one gives -1, and zero gives 0.
         */
        private int flingDirection = 0;
        private Scroller scroller = null;

        /**
         * Force-finishing makes isFinished true, and removeCallbacks drops any pending frame, so a
         * running fling stops before the next touch moves the chart.
         */
        public void stopFling() {
            if (scroller != null) {
                scroller.forceFinished(true);
            }
            if (handler != null) {
                handler.removeCallbacks(this);
            }
            flingDirection = 0;
        }

        /**
         * The Scroller gets no bounds, so only its friction ends the fling. Example: velocityX
         * -1200 sets direction 1 and starts the Scroller at speed 1200.
         */
        public void fling(final Context context, final float initialVelocity) {
            float velocity = initialVelocity;
            if (velocity < 0) {
                flingDirection = 1;
            } else if (velocity > 0) {
                flingDirection = -1;
            } else {
                flingDirection = 0;
            }
            // If the first call has no context, the Scroller stays null until a later call
            // provides one.
            if (scroller == null && context != null) {
                scroller = new Scroller(context);
            }
            if (scroller != null) {
                scroller.fling(0, 0, (int) velocity, 0,
                        Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            }
        }

        /**
         * Each frame advances the Scroller and converts its current speed, in pixels per second,
         * into a shift for one 10 ms frame. Example: speed 2000 with direction 1 passes 2000 * 10
         * / 1000 = 20 as distanceX.
         */
        @Override
        public void run() {
            final TerminalHistory terminal = Terminal.getInstance();
            boolean ok = true;
            if (scroller.computeScrollOffset()) {
                if (terminal != null && chartSurface != null) {
                    ok = terminal.historyChartMove(0, 0, 0, 0,
                            flingDirection * scroller.getCurrVelocity() * 10f / 1000f, 0);
                    // The terminal returns false when it will not move further; forcing the finish
                    // ends the loop on this frame and leads straight to the stop-move call below.
                    if (!ok) {
                        scroller.forceFinished(true);
                    }
                    chartSurface.requestRender();
                }
            }
            // Reposts itself while the Scroller runs; once it is finished, the stop-move and a
            // final redraw happen exactly once.
            if (!scroller.isFinished()) {
                handler.postDelayed(this, 10);
            } else if (terminal != null) {
                // stop drag history chart
                terminal.historyChartStopMove();
                if (chartSurface != null) {
                    chartSurface.requestRender();
                }
            }
        }
    }

    /**
     * Extends the gesture detector's listener and also serves as its own long-press timer: onDown
     * posts it with the system long-press timeout, while onScroll, onSingleTapUp and a cancelled
     * touch remove it. When it runs, it tests for an object under the down point.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener implements Runnable {
        /**
         * Down position saved by onDown for the object hit test in run.
         */
        private float downX;
        private float downY;

        /**
         * Three branches, each returning true so the rest of the gesture reaches this listener. In
         * cursor mode 1000 it hides the current-object icon and sends the pointer down, with no
         * long-press timer and no fling stop. With an action mode open it only closes it and
         * suppresses the tap. Otherwise it starts a normal gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            final TerminalHistory terminal = Terminal.getInstance();

            if (terminal != null && terminal.historyChartCursorMode() == 1000) {
                final View rootView = getView();
                if (rootView != null) {
                    final View currentObject = rootView.findViewById(R.id.icon_current_object);
                    if (currentObject != null) {
                        currentObject.setVisibility(View.GONE);
                    }
                }

                terminal.historyChartPointerDown(e.getX(), e.getY());
                return true;
            }

            if (ChartsFragment.this.actionMode != null) {
                // в случае одновременного нажания
                // на объект и нажатия на экран
                // не попадать сразу в Action Mode
                ChartsFragment.this.actionMode.finish();
                ChartsFragment.this.actionMode = null;
                ChartsFragment.this.suppressTap = true;
                return true;
            }

            if (terminal != null) {
                // начать покадровое перемещение истории на экране
                terminal.historyChartPointerDown(e.getX(), e.getY());
            }

            // Starts the long-press timer; a scroll or tap up within the timeout removes it before
            // it fires.
            handler.postDelayed(this, ViewConfiguration.getLongPressTimeout());
            downX = e.getX();
            downY = e.getY();

            //останавливаю любой скроллинг
            if (flingHelper != null) {
                // A new touch stops any running fling so the finger takes over the chart.
                flingHelper.stopFling();
            }
            // Cleared last so taps and long presses of this new gesture act normally.
            suppressTap = false;

            return true;
        }

        /**
         * Always starts the Scroller with the x velocity, but plays the first frame (which then
         * reposts itself) only in cursor mode 0. In any other mode no frame is posted, and the
         * next onDown stops the Scroller. Returns false in every case.
         */
        @Override
        public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (flingHelper != null) {
                flingHelper.fling(getActivity(), velocityX);
            }
            final TerminalHistory terminal = Terminal.getInstance();
            if (terminal == null) { return false; }
            // по новой начинаем рисовать историю
            if (flingHelper != null && terminal.historyChartCursorMode() == 0) {
                flingHelper.run();
            }
            return false;
        }

        /**
         * Any scroll cancels the pending long press. Both event points and the deltas go to
         * historyChartMove; the gesture detector computes the deltas as previous minus current
         * position. A scroll with zero deltas returns at once without a redraw.
         */
        @Override
        public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            handler.removeCallbacks(this);
            final TerminalHistory terminal = Terminal.getInstance();

            if (isFullscreenChart) {
                showPanels(false);
            }

            if (terminal != null && chartSurface != null) {
                if (distanceX != 0 || distanceY != 0) {
                    terminal.historyChartMove(e1.getX(), e1.getY(), e2.getX(), e2.getY(), distanceX, distanceY);
                    chartSurface.requestRender();
                } else {
                    return true;
                }
            }

            if (isFullscreenChart) {
                showPanels(false);
            }
            return true;
        }

        /**
         * Ignored when suppressTap is set. historyChartClick gets the tap first; if it reports a
         * hit, the chart is redrawn and nothing else happens. In full screen a tap in cursor mode
         * 0 toggles the panels; otherwise the ring menu opens in cursor mode 0 with a selected
         * type of at least 1.
         */
        @Override
        public boolean onSingleTapUp (final MotionEvent e) {
            handler.removeCallbacks(this);

            if (suppressTap) {
                return true;
            }

            final TerminalHistory terminal = Terminal.getInstance();
            boolean cursorWasTuched = false;

            if (terminal != null && chartSurface != null) {
                cursorWasTuched = terminal.historyChartClick(e.getX(), e.getY());
                if (cursorWasTuched) {
                    chartSurface.requestRender();
                    return true;
                }
            }

            if (isFullscreenChart) {
                if (terminal == null || (terminal.historyChartCursorMode() == 0) && !suppressTap) {
                    showPanels(!arePanelsVisible());
                }
            } else if (terminal == null || (terminal.historyChartCursorMode() == 0 &&
                    terminal.getSelectedType() >= 1)) {
                showChartContextMenu(e.getX(), e.getY());
            }

            // Example: a long press on an empty area sets mode 2000; the next tap finds mode 2000,
            // so no menu opens, and it is reset to 0 here when the selected type is at least 1.
            if (terminal != null && terminal.historyChartCursorMode() == 2000 &&
                    terminal.getSelectedType() >= 1) {
                terminal.historyChartCursorMode(0);
            }

            return true;
        }

        /**
         * Opens a contextual action mode titled with the object name, offering edit and delete.
         * The action bar is shown for it because full screen hides it; when the mode ends in full
         * screen, the bar is hidden again unless the edit item has opened another screen.
         */
        private void startObjectActionMode(final String objectName) {
            final Activity activity = getActivity();

            if (activity == null) {
                return;
            }

            actionMode = activity.startActionMode(new ActionMode.Callback() {
                private boolean restoreFullscreen = true;

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    if (item == null) {
                        return false;
                    }

                    final Terminal terminal = Terminal.getInstance();

                    switch(item.getItemId()) {
                    // Opens the object info screen with the name under EXTRA_OBJECT_NAME.
                    // restoreFullscreen is cleared before finish so that onDestroyActionMode
                    // leaves the action bar shown for the new screen.
                    case R.id.action_mode_edit:
                        if (objectName != null) {
                            final Bundle b = new Bundle();
                            b.putString("EXTRA_OBJECT_NAME",
                                    objectName);
                            openScreenWithArgs(MainScreen.OBJECT_INFO, b);
                            actionMode = null;
                            restoreFullscreen = false;
                            mode.finish();
                        }
                        return true;
                    // After deleting, event 3002 is published; while this fragment is resumed it
                    // reaches historyListener, which redraws and updates the header.
                    case R.id.menu_action_delete:
                        if (terminal != null && objectName != null) {
                            terminal.deleteObject(objectName);
                            terminal.publish(3002);
                            mode.finish();
                            actionMode = null;
                        }
                        return true;
                    default:
                        return false;
                    }
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Both items are always shown as action buttons, not in an overflow menu.
                    mode.setTitle(objectName);

                    MenuItem item = menu.add(0, R.id.action_mode_edit, 0, R.string.menu_edit);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_action_mode_edit);

                    item = menu.add(0, R.id.menu_action_delete, 0, R.string.delete);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_action_mode_delete);

                    return true;
                    }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    if (isFullscreenChart && restoreFullscreen) {
                        hideActionBar();
                    }
                    actionMode = null;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return true;
                }
            });

            showActionBar();
        }

        /**
         * The long-press action. It does nothing when the gesture is already suppressed. In cursor
         * mode 0 it hit-tests the down point: a named object opens its action mode, and an empty
         * spot switches to cursor mode 2000. Every path that gets past the first check sets
         * suppressTap, so the tap up ending this gesture is ignored.
         */
        @Override
        public void run () {
            if (suppressTap) {
                return;
            }

            final Terminal terminal = Terminal.getInstance();

            if (terminal != null && terminal.historyChartCursorMode() == 0) {
                final String objectName =
                        terminal.objectTapTest(downX, downY);

                if (objectName != null) {
                    startObjectActionMode(objectName);
                } else {
                    terminal.historyChartCursorMode(2000);
                }
            }

            suppressTap = true;
        }
    }

    /**
     * Pinch zoom relative to the scale read when the pinch began. onScaleBegin calls
     * historyChartScale with the focus x and -2f, then restores the saved scale. onScale sets
     * savedScale times the adjusted span ratio. onScaleEnd calls historyChartScale with 0f and
     * -3f.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Span when the pinch began; every onScale ratio is measured against it, not against the
         * previous event.
         */
        private float startSpan = 0f;
        private int savedScale = 0;

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            final TerminalHistory terminal = Terminal.getInstance();

            if (ChartsFragment.this.chartSurface == null || terminal == null) {
                return false;
            }

            startSpan = detector.getPreviousSpan();
            savedScale = terminal.historyChartScale();
            terminal.historyChartScale(detector.getFocusX(), -2f);
            terminal.historyChartScaleSet(savedScale);
            ChartsFragment.this.chartSurface.requestRender();
            // Suppressing the tap keeps the long-press runnable and onSingleTapUp from acting on
            // the touch that became a pinch.
            ChartsFragment.this.suppressTap = true;

            return true;
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            final TerminalHistory terminal = Terminal.getInstance();

            if (ChartsFragment.this.chartSurface == null || terminal == null) {
                return;
            }

            terminal.historyChartScale(0f, -3f);
            ChartsFragment.this.chartSurface.requestRender();
        }

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            final TerminalHistory terminal = Terminal.getInstance();

            if (ChartsFragment.this.chartSurface == null || terminal == null) {
                return false;
            }

            final float span = detector.getCurrentSpan();
            // The span change is amplified by 1.5: a span ratio of 1.2 gives 1.3, and 0.8 gives
            // 0.7. Example: savedScale 4 with the span grown 20% sets 5.2.
            final float ratio = 1.5f * (span/startSpan - 1f) + 1f;
            float sensitivity;

            // ignore small changes of the scale
            if (Math.abs(1f - ratio) < 0.05) {
                sensitivity = 1f;
            } else {
                sensitivity = ratio;
            }

            terminal.historyChartScaleSet(savedScale * sensitivity);
            ChartsFragment.this.chartSurface.requestRender();
            if (ChartsFragment.this.isFullscreenChart) {
                showPanels(false);
            }
            return true;
        }
    }

    /**
     * Posted 8000 ms after the panels are shown; every call to showPanels(false) removes it, so a
     * stale task does not hide newly shown panels.
     */
    private Runnable hidePanelsTask = new Runnable() {
        @Override
        public void run() {
            showPanels(false);
        }
    };

    /**
     * rootView must be non-null here because it is used without a check.
     */
    private void ensureChartSurface(final View rootView) {
        // The fragment is shown again with a new view, so a surface is kept only while it is in
        // that view's container.
        if (chartSurface != null &&
                ((View) chartSurface).getParent() == rootView.findViewById(R.id.chart_container)) {
            return;
        }

        createChartSurface(rootView);
    }

    /**
     * Sets the enabled state of every child of chart_buttons. Example: three children all enabled
     * and a request for enabled stops at index 0; with the first child disabled, all three are
     * set.
     */
    private void setChartButtonsEnabled(boolean isEnabled) {
        final View rootView = getView();

        if (rootView == null) { return; }

        final ViewGroup chartButtons = rootView.findViewById(R.id.chart_buttons);

        if (chartButtons == null) { return; }

        final int count = chartButtons.getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = chartButtons.getChildAt(i);

            if (i == 0 && child.isEnabled() == isEnabled) {
                break; // видимо, что все остальное в тех же самых состояниях
            } else {
                child.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Hiding hides both lists and cancels the auto-hide task. Showing does nothing when both are
     * already visible; otherwise it shows them and schedules the hide 8000 ms later. Example:
     * panels shown by a tap hide after 8 seconds unless something hides them sooner.
     */
    private void showPanels(final boolean isShown)
    {
        final View rootView = getView();

        if (rootView == null) {
            return;
        }

        final View periodList = rootView.findViewById(R.id.period_list),
                toolbarList = rootView.findViewById(R.id.toolbar_list);

        if (!isShown) {
            if (periodList != null) {
                periodList.setVisibility(View.GONE);
            }
            if (toolbarList != null) {
                toolbarList.setVisibility(View.GONE);
            }
            handler.removeCallbacks(hidePanelsTask);
        } else {
            if (arePanelsVisible()) {
                // Уже открыто
                return;
            }
            if (periodList != null) {
                periodList.setVisibility(View.VISIBLE);
            }
            if (toolbarList != null) {
                toolbarList.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(hidePanelsTask, 8000);
        }
    }

    /**
     * Restyles the bars from the chart's current color info. Color types 1 and 3 get the dark bar
     * style and showLoading, and the others get the blue style and hideLoading; tablets keep their
     * bar style. The cross-off button alpha is 0.8 for types 1 and 3 and 0.4 otherwise, and a
     * missing activity or button is ignored through the caught NullPointerException.
     */
    private void updateToolbarColors() {
        final TerminalHistory terminal = Terminal.getInstance();

        if (terminal == null) { return; }

        final ChartColorInfo colors = terminal.historyChartGetCurrentColors();

        // меняю цвет панелей в зависимости от цвета графика
        if (colors != null) {
            // дарк тему применяю только для телефонной версии
            if (!DisplayUtils.isTablet()) {
                if (colors.type == 1 || colors.type == 3) {
                    setBarStyle(R.drawable.actionbar_dark, R.color.nav_bar_dark);
                    showLoading();
                } else {
                    setBarStyle(R.drawable.actionbar_background, R.color.nav_bar_blue);
                    hideLoading();
                }
            }

            // меняю прозрачность крестика
            try {
                float a = colors.type == 1 || colors.type == 3 ? 0.8f : 0.4f;
                getActivity().findViewById(R.id.chart_button_cross_off)
                        .setAlpha(a);
            } catch (final NullPointerException e) {
                // do nothing
            }
        }
    }

    /**
     * Places the cross-off button just left of the chart's right border and shows it. The parent
     * must be a RelativeLayout because of the cast.
     */
    private void showCrossOffButton(final View crossOff) {
        final TerminalHistory terminal = Terminal.getInstance();

        if (crossOff == null || terminal == null) {
            return;
        }

        // сдвигаю крестик
        final int margin = terminal.historyChartBorderRight();
        float scale = crossOff.getContext().getResources()
                .getDisplayMetrics().density;
        final RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) crossOff.getLayoutParams();
        // The border from the terminal is added straight to pixel values. Example: density 2 and
        // border 60 give a top margin of 2 + 8 = 10 and a right margin of 60 + 8 = 68.
        lp.setMargins(0, (int) (2 + 4 * scale), (int) (margin + 4 * scale), 0);
        crossOff.setLayoutParams(lp);

        crossOff.setVisibility(View.VISIBLE);
    }

    /**
     * Lists PeriodAdapter.getPeriods as formatted text in a popup anchored to the chart_period
     * view of the activity. A selected index maps back into the same array, and out-of-range
     * indexes are ignored.
     */
    private void showPeriodMenu() {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        final int[] periods = PeriodAdapter.getPeriods();
        final View chartButton = activity.findViewById(R.id.chart_period);
        final WrappedPopup.WrappedPopupBuilder builder =
                new WrappedPopup.WrappedPopupBuilder(activity);
        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(activity, R.layout.record_text, R.id.content);

        for (int i : periods) {
            adapter.add(ValueFormatter.formatPeriod(i));
        }

        builder.setAdapter(adapter);
        builder.setOnItemSelectListener(new WrappedPopup.WrappedPopupBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                final TerminalHistory terminal = Terminal.getInstance();

                if (terminal == null || position < 0 || position >= periods.length) {
                    return;
                }

                terminal.historyChartPeriod(periods[position]);
                if (chartSurface != null) {
                    chartSurface.requestRender();
                }
            }
        });
        showPopupAnchored(builder, chartButton);
    }

    /**
     * Opens the ring menu at the tap point unless there is no surface or a ring menu is already
     * showing. The point is clamped to a rectangle inset 120 dp from each edge of the surface.
     */
    private void showChartContextMenu(float x, float y) {

        View view;

        if ((view = (View)this.chartSurface) == null ||
                RingMenuPopup.isMenuShowing()) {
            return;
        }

        view = (View)this.chartSurface;
        final Activity activity = getActivity();
        if (activity == null) {return; }
        final float border = DisplayUtils.dpToPxResources(120,
                activity.getResources());
        // Example: density 2 gives a 240 px border; on a surface 1080 wide, x 100 becomes 240 and
        // x 1000 becomes 840. On a surface only 400 wide, x 100 becomes 240 and then 160, because
        // the second clamp wins.
        if (x < border) {
            x = border;
        }
        if (x > view.getWidth() - border) {
            x = view.getWidth() - border;
        }
        if (y < border) {
            y = border;
        }
        if (y > view.getHeight() - border) {
            y = view.getHeight() - border;
        }

        final Terminal terminal = Terminal.getInstance();

        if (terminal == null) {
            return;
        }

        // A new popup is built for every call and kept in contextPopup. Its listener receives the
        // selected item's id, not an index; each period entry passes its own fixed number, and
        // every choice ends with a redraw.
        contextPopup = new RingMenuPopup(activity);
        contextPopup.setListener(new RingMenuPopup.MenuItemListener() {
            @Override
            public void onItemSelected(int position) {
                switch (position) {
                    case R.id.submenu_period_m1:
                        terminal.historyChartPeriod(1);
                        break;
                    case R.id.submenu_period_m5:
                        terminal.historyChartPeriod(5);
                        break;
                    case R.id.submenu_period_m15:
                        terminal.historyChartPeriod(15);
                        break;
                    case R.id.submenu_period_m30:
                        terminal.historyChartPeriod(30);
                        break;
                    case R.id.submenu_period_h1:
                        terminal.historyChartPeriod(60);
                        break;
                    case R.id.submenu_period_h4:
                        terminal.historyChartPeriod(240);
                        break;
                    case R.id.submenu_period_d1:
                        terminal.historyChartPeriod(1440);
                        break;
                    case R.id.submenu_period_w1:
                        terminal.historyChartPeriod(10080);
                        break;
                    case R.id.submenu_period_mn:
                        terminal.historyChartPeriod(43200);
                        break;
                    case R.id.menu_objects:
                        openScreen(MainScreen.OBJECTS_LIST);
                        break;
                    case R.id.menu_indicators:
                        showChartWindows();
                        break;
                    case R.id.menu_cross:
                        toggleCrossCursor();
                        break;
                    default:
                        break;
                }
                if (chartSurface != null) {
                    chartSurface.requestRender();
                }
            }
        });
        contextPopup.show(activity.getResources(), view, x, y);
    }

    /**
     * Toggles between cursor modes 1 and 0; any mode other than 1, such as 1000 or 2000, switches
     * to 1. The cross-off button is hidden when leaving mode 1 and shown when entering it on
     * tablets or in full screen. The chart is redrawn, and panels are hidden in full screen.
     */
    private void toggleCrossCursor() {
        final TerminalHistory terminal = Terminal.getInstance();
        final Activity activity = getActivity();

        if (terminal == null || activity == null) {
            return;
        }

        final View crossOff = activity.findViewById(R.id.chart_button_cross_off);

        if (terminal.historyChartCursorMode() == 1) {
            terminal.historyChartCursorMode(0);
            if (crossOff != null) {
                crossOff.setVisibility(View.GONE);
            }
        } else {
            terminal.historyChartCursorMode(1);
            // показываю крестик
            if ((DisplayUtils.isTablet() || isFullscreenChart) && crossOff != null) {
                // на таблетках всегда, на телефоне только в фулскрине
                showCrossOffButton(crossOff);
            }
        }
        if (chartSurface != null) {
            chartSurface.requestRender();
        }

        if (isFullscreenChart) {
            showPanels(false);
        }
    }

    /**
     * Shows symbolAdapter's records in a popup anchored to the chart_symbol view. The chosen
     * item's id, cast to int, selects the chart symbol, and the options menu is rebuilt because
     * its enabled states depend on the selected symbol and type.
     */
    private void showSymbolMenu() {
        if (symbolAdapter == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {return;}
        final View chartButton = activity.findViewById(R.id.chart_symbol);

        final WrappedPopup.WrappedPopupBuilder builder =
                new WrappedPopup.WrappedPopupBuilder(activity);

        builder.setAdapter(symbolAdapter);
        builder.setOnItemSelectListener(new WrappedPopup.WrappedPopupBuilder.ItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                final int id = (int)symbolAdapter.getItemId(position);
                final TerminalHistory terminal = Terminal.getInstance();

                if (terminal == null) {
                    return;
                }

                terminal.historyChartSymbol(id);

                if (chartSurface != null) {
                    chartSurface.requestRender();
                }

                refreshOptionsMenu();
            }
        });

        showPopupAnchored(builder, chartButton);
    }

    /**
     * Asks the activity for the new-order screen only when the connection state is 3, trading is
     * allowed, and the selected symbol is non-null and tradable. Returns true only when the
     * request was made, which onContextItemSelected passes on as its own result.
     */
    private boolean openNewOrder() {
        final Terminal terminal = Terminal.getInstance();

        if (terminal == null) {
            return false;
        }

        if (terminal.networkConnectionState() == 3 &&
            terminal.tradeAllowed()) {
            final Activity activity = getActivity();
            if (activity != null && activity instanceof SelectedFragment.SelectedActionListener) {
                // идем на экран новых ордеров с текущим инструментом
                final String symbol;
                final SelectedFragment.SelectedActionListener actionListener =
                        (SelectedFragment.SelectedActionListener)activity;
                symbol = terminal.getSelectedSymbol();
                final MQString symbolTest = new MQString();
                symbolTest.addString(symbol);
                // The MQString is released on both branches, after selectedIsTradable has used it.
                if (symbol != null && terminal.selectedIsTradable(symbolTest)) {
                    symbolTest.release();
                    actionListener.onNewOrderRequested(symbol);

                    return true;
                } else {
                    symbolTest.release();
                }
            }
        }

        return false;
    }

    /**
     * Refresh requests a history sync, cross-off returns to cursor mode 0 and hides itself, and
     * order runs openNewOrder; other ids, such as the surface's own clicks, match no case.
     */
    @Override
    public void onClick(View v) {
        int id;

        switch((id=v.getId())) {
        case R.id.chart_button_refresh:
            final TerminalHistory terminal =
                    Terminal.getInstance();

            if (terminal != null) {
                terminal.historySync();
            }
            return;
        case R.id.chart_button_cross_off:
            final TerminalHistory terminal2;

            terminal2 = Terminal.getInstance();
            final ImageButton crossOff = (ImageButton)v;

            if (terminal2 != null) {
                terminal2.historyChartCursorMode(0);
                crossOff.setVisibility(View.GONE);

                if (chartSurface != null) {
                    chartSurface.requestRender();
                }
            }

            return;
        case R.id.chart_button_order:
            openNewOrder();
            return;
        }
    }

    /**
     * With no terminal every item returns false. The new-order item repeats openNewOrder's checks
     * and tests tradeAllowed again together with tradability.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Terminal terminal = Terminal.getInstance();

        if (terminal == null) {
            return false;
        }

        switch (item.getItemId()) {
        case R.id.menu_indicators:
            showChartWindows();
            return true;
        case R.id.chart_period:
            showPeriodMenu();
            return true;
        case R.id.chart_symbol:
            showSymbolMenu();
            return true;
        case R.id.menu_new_order:
            //страховка от дурака
            if (terminal.networkConnectionState() == 3 &&
                    terminal.tradeAllowed()) {
                final Activity activity = getActivity();
                if (activity != null && activity instanceof SelectedFragment.SelectedActionListener) {
                    // идем на экран новых ордеров с текущим инструментом
                    final String symbol;
                    final SelectedFragment.SelectedActionListener actionListener =
                            (SelectedFragment.SelectedActionListener)activity;
                    symbol = terminal.getSelectedSymbol();
                    final MQString symbolTest = new MQString();
                    symbolTest.addString(symbol);
                    final boolean tradable = symbol != null && terminal.selectedIsTradable(symbolTest) && terminal.tradeAllowed();
                    symbolTest.release();
                    if (tradable) {
                        actionListener.onNewOrderRequested(symbol);
                        return true;
                    }
                }
            }
            return false;
        case R.id.menu_cross:
            toggleCrossCursor();
            return true;
        case R.id.menu_chart_refresh:
            terminal.historySync();
            return true;
        default:
            return false;
        }
    }

    /**
     * Builds the surface context menu on phones only, and only when a non-empty symbol is
     * selected. The header is the symbol, a comma and the formatted period of the selected index.
     * The new-order item is disabled when the symbol is not tradable, and the ids match the cases
     * in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final TerminalHistory terminal = Terminal.getInstance();

        if (terminal == null) {
            return;
        }

        if (DisplayUtils.isTablet()) {
            // контекстное меню только в телефоне
            return;
        }

        final String symbol = terminal.getSelectedSymbol();
        if (TextUtils.isEmpty(symbol)) {
            return;
        }
        final StringBuilder symbolBuilder =
                new StringBuilder(symbol);
        symbolBuilder.append(", ");
        ValueFormatter.appendPeriod(symbolBuilder, terminal.getSelectedIndex());
        menu.setHeaderTitle(symbolBuilder.toString());

        MenuItem item =
                menu.add(0, R.id.menu_new_order, 1,
                        R.string.new_order);
        item.setEnabled(terminal.isSelectedTradable());

        menu.add(0, R.id.menu_refresh, 1, R.string.chart_refresh);
        menu.add(0, R.id.menu_indicators, 1, R.string.indicators);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final TerminalHistory terminal =
                Terminal.getInstance();

        switch(item.getItemId()) {
        case R.id.menu_indicators:
            showChartWindows();
            return true;
        case R.id.menu_new_order:
            return openNewOrder();
        case R.id.menu_refresh:
            if (terminal != null) {
                terminal.historySync();
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * Fixes full-screen mode before the view exists: only phones in landscape. If the orientation
     * cannot be read, it stays undefined and the chart is not full screen. Tablets inflate the
     * widescreen layout, and phones inflate the normal one.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        try {
            orientation = getResources().getConfiguration().orientation;
        } catch (IllegalStateException e) {
            Journal.add("Charts", "get screen orientation failed [" + e.getMessage() + "]");
        }

        isFullscreenChart = !DisplayUtils.isTablet() &&
            orientation == Configuration.ORIENTATION_LANDSCAPE;

        return DisplayUtils.isTablet() ?
            inflater.inflate(R.layout.fragment_charts_widescreen, container, false):
            inflater.inflate(R.layout.fragment_charts, container, false);
    }

    /**
     * Syncs the controls with the terminal. The zoom spinner selection is set to the terminal's
     * integer scale, used as an item position, and the zoom, indicators and refresh buttons follow
     * isEnabled. The cross button is selected only in cursor mode 1.
     */
    private void setControlsEnabled(final boolean isEnabled) {
        final View rootView = getView();
        final TerminalHistory terminal;

        if (rootView == null || (terminal = Terminal.getInstance()) == null) {
            return;
        }

        final int cursorMode = terminal.historyChartCursorMode();
        final Spinner zoomSpinner = rootView.findViewById(R.id.chart_button_zoom);

        if (zoomSpinner != null) {
            zoomSpinner.setSelection(terminal.historyChartScale());
            zoomSpinner.setEnabled(isEnabled);
        }

        final View indicatorsButton = rootView.findViewById(R.id.chart_button_indicators);
        if (indicatorsButton != null) {
            indicatorsButton.setEnabled(isEnabled);
        }

        final View refreshButton = rootView.findViewById(R.id.chart_button_refresh);
        if (refreshButton != null) {
            refreshButton.setEnabled(isEnabled);
        }

        final ImageButton crossButton =
                (ImageButton) rootView.findViewById(R.id.chart_button_cross);

        if (crossButton != null) {
            crossButton.setSelected(cursorMode == 1);
        }

        final ImageButton crossOff = (ImageButton)rootView.
                findViewById(R.id.chart_button_cross_off);

        // In mode 0 a shown cross-off button is hidden. In mode 1 it is shown on tablets or in
        // full screen and hidden otherwise. Other modes leave it unchanged.
        if (crossOff != null) {
            if (cursorMode == 0 && crossOff.isShown()) {
                crossOff.setVisibility(View.GONE);
            } else if (cursorMode == 1) {
                if (isFullscreenChart || DisplayUtils.isTablet()) {
                    if (!crossOff.isShown()) {
                        showCrossOffButton(crossOff);
                    }
                } else if (crossOff.isShown()) {
                    crossOff.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Recomputes full-screen mode from the current orientation and applies it to the action bar
     * and system bars. It dismisses any open ring menu. On phones it hides the chart buttons in
     * full screen, and shows the cross-off button again in full screen when cursor mode is 1 or
     * hides it otherwise. A missing activity or button ends the phone part through the caught
     * NullPointerException.
     */
    private void updateLayoutMode() {
        isFullscreenChart = isLandscape() &&
                !DisplayUtils.isTablet();

        if (isFullscreenChart) {
            hideActionBar();
            setFullScreen(true);
        } else {
            showActionBar();
            setFullScreen(false);
        }

        if (contextPopup != null && contextPopup.isShowing()) {
            contextPopup.dismiss();
        }

        final View rootView = getView();

        if (rootView != null && !DisplayUtils.isTablet()) {
            final View chartButtons = rootView.findViewById(R.id.chart_buttons);
            if (chartButtons != null) {
                chartButtons.setVisibility(isFullscreenChart ? View.GONE : View.VISIBLE);
            }
        }
        if (!DisplayUtils.isTablet()) {
            try {
                final TerminalHistory terminal =
                        Terminal.getInstance();

                if (isFullscreenChart) {
                    if (terminal != null && terminal.historyChartCursorMode() == 1) {
                        final View crossOff = getActivity().
                                findViewById(R.id.chart_button_cross_off);
                        showCrossOffButton(crossOff);
                    }
                } else {
                    View crossOff = getActivity().
                            findViewById(R.id.chart_button_cross_off);
                    crossOff.setVisibility(View.GONE);
                }
            } catch (final NullPointerException e) {
                // do nothing
            }
        }
    }

    /**
     * Runs only when the activity handles configuration changes itself; the layout mode is then
     * recomputed without rebuilding the view, the panels are hidden, and the object icon is
     * repositioned.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateLayoutMode();
        showPanels(false);
        updateCurrentObjectIcon();
    }

    /**
     * Invalidates the options menu first in every case, then updates the header from
     * chartWorkMode. If the terminal reports that account bases are not visible, everything is
     * hidden and the controls are disabled, whatever the mode. Mode 0 hides the header and
     * disables or hides the buttons, mode 3 shows the symbol header without progress, and mode 1
     * shows the header with the loading progress and text. Any other value changes nothing after
     * the color update.
     */
    private void updateChartInfo(final int chartWorkMode) {
        final Activity activity = getActivity();

        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        final View chartPage = getView();
        final Terminal terminal = Terminal.getInstance();
        
        if (chartPage == null || terminal == null) {
            return;
        }

        updateToolbarColors();

        final TextView info =
                (TextView) chartPage.findViewById(R.id.chart_info);
        final View progress =
                chartPage.findViewById(R.id.loading_progress);
        final TextView loadingText =
                (TextView) chartPage.findViewById(R.id.loading_text);
        final View orderButton =
                chartPage.findViewById(R.id.chart_button_order);
        final View chartButtons = chartPage.findViewById
                (R.id.chart_buttons);

        // The header, progress and loading text must all exist; otherwise only the menu and colors
        // are updated.
        if (info == null || progress == null || loadingText == null) {
            return;
        }

        if (!terminal.accountsIsBasesVisible()) {
            progress.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
            info.setVisibility(View.GONE);
            if (chartButtons != null && chartButtons.getVisibility() == View.VISIBLE) {
                if (isFullscreenChart) {
                    showPanels(false);
                } else {
                    setChartButtonsEnabled(false);
                }
            }
            setControlsEnabled(false);
            return;
        }

        switch (chartWorkMode) {
            case 0:
                progress.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
                if (chartButtons != null && chartButtons.getVisibility() == View.VISIBLE) {
                    if (isFullscreenChart) {
                        showPanels(false);
                    } else {
                        setChartButtonsEnabled(false);
                    }
                }
                break;
            case 3:
                info.setVisibility(View.VISIBLE);
                setChartButtonsEnabled(true);
                setControlsEnabled(true);
                final String symbol = terminal.getSelectedSymbol();
                if (symbol != null) {
                    // Header text is the symbol, a comma and space, then the formatted period of
                    // the selected index, drawn in the chart's text color.
                    final StringBuilder builder = new StringBuilder(symbol);
                    builder.append(", ");
                    ValueFormatter.appendPeriod(builder, terminal.
                            getSelectedIndex());
                    info.setText(builder.toString());
                    info.setTextColor(terminal.historyChartTextColor());
                } else {
                    info.setText("");
                }
                if (orderButton != null) {
                    // The order button is enabled only when trading is allowed and the selected
                    // symbol is tradable.
                    orderButton.setEnabled(terminal.tradeAllowed() && terminal.isSelectedTradable());
                }
                progress.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                break;
            case 1:
                // history is loading: show the progress
                loadingText.setTextColor(terminal.historyChartTextColor());
                info.setVisibility(View.VISIBLE);
                setChartButtonsEnabled(true);
                setControlsEnabled(true);
                final String currentSymbol = terminal.getSelectedSymbol();
                if (currentSymbol != null) {
                    final StringBuilder builder = new StringBuilder(currentSymbol);
                    builder.append(", ");
                    ValueFormatter.appendPeriod(builder, terminal.
                            getSelectedIndex());
                    info.setText(builder.toString());
                    info.setTextColor(terminal.historyChartTextColor());
                } else {
                    info.setText("");
                }
                if (orderButton != null) {
                    orderButton.setEnabled(terminal.tradeAllowed() && terminal.isSelectedTradable());
                }
                progress.setVisibility(View.VISIBLE);
                loadingText.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Event 3000: only redraws the chart.
     */
    private final TerminalEventListener chartRefreshListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int message, Object data) {
            if (chartSurface != null) {
                chartSurface.requestRender();
            }
        }
    };

    /**
     * Events 3001 and 32764: passes the event's first argument to updateChartInfo as the work
     * mode, rebuilds the options menu and redraws.
     */
    private final TerminalEventListener dataChangeListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int message, Object data) {
            updateChartInfo(event);
            refreshOptionsMenu();
            if (chartSurface != null) {
                chartSurface.requestRender();
            }
        }
    };

    /**
     * Event 10: reloads the symbol records so the symbol popup stays current.
     */
    private final TerminalEventListener tickListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int message, Object data) {
            if (symbolAdapter != null) {
                symbolAdapter.loadRecords();
            }
        }
    };

    /**
     * Event 32762: always rebuilds the surface, even when one already exists.
     */
    private final TerminalEventListener viewRefreshListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int message, Object data) {
            final View rootView = getView();
            if (rootView != null) {
                createChartSurface(rootView);
            }
        }
    };

    /**
     * Event 3002, also published by the object delete action: redraws, then updates the header
     * using the selected type as the work mode.
     */
    private TerminalEventListener historyListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int message, Object data) {
            if (chartSurface != null) {
                chartSurface.requestRender();
            }
            final TerminalHistory terminal =
                    Terminal.getInstance();
            if (terminal != null) {
                updateChartInfo(terminal.getSelectedType());
            }
        }
    };

    /**
     * Event 3003: shows a long toast on the UI thread with 512 formatted into the object_add_limit
     * string. A format error or a missing activity is swallowed.
     */
    private TerminalEventListener addLimitListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int message, Object data) {
            final Activity activity =
                    getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String msgTemplate;

                    try {
                        msgTemplate = String.format(activity.
                                getString(R.string.object_add_limit),
                                512);
                        if (msgTemplate == null) { return; }
                        final Toast toast =
                                Toast.makeText(getActivity(),
                                        msgTemplate,
                                        Toast.LENGTH_LONG);
                        if (toast != null) {
                            toast.show();
                        }
                    } catch(IllegalFormatException | NullPointerException ignored) {/*NOP*/}
                }
            });
        }
    };

    /**
     * clearActivityState, from BaseFragment, runs before the layout mode is applied. A surface is
     * created here only if none exists, and a failure is logged but not retried.
     */
    @Override
    public void onStart() {
        super.onStart();
        clearActivityState();
        updateLayoutMode();
        showPanels(false);

        if (chartSurface == null) {
            createChartSurface(getView());
            if (chartSurface == null) {
                Journal.add("ChartView", "create surface failed");
            }
        }

        updateCurrentObjectIcon();
    }

    /**
     * Without a terminal it returns before touching the action bar or the action mode. In full
     * screen the action bar is shown again for whatever replaces this screen, and any open object
     * action mode is finished.
     */
    @Override
    public void onStop() {
        super.onStop();

        final Terminal terminal = Terminal.getInstance();

        if (terminal == null) {
            return;
        }

        if (isFullscreenChart) {
            showActionBar();
        }

        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * The GL surface is resumed before its redraw request. The listeners are subscribed only when
     * a terminal exists, and each subscription here must be matched by an unsubscribe with the
     * same code and listener in onPause. dataChangeListener is registered under two codes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (chartSurface!= null) {
            chartSurface.onResume();
            chartSurface.requestRender();
        }
        if (symbolAdapter != null) {
            symbolAdapter.loadRecords();
        }

        final TerminalHistory terminal = Terminal.getInstance();

        if (terminal == null) {
            return;
        }

        updateChartInfo(terminal.getSelectedType());

        Publisher.subscribe((short) 3000,
                chartRefreshListener);
        Publisher.subscribe((short) 3001,
                dataChangeListener);
        Publisher.subscribe((short) 32764,
                dataChangeListener);
        Publisher.subscribe((short) 32762,
                viewRefreshListener);
        Publisher.subscribe((short) 3002,
                historyListener);
        //!Отлавливаю сигнал о превышении лимита графических объектов.
        Publisher.subscribe((short) 3003,
                addLimitListener);
        Publisher.subscribe((short) 10, tickListener);

        updateToolbarColors();
    }

    /**
     * The GL surface is paused first; without a terminal it returns before unsubscribing and
     * before restoring the bars. On phones the loading state is hidden, the action bar is shown,
     * and full screen is left, so other screens get the normal window.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (chartSurface != null) {
            chartSurface.onPause();
        }

        if (Terminal.getInstance() == null) {
            return;
        }

        Publisher.unsubscribe((short) 3000,
                chartRefreshListener);
        Publisher.unsubscribe((short) 3001,
                dataChangeListener);
        Publisher.unsubscribe((short) 32764,
                dataChangeListener);
        Publisher.unsubscribe((short) 32762,
                viewRefreshListener);
        Publisher.unsubscribe((short) 3002,
                historyListener);
        Publisher.unsubscribe((short) 3003,
                addLimitListener);
        Publisher.unsubscribe((short) 10, tickListener);

        if (!DisplayUtils.isTablet()) {
            hideLoading();
            showActionBar();
            setFullScreen(false);
        }
    }

    /**
     * Requires the activity to be a BaseActivity, because of the cast for mainToolbar. Both
     * layouts must contain chart_button_cross_off, since it is used without a null check. The
     * other views are optional and are wired only when present.
     */
    @Override
    public void onViewCreated(final View chartPage, final Bundle savedInstanceState) {
        super.onViewCreated(chartPage, savedInstanceState);

        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        symbolAdapter = new SelectedRecordAdapter(activity);
        final ListView toolbarMenu = (ListView) chartPage.
                findViewById(R.id.toolbar_list);
        mainToolbar = ((BaseActivity)activity).getContentView();

        if (toolbarMenu != null) {
            final ChartTypeAdapter listAdapter = new ChartTypeAdapter(getActivity());
            toolbarMenu.setAdapter(listAdapter);
            toolbarMenu.setOnItemClickListener(new ToolbarItemClickListener());
        }

        final ListView periodList = (ListView) chartPage.
                findViewById(R.id.period_list);

        if (periodList != null) {
            periodAdapter = new PeriodAdapter(getActivity());
            periodList.setAdapter(periodAdapter);
            periodList.setOnItemClickListener(new PeriodItemClickListener());
        }

        final View crossOff = chartPage.findViewById(R.id.chart_button_cross_off);
        crossOff.setOnClickListener(this);
        // The refresh and new order buttons are handled in onClick too.
        for (final int id : new int[] {R.id.chart_button_refresh, R.id.chart_button_order}) {
            final View button = chartPage.findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        // Builds the surface for this new view unless the existing one is already inside its
        // container.
        ensureChartSurface(chartPage);

        final View currentObject = chartPage.findViewById(R.id.icon_current_object);
        if (currentObject != null) {
            // Tapping the current-object icon returns to cursor mode 0 and hides the icon.
            currentObject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Terminal terminal =
                            Terminal.getInstance();
                    if (terminal != null) {
                        terminal.historyChartCursorMode(0);
                        view.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * The period list's items are Integers, unboxed into historyChartPeriod; the chart is redrawn
     * and the panels hidden after a choice.
     */
    private class PeriodItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (ChartsFragment.this.periodAdapter == null) {
                return;
            }

            final Integer periodMinutes =
                    (Integer) ChartsFragment.this.periodAdapter.getItem(position);

            final TerminalHistory terminal = Terminal.getInstance();

            if (terminal == null) {
                return;
            }

            terminal.historyChartPeriod(periodMinutes);
            if (chartSurface != null) {
                chartSurface.requestRender();
            }

            showPanels(false);
        }
    }

    /**
     * Adds the chart actions after the base items. Phones also get the cross, indicators and
     * period items; every device gets the symbol and new-order items. Items other than new order
     * are disabled while the selected type is 0, and new order is enabled only when trading is
     * allowed and the symbol is tradable.
     */
    @Override
    public void addMenuItems(final Menu menu, final MenuInflater menuInflater) {
        super.addMenuItems(menu, menuInflater);

        final Terminal terminal = Terminal.getInstance();
        int terminalType = 0;
        MenuItem item;

        if (terminal == null) {
            return;
        } else {
            terminalType = terminal.getSelectedType();
        }

        if (!DisplayUtils.isTablet()) {
            item = menu.add(0, R.id.menu_cross, 0, R.string.cross);
            item.setIcon(R.drawable.ic_chart_cross);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(terminalType != 0);
            item = menu.add(0, R.id.menu_indicators, 0, R.string.indicators);
            item.setIcon(R.drawable.ic_chart_indicator);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(terminalType != 0);
        }

        item = menu.add(0, R.id.chart_symbol, 0, R.string.symbol);
        item.setIcon(R.drawable.ic_change_symbol);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setEnabled(terminalType != 0);

        if (!DisplayUtils.isTablet()) {
            item = menu.add(0, R.id.chart_period, 0, R.string.menu_chart_period);
            item.setIcon(R.drawable.ic_chart_period);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setEnabled(terminalType != 0);
        }

        item = menu.add(0, R.id.menu_new_order, 0, R.string.new_order);
        item.setIcon(R.drawable.ic_actionbar_new_order);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setEnabled(terminal.tradeAllowed() && terminal.isSelectedTradable());
    }

    /**
     * Lets the host forward GL lifecycle calls outside the fragment's own onResume and onPause.
     */
    public void resumeChart() { 
        if (chartSurface != null) {
            chartSurface.onResume();
        }
    }

    public void pauseChart() {
        if (chartSurface != null) {
            chartSurface.onPause();
        }
    }

    /**
     * Shows the selected object's icon only in cursor mode 1000, at a top margin of 1 px and a
     * right margin of 63 dp plus 1 px. A failure inside the icon lookup or the cast is ignored,
     * and the icon is still shown. onDown in mode 1000 and a tap on the icon hide it again.
     */
    public void updateCurrentObjectIcon() {
        final View rootView = getView();
        final Terminal terminal = Terminal.getInstance();

        if (terminal == null || terminal.historyChartCursorMode() != 1000 ||
                rootView == null) {
            return;
        }

        final View currentObject = rootView.findViewById(R.id.icon_current_object);

        if (currentObject != null) {
            try {
                ((ImageView)currentObject).
                        setImageResource(ObjectInfo.getIconRes(terminal.objectSelected()));
            } catch (NullPointerException ignored) { /*NOP*/ }

            currentObject.setVisibility(View.VISIBLE);
            final RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) currentObject.getLayoutParams();
            lp.setMargins(0, 1, (int) (DisplayUtils.dpToPx(63) + 1), 0);
            currentObject.setLayoutParams(lp);
        }
    }

    /**
     * Touch pipeline of the surface. Up and cancel first stop the frame-by-frame move, except in
     * cursor mode 1. The pinch detector then gets the event in cursor mode 0, the gesture detector
     * next, and on up the terminal gets the pointer position last, so onSingleTapUp's
     * historyChartClick runs before historyChartPointerUp. The result tells the view whether the
     * event was consumed.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        int action;
        final TerminalHistory terminal = Terminal.getInstance();
        int chartMode = (terminal == null ? 0 : terminal.historyChartCursorMode());
        boolean otherListenerConsumed = false;

        // Masking with 0xFF drops the pointer index bits, so secondary pointer actions such as
        // ACTION_POINTER_UP never match the up case.
        switch(action = event.getAction() & 0xFF) {
        case MotionEvent.ACTION_CANCEL:
            // A cancelled touch drops the pending long press and then falls into the up handling
            // below.
            handler.removeCallbacks(gestureListener);
            // fall through
        case MotionEvent.ACTION_UP:
            if (chartSurface != null && terminal != null) {
                if (chartMode != 1) {
                    // остановка покадрового перемещения графика
                    terminal.historyChartStopMove();
                    chartSurface.requestRender();
                }
            }
        }

        // While a pinch is in progress the gesture detector never sees the events, so a pinch
        // cannot also scroll or tap the chart.
        if (chartMode == 0 && pinchDetector != null) {
            otherListenerConsumed = pinchDetector.onTouchEvent(event);
            if (pinchDetector.isInProgress()) {
                return otherListenerConsumed;
            }
        }

        if (gestureDetector != null) {
            try {
                // Any exception thrown inside the gesture detector or its listener is swallowed,
                // and the event is then reported with the value set before, the pinch result or
                // false.
                otherListenerConsumed = gestureDetector.onTouchEvent(event);
            } catch (Throwable e) { /* do nothing */}
        }

        if (terminal != null && action == MotionEvent.ACTION_UP) {
            terminal.historyChartPointerUp(event.getX(), event.getY());
        }

        return otherListenerConsumed;
    }
}
