/*
 * Sets up two NumberPickers, hides the month row for type 1, keeps the day range within the chosen
 * month's length for type 2, and on OK builds the text from string resources and finishes with
 * RESULT_OK.
 */
package com.lorverix.lifeclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

/**
 * Picks a day of every month (extra "type" 1, result e.g. "每月15日") or a day of the year (type 2,
 * e.g. "3月8日") and returns it as extra "month", the form Utility.getNextMonthAlert parses.
 */
public class MonthPickActivity extends Activity implements View.OnClickListener,
		NumberPicker.OnValueChangeListener {

	/**
	 * Days per month, January first; February has 29, so the 29th stays pickable in any year.
	 */
	private static final int[] DAYS = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };

	private NumberPicker monthNp;

	private NumberPicker dayNp;

	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.month_pick);
		// A missing "type" extra is treated as 1.
		type = getIntent().getIntExtra("type", 1);
		monthNp = (NumberPicker) findViewById(R.id.month_np_month);
		dayNp = (NumberPicker) findViewById(R.id.month_np_day);
		Button okBtn = (Button) findViewById(R.id.month_btn_ok);
		monthNp.setMinValue(1);
		monthNp.setMaxValue(12);
		dayNp.setMinValue(1);
		dayNp.setMaxValue(31);
		if (type == 1) {
			findViewById(R.id.month_ll_month).setVisibility(View.GONE);
		} else {
			monthNp.setOnValueChangedListener(this);
		}
		okBtn.setOnClickListener(this);
	}

	/**
	 * Registered only for type 2: month 4 gives DAYS[3] = 30, so the day picker stops at 30.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// 按年时日期不超过所选月份的天数
		dayNp.setMaxValue(DAYS[newVal - 1]);
	}

	@Override
	public void onClick(View v) {
		// Type 1 puts R.string.every first and type 2 the month number, so month 3 and day 8 give
		// "3" + the month resource + "8" + the day resource.
		String first = type == 1 ? getString(R.string.every) : String
				.valueOf(monthNp.getValue());
		Intent data = new Intent();
		data.putExtra("month", first + getString(R.string.month)
				+ dayNp.getValue() + getString(R.string.day));
		setResult(RESULT_OK, data);
		finish();
	}
}
