/*
 * An editing screen for the selected-symbols list. SymbolsAdapter mirrors the terminal's list and
 * is refilled by reloadSelected. OrderEditList drag callbacks move rows in the adapter and pass
 * shifts on to the terminal. Selection mode from BaseListFragment lets the user tick deletable
 * rows and delete them. Ticked ids live in the inherited selectedIds as Long values and are
 * narrowed to int for the terminal. Dragging is switched off while selection mode is on, and the
 * empty-list mark replaces the list when no rows remain.
 */
package com.raldavo.serformance.ui.selected;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.TerminalNetwork;
import com.raldavo.serformance.terminal.TerminalSelected;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.tools.Analytics;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.tools.ThreadChecker;
import com.raldavo.serformance.types.SelectedRecord;
import com.raldavo.serformance.ui.common.BaseListFragment;
import com.raldavo.serformance.ui.widgets.OrderEditList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectedEditFragment extends BaseListFragment implements AdapterView.OnItemClickListener {
    /**
     * Created in onViewCreated, so it is null before the view exists. The null checks in
     * areAllItemsSelected, selectAllItems and deleteSelectedItems cover that window.
     */
    private SymbolsAdapter adapter;

    private class SymbolsAdapter extends ArrayAdapter<SelectedRecord> implements OrderEditList.DragListener {
        private boolean dragEnabled = true;

        public SymbolsAdapter(Context context) {
            super(context, R.layout.record_selected_edit_list_item, R.id.symbol_name);
        }

        @Override
        public void onSymbolsShifted(int src, int dst) {
            TerminalSelected terminal = Terminal.getInstance();
            if (terminal == null)
                return;

            terminal.selectedShift(src, dst);
            notifyDataSetChanged();
        }

        @Override
        public void onSymbolMoved(int src, int dst) {
            if (src >= getCount())
                return;

            SelectedRecord rec = getItem(src);
            if (rec == null)
                return;
            remove(rec);
            if (dst < getCount())
                insert(rec, dst);
            else
                add(rec);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ArrayAdapter superclass fills symbol_name with the record's toString; this
            // method adds the description, drag icon and checkbox.
            View view = super.getView(position, convertView, parent);

            SelectedRecord rec = getItem(position);
            TextView description = view.findViewById(R.id.symbol_description);
            if (rec != null) {
                if (description != null)
                    description.setText(rec.description);
                view.setBackgroundResource(R.drawable.drag_list_background);
                ImageView icon = view.findViewById(R.id.drag_icon);
                if (icon != null)
                    icon.setVisibility((!isSelectionMode() && dragEnabled) ? View.VISIBLE : View.INVISIBLE);
            }


            CheckBox deleteCheckBox = view.findViewById(R.id.delete_checkbox);
            if (deleteCheckBox != null && rec != null) {
                // In selection mode, rows the terminal will not delete get an INVISIBLE checkbox
                // so their text stays aligned. Outside selection mode the checkbox is GONE.
                if (isSelectionMode() && dragEnabled) {
                    TerminalSelected terminal = Terminal.getInstance();
                    if (terminal != null && terminal.selectedCanDelete(rec.id))
                        deleteCheckBox.setVisibility(View.VISIBLE);
                    else
                        deleteCheckBox.setVisibility(View.INVISIBLE);

                    // selectedIds holds Long values, so the int id is widened to long before
                    // contains; otherwise the boxed Integer would never match.
                    deleteCheckBox.setChecked(selectedIds.contains((long) rec.id));
                }
                else
                    deleteCheckBox.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Shows the list when visible is true and the mark view otherwise; the two are never shown
     * together.
     */
    private void setListVisible(boolean visible) {
        View rootView = getView();
        if (rootView != null) {
            View listView = rootView.findViewById(R.id.symbols);
            if (listView != null) {
                listView.setVisibility(visible ? View.VISIBLE : View.GONE);
                rootView.findViewById(R.id.mark).setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        }

    }

    @Override
    public void addMenuItems(final Menu menu, final MenuInflater menuInflater) {
        TerminalNetwork terminal = Terminal.getInstance();
        MenuItem item = menu.add(0, R.id.menu_selected_add, 0, R.string.add_symbol);
        item.setIcon(R.drawable.ic_menu_add);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // The add item is enabled only when networkConnectionState returns 3.
        item.setEnabled((terminal != null) && ((terminal.networkConnectionState() == 3)));
        super.addMenuItems(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selected_symbols_edit, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TerminalSelected terminal = Terminal.getInstance();
        if (terminal == null) {
            return;
        }

        if (!isSelectionMode()) {
            return;
        }
        SelectedRecord rec = adapter.getItem(position);

        // Taps on rows the terminal will not delete leave the selection unchanged.
        if (rec != null && !terminal.selectedCanDelete(rec.id)) {
            return;
        }

        if (rec != null) {
            toggleSelection(rec.id);
        }

        // Invalidating the data makes every visible row redraw its checkbox state.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    protected boolean areAllItemsSelected() {
        TerminalSelected terminal = Terminal.getInstance();
        if ((adapter == null) || (adapter.getCount() == 0) || (terminal == null))
            return true;

        int count = 0;
        for(int position = 0; position < adapter.getCount(); position++) {
            SelectedRecord rec = adapter.getItem(position);
            if ((rec != null) && terminal.selectedCanDelete(rec.id))
                count++;
        }

        return count != selectedIds.size();
    }

    @Override
    protected void selectAllItems() {
        TerminalSelected terminal = Terminal.getInstance();
        if ((adapter == null) || (terminal == null))
            return;

        // Acts as a toggle: when every deletable row is ticked the selection is cleared, otherwise
        // every deletable row is ticked. Adding to the set makes ids already ticked harmless.
        if (!areAllItemsSelected())
            selectedIds.clear();
        else {
            for (int position = 0; position < adapter.getCount(); position++) {
                SelectedRecord rec = adapter.getItem(position);
                if ((rec != null) && terminal.selectedCanDelete(rec.id))
                    selectedIds.add((long) rec.id);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean setSelectionMode(final boolean selection) {
        // If the base class refuses the change, nothing here runs. Otherwise ticks are cleared on
        // every mode switch, and dragging is blocked while selecting so row moves cannot disturb
        // the ticked rows.
        if (!super.setSelectionMode(selection))
            return false;
        selectedIds.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        View rootView = getView();
        if (rootView != null) {
            OrderEditList listView = rootView.findViewById(R.id.symbols);
            if (listView != null)
                listView.setDragEnabled(!selection);
        }
        return true;
    }

    @Override
    public void deleteSelectedItems() {
        TerminalSelected terminal = Terminal.getInstance();
        if ((terminal == null) || (adapter == null))
            return;

        if (isSelectionMode() && !selectedIds.isEmpty()) {
            int[] selectedIdsNative = new int[selectedIds.size()];
            int counter = 0;
            Iterator<Long> it = selectedIds.iterator();
            while (it.hasNext()) {
                Long selectedId = it.next();
                // Unboxes the Long and narrows it to the int id type the terminal takes.
                selectedIdsNative[counter] = (int) (long) selectedId;
                counter ++;
            }

            // Rows leave the adapter only when the terminal reports success. Either way the ticks
            // are cleared below.
            if (terminal.selectedDelete(selectedIdsNative)) {
                for (int position=0; position < adapter.getCount(); position++) {
                    SelectedRecord rec = adapter.getItem(position);
                    // A null row counts as id 0 and is removed only when 0 is ticked.
                    long recId = 0;
                    if (rec != null)
                        recId = rec.id;
                    if (selectedIds.contains(recId)) {
                        adapter.remove(rec);
                        // the next item has moved into this position
                        position--;
                    }
                }
            }

            if (adapter.getCount() == 0)
                setListVisible(false);
            selectedIds.clear();
        } else
            setSelectionMode(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null)
            return false;

        if (item.getItemId() == R.id.menu_selected_add) {
            openScreen(MainScreen.SELECTED_ADD_FOLDERS);
            Analytics.ViewEvent.SYMBOLS.trackView();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitleResource(R.string.title_edit_symbols);
        updateMainActivity();
    }

    public void reloadSelected() {
        ThreadChecker.check();

        List<SelectedRecord> selected = new ArrayList<>();
        TerminalSelected terminal = Terminal.getInstance();
        if (terminal == null)
            return;

        // The adapter is replaced only when selectedGet succeeds; otherwise it keeps its old rows,
        // but the list or mark is still updated from its count.
        if (terminal.selectedGet(selected)) {
            adapter.clear();
            for(SelectedRecord rec : selected)
                adapter.add(rec);
        }
        setListVisible(adapter.getCount() > 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // The adapter must exist before reloadSelected, which fills it without a null check.
        adapter = new SymbolsAdapter(activity);
        reloadSelected();
        try {
            OrderEditList listView = view.findViewById(R.id.symbols);
            if (listView != null) {
                listView.setOnItemClickListener(this);
                listView.setDragMarkId(R.id.drag_mark);
                listView.setAdapter(adapter);
            }
        } catch (ClassCastException ex){
            Journal.add("Selected", ex.getMessage());
            handleBack();
        }
    }
}
