/*
 * Static helpers for an alarm-clock app. The core work turns "H:m" and "y-M-d" text into Calendar
 * milliseconds and converts weekday choices between localized labels, digit strings and day
 * numbers. The week path runs formatDate and transformWeek to build a label, parseDateWeeks to
 * read it back into day numbers, and getNextAlarmTime to turn those into sorted trigger times;
 * getNextMonthAlert feeds one date per month to getAlarmTime. Other methods size list views,
 * compose bitmaps, download over HTTP and look up a stored alarm uri. No state is shared between
 * calls beyond the log tag.
 */
package com.lorverix.lifeclock.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorverix.lifeclock.R;
import com.lorverix.lifeclock.data.DataHelper;
import org.ocpsoft.prettytime.PrettyTime;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 常用方法集合
 */
public class Utility {
	private static final String TAG = "Utility";

	/**
	 * 设置listview高度
	 * 
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// Makes the list exactly as tall as the natural height of all its rows plus dividers, so
		// it shows every row without scrolling.
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// pre-condition
			return;
		}

		int totalHeight = 0;
		final int len = listAdapter.getCount();
		for (int i = 0; i < len; i++) {

			// A fresh view is built per row (no convertView), and measure(0, 0) passes UNSPECIFIED
			// specs, so each row reports the height it wants rather than one bounded by the list.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows, hence count - 1, and none with no rows.
		params.height = totalHeight
				+ (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
		listView.setLayoutParams(params);
	}

	/**
	 * 将时间转换成字符串
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String timeToString(long milliseconds) {
		// Gives 24-hour "HH:mm" in the default time zone, zero-padding single digits; for example
		// 9 hours 5 minutes becomes "09:05".
		Calendar mDate = Calendar.getInstance();
		mDate.setTimeInMillis(milliseconds);

		String hours = mDate.get(Calendar.HOUR_OF_DAY) + "";
		String mins = mDate.get(Calendar.MINUTE) + "";
		if (hours.length() < 2)
			hours = "0" + hours;
		if (mins.length() < 2)
			mins = "0" + mins;
		return new StringBuilder().append(hours).append(":").append(mins)
				.toString();
	}

	/**
	 * 将字符串转换成时间
	 * 
	 * @param time
	 * @return
	 */
	public static long StringToTime(String time) {
		Log.v("time", time);
		// Only hour and minute are replaced, so the result is today's date at that time with the
		// current seconds and milliseconds. Text without a colon throws
		// ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		Calendar mDate = Calendar.getInstance();
		String[] data = time.split(":");
		mDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(data[0]));
		mDate.set(Calendar.MINUTE, Integer.valueOf(data[1]));
		return mDate.getTimeInMillis();
	}

	/**
	 * 格式化日期
	 * 
	 * @param context
	 * @param results
	 * @return
	 */
	public static String formatDate(Context context, List<String> results) {
		// Starts from the week label and appends each day's digit followed by a space. The
		// finished string is then compared with the stored one-to-five and one-to-seven texts and
		// swapped for the working-day or everyday label on a match.
		StringBuffer sb = new StringBuffer(context.getString(R.string.week));
		for (String result : results)
			sb.append(Utility.transformWeek(context, result)).append(" ");
		// Drops the trailing space added after the last day; an empty list leaves the week label
		// alone, which the equality check below turns into every day.
		String selectedStr = sb.toString().trim();
		if (selectedStr.equals(context.getString(R.string.week) + ":"
				+ context.getString(R.string.one_to_five)))
			selectedStr = context.getString(R.string.working_day);
		if (selectedStr.equals(context.getString(R.string.week) + ":"
				+ context.getString(R.string.one_to_seven)))
			selectedStr = context.getString(R.string.everyday);
		if (selectedStr.equals(context.getString(R.string.week)))
			selectedStr = context.getString(R.string.everyday);
		return selectedStr;
	}

	/**
	 * 将星期名称转换成对应的数字
	 * 
	 * @param context
	 * @param week
	 * @return
	 */
	public static String transformWeek(Context context, String week) {
		// Maps each localized weekday name to its digit string, Monday to one through Sunday to
		// seven. Any other text gives "", which formatDate still follows with a space.
		return week.equals(context.getString(R.string.mon)) ? context
				.getString(R.string.one)
				: week.equals(context.getString(R.string.tue)) ? context
						.getString(R.string.two)
						: week.equals(context.getString(R.string.wed)) ? context
								.getString(R.string.three)
								: week.equals(context.getString(R.string.thu)) ? context
										.getString(R.string.four)
										: week.equals(context
												.getString(R.string.fri)) ? context
												.getString(R.string.five)
												: week.equals(context
														.getString(R.string.sat)) ? context
														.getString(R.string.six)
														: week.equals(context
																.getString(R.string.sun)) ? context
																.getString(R.string.seven)
																: "";
	}

	/**
	 * 获取闹钟时间
	 * 
	 * @param context
	 * @param dateValue
	 * @param startTime
	 * @return
	 */
	public static List<Long> getNextAlarmTime(Context context,
			String dateValue, String startTime) {
		// Hour and minute come from startTime; seconds and milliseconds keep the current moment's
		// values.
		Calendar c = Calendar.getInstance();
		long nextTime = 0;
		String[] data = startTime.split(":");
		c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(data[0]));
		c.set(Calendar.MINUTE, Integer.valueOf(data[1]));

		long now = System.currentTimeMillis();
		List<Long> timeLists = new ArrayList<Long>();

		// When parseDateWeeks fails it returns null, and this method then returns an empty list.
		long[] checkedWeeks = parseDateWeeks(context, dateValue);
		if (checkedWeeks != null) {

			for (long week : checkedWeeks) {
				// Day numbers shift up by one onto Calendar's DAY_OF_WEEK numbering, where SUNDAY
				// is 1, so Monday (1) becomes 2, Calendar.MONDAY. The day is moved within c's
				// current week.
				c.set(Calendar.DAY_OF_WEEK, (int) week + 1);
				long triggerAtTime = c.getTimeInMillis();
				// A time at or before now moves ahead by 604800000 ms, exactly one week (7 × 24 ×
				// 3600 × 1000). For example, Monday 08:00 checked on a Tuesday lands on next
				// Monday.
				if (triggerAtTime <= now)
					triggerAtTime += 604800000L;
				if (0 != nextTime)
					nextTime = Math.min(triggerAtTime, nextTime);
				timeLists.add(triggerAtTime);
			}

			/**
			 * 排序
			 */
			for (int i = 0; i < timeLists.size() - 1; i++)
				for (int j = 1; j < timeLists.size() - i; j++)
					if (timeLists.get(j - 1).compareTo(timeLists.get(j)) > 0) {
						// Part of an ascending bubble sort: each out-of-order adjacent pair is
						// swapped, so the list ends with the earliest trigger first.
						Long tmp = timeLists.get(j - 1);
						timeLists.set(j - 1, timeLists.get(j));
						timeLists.set(j, tmp);
					}
			// readTime only logs; the returned list is the sorted trigger times.
			for (long time : timeLists)
				readTime(context, time);
			return timeLists;
		}

		return timeLists;
	}

	/**
	 * 设置闹钟时间
	 * 
	 * @param context
	 * @param startTime
	 * @param startDate
	 * @return
	 */
	public static long getAlarmTime(Context context, String startTime,
			String startDate) {
		// Hour and minute come from "H:m" and the date from "y-M-d". Seconds and milliseconds stay
		// at their current values.
		Calendar c = Calendar.getInstance();
		// 设置小时、分钟
		String[] data = startTime.split(":");
		c.set(Calendar.HOUR_OF_DAY, Integer.valueOf(data[0]));
		c.set(Calendar.MINUTE, Integer.valueOf(data[1]));
		data = startDate.split("-");
		c.set(Calendar.YEAR, Integer.valueOf(data[0]));
		// The month in the text is 1-based but Calendar's is 0-based, so "3" becomes index 2,
		// March.
		c.set(Calendar.MONTH, Integer.valueOf(data[1]) - 1);
		c.set(Calendar.DAY_OF_MONTH, Integer.valueOf(data[2]));

		readTime(context, c.getTimeInMillis());
		return c.getTimeInMillis();
	}

	/**
	 * The phone's default sound of the given RingtoneManager type; a phone with none set gets the
	 * default's settings uri.
	 */
	public static String defaultToneUri(Context context, int type) {
		Uri tone = RingtoneManager.getActualDefaultRingtoneUri(context, type);
		return (tone != null ? tone : RingtoneManager.getDefaultUri(type)).toString();
	}

	/**
	 * 获取星期数据
	 * 
	 * @param context
	 * @param value
	 * @return
	 */
	public static long[] parseDateWeeks(Context context, String value) {
		// Accepts the everyday label, the working-day label or a week label, and returns the day
		// numbers 1 to 7 it names. Any exception is printed; if it happens before the array is
		// built, the method returns null.
		long[] weeks = null;
		try {
			if (context.getString(R.string.everyday).equals(value))
				value = "1,2,3,4,5,6,7";
			else if (context.getString(R.string.working_day).equals(value)) {
				value = "1,2,3,4,5";
			} else {
				// Text shorter than two characters throws here, and the method then returns null.
				value = value.substring(2).replace(" ", "");// 去掉"星期:"字后
				Log.v(TAG, "value去掉星期:字后==" + value);
				String[] repalceStrings = {
						context.getString(R.string.one),
						context.getString(R.string.two),
						context.getString(R.string.three),
						context.getString(R.string.four),
						context.getString(R.string.five),
						context.getString(R.string.six),
						context.getString(R.string.seven) };
				// Each localized digit becomes its 1-based position plus a comma, so a label
				// holding the one and three digits turns into "1,3,".
				for (int index = 0; index < repalceStrings.length; index++)
					value = value.replace(repalceStrings[index], String
							.valueOf(index + 1) + ",");
				Log.v(TAG, "value替换字符后==" + value);
			}

			// split drops the trailing empty piece, so "1,3," gives two items.
			String[] items = value.split(",");
			int length = items.length;
			int i = 0;

			weeks = new long[items.length];

			String digits;
			int k = 0;
			for (; i < length; ++i) {
				// a label that did not turn into a digit is left out, not read as day 0
				digits = items[i].replaceAll("\\D", "");
				if (digits.length() > 0)
					weeks[k++] = Long.valueOf(digits).longValue();
			}
			// Trims the array to the k days actually kept.
			weeks = Arrays.copyOf(weeks, k);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return weeks;
	}

	/**
	 * Expects a count or the every label, then the month label, then a day, then one final
	 * character. The every label yields all twelve months and anything else a single month. Each
	 * month's date in the current year goes through getAlarmTime, and past dates are kept as they
	 * are. For example, every plus the month label plus "15" plus the suffix gives twelve times,
	 * one on the 15th of each month. Text without the month label leaves data with one element,
	 * and data[1] then throws.
	 */
	public static List<Long> getNextMonthAlert(Context context, String value,
			String time) {
		List<Long> timeLists = new ArrayList<Long>();
		// 去掉最后一个字
		value = value.substring(0, value.length() - 1);
		Log.v(TAG, "value去掉最后一个字==" + value);
		String[] data = value.split(context.getString(R.string.month));
		String[] months;
		if (context.getString(R.string.every).equals(data[0])) {
			months = new String[] { "1", "2", "3", "4", "5", "6", "7", "8",
					"9", "10", "11", "12" };
		} else {
			months = new String[] { data[0] };
		}
		final String day = data[1];
		for (int i = 0; i < months.length; i++) {
			Log.v(TAG, "闹钟="+Calendar.getInstance().get(Calendar.YEAR)
					+ "-" + months[i] + "-" + data[1]);
			long triggerAtTime = getAlarmTime(context, time,
					Calendar.getInstance().get(Calendar.YEAR)
							+ "-" + months[i] + "-" + data[1]);
			timeLists.add(triggerAtTime);
		}

		return timeLists;
	}

	/**
	 * Only writes a verbose log line; it returns nothing and changes no state.
	 */
	private static void readTime(Context context, long nextTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(nextTime);
		String alertdate = c.get(Calendar.YEAR) + context.getString(R.string.year)
				+ c.get(Calendar.MONTH) + context.getString(R.string.month)
				+ c.get(Calendar.DAY_OF_MONTH) + context.getString(R.string.day)
				+ c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE);
		Log.v(TAG, alertdate);
	}

	/**
	 * 返回动作类型的名称
	 * 
	 * @param action
	 * @return
	 */
	public static String actionToString(int action) {
		// Codes 3, 4 and any other number not listed give "UNKNOWN".
		String s;
		switch (action) {
		case 1:
			s = "auth";
			break;
		case 2:
			s = "ACTION_GETTING_FRIEND_LIST";
			break;
		case 5:
			s = "ACTION_SENDING_DIRECT_MESSAGE";
			break;
		case 6:
			s = "ACTION_FOLLOWING_USER";
			break;
		case 7:
			s = "ACTION_TIMELINE";
			break;
		case 8:
			s = "login";
			break;
		case 9:
			s = "share";
			break;
		default:
			s = "UNKNOWN";
		}
		return s;
	}

	/**
	 * 从服务器取出数据，返回byte数组
	 * 
	 * @param urlPath
	 * @return
	 */
	public static byte[] getHttp(String urlPath) {
		// Returns the body bytes only on HTTP 200. Any other status, or any exception, gives null.
		// The connect timeout is 10 s, no read timeout is set, and the body is copied in 1 KB
		// chunks.
		try {
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			// 读取返回的data数据
			if (conn.getResponseCode() == 200) {

				InputStream is = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int len;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((len = is.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				is.close();
				baos.close();
				return baos.toByteArray();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 过滤换行
	 * 
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		// null gives "". Because \s covers spaces, tabs, CR and LF, every whitespace character is
		// removed, not only line breaks.
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * 从服务器取出数据，返回String
	 * 
	 * @param urlPath
	 * @return
	 */
	public static String down(String urlPath) {
		// Same flow as getHttp, but the body is decoded as UTF-8 text. A non-200 status or any
		// exception returns null.
		try {
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			// 读取返回的data数据
			if (conn.getResponseCode() == 200) {

				BufferedInputStream bis = new BufferedInputStream(conn
						.getInputStream());
				byte[] buffer = new byte[1024];
				int len;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((len = bis.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				bis.close();
				baos.close();
				return new String(baos.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Scales the icon into a square whose side is width / 1.5, so 96 px becomes 64. The square
	 * uses the width for both sides, so a non-square icon is stretched. The count is drawn in bold
	 * white at 25 px, its baseline starting 10 px left of and 5 px below the centre.
	 */
	public static Bitmap generatorContactCountIcon(Bitmap icon, Context context,
			int count) {
		// initialize the canvas
		int iconSize = (int) (icon.getWidth() / 1.5);
		Log.d(TAG, "the icon size is " + iconSize);
		Bitmap contactIcon = Bitmap.createBitmap(iconSize, iconSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(contactIcon);
		// initialize the paint
		Paint iconPaint = new Paint();
		iconPaint.setDither(true);
		iconPaint.setFilterBitmap(true);

		// draw the small icon in the canvas
		// src
		Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		// dst
		Rect dst = new Rect(0, 0, iconSize, iconSize);
		Log.v(TAG,
				"icon height= " + icon.getHeight() + " iconwidth"
						+ icon.getWidth());
		canvas.drawBitmap(icon, src, dst, iconPaint);

		// draw the count number
		// initialize the paint
		Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.DEV_KERN_TEXT_FLAG);
		countPaint.setColor(context.getResources().getColor(
				android.R.color.white));
		countPaint.setTextSize(25f);
		countPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// 计算本次偏移的高度，居中对齐
		canvas.drawText(String.valueOf(count), iconSize / 2 - 10, iconSize
				/ 2 + 5, countPaint);
		return contactIcon;
	}

	/**
	 * 图片叠加
	 * 
	 * @param bg
	 * @param src
	 * @return
	 */
	public static Bitmap draw(Bitmap bg, Bitmap src) {
		// initialize the canvas
		int iconSize = bg.getWidth();
		Log.d(TAG, "the icon size is " + iconSize);
		// The output has bg's size. bg is copied 1:1, then src is drawn over it 2 px left and 2 px
		// down, clipped at the edges.
		Bitmap contactIcon = Bitmap.createBitmap(iconSize, bg.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(contactIcon);
		// initialize the paint
		Paint iconPaint = new Paint();
		iconPaint.setDither(true);

		// draw the small icon in the canvas
		// src
		Rect src1 = new Rect(0, 0, bg.getWidth(), bg.getHeight());
		// dst
		Rect dst = new Rect(0, 0, iconSize, bg.getHeight());
		Log.v(TAG,
				"icon height= " + bg.getHeight() + " iconwidth"
						+ bg.getWidth());
		canvas.drawBitmap(bg, src1, dst, iconPaint);
		canvas.drawBitmap(src, -2f, 2f, iconPaint);
		return contactIcon;
	}

	/**
	 * Only sets flags to true and never clears them, so callers must reset the array first.
	 * selected needs at least seven entries, and the everyday label fills the whole array.
	 */
	public static void setSelected(Context context, String weeks,
			boolean[] selected) {
		if (weeks.contains(context.getString(R.string.one)))
			selected[0] = true;
		if (weeks.contains(context.getString(R.string.two)))
			selected[1] = true;
		if (weeks.contains(context.getString(R.string.three)))
			selected[2] = true;
		if (weeks.contains(context.getString(R.string.four)))
			selected[3] = true;
		if (weeks.contains(context.getString(R.string.five)))
			selected[4] = true;
		if (weeks.contains(context.getString(R.string.six)))
			selected[5] = true;
		if (weeks.contains(context.getString(R.string.day)))
			selected[6] = true;
		if (weeks.contains(context.getString(R.string.everyday)))
			for (int i = 0; i < selected.length; i++)
				selected[i] = true;
		if (weeks.contains(context.getString(R.string.working_day)))
			for (int i = 0; i < 5; i++)
				selected[i] = true;
	}

	/**
	 * 显示时间
	 * 
	 * @param time
	 * @return
	 */
	public static String formateTimestamp(String time) {
		// Expects "y-M-d H:m:s" with one space between date and time. PrettyTime then phrases that
		// moment relative to now, and for a Chinese default locale the spaces are stripped from
		// the phrase.
		PrettyTime pt = new PrettyTime();
		Calendar cal = Calendar.getInstance();
		String[] data = time.split(" ");
		String[] ymd = data[0].split("-");
		String[] hms = data[1].split(":");
		cal.set(formatStringToInt(ymd[0]), formatStringToInt(ymd[1]) - 1,
				formatStringToInt(ymd[2]), formatStringToInt(hms[0]),
				formatStringToInt(hms[1]), formatStringToInt(hms[2]));
		Log.v(TAG, pt.format(cal));
		return Locale.getDefault().getLanguage().equals("zh") ? pt.format(cal)
				.replace(" ", "") : pt.format(cal);
	}

	private static int formatStringToInt(String s) {
		return Integer.valueOf(s);
	}

	/**
	 * 计算剩余时间
	 * 
	 * @param time
	 * @return
	 */
	public static int[] computeRemainTime(int time) {
		// Splits a count of seconds into whole days, hours (0–23) and minutes (0–59), dropping the
		// leftover seconds. For example, 90061 gives 1 day, 1 hour, 1 minute.
		int minutes = time / 60 % 60;
		int hours = time / 60 / 60 % 24;
		int days = time / 24 / 60 / 60;
		return new int[] { days, hours, minutes };
	}

	public static String findAlarmUrl(Context context, String model, String name) {
		// Reads the "uri" column of the rows matching model and name, and closes the cursor on
		// both paths.
		DataHelper helper = new DataHelper(context);
		Cursor c = helper.findAlarms(model, name);

		// Only the first matching row is used. No match gives "".
		if (c != null && c.moveToNext()) {

			String uri = c.getString(c.getColumnIndex("uri"));
			c.close();
			return uri;
		}
		if (c != null)
			c.close();
		return "";
	}

}
