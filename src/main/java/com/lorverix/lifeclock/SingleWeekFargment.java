/*
 * Shows a single-choice dialog of the weekday strings in R.array.week. It keeps the chosen index
 * between calls, and on confirm passes the matching string to the registered listener, if there is
 * one.
 */
package com.lorverix.lifeclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SingleWeekFargment {
	/**
	 * Starts at 0, so the first entry is preselected. Tapping an item sets it at once, so a choice
	 * made before the dialog is dismissed without confirming is still preselected next time.
	 */
	private int selected;

	private static final String TAG = "myFragment";

	private OnSingleWeekChangeListener mWeekChangeListener;

	private Context context;

	public void setDateChangeListener(
			OnSingleWeekChangeListener mDateChangeListener) {
		this.mWeekChangeListener = mDateChangeListener;
	}

	public interface OnSingleWeekChangeListener {
		void setWeek(String week);
	}

	public SingleWeekFargment(Context context) {
		this.context = context;
	}

	public void createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.repeat).setSingleChoiceItems(
				R.array.week, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = which;
					}
				});
		builder.setPositiveButton(R.string.ensure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// With no listener set, confirming does nothing.
						if (mWeekChangeListener != null) {
							mWeekChangeListener.setWeek(context
									.getResources().getStringArray(
											R.array.week)[selected]);
						}
					}
				}).show();
	}
}
