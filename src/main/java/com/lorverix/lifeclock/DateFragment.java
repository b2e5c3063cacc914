/*
 * Shows a date picker that starts on today and reports the chosen date to a listener as
 * year-month-day text, with a one-based month and no zero padding. The caller sets the listener
 * after show, which works because the listener is read only when the user confirms a date.
 */
package com.lorverix.lifeclock;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class DateFragment extends DialogFragment {
	private static final String TAG = "date";
	private Calendar mDate;
	private onDateChangedListener monDateChangedListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDate = Calendar.getInstance();

		DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based like Calendar's, so mDate takes it
						// directly and + 1 is added only for the text.
						mDate.set(year, monthOfYear, dayOfMonth);
						// With no listener set, the choice is dropped.
						if (monDateChangedListener != null) {
							monDateChangedListener.setDate(mDate
									.get(Calendar.YEAR)
									+ "-"
									+ (mDate.get(Calendar.MONTH) + 1)
									+ "-"
									+ mDate.get(Calendar.DATE));
						}
					}
				}, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH),
				mDate.get(Calendar.DAY_OF_MONTH));

		return dialog;
	}

	public interface onDateChangedListener {
		public void setDate(String date);
	}

	public void setDateChangedListener(onDateChangedListener mCallback) {
		monDateChangedListener = mCallback;
	}
}
