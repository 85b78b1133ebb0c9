/*
 * Keeps a navigation back stack of Fragment and MainScreen entries for one activity and shows the
 * chosen fragment through the FragmentManager. Fragments are tagged with their class simple name,
 * and a fragment that is already added under that tag is not re-committed. After each change, the
 * activity is told which container changed if it implements OnContentChangeListener. The activity
 * is held weakly and must be set through setActivity before anything can be shown, including after
 * the router is rebuilt from a Parcel. Only MainScreens targeting R.id.content enter the stack,
 * and on tablets navigation can also open the chart in the right panel.
 */
package com.raldavo.serformance.tools;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.raldavo.anader.tools.DisplayUtils;
import com.raldavo.anader.ui.BaseActivity;
import com.raldavo.serformance.R;
import com.raldavo.serformance.ui.common.BaseDialogFragment;
import com.raldavo.serformance.ui.common.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.EmptyStackException;
import java.util.Stack;

public class FragmentRouter implements Parcelable, View.OnClickListener {

	/**
	 * Holds only Fragment or MainScreen objects, as enforced by pushBackStack, unless readList
	 * restores other types from a parcel. Index 0 is the root used by resetToRoot.
	 */
	private final Stack<Object> backStack = new Stack<>();
	@SuppressWarnings("BooleanVariable")
	private boolean rightPanelOpen = false;

	@SuppressWarnings("FieldNameHidesFieldInSuperclass")
	public static final Parcelable.Creator<FragmentRouter> CREATOR = new Parcelable.Creator<FragmentRouter>() {
		@Override
		public FragmentRouter createFromParcel(Parcel in) {
			return new FragmentRouter(in);
		}

		@Override
		public FragmentRouter[] newArray(int size) {
			return new FragmentRouter[size];
		}
	};

	@Override
	public void onClick(View v) {
		// Passing null makes popBackStackTo pop unconditionally, as long as more than one entry
		// remains.
		popBackStackTo(null);
	}

	/**
	 * Falls back to default toolbar and status-bar colors. On phones, the fragment's own colors
	 * override them, and a BaseDialogFragment's values win because they are read last. Tablets
	 * always keep the defaults. Null and missing-resource failures are swallowed and leave the bar
	 * unchanged.
	 */
	public void applyActionBarStyle(Fragment aFrag) {
		int colorId = R.drawable.actionbar_background;
		int navBarColor = R.color.nav_bar_blue;

		Activity act;
		if (aFrag == null) return;

		try {
			act = activityRef.get();

			if (!DisplayUtils.isTablet()) {
				if (aFrag instanceof BaseFragment) {
					colorId = ((BaseFragment) aFrag).getActionBarBackground();
					navBarColor = ((BaseFragment) aFrag).getNavBarColor();
				}
				if (aFrag instanceof BaseDialogFragment) {
					colorId = ((BaseDialogFragment) aFrag).getBackgroundRes();
					navBarColor = ((BaseDialogFragment) aFrag).getNavBarColor();
				}
			}
			if (act instanceof BaseActivity) {
				((BaseActivity) act).getToolbar().setBackgroundResource(colorId);
				applyStatusBarColor(act, navBarColor);
			}
		}
		catch (NullPointerException | IllegalStateException e) {}
		catch (Resources.NotFoundException e) {}
	}

	/**
	 * Returns false only when the fragment is already added and its class-name tag is present. Two
	 * instances of one class therefore count as the same fragment.
	 */
	private boolean addFragmentIfAbsent(FragmentManager fm, int cId, Fragment f) {
		final String tag = f.getClass().getSimpleName();

		if (f.isAdded() && hasFragmentWithTag(fm, tag))
			return false;

		fm.beginTransaction().add(cId, f, tag).commit();
		return true;
	}

	public void clear() {
		backStack.clear();
	}

