/*
 * Base for the app's activities: subclasses supply the content view, toolbar, fragment navigation,
 * loading indicators and terminal event handling. This class keeps at most one popup on screen and
 * dismisses it on stop or when the orientation changes. It also clears the action bar's logo, home
 * and title on creation. From API 21 it lets the window draw system bar backgrounds, and it turns
 * each permission result into a journal line and a published event.
 */
package com.raldavo.anader.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.raldavo.serformance.terminal.Publisher;
import com.raldavo.serformance.tools.Journal;
import com.raldavo.serformance.tools.MainScreen;

public abstract class BaseActivity extends Activity {

	private int orientation = Configuration.ORIENTATION_LANDSCAPE;
	private PopupWindow popupWindow = null;

	public abstract View getContentView();

	public abstract Toolbar getToolbar();

	public abstract boolean showFragment(Fragment fragment, Bundle extras);

	public abstract boolean onTerminalEvent(MainScreen screen, Bundle data);

	public abstract boolean onItemSelected(Object tag);

	public abstract boolean resetToRoot();

	public abstract boolean openDialog(MainScreen screen, Bundle data);

	public abstract void showLoading();
	public abstract void hideLoading();

	public abstract void refreshData();
	public abstract void refreshContent();
	public abstract void clearSelection();
	//-----------------------------------------------------------------------------------------------

	public void showPopup(PopupWindow popup, View anchor) {
		showPopupAt(popup, anchor, 0, 0);
	}

	/**
	 *	Dismisses the current popup and shows the given one as a drop-down of the anchor.
	 */
	public void showPopupAt(PopupWindow popup, View anchor, int dx, int dy) {
		// Only one popup is tracked, so the previous one is dismissed before the new one replaces
		// it; passing a null popup just closes whatever is open.
		PopupWindow oldPopup = popupWindow;

		if (oldPopup != null) {
			oldPopup.dismiss();
		}

		popupWindow = popup;

		if (popup != null) {
			popup.showAsDropDown(anchor, dx, dy);
		}

	}

	//-----------------------------------------------------------------------------------------------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The popup is closed only when the orientation actually changes; other configuration
		// changes leave it open.
		if (newConfig.orientation != orientation) {
			showPopup(null, null);
			orientation = newConfig.orientation;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// A value of 0 with a mask of these three options clears all three and keeps every
			// other display option as it was.
			actionBar.setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		}

		Resources resources = getResources();
		Configuration config = resources != null ? resources.getConfiguration() : null;
		if (config != null) {
			// Starting from the current orientation lets the first onConfigurationChanged tell a
			// real rotation apart from other changes.
			orientation = config.orientation;
		}

		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Stops at the shorter of the two arrays, so mismatched lengths cannot index past either
		// one.
		for (int i = 0; i < permissions.length && i < grantResults.length; ++i) {
			Journal.add("System", "permission \"" + permissions[i] + "\" " + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
			// Event 9000 carries the grant result, the request code and the permission name, one
			// event per permission.
			Publisher.publish(9000, grantResults[i], requestCode, permissions[i]);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		showPopup(null, null);
	}
}
