/*
 * Starts the app the way a launcher would: it resolves the manifest's launcher activity, builds it
 * with the launch intent, and waits for it to settle. If that activity starts the health-reminder
 * setup screen, the setup is answered with "open" and the main screen is resumed to show the
 * result. show saves a PNG per screen through Host.snapshot and prints each screen's texts, so the
 * output is an inspectable record rather than a set of assertions.
 */
package com.lorverix.lifeclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app as the phone would, from the manifest's launcher activity, following
 * the screens it opens (on a first run, the health-reminder setup, answered with "open"), and
 * saves a PNG of each screen under target/ with its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		// Unlike Alarms.setUp, this does not mark the first start as seen, so a fresh install may
		// show the setup screen.
		Application app = Host.setUp();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Takes the first activity the package manager resolves for MAIN plus LAUNCHER in this
		// package.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		ActivityController<? extends Activity> main = Robolectric.buildActivity(launcher, launch).setup();
		// Gives the launcher time to start its next screen before it is read below.
		Host.settle(3000);
		// Null when the launcher started nothing, which leads to the else branch.
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(SetAlarmActivity.class.getName())) {
			Activity setup = Robolectric.buildActivity(SetAlarmActivity.class, next).setup().get();
			show("app-start", main.get(), setup);
			setup.findViewById(R.id.custom_btn_open).performClick();
			// Pause and resume let the main screen reload after the setup screen has saved its
			// projects.
			main.pause().resume();
			Host.settle(1000);
			show("app-start-after-setup", main.get());
		} else {
			show("app-start", main.get());
		}
	}

	/**
	 * Takes the screens in stack order. One snapshot file covers them all, and each screen's texts
	 * follow under its class name.
	 */
	private static void show(String name, Activity... stack) throws Exception {
		Host.snapshot(name, stack);
		for (Activity activity : stack) {
			System.out.println("== " + activity.getClass().getSimpleName() + " (target/" + name + ".png)");
			// Newlines become spaces so each text prints on one line.
			for (String text : Host.texts(activity))
				System.out.println("  " + text.replace('\n', ' '));
		}
	}
}