	/**
	 * Returns null instead of throwing when the stack is empty.
	 */
	public Object peekBackStack() {
		try {
			return backStack.peek();
		}
		catch (NullPointerException | EmptyStackException e) {
			return null;
		}
	}

	private boolean hasFragmentWithTag(FragmentManager fm, String tag) {
		Fragment f = fm.findFragmentByTag(tag);
		return f != null;
	}

	private void notifyContentChanged(int containerId) {
		Activity a = activityRef == null ? null : activityRef.get();
		if (a != null && (a instanceof OnContentChangeListener))
			((OnContentChangeListener) a).onContentChanged(containerId);
	}

	public interface OnContentChangeListener {
		void onContentChanged(int containerId);
	}

	@SuppressWarnings({"UnusedDeclaration", "RefusedBequest"})
	public void handleIntent(Intent intent) {
		Fragment aFrag = currentFragment();

		if (aFrag instanceof BaseFragment)
			((BaseFragment) aFrag).onNewIntent(intent);
	}

	/**
	 * Returns true only when the top fragment is a BaseFragment whose hasCustomBack returns true.
	 */
	public boolean handleBackPressed() {
		Fragment aFrag = currentFragment();

		if (aFrag instanceof BaseFragment)
			return ((BaseFragment) aFrag).hasCustomBack();

		return false;
	}

	/**
	 * A MainScreen entry is resolved through getFragment(false). Returns null for an empty stack
	 * or any other entry type.
	 */
	public Fragment currentFragment() {
		Fragment fragment = null;

		try {
			final Object last = backStack.peek();

			if (last instanceof MainScreen)
				fragment = ((MainScreen) last).getFragment(false);
			else if (last instanceof Fragment)
				fragment = (Fragment) last;
		}
		catch (NullPointerException | EmptyStackException e) {}
		
		return fragment;
	}

	private boolean replaceFragment(FragmentManager fm, int cId, Fragment f) {
		String tag = f.getClass().getSimpleName();

		if (f.isAdded() && hasFragmentWithTag(fm, tag))
			return false;

		fm.beginTransaction().replace(cId, f, tag).commit();
		return true;
	}

	/**
	 * Calls onFragmentShown on the leaving fragment and pops it; an empty stack is ignored. It
	 * then navigates, so the new screen replaces the old one instead of stacking on it.
	 */
	public boolean popAndNavigate(MainScreen nextScreen, Bundle args) {
		try {
			Fragment f = currentFragment();

			if (f instanceof BaseFragment)
				((BaseFragment) f).onFragmentShown();

			backStack.pop();
			currentFragment();
		}
		catch (EmptyStackException e) {}

		return navigate(nextScreen, args);
	}

	public boolean popBackStackTo(Object backStackItem) {
		Fragment next;

		try {
			Fragment current = currentFragment();
			// Refuses when a target is given that is not the current fragment. The root is never
			// popped, because one entry is the minimum.
			if ((current != backStackItem && backStackItem != null) || backStack.size() <= 1)
				return false;

			if (current instanceof BaseFragment)
				((BaseFragment) current).onFragmentShown();

			backStack.pop();
			next = currentFragment();
		}
		catch (EmptyStackException e) {
			return false;
		}

		FragmentManager fm = fragmentManager();
		if (fm == null || next == null)
			return false;

		Object last = backStack.peek();
		MainScreen current = null;
		if (last instanceof MainScreen)
			current = (MainScreen) last;

		// Picks the container from the new top entry: a MainScreen's own container, otherwise
		// R.id.content. Returns true even when the replace was skipped because the fragment was
		// already present.
		if (current != null) {
			if (replaceFragment(fm, current.containerId, next))
				notifyContentChanged(current.containerId);
		} else if (replaceFragment(fm, R.id.content, next))
			notifyContentChanged(R.id.content);

		return true;
	}

