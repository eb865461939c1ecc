/*
 * ListView that hides a header above the first row by giving it negative top padding equal to its
 * measured height, then pulls it into view while dragging. A drag at the top of the list moves the
 * header by half the finger distance; lifting with the header pulled past fully shown sets
 * refreshing and calls onRefresh. Reaching the last row or tapping the footer calls onLoadMore
 * once, until stopLoadMore clears loading. The owner must call stopRefresh and stopLoadMore after
 * its work, or neither gesture fires again.
 */
package com.yw.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-down refresh header and a load-more footer.
 */
public class LJListView extends ListView {
	public interface RefreshListener {
		void onRefresh();

		void onLoadMore();
	}

	private final LinearLayout header;
	private final TextView headerText, timeText, footer;
	private final int headerHeight;
	private RefreshListener listener;
	/**
	 * refreshing and loading block repeat callbacks until the stop methods clear them; isAnimation
	 * is only stored.
	 */
	private boolean pullRefreshEnable, pullLoadEnable, refreshing, loading, isAnimation;
	/**
	 * refreshTime and count are shown together on the header's second line.
	 */
	private String footerLabel = "Load more", refreshTime = "", count = "";
	private float lastY;

	public LJListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER_HORIZONTAL);
		headerText = new TextView(context);
		headerText.setText("Pull to refresh");
		timeText = new TextView(context);
		header.addView(headerText);
		header.addView(timeText);
		// Measured with unspecified specs before any layout so headerHeight is known for the hide
		// offset.
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		// Negative padding equal to its height pushes the header fully above the list.
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, 24, 0, 24);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// True whenever the last position (header and footer included) is on screen, so
				// this runs on many scroll callbacks; loadMore's loading flag stops the repeats.
				if (first + visible >= total)
					loadMore();
			}
		});
	}

	private void loadMore() {
		// Returns early when disabled or already loading, so each load gets a single callback.
		if (!pullLoadEnable || loading)
			return;
		loading = true;
		footer.setText("Loading…");
		if (listener != null)
			listener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0) {
				// Half the finger movement, clamped so the header never goes above fully hidden.
				// Example: height 60 and padding -60, a drag of 80px gives -60+40 = -20, still
				// "Pull to refresh"; another 60px gives -20+30 = 10 and "Release to refresh".
				int top = Math.max(-headerHeight, header.getPaddingTop() + (int) (dy / 2));
				header.setPadding(0, top, 0, 0);
				headerText.setText(top > 0 ? "Release to refresh" : "Pull to refresh");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Refreshes only when the header was pulled past fully visible; a shorter pull snaps
			// it back to hidden.
			if (!refreshing && header.getPaddingTop() > 0) {
				refreshing = true;
				headerText.setText("Refreshing…");
				header.setPadding(0, 0, 0, 0);
				if (listener != null)
					listener.onRefresh();
			} else if (!refreshing) {
				header.setPadding(0, -headerHeight, 0, 0);
			}
			break;
		}
		// Always passes the event on so normal list scrolling still works.
		return super.onTouchEvent(ev);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable, String text) {
		pullLoadEnable = enable;
		footerLabel = TextUtils.isEmpty(text) ? "Load more" : text;
		// While loading, "Loading…" stays and the new label appears after stopLoadMore.
		if (!loading)
			footer.setText(footerLabel);
		// Adds the footer at most once; disabling removes it.
		if (enable && getFooterViewsCount() == 0)
			addFooterView(footer, null, false);
		else if (!enable)
			removeFooterView(footer);
	}

	public void setIsAnimation(boolean isAnimation) {
		this.isAnimation = isAnimation;
	}

	public void setXListViewListener(RefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshTime(String time) {
		refreshTime = time;
		timeText.setText(refreshTime + "  " + count);
	}

	public void setCount(String count) {
		this.count = count;
		timeText.setText(refreshTime + "  " + count);
	}

	/**
	 * Must be called once the onRefresh work ends, or no further pull can refresh.
	 */
	public void stopRefresh() {
		refreshing = false;
		headerText.setText("Pull to refresh");
		header.setPadding(0, -headerHeight, 0, 0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText(footerLabel);
	}
}
