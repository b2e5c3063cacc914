/*
 * Checks, under Robolectric, what happens when a saved alarm fires and how the alarm screen
 * behaves. setUp gives each test a fresh database through Alarms.setUp and hooks MediaPlayer
 * creation, so that player always holds the shadow of the newest player. Each test first saves an
 * alarm through an editor, and only then calls fire with its title. fire drives the AlarmManager
 * shadow, follows the activity the receiver starts, and checks that the default tone is playing.
 * The tests then act on the returned screen: its buttons, its dialog and its close timer.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A scheduled alarm goes off: AlarmReceiver opens AlarmActivity, which rings and closes. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFiringTest {
	/**
	 * The application from Alarms.setUp; fire uses it to reach the AlarmManager and to read the
	 * activity the receiver started.
	 */
	Application app;
	/**
	 * Assigned by the create listener on every new MediaPlayer, so after each fire it is the
	 * shadow of the player that alarm just made, not an earlier one.
	 */
	ShadowMediaPlayer player;
	/**
	 * The URI Host.tone returns; fire compares the player's data source with it.
	 */
	Uri tone;

	@Before
	public void setUp() throws Exception {
		app = Alarms.setUp(false);
		tone = Host.tone("content://media/internal/audio/media/1"); // the default ringtone
		// This has to be registered before any alarm fires; otherwise player stays null and the
		// first state check in fire throws.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
	}

	/** AlarmManager fires the first alarm scheduled under this title; the screen it brings up. */
	AlarmActivity fire(String title) {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Only the first matching alarm is fired. A repeating alarm has several entries under one
		// title (seven for a weekly one), and any of them starts the same screen.
		shadowOf(am).fireAlarm(Alarms.scheduled(app, title).get(0));
		// The broadcast is delivered on the main looper, so idling it lets the receiver run and
		// start the activity before the check below.
		ShadowLooper.idleMainLooper();
		Intent ring = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), ring.getComponent().getClassName());
		// Builds the screen from the receiver's own intent, so its extras arrive. setup runs
		// create, start and resume, and playback must already be STARTED by the next line.
		AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, ring).setup().get();
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(DataSource.toDataSource(app, tone), player.getDataSource());
		return alarm;
	}

	@Test
	public void careAlarmOffersCallAndSms() {
		// Position 9 with no edit action opens the care editor for a new item. The event typed is
		// the title the fire calls below look up.
		MyCareActivity care = Robolectric.buildActivity(MyCareActivity.class, new Intent().putExtra("position", 9)).setup().get();
		((EditText) care.findViewById(R.id.mycare_et_event)).setText("问候妈妈");
		EditorsTest.pickContact(care, R.id.mycare_et_contact, EditorsTest.CONTACT_1);
		// The top bar's menu button is the editor's save, and it schedules the alarm fire() needs.
		care.findViewById(R.id.subtopbar_btn_menu).performClick();
		AlarmActivity alarm = fire("问候妈妈");
		assertEquals("问候妈妈", ((TextView) alarm.findViewById(R.id.call_tv_title)).getText().toString());
		assertEquals(View.VISIBLE, alarm.findViewById(R.id.call_btn_call).getVisibility());
		alarm.findViewById(R.id.call_btn_msg).performClick();
		Intent sms = shadowOf(alarm).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The number is the one the picked contact resolves to in the host data. The message
		// button sends it in an smsto URI.
		assertEquals("smsto://13800138001", sms.getDataString());
		// Sending a message also closes the alarm screen.
		assertTrue(alarm.isFinishing());
		// The care alarm repeats, so it is still scheduled and can be fired again; a new player
		// and screen come with it.
		alarm = fire("问候妈妈");
		alarm.findViewById(R.id.call_btn_call).performClick();
		assertEquals("tel://13800138001", shadowOf(alarm).getNextStartedActivity().getDataString());
	}

	/** The ringer mode's affected streams include the alarm stream, as by default: the alarm plays on the alarm stream. */
	@Test
	public void alarmPlaysOnTheAlarmStream() {
		// Builds a bitmask with one bit per stream, bit n for stream n, with the alarm stream's
		// bit among them.
		Settings.System.putInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, (1 << AudioManager.STREAM_RING)
				| (1 << AudioManager.STREAM_NOTIFICATION) | (1 << AudioManager.STREAM_SYSTEM) | (1 << AudioManager.STREAM_ALARM));
		Alarms.customEveryday("起床", "07:00");
		fire("起床");
		assertEquals(AudioManager.STREAM_ALARM, player.getTheAudioStreamType());
	}

	@Test
	public void alarmShowsItsTitleAndClosesAfter30Seconds() {
		Alarms.customEveryday("起床", "07:00");
		AlarmActivity alarm = fire("起床");
		// The alarm's title is shown as the message of the screen's alert dialog.
		assertEquals("起床", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After 29 seconds of idle main looper the screen is still open; one more second closes
		// it. This brackets a 30-second close delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertFalse(alarm.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(alarm.isFinishing());
		// END means the player was released when the screen closed, not just paused.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
	}
}