	@SuppressWarnings("UnusedDeclaration")
	public boolean resetToRoot() {
		boolean res = false;

		try {
			// On an empty stack, Vector.get throws ArrayIndexOutOfBoundsException, which is caught
			// and leaves the result false.
			Object root = backStack.get(0);
			Fragment rootFrag = null;
			MainScreen rootScreen = null;

			if (root instanceof Fragment)
				rootFrag = (Fragment) root;
			else if (root instanceof MainScreen)
				rootScreen = (MainScreen) root;
			else
				return res;

			// Clears the stack before re-showing, so the root ends up as the only entry after
			// navigate or pushFragment pushes it again.
			backStack.clear();

			if (rootScreen != null)
				res = navigate(rootScreen, null);
			else
				res = pushFragment(rootFrag, null);
		}
		catch (NullPointerException | ArrayIndexOutOfBoundsException e) {}

		return res;
	}

	// ==== Navigation logic ===
	private WeakReference<Activity> activityRef;
	/**
	 * MainScreens for side or bottom containers are silently dropped, so the stack tracks only the
	 * main content area. Any other type throws IllegalArgumentException.
	 */
	private void pushBackStack(Object e) {
		boolean isApplicable = e instanceof Fragment || e instanceof MainScreen;

		if (!isApplicable)
			throw new IllegalArgumentException("You are trying to add a trash "
					+ "to the backstack [" + e.toString() + "]");

		if(e instanceof MainScreen && ((MainScreen) e).containerId != R.id.content)
			return;

		backStack.push(e);
	}

	/**
	 * Returns false if the activity is finishing or no FragmentManager is reachable. It returns
	 * true without committing when the fragment is already added, so callers still record it. If
	 * setArguments throws IllegalStateException, the fragment is shown without the new args.
	 */
	private synchronized boolean showFragment(Fragment f, int containerId, Bundle args) {
		FragmentManager fm;

		if (f == null || activityRef == null)
			return false;

		Activity a = activityRef.get();
		if(a != null && a.isFinishing()) {
			Journal.add("Router", "activity has been destroyed");
			return false;
		}

		if (f.isAdded()) return true;

		if (args != null) {
			try {
				f.setArguments(args);
			}
			catch (IllegalStateException e) {}
		}
		fm = fragmentManager();
		if (fm == null)
			return false;

		replaceFragment(fm, containerId, f);

		return true;
	}

	public boolean pushFragment(final Fragment f, Bundle args) {
		if (!showFragment(f, R.id.content, args))
			return false;

		pushBackStack(f);
		notifyContentChanged(R.id.content);
		return true;
	}

	/**
	 * Passes args != null to getFragment. A menu screen in the main container clears the stack and
	 * becomes the new root. Otherwise the screen is pushed unless it is already on top, which
	 * prevents duplicate entries from repeated taps.
	 */
	public boolean navigate(final MainScreen nextScreen, Bundle args) {
		if(nextScreen == null) return false;

		final Fragment next = nextScreen.getFragment(args != null);

		if(!showFragment(next, nextScreen.containerId, args)) return false;

		boolean cleanBackStack = nextScreen.isInMenu()
				&& nextScreen.containerId == R.id.content;

		boolean addToBackStack = cleanBackStack || nextScreen != peekBackStack();

		if (cleanBackStack) backStack.clear();
		if (addToBackStack) pushBackStack(nextScreen);

		// On tablets, showing a screen in the right panel sets rightPanelOpen only when that
		// screen is CHART. Most other screens outside the bottom container trigger a nested
		// navigate to CHART while the flag is false.
		if (DisplayUtils.isTablet()) {
			if (nextScreen.containerId == R.id.content_right) {
				rightPanelOpen = nextScreen == MainScreen.CHART;
			} else if(nextScreen.containerId != R.id.content_bottom
					&& nextScreen != MainScreen.NEWS_LIST
					&& nextScreen != MainScreen.CHAT_DIALOGS
					&& nextScreen != MainScreen.NEWS_CATEGORIES) {
				if (rightPanelOpen) {/*NOP*/} else navigate(MainScreen.CHART, null);
			}
		}

		notifyContentChanged(nextScreen.containerId);

		return true;
	}

