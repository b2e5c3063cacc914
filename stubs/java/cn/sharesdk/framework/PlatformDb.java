// Stand-in for ShareSDK's PlatformDb: the signed-in account of one platform, kept in the app's
// SharedPreferences file "sharesdk_<platform name>" so it lasts across screens until removeAccount.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {
	private SharedPreferences sp;

	PlatformDb(Context context, String platform) {
		sp = context.getSharedPreferences("sharesdk_" + platform, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return sp.getString("userId", null);
	}

	public String get(String key) {
		return sp.getString(key, null);
	}

	boolean isValid() {
		return sp.getString("userId", null) != null;
	}

	void save(String userId, String nickname) {
		sp.edit().putString("userId", userId).putString("nickname", nickname).commit();
	}

	void clear() {
		sp.edit().clear().commit();
	}
}
