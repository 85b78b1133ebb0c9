/*
 * Edits the horizontal levels of one indicator held in an IndicatorInfo, with one editable row per
 * level (value, name and, in selection mode, a checkbox) followed by a single line row whose color
 * and width apply to every level at once. rebuildLevels clears the container and builds all rows
 * again from indicatorInfo.levels, and it is called after each change to that list: add, delete,
 * select, mode switch and reset. setIndicatorInfo has to be called before onStart, which otherwise
 * navigates back. The shared style lives in levelColor, levelWidth and levelStyle, and
 * onFragmentShown copies those three into every level.
 */
package com.raldavo.serformance.ui.indicators;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;

import com.raldavo.anader.ui.MetaTraderSpinner;
import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.TerminalHistory;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.ValueFormatter;
import com.raldavo.serformance.types.IndicatorInfo;
import com.raldavo.serformance.ui.common.BaseListFragment;
import com.raldavo.serformance.ui.indicators.view.ColorsPallet;
import com.raldavo.serformance.ui.indicators.view.LineStyleView;
import com.raldavo.serformance.ui.widgets.ColorPickerDialog;

import unnamed.ParamsAdapter;

public class IndicatorLevelsFragment extends BaseListFragment implements View.OnClickListener {

    /**
     * One dialog instance serves every color click; each click installs a new selection listener
     * on it, replacing the previous one.
     */
    private final ColorPickerDialog colorDialog = new ColorPickerDialog();

    private ViewGroup levelsContainer;
    private IndicatorInfo indicatorInfo;
    /**
     * Shared line style used until createParamLine copies it from the first non-null level; new
     * levels from the add menu take levelColor and levelWidth.
     */
    private int levelColor = 0xFFC0C0C0;
    /**
     * Width is 1-based, while the width spinner is 0-based, so position = levelWidth - 1.
     */
    private int levelWidth = 1;
    private int levelStyle = 1;

    // ------------------------------------------------------------------------

    public IndicatorLevelsFragment() {
        super(2);
    }

    /**
     * Builds the trailing row that edits color and width for all levels together. It returns null
     * when there is no inflater or no indicator, and rebuildLevels then adds nothing. If the row
     * lacks its line or spinner view, it returns the row without wiring.
     */
    private View createParamLine(ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null || indicatorInfo == null) {
            return null;
        }

        final View item = inflater.inflate(R.layout.param_line, container, false);

        final LineStyleView lineView = item.findViewById(R.id.param_line);
        final MetaTraderSpinner widthSpinner = item.findViewById(R.id.param_value);
        if (lineView == null || widthSpinner == null) {
            return item;
        }

        // Seeds the shared style from the first non-null level so the row shows the current look;
        // for levels [null, {color red, width 3}], the row shows red at width 3.
        if (indicatorInfo.levels != null) {
            for (int i = 0; i < indicatorInfo.levels.size(); i ++) {
                IndicatorInfo.LevelInfo levelInfo = indicatorInfo.levels.get(i);
                if (levelInfo != null) {
                    levelColor = levelInfo.color;
                    levelWidth = levelInfo.width;
                    levelStyle = levelInfo.style;
                    break;
                }
            }
        }

        lineView.setColor(levelColor);
        lineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorDialog.setColor(levelColor);
                colorDialog.show(getFragmentManager(), "");

