package com.raldavo.serformance.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.FragmentMenu;
import com.raldavo.serformance.R;
import com.raldavo.serformance.ui.MainActivity;

import unnamed.DialogActionBarAdapter;

//
// BaseDialogFragment
//

public abstract class BaseDialogFragment extends DialogFragment {

	/**
	 * Defaults that stay in effect until setBarStyle is called. They are read by the activity
	 * through the getters.
	 */
	private int backgroundRes = R.drawable.actionbar_background;
	private int navBarColor = R.color.nav_bar_blue;

	private FragmentMenu actionBarHost;

	//--- Methods -------------------------------------------------------------------------------

	protected abstract void onDismissRequested ();

	//
	// Method registerWithActivity
	//
	// Tell the activity to associate this fragment with its current state so
	// the app bar and/or navigation drawer can be updated.
	//

	private void registerWithActivity() {
		MainActivity mainActivity = getMainActivity();
		if (mainActivity != null) {
			mainActivity.showFragment(this);
		}
	}

	//
	// Method closeDialog
	//
	// Dismisses the dialog on tablets, and calls handleBack() on smartphones.
	//

	protected void closeDialog () {
		// On tablets the fragment is a real dialog. On phones it is closed through back handling.
		if (DisplayUtils.isTablet()) {
			dismiss();
		} else {
			handleBack();
		}
	}

	//
	// Method getBackgroundRes
	//
	// Get the resource identifier for the associated app bar / title background.
	//

	public int getBackgroundRes() {
		return this.backgroundRes;
	}

	//
	// Method getMainActivity
	//
	// Get a reference to the root activity (or null if not in place).
	//

	protected MainActivity getMainActivity() {
		Activity activity = getActivity();
		if (activity instanceof MainActivity) {
			return (MainActivity) activity;
		}
		return null;
	}


	//
	// Method getNavBarColor
	//
	// Get the identifier for the color to be used for the Android navigation bar based on the
	// fragment being shown.
	//

	public int getNavBarColor () {
		return this.navBarColor;
	}

	//--- Options Menu Handling ----------------------------------------------------------------------

	public  void addMenuItems (Menu menu, MenuInflater inflater) {
	}

	/**
	 * Final so subclasses add items only through addMenuItems. The menu is cleared before and
	 * after, so nothing stays in the menu passed in.
	 */
	@Override
	public final void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

		// (clear the popup menu before adding items to it)

		menu.clear();
		addMenuItems(menu, inflater);

		if (actionBarHost != null) {
			actionBarHost.createOptionsMenu(menu, inflater);
		}

		// (clear the popup menu again before discarding it)

