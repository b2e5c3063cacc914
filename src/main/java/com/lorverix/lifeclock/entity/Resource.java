package com.lorverix.lifeclock.entity;

import com.lorverix.lifeclock.R;

/**
 * Preset data: the alert times ("HH:mm") of the five health office projects, the icons and labels
 * each tab of AddClockActivity seeds its grid with, and the default medicine rows.
 */
public class Resource {

	/** 颈椎运动 */
	public static final String[] jzyjTimes = { "10:00", "15:00" };

	/** 每天喝水 */
	public static final String[] everydayDrink = { "08:00", "10:00", "12:00",
			"14:00", "16:00", "18:00" };

	/**
	 * Times use zero-padded "HH:mm" in ascending order, like the arrays above.
	 */
	public static final String[] PROTECT_EYESIGHT = { "10:30", "14:30", "16:30" };

	public static final String[] TAKE_A_WALK = { "12:30", "19:30" };

	public static final String[] HAVE_A_GOOD_SLEEP = { "22:30" };

	/** The five preset projects first, in SetAlarmActivity's order (index 0 to 4). */
	public static final int[] healthOfficeIcons = { R.drawable.icon_twist,
			R.drawable.icon_drink, R.drawable.icon_eyes, R.drawable.icon_walk,
			R.drawable.icon_sleep };

	/**
	 * Labels pair by index with healthOfficeIcons, and the two arrays must stay the same length
	 * (5). The order matches the time arrays: twist, drink, eyes, walk, sleep.
	 */
	public static final int[] healthOfficeItems = { R.string.twist,
			R.string.drink, R.string.eyes_rest, R.string.walk, R.string.slp };

	/**
	 * The icon and label arrays of each tab pair by index and must stay the same length: 2 for
	 * sports, 9 for care, 3 for medicine.
	 */
	public static final int[] SPORTS_ICONS = { R.drawable.icon_run,
			R.drawable.icon_fitness };

	public static final int[] SPORTS_ITEMS = { R.string.sport_run,
			R.string.sport_fitness };

	public static final int[] MYCARE_ICONS = { R.drawable.icon_father,
			R.drawable.icon_mother, R.drawable.icon_grandpa,
			R.drawable.icon_grandma, R.drawable.icon_grandpa_m,
			R.drawable.icon_grandma_m, R.drawable.icon_husband,
			R.drawable.icon_wife, R.drawable.icon_baby };

	public static final int[] MYCARE_ITEMS = { R.string.care_father,
			R.string.care_mother, R.string.care_grandpa, R.string.care_grandma,
			R.string.care_grandpa_m, R.string.care_grandma_m,
			R.string.care_husband, R.string.care_wife, R.string.care_baby };

	public static final int[] MEDICINE_ICONS = { R.drawable.icon_pressure_pill,
			R.drawable.icon_vitamin, R.drawable.icon_cold_pill };

	public static final int[] MEDICINE_ITEMS = { R.string.medicine_pressure,
			R.string.medicine_vitamin, R.string.medicine_cold };

	/** Daily doses: labels and times, same length. */
	public static final int[] MEDICINE_DAY = { R.string.medicine_morning,
			R.string.medicine_noon, R.string.medicine_evening };

	/**
	 * Times pair by index with MEDICINE_DAY: morning 08:00, noon 12:00, evening 18:00.
	 */
	public static final String[] MEDICINE_TIME = { "08:00", "12:00", "18:00" };

	/** Weekly doses, one row per weekday. */
	public static final int[] MEDICINE_WEEK = { R.string.mon, R.string.tue,
			R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun };
}
