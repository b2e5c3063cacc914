/*
 * setViewPager builds one TextView per adapter page and installs its own page-change listener on
 * the pager, which records position and offset, scrolls the strip to keep the current tab centred,
 * redraws, and forwards every event to the delegate. onDraw reads the same position and offset to
 * slide the indicator between a tab and the next. Call setViewPager after the pager has its
 * adapter.
 */
package com.lorverix.lifeclock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page title of a ViewPager, with a line under the current
 * tab that follows the pager's scrolling. Tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private LinearLayout tabsContainer;
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegate;
	/**
	 * Paint for the indicator line only; tab text colours are set separately on each TextView.
	 */
	private Paint paint = new Paint();
	private int indicatorHeight;
	private int textSize;
	private int currentPosition;
	private float currentOffset;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		// A ScrollView skips onDraw by default; without this the indicator would never draw.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		float density = getResources().getDisplayMetrics().density;
		indicatorHeight = (int) (3 * density);
		textSize = (int) (14 * density);
		paint.setColor(0xFF666666);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// A ViewPager holds one such listener, so this replaces any set before; callers pass
		// theirs through setOnPageChangeListener here instead.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				currentPosition = position;
				currentOffset = offset;
				View tab = tabsContainer.getChildAt(position);
				if (tab != null) {
					// Centres the tab being scrolled from: left 200, width 100, offset 0.5 and
					// strip width 400 give 200 + 50 - 150 = 100. HorizontalScrollView clamps the
					// value to its scroll range.
					scrollTo(tab.getLeft() + (int) (offset * tab.getWidth())
							- (getWidth() - tab.getWidth()) / 2, 0);
				}
				invalidate();
				if (delegate != null) {
					delegate.onPageScrolled(position, offset, offsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				if (delegate != null) {
					delegate.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (delegate != null) {
					delegate.onPageScrollStateChanged(state);
				}
			}
		});
		// Clearing first lets a second setViewPager call rebuild the tabs rather than append to
		// them.
		tabsContainer.removeAllViews();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// Final copy so each click listener keeps its own index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(padding, 0, padding, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(0xFF666666);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
		}
		currentPosition = pager.getCurrentItem();
		currentOffset = 0;
		invalidate();
	}

	/** The listener is told of the pager's page changes (the strip listens to the pager itself). */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegate = listener;
	}

	/** Text size of the tabs, in pixels. */
	public void setTextSize(int textSizePx) {
		textSize = textSizePx;
		// Every child is a TextView made in setViewPager, so the cast holds.
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize);
		}
	}

	/** Height of the indicator line, in pixels. */
	public void setIndicatorHeight(int indicatorHeightPx) {
		indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setIndicatorColorResource(int resId) {
		paint.setColor(getResources().getColor(resId));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// Moves both edges toward the next tab: tab 0..100, next 100..220 and offset 0.25 give
		// 25..130.
		if (next != null && currentOffset > 0) {
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		// Drawn in content coordinates, so the line scrolls with the tabs and fills the bottom
		// indicatorHeight pixels.
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
	}
}
