package com.raldavo.serformance.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.raldavo.anader.ui.MQListView;

/**
 * List whose rows can be reordered by dragging their drag mark. While the finger moves, the row is
 * moved over the row under it (onSymbolMoved); on release the whole move is reported once
 * (onSymbolsShifted). The adapter receives both calls when it implements DragListener.
 */
public class OrderEditList extends MQListView {

	public interface DragListener {
		void onSymbolsShifted(int src, int dst);

		void onSymbolMoved(int src, int dst);
	}

	private boolean dragEnabled = true;
	private int dragMarkId;
	private boolean dragging;
	private int startPosition;
	private int dragPosition;
	private final Rect markRect = new Rect();

	public OrderEditList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OrderEditList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
		if (!enabled)
			dragging = false;
	}

	/**
	 * Id of the view inside each row that starts a drag when touched.
	 */
	public void setDragMarkId(int id) {
		dragMarkId = id;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) event.getX(), (int) event.getY()))
			return true;
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!dragging)
			return super.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE: {
				int y = (int) event.getY();
				int position = pointToPosition((int) event.getX(), y);
				DragListener listener = getDragListener();
				if (position != INVALID_POSITION && position != dragPosition && listener != null) {
					listener.onSymbolMoved(dragPosition, position);
					dragPosition = position;
				}
				// Near the top or bottom edge the list scrolls so rows out of sight can be reached.
				int edge = getHeight() / 8;
				if (y < edge)
					smoothScrollBy(-edge, 50);
				else if (y > getHeight() - edge)
					smoothScrollBy(edge, 50);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				dragging = false;
				DragListener listener = getDragListener();
				if (dragPosition != startPosition && listener != null)
					listener.onSymbolsShifted(startPosition, dragPosition);
				break;
			}
		}
		return true;
	}

	private boolean startDrag(int x, int y) {
		if (!dragEnabled || dragMarkId == 0 || getDragListener() == null)
			return false;
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION)
			return false;
		View row = getChildAt(position - getFirstVisiblePosition());
		View mark = row == null ? null : row.findViewById(dragMarkId);
		if (mark == null || mark.getVisibility() != VISIBLE)
			return false;
		mark.getDrawingRect(markRect);
		offsetDescendantRectToMyCoords(mark, markRect);
		if (!markRect.contains(x, y))
			return false;
		dragging = true;
		startPosition = position;
		dragPosition = position;
		return true;
	}

	private DragListener getDragListener() {
		ListAdapter adapter = getAdapter();
		return adapter instanceof DragListener ? (DragListener) adapter : null;
	}
}
