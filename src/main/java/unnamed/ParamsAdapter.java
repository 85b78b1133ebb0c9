/*
 * Builds the editing list for one indicator's settings. It has three parts: a params section
 * driven by a ParamsProvider, a section of line rows each with a color and a width, and a footer
 * whose button opens the levels dialog. getItemViewType maps each list position to a row type.
 * getView inflates and fills that row and records its input view in items under the same position,
 * and saveValues later reads those recorded views back into the provider and the IndicatorInfo.
 * refreshValues, refreshLineViews and applyLine go the other way, pushing current data into the
 * recorded views, so saving and refreshing reach only rows that getView has already drawn.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldavo.anader.ui.BaseActivity;
import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.IndicatorInfo;
import com.raldavo.serformance.ui.common.BaseFragment;
import com.raldavo.serformance.ui.indicators.IndicatorLevelsFragment;
import com.raldavo.serformance.ui.indicators.view.ColorsPallet;
import com.raldavo.serformance.ui.indicators.view.LineStyleView;
import com.raldavo.serformance.ui.widgets.ColorPickerDialog;

import java.util.ArrayList;

/**
 * Adapter for the indicator parameter rows, line style rows and the levels button.
 */
public class ParamsAdapter extends BaseAdapter {
    /**
     * Pairs a stored apply code with the text shown for it; the apply spinners hold these, and
     * indexOfApply, findSelectedApply and saveValues match on value.
     */
    public static class SpinnerItem {
        public final int value;

        /**
         * Returns the label, so an adapter that renders its items through toString shows the text
         * rather than the object.
         */
        @Override
        public String toString() {
            return label;
        }

        public final String label;

