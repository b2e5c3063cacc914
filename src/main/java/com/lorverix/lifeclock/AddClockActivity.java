/*
 * Shows a four-tab screen for choosing a kind of clock to add. A ViewPager is filled by a
 * FragmentPagerAdapter with one fragment per tab title and is attached to a sliding tab strip,
 * whose indicator color changes with the selected page. The pager gets its adapter before the
 * strip is attached to it, and the strip's styling is set after that. The back button closes the
 * screen, and the customize button opens CustomAlarmClockActivity.
 */
package com.lorverix.lifeclock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lorverix.lifeclock.view.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class AddClockActivity extends FragmentActivity implements
		View.OnClickListener {

	private PagerSlidingTabStrip tabPager;
	private ViewPager pager;
	private MyPagerAdapter pageAdapter;
	private ImageView page0, page1, page2, page3;
	private View v1, v2, v3, v4;
	private LayoutInflater inflater;
	private ImageView[] pages;
	private Button backBtn;
	private Button customBtn;

	private int width;
	private int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_clock);
		Display d = AddClockActivity.this.getWindowManager()
				.getDefaultDisplay();
		screenWidth = d.getWidth();
		// Display.getWidth() is in pixels, so a 1080-pixel-wide screen gives a width of 360.
		width = screenWidth / 3;
		inflater = LayoutInflater.from(this);
		pager = (ViewPager) findViewById(R.id.add_vp);
		backBtn = (Button) findViewById(R.id.add_btn_back);
		customBtn = (Button) findViewById(R.id.add_btn_customize);

		tabPager = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pageAdapter = new MyPagerAdapter(getSupportFragmentManager());

		LayoutInflater flater = LayoutInflater.from(this);
		v1 = flater.inflate(R.layout.girdview_view1, null);
		v2 = flater.inflate(R.layout.girdview_view1, null);
		v3 = flater.inflate(R.layout.girdview_view1, null);
		v4 = flater.inflate(R.layout.girdview_view1, null);

		final List<View> viewss = new ArrayList<View>();
		viewss.add(v1);
		viewss.add(v2);
		viewss.add(v3);
		viewss.add(v4);

		pager.setAdapter(pageAdapter);
		tabPager.setViewPager(pager);
		tabPager.setOnPageChangeListener(new MyPagerChangerListener());
		// applyDimension turns 15 dp into pixels for the current density, and the cast truncates
		// the result. At density 2.0 this gives 30 px.
		tabPager.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources()
						.getDisplayMetrics()));
		// The indicator is 5 dp high, which is 10 px at density 2.0.
		tabPager.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources()
						.getDisplayMetrics()));
		// This is the same color onPageSelected uses for position 0, so the first tab is colored
		// correctly before any page change happens.
		tabPager.setIndicatorColorResource(R.color.health_color);
		backBtn.setOnClickListener(this);
		customBtn.setOnClickListener(this);

	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The array length sets the page count through getCount, and each index is a page
		 * position.
		 */
		private final String[] TITLES = { "健康office", "每天运动", "我关心的人", "服药提醒" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions are expected to be 0 to 3; any other index throws
			// ArrayIndexOutOfBoundsException.
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment
			// for that position yet.
			return SuperAwesomeCardFragment.newInstance(position);
		}
	}

	class MyPagerChangerListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int position) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		// 按当前页面设置指示条颜色
		@Override
		public void onPageSelected(int position) {
			// Each of the four pages has its own indicator color; any other position leaves the
			// current color as it is.
			switch (position) {
			case 0:
				tabPager.setIndicatorColorResource(R.color.health_color);
				break;
			case 1:
				tabPager.setIndicatorColorResource(R.color.sport_color);
				break;
			case 2:
				tabPager.setIndicatorColorResource(R.color.mycare_color);
				break;
			case 3:
				tabPager.setIndicatorColorResource(R.color.medicine_color);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks from views other than the two buttons are ignored.
		switch (v.getId()) {
		case R.id.add_btn_back:
			finish();
			break;
		case R.id.add_btn_customize:
			startActivity(new Intent(this, CustomAlarmClockActivity.class));
			break;
		}
	}

}
