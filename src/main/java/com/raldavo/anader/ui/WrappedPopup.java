/*
 * A focusable popup lists an adapter's rows on a white card and reports which row was tapped. The
 * constructor sets the card background before any adapter is given, because setAdapter measures
 * every row and adds that background's side padding to size the width. A tap dismisses the popup,
 * then passes the position to the listener set through setOnItemSelectListener.
 */
package com.raldavo.anader.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.raldavo.anader.tools.DisplayUtils;

/**
 * Drop-down list popups.
 */
public class WrappedPopup {

	/**
	 * A PopupWindow that shows an adapter as a list on a card, as wide as its widest row. Picking a
	 * row closes the popup and then reports the row's position.
	 */
	public static class WrappedPopupBuilder extends PopupWindow implements AdapterView.OnItemClickListener {

		public interface ItemSelectListener {
			void onItemSelected(int position);
		}

		private final Context context;
		private final ListView listView;
		private ItemSelectListener listener;

		public WrappedPopupBuilder(Context context) {
			super(context);
			this.context = context;
			listView = new ListView(context);
			listView.setOnItemClickListener(this);
			setContentView(listView);
			// Border 2dp, corners 4dp. The card's getPadding returns the 2dp border, rounded up,
			// which measureWidth adds on each side.
			setBackgroundDrawable(new CardDrawable(context.getResources(), Color.WHITE,
					DisplayUtils.dpToPx(2), DisplayUtils.dpToPx(4), DisplayUtils.dpToPx(4)));
			// Height follows the list, while the width is set only in setAdapter.
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Together with outside-touchable, this lets a tap outside the popup or Back close it.
			setFocusable(true);
			setOutsideTouchable(true);
		}

		public void setAdapter(ListAdapter adapter) {
			listView.setAdapter(adapter);
			// The width is measured once here, so rows added to the adapter later do not widen the
			// popup.
			setWidth(measureWidth(adapter));
		}

		public void setOnItemSelectListener(ItemSelectListener listener) {
			this.listener = listener;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Dismissed before the callback runs, so the listener always sees the popup already
			// closed.
			dismiss();
			if (listener != null)
				listener.onItemSelected(position);
		}

		/**
		 * Widest row measured unbounded, plus the background's side padding.
		 */
		private int measureWidth(ListAdapter adapter) {
			int width = 0;
			if (adapter != null) {
				FrameLayout parent = new FrameLayout(context);
				// UNSPECIFIED lets each row take its natural width. For example, rows of 120 and
				// 180 px give 180, plus the padding on both sides.
				int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				for (int i = 0; i < adapter.getCount(); i++) {
					// The throwaway FrameLayout gives getView a parent to build layout params
					// from, without attaching the rows to the list.
					View row = adapter.getView(i, null, parent);
					if (row == null)
						continue;
					row.measure(spec, spec);
					width = Math.max(width, row.getMeasuredWidth());
				}
			}
			Rect padding = new Rect();
			Drawable background = getBackground();
			if (background != null)
				background.getPadding(padding);
			return width + padding.left + padding.right;
		}
	}
}