        /**
         * Private, so entries are made only by buildApplyAdapter in this class.
         */
        private SpinnerItem(int value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    // Parameters provider.
    public interface ParamsProvider {
        /**
         * Provider positions count from 0 over the provider rows alone; getView, saveValues and
         * refreshValues pass the list row minus one, because row 0 is the params header. getType
         * picks the row kind: 1, 2 and 6 are number fields, 7 is a check box, 5 is a provider
         * spinner and 4 is the apply spinner.
         */
        int getCount();
        int getType(int position);
        void setValue(int position, Object value, IndicatorInfo info);
        /**
         * getExtraCount gives the number of line rows, and getGraphInfo and setGraphInfo address
         * those lines by an index counted from 0 inside the line section.
         */
        int getExtraCount(IndicatorInfo info);

        String getValueText(int position, IndicatorInfo info);
        int getFlag(int position, IndicatorInfo info);
        int getSelection(int position, IndicatorInfo info);
        /**
         * Only type 5 rows use getAdapter and getSelection, and the value from getSelection is
         * used directly as a spinner position.
         */
        MetaTraderSpinner.HintAdapter getAdapter(int position);
        int getTitle(int position);
        String getWidthLabel(Context context, int position);
        IndicatorInfo.GraphInfo getGraphInfo(int position, IndicatorInfo info);
        void setGraphInfo(int position, IndicatorInfo info, IndicatorInfo.GraphInfo data);
    }

    private final BaseFragment fragment;

    private final LayoutInflater inflater;
    private final IndicatorInfo info;
    private final ParamsProvider provider;
    private final ColorPickerDialog colorDialog;
    /**
     * One slot per list position, padded with nulls in getView. Each slot holds the input view
     * last bound for that row: an EditText, a CheckBox, a Spinner, the levels TextView, or an
     * array of the width Spinner and the LineStyleView.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Built once from info's flags; saveValues maps a type 4 spinner's selected id to an apply
     * value through it.
     */
    private final BaseAdapter applyAdapter;
    private final Context context;

    public ParamsAdapter(BaseFragment fragment, IndicatorInfo info, ParamsProvider provider) {
        // The context is the fragment's activity at construction, and openLevels later casts it to
        // BaseActivity.
        this.context = fragment.getActivity();

        this.fragment = fragment;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.info = info;
        this.provider = provider;
        colorDialog = new ColorPickerDialog();

        applyAdapter = buildApplyAdapter(context, info);
    }

    /**
     * Always holds the seven price choices with values 1 to 7. Values 8 and 9 are added only when
     * info allows calculating from the previous or the first indicator, so positions past 6 depend
     * on the flags: with only canCalculateFromBase set, value 9 sits at position 7.
     */
    public static MetaTraderSpinner.HintAdapter buildApplyAdapter(Context context, IndicatorInfo info) {
        MetaTraderSpinner.HintAdapter applyAdapter = new MetaTraderSpinner.HintAdapter<SpinnerItem>(context,
                R.layout.record_param_spinner, R.id.param_title);
        applyAdapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        applyAdapter.add(new SpinnerItem(1, context.getString(R.string.apply_close)));
        applyAdapter.add(new SpinnerItem(2, context.getString(R.string.apply_open)));
        applyAdapter.add(new SpinnerItem(3, context.getString(R.string.apply_high)));
        applyAdapter.add(new SpinnerItem(4, context.getString(R.string.apply_low)));
        applyAdapter.add(new SpinnerItem(5, context.getString(R.string.apply_median_price)));
        applyAdapter.add(new SpinnerItem(6, context.getString(R.string.apply_typical_price)));
        applyAdapter.add(new SpinnerItem(7, context.getString(R.string.apply_weighted_close)));
        if (info.canCalculateFromPrevious) {
            applyAdapter.add(new SpinnerItem(8, context.getString(R.string.apply_prev_indicator)));
        }
        if (info.canCalculateFromBase) {
            applyAdapter.add(new SpinnerItem(9, context.getString(R.string.apply_first_indicator)));
        }
        return applyAdapter;
    }

    /**
     * Two footer rows: the levels header and the levels button.
     */
    private int getFooterCount() {
        return 2;
    }

    /**
     * Worked example with 3 params and 2 lines: 4 + 3 + 2 = 9 rows. They are 0 params header, 1 to
     * 3 params, 4 styles header, 5 and 6 lines, 7 levels header and 8 levels button.
     */
    @Override
    public int getCount() {
        return getProviderRowCount() + getLevelRowCount() + getFooterCount();
    }

    /**
     * Rows have no item objects; their state lives in items, the provider and info.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The added 1 is the styles header above the line rows, so this section has at least one row
     * even when there are no lines.
     */
    private int getLevelRowCount() {
        return provider.getExtraCount(info) + 1;
    }

    /**
     * With no params the params header is dropped as well, and the styles header becomes row 0.
     */
    private int getProviderRowCount() {
        int count = provider.getCount();
        if (count > 0) {
            // First row are params.
            return count + 1;
        } else {
            return count;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Covers the types 0 to 8 that getItemViewType can return; a ListView needs every returned
        // type to be below this count.
        return 9;
    }

    /**
     * Walks the sections in order, subtracting each section's size from position. Headers return
     * 0, provider rows take the provider's type, line rows return 3 and the levels button returns
     * 8. With 3 params and 2 lines, row 5 becomes 4 after the header, then 1 after the params,
     * falls inside the line section and returns 3.
     */
    @Override
    public int getItemViewType(int position) {
        if (getProviderRowCount() > 0) {
            // First row are params.
            if (position == 0) {
                return 0;
            }
            position--;
            if (position < provider.getCount()) {
                return provider.getType(position);
            } else {
                position -= provider.getCount();
            }
        }

        if (getLevelRowCount() > 0) {
            // It is default header.
            if (position == 0) {
                return 0;
            }

            if (position < getLevelRowCount()) {
                return 3;
            }

            position -= getLevelRowCount();
        }

        if (position == 0) {
            return 0;
        }
        return 8;
    }

    /**
     * Only header rows (type 0) are disabled, so they can't be clicked or selected.
     */
    @Override
    public boolean isEnabled(int position) {
        int itemType = getItemViewType(position);
        return itemType != 0;
    }

    /**
     * Returns the position of the entry whose value equals info.apply, or -1 when none matches, as
     * with apply 8 on an adapter built without the previous-indicator choice.
     */
    public static int indexOfApply(BaseAdapter adapter, IndicatorInfo info) {
        for (int i = 0; i < adapter.getCount(); i++)
        {
            SpinnerItem item = (SpinnerItem)adapter.getItem(i);
            if (item.value == info.apply) {
                return i;
            }
        }
        //Fail
        return -1;
    }

    /**
     * Unlike indexOfApply, falls back to the first entry (value 1) and writes that value into
     * info.apply, so after the call info.apply names an entry of applyAdapter.
     */
    private SpinnerItem findSelectedApply() {
        for (int i = 0; i < applyAdapter.getCount(); i++)
        {
            SpinnerItem item = (SpinnerItem)applyAdapter.getItem(i);
            if (item.value == info.apply) {
                return item;
            }
        }
        SpinnerItem item = (SpinnerItem)applyAdapter.getItem(0);
        info.apply = item.value;
        return item;
    }

    /**
     * Each branch reuses convertView when one is given, fills it from the provider and info, and
     * records the row's input view in items at this position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        int type = getItemViewType(position);

        // Pads items with nulls so the items.set calls below have a slot for this position.
        while (items.size() <= position) {
            items.add(null);
        }

        if (type == 0) {
            if (convertView == null) {
                view = inflater.inflate(R.layout.control_list_title, parent, false);
                // The header background is set only on fresh inflation; recycled headers keep it
                // from before.
                view.setBackgroundColor(inflater.getContext().getResources().getColor(R.color.list_header));
            } else{
                view = convertView;
            }
            TextView tv = view.findViewById(R.id.title);
            if (tv != null)
            {
                Resources res = view.getResources();
                if (res != null) {
                    try {
                        // Picks the header text. The first row is the params header when params
                        // exist, and headers at or past the end of the line section read
                        // objects_level (row 7 in the 3-param, 2-line example). The remaining
                        // header reads styles.
                        int name = R.string.styles;
                        if (position == 0 && getProviderRowCount() > 0) {
                            name = R.string.params;
                        }
                        if (position >= (getProviderRowCount() + getLevelRowCount())) {
                            name = R.string.objects_level;
                        }

                        // A missing string resource leaves the title as it was.
                        tv.setText(res.getString(name).toUpperCase());
                    } catch (Resources.NotFoundException e) {
                    }
                }
            }
        } else if (type == 3) {
            if (convertView == null) {
                view = inflater.inflate(R.layout.param_line, parent, false);
            } else {
                view = convertView;
            }

            // Counts from 0 inside the line section: with 4 provider rows, row 5 gives 0.
            final int index = position - getProviderRowCount() - 1;
            final IndicatorInfo.GraphInfo data = provider.getGraphInfo(index, info);
            // Without graph info the row is returned unbound, and its slot in items is left as it
            // was.
            if (data == null) {
                return view;
            }

            final LineStyleView lv = view.findViewById(R.id.param_line);
            if (lv != null) {
                // Only the first color is shown. A click opens the color picker for this row.
                lv.setColor(data.colors[0]);
                lv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLineClick(position);
                    }
                });
            }

            final Spinner spinner = view.findViewById(R.id.param_value);
            if (spinner != null) {
                // A fresh width adapter on every bind. Widths 1 to 4 map to spinner positions 0 to
                // 3, hence width - 1 here and id + 1 in the listener.
                MetaTraderSpinner.HintAdapter widthAdapter = buildWidthAdapter(context);
                widthAdapter.setHint(provider.getWidthLabel(inflater.getContext(), index));
                spinner.setAdapter(widthAdapter);
                spinner.setSelection(data.width - 1);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int id, long paramLong) {
                        onWidthSelected(position, id + 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            items.set(position, spinner);
            // Line rows record both views as a pair. saveValues, refreshValues, refreshLineViews
            // and applyLine each unpack it after checking that element 0 is a Spinner and element
            // 1 a LineStyleView.
            Object[] spinnerAndLv = {spinner, lv};
            items.set(position, spinnerAndLv);
        } else {
            if (type == 1 || type == 2 || type == 6) {
                if (convertView == null) {
                    view = inflater.inflate(R.layout.param_text, parent, false);
                } else {
                    view = convertView;
                }
                final EditText edit = view.findViewById(R.id.param_value);
                if (edit != null) {
                    // Type 1 accepts unsigned integers, 2 signed integers and 6 decimals, matching
                    // how saveValues parses them: doubles for 6, ints for 1 and 2.
                    int inpType = InputType.TYPE_CLASS_NUMBER;
                    if (type == 2) {
                        inpType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
                    }
                    if (type == 6) {
                        inpType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
                    }
                    edit.setInputType(inpType);
                    // Row minus one, because row 0 is the params header.
                    edit.setText(provider.getValueText(position - 1, info));
                }
                TextView title = view.findViewById(R.id.param_title);
                if (title != null) {
                    title.setText(provider.getTitle(position - 1));
                    // Touching the title focuses the field and asks for the soft keyboard;
                    // returning false lets the touch go on to normal handling.
                    title.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (edit != null) {
                                edit.requestFocus();
                                InputMethodManager mgr = (InputMethodManager)edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (mgr != null) {
                                    mgr.showSoftInput(edit, 0);
                                }
                            }
                            return false;
                        }
                    });
                }

                // A recycled EditText may still be recorded under the row it showed before.
                // Clearing those slots stops saveValues from writing this row's text into that
                // older row as well.
                for (int j = 0; j < items.size(); j++) {
                    if (j != position && items.get(j) == edit) {
                        items.set(j, null);
                    }
                }
                items.set(position, edit);
            } else if (type == 7) {
                if (convertView == null) {
                    view = inflater.inflate(R.layout.param_check, parent, false);
                } else {
                    view = convertView;
                }
                final CheckBox box = view.findViewById(R.id.check);
                if (box != null) {
                    // Any nonzero flag shows as checked, and saveValues writes back 1 or 0.
                    box.setChecked(provider.getFlag(position - 1, info) != 0);
                }
                TextView title = view.findViewById(R.id.param_title);
                if (title != null) {
                    title.setText(provider.getTitle(position - 1));
                    // Clicking the title toggles the box; the new state is read back only when
                    // saveValues runs.
                    title.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (box != null) {
                                box.setChecked(!box.isChecked());
                            }
                        }
                    });
                }

                items.set(position, box);
            } else if (type == 5 || type == 4) {
                if (convertView == null) {
                    view = inflater.inflate(R.layout.param_spinner, parent, false);
                } else {
                    view = convertView;
                }
                Spinner spinner = view.findViewById(R.id.param_value);
                if (spinner != null) {
                    if (type == 5)
                    {
                        // Type 5 uses the provider's own adapter with the row title as its hint.
                        MetaTraderSpinner.HintAdapter a = provider.getAdapter(position - 1);
                        a.setHintResource(provider.getTitle(position - 1));
                        spinner.setAdapter(a);
                        spinner.setSelection(provider.getSelection(position - 1, info));
                    }
                    else
                    {
                        // Called first so that an apply value missing from the list is reset to
                        // the first entry. indexOfApply then finds a match on the new adapter,
                        // which is built from the same info.
                        SpinnerItem spSelected = findSelectedApply();

                        MetaTraderSpinner.HintAdapter a = buildApplyAdapter(context, info);
                        a.setHintResource(provider.getTitle(position - 1));
                        int idx = indexOfApply(a, info);

                        if (spSelected != null) {
                            spinner.setAdapter(a);
                            spinner.setSelection(idx);
                        }
                    }
                }
                items.set(position, spinner);
            } else if (type == 8) {
                if (convertView == null) {
                    view = inflater.inflate(R.layout.record_levels_button, parent, false);
                } else {
                    view = convertView;
                }
                // The button's hint lists every non-null level, formatted with formatDouble and
                // joined by commas.
                final TextView levels = view.findViewById(R.id.hint);
                if (levels != null && info.levels != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < info.levels.size(); i++) {
                        IndicatorInfo.LevelInfo level = info.levels.get(i);
                        if (level == null) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(ValueFormatter.formatDouble(level.level, 6, true));
                    }

                    levels.setText(sb.toString());
                }

                // A click anywhere on the row opens the levels dialog.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLevels();
                    }
                });

                items.set(position, levels);
            } else {
                // Unknown types return convertView unchanged, which is null when there is none to
                // recycle.
                view = convertView;
            }
        }

        return view;
    }

    /**
     * Reads values back from the views recorded in items. index advances only for rows that hold a
     * recorded view. Headers never store one, so they are skipped before the increment. Provider
     * rows are written at their row minus one, because row 0 is the params header.
     */
    public void saveValues() {
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            // n stays null for types that write their value elsewhere (4 and 3), so setValue is
            // skipped for them.
            Number n = null;
            int type = getItemViewType(i);
            Object o = items.get(i);
            // Rows never drawn have no recorded view and keep their stored values.
            if (o == null) {
                continue;
            }
            if (type == 6) {
                try {
                    if (!(o instanceof EditText)) {
                        // A slot holding the wrong kind of view ends the whole pass, leaving later
                        // rows unsaved; the other types below do the same.
                        return;
                    }
                    EditText text = (EditText) o;
                    // Unparseable text, an empty field included, saves as 0.
                    n = Double.parseDouble(text.getText().toString());
                } catch (NumberFormatException e) {
                    n = Double.valueOf(0.0);
                }
            } else if (type == 1 || type == 2) {
                try {
                    if (!(o instanceof EditText)) {
                        return;
                    }
                    EditText text = (EditText) o;
                    n = Integer.parseInt(text.getText().toString());
                } catch (NumberFormatException e) {
                    n = Integer.valueOf(0);
                }
            } else if (type == 7) {
                if (!(o instanceof CheckBox)) {
                    return;
                }
                n = ((CheckBox)o).isChecked() ? 1 : 0;
            } else if (type == 5) {
                if (!(o instanceof Spinner)) {
                    return;
                }
                Spinner sp = (Spinner)o;
                // The selected item id is handed to the provider as the chosen value.
                n = (int)sp.getSelectedItemId();
            } else if (type == 4) {
                if (!(o instanceof Spinner)) {
                    return;
                }
                Spinner sp = (Spinner)o;
                // The selected id is used as a position in applyAdapter, and info.apply takes that
                // entry's value directly instead of going through the provider.
                int pos = (int)sp.getSelectedItemId();
                SpinnerItem item = (SpinnerItem)applyAdapter.getItem(pos);
                info.apply = item.value;
            } else if (type == 3) {
                if (!(o instanceof Object[])) {
                    return;
                }
                Object[] spinnerAndLv = (Object[])o;
                if (!(spinnerAndLv[0] instanceof Spinner) || !(spinnerAndLv[1] instanceof LineStyleView)) {
                    return;
                }
                Spinner spinner = (Spinner)spinnerAndLv[0];
                LineStyleView lv = (LineStyleView)spinnerAndLv[1];
                // Turns the spinner position back into a width from 1 to 4.
                int lwIdx = 1 + (int)spinner.getSelectedItemId();
                // Same line index as in getView: the row minus the provider rows minus the styles
                // header.
                int index1 = i - 1 - getProviderRowCount();
                IndicatorInfo.GraphInfo data = provider.getGraphInfo(index1, info);
                if (data != null) {
                    data.width = lwIdx;
                    data.colors[0] = lv.getColor();
                    provider.setGraphInfo(index1, info, data);
                }
            }

            if (n != null) {
                // Provider rows are written at the row minus one, the same mapping getView reads
                // them with.
                provider.setValue(i - 1, n, info);
            }

            if (type != 0) {
                index++;
            }
        }
    }

    private void onLineClick(int position) {
        // Opens the picker with the line's current width, so choosing a color leaves the width as
        // it is.
        int index = position - 1 - getProviderRowCount();

        IndicatorInfo.GraphInfo info = provider.getGraphInfo(index, this.info);

        if (info != null) {
            showColorPicker(position, info.width, info.colors[0]);
        }
    }

    private void onWidthSelected(int position, int selected) {
        // Keeps the line's current color and applies only the new width.
        int index = position - 1 - getProviderRowCount();

        IndicatorInfo.GraphInfo info = provider.getGraphInfo(index, this.info);

        // Selecting the width already held changes nothing. applyLine's own setSelection reports
        // the selection again, so applying it once more would never end.
        if (info.width == selected) {
            return;
        }
        applyLine(position, selected, info.colors[0]);
    }

    /**
     * A single dialog instance serves every line row. The listener applies the chosen color with
     * the width passed in and then closes the dialog.
     */
    public void showColorPicker(final int position, final int width, final int color) {
        colorDialog.setColor(color);
        colorDialog.show(fragment.getFragmentManager(), "");
        colorDialog.setOnColorSelectedListener(new ColorsPallet.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int selected) {
                applyLine(position, width, selected);
                colorDialog.dismiss();
            }
        });
    }

