// Stand-in for the Baidu location SDK's LocationClient (the phone's location device). start()
// delivers one fix to the registered listeners on the main thread. The fix comes from
// LocationClient.setFix(city, latitude, longitude), or else from the system properties
// stub.location.city (e.g. "北京市"), stub.location.latitude and stub.location.longitude
// (default 32 and 120). With neither set, the fix has a null city and address.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static String fixCity;
	private static double fixLatitude, fixLongitude;
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	/** Sets the fix the device reports; a null city falls back to the system properties. */
	public static void setFix(String city, double latitude, double longitude) {
		fixCity = city;
		fixLatitude = latitude;
		fixLongitude = longitude;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Ignored here; Baidu's client applies these options to the fixes it reports.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!started)
					return;
				String city = fixCity;
				double lat = fixLatitude, lng = fixLongitude;
				if (city == null) {
					city = System.getProperty("stub.location.city");
					lat = Double.parseDouble(System.getProperty("stub.location.latitude", "32"));
					lng = Double.parseDouble(System.getProperty("stub.location.longitude", "120"));
				}
				BDLocation location = city == null ? new BDLocation(null, null, 0, 0)
						: new BDLocation(city, city, lat, lng);
				for (BDLocationListener l : listeners)
					l.onReceiveLocation(location);
			}
		});
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
