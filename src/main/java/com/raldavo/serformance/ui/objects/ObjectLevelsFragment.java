/*
 * Edits the price levels of one chart object. Each level gets a row with a numeric value field, a
 * description field and, in selection mode, a checkbox, and a final row sets one colour, width and
 * style shared by all levels. The object comes from setObjectInfo, which must run before onStart,
 * because onStart closes the screen when none is set. Edits are written straight into that
 * ObjectInfo's Level entries as the user types. refreshLevels rebuilds every row from the list, so
 * any change to the list or to selection mode goes through it, and selection ids are level
 * indices.
 */
package com.raldavo.serformance.ui.objects;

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
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalEventListener;
import com.raldavo.serformance.terminal.TerminalObject;
import com.raldavo.serformance.terminal.TerminalPublisher;
import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.ui.common.BaseListFragment;
import com.raldavo.serformance.ui.indicators.view.ColorsPallet;
import com.raldavo.serformance.ui.indicators.view.LineStyleView;
import com.raldavo.serformance.ui.widgets.ColorPickerDialog;

import java.util.ArrayList;

public class ObjectLevelsFragment extends BaseListFragment implements View.OnClickListener {

    // Variables
    private String objectName;
    /**
     * Holds one row per level plus the trailing style row; set in onViewCreated, then emptied and
     * refilled by refreshLevels.
     */
    private ViewGroup levelsContainer;
    /**
     * Object being edited; stays null until setObjectInfo, and the methods return early or skip
     * their work while it is null.
     */
    private ObjectInfo objectInfo;
    /**
     * Shared style applied to all levels and used for new ones; createParamLine overwrites these
     * from the first level or from the terminal defaults each time it builds the style row.
     */
    private int lineColor = 0xFF0C8DFF;
    private int lineWidth = 1;
    private int lineStyle = 1;
    /**
     * One dialog is reused for every colour pick; its listener is replaced on each click.
     */
    private final ColorPickerDialog colorDialog = new ColorPickerDialog();

    // Levels style
    public void applyStyleToLevels()
    {
        // Copies the current shared colour, width and style into every non-null level, leaving
        // null entries in the list untouched.
        if (objectInfo == null || objectInfo.levels == null)
            return;
        for (int i = 0; i < objectInfo.levels.size(); i++){
            ObjectInfo.Level level = objectInfo.levels.get(i);
            if (level == null)
                continue;
            level.width = lineWidth;
            level.color = lineColor;
            level.style = lineStyle;
        }
    }

    // Create bottom line
    private View createParamLine(ViewGroup parent) {
        // Builds the trailing style row: it loads the shared style first, then wires the colour
        // swatch and width spinner so that a change updates both the fields and every level at
        // once. It returns null without an inflater or object, and refreshLevels then adds
        // nothing.
        TerminalObject terminal = Terminal.getInstance();
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null || objectInfo == null)
            return null;

        View view = inflater.inflate(R.layout.param_line, parent, false);
        final LineStyleView lineView = view.findViewById(R.id.param_line);
        MetaTraderSpinner widthSpinner = view.findViewById(R.id.param_value);
        // If the layout lacks either widget, the row is still returned but has no listeners.
        if (lineView == null || widthSpinner == null)
            return view;

        // Try get style from existing levels
        if (objectInfo.levels != null)
        {
            // The first non-null level supplies the style; a list holding only nulls leaves the
            // previous field values in place.
            for (int i = 0; i < objectInfo.levels.size(); i++) {
                ObjectInfo.Level level = objectInfo.levels.get(i);
                if (level == null)
                    continue;
                lineColor = level.color;
                lineWidth = level.width;
                lineStyle = level.style;
                break;
            }
        }
        // And if fail, try get from terminal default
        if ((objectInfo.levels == null || objectInfo.levels.size() == 0) && terminal != null)
        {
            // Defaults are consulted only when the list is null or empty, not when it holds only
            // nulls, and the first default level is used.
            ObjectInfo objectDefaults = terminal.objectDefaultGet(objectName);
            if (objectDefaults != null && objectDefaults.levels != null && objectDefaults.levels.size() > 0)
            {
                ObjectInfo.Level level = objectDefaults.levels.get(0);
                if (level != null) {
                    lineColor = level.color;
                    lineWidth = level.width;
                    lineStyle = level.style;
                }
            }
        }

