// Stand-in for the Baidu location SDK's BDLocation: one fix (city, address, coordinates); city and
// address are null when there is no fix.
package com.baidu.location;

public class BDLocation {
	private String city;
	private String addrStr;
	private double latitude;
	private double longitude;

	BDLocation(String city, String addrStr, double latitude, double longitude) {
		this.city = city;
		this.addrStr = addrStr;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