		menu.clear();
	}

	//
	// Method refreshOptionsMenu
	//
	// Must be called whenever the menu that would normally be returned by onCreateOptionsMenu() changes
	// so that the action bar (or the compat version of it and the overflow menu) gets refreshed.
	//

	protected boolean refreshOptionsMenu () {
		Activity activity = getActivity();
		if (activity != null) {
			// A throwaway PopupMenu supplies an empty Menu, leaving the activity's menu untouched.
			// Returns true whenever an activity is attached.
			onCreateOptionsMenu(new PopupMenu(getActivity(), null).getMenu(), activity.getMenuInflater());
		}
		return activity != null;
	}

	//
	// Method setActivityTitle
	//
	// Update the title in the app bar.
	//

	public void setActivityTitle (String title) {
		MetaTraderBaseActivity activity = getMainActivity();
		if (activity != null) {
			activity.setTitle(title);
		}
	}

	//
	// Method handleBack
	//
	// Dismisses the dialog if one is shown, otherwise asks the activity to go back.
	//

	protected boolean handleBack () {
		// When shown as a dialog, dismissing it is the back action and always counts as handled.
		if (this.getDialog() != null) {
			dismiss();
			return true;
		} else {
			MainActivity activity = getMainActivity();
			if (activity != null) {
				return activity.onItemSelected(this);
			} else {
				return false;
			}
		}
	}

	//
	// Method setCancelableOnTouch
	//
	// Updates whether the dialog being shown by the calling fragment can be canceled
	// if the user touches outside of it.
	//

	protected void setCancelableOnTouch (boolean cancelable) {
		final Dialog dialog = this.getDialog();
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(cancelable);
		}
	}

	//--- Action Bar Helpers -----------------------------------------------------------------------------

	public final void setActionBarHost (FragmentMenu actionBarHost) {
		this.actionBarHost = actionBarHost;
	}

	protected final void setBarStyle (int backgroundRes, int navBarColor) {
		this.backgroundRes = backgroundRes;
		this.navBarColor = navBarColor;
		registerWithActivity();
	}

	//
	// Method setSubtitle
	//
	// Updates the subtitle of the app bar of the parent activity.
	//

	protected void setSubtitleResource (int stringId) {
		setSubtitle(getString(stringId));
	}

	protected final void setSubtitle (String subtitle) {
		// A fragment shown as a dialog has no app bar subtitle, so the call is ignored. Otherwise
		// the subtitle size is always 13.
		if (getDialog() != null) {
			return;
		} else if (actionBarHost != null) {
			actionBarHost.setSubtitle(subtitle, 13);
		}
	}

	//
	// Method setTitle
	//
	// Updates the main label of the app bar of the parent activity.
	//

	protected void setTitleResource (int stringId) {
		setTitle(getString(stringId));
	}

	protected final void setTitle (String title) {
		// In dialog form the title goes into the back_button view of the fragment's own layout.
		// That view must be a TextView.
		if (getDialog() != null) {
			final View root = getView();
			if (root == null) {
				return;
			}
			TextView titleLabel = root.findViewById(R.id.back_button);
			if (titleLabel != null) {
				titleLabel.setText(title);
			}
		} else if (actionBarHost != null) {
			actionBarHost.setTitle(title, 17);
		}
	}

	//--- Main Activity Helpers ------------------------------------------------------------------------------

	protected void clearActivityState () {
		final MainActivity activity = getMainActivity();
		if (activity != null) {
			activity.refreshContent();
		}
	}

	protected void updateMainActivity () {
		final MainActivity activity = getMainActivity();
		if (activity != null) {
			activity.clearSelection();
		}
	}

	public void updateAppBar () {
		final MainActivity activity = getMainActivity();
		if (activity != null) {
			activity.refreshData();
		}
	}

	//--- Fragment Template Methods --------------------------------------------------------------------------

	@Override
	public void onCreate (Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		// NOTE : do not load any views here
		super.onCreate(savedInstanceState);

		if (!DisplayUtils.isTablet()) {
			// On phones, title and menu go through the adapter. On tablets actionBarHost stays
			// null, so title calls affect only the dialog view.
			setActionBarHost(new DialogActionBarAdapter(this));

		}
	}

	@Override
	public void onStart () {
		super.onStart();

		// Clears title and subtitle on every start; subclasses set theirs after super.onStart().
		setTitle(null);
		setSubtitle(null);

		registerWithActivity();

		final MainActivity activity = getMainActivity();
		if (activity != null && !DisplayUtils.isTablet()) {
			activity.clearSelection();
		}

		// Every start turns off cancel-on-outside-touch. Subclasses call
		// setCancelableOnTouch(true) after super.onStart() to allow it.
		setCancelableOnTouch(false);

		refreshOptionsMenu();
	}

	@Override
	public void onStop () {
		super.onStop();
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		final Dialog dialog = this.getDialog();
		if (dialog != null) {
			// No title bar and a transparent background, so the fragment's own layout forms the
			// visible frame.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			final Window window = dialog.getWindow();
			if (window == null) {
				// Without a window, the key listener and the title-view step below are both
				// skipped.
				return;
			}

			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			// on phones the back key on the dialog requests its dismissal
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {

					// On phones the back key is consumed, and its release calls onDismissRequested
					// once. Other keys, and all keys on tablets, pass through.
					if (!DisplayUtils.isTablet () && keyCode == KeyEvent.KEYCODE_BACK) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							onDismissRequested();
						}
						return true;
					}
					return false;
				}
			});
		}

		// hide the title view on phones
		View titleBar = view.findViewById(R.id.title);
		// Tablets keep the title view.
		if (titleBar != null && !DisplayUtils.isTablet ()) {
			titleBar.setVisibility(View.GONE);
		}
	}
}