	/**
	 * Re-shows the top entry, for example after the activity was replaced. On an empty stack, peek
	 * throws and the catch only logs, so no listener is notified. Any RuntimeException, including
	 * one from a null activityRef, ends the same way.
	 */
	public void showCurrent() {
		Fragment next;
		int containerId;
		try {
			Object current = this.backStack.peek();

			if (current instanceof MainScreen) {
				final MainScreen screen = (MainScreen) current;
				next = screen.getFragment(false);

				Activity fragmentActivity = next.getActivity();

				if (fragmentActivity == null)
					fragmentActivity = activityRef.get();

				FragmentManager fm = activityRef.get().getFragmentManager();

				// A cached fragment tied to another activity cannot be reused, so
				// getFragment(true) is asked for one and added only if absent.
				if (fragmentActivity != activityRef.get()) {
					next = screen.getFragment(true);
					if (!addFragmentIfAbsent(fm, screen.containerId, next))
						return;
					containerId = screen.containerId;
				}
				else if (replaceFragment(fm, screen.containerId, next))
					containerId = screen.containerId;
				else
					return;

			} else if (current instanceof Fragment) {
				next = (Fragment) current;
				FragmentManager fm = activityRef.get().getFragmentManager();
				replaceFragment(fm, R.id.content, next);
				containerId = R.id.content;

			} else if (!DisplayUtils.isTablet()) {
				navigate(MainScreen.QUOTES, null);
				containerId = R.id.content;

			} else {
				containerId = R.id.content;
			}
		} catch (RuntimeException e) {
			Journal.add("Router", "show fragment failed ["
					+e.toString()+"]");

			return;
		}
		notifyContentChanged(containerId);
	}

	/**
	 * Seeds the stack with QUOTES as the root. pushBackStack keeps it only if its container is
	 * R.id.content.
	 */
	public FragmentRouter(Activity activity) {
		setActivity(activity);
		pushBackStack(MainScreen.QUOTES);
	}

	/**
	 * Leaves activityRef null, so setActivity must be called before showing anything. An empty or
	 * unreadable list is replaced by the QUOTES fragment as the sole entry.
	 */
	private FragmentRouter(Parcel in) {
		if (in == null) return;

		ClassLoader cl = FragmentRouter.class.getClassLoader();

		if (cl != null) try {
			in.readList(backStack, null);
		} catch (Throwable th) {}

		if (backStack.empty())
			pushBackStack(MainScreen.QUOTES.getFragment(false));
	}

	/**
	 * A null activity is ignored and the previous reference is kept.
	 */
	public void setActivity(Activity activity) {
		if (activity != null)
			activityRef = new WeakReference<>(activity);
	}

	private FragmentManager fragmentManager() {
		if (activityRef == null)
			return null;
		// Checks the reference twice; either check alone returns null for a missing ref.
		final Activity activity = activityRef == null ? null : activityRef.get();

		if (activity != null)
			return activity.getFragmentManager();

		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (dest == null) return;

		// Writes into a scratch parcel first, so a failing entry leaves no partial list in dest. A
		// null list is written instead in that case.
		Parcel tmp = Parcel.obtain();
		try {
			tmp.writeList(backStack);
			dest.appendFrom(tmp, 0, tmp.dataSize());
		} catch (RuntimeException e) {
			dest.writeList(null);
		} finally {
			tmp.recycle();
		}
	}

	private void applyStatusBarColor(Activity act, int colorId) {
		// Status-bar coloring needs Lollipop or later and is skipped on tablets. getColor turns
		// the resource id into an ARGB value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !DisplayUtils.isTablet()) {
			try {
				int resolvedId = act.getResources().getColor(colorId);
				act.getWindow().setStatusBarColor(resolvedId);
			}
			catch (NullPointerException | IllegalStateException i) {}
			catch (Resources.NotFoundException e) {}
		}
	}
}
