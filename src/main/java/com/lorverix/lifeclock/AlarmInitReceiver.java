package com.lorverix.lifeclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lorverix.lifeclock.data.DataHelper;

/**
 * Reschedules the stored alarms of the switched-on clocks after a reboot, because AlarmManager
 * loses its alarms when the device restarts.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

	private DataHelper helper;

	@Override
	public void onReceive(Context context, Intent intent) {
		helper = new DataHelper(context);
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			Cursor c = helper.findOnAlarms();
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						// alarms repeat at their stored interval (column 2); move past ones on until
						// they lie ahead
						long alertDate = c.getLong(1);
						while (alertDate < System.currentTimeMillis())
							alertDate += c.getLong(2);

						Intent sender = helper.putAlarmExtras(new Intent(context, AlarmReceiver.class), c);
						sender.putExtra("position", c.getInt(c.getColumnIndex("position")));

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
