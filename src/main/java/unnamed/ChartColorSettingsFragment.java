/*
 * Lists the chart colours for editing and applies each change to the chart at once. onViewCreated
 * fetches the current colours from the terminal into the colors field, which ColorsAdapter and
 * both click listeners share. Row 0 shows the scheme name and opens a single-choice dialog; every
 * other row maps to a colour through index = row - 1, used by TITLES, getColor and setColor alike.
 * A scheme pick asks the terminal for that scheme and reloads its default colours. A colour pick
 * edits colors in place and sends the whole set back. Both paths end in applied().
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.types.ChartColorInfo;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.serformance.ui.indicators.view.ColorsPallet;
import com.raldavo.serformance.ui.widgets.ColorPickerDialog;

/**
 * Settings > Charts > colours: row 0 picks one of the terminal's colour schemes, the other rows
 * change one colour of the chart each. Every change is applied to the chart at once.
 */
public class ChartColorSettingsFragment
  extends BaseDialogFragment
  implements AdapterView.OnItemClickListener, View.OnClickListener
{
  /**
   * The order must match the getColor and setColor cases: TITLES[i] titles row i + 1, whose colour
   * is case i. For example, row 9 gives index 8, which is bid, titled chart_color_bid.
   */
  private static final int[] TITLES = { R.string.chart_color_foreground, R.string.chart_color_grid,
    R.string.chart_color_bar_up, R.string.chart_color_bar_down, R.string.chart_color_bull_candle,
    R.string.chart_color_bear_candle, R.string.chart_color_line, R.string.chart_color_volumes,
    R.string.chart_color_bid, R.string.chart_color_ask, R.string.chart_color_stop_level,
    R.string.chart_color_trade_levels };

  /**
   * Stays null when there is no terminal. The list is then empty and onItemClick returns at once.
   */
  private ChartColorInfo colors;
  private ColorsAdapter adapter;
  /**
   * One picker serves every colour row; each click resets its colour and its listener.
   */
  private final ColorPickerDialog colorDialog = new ColorPickerDialog();

  /**
   * Index 11, and any index above 10, falls to the default branch, tradeLevels, so the default
   * doubles as the last row's case.
   */
  private static int getColor(ChartColorInfo info, int index)
  {
    switch (index)
    {
    case 0: return info.foreground;
    case 1: return info.grid;
    case 2: return info.chartUp;
    case 3: return info.chartDown;
    case 4: return info.bullCandle;
    case 5: return info.bearCandle;
    case 6: return info.chartLine;
    case 7: return info.volume;
    case 8: return info.bid;
    case 9: return info.ask;
    case 10: return info.stopLevel;
    default: return info.tradeLevels;
    }
  }

  /**
   * Keep these cases in step with getColor and TITLES, or a row would show one colour and write
   * another.
   */
  private static void setColor(ChartColorInfo info, int index, int color)
  {
    switch (index)
    {
    case 0: info.foreground = color; break;
    case 1: info.grid = color; break;
    case 2: info.chartUp = color; break;
    case 3: info.chartDown = color; break;
    case 4: info.bullCandle = color; break;
    case 5: info.bearCandle = color; break;
    case 6: info.chartLine = color; break;
    case 7: info.volume = color; break;
    case 8: info.bid = color; break;
    case 9: info.ask = color; break;
    case 10: info.stopLevel = color; break;
    default: info.tradeLevels = color; break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_chart_colors, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    final TerminalHistory history = Terminal.getInstance();
    if (history != null) colors = history.historyChartGetCurrentColors();

    adapter = new ColorsAdapter(getActivity());
    final ListView lv = view.findViewById(R.id.colors_list);
    if (lv != null)
    {
      lv.setAdapter(adapter);
      lv.setOnItemClickListener(this);
    }

    // As in the settings, the OK button appears only when the fragment is shown as a dialog.
    final View button = view.findViewById(R.id.button_ok);
    button.setVisibility(getDialog() == null? View.GONE: View.VISIBLE);
    button.setOnClickListener(this);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    setTitleResource(R.string.chart_color_settings);
  }

  @Override
  protected void onDismissRequested()
  {
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.button_ok) dismiss();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    if (colors == null) return;

    if (position == 0)
    {
      final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.chart_color_scheme);
      // colors.type preselects the current scheme. The chosen item's index is passed on as the
      // scheme number.
      builder.setSingleChoiceItems(R.array.chart_color_schemes, colors.type, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int item)
        {
          dialog.dismiss();
          final TerminalHistory history = Terminal.getInstance();
          if (history == null) return;
          // The scheme is set first, then colors is replaced by its defaults, so the rows show the
          // new scheme rather than earlier per-colour edits.
          history.historyChartColorScheme(item);
          colors = history.historyChartGetDefaultColors(item);
          applied();
        }
      });
      builder.setNegativeButton(R.string.cancel, null);
      builder.create().show();
      return;
    }

    // Row 1 gives index 0 (foreground); row 12 gives index 11 (trade levels).
    final int index = position - 1;
    // The colour is set before show so the picker opens on the row's current colour.
    colorDialog.setColor(getColor(colors, index));
    colorDialog.show(getFragmentManager(), "");
    // The listener is replaced on every click, so it captures this row's index only.
    colorDialog.setOnColorSelectedListener(new ColorsPallet.OnColorSelectedListener()
    {
      @Override
      public void onColorSelected(int selected)
      {
        colorDialog.dismiss();
        final TerminalHistory history = Terminal.getInstance();
        // Checked again because the pick arrives later, after the dialog has been shown.
        if (history == null || colors == null) return;
        // The shared object is changed in place, so the adapter sees the new colour when applied()
        // redraws the rows.
        setColor(colors, index, selected);
        history.historyChartColorScheme(colors);
        applied();
      }
    });
  }

  /**
   * Redraws the rows and the chart (event 3002, as the other chart settings).
   */
  private void applied()
  {
    if (adapter != null) adapter.notifyDataSetChanged();
    Publisher.publish(3002);
  }

  private class ColorsAdapter extends BaseAdapter
  {
    private final LayoutInflater inflater;

    ColorsAdapter(Context context)
    {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
      // 12 colour rows plus the scheme row give 13. Returning 0 while colors is null keeps getView
      // from reading it.
      return colors == null? 0: TITLES.length + 1;
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // A recycled view may come from the other kind of row, so both branches set the visibility
      // of hint and color again.
      final View view = convertView != null? convertView: inflater.inflate(R.layout.record_chart_color, parent, false);
      final TextView title = view.findViewById(R.id.title);
      final TextView hint = view.findViewById(R.id.hint);
      final View color = view.findViewById(R.id.color);

      if (position == 0)
      {
        title.setText(R.string.chart_color_scheme);
        final String[] names = view.getResources().getStringArray(R.array.chart_color_schemes);
        // A scheme number outside the array shows an empty hint instead of throwing.
        hint.setText(colors.type >= 0 && colors.type < names.length? names[colors.type]: "");
        hint.setVisibility(View.VISIBLE);
        color.setVisibility(View.GONE);
      }
      else
      {
        title.setText(TITLES[position - 1]);
        hint.setVisibility(View.GONE);
        color.setVisibility(View.VISIBLE);
        color.setBackgroundColor(getColor(colors, position - 1));
      }
      return view;
    }
  }
}
