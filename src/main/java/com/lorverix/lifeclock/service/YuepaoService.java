/*
 * Wraps a remote HTTP API for user registration, interest tags, location updates, running-partner
 * search, chat messages and app recommendations, all as blocking static calls. Each public method
 * builds a GET query from constant parameters and call values, sends it through getRsp, and parses
 * a JSON reply whose integer "type" is 0 on success, with the payload under "data". Most methods
 * read the current user's username and uid from the SharedPreferences file named "location", so
 * those values must be stored before they are called. Errors are swallowed, and the caller gets 0,
 * false, an empty list or null instead. receiveAllMsg groups incoming messages by sender through
 * sort and DataHelper, and saveAllMsg then persists that grouped result.
 */
package com.lorverix.lifeclock.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lorverix.lifeclock.R;
import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.AppInfo;
import com.lorverix.lifeclock.entity.ChatMsg;
import com.lorverix.lifeclock.entity.LastMsg;
import com.lorverix.lifeclock.entity.PaoYou;
import com.lorverix.lifeclock.util.Utility;
import org.ocpsoft.prettytime.PrettyTime;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YuepaoService {

	private static final String TAG = "YuepaoService";
	/**
	 * Both base prefixes end in "do=", so each method appends its endpoint name right after them,
	 * e.g. "user_talk_set".
	 */
	private static final String USER_URL = "http://app.lifeclock.example/nao/api/nao.php?do=";
	private static final String CHAT_URL = "http://app.lifeclock.example/nao/api/nao.php?do=";
	private static final String ADD_USER_URL = "http://app.lifeclock.example/heart/api/android/phone.php?do=adduserapi";
	/**
	 * Each fragment starts with "&" because it is always appended after a base that already
	 * carries "?do=...".
	 */
	private static final String HOSPITAL_ID = "&hospitalid=7";
	private static final String PHONE_TYPE = "&phonetype=android";
	private static final String APP_TYPE = "&app_type=nao";
	private static final String APP_ID ="&appid=24";

	/**
	 * 登陆接口
	 * 
	 * @param userName
	 *            用户名
	 * @param bang
	 *            用户密码
	 * @param realname
	 *            游客姓名
	 * @param userface
	 *            用户头像
	 * @param sex
	 *            用户性别
	 * @param introduction
	 *            自我介绍
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @return 成功时返回用户id，失败时返回0
	 */

	public static int login(final String userName, final String bang,
			final String realname, final String userface, final String sex,
			final String introduction, final float latitude, final float longitude) {
		// Text values pass through encode, while the float coordinates are appended in
		// Float.toString form, e.g. 32.5f becomes "32.5".
		String url = ADD_USER_URL + "&username=" + encode(userName) + "&bang=" + encode(bang)
				+ "&realname=" + encode(realname) + "&user_face=" + encode(userface) + "&sex="
				+ encode(sex) + APP_TYPE +"&self_text=" + encode(introduction) +"&latitude="+latitude+"&longitude="+longitude + HOSPITAL_ID + PHONE_TYPE + APP_ID;
		JSONObject jo = null;
		Log.v("yue", ADD_USER_URL + "&username=" + userName);
		try {
			// getRsp yields "" on any network failure, which makes the JSONObject constructor
			// throw; the catch below then leads to the 0 return.
			jo = new JSONObject(getRsp(url));
			if (jo.optInt("type") == 0) {
				// data is read as a string and parsed again, which works both when the server
				// sends a nested object and when it sends that object as a JSON string; a missing
				// "id" gives 0, the same value as failure.
				jo = new JSONObject(jo.optString("data"));
				Log.v(TAG, jo.optInt("id") + "===id");
				return jo.optInt("id");
			} else {
				Log.v(TAG, "msg=" + jo.optString("message"));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 获取最多的爱好标签
	 * 
	 * @param userName
	 *            用户名
	 * @return
	 */
	public static List<String> getMostInterest(String userName) {
		// The returned list is never null; on any failure it is simply empty.
		List<String> interst = new ArrayList<String>();
		String url = USER_URL
				+ "get_interest_top"
				+ HOSPITAL_ID + APP_ID + (PHONE_TYPE) + "&username=" + userName;
		JSONObject jo = null;
		try {
			
			Log.v("yue", url);
			jo = new JSONObject(getRsp(url));
			// An empty string in "data" means no results, and checking for it keeps getJSONArray
			// from throwing on a non-array value; a missing "data" key throws and ends in an empty
			// list.
			if (jo.optInt("type") == 0 && (!jo.get("data").equals(""))) {
				JSONArray ja = jo.getJSONArray("data");

				for (int i = 0; i < ja.length(); i++) {
					// An element that is not an object, or that lacks interest_name, throws here;
					// the list then keeps only the tags added before that element.
					interst.add(((JSONObject) ja.get(i)).getString("interest_name"));
				}

			}
			Log.v(TAG, "msg=" + jo.optString("message"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return interst;

	}

	/**
	 * Blocking request that must run off the Android main thread. A fresh client is made per call
	 * and shut down in finally, so its connections are released even when reading fails. The body
	 * is decoded as UTF-8 only for status 200; any other status or any exception returns "", which
	 * every caller then fails to parse as JSON.
	 */
	public static String getRsp(String url) {
		HttpClient client = new DefaultHttpClient();

		HttpGet get = new HttpGet(url);

		try {
			HttpResponse response = client.execute(get);

			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return "";
	}

	/** url 里的参数值按 UTF-8 编码，空格和 & 号不会破坏 url */
	private static String encode(String value) {
		try {
			// String.valueOf turns null into the text "null", so a null argument is sent as that
			// word rather than throwing; UTF-8 is a charset every Java platform must support, so
			// the catch is not expected to run.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 发送消息接口
	 * 
	 * @param context
	 * @param toUid
	 *            接收消息方的用户id
	 * @param message
	 *            发送的消息内容
	 * @return
	 */
	public static boolean sendMsg(Context context,String toUid, String message) {
		// Mode 0 is MODE_PRIVATE; if no uid is stored, from_uid becomes "0", and a missing
		// nickname falls back to the noname string resource.
		SharedPreferences preferences = context
				.getSharedPreferences("location", 0);
		String from_username = preferences.getString("username", "");
		String from_uid = String.valueOf(preferences.getInt("uid", 0));
		String from_realname = preferences.getString("nickname", context.getString(R.string.noname));
		String url = CHAT_URL + "user_talk_set"
				+ HOSPITAL_ID + APP_ID + PHONE_TYPE + "&username="
				+ from_username + "&from_uid=" + from_uid + "&to_uid=" + toUid;
		try {
			// Only the message text and sender name are URL-encoded here; username and both uids
			// are appended as they are.
			url = url + "&msg="
					+ URLEncoder.encode(new String(message.getBytes(), "UTF-8"), "UTF-8")
					+ "&from_realname=" + URLEncoder.encode(from_realname, "UTF-8");
			Log.v("YuepaoService","发消息url........."+ url );
			JSONObject jo = new JSONObject(getRsp(url));
			// getInt throws when "type" is absent, and the catch turns that into false.
			int type = jo.getInt("type");
			if (type == 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 接受消息接口
	 *
	 * @param context
	 * @param headiconUrl
	 *            消息发送方的头像地址
	 * @return
	 */
	public static List<ChatMsg> receiveMsg(Context context,String headiconUrl) {
		// Reads the same user_talk_check endpoint as receiveAllMsg but returns a flat list instead
		// of grouping by sender.
		SharedPreferences preferences = context.getSharedPreferences("location", 0);
		String username = preferences.getString("username", "");
		String uid = String.valueOf(preferences.getInt("uid", 0));

		List<ChatMsg> msgs = new ArrayList<ChatMsg>();

		String url = CHAT_URL + "user_talk_check"
				+ HOSPITAL_ID + APP_ID + PHONE_TYPE + "&username=" + username
				+ "&uid=" + uid;
		Log.v("YuepaoService","接消息url==" + url);
		try {
			JSONObject jo = new JSONObject(getRsp(url));
			int type = jo.getInt("type");
			if (type == 0) {
				if (!jo.get("data").equals("")) {
					JSONArray ja = jo.getJSONArray("data");
					for (int i = 0; i < ja.length(); i++) {
						ChatMsg msg = new ChatMsg();
						JSONObject jsonObject = (JSONObject) ja.get(i);
						// Every message gets the single avatar passed in, whatever its from_uid,
						// and is marked as incoming and already delivered.
						msg.setHeadiconUrl(headiconUrl);
						msg.setDate(jsonObject.getString("now"));
						msg.setName(jsonObject.getString("from_realname"));
						msg.setMsgType(true);
						msg.setSendOk(true);
						msg.setMessage(jsonObject.getString("msg"));
						msg.setUid(jsonObject.getString("from_uid"));
						msgs.add(msg);
						Log.v("rec", "message=" + jsonObject.getString("msg"));
					}
				}
			}
			// If "message" is missing this throws after the loop, but the messages already parsed
			// are still returned.
			Log.v(TAG, jo.getString("message"));
		} catch (JSONException e) {
			// Only JSONException is caught; since getRsp reports failure as "", a network failure
			// also ends here and yields an empty list.
			e.printStackTrace();
		}
		return msgs;
	}
	/**
	 * 显示所有消息
	 * @param context
	 * @return
	 */
	public static List<PaoYou> receiveAllMsg(Context context) {
		 // Fetches pending messages, groups them per sender, and attaches each group to that
		 // sender's stored PaoYou record, creating the record when none exists.
		 DataHelper dataHelper = new DataHelper(context);
		SharedPreferences preferences = context.getSharedPreferences("location", 0);
		String username = preferences.getString("username", "");
		String uid = String.valueOf(preferences.getInt("uid", 0));
		ArrayList<ChatMsg> listChatMsg = new ArrayList<ChatMsg>();
		List<PaoYou> listPaoyous = new ArrayList<PaoYou>();
		String url = CHAT_URL + "user_talk_check"
				+ HOSPITAL_ID + APP_ID + PHONE_TYPE + "&username=" + username
						+ "&uid=" + uid;
		try {
			JSONObject jo = new JSONObject(new String(getRsp(url)));
			int type = jo.getInt("type");
			if (type == 0) {
				if (!jo.get("data").equals("")) {
					JSONArray ja = jo.getJSONArray("data");
					for (int i = 0; i < ja.length(); i++) {
						ChatMsg msg = new ChatMsg();
						JSONObject jsonObject = (JSONObject) ja.get(i);
						msg.setDate(jsonObject.getString("now"));
						msg.setName(jsonObject.getString("from_realname"));
						msg.setMsgType(true);
						msg.setSendOk(true);
						msg.setMessage(jsonObject.getString("msg"));
						msg.setUid(jsonObject.getString("from_uid"));
						listChatMsg.add(msg);
					}
					for (ChatMsg msg : listChatMsg) {
						Log.v(TAG,msg.getMessage());
					}
					//消息分类
					Map<String,ArrayList<ChatMsg>> maps = sort(listChatMsg);
					for(Map.Entry<String, ArrayList<ChatMsg>> m : maps.entrySet()){
						Log.v(TAG, m.getKey()+"");
						PaoYou paoyou = dataHelper.findPaoyouByUid(m.getKey());
						// A new sender is saved with the first message's sender name, an empty
						// avatar and the unknown-sex icon, so later calls find the stored record
						// instead of building it again.
						if (paoyou == null) {// 本地还没有的跑友，按消息里的信息保存
							paoyou = new PaoYou();
							paoyou.setUid(m.getKey());
							paoyou.setNickName(m.getValue().get(0).getName());
							paoyou.setHeadiconUrl("");
							paoyou.setSexPicId(R.drawable.unknow_sex);
							dataHelper.saveOrUpdatePaoyou(paoyou);
						}
						for(ChatMsg msg : m.getValue()){
							// A placeholder's avatar is "", not null, so its messages receive an
							// empty avatar; only a null avatar leaves the message avatar unset.
							if(paoyou.getHeadiconUrl()!=null){
								msg.setHeadiconUrl(paoyou.getHeadiconUrl());
							}
						}
						// The attached messages are what saveAllMsg later writes to the database.
						paoyou.setMsgs(m.getValue());
						listPaoyous.add(paoyou);
					}
				}
			}
			Log.v(TAG, jo.getString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listPaoyous;
	}

	/**
	 * 保存收到的新消息，并把每个跑友的最新一条消息记为未读
	 */
	public static void saveAllMsg(DataHelper helper, List<PaoYou> paoyous) {
		// For each partner this stores the fetched messages, then reads back the newest stored
		// message and writes it as an unread LastMsg; the nickname, avatar and sex icon come from
		// the partner, while the uid and text come from the message. Partners for whom findLastMsg
		// returns null get no LastMsg update.
		for (PaoYou paoyou : paoyous) {
			// 添加服务器聊天的新消息
			helper.saveMsg(paoyou.getMsgs());
			// 更新约跑好友最新一条消息的列表
			if (helper.findLastMsg(paoyou.getUid()) != null) {
				ChatMsg msg = helper.findLastMsg(paoyou.getUid());
				LastMsg lastMsg = new LastMsg();
				lastMsg.setHeadiconUrl(paoyou.getHeadiconUrl());
				lastMsg.setMessage(msg.getMessage());
				lastMsg.setNickName(paoyou.getNickName());
				lastMsg.setRead(false);
				lastMsg.setSexRes(paoyou.getSexPicId());
				lastMsg.setUid(msg.getUid());
				helper.saveOrUpdateLastMsg(lastMsg);
			}
		}
	}

	// 将消息分类
	public static Map<String, ArrayList<ChatMsg>> sort(
			ArrayList<ChatMsg> listChatMsg) {
		// TreeMap orders uids as strings, so "10" sorts before "9". For example, messages with
		// uids 7, 3, 7 give {"3": [second], "7": [first, third]}. A null uid makes TreeMap throw
		// NullPointerException.
		TreeMap<String, ArrayList<ChatMsg>> mChatMsgs = new TreeMap<String, ArrayList<ChatMsg>>();
		for (int i = 0; i < listChatMsg.size(); i++) {
			ChatMsg msg = listChatMsg.get(i);
			if (mChatMsgs.containsKey(msg.getUid())) {
				ArrayList<ChatMsg> existing = mChatMsgs.get(msg.getUid());
				existing.add(msg);
			} else {
				ArrayList<ChatMsg> tem = new ArrayList<ChatMsg>();
				tem.add(msg);
				mChatMsgs.put(msg.getUid(), tem);
			}
		}
		return mChatMsgs;
	}

	/**
	 * 添加标签接口
	 * 
	 * @param context
	 * @param interest
	 *            标签内容
	 * @return
	 */
	public static boolean addInterest(Context context,String interest) {
		SharedPreferences preferences = context.getSharedPreferences("location", 0);
		String username = preferences.getString("username", "");
		String uid = String.valueOf(preferences.getInt("uid", 0));
		// Only the tag text is encoded; the result is true only when the server replies with type
		// 0.
		String url = CHAT_URL + "interest_add" + HOSPITAL_ID + APP_ID + PHONE_TYPE
				+ "&username=" + username + "&uid=" + uid + "&interest_name="
				+ encode(interest);
		try {
			JSONObject jo = new JSONObject(getRsp(url));
			Log.v(TAG, jo.getString("message"));
			int type = jo.getInt("type");
			if (type == 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 更新地理位置接口
	 *
	 * @return 更新是否成功的标志，成功时返回true,失败时返回false
	 */
	public static boolean updateLocation(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("location", 0);
		String username = preferences.getString("username", "");
		String uid = String.valueOf(preferences.getInt("uid", 0));
		// When no position is stored, the defaults 32.0 and 120.0 are sent, so a request still
		// goes out without a stored fix.
		float latitude = preferences.getFloat("latitude", (float) 32.0);
		float longitude = preferences.getFloat("longitude", (float) 120.0);
		String url = CHAT_URL + "user_area_update" + HOSPITAL_ID + APP_ID + PHONE_TYPE
				+ "&username=" + username + "&uid=" + uid + "&latitude="
				+ latitude + "&longitude=" + longitude;
		try {
			JSONObject jo = new JSONObject(getRsp(url));
			Log.v(TAG, jo.getString("message"));
			int type = jo.getInt("type");
			if (type == 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 搜索跑友
	 * 
	 * @param context
	 * @param userName
	 *            用户名
	 * @param uid
	 *            用户ID
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 * @param sex
	 *            性别
	 * @param interest_name
	 *            标签
	 * @param time
	 *            时间
	 * @param page
	 *            页码
	 */
	public static List<PaoYou> searchPaoYous(Context context,String userName, String uid,
			float latitude, float longitude, String sex, String interest_name,
			int time, String page) {
		List<PaoYou> paoyous = new ArrayList<PaoYou>();
		String url = CHAT_URL + "user_search_beta" + "&username" + "="
				+ userName + "&uid" + "=" + uid + "&latitude" + "="
				+ latitude + "&longitude" + "=" + longitude + HOSPITAL_ID + PHONE_TYPE
						+ APP_ID+ "&page" + "=" + page + "&act_time" + "=" + time;
		// Sex and tag filters are added only when non-null, so passing null leaves that filter out
		// of the search.
		if (sex != null) {
			url += "&sex" + "=" + encode(sex);
		}
		if (interest_name != null) {
			url += "&interest_name" + "=" + encode(interest_name);
		}
		try {
			Log.v("yue", url);
			JSONObject jo = new JSONObject(getRsp(url));
			int type = jo.optInt("type");
			if (type == 0 && !jo.get("data").equals("")) {
				JSONArray ja = jo.getJSONArray("data");

				for (int i = 0; i < ja.length(); i++) {
					PaoYou poaYou = new PaoYou();
					JSONObject jsonObject = (JSONObject) ja.get(i);
					String headurl = jsonObject.getString("user_face");
					// Avatar size segments are rewritten to 180 and a slash is appended, e.g.
					// "a/b/120" becomes "a/b/180/"; replace changes every occurrence of the
					// segment.
					if(headurl.contains("/120")){
						headurl = headurl.replace("/120", "/180");
					}
					if(headurl.contains("/100")){
						headurl = headurl.replace("/100", "/180");
					}
					poaYou.setHeadiconUrl(headurl+"/");
					
					// The server value is compared with the localized male and female strings; any
					// other value gets the unknown-sex icon.
					if (jsonObject.getString("sex").equals(context.getString(R.string.male))){
						poaYou.setSexPicId(R.drawable.male);
					}
					else if (jsonObject.getString("sex").equals(context.getString(R.string.female))){
						poaYou.setSexPicId(R.drawable.female);
                    }
					else {
						poaYou.setSexPicId(R.drawable.unknow_sex);
					}
					poaYou.setNickName(jsonObject.getString("realname"));
					poaYou.setUid(jsonObject.getString("id"));
					String lastLogin = jsonObject.getString("lastloginin");
					// A value containing "-" is treated as a date string, and any other value as
					// seconds since the epoch. For example, "1500000000" is multiplied by 1000 to
					// get milliseconds, and PrettyTime renders it as a relative phrase such as "2
					// hours ago". A non-numeric value without "-" throws NumberFormatException,
					// which leads to a null result.
					if(lastLogin.contains("-")){
						lastLogin = Utility.formateTimestamp(jsonObject.getString("lastloginin"));
					}else{
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(Long.valueOf(lastLogin)*1000);
						PrettyTime pt = new PrettyTime();
						lastLogin = pt.format(c);
					}
					poaYou.setTime(lastLogin);
					String distance = jsonObject.getString("way");
					if (distance.contains(".")) {// 整数距离没有小数点，原样保留
						// Keeps one digit after the point by truncating, not rounding: "3.276"
						// becomes "3.2", while "5" stays "5"; the kilometer suffix is added next.
						// A value ending right at the point, such as "3.", throws here and makes
						// the method return null.
						distance = distance.substring(0, distance.indexOf(".") + 2);
					}
                    distance = distance.concat(context.getString(R.string.kilometer));
					poaYou.setDistance(distance);
					poaYou.setIntroduction(jsonObject
							.getString("self_text"));
					paoyous.add(poaYou);
				}
				return paoyous;
			}
			Log.v(TAG, "msg=" + jo.optString("message"));
			// Type 0 with empty data gives an empty list, whereas a non-zero type or any exception
			// falls through to null, so callers must tell "no results" apart from failure.
			if (type == 0) {
				return paoyous;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据选择向服务器发请求，获取的app信息
	 *
	 * */
	public static List<AppInfo> getAPPInfo() {
		// No context or user values are needed; only the app id is sent, and the result is an
		// empty list on any failure.
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		try {
			String url = CHAT_URL + "nao_recommend" + APP_ID;
			Log.v("yue", url);
			JSONObject jo = new JSONObject(getRsp(url));

			if (jo.optInt("type") == 0 && (!jo.get("data").equals(""))) {
				JSONArray ja = jo.getJSONArray("data");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject appInformation = ja.getJSONObject(i);

					AppInfo appInfo = new AppInfo();
					appInfo.setId(appInformation.getInt("id"));
					// Each entry's icon is whatever Utility.getHttp returns for the "img" value,
					// and this call runs once per entry inside the loop.
					appInfo.setIcon(Utility
							.getHttp(appInformation.getString("img")));
					appInfo.setName(appInformation.getString("title"));
					appInfo.setDownUrl(appInformation.getString("a_url"));
					appInfo.setIntroduce(appInformation.getString("txt"));
					appInfos.add(appInfo);
				}
			}
			Log.v(TAG, "msg=" + jo.optString("msg"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appInfos;
	}

}