        lineView.setColor(lineColor);
        lineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is shown before the listener is attached; the listener is set on each
                // click so it captures this row's lineView.
                colorDialog.setColor(lineColor);
                colorDialog.show(getFragmentManager(), "");
                colorDialog.setOnColorSelectedListener(new ColorsPallet.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color) {
                        // A chosen colour goes to every level and into lineColor for levels added
                        // later, and then the dialog closes.
                        if (objectInfo == null || objectInfo.levels == null)
                            return;
                        for (int i = 0; i < objectInfo.levels.size(); i++){
                            ObjectInfo.Level level = objectInfo.levels.get(i);
                            if (level == null)
                                continue;
                            level.color = color;
                        }
                        lineColor = color;
                        lineView.setColor(color);
                        colorDialog.dismiss();
                    }
                });
            }
        });

        // The spinner lists widths in order, so position p means width p+1: width 3 selects
        // position 2.
        MetaTraderSpinner.HintAdapter adapter = ObjectInfoFragment.createWidthAdapter(getActivity());
        adapter.setHintResource(R.string.objects_style);
        widthSpinner.setAdapter(adapter);

        if (objectInfo.levels != null)
        {
            for (int i = 0; i < objectInfo.levels.size(); i++) {
                ObjectInfo.Level level = objectInfo.levels.get(i);
                // Any width outside 1..getCount() is reset to 1, for each level and for lineWidth,
                // so setSelection never gets a position out of range: with 5 entries, width 7
                // becomes 1 and selects position 0.
                if (level != null && (level.width < 1 || level.width > adapter.getCount()))
                    level.width = 1;
            }
        }
        if (lineWidth < 1 || lineWidth > adapter.getCount())
            lineWidth = 1;
        widthSpinner.setSelection(lineWidth-1);
        // Each selection writes position+1 as the width of every non-null level and of lineWidth;
        // with nothing selected all widths fall back to 1.
        widthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (objectInfo.levels != null)
                {
                    for (int i = 0; i < objectInfo.levels.size(); i++) {
                        ObjectInfo.Level level = objectInfo.levels.get(i);
                        if (level == null)
                            continue;
                        level.width = position + 1;
                    }
                }
                lineWidth = position + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (objectInfo.levels != null)
                {
                    for (int i = 0; i < objectInfo.levels.size(); i++) {
                        ObjectInfo.Level level = objectInfo.levels.get(i);
                        if (level == null)
                            continue;
                        level.width = 1;
                    }
                }
                lineWidth = 1;
            }
        });

        return view;
    }

    // Refresh view
    private void refreshLevels(){

        // Rows are rebuilt from scratch, so checkbox state and visibility follow the current
        // selection mode after each call.
        if (levelsContainer == null || objectInfo == null)
            return;

        levelsContainer.removeAllViews();
        int levelsCount = (objectInfo != null && objectInfo.levels != null)? objectInfo.levels.size() : 0;
        for (int i = 0; i < levelsCount; i++) {
            View view = createLevelView(i, levelsContainer);
            // Add to container
            if (view != null)
                levelsContainer.addView(view, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT));
        }
        // The style row is always added last, below the level rows.
        View view = createParamLine(levelsContainer);
        if (view != null)
            levelsContainer.addView(view, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
    }

    // Menu
    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater) {
        MenuItem addItem = menu.add(0, R.id.menu_add_level, 0, R.string.menu_add);
        if (addItem != null) {
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            addItem.setIcon(R.drawable.ic_menu_add);
            // Adding is disabled once 32 levels exist, or when no object is set. refreshOptionsMenu
            // re-checks this after each add.
            addItem.setEnabled(objectInfo != null && (objectInfo.levels == null || objectInfo.levels.size() < 32));
            // The base menu items are added only when the add item was created, and after it.
            super.addMenuItems(menu, menuInflater);
        }
    }

    @Override
    protected void deleteSelectedItems() {
        if (objectInfo == null || objectInfo.levels == null)
            return;
        // Walks from the end so that removing an index does not shift the ones still to be
        // checked: levels a,b,c with 0 and 2 selected remove c, skip b, remove a, leaving b.
        for (int i = objectInfo.levels.size() - 1; i >= 0; i--){
            // If selected then delete it
            if (selectedIds.contains((long)i))
                objectInfo.levels.remove(i);
        }
        // Indices are stale after removal, so the selection is cleared before the rows are
        // rebuilt.
        selectedIds.clear();
        refreshLevels();
    }

    @Override
    protected boolean areAllItemsSelected() {
        int levelsCount = (objectInfo != null && objectInfo.levels != null) ? objectInfo.levels.size() : 0;
        // True when the selected count equals the level count, so with no levels and nothing
        // selected it is true.
        return levelsCount == selectedIds.size();
    }

    @Override
    protected void selectAllItems() {
        if (selectedIds == null)
            return;
        // Toggles the selection: when every level is selected it is cleared, otherwise each index
        // is added; the rows are then rebuilt to redraw the checkboxes.
        boolean checked = areAllItemsSelected();
        if (checked)
            selectedIds.clear();
        else
            for (int i = objectInfo.levels.size() - 1; i >= 0; i--)
                selectedIds.add((long)i);
        refreshLevels();
    }

    @Override
    protected boolean setSelectionMode(boolean enable) {

        // The selection is cleared and the rows rebuilt only when the base class accepts the
        // change, since checkbox visibility is fixed when a row is created.
        if (!super.setSelectionMode(enable))
            return false;
        selectedIds.clear();
        refreshLevels();
        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            // Reset replaces the level list with the terminal default's list for this object name
            // and rebuilds the rows; nothing happens without a terminal, a default or an object.
            case R.id.reset:
                TerminalObject objects = Terminal.getInstance();
                if (objects == null)
                    return;
                ObjectInfo defIndicator = objects.objectDefaultGet(objectName);
                if (defIndicator != null && objectInfo != null){
                    // Copy param
                    objectInfo.levels = defIndicator.levels;
                    refreshLevels();
                }
                break;
        }
    }

    public ObjectLevelsFragment() {
        // Passes 2 to the base list fragment, as ObjectsFragment does.
        super(2);
    }

    /**
     * Accepts an inserted piece of text only if each of its characters is in the allowed set. One
     * disallowed character drops the whole piece, because returning an empty string replaces it
     * with nothing, while returning source keeps it; for example, pasting "AB!" inserts nothing.
     */
    private static class AllowedCharsFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                int index = " $#%()+,-./0123456789:ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz°".indexOf(source.charAt(i));
                if (index == -1) {
                    return "";
                }
            }
            return source;
        }
    }

    // Create level edit line
    public View createLevelView(final int index, ViewGroup container) {

        // Builds the row for one level. When the index is out of range or the entry is null, an
        // unbound empty row is returned, and refreshLevels still adds it.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.record_object_level_edit, container, false);
        if (objectInfo == null || objectInfo.levels == null || index >= objectInfo.levels.size())
            return view;

        final ObjectInfo.Level level = objectInfo.levels.get(index);
        if (level == null)
            return view;
        final EditText editLevel = view.findViewById(R.id.level);
        final EditText editDescription = view.findViewById(R.id.description);

        if (editLevel != null) {
            editLevel.setText(String.valueOf(level.level));
            editLevel.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty field stores 0.0, and text that does not parse, such as a lone
                    // minus sign, keeps the last valid value, so the level always holds a number.
                    if (s == null)
                        return;
                    // If empty text then set to 0
                    if (s.length() == 0)
                        level.level = 0.0;
                    else
                        try {
                            level.level = Double.valueOf(s.toString());
                        } catch (NumberFormatException e) {
                            // Do nothing
                        }
                }
            });
        }
        if (editDescription != null) {
            // The description is limited to 31 characters and to the characters AllowedCharsFilter
            // allows; the filters are set before setText so they also apply to the loaded name.
            editDescription.setFilters(new InputFilter[]{new InputFilter.LengthFilter(31), new AllowedCharsFilter()});
            editDescription.setText(level.name);
            editDescription.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    level.name = (s == null)? "" : s.toString();
                }
            });
        }
        CheckBox check = ((CheckBox)view.findViewById(R.id.check));
        if (check == null)
            return view;
        // If selection mode
        if (isSelectionMode())
        {
            check.setVisibility(View.VISIBLE);
            // The old listener is removed before setChecked so that restoring the saved state does
            // not toggle the selection again.
            check.setOnCheckedChangeListener(null);
            check.setChecked(selectedIds.contains((long)index));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Selection ids are level indices, the same values deleteSelectedItems checks.
                    toggleSelection(index);
                }
            });
        }
        else
            check.setVisibility(View.GONE);
        return view;
    }

    // Create content view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_objects, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set edit layout
        levelsContainer = view.findViewById(R.id.levels);
        // Shows the levels tab and hides the properties container of the shared layout.
        View tab = view.findViewById(R.id.tab_levels);
        if (tab != null)
            tab.setVisibility(View.VISIBLE);
        View propsView = view.findViewById(R.id.properties_container);
        if (propsView != null)
            propsView.setVisibility(View.GONE);

        // Set bottom line listeners
        View reset = view.findViewById(R.id.reset);
        if (reset != null)
            reset.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId != R.id.menu_add_level) {
            return super.onOptionsItemSelected(item);
        }

        if (objectInfo != null)
        {
            if (objectInfo.levels == null)
                objectInfo.levels = new ArrayList<>();
            // A new level starts at 0.0 with no name and takes the current shared style, so it
            // matches the style row.
            objectInfo.levels.add(new ObjectInfo.Level("", 0.0, lineColor, lineWidth, lineStyle));
        }

        refreshOptionsMenu();
        // Update list
        refreshLevels();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If no arguments then close this window
        Bundle args = getArguments();
        // Without arguments there is no object name, so the screen closes.
        if (args == null){
            handleBack();
            return;
        }
        objectName = args.getString("EXTRA_OBJECT_NAME", null);
        // Subscribes to terminal event 7000 only when the name is not empty; the listener closes
        // this screen when the event's info equals that name.
        if (objectName != null && !objectName.isEmpty()) {
            TerminalPublisher publisher = Terminal.getInstance();
            if (publisher != null)
                publisher.subscribe((short) 7000, terminalListener);
        }
        // objectInfo must have been given through setObjectInfo before the fragment starts;
        // otherwise the screen closes.
        if (objectInfo == null){
            handleBack();
            return;
        }

        refreshLevels();
        // Set screen title
        setTitle(objectName);

        // Show home button
        showActionBar();

        // Pan window when keyboard is shown
        try {
            // A missing activity or window raises a NullPointerException that is caught, so the
            // keyboard mode is simply left unchanged.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        catch (NullPointerException e){
        };
    }

    /**
     * The event info is compared with objectName by equals, so a null info or one naming a
     * different object is ignored.
     */
    private TerminalEventListener terminalListener = new TerminalEventListener() {
        @Override
        public void onEvent(int event, int id, Object info) {

            if (info != null && info.equals(objectName))
                handleBack();
        }
    };

    public void setObjectInfo(ObjectInfo info) {
        // Only stores the reference; the rows are built from it in onStart.
        objectInfo = info;
    }
}
