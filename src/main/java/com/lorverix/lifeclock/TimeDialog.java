/*
 * Wraps TimePickerDialog to pick an hour and minute. It reports them as a zero-padded "HH:mm"
 * string together with the epoch millis of mDate after those two fields are set. Both setTime
 * methods write into the same mDate, so the no-argument one opens at the last picked time, or at
 * the current time the first time it is used. With no listener set, a pick only updates mDate and
 * selectedTime.
 */
package com.lorverix.lifeclock;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimeDialog {
	private static final String TAG = "myFragment";

	public interface onTimeSetedListener {
		void OnDateTimeSet(String time, long millis);
	}

	private onTimeSetedListener mOnTimeSetedListener;
	private Calendar mDate = Calendar.getInstance();

	private Context context;

	public TimeDialog(Context context) {
		this.context = context;
	}

	private String selectedTime;

	/**
	 * times must have the form "hour:minute"; for example, "07:30" opens the dialog at 7:30. Input
	 * with no colon or with non-numeric parts throws before any dialog is shown.
	 */
	public void setTime(Context context, String times) {
		String[] data = times.split(":");
		int hour = Integer.valueOf(data[0]);
		int min = Integer.valueOf(data[1]);
		TimePickerDialog dialog = new TimePickerDialog(context,
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						// Only the hour and minute change, so the millis keep the date, seconds
						// and milliseconds that mDate had when it was created.
						mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
						mDate.set(Calendar.MINUTE, minute);
						selectedTime = setSelectedTime(
								mDate.get(Calendar.HOUR_OF_DAY),
								mDate.get(Calendar.MINUTE));
						if (mOnTimeSetedListener != null) {
							mOnTimeSetedListener.OnDateTimeSet(selectedTime,
									mDate.getTimeInMillis());
						}
					}
				}, hour, min, DateFormat.is24HourFormat(context));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void setTime() {
		TimePickerDialog dialog = new TimePickerDialog(context,
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						mDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
						mDate.set(Calendar.MINUTE, minute);
						selectedTime = setSelectedTime(
								mDate.get(Calendar.HOUR_OF_DAY),
								mDate.get(Calendar.MINUTE));
						if (mOnTimeSetedListener != null) {
							mOnTimeSetedListener.OnDateTimeSet(selectedTime,
									mDate.getTimeInMillis());
						}
					}
				}, mDate.get(Calendar.HOUR_OF_DAY),
				mDate.get(Calendar.MINUTE), DateFormat.is24HourFormat(context));
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void setOnTimeSetedListener(onTimeSetedListener callback) {
		this.mOnTimeSetedListener = callback;
	}

	/**
	 * Pads each part to two digits; for example, 9 and 5 give "09:05". Parts that already have two
	 * digits pass unchanged.
	 */
	public String setSelectedTime(int hour, int min) {
		String hours = new StringBuilder().append(hour).toString();
		String mins = new StringBuilder().append(min).toString();
		if (hours.length() < 2)
			hours = "0" + hour;
		if (mins.length() < 2)
			mins = "0" + mins;
		return new StringBuilder().append(hours).append(":").append(mins)
				.toString();
	}

}
