package com.raldavo.serformance.ui.common;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

//
// ListSwipeBase
//
// Touch listener for a ListView that recognises a horizontal swipe over a row. Directions use the
// bits 4 (left) and 8 (right); only the enabled ones are reported, once per gesture, through
// onActionTriggered. The number of fingers and the row where the swipe started can be read there.
//

public abstract class ListSwipeBase implements View.OnTouchListener {

	private static final int SWIPE_LEFT = 4;
	private static final int SWIPE_RIGHT = 8;

	private final ListView listView;
	private final int touchSlop;

	private boolean leftEnabled;
	private boolean rightEnabled;

	private float downX;
	private float downY;
	private int swipePosition = ListView.INVALID_POSITION;
	private int swipeCount;
	private boolean swiping;
	private boolean triggered;

	public ListSwipeBase (ListView listView) {
		this.listView = listView;
		this.touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	protected void setSwipeDirections (boolean left, boolean right) {
		leftEnabled = left;
		rightEnabled = right;
	}

	//
	// Method onActionTriggered
	//
	// Called once per gesture when the swipe passes the threshold in an enabled direction.
	//

	protected void onActionTriggered (int directions) {
	}

	public int getSwipeCount () {
		return swipeCount;
	}

	public int getSwipePosition () {
		return swipePosition;
	}

	@Override
	public boolean onTouch (View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swipePosition = listView.pointToPosition((int) downX, (int) downY);
			swipeCount = 1;
			swiping = false;
			triggered = false;
			return false;

		case MotionEvent.ACTION_POINTER_DOWN:
			swipeCount = Math.max(swipeCount, event.getPointerCount());
			return swiping;

		case MotionEvent.ACTION_MOVE: {
			if (swipePosition == ListView.INVALID_POSITION) {
				return false;
			}
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			if (!swiping) {
				// A mostly horizontal move past the slop takes the gesture from the list, which
				// gets a cancel so it drops its pressed row and does not scroll.
				if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
					return false;
				}
				swiping = true;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			// The threshold is a third of the list width.
			if (!triggered && Math.abs(dx) > listView.getWidth() / 3f) {
				int direction = dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
				if ((direction == SWIPE_LEFT && leftEnabled) || (direction == SWIPE_RIGHT && rightEnabled)) {
					triggered = true;
					onActionTriggered(direction);
				}
			}
			return true;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			boolean consumed = swiping;
			swiping = false;
			return consumed;
		}
		}
		return swiping;
	}
}
