/*
 * An ActionMode that is also its own Menu and draws its items as icon buttons inside a
 * caller-supplied action bar view rather than the platform bar. The constructor finds the title,
 * bar and item container inside that view, then posts a task to the main thread that shows the
 * bar, empties the item list, lets the callback fill it in onCreateActionMode and builds one view
 * per item. invalidate repeats the fill-and-build cycle through onPrepareActionMode. A click on an
 * item view is mapped back to its item by view id and sent to onActionItemClicked, while a click
 * on the title calls finish, which hides the bar and calls onDestroyActionMode. Many Menu and
 * MenuItem features are not stored and return null, false or 0.
 */
package com.raldavo.anader.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import java.util.Vector;

public class ContextActionMode extends ActionMode implements Menu, View.OnClickListener {

	/**
	 * Both animations are static and are recreated by every constructor, so all instances share
	 * whichever pair was built last.
	 */
	private static Animation showAnimation;

	private static Animation hideAnimation;

	private final ActionMode.Callback callback;

	private final Context context;

	/**
	 * Items stay in insertion order; their order value is stored but never used to sort, so views
	 * appear in the sequence add was called.
	 */
	private final Vector<ContextMenuItem> menuItems = new Vector<ContextMenuItem>();

	private final View customView;

	private final ViewGroup menuLayout;

	private final TextView titleView;

	private final View actionBarView;

	/**
	 * Serves both to find the title view and, in onClick, to recognise a title click, so an item
	 * whose id equals this value finishes the mode instead of being dispatched.
	 */
	private final int titleId;

	private final boolean animated;

	private final int backgroundResId;

	/**
	 * Bound to the main looper, so the posted create step and the delayed hide both run on the UI
	 * thread whatever thread built the mode.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ContextActionMode(Context context, View customActionBar, ActionMode.Callback callback,
	                         boolean animated, int titleId, int actionBarId, int menuLayoutId, int backgroundResId) {
		this.titleId = titleId;
		this.backgroundResId = backgroundResId;
		this.animated = animated;

		showAnimation = new AlphaAnimation(0f, 1f);
		showAnimation.setDuration(150);
		hideAnimation = new AlphaAnimation(1f, 0f);
		hideAnimation.setDuration(150);

		this.context = context;
		this.callback = callback;

		customView = customActionBar;
		// With no custom bar, all three views stay null and every later view update is skipped,
		// leaving only the item list and the callbacks working.
		titleView = customView == null ? null : (TextView) customView.findViewById(titleId);
		actionBarView = customView == null ? null : customView.findViewById(actionBarId);
		menuLayout = actionBarView == null ? null : (ViewGroup) actionBarView.findViewById(menuLayoutId);

		if (titleView != null) {
			titleView.setOnClickListener(this);
			// The title starts empty; the callback can set it through setTitle during
			// onCreateActionMode.
			titleView.setText(null);
		}

		if (this.callback != null) {
			// Even with zero delay this runs only after the constructor returns, so the caller
			// already holds the mode before onCreateActionMode is called and before any item view
			// exists.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (actionBarView != null) {
						actionBarView.setVisibility(View.VISIBLE);
					}
					// Clearing first means the callback always starts from an empty menu.
					clear();

					callback.onCreateActionMode(ContextActionMode.this, ContextActionMode.this);
					rebuildMenuViews();
				}
			}, 0);
		}

		if (actionBarView != null && this.animated) {
			actionBarView.setAnimation(showAnimation);
		}
	}

	/**
	 * Throws away every item view and rebuilds from the list; addItemView skips items with no
	 * icon, so an item with only a title gets no view and cannot be clicked.
	 */
	private void rebuildMenuViews() {
		if (menuLayout != null) {
			menuLayout.removeAllViews();
		}
		for (int i = 0; i < menuItems.size(); i++) {
			MenuItem menuItem = menuItems.get(i);
			if (menuItem != null)
				FragmentMenu.addItemView(context, menuLayout, menuItem,
						menuItem.getIcon(), menuItem.getItemId(), this,
						backgroundResId);
		}
	}

	@Override
	public MenuItem add(CharSequence title) {
		// Untitled adds all get id 0, so findItem(0) and a click on such a view always resolve to
		// the first of them.
		return add(0, 0, 0, title);
	}

