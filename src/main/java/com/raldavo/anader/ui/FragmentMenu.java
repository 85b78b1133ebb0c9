/*
 * Base for fragment-specific menus that build the options menu and title of a fragment while
 * holding the fragment only weakly. Helpers reach the fragment's activity, its views and its
 * toolbar, returning null once the fragment or activity is gone. The static addItemView turns a
 * menu item into a fixed-width icon button with a click listener and a long-press hint;
 * ContextActionMode uses it directly, and addMenuItem applies this menu's background.
 */
package com.raldavo.anader.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public abstract class FragmentMenu {

	/**
	 * Computed once when the class loads: 52 times the density from DisplayUtils, so a density of
	 * 2.0 gives 104 px per item.
	 */
	protected static final int itemWidth = (int) (52 * com.raldavo.anader.tools.DisplayUtils.getDensity());

	/**
	 * Weak, so the menu does not keep the fragment alive; after collection the helpers return null
	 * and item selection is ignored.
	 */
	private final WeakReference<Fragment> fragmentRef;

	private final int backgroundResId;

	public FragmentMenu(Fragment fragment, int bkgResId) {
		fragmentRef = new WeakReference<Fragment>(fragment);
		backgroundResId = bkgResId;
	}

	public abstract void createOptionsMenu(Menu menu, MenuInflater inflater);

	public abstract void setTitle(String text, int textSize);

	public abstract void setSubtitle(String text, int textSize);

	public void onMenuItemSelected(MenuItem item) {
		Fragment host = fragmentRef.get();
		if (host == null)
			return;
		host.onOptionsItemSelected(item);
	}

	protected View findActivityView(int id) {
		// A collected fragment or a fragment without an activity both surface as a
		// NullPointerException, turned into null here.
		try {
			return fragmentRef.get().getActivity().findViewById(id);
		} catch (NullPointerException e) {
			return null;
		}
	}

	protected Context getHostContext() {
		try {
			return fragmentRef.get().getActivity();
		} catch (NullPointerException e) {
			return null;
		}
	}

	protected View getActivityToolbar() {
		try {
			// The host activity must be a BaseActivity; any other type throws ClassCastException,
			// which is not caught.
			BaseActivity activity = (BaseActivity) fragmentRef.get().getActivity();
			return activity.getToolbar();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Items with no icon, or calls with no container, add nothing. The container's id becomes
	 * itemId, so the shared listener can tell items apart by view id.
	 */
	public static void addItemView(final Context context, ViewGroup menuLayout, final MenuItem menuItem, Drawable menuIcon,
	                               int itemId, View.OnClickListener listener, int deviderResId) {
		if (menuIcon == null)
			return;

		ImageView icon = new ImageView(context);
		final RelativeLayout container = new RelativeLayout(context);

		if (menuLayout == null)
			return;
		container.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		container.setGravity(Gravity.CENTER);

		// A disabled item gets no click listener and no background, but it keeps the long-press
		// hint and its icon is shown disabled. A null item counts as enabled.
		if (menuItem == null || menuItem.isEnabled()) {
			container.setOnClickListener(listener);
			container.setBackgroundResource(deviderResId);
		}

		if (menuItem != null) {
			container.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int[] location = new int[2];
					container.getLocationInWindow(location);

					Toast hint = Toast.makeText(context, menuItem.getTitle(), Toast.LENGTH_SHORT);
					// The hint is placed at the button's left edge, just below it: a button at
					// (200, 50) with height 104 shows it at x 200, y 154.
					hint.setGravity(Gravity.TOP | Gravity.LEFT, location[0],
							location[1] + container.getHeight());
					hint.show();
					return true;
				}
			});
		}

		container.setId(itemId);

		icon.setImageDrawable(menuIcon);
		if (menuItem != null)
			icon.setEnabled(menuItem.isEnabled());
		container.addView(icon);
		menuLayout.addView(container);
	}

	public void addMenuItem(Context context, ViewGroup menuLayout, MenuItem menuItem, Drawable menuIcon, int ItemId,
	                        View.OnClickListener listener) {
		addItemView(context, menuLayout, menuItem, menuIcon, ItemId, listener, backgroundResId);
	}
}
