package com.lorverix.lifeclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lorverix.lifeclock.data.DataHelper;

/**
 * Reschedules every stored alarm after a reboot, because AlarmManager loses its alarms when the
 * device restarts.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

	private DataHelper helper;

	@Override
	public void onReceive(Context context, Intent intent) {
		helper = new DataHelper(context);
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Cursor c = helper.findAlarms();
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// alarms repeat at their stored interval (column 2); move past ones on by
						// one interval
						long alertDate = c.getLong(1);
						if (alertDate < System.currentTimeMillis())
							alertDate += c.getLong(2);

						Intent sender = new Intent(context, AlarmReceiver.class);
						sender.putExtra("title", c.getString(c.getColumnIndex("snippet")));
						sender.putExtra("position", c.getInt(c.getColumnIndex("position")));
						sender.putExtra("uri", c.getString(c.getColumnIndex("uri")));

						// The row id in column 0 is used as the request code, so the cancel in the
						// detail screen matches this PendingIntent.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(
								context, c.getInt(0), sender,
								PendingIntent.FLAG_UPDATE_CURRENT);

						AlarmManager alermManager = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);

						alermManager.setRepeating(AlarmManager.RTC_WAKEUP,
								alertDate, c.getLong(2), pendingIntent);

					} while (c.moveToNext());
				}
				c.close();
			}
		}
	}

}