	@Override
	public MenuItem add(int resId) {
		return add(context.getString(resId));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		// A new item is only stored; no view exists for it until rebuildMenuViews runs after
		// onCreateActionMode or invalidate.
		menuItems.add(new ContextMenuItem(context, groupId, itemId, order, title));
		return menuItems.lastElement();
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return add(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
	                            Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	@Override
	public SubMenu addSubMenu(int resId) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		return null;
	}

	@Override
	public void close() {
	}

	@Override
	public View getCustomView() {
		return null;
	}

	@Override
	public Menu getMenu() {
		return this;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return null;
	}

	@Override
	public CharSequence getSubtitle() {
		return null;
	}

	@Override
	public CharSequence getTitle() {
		// Without a title view this returns an empty string, never null.
		return titleView != null ? titleView.getText() : "";
	}

	@Override
	public boolean hasVisibleItems() {
		for (int i = 0; i < menuItems.size(); i++) {
			if (menuItems.get(i) != null && menuItems.get(i).isVisible())
				return true;
		}
		return false;
	}

	@Override
	public void invalidate() {
		if (callback != null) {
			// The boolean from onPrepareActionMode is ignored; the views are rebuilt either way.
			// Without a callback nothing is refreshed, not even after direct add or removeItem
			// calls.
			callback.onPrepareActionMode(this, this);
			rebuildMenuViews();
		}
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onClick(View view) {
		// addItemView gives each item view its item id as view id, so the id alone identifies
		// which item was tapped; the title id is checked first.
		if (view != null && view.getId() == titleId) {
			finish();
		} else if (callback != null && view != null) {
			MenuItem item = findItem(view.getId());
			if (item != null) {
				callback.onActionItemClicked(this, item);
			}
		}
	}

	@Override
	public void removeGroup(int groupId) {
	}

	@Override
	public void removeItem(int itemId) {
		// Removes only the first item with this id, and its view stays on screen until the next
		// invalidate.
		MenuItem item = findItem(itemId);
		if (item != null) {
			menuItems.remove(item);
		}
	}

	@Override
	public void setCustomView(View view) {
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}

	@Override
	public void setSubtitle(int resId) {
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
	}

	@Override
	public void setTitle(CharSequence title) {
		if (titleView != null)
			titleView.setText(title);
	}

	@Override
	public void setTitle(int resId) {
		final Resources r = context.getResources();
		if (r != null) {
			setTitle(r.getString(resId));
		}
	}

	@Override
	public int size() {
		return menuItems.size();
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public void finish() {
		// When animated, the hide animation is set and the bar is made GONE only after the
		// animation's 150 ms, so the fade can play before the bar disappears; otherwise it goes at
		// once.
		if (actionBarView != null) {
			if (animated) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						actionBarView.setVisibility(View.GONE);
					}
				}, hideAnimation.getDuration());
				actionBarView.setAnimation(hideAnimation);
			} else {
				actionBarView.setVisibility(View.GONE);
			}
		}

