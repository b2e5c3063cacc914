// Stand-in for ShareSDK's Platform (a weibo account service). showUser signs in with the account
// given for this platform in the data file stubs/accounts.json (read from the working directory):
//   { "<platform name>": { "userId": "...", "nickname": "...", "profile": { <user info keys> } } }
// and answers the listener's onComplete on the main thread with the profile as the result map
// (JSON strings stay String, whole numbers become Integer). The platform is valid from then on.
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;

public class Platform {
	private static final int ACTION_USER_INFOR = 8;
	private String name;
	private PlatformDb db;
	private PlatformActionListener listener;

	Platform(Context context, String name) {
		this.name = name;
		this.db = new PlatformDb(context.getApplicationContext(), name);
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return db.isValid();
	}

	public void removeAccount() {
		db.clear();
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void showUser(String account) {
		// The account argument is ignored here; ShareSDK's showUser fetches the named user's
		// profile, or the signed-in user's when it is null.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> res = new HashMap<String, Object>();
				try {
					FileInputStream in = new FileInputStream(new File("stubs/accounts.json"));
					byte[] buf = new byte[in.available()];
					in.read(buf);
					in.close();
					JSONObject user = new JSONObject(new String(buf, "UTF-8")).getJSONObject(name);
					JSONObject profile = user.getJSONObject("profile");
					Iterator<String> keys = profile.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						res.put(key, profile.get(key));
					}
					db.save(user.getString("userId"), user.getString("nickname"));
				} catch (Exception e) {
					if (listener != null)
						listener.onError(Platform.this, ACTION_USER_INFOR, e);
					return;
				}
				if (listener != null)
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
			}
		});
	}
}
