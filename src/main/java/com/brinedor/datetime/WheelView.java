/*
 * Rows are sized from the text size, and onDraw paints the previous, current and next items around
 * the vertical centre. Drag moves become whole-row steps measured from lastY, and a short tap
 * outside the middle row steps by one. Both paths go through setCurrentItem, which clamps the
 * index and notifies the listeners only on a real change.
 */
package com.brinedor.datetime;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical wheel: shows the current item between its neighbours. Dragging it up or down,
 * or tapping a neighbour, changes the current item.
 */
public class WheelView extends View {

	private static final int VISIBLE_ITEMS = 3;

	private WheelAdapter adapter;
	private int currentItem;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * lastY is the drag origin advanced by whole rows; downY is where the touch began and is used
	 * to tell a tap from a drag.
	 */
	private float lastY, downY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Resets to the first item without notifying listeners.
		currentItem = 0;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Sets the current item (kept within the adapter's range) and notifies the changing listeners. */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		// Clamping example: with 24 items, 30 becomes 23 and -2 becomes 0.
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int itemHeight() {
		// For example, 18sp at scale 2 gives 36px text and 72px rows.
		return (int) (paint.getTextSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int len = adapter == null ? 2 : Math.max(2, adapter.getMaximumLength());
		// Width fits the longest item plus two spare characters at a digit's width, with a minimum
		// length of 2.
		int width = (int) (paint.measureText("0") * (len + 2));
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null) {
			return;
		}
		int h = itemHeight();
		// Centres the three rows when the view is taller than they need.
		float top = (getHeight() - h * VISIBLE_ITEMS) / 2f;
		for (int i = -1; i <= 1; i++) {
			String item = adapter.getItem(currentItem + i);
			if (item != null) {
				paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
				// The baseline sits at 65% of the row: with h=72, the middle row's baseline is
				// top+72+46.8.
				canvas.drawText(item, getWidth() / 2f, top + (i + 1) * h + h * 0.65f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int h = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = event.getY();
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// An upward drag gives positive steps, toward later items. With h=72, a 150px rise
			// gives 2 steps, and lastY moves 144px, keeping 6px for the next move.
			int steps = (int) ((lastY - event.getY()) / h);
			if (steps != 0) {
				lastY -= steps * h;
				setCurrentItem(currentItem + steps);
			}
			return true;
		case MotionEvent.ACTION_UP:
			// Movement under a quarter row counts as a tap; with h=72, that means under 18px. A
			// tap on the middle row changes nothing.
			if (Math.abs(event.getY() - downY) < h / 4f) {
				float mid = getHeight() / 2f;
				if (event.getY() < mid - h / 2f) {
					setCurrentItem(currentItem - 1);
				} else if (event.getY() > mid + h / 2f) {
					setCurrentItem(currentItem + 1);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