		// onDestroyActionMode runs immediately, before a delayed hide has happened.
		if (callback != null) {
			callback.onDestroyActionMode(this);
		}
	}

	@Override
	public void clear() {
		// Leaves existing item views on screen until they are rebuilt.
		menuItems.clear();
	}

	@Override
	public MenuItem findItem(int id) {
		for (int i = 0; i < menuItems.size(); i++) {
			if (menuItems.get(i) != null && menuItems.get(i).getItemId() == id)
				return menuItems.get(i);
		}
		return null;
	}

	@Override
	public MenuItem getItem(int index) {
		// An index at or past the size yields null, while a negative index still reaches
		// Vector.get and throws.
		return index < menuItems.size() ? menuItems.get(index) : null;
	}

	/**
	 * Stores id, group, order, title and icon plus four boolean states packed into one int.
	 * Shortcuts, intents, action views and click listeners are not kept, and their setters return
	 * null instead of this item.
	 */
	private static class ContextMenuItem implements MenuItem {

		/**
		 * Visibility is stored inverted as HIDDEN, so the starting value ENABLED (8) means
		 * enabled, visible, not checkable and not checked.
		 */
		private static final int CHECKABLE = 1;
		private static final int CHECKED = 2;
		private static final int HIDDEN = 4;
		private static final int ENABLED = 8;

		private final int itemId;
		private final int groupId;
		private final int order;
		private Context context;
		private CharSequence title;
		private Drawable icon;

		private int flags = ENABLED;

		public ContextMenuItem(Context context, int groupId, int itemId, int order, CharSequence title) {
			this.context = context;
			this.itemId = itemId;
			this.groupId = groupId;
			this.order = order;
			this.title = title;
		}

		@Override
		public boolean collapseActionView() {
			return false;
		}

		@Override
		public boolean expandActionView() {
			return false;
		}

		@Override
		public ActionProvider getActionProvider() {
			return null;
		}

		@Override
		public View getActionView() {
			return null;
		}

		@Override
		public char getAlphabeticShortcut() {
			return 0;
		}

		@Override
		public int getGroupId() {
			return groupId;
		}

		@Override
		public Drawable getIcon() {
			return icon;
		}

		@Override
		public Intent getIntent() {
			return null;
		}

		@Override
		public int getItemId() {
			return itemId;
		}

		@Override
		public ContextMenu.ContextMenuInfo getMenuInfo() {
			return null;
		}

		@Override
		public char getNumericShortcut() {
			return 0;
		}

		@Override
		public int getOrder() {
			return order;
		}

		@Override
		public SubMenu getSubMenu() {
			return null;
		}

		@Override
		public CharSequence getTitle() {
			return title;
		}

		@Override
		public CharSequence getTitleCondensed() {
			return null;
		}

		@Override
		public boolean hasSubMenu() {
			return false;
		}

		@Override
		public boolean isActionViewExpanded() {
			return false;
		}

		@Override
		public boolean isCheckable() {
			return (flags & CHECKABLE) != 0;
		}

		@Override
		public boolean isChecked() {
			return (flags & CHECKED) != 0;
		}

		@Override
		public boolean isEnabled() {
			return (flags & ENABLED) != 0;
		}

		@Override
		public boolean isVisible() {
			return (flags & HIDDEN) == 0;
		}

		@Override
		public MenuItem setActionProvider(ActionProvider actionProvider) {
			return null;
		}

		@Override
		public MenuItem setActionView(int resId) {
			return null;
		}

		@Override
		public MenuItem setActionView(View view) {
			return null;
		}

		@Override
		public MenuItem setAlphabeticShortcut(char alphaChar) {
			return null;
		}

		@Override
		public MenuItem setCheckable(boolean checkable) {
			// Clears the bit, then sets it if requested: from 8, setCheckable(true) gives (8 & ~1)
			// | 1 = 9.
			flags = (flags & ~CHECKABLE) | (checkable ? CHECKABLE : 0);
			return this;
		}

		@Override
		public MenuItem setChecked(boolean checked) {
			flags = (flags & ~CHECKED) | (checked ? CHECKED : 0);
			return this;
		}

		@Override
		public MenuItem setEnabled(boolean enabled) {
			flags = (flags & ~ENABLED) | (enabled ? ENABLED : 0);
			return this;
		}

		@Override
		public MenuItem setIcon(Drawable icon) {
			this.icon = icon;
			return this;
		}

		@Override
		public MenuItem setIcon(int iconRes) {
			// Without a context the icon is left unchanged and the item is returned as is.
			if (context == null) {
				return this;
			}
			return setIcon(context.getResources().getDrawable(iconRes));
		}

		@Override
		public MenuItem setIntent(Intent intent) {
			return null;
		}

		@Override
		public MenuItem setNumericShortcut(char numericChar) {
			return null;
		}

		@Override
		public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
			return null;
		}

		@Override
		public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
			return null;
		}

		@Override
		public MenuItem setShortcut(char numericChar, char alphaChar) {
			return null;
		}

		@Override
		public void setShowAsAction(int actionEnum) {
		}

		@Override
		public MenuItem setShowAsActionFlags(int actionEnum) {
			return null;
		}

		@Override
		public MenuItem setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		@Override
		public MenuItem setTitle(int title) {
			if (context == null) {
				return this;
			}
			return setTitle(context.getString(title));
		}

		@Override
		public MenuItem setTitleCondensed(CharSequence title) {
			return null;
		}

		@Override
		public MenuItem setVisible(boolean visible) {
			// The bit is set when hiding: from 9, setVisible(false) gives 9 | 4 = 13, and
			// isVisible then sees bit 4 and returns false.
			flags = (flags & ~HIDDEN) | (visible ? 0 : HIDDEN);
			return this;
		}

	}
}
