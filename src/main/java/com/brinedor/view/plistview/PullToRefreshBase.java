/*
 * An abstract LinearLayout that creates its scrollable child through a subclass hook and watches
 * gestures in dispatchTouchEvent. It records on finger down whether the child was at its top or
 * bottom, and measures on finger up how far the finger moved. A long enough pull shows a status
 * line and calls the listener; later pulls are ignored until onRefreshComplete clears the flag and
 * hides both lines. Subclasses decide what counts as top and bottom and must place mHeader and
 * mFooter inside the child.
 */
package com.brinedor.view.plistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 包住一个可滚动的View：在其顶部下拉、或在其底部上拉并松开时，通知监听器刷新或加载更多，
 * 直到 onRefreshComplete()。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** 下拉刷新 / 上拉加载更多 */
	public static interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** 顶部、底部的提示行（内容GONE时高度为0），由子类放进可滚动的View */
	protected final View mHeader, mFooter;
	private final TextView mHeaderText, mFooterText;
	private final T mRefreshableView;
	private final int mPullDistance;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	private float mDownY;
	private boolean mReadyDown, mReadyUp;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Must be set before wrap runs, because wrap pads by a quarter of it, e.g. 30 px at
		// density 2.0.
		mPullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderText = new TextView(context);
		mFooterText = new TextView(context);
		mHeader = wrap(mHeaderText);
		mFooter = wrap(mFooterText);
		// Called from this constructor, so the subclass's own fields are not yet initialised. Only
		// mHeader and mFooter, built just above, are ready.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private View wrap(TextView text) {
		int pad = mPullDistance / 4;
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, pad, 0, pad);
		// Hidden from the start, so the wrapper row has zero height until show().
		text.setVisibility(GONE);
		LinearLayout layout = new LinearLayout(getContext());
		layout.addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return layout;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 内容已在顶部 */
	protected abstract boolean isReadyForPullDown();

	/** 内容已在底部 */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderText.setVisibility(GONE);
		mFooterText.setVisibility(GONE);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mReadyDown = isReadyForPullDown();
			mReadyUp = isReadyForPullUp();
			break;
		case MotionEvent.ACTION_UP:
			float dy = ev.getY() - mDownY;
			// Nothing fires while a previous refresh runs or when no listener is set. A pull down
			// wins when both are armed, as with a list shorter than the view.
			if (!mRefreshing && mListener != null) {
				if (mReadyDown && dy > mPullDistance) {
					show(mHeaderText, "正在刷新...");
					mListener.onPullDownToRefresh(this);
				} else if (mReadyUp && dy < -mPullDistance) {
					show(mFooterText, "正在加载...");
					mListener.onPullUpToRefresh(this);
				}
			}
			mReadyDown = mReadyUp = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mReadyDown = mReadyUp = false;
			break;
		}
		// Always passed on, so the child still scrolls with the gesture.
		return super.dispatchTouchEvent(ev);
	}

	private void show(TextView text, String msg) {
		// Set before the listener is called, so a quick second pull is ignored.
		mRefreshing = true;
		text.setText(msg);
		text.setVisibility(VISIBLE);
	}
}
