/*
 * Drives the add screen under Robolectric: each test seeds data with Alarms.setUp, builds
 * AddClockActivity, and switches pages with tab(), which taps the tab strip and returns that
 * page's grid. Editor screens are not run through a real task stack. tap() and care() take the
 * intent the add screen started and answer it with receiveResult. The tests then read the grid's
 * rendered tile texts and the rows DataHelper returns. Deletions go through the grid's long-click
 * confirmation dialog.
 */
package com.lorverix.lifeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.lorverix.lifeclock.data.DataHelper;
import com.lorverix.lifeclock.entity.Resource;

/** The add screen's four tabs of items; adding, renaming and deleting items; the custom-alarm button. */
@RunWith(RobolectricTestRunner.class)
public class AddClockTest {

	/**
	 * Set by each test before any helper runs; every helper reads it.
	 */
	private AddClockActivity add;

	/** Shows tab i by tapping it; returns its grid. */
	private GridView tab(int i) {
		tabs().getChildAt(i).performClick();
		// The tap moves the pager through the main looper; idling runs that before the current
		// page is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(i, ((ViewPager) add.findViewById(R.id.add_vp)).getCurrentItem());
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
		// lookup finds a page only once the pager has created it.
		return (GridView) add.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.add_vp + ":" + i)
				.getView().findViewById(R.id.gridview);
	}

	private ViewGroup tabs() {
		// The tab views are children of the first child of R.id.tabs, not of R.id.tabs itself.
		return (ViewGroup) ((ViewGroup) add.findViewById(R.id.tabs)).getChildAt(0);
	}

	private static List<String> items(GridView grid) {
		List<String> items = new ArrayList<String>();
		// Each tile is rendered fresh from the adapter with no recycled view, so the list reflects
		// what the adapter holds now.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			items.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_tv)).getText().toString());
		return items;
	}

	/** Taps the item; checks the screen it starts and hands back what that screen returns. */
	private void tap(GridView grid, int position, Class<? extends Activity> screen, int resultCode, String content) {
		grid.performItemClick(null, position, position);
		Intent next = shadowOf(add).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The position is copied from the starting intent, so the result refers to the tile that
		// was tapped. The tests pass an add or an edit constant as the result code and get a new
		// tile or a renamed one.
		shadowOf(add).receiveResult(next, resultCode, new Intent().putExtra("content", content)
				.putExtra("position", next.getIntExtra("position", 0)));
	}

	/** Taps a care tile and saves its editor (a new item named, with a contact); returns the number the editor got. */
	private int care(GridView grid, int position, String name) {
		grid.performItemClick(null, position, position);
		Intent next = shadowOf(add).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(MyCareActivity.class, next).setup().get();
		// A new item's editor is started without an action; only then are a name and a contact
		// filled in. An edit keeps the stored values.
		if (next.getAction() == null) {
			((EditText) editor.findViewById(R.id.mycare_et_event)).setText(name);
			EditorsTest.pickContact(editor, R.id.mycare_et_contact, EditorsTest.CONTACT_1);
		}
		// The top bar's menu button saves and sets the editor's result, which is forwarded to the
		// add screen unchanged.
		editor.findViewById(R.id.subtopbar_btn_menu).performClick();
		shadowOf(add).receiveResult(next, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// The number the add screen gave the tile, read from the intent that opened the editor; -1
		// if it carried none.
		return next.getIntExtra("position", -1);
	}

	private static void longPressAndConfirm(GridView grid, int position) {
		// Calls the long-click listener directly, with a null view and the position as the id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted to the main looper before the test reads the grid or
		// the database.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void fourTabsOfPresetItemsAndTheCustomAlarmButton() throws Exception {
		Alarms.setUp(false);
		add = Robolectric.buildActivity(AddClockActivity.class).setup().get();
		List<String> titles = new ArrayList<String>();
		for (int t = 0; t < tabs().getChildCount(); t++)
			titles.add(((TextView) tabs().getChildAt(t)).getText().toString());
		// The tab strip shows the four titles in this order.
		assertEquals("[健康office, 每天运动, 我关心的人, 服药提醒]", titles.toString());
		// Indexed by tab. Each grid lists its presets and then one add-new tile, so tab t shows
		// presets[t].length + 1 tiles; the care tab, with nine presets, shows ten.
		int[][] presets = { Resource.healthOfficeItems, Resource.SPORTS_ITEMS,
				Resource.MYCARE_ITEMS, Resource.MEDICINE_ITEMS };
		for (int t = 3; t >= 0; t--) {
			List<String> items = items(tab(t));
			assertEquals(presets[t].length + 1, items.size());
			assertEquals(add.getString(presets[t][0]), items.get(0));
			assertEquals(add.getString(R.string.add_new_project), items.get(presets[t].length));
		}
		add.findViewById(R.id.add_btn_customize).performClick();
		assertEquals(CustomAlarmClockActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addRenameAndDeleteItems() throws Exception {
		Application app = Alarms.setUp(false);
		add = Robolectric.buildActivity(AddClockActivity.class).setup().get();
		String health = app.getString(R.string.health_office);
		GridView grid = tab(0);
		// The health tab has five presets, so position 5 is the add tile. An add result puts the
		// new item there and moves the add tile to 6.
		tap(grid, 5, HealthOffice.class, SuperAwesomeCardFragment.ADD_HEALTHOFFICE_REQCODE, "午休");
		assertEquals("午休", items(grid).get(5));
		// The same tile answered with the edit code is renamed both in the grid and in the stored
		// schedule.
		tap(grid, 5, HealthOffice.class, SuperAwesomeCardFragment.EDIT_HEALTHOFFICE_REQCODE, "午睡");
		assertEquals("午睡", items(grid).get(5));
		assertEquals("午睡", new DataHelper(app).findScheduleFromTitle(health).get(5).getContent());

		// The preset at 0 cannot be deleted; only the toast appears. Deleting the added tile at 5
		// leaves five presets plus the add tile (6 tiles) and five stored schedules.
		longPressAndConfirm(grid, 0);
		assertEquals(app.getString(R.string.del_alert), ShadowToast.getTextOfLatestToast());
		longPressAndConfirm(grid, 5);
		assertEquals(6, items(grid).size());
		assertEquals(5, new DataHelper(app).findScheduleFromTitle(health).size());

		// a sport from the wheel, dragged up a little over three items from bike to swim and snapped there, once only
		grid = tab(1);
		for (int i = 0; i < 2; i++) {
			// The last tile is the add tile.
			grid.performItemClick(null, items(grid).size() - 1, 0);
			Intent next = shadowOf(add).getNextStartedActivity();
			Activity wheel = Robolectric.buildActivity(WheelActivity.class, next).setup().get();
			View w = wheel.findViewById(R.id.passw_1);
			Alarms.drag(w, w.getWidth() / 2f, w.getHeight() * 0.8f, w.getWidth() / 2f, w.getHeight() * (0.8f - 3.3f / 5)); // five items high
			wheel.findViewById(R.id.pwd_status).performClick();
			shadowOf(add).receiveResult(next, shadowOf(wheel).getResultCode(), shadowOf(wheel).getResultIntent());
		}
		// The second pick of the same sport is refused with this toast, so swim follows the two
		// presets only once and the grid holds 4 tiles.
		assertEquals("该项目已经添加", ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.swim), items(grid).get(2));
		assertEquals(4, items(grid).size());

		grid = tab(2);
		// Nine care presets put the care add tile at 9; three medicine presets put that tab's add
		// tile at 3.
		tap(grid, 9, MyCareActivity.class, SuperAwesomeCardFragment.ADD_MYCARE_REQCODE, "老师");
		assertEquals("老师", items(grid).get(9));
		grid = tab(3);
		tap(grid, 3, MedicineActivity.class, SuperAwesomeCardFragment.ADD_MEDICINE_REQCODE, "钙片");
		assertEquals("钙片", items(grid).get(3));
	}

	/** Items added through their editors (one named like the health and sport ones, one medicine), then deleted, leave no alarm. */
	@Test
	public void deletedItemsLeaveNoAlarms() throws Exception {
		Application app = Alarms.setUp(false);
		add = Robolectric.buildActivity(AddClockActivity.class).setup().get();
		GridView grid = tab(2);
		// A new care item, saved with a contact, gets alarms scheduled and is then deleted.
		care(grid, 9, "老师");
		longPressAndConfirm(grid, 9);

		grid = tab(3);
		grid.performItemClick(null, 3, 3);
		Intent next = shadowOf(add).getNextStartedActivity();
		// Alarms.medicine builds the medicine editor from the started intent, using this name.
		Activity editor = Alarms.medicine(next, "钙片");
		editor.findViewById(R.id.subtopbar_btn_menu).performClick();
		shadowOf(add).receiveResult(next, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// The medicine's alarm text wraps its name; exactly one alarm is scheduled for it.
		assertEquals(1, Alarms.scheduled(app, "亲，你该吃药（钙片）").size());
		longPressAndConfirm(grid, 3);

		// Both deletions cancel every alarm they scheduled and leave the alarm table empty.
		assertEquals(0, Alarms.scheduled(app, "老师").size() + Alarms.scheduled(app, "亲，你该吃药（钙片）").size());
		assertFalse(new DataHelper(app).findAlarms().moveToFirst());
	}

	/** A tile after a deleted one opens, saves and is renamed under its own number, a new one under a free number; built-in medicines stay. */
	@Test
	public void tilesAfterADeleteKeepTheirNumbers() throws Exception {
		Application app = Alarms.setUp(false);
		add = Robolectric.buildActivity(AddClockActivity.class).setup().get();
		GridView grid = tab(2);
		care(grid, 9, "老师");
		// With the first item at 9 the add tile is at 10, so the second item is added at 10.
		care(grid, 10, "同学");
		// Deleting tile 9 moves the second item up to tile 9.
		longPressAndConfirm(grid, 9);
		// Its editor still opens under number 10, and saving keeps one clock stored at 10 with its
		// seven scheduled alarms.
		assertEquals(10, care(grid, 9, null));
		assertEquals(1, new DataHelper(app).getClockCount(app.getString(R.string.mycare), 10));
		assertEquals(7, Alarms.scheduled(app, "同学").size());
		// The add tile, now at 10, gives the new item number 11, not the freed 9.
		assertEquals(11, care(grid, 10, "邻居"));
		// Renaming tile 9 changes the moved item, and the newest item follows it.
		tap(grid, 9, MyCareActivity.class, SuperAwesomeCardFragment.EDIT_MYCARE_REQCODE, "同窗");
		assertEquals("[同窗, 邻居]", items(grid).subList(9, 11).toString());

		grid = tab(3);
		// As in the health tab, the preset at 0 is refused.
		longPressAndConfirm(grid, 0);
		assertEquals(app.getString(R.string.del_alert), ShadowToast.getTextOfLatestToast());
		tap(grid, 3, MedicineActivity.class, SuperAwesomeCardFragment.ADD_MEDICINE_REQCODE, "钙片");
		tap(grid, 4, MedicineActivity.class, SuperAwesomeCardFragment.ADD_MEDICINE_REQCODE, "鱼油");
		// Deleting the first added medicine moves the second one up to tile 3.
		longPressAndConfirm(grid, 3);
		assertEquals("[降压药, 维生素, 感冒药, 鱼油]", items(grid).subList(0, 4).toString());
		grid.performItemClick(null, 3, 3);
		// The moved tile still opens under its own number, 4.
		assertEquals(4, shadowOf(add).getNextStartedActivity().getIntExtra("position", -1));
	}
}
