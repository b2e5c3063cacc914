/*
 * The header is always list item 0 and is hidden by a negative top padding equal to its measured
 * height. onTouchEvent turns vertical drags at the top into PULL or RELEASE by shrinking that
 * padding, and a lift in RELEASE shows the header fully and calls the refresh listener;
 * onScrollStateChanged shows the footer and calls the last-scroll listener when the list settles
 * on its last position. Each stays busy until its complete method is called.
 */
package com.lorverix.lifeclock.view;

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
 * A list with a pull-down refresh header at list position 0 and a loading footer. Pulling the
 * list down at its top past the header's height and releasing calls onRefresh; scrolling to the
 * last row calls onLastScroll. The caller ends each with onRefreshComplete/onLastScrollComplete.
 */
public class PullToFreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLastScrollListener {
		void onLastScroll();
	}

	/**
	 * DONE hides the header, PULL and RELEASE show part of it, and REFRESHING shows all of it and
	 * blocks touch tracking.
	 */
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	private LinearLayout header;
	private TextView headerTv;
	private TextView footerTv;
	private int headerHeight;
	private int state = DONE;
	private boolean tracking;
	private float startY;
	private boolean loadingMore;
	private OnRefreshListener refreshListener;
	private OnLastScrollListener lastScrollListener;

	public PullToFreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = (int) (15 * getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		headerTv = new TextView(context);
		headerTv.setGravity(Gravity.CENTER);
		headerTv.setPadding(0, padding, 0, padding);
		headerTv.setText("下拉刷新");
		header.addView(headerTv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// Measuring with unspecified specs gives the header's natural height before any layout
		// pass.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header);

		LinearLayout footer = new LinearLayout(context);
		footerTv = new TextView(context);
		footerTv.setGravity(Gravity.CENTER);
		footerTv.setPadding(0, padding, 0, padding);
		footerTv.setText("正在加载...");
		footerTv.setVisibility(View.GONE);
		footer.addView(footerTv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// isSelectable false keeps the footer row from being clicked or selected.
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLastScrollListener(OnLastScrollListener listener) {
		lastScrollListener = listener;
	}

	/** Hides the header again after a refresh. */
	public void onRefreshComplete() {
		setState(DONE, 0);
	}

	/** Hides the footer again after loading more. */
	public void onLastScrollComplete() {
		loadingMore = false;
		footerTv.setVisibility(View.GONE);
	}

	private void setState(int newState, int pulled) {
		state = newState;
		headerTv.setText(state == RELEASE ? "松开刷新" : state == REFRESHING ? "正在刷新..."
				: "下拉刷新");
		// Padding follows the pull: headerHeight 60 and pulled 40 give -20, so 40 pixels of header
		// show.
		header.setPadding(0, state == REFRESHING ? 0 : state == DONE ? -headerHeight
				: pulled - headerHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state != REFRESHING && refreshListener != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				tracking = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Tracking starts on the first move seen while row 0 is visible, not on
				// ACTION_DOWN, so a drag that scrolls the list up to its top picks up from there.
				if (!tracking && getFirstVisiblePosition() == 0) {
					tracking = true;
					startY = ev.getY();
				}
				if (tracking) {
					// The header follows half the finger's travel.
					int pulled = (int) ((ev.getY() - startY) / 2);
					// E.g. the finger moves 150 pixels: pulled is 75, and with a header 60 high
					// the state becomes RELEASE.
					if (pulled > 0) {
						setState(pulled >= headerHeight ? RELEASE : PULL, pulled);
						// Keeps the list at its top while the header grows.
						setSelection(0);
					} else if (state != DONE) {
						setState(DONE, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				// Only a lift in RELEASE starts a refresh; a cancel, or a lift short of the
				// threshold, snaps the header back.
				if (state == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(REFRESHING, 0);
					refreshListener.onRefresh();
				} else if (state != DONE) {
					setState(DONE, 0);
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so the last position is the footer row itself;
		// loadingMore blocks repeat calls until onLastScrollComplete.
		if (scrollState == SCROLL_STATE_IDLE && lastScrollListener != null && !loadingMore
				&& state == DONE && getLastVisiblePosition() == getCount() - 1) {
			loadingMore = true;
			footerTv.setVisibility(View.VISIBLE);
			lastScrollListener.onLastScroll();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}
}