    /**
     * Works the reverse way to saveValues: reads current values from the provider and info and
     * pushes them into each recorded view. It ends early on a mismatched slot, as saveValues does.
     * Type 4 selects by indexOfApply against the spinner's own adapter, and type 8 joins the raw
     * level numbers rather than formatDouble output.
     */
    public void refreshValues() {
        for (int i = 0; i < items.size(); i++) {
            int type = getItemViewType(i);
            Object o = items.get(i);
            if (o == null) {
                continue;
            }
            if (type == 6) {
                if (!(o instanceof EditText)) {
                    return;
                }
                EditText text = (EditText) o;
                text.setText(provider.getValueText(i - 1, info));
            } else if (type == 1 || type == 2) {
                if (!(o instanceof EditText)) {
                    return;
                }
                EditText text = (EditText) o;
                text.setText(provider.getValueText(i - 1, info));
            } else if (type == 7) {
                if (!(o instanceof CheckBox)) {
                    return;
                }
                CheckBox box = (CheckBox) o;
                box.setChecked(provider.getFlag(i - 1, info) == 0 ? false : true);
            } else if (type == 5) {
                if (!(o instanceof Spinner)) {
                    return;
                }
                Spinner sp = (Spinner) o;
                sp.setSelection(provider.getSelection(i - 1, info));
            } else if (type == 4) {
                if (!(o instanceof Spinner)) {
                    return;
                }
                Spinner sp = (Spinner) o;
                sp.setSelection(indexOfApply((BaseAdapter)sp.getAdapter(), info));
            } else if (type == 3) {
                if (!(o instanceof Object[])) {
                    return;
                }
                Object[] spinnerAndLv = (Object[]) o;
                if (!(spinnerAndLv[0] instanceof Spinner) || !(spinnerAndLv[1] instanceof LineStyleView)) {
                    return;
                }
                Spinner spinner = (Spinner) spinnerAndLv[0];
                LineStyleView lv = (LineStyleView) spinnerAndLv[1];
                int index1 = i - 1 - getProviderRowCount();
                IndicatorInfo.GraphInfo data = provider.getGraphInfo(index1, info);
                if (data != null) {
                    spinner.setSelection(data.width - 1);
                    lv.setColor(data.colors[0]);
                }
            } else if (type == 8) {
                if (!(o instanceof TextView)) {
                    // Here a mismatched slot is skipped and the loop goes on.
                    continue;
                }
                final TextView levels = (TextView)o;
                if (info.levels != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < info.levels.size(); j++) {
                        // The local name info shadows the field inside this loop, hence this.info
                        // on the right.
                        IndicatorInfo.LevelInfo info = this.info.levels.get(j);
                        if (info == null) {
                            continue;
                        }
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(info.level);
                    }

                    levels.setText(sb.toString());
                }
            }
        }
    }

    /**
     * Does nothing without a context; otherwise the context is cast to BaseActivity. After opening
     * the levels dialog with the fragment's arguments, it passes info to the levels fragment when
     * getFragment returns one.
     */
    public void openLevels() {
        if (context == null) {
            return;
        }
        BaseActivity activity = (BaseActivity)context;
        activity.openDialog(MainScreen.INDICATOR_LEVELS, (fragment != null ? fragment.getArguments() : null));
        IndicatorLevelsFragment levels = (IndicatorLevelsFragment)MainScreen.INDICATOR_LEVELS.getFragment(false);
        if (levels != null) {
            levels.setIndicatorInfo(info);
        }
    }

    /**
     * Repeats the line branch of refreshValues alone, for when only line widths or colors have
     * changed.
     */
    public void refreshLineViews() {
        for (int i = 0; i < items.size(); i++) {
            int type = getItemViewType(i);
            Object o = items.get(i);
            if (o == null) {
                continue;
            }

            if (type == 3) {
                if (!(o instanceof Object[])) {
                    return;
                }
                Object[] spinnerAndLv = (Object[]) o;
                if (!(spinnerAndLv[0] instanceof Spinner) || !(spinnerAndLv[1] instanceof LineStyleView)) {
                    return;
                }
                Spinner spinner = (Spinner) spinnerAndLv[0];
                LineStyleView lv = (LineStyleView) spinnerAndLv[1];
                int index1 = i - 1 - getProviderRowCount();
                IndicatorInfo.GraphInfo data = provider.getGraphInfo(index1, info);
                if (data != null) {
                    spinner.setSelection(data.width - 1);
                    lv.setColor(data.colors[0]);
                }
            }
        }
    }

    /**
     * Position 0 is always a header, so it is ignored. Width and color go into the graph info and
     * back through the provider before any view is touched, so the data changes even when the row
     * has no recorded pair. Then this row's views are updated, every recorded line row is
     * refreshed and the list is invalidated so its rows are bound again.
     */
    public void applyLine(int position, int width, int color) {
        if (position == 0) {
            return;
        }

        Object o = items.get(position);
        // Same line index as getView, e.g. row 6 with 4 provider rows gives 1.
        int index = position - (1 + getProviderRowCount());

        IndicatorInfo.GraphInfo data = provider.getGraphInfo(index, info);
        data.width = width;
        data.colors[0] = color;
        provider.setGraphInfo(index, info, data);

        if (!(o instanceof Object[])) {
            return;
        }
        Object[] spinnerAndLv = (Object[]) o;
        if (spinnerAndLv.length != 2 || !(spinnerAndLv[0] instanceof Spinner) || !(spinnerAndLv[1] instanceof LineStyleView)) {
            return;
        }
        Spinner spinner = (Spinner) spinnerAndLv[0];
        LineStyleView lv = (LineStyleView) spinnerAndLv[1];

        spinner.setSelection(width - 1);
        lv.setColor(color);

        refreshLineViews();
        notifyDataSetInvalidated();
    }

    /**
     * Four entries for widths of 1 to 4 pixels; position p stands for width p + 1 in getView,
     * saveValues and applyLine.
     */
    public static MetaTraderSpinner.HintAdapter buildWidthAdapter(Context context) {
        MetaTraderSpinner.HintAdapter spinnerAdapter = new MetaTraderSpinner.HintAdapter<String>(context, R.layout.record_param_spinner, R.id.param_title);
        spinnerAdapter.setDropDownViewResource(R.layout.record_param_spinner_dropdown);
        spinnerAdapter.add(context.getString(R.string.pixel_1));
        spinnerAdapter.add(context.getString(R.string.pixel_2));
        spinnerAdapter.add(context.getString(R.string.pixel_3));
        spinnerAdapter.add(context.getString(R.string.pixel_4));
        return spinnerAdapter;
    }
}
