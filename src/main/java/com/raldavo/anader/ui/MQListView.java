/*
 * A ListView that keeps focus and the soft keyboard from staying on recycled rows, and that
 * tolerates adapter mismatches while drawing. Rows moved to the scrap heap lose focus and hide the
 * keyboard. A resize clears focus on the deepest focused child and then restores it. Drawing
 * ignores IndexOutOfBoundsException, while the same exception during accessibility setup is
 * rethrown with the view's resource name and the unwrapped adapter's class name.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MQListView extends ListView {

	/**
	 * Shared by every instance, since it holds no per-list state and acts only on the view it is
	 * handed.
	 */
	private static final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {

		@Override
		public void onMovedToScrapHeap(View v) {

			if (v != null && v.hasFocus()) {
				v.clearFocus();

				InputMethodManager inputManager = (InputMethodManager) v
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);

				if (inputManager != null) {
					// Hiding the keyboard here keeps it from staying open for a field whose row is
					// about to be reused.
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		}

	};
//--------------------------------------------------------------------------------------------------

	public MQListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListView();
	}

//--------------------------------------------------------------------------------------------------

	public MQListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListView();
	}

//--------------------------------------------------------------------------------------------------

	private String getAdapterName() {

		try {
			ListAdapter adapter = getAdapter();
			// Loops instead of unwrapping once, so nested HeaderViewListAdapter layers are also
			// removed.
			while (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
			}

			return (adapter == null ? "null" : adapter.getClass().getName());
		}
		catch (Throwable e) {
			return "unknown";
		}

	}

//--------------------------------------------------------------------------------------------------

	private void initListView() {
		setFooterDividersEnabled(false);
		setRecyclerListener(recyclerListener);
	}

//--------------------------------------------------------------------------------------------------

	private String getResourceName() {
		try {
			// Views with no id, or with an id missing from the resources, throw here and fall
			// through to "unknown".
			String name = getResources().getResourceName(getId());

			if (name != null) {
				return name;
			}

		}
		catch (Throwable e) {
		}

		return "unknown";
	}

//--------------------------------------------------------------------------------------------------

	private View getDeepestFocusedChild() {

		// Follows the focus chain down to the view that actually holds focus
		View view = this;
		View focusedView;

		// Returns null when nothing in this subtree has focus: the chain then ends at a group with
		// no focused child, or at a view that is not a group.
		while (view != null) {

			if ( view.isFocused() ) {
				focusedView = view;
				return focusedView;
			}

			if ( view instanceof ViewGroup ) {
				view = ((ViewGroup) view).getFocusedChild();
			}
			else {
				view = null;
			}

		}

		return null;
	}

//--------------------------------------------------------------------------------------------------

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
		} catch (IndexOutOfBoundsException e) {
			// drawing errors caused by adapter inconsistencies are ignored
		}
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		try {
			super.onInitializeAccessibilityNodeInfo(info);
		}
		catch (IndexOutOfBoundsException e) {
			throw new RuntimeException("Error in list view: \"" + getResourceName() + "\" with adapter: \"" + getAdapterName() + "\"", e); //NON-NLS
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The same child is cleared before the size change and asked to take focus again after it,
		// so focus survives the resize.
		View child = getDeepestFocusedChild();
		if (child != null) {
			child.clearFocus();
		}
		super.onSizeChanged(w, h, oldw, oldh);
		if (child != null) {
			child.requestFocus();
		}

	}

	@Override
	public boolean showContextMenuForChild(final View originalView) {
		return super.showContextMenuForChild(originalView);
	}

}
