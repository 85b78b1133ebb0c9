package com.raldavo.serformance.ui.common;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

//
// SwipeButtonsListener
//
// Touch listener for a ListView whose rows hold a hidden group of buttons (the view with
// buttonsViewId). Swiping a row to the left shows its buttons, swiping right or touching another
// row hides them. A click on a shown button is reported with the row's list position.
//

public class SwipeButtonsListener implements View.OnTouchListener {

	private final ListView listView;
	private final int buttonsViewId;
	private final int touchSlop;

	private View touchedRow;
	private View shownButtons;
	private float downX;
	private float downY;
	private boolean swiping;

	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick (View button) {
			View row = findRow(button);
			int position = row == null ? ListView.INVALID_POSITION : listView.getPositionForView(row);
			onSwipeButtonClick(button, position);
		}
	};

	public SwipeButtonsListener (ListView listView, int buttonsViewId) {
		this.listView = listView;
		this.buttonsViewId = buttonsViewId;
		this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	//
	// Method onTouchDown
	//
	// Called with the row under the finger when a touch starts. Returns whether the touch is
	// consumed; a touch outside the shown buttons' row hides them.
	//

	protected boolean onTouchDown (View v, MotionEvent event) {
		if (shownButtons != null && findRow(shownButtons) != v) {
			hideButtons();
		}
		return false;
	}

	//
	// Method updateSwipeButtons
	//
	// Prepares the buttons of a row before they are shown: each child gets the click listener and
	// a text child is kept within maxButtonWidth.
	//

	public void updateSwipeButtons (View swiped, int maxButtonWidth) {
		if (!(swiped instanceof ViewGroup)) {
			swiped.setOnClickListener(buttonClickListener);
			return;
		}
		ViewGroup group = (ViewGroup) swiped;
		for (int i = 0; i < group.getChildCount(); i++) {
			View button = group.getChildAt(i);
			button.setOnClickListener(buttonClickListener);
			if (button instanceof TextView) {
				((TextView) button).setMaxWidth(maxButtonWidth);
			}
		}
	}

	//
	// Method onSwipeButtonClick
	//
	// Called when a shown button is clicked; hides the buttons.
	//

	public void onSwipeButtonClick (View button, int position) {
		hideButtons();
	}

	@Override
	public boolean onTouch (View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swiping = false;
			touchedRow = rowAt((int) downX, (int) downY);
			return touchedRow != null && onTouchDown(touchedRow, event);

		case MotionEvent.ACTION_MOVE: {
			if (touchedRow == null) {
				return false;
			}
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			if (!swiping) {
				if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
					// The list scrolls; shown buttons would move to recycled rows, so they close.
					hideButtons();
					touchedRow = null;
					return false;
				}
				if (Math.abs(dx) <= touchSlop) {
					return false;
				}
				// The list gets a cancel so it drops the pressed row and does not scroll.
				swiping = true;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
				if (dx < 0) {
					showButtons(touchedRow);
				} else {
					hideButtons();
				}
			}
			return true;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			boolean consumed = swiping;
			swiping = false;
			touchedRow = null;
			return consumed;
		}
		}
		return swiping;
	}

	private void showButtons (View row) {
		View buttons = row.findViewById(buttonsViewId);
		if (buttons == null || buttons == shownButtons) {
			return;
		}
		hideButtons();
		// Each button may take at most a quarter of the row.
		updateSwipeButtons(buttons, row.getWidth() / 4);
		buttons.setVisibility(View.VISIBLE);
		shownButtons = buttons;
	}

	private void hideButtons () {
		if (shownButtons != null) {
			shownButtons.setVisibility(View.GONE);
			shownButtons = null;
		}
	}

	private View rowAt (int x, int y) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			View child = listView.getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	// The direct child of the list that holds the given view, or null.
	private View findRow (View view) {
		while (view != null && view.getParent() != listView) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return view;
	}
}
