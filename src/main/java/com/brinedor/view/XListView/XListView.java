/*
 * A ListView that adds a text header row and footer row and watches raw touches. It turns a pull
 * down from the top into a refresh callback and a pull up from the bottom into a load-more
 * callback. The decision is made in dispatchTouchEvent: top and bottom are sampled on finger down
 * and compared with the finger's travel on release, before the list itself handles the event. The
 * refreshing and loading flags stay set until the owner calls stopRefresh or stopLoadMore, and
 * they block repeat callbacks in the meantime.
 */
package com.brinedor.view.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 带下拉刷新头和加载更多尾的ListView：顶部下拉松开调用 onRefresh()，底部上拉、点击尾部
 * 或（自动加载时）滚动停在底部调用 onLoadMore()。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	private IXListViewListener mListener;
	private final TextView mHeaderText, mFooterText;
	private final int mPullDistance;
	private boolean mEnablePullRefresh = true, mEnablePullLoad, mAutoLoad;
	private boolean mPullRefreshing, mPullLoading;
	private float mDownY;
	private boolean mAtTop, mAtBottom;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sets the pull threshold to 60 dp in pixels, e.g. 120 px at density 2.0. wrap reads it
		// for padding, so it must be set before the rows are built.
		mPullDistance = (int) (60 * getResources().getDisplayMetrics().density);
		mHeaderText = new TextView(context);
		mFooterText = new TextView(context);
		// Both rows are added unselectable here, so the header sits at position 0 and the footer
		// at getCount()-1.
		addHeaderView(wrap(mHeaderText), null, false);
		View footer = wrap(mFooterText);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		mHeaderText.setVisibility(GONE);
		mFooterText.setVisibility(GONE);
		// Registers the list itself as scroll listener, to auto-load on idle and to forward
		// onScroll.
		super.setOnScrollListener(this);
	}

	// 外包一层，内容GONE时该行高度为0
	private View wrap(TextView text) {
		int pad = mPullDistance / 4;
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, pad, 0, pad);
		LinearLayout layout = new LinearLayout(getContext());
		layout.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return layout;
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// A refresh in progress keeps its header visible until stopRefresh.
		if (!enable && !mPullRefreshing) {
			mHeaderText.setVisibility(GONE);
		}
	}

	/**
	 * @param enable   是否可加载更多（显示尾部）
	 * @param autoLoad 滚动停在底部时自动加载
	 */
	public void setPullLoadEnable(boolean enable, boolean autoLoad) {
		mEnablePullLoad = enable;
		mAutoLoad = autoLoad;
		// The text reflects a load already running, so toggling during a load keeps showing that
		// it is loading.
		mFooterText.setText(mPullLoading ? "正在加载..." : "查看更多");
		mFooterText.setVisibility(enable ? VISIBLE : GONE);
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		mHeaderText.setVisibility(GONE);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		// The footer stays visible. Only setPullLoadEnable(false, …) hides it.
		mFooterText.setText("查看更多");
	}

	private void startRefresh() {
		// Blocks a second callback while the first is still running.
		if (!mEnablePullRefresh || mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		mHeaderText.setText("正在刷新...");
		mHeaderText.setVisibility(VISIBLE);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterText.setText("正在加载...");
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	// 头部行收起时高度为0，可能不在可见行中，此时第1行在顶部也算到顶
	private boolean atTop() {
		int first = getFirstVisiblePosition();
		// Example: with the header hidden, first visible position 1 with its top at 0 counts as
		// top. Any first child scrolled above the edge does not.
		return (first == 0 || first == 1 && mHeaderText.getVisibility() == GONE) && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	private boolean atBottom() {
		// An empty list counts as bottom. Otherwise the last row, the footer, must be fully inside
		// the view.
		return getChildCount() == 0 || getLastVisiblePosition() >= getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			// Sampled only at the start of the gesture, so reaching the top mid-drag does not arm
			// a refresh.
			mAtTop = atTop();
			mAtBottom = atBottom();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			if (mAtTop && dy > 0 && mEnablePullRefresh && !mPullRefreshing) {
				// Gives a live hint while dragging. Past the threshold, the text invites the user
				// to release.
				mHeaderText.setText(dy > mPullDistance ? "松开刷新" : "下拉刷新");
				mHeaderText.setVisibility(VISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float d = ev.getY() - mDownY;
			boolean up = ev.getAction() == MotionEvent.ACTION_UP;
			// Only ACTION_UP triggers a callback; CANCEL only resets. At density 2, releasing 130
			// px below the start at the top refreshes, while 100 px only hides the hint.
			if (up && mAtTop && d > mPullDistance) {
				startRefresh();
			} else if (up && mAtBottom && d < -mPullDistance) {
				startLoadMore();
			}
			if (!mPullRefreshing) {
				mHeaderText.setVisibility(GONE);
			}
			mAtTop = mAtBottom = false;
			break;
		}
		// The event always reaches the list too, so a pull still scrolls it normally.
		return super.dispatchTouchEvent(ev);
	}

	// 头、尾两行不交给外部的点击监听：点尾部即加载更多
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// A tap on the footer, the last position, loads more. The header at 0 returns false
		// without reaching the outside listener.
		if (position == getCount() - 1) {
			startLoadMore();
			return true;
		}
		return position > 0 && super.performItemClick(view, position, id);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More than two items means there is at least one data row besides the header and footer.
		if (scrollState == SCROLL_STATE_IDLE && mAutoLoad && getCount() > 2
				&& getLastVisiblePosition() >= getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Forwarded without positions, so the listener gets only the notice.
		if (mListener != null) {
			mListener.onScroll();
		}
	}
}
