/*
 * Lets the user sign in through one of two ShareSDK platforms and records the result in
 * preferences, the DataHelper user store and YuepaoService. login() registers this activity as the
 * platform listener, asks for the user profile and closes the screen at once. The SDK callbacks
 * turn each outcome into Handler messages. A what-0 message shows the outcome as a toast, and the
 * what-1 message carries the profile map, which is parsed on the handler's thread before a
 * background thread calls YuepaoService.login and stores what it returns.
 */
package com.lorverix.lifeclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.User;
import com.lorverix.lifeclock.service.YuepaoService;
import com.lorverix.lifeclock.util.Utility;

import java.util.HashMap;

public class LoginActivity extends Activity implements View.OnClickListener,
		PlatformActionListener {
	private RelativeLayout sinaLoginRl;
	private RelativeLayout tencentLoginRl;
	private Button cancleBtn;
	private Platform weibo;
	private DataHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Transparent);
		setContentView(R.layout.login);
		helper = new DataHelper(this);
		sinaLoginRl = (RelativeLayout) findViewById(R.id.login_rl_sina);
		tencentLoginRl = (RelativeLayout) findViewById(R.id.login_rl_tencent);
		cancleBtn = (Button) findViewById(R.id.login_btn_cancel);
		sinaLoginRl.setOnClickListener(this);
		tencentLoginRl.setOnClickListener(this);
		cancleBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_rl_sina:
			login("SinaWeibo");
			break;
		case R.id.login_rl_tencent:
			login("TencentWeibo");
			break;
		case R.id.login_btn_cancel:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * The handler's fields carry the parsed profile to the worker thread started in case 1; they
	 * are all assigned before that thread starts.
	 */
	public Handler handler = new Handler() {
		String sex, url, description;

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
				if (res == null)
					return;
				// Each field falls back to a second key when the first is absent: "introduction"
				// then "description", and "avatar_large" then "head".
				description = res.get("introduction") == null ? (String) res
						.get("description") : (String) res.get("introduction");
				url = res.get("avatar_large") == null ? (String) res.get("head")
						: (String) res.get("avatar_large");
				// The two platforms encode gender differently. The Sina branch compares the
				// strings "m" and "f", and the other branch reads an Integer where 1 and 2 mean
				// male and female. Anything else becomes the secret label.
				if (weibo.getName().equals("SinaWeibo")) {

					if (res.get("gender").equals("m"))// 男性
						sex = getString(R.string.male);
					else if (res.get("gender").equals("f"))// 女性
						sex = getString(R.string.female);
					else
						// 保密
						sex = getString(R.string.secret);
					Log.v("login", res.get("gender") + "sina");
				} else {
					if ((Integer) res.get("sex") == 1)
						sex = getString(R.string.male);
					else if ((Integer) res.get("sex") == 2)
						sex = getString(R.string.female);
					else
						sex = getString(R.string.secret);
					Log.v("login", res.get("sex") + "腾讯");
				}
				Log.v("login", "sex===" + sex);

				// The service call and the writes run on a new thread, not on the handler's
				// thread.
				new Thread() {
					public void run() {
						String who = "";
						if (weibo.getName().equals("SinaWeibo"))
							who = "sina";
						else
							who = "qq";
						SharedPreferences sf = getSharedPreferences("location",
								Context.MODE_PRIVATE);
						// Without a stored location, latitude 32 and longitude 120 are sent.
						float latitude = sf.getFloat("latitude", 32);
						float longitude = sf.getFloat("longitude", 120);
						int sid = YuepaoService.login(weibo.getDb()
								.getUserId(), who, weibo.getDb().get(
								"nickname"), url, sex, Utility
								.replaceBlank(description), latitude, longitude);
						// The sid returned by the service is saved as "uid" alongside the platform
						// user id and nickname.
						SharedPreferences.Editor editor = sf.edit();
						editor.putString("username", weibo.getDb().getUserId());
						editor.putString("nickname", weibo.getDb()
								.get("nickname"));
						editor.putInt("uid", sid);
						editor.commit();
						User user = new User();
						user.setDescription(description);
						user.setUserId(weibo.getDb().getUserId());
						user.setNickName(weibo.getDb().get("nickname"));
						user.setPic(url);
						user.setSid(sid);
						helper.saveOrUpdateUser(user);
						// With a "goto" extra the user goes on to YuePaoActivity once the user id is kept.
						if(getIntent().getStringExtra("goto")!=null){
							startActivity(new Intent(LoginActivity.this,YuePaoActivity.class));
						}
					};
				}.start();
				break;
			default:
				// Status messages (what 0) hold the platform in obj, the outcome in arg1 (1
				// success, 2 failure, 3 cancel) and the action in arg2. The toast joins the
				// platform name, the action text and the outcome.
				String text = Utility.actionToString(msg.arg2);
				Platform weibo = (Platform) msg.obj;
				switch (msg.arg1) {
				case 1: { // 成功
					text = weibo.getName() + text
							+ getString(R.string.success);
					// Only successful outcomes record the "login_1_1" analytics event.
					MobclickAgent.onEvent(LoginActivity.this, "login_1_1");
				}
					break;
				case 2: { // 失败
					text = weibo.getName() + text + getString(R.string.fail);
				}
					break;
				case 3: { // 取消
					text = weibo.getName() + text + getString(R.string.cancel);
				}
					break;
				}

				Toast.makeText(LoginActivity.this, text, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	public void onCancel(Platform weibo, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = weibo;
		handler.sendMessage(msg);
	}

	@Override
	public void onComplete(Platform weibo, int action,
			HashMap<String, Object> res) {
		// Both messages go to the same handler in order, so the success toast is handled before
		// the profile message.
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = weibo;
		handler.sendMessage(msg);
		Message profileMsg = new Message();
		profileMsg.what = 1;
		profileMsg.obj = res;
		handler.sendMessage(profileMsg);
	}

	@Override
	public void onError(Platform weibo, int action, Throwable arg) {
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = weibo;
		handler.sendMessage(msg);
	}

	/**
	 * Finishing right away closes the choice screen; the results arrive later through this
	 * activity's listener callbacks.
	 */
	public void login(String weiboName) {
		weibo = ShareSDK.getPlatform(this, weiboName);
		weibo.setPlatformActionListener(this);
		weibo.showUser(null);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
