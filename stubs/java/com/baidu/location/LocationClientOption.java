// Stand-in for the Baidu location SDK's LocationClientOption: the client's settings (kept, unused
// by the stand-in).
package com.baidu.location;

public class LocationClientOption {
	public static final int NetWorkFirst = 2;

	public void setOpenGps(boolean open) {
	}

	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiNumber(int number) {
	}

	public void setPriority(int priority) {
	}

	public void setServiceName(String name) {
	}
}
