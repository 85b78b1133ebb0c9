package com.raldavo.serformance.ui.common;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.BaseActivity;
import com.raldavo.anader.ui.FragmentMenu;
import com.raldavo.serformance.R;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;
import com.raldavo.serformance.ui.MainActivity;

//
// BaseFragment
//

public class BaseFragment extends Fragment implements Parcelable {

	/**
	 * Pixel sizes for 13dp and 17dp text, shared by all instances. -1 means not yet computed; both
	 * are filled once in onCreate.
	 */
	private static int smallTextSize = -1;
	private static int largeTextSize = -1;

	/**
	 * Defaults that stay in effect until a subclass calls setBarStyle. The activity reads them
	 * through the getters after registerWithActivity.
	 */
	private int actionBarBackground = R.drawable.actionbar_background;
	private int navBarColor = R.color.nav_bar_blue;

	private String title;
	private String subtitle;
	/**
	 * Fixed at construction and applied in onStart, on non-tablet devices only.
	 */
	private final int requestedOrientation;
	/**
	 * When true and a subtitle is set, the title shrinks to 13 and the subtitle is sized 17
	 * instead of 13.
	 */
	private final boolean smallTitle;

	private FragmentMenu actionBarHost;

	//--- Constructors -------------------------------------------------------------------------------

