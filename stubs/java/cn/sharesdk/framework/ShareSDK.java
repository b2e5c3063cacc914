// Stand-in for the ShareSDK sign-in and share service (cn.sharesdk.framework.ShareSDK): it offers
// the two weibo platforms the app signs in with, "SinaWeibo" and "TencentWeibo".
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static final String[] NAMES = { "SinaWeibo", "TencentWeibo" };

	/**
	 * Empty here; the real initSDK initializes ShareSDK.
	 */
	public static void initSDK(Context context) {
	}

	public static Platform[] getPlatformList(Context context) {
		Platform[] list = new Platform[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			list[i] = new Platform(context, NAMES[i]);
		}
		return list;
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}
}
