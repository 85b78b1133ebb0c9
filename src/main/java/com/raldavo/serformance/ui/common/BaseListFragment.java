package com.raldavo.serformance.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.raldavo.serformance.R;

import java.util.HashSet;

//
// BaseListFragment
//
// Supports multiple selection with a standard "act" menu button.
//

public abstract class BaseListFragment extends BaseFragment {

	/**
	 * Ids of checked items. Subclasses fill it in selectAllItems and read it in
	 * deleteSelectedItems. It is cleared when the view is created, not when selection mode ends.
	 */
	protected final HashSet<Long> selectedIds = new HashSet<Long>();
	/**
	 * True while the contextual action mode is meant to be active.
	 */
	public volatile boolean selectionMode = false;
	private ActionMode actionMode;

	//--- Constructors --------------------------------------------------------------------------------

	public BaseListFragment () {
	}

	public BaseListFragment (int requestedOrientation) {
		super(requestedOrientation);
	}

	//--- Action Mode Management -------------------------------------------------------------------------

	private ActionMode.Callback actionModeCallback = new ActionMode.Callback () {

		@Override
		public boolean onActionItemClicked (ActionMode actionMode, MenuItem item) {

			if (item == null || actionMode == null) {
				return false;
			}

			switch (item.getItemId()) {
			// Deletes first, then finishes the mode. Finishing calls onDestroyActionMode, which
			// turns selection mode off.
			case R.id.action_mode_close:
				deleteSelectedItems();
				actionMode.finish();
				return true;
			case R.id.action_mode_select_all:
				selectAllItems();
				// Updates the title first; invalidate() then runs onPrepareActionMode, which swaps
				// the select-all icon.
				updateActionModeTitle();
				// trigger the action item(s) to update their icon(s)
				actionMode.invalidate();
				return true;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode (ActionMode actionMode, Menu menu) {

			MenuItem menuItem;

			menuItem = menu.add(0, R.id.action_mode_select_all, 0, R.string.select_all);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(areAllItemsSelected() ? R.drawable.ic_select_all : R.drawable.ic_select_none);

			menuItem = menu.add(0, R.id.action_mode_close, 0, R.string.delete);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_action_mode_delete);

			updateActionModeTitle();
			return true;
		}

		@Override
		public void onDestroyActionMode (ActionMode actionMode) {
			// Covers leaving the mode through the done button or back as well as finish(). When
			// reached from setSelectionMode(false), the flag is already false, so the call returns
			// without recursing.
			setSelectionMode(false);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {

			MenuItem menuItem = menu.findItem(R.id.action_mode_select_all);
			if (menuItem != null) {
				menuItem.setIcon(areAllItemsSelected() ? R.drawable.ic_select_all : R.drawable.ic_select_none);
			}
			// Returns false even when the icon was just changed.
			return false; // nothing changed
		}
	};

	protected abstract boolean areAllItemsSelected ();

	protected abstract void deleteSelectedItems ();

	//
	// Method selectAllItems
	//
	// Called when the user presses the "Select All" button; subclasses update selectedIds.
	//

	protected void selectAllItems() {
	}

	//--- Options Menu Handling ----------------------------------------------------------------------

	@Override
	public void addMenuItems (Menu menu, MenuInflater inflater) {

		MenuItem menuItem;

		menuItem = menu.add(0, R.id.menu_action_delete, 1, getString(R.string.delete));
		menuItem.setIcon(R.drawable.ic_menu_delete);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Disabled while selecting, so the mode cannot be started twice. The refresh in
		// setSelectionMode keeps this state current.
		menuItem.setEnabled(!isSelectionMode());
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem) {

		if (menuItem == null) {
			return false;
		}

		switch (menuItem.getItemId()) {
		case R.id.menu_action_delete:
			setSelectionMode(true);
			return true;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	//--- Selection Management -----------------------------------------------------------------------

	//
	// Method isSelectionMode
	//
	// Indicates whether the accompanying content view is in "selection mode".
	//

	public boolean isSelectionMode () {
		return this.selectionMode;
	}

	//
	// Method toggleSelection
	//
	// Toggle the selection status of the given item in the accompanying content view.
	//

	protected void toggleSelection (long selectionId) {
		// The long is boxed to Long, so lookup and removal match by value.
		if (selectedIds.contains(selectionId)) {
			selectedIds.remove(selectionId);
		} else {
			selectedIds.add(selectionId);
		}
		updateActionModeTitle();
		// trigger the action item(s) to update their icon(s)
		if (actionMode != null) {
			actionMode.invalidate();
		}
	}

	//
	// Method setSelectionMode
	//
	// Starts or finishes the contextual action mode used for selecting items. Returns
	// true if the selection mode was changed.
	//

	protected boolean setSelectionMode (boolean selectionMode) {

		// Without a view nothing can be selected, so the mode is left as it is and false is
		// returned.
		if (getView() == null) {
			return false;
		}

		if (this.selectionMode != selectionMode) {
			this.selectionMode = selectionMode;
			if (this.selectionMode == true) {
				Activity activity = getActivity();
				if (activity != null) {
					// With no activity the flag still becomes true, but no action mode exists.
					this.actionMode = activity.startActionMode(actionModeCallback);
				}
			} else {
				// The field is cleared before finish(). finish() re-enters setSelectionMode(false)
				// through onDestroyActionMode, which then returns at once because the flag is
				// already false.
				ActionMode currentMode = this.actionMode;
				if (currentMode != null) {
					this.actionMode = null;
					currentMode.finish();
				}
			}
		} else {
			return false;
		}

		// NOTE : prompts the action bar to refresh the enabled state of the delete item
		refreshOptionsMenu();
		return true;
	}

	//
	// Method updateActionModeTitle
	//
	// Shows the number of selected items as the title of the action mode.
	//

	protected void updateActionModeTitle() {

		if (getView () == null) {
			return;
		}

		if (actionMode != null) {
			// The count becomes the title, for example 3 selected items show "3". An empty
			// selection clears the title.
			if (selectedIds.size() > 0) {
				actionMode.setTitle(Integer.toString(selectedIds.size()));
			} else {
				actionMode.setTitle(null);
			}
		}
	}

	//--- Fragment Overrides -----------------------------------------------------------------------------

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {

		if (view == null) {
			return;
		}

		// A newly created view always starts with no selection and selection mode off.
		selectedIds.clear();
		selectionMode = false;
	}

	@Override
	public void onStop () {
		super.onStop();
		// Leaving the screen ends selection mode and finishes its action mode.
		setSelectionMode (false);
	}
}