	public BaseFragment () {
		// Portrait with normal title sizing. The framework uses this no-argument form when it
		// re-creates the fragment.
		this.smallTitle = false;
		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	public BaseFragment(boolean keepTitle) {
		this.smallTitle = keepTitle;
		requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	public BaseFragment(int requestedOrientation) {
		this.requestedOrientation = requestedOrientation;
		smallTitle = false;
	}

	public BaseFragment(int requestedOrientation, boolean keepTitle) {
		this.requestedOrientation = requestedOrientation;
		this.smallTitle = keepTitle;
	}

	//--- Methods -------------------------------------------------------------------------------

	public void onFragmentShown() {
	}

	/**
	 * Any IllegalStateException from the orientation request is ignored, so the rest of onStart
	 * still registers the fragment and rebuilds the menu.
	 */
	private void setOrientationSafely(Activity activity, int requestedOrientation) {
		try {
			activity.setRequestedOrientation(requestedOrientation);
		} catch (IllegalStateException ignore) {
		}
	}

	//
	// Method registerWithActivity
	//
	// Tell the activity to associate this fragment with its current state so
	// the app bar and/or navigation drawer can be updated.
	//

	private void registerWithActivity() {
		// Only a MainActivity tracks the current fragment; under any other host this does nothing.
		MainActivity mainActivity = getMainActivity();
		if (mainActivity != null) {
			mainActivity.showFragment(this);
		}
	}

	private BaseActivity getBaseActivity() {
		Activity activity = getActivity();
		if (activity instanceof BaseActivity) {
			return (BaseActivity) activity;
		}
		return null;
	}

	//
	// Method getActionBarBackground
	//
	// Get the resource identifier for the associated app bar / title background.
	//

	public int getActionBarBackground() {
		return this.actionBarBackground;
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
	 * Final so subclasses can add items only through addMenuItems. The menu is cleared before and
	 * after, so items exist only while actionBarHost reads them and none are left in the menu
	 * passed in.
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
		final Activity activity = getActivity();
		if (activity != null && isAdded()) {
			// A throwaway PopupMenu supplies an empty Menu for the rebuild, so the activity's own
			// menu is not touched. Returns true whenever an activity exists, even when the
			// fragment is not added and nothing was rebuilt.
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
		BaseActivity activity = getBaseActivity();
		// Only hosts of this activity type receive the title; for any other host the call is
		// silently ignored.
		if (activity instanceof MetaTraderBaseActivity) {
			((MetaTraderBaseActivity) activity).setTitle(title);
		}
	}

	//
	// Method handleBack
	//
	// Asks the parent activity to go back from this fragment.
	//

	protected boolean handleBack () {
		final BaseActivity activity = getBaseActivity();
		// False when there is no BaseActivity host; otherwise the activity decides.
		return activity != null && activity.onItemSelected(this);
	}

	/**
	 * Always false here; only an override can change it.
	 */
	public boolean hasCustomBack() {
		return false;
	}

	//--- Base Activity Helpers --------------------------------------------------------------------------

	//
	// Method launchScreen
	//
	// Launch the desired screen reference via the parent activity.
	//

	public boolean launchScreen (MainScreen screen, Bundle args) {
		final BaseActivity activity = getBaseActivity();
		return activity != null && activity.onTerminalEvent(screen, args);
	}

	protected void showLoading () {
		final BaseActivity activity = getBaseActivity();
		if (activity != null) {
			activity.hideLoading();
		}
	}

	protected void hideLoading () {
		final BaseActivity activity = getBaseActivity();
		if (activity != null) {
			activity.showLoading();
		}
	}

	//--- Action Bar Helpers -----------------------------------------------------------------------------

	public final void setActionBarHost (FragmentMenu actionBarHost) {
		this.actionBarHost = actionBarHost;
	}

	/**
	 * Registering again makes the activity pick up the new background and color at once.
	 */
	protected final void setBarStyle (int actionBarBackground, int navBarColor) {
		this.actionBarBackground = actionBarBackground;
		this.navBarColor = navBarColor;
		registerWithActivity();
	}

	//
	// Method setSubtitle
	//
	// Updates the subtitle of the app bar of the parent activity.
	//

	protected final void setSubtitle (String subtitle) {
		// When a subtitle is given reset the main title to a smaller text size (just like Android
		// itself does on the action bar).
		if (actionBarHost != null) {
			// With smallTitle set, the subtitle gets 17, otherwise 13.
			actionBarHost.setSubtitle(subtitle, this.smallTitle ? 17 : 13);
		}
		this.subtitle = subtitle;
		// Re-applies the stored title so its size follows the new subtitle state. This is skipped
		// when no title is stored.
		if (this.title != null && !this.title.isEmpty()) {
			setTitle(this.title);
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
		if (actionBarHost != null) {
			// For example, smallTitle true with subtitle "x" gives a title size of 13. A null or
			// empty subtitle gives 17.
			if (this.smallTitle && !TextUtils.isEmpty(this.subtitle)) {
				actionBarHost.setTitle(title, 13);
			} else {
				actionBarHost.setTitle(title, 17);
			}
		}
		// Stored even without a host, so setSubtitle can re-apply it later.
		this.title = title;
	}

	//--- Main Activity Helpers ------------------------------------------------------------------------------

	protected void clearActivityState () {
		final BaseActivity activity = getBaseActivity();
		if (activity != null) {
			activity.refreshContent();
		}
	}

	protected boolean pushFragment (Fragment fragment, Bundle args) {
		final BaseActivity activity = getBaseActivity();
		return activity != null && activity.showFragment(fragment, args);
	}

	protected boolean openScreen (MainScreen screen) {
		return openScreenWithArgs(screen, null);
	}

	protected boolean openScreenWithArgs (MainScreen screen, Bundle args) {
		final BaseActivity activity = getBaseActivity();
		if (activity == null) {
			return false;
		} else {
			return activity.openDialog(screen, args);
		}
	}

	protected void updateMainActivity () {
		final BaseActivity activity = getBaseActivity();
		if (activity != null) {
			activity.clearSelection();
		}
	}

	protected void updateAppBar () {
		final BaseActivity activity = getBaseActivity();
		if (activity != null) {
			activity.refreshData();
		}
	}

	//
	// Method showPopupAnchored
	//
	// Shows the given popup window anchored to the specified view, or above this
	// fragment's view when no anchor is given.
	//

	public void showPopupAnchored (PopupWindow popup, View anchor) {
		final BaseActivity activity = getBaseActivity();
		if (activity == null) {
			return;
		} else if (anchor == null) {
			final View root = getView();
			if (root != null) {
				activity.showPopupAt(popup, root, 0, -root.getHeight());
			}
		} else {
			activity.showPopup(popup, anchor);
		}
	}

	//--- Fragment Template Methods --------------------------------------------------------------------------

	protected boolean resetToRoot() {
		final BaseActivity activity = getBaseActivity();
		return activity != null && activity.resetToRoot();
	}

	public void onNewIntent (Intent intent) {
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		// Without this, the framework never calls onCreateOptionsMenu, which feeds actionBarHost.
		setHasOptionsMenu(true);

		// NOTE : do not load any views here
		super.onCreate(savedInstanceState);

		// Computed once per process from the first fragment's resources. Later density changes are
		// not picked up.
		if (smallTextSize == -1 || largeTextSize == -1) {
			smallTextSize = (int)DisplayUtils.dpToPxResources(13.0F, getResources());
			largeTextSize = (int)DisplayUtils.dpToPxResources(17.0F, getResources());
		}
	}

	@Override
	public void onStart () {
		super.onStart();

		// Clears the title and subtitle on every start so nothing carries over. Subclasses set
		// their own after super.onStart(). Order matters: setSubtitle(null) then skips re-applying
		// the now-null title.
		setTitle(null);
		setSubtitle(null);

		registerWithActivity();
		final Activity activity = getActivity();
		if (activity != null) {
			// Tablets keep whatever orientation the activity already has.
			if (!DisplayUtils.isTablet()) {
				setOrientationSafely (activity, requestedOrientation);
			}
			subtitle = null;
		}

		// Runs after registration so the host sees the current items.
		refreshOptionsMenu();
	}

	@Override
	public void onStop () {
		super.onStop();
	}

	/**
	 * A missing MainActivity or toolbar surfaces as a NullPointerException, which is only logged.
	 */
	protected void hideActionBar () {
		try {
			getMainActivity().getToolbar().hide();
		} catch (NullPointerException ex) {
			Journal.add("GUI", "hide action bar failed ["	+ ex.getMessage() + "]");
		}
	}

	protected void showActionBar () {
		try {
			getMainActivity().getToolbar().show();
		} catch (NullPointerException ex) {
			Journal.add("GUI", "show action bar failed ["	+ ex.getMessage() + "]");
		}
	}

	/**
	 * Nothing is written to the parcel, so no fragment state survives parceling.
	 */
	@Override
    public int describeContents() {
        return 0;
    }

	@Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Nothing to serialize!
    }
}
