/*
 * Lists the terminal's chart objects with an icon, a name and a type text, and lets the user open
 * one, add one, or select and delete several. The private adapter reloads from the terminal in
 * onStart and after deletions. Selection ids are adapter positions, since ArrayAdapter uses the
 * position as the item id. When the list turns out empty, onStart opens the add screen and
 * deleteSelectedItems goes back.
 */
package com.raldavo.serformance.ui.objects;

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
import android.widget.ListView;
import android.widget.TextView;

import com.raldavo.serformance.R;
import com.raldavo.serformance.terminal.Terminal;
import com.raldavo.serformance.terminal.TerminalObject;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.types.ObjectInfo;
import com.raldavo.serformance.types.ObjectInfoLight;
import com.raldavo.serformance.ui.common.BaseListFragment;

import java.util.ArrayList;

public class ObjectsFragment extends BaseListFragment implements AdapterView.OnItemClickListener {

    /**
     * Created in onViewCreated, which runs before onStart uses it.
     */
    private ObjectListAdapter adapter;

    public ObjectsFragment() {
        super(2);
    }

    // Screen adapter
    private class ObjectListAdapter extends ArrayAdapter<ObjectInfoLight> {

        /**
         * Scratch list that objectsInfoGet fills; reload copies its contents into the adapter.
         */
        ArrayList<ObjectInfoLight> items = new ArrayList<>();

        public ObjectListAdapter(Context context) {
            super(context, R.layout.record_object, R.id.name);
        }

        public void reload(){

            // Both lists are emptied first, so the adapter stays empty if the terminal is missing
            // or objectsInfoGet returns false.
            items.clear();
            clear();
            TerminalObject objects = Terminal.getInstance();
            if (objects != null && objects.objectsInfoGet(items)) {
                for (ObjectInfoLight info : items)
                    add(info);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base view supplies the row, and the icon, name and type text are then set from
            // the object's name and type.
            View view = super.getView(position, convertView, parent);
            ObjectInfoLight info = getItem(position);
            if (info == null)
                return view;
            ImageView icon = ((ImageView)view.findViewById(R.id.obj_icon));
            icon.setImageResource(ObjectInfo.getIconRes(info.type));
            ((TextView)view.findViewById(R.id.name)).setText(info.name);
            ((TextView)view.findViewById(R.id.description)).setText(ObjectInfo.getObjectName(getActivity(), info.type));
            CheckBox check = ((CheckBox)view.findViewById(R.id.check));
            if (check == null)
                return view;
            // If selection mode
            if (isSelectionMode())
            {
                check.setVisibility(View.VISIBLE);
                // getItemId returns the position here, matching the ids that onItemClick and
                // selectAllItems store.
                check.setChecked(selectedIds.contains(getItemId(position)));
            }
            else
                check.setVisibility(View.GONE);
            return view;
        }
    }

    // Menu
    @Override
    public void addMenuItems(Menu menu, MenuInflater menuInflater) {
        // Base menu items come first, then the add item, shown always and with its text.
        super.addMenuItems(menu, menuInflater);
        MenuItem addItem = menu.add(0, R.id.add_object, 0, R.string.object_add_title);
        addItem.setIcon(R.drawable.ic_menu_add);
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_object, container, false);
    }

    @Override
    protected void deleteSelectedItems() {

        Terminal terminal = Terminal.getInstance();
        if (terminal != null) {
            // Ids are positions, resolved against the adapter before it reloads, so they still
            // point at the objects the user checked; each is deleted by name, and publish(3002) is
            // sent once after the loop.
            for (long id : selectedIds) {
                ObjectInfoLight info = adapter.getItem((int) id);
                if (info == null)
                    continue;
                terminal.deleteObject(info.name);
            }
            terminal.publish(3002);
        }
        selectedIds.clear();
        // Reload adapter
        adapter.reload();
        adapter.notifyDataSetChanged();
        // When the last object is gone, the screen goes back.
        if (adapter.getCount() <= 0)
            handleBack();
    }

    @Override
    protected boolean areAllItemsSelected() {
        // Returns true when not every object is selected, and selectAllItems acts on that: with 3
        // objects and 1 selected it adds all three ids, and with all 3 selected it clears them.
        return adapter.getCount() != selectedIds.size();
    }

    @Override
    protected void selectAllItems() {

        if (adapter == null || adapter.getCount() == 0)
            return;
        boolean checked = areAllItemsSelected();
        if (!checked)
            selectedIds.clear();
        else
            for (int i = 0; i < adapter.getCount(); i++)
                selectedIds.add(adapter.getItemId(i));
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean setSelectionMode(boolean enable) {

        // The selection is cleared and the checkboxes redrawn only when the base class accepts the
        // mode change.
        if (!super.setSelectionMode(enable))
            return false;
        selectedIds.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Object select
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (isSelectionMode())
        {
            // In selection mode a tap toggles the position id and redraws the checkboxes;
            // otherwise it opens the object info screen and passes the name under
            // EXTRA_OBJECT_NAME, the key ObjectLevelsFragment reads.
            toggleSelection(id);
            adapter.notifyDataSetChanged();
        }
        else{
            ObjectInfoLight info = adapter.getItem(position);
            if (info != null) {
                Bundle args = new Bundle();
                args.putString("EXTRA_OBJECT_NAME", info.name);
                openScreenWithArgs(MainScreen.OBJECT_INFO, args);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.add_object) {
            openScreen(MainScreen.OBJECT_ADD);
            return true;
        }

        // When the base class handles the item, the list is redrawn so the checkboxes follow any
        // selection change.
        boolean res = super.onOptionsItemSelected(item);
        if (res)
            adapter.notifyDataSetChanged();
        return res;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Create list adapter
        adapter = new ObjectListAdapter(getActivity());

        ListView list = view.findViewById(R.id.params_list);
        // Without the list view no click listener is set, though the adapter already exists for
        // onStart.
        if (list == null)
            return;
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        setTitleResource(R.string.objects_title);

        // Show home button
        showActionBar();

        // The list is reloaded on each start, so objects added on the add screen appear when the
        // user returns; an empty list sends the user straight to the add screen.
        adapter.reload();
        if (adapter.getCount() <= 0)
            launchScreen(MainScreen.OBJECT_ADD, null);
    }
}