                // On a pick, writes the color into every non-null level, then updates the field
                // and the swatch. The dialog is dismissed only when indicatorInfo and its list
                // exist.
                colorDialog.setOnColorSelectedListener(new ColorsPallet.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        if (indicatorInfo != null && indicatorInfo.levels != null) {
                            for (int i = 0; i < indicatorInfo.levels.size(); i++) {
                                IndicatorInfo.LevelInfo levelInfo = indicatorInfo.levels.get(i);
                                if (levelInfo != null) {
                                    levelInfo.color = color;
                                }
                            }
                            levelColor = color;
                            lineView.setColor(color);
                            colorDialog.dismiss();
                        }
                    }
                });
            }
        });

        // The adapter's item count is the upper bound for a valid width.
        MetaTraderSpinner.HintAdapter paramAdapter = ParamsAdapter.buildWidthAdapter(getActivity());
        paramAdapter.setHintResource(R.string.style);
        widthSpinner.setAdapter(paramAdapter);

        // Resets any stored width outside 1..count to 1, for example 0 or count + 1. levelWidth
        // was copied before this step, so the check below skips the selection when it is out of
        // range.
        if (indicatorInfo.levels != null) {
            for (int i = 0; i < indicatorInfo.levels.size(); i ++) {
                IndicatorInfo.LevelInfo levelInfo = indicatorInfo.levels.get(i);
                if (levelInfo != null && (
                        levelInfo.width < 1 || levelInfo.width > paramAdapter.getCount())) {
                    levelInfo.width = 1;
                }
            }
        }

        // Select the current line width
        if (levelWidth > 0 && levelWidth - 1 < widthSpinner.getAdapter().getCount()) {
            // For example, width 3 selects position 2.
            widthSpinner.setSelection(levelWidth - 1);
        }

        // Choosing position p sets every level and the shared field to width p + 1.
        widthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (indicatorInfo.levels != null) {
                    for (int i = 0; i < indicatorInfo.levels.size(); i++) {
                        IndicatorInfo.LevelInfo levelInfo = indicatorInfo.levels.get(i);
                        if (levelInfo != null) {
                            levelInfo.width = position + 1;
                        }
                    }
                }
                levelWidth = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, all levels fall back to width 1.
                if (indicatorInfo.levels != null) {
                    for (int i = 0; i < indicatorInfo.levels.size(); i++) {
                        IndicatorInfo.LevelInfo levelInfo = indicatorInfo.levels.get(i);
                        if (levelInfo != null) {
                            levelInfo.width = 1;
                        }
                    }
                }
                levelWidth = 1;
            }
        });

        return item;
    }

    /**
     * Row positions double as selection IDs, since checkboxes use (long) i. Rebuilding after every
     * list change keeps those IDs aligned with the current indexes. Level rows come first, then
     * the shared line row, all full width.
     */
    private void rebuildLevels() {
        if (levelsContainer == null || indicatorInfo == null) {
            return;
        }

        // Dropping the old rows also drops their listeners, which captured the old level indexes.
        levelsContainer.removeAllViews();

        int count = 0;
        if (indicatorInfo != null && indicatorInfo.levels != null) {
            count = indicatorInfo.levels.size();
        }

        for (int i = 0; i < count; i ++) {
            View v = createLevelView(i, levelsContainer);
            if (v != null) {
                levelsContainer.addView(v, new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        View v = createParamLine(levelsContainer);
        if (v != null) {
            levelsContainer.addView(v, new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Overwrites each level's own width, color and style with the shared values. Nothing in this
     * screen changes levelStyle, so style stays at what createParamLine copied, or at 1.
     */
    @Override
    public void onFragmentShown() {
        if (indicatorInfo != null && indicatorInfo.levels != null) {
            for (int i = 0; i < indicatorInfo.levels.size(); i++) {
                IndicatorInfo.LevelInfo levelInfo = indicatorInfo.levels.get(i);
                if (levelInfo != null) {
                    levelInfo.width = levelWidth;
                    levelInfo.color = levelColor;
                    levelInfo.style = levelStyle;
                }
            }
        }
    }

    @Override
    public void addMenuItems(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(0, R.id.menu_add_level, 0, R.string.menu_add);
        if (item == null) {
            return;
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_menu_add);
        // Adding is disabled once there are 32 levels, or when there is no indicator.
        item.setEnabled(indicatorInfo != null && indicatorInfo.levels.size() < 32);
        super.addMenuItems(menu, inflater);
    }

    @Override
    protected void deleteSelectedItems() {
        if (indicatorInfo == null) {
            return;
        }
        // Walks from the end so a removal doesn't shift indexes still to be checked. With {1, 3}
        // selected among 5 levels, index 3 is removed first, then index 1.
        for (int i = indicatorInfo.levels.size() - 1; i >= 0; i--) {
            if (selectedIds.contains((long) i)) {
                indicatorInfo.levels.remove(i);
            }
        }
        // IDs are positions, so they are meaningless after removal and are cleared.
        selectedIds.clear();
        rebuildLevels();
    }

    @Override
    protected boolean areAllItemsSelected() {
        int levelsCount = 0;
        if (indicatorInfo != null && indicatorInfo.levels != null) {
            levelsCount = indicatorInfo.levels.size();
        }
        // Compares counts only; with zero levels and nothing selected, this returns true.
        return levelsCount == selectedIds.size();
    }

    @Override
    protected void selectAllItems() {
        if (selectedIds == null) {
            return;
        }
        // Acts as a toggle: a full selection is cleared, otherwise every index is selected.
        if (areAllItemsSelected()) {
            selectedIds.clear();
        } else {
            for (int i = indicatorInfo.levels.size() - 1; i >= 0; i--) {
                selectedIds.add((long) i);
            }
        }
        rebuildLevels();
    }

    @Override
    protected boolean setSelectionMode(boolean selectionMode) {
        if (!super.setSelectionMode(selectionMode)) {
            return false;
        }
        // Clears the selection and rebuilds so checkboxes appear or disappear with the mode.
        selectedIds.clear();
        rebuildLevels();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset: {
                TerminalHistory history = Terminal.getInstance();
                if (history == null) {
                    return;
                }
                Bundle args = getArguments();
                if (args == null) {
                    return;
                }
                // -1 marks the indicator being newly added, which uses the no-index history calls.
                int w = args.getInt("window", -1);
                int i = args.getInt("indicator", -1);

                boolean ok;
                if (w != -1 && i != -1) {
                    // Short-circuit order matters: levels are reset to their defaults first, and
                    // only then reloaded into indicatorInfo; both must succeed before the rows are
                    // rebuilt.
                    ok = history.historyIndicatorLevelsDefault(w, i) &&
                            history.historyIndicatorInfo(w, i, indicatorInfo);
                } else {
                    ok = history.historyIndicatorLevelsDefault() &&
                            history.historyIndicatorInfo(indicatorInfo);
                }

                if (ok && indicatorInfo != null) {
                    rebuildLevels();
                }

                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(R.layout.fragment_indicator_params, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_level: {
                if (indicatorInfo != null) {
                    // The new level has an empty name, value 0.0, the shared color and width, and
                    // style 0.
                    indicatorInfo.levels.add(new IndicatorInfo.LevelInfo("", 0.0, levelColor, levelWidth, 0));
                }
                // Refreshes the menu so the add item's enabled state is checked again against the
                // 32-level cap.
                refreshOptionsMenu();
                rebuildLevels();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        if (args != null) {
            setTitle(args.getString("name", ""));
            updateMainActivity();
        }
        if (indicatorInfo == null) {
            // Without an indicator there is nothing to edit, so the screen goes back.
            handleBack();
            return;
        }
        rebuildLevels();
        try {
            // Panning keeps the focused level field visible above the keyboard; a missing activity
            // or window is ignored.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } catch (NullPointerException e) {
            // do nothing
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shares its layout with the parameters screen: the levels tab is shown and the parameter
        // list is hidden.
        levelsContainer = view.findViewById(R.id.levels);

        View tabLine = view.findViewById(R.id.tab_levels);
        if (tabLine != null) {
            tabLine.setVisibility(View.VISIBLE);
        }
        View paramsListView = view.findViewById(R.id.params_list);
        if (paramsListView != null) {
            paramsListView.setVisibility(View.GONE);
        }
        View resetButton = view.findViewById(R.id.reset);
        if (resetButton != null) {
            resetButton.setOnClickListener(this);
        }
    }

    /**
     * Builds the row for level i. Text listeners write straight into that LevelInfo, so edits take
     * effect without a save step. A null level yields an unwired row.
     */
    public View createLevelView(final int i, ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.record_indicator_level_edit, container, false);

        final IndicatorInfo.LevelInfo levelInfo = indicatorInfo.levels.get(i);
        if (levelInfo == null) {
            return item;
        }

        EditText level = item.findViewById(R.id.level);
        EditText name = item.findViewById(R.id.description);

        if (level != null) {
            // Shows the level value through ValueFormatter with 6 as the digit count.
            level.setText(ValueFormatter.formatDouble(levelInfo.level, 6, true));
            level.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (s == null) {
                        return;
                    }
                    // Empty text stores 0.0; unparsable text such as "-" keeps the last parsed
                    // value.
                    if (s.length() == 0) {
                        levelInfo.level = 0.0;
                        return;
                    }
                    try {
                        levelInfo.level = Double.valueOf(s.toString());
                    } catch (NumberFormatException ignore) {}
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }
        if (name != null) {
            // Names are limited to 31 characters and to the set accepted by NameCharFilter.
            name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31), new NameCharFilter() });
            name.setText(levelInfo.name);
            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    levelInfo.name = s == null ? "" : s.toString();
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }

        CheckBox checkBox = item.findViewById(R.id.check);
        if (checkBox != null) {
            if (isSelectionMode()) {
                checkBox.setVisibility(View.VISIBLE);
                // The listener is detached before setChecked, so restoring the checked state
                // doesn't call toggleSelection.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(selectedIds.contains((long) i));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        toggleSelection(i);
                    }
                });
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }

        return item;
    }

    public void setIndicatorInfo(IndicatorInfo info) {
        indicatorInfo = info;
    }

    /**
     * Rejects a whole insertion if any character is outside letters, digits, space and _ . % $:
     * returning "" drops the chunk, and returning source keeps it. Pasting "RSI-70" inserts
     * nothing because of the '-'.
     */
    private static class NameCharFilter implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start,
                                   int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                char ch = source.charAt(i);
                if (!(ch >= 'A' && ch <= 'Z') && !(ch >= 'a' && ch <= 'z') &&
                        !(ch >= '0' && ch <= '9') && ch != ' ' && ch != '_' &&
                         ch != '.' && ch != '%' && ch != '$') {
                    return "";
                }
            }
            return source;
        }
    }

}
