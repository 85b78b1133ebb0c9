/*
 * Lets the user resize the top content view (wide_top) by dragging a handle, or toggle it by
 * tapping, between its saved expanded height and a collapsed height that leaves a fixed margin of
 * the root view. On touch down the chart fragment is paused and held at its measured height; on
 * release it is resumed, set back to fill its parent, and a terminal event is published. Down
 * records the press time and drag offset, move sets a clamped height, and up or cancel either
 * treats the gesture as a click or works out the collapsed state from the final height. The
 * methods share the collapsed flag, expandedHeight, dragOffset and lastDownTime.
 */
package unnamed;

import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.charts.ChartsFragment;

import java.util.Calendar;

public class BottomPanelController implements View.OnTouchListener, View.OnClickListener {

  /**
   * Root height minus this margin is the collapsed height; at density 2.0 it is 72 px.
   */
  private static final int collapsedMarginPx = (int) (36 * DisplayUtils.getDensity());

  private long lastDownTime;

  private boolean collapsed = false;
  private int expandedHeight;
  private float dragOffset;

  private final View rootView;

  public BottomPanelController(final View rootView) {
    this.rootView = rootView;
  }

  /**
   * Pauses the chart and sets its frame's layout height to its current measured pixels, creating
   * params if the frame has none; it does nothing if the chart is not added or has no view.
   */
  private void wrapChartHeight() {
    ChartsFragment chart = (ChartsFragment) MainScreen.CHART.getFragment(false);
    if (chart != null && chart.isAdded()) {
      chart.pauseChart();

      final View chartParentFrame = chart.getView();
      if (chartParentFrame == null) {
        return;
      }
      ViewGroup.LayoutParams params = chartParentFrame.getLayoutParams();
      if (params == null) {
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, chartParentFrame.getMeasuredHeight());
      } else {
        params.height = chartParentFrame.getMeasuredHeight();
      }
      chartParentFrame.setLayoutParams(params);
    }
  }

  /**
   * Reverses wrapChartHeight: resumes the chart, sets its frame height to MATCH_PARENT and
   * publishes 3002 when a terminal instance exists.
   */
  public void fillChartHeight() {
    ChartsFragment chart = (ChartsFragment) MainScreen.CHART.getFragment(false);
    if (chart != null && chart.isAdded()) {
      chart.resumeChart();

      final View chartParentFrame = chart.getView();
      if (chartParentFrame == null) {
        return;
      }
      ViewGroup.LayoutParams params = chartParentFrame.getLayoutParams();
      if (params == null) {
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      } else {
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
      }
      chartParentFrame.setLayoutParams(params);

      TerminalPublisher terminal = Terminal.getInstance();
      if (terminal != null) {
        terminal.publish(3002);
      }
    }
  }

  @Override
  public void onClick(final View v) {
    final View wideTopContent = rootView.findViewById(R.id.wide_top);
    ViewGroup.LayoutParams contentParams = wideTopContent.getLayoutParams();
    if (collapsed) {
      contentParams.height = expandedHeight;
    } else {
      // The current height is saved before collapsing so the next click can restore it.
      expandedHeight = wideTopContent.getMeasuredHeight();
      // Example: a 1000 px root with a 72 px margin gives a collapsed height of 928 px.
      contentParams.height = rootView.getMeasuredHeight() - collapsedMarginPx;
    }
    wideTopContent.setLayoutParams(contentParams);
    collapsed = !collapsed;
    final int iconResourceId = collapsed ? R.drawable.ic_bottom_expand : R.drawable.ic_bottom_hide;
    ((ImageView) rootView.findViewById(R.id.bottom_hide_icon)).setImageResource(iconResourceId);
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    if (event == null || rootView == null) {
      return false;
    }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (v != null && v.isClickable()) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection ConstantConditions
            v.setBackground(null);
          } else {
            //noinspection deprecation
            v.setBackgroundDrawable(null);
          }
        }
        fillChartHeight();
        // Only an ACTION_UP within 200 ms of the last ACTION_DOWN counts as a click; ACTION_CANCEL
        // never does.
        boolean isClickEvent = event.getActionMasked() == MotionEvent.ACTION_UP
            && Calendar.getInstance().getTimeInMillis() - lastDownTime <= 200;
        if (isClickEvent && v != null && v.isClickable()) {
          // performClick goes to the view's click listener, which toggles through onClick when
          // that listener is this controller.
          v.performClick();
        } else {
          final View wideTopContent = rootView.findViewById(R.id.wide_top);
          ViewGroup.LayoutParams contentParams = wideTopContent.getLayoutParams();
          ImageView hideView = rootView.findViewById(R.id.bottom_hide_icon);
          int collapsedHeight = rootView.getMeasuredHeight() - collapsedMarginPx;
          // After a drag, a height at or past the collapsed height marks the panel collapsed; any
          // smaller height clears a collapsed flag.
          if (collapsedHeight <= contentParams.height) {
            collapsed = true;
            hideView.setImageResource(R.drawable.ic_bottom_expand);
          } else if (collapsed) {
            collapsed = false;
            hideView.setImageResource(R.drawable.ic_bottom_hide);
          }
        }
        return true;
      case MotionEvent.ACTION_DOWN:
        if (v != null && v.isClickable()) {
          v.setBackgroundResource(R.color.drawer_background_other);
        }
        wrapChartHeight();
        lastDownTime = Calendar.getInstance().getTimeInMillis();

        final View wideTopContent = rootView.findViewById(R.id.wide_top);
        final ViewGroup.LayoutParams contentParams = wideTopContent.getLayoutParams();
        if (!collapsed) {
          // While expanded, the height before the drag is kept as the height a later expand click
          // restores.
          expandedHeight = wideTopContent.getMeasuredHeight();
        }
        // Example: rawY 500 and height 300 give an offset of 200, so a move to rawY 550 sets the
        // height to 350.
        dragOffset = event.getRawY() - contentParams.height;
        return true;
      case MotionEvent.ACTION_MOVE:
        final View wideTopView = rootView.findViewById(R.id.wide_top);
        final ViewGroup.LayoutParams layoutParams = wideTopView.getLayoutParams();
        if (layoutParams == null) {
          return true;
        }
        float newHeight = event.getRawY() - dragOffset;
        final float maxHeight = rootView.getMeasuredHeight() - collapsedMarginPx;
        // The height is clamped from 0 up to the collapsed height, so the drag cannot go past the
        // root margin.
        newHeight = (int) Math.min(Math.max(newHeight, 0f), maxHeight);
        layoutParams.height = (int) newHeight;
        rootView.findViewById(R.id.wide_top).setLayoutParams(layoutParams);
        return true;
    }

    // Other actions, such as extra pointers, are not consumed.
    return false;
  }
}
