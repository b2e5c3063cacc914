/*
 * Shows a multi-choice dialog over the week string array. On confirm it hands the listener the
 * labels of the checked entries in array order.
 */
package com.lorverix.lifeclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

public class WeekFargment {
	private static final String TAG = "myFragment";
	private OnWeekChangeListener mWeekChangeListener;
	public void setDateChangeListener(OnWeekChangeListener mDateChangeListener) {
		this.mWeekChangeListener = mDateChangeListener;
	}
	
	private List<String> results;
	private Context context;
	
	public interface OnWeekChangeListener {
		void setWeek(List<String> week);
	}
	
	public WeekFargment(Context context) {
		this.context = context;
	}
	
	/**
	 * selected should be as long as R.array.week. It is both the initial state and the output:
	 * each toggle writes into it straight away, even if the dialog is then dismissed without
	 * confirming.
	 */
	public void createDialog(final boolean[] selected) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.repeat)
		.setMultiChoiceItems(R.array.week, selected, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				selected[which] = isChecked;
			}});
		
		
		builder.setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each confirm builds a new list. If nothing is checked, the listener gets an
				// empty list; checks at 0 and 2 give the first and third labels.
				results = new ArrayList<String>();
				for(int i=0; i<selected.length; i++){
					if (selected[i])
						results.add(context.getResources().getStringArray(R.array.week)[i]);
				}
				if(mWeekChangeListener != null)
				mWeekChangeListener.setWeek(results); 
			} 
		})
		
		.show();
	}
	
}
