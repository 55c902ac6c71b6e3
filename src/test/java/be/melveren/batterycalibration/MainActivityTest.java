/*
 * Drives the app's launcher activity under Robolectric. Each test starts it from the package's
 * launch intent, then feeds sticky battery broadcasts, clicks and menu items. It then checks the
 * shown ViewFlipper child, dialogs, whether the activity finishes, the batterystats file under
 * DEVICE_ROOT and the notification tone player.
 */
package be.melveren.batterycalibration;

import static android.os.BatteryManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * DEVICE_ROOT must be set, since new File with a null path throws NullPointerException; the
	 * stats file sits under it so the calibrate tests can see it deleted.
	 */
	private final File root = new File(System.getenv("DEVICE_ROOT"));
	private final File stats = new File(root, "data/system/batterystats.bin");
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private MediaPlayer tone;
	/**
	 * Counts MediaPlayer instances created, one per tone played, while tone keeps the latest.
	 */
	private int tones;

	@Before
	public void launch() throws Exception {
		stats.getParentFile().mkdirs();
		// Every test starts with an empty stats file present, including its parent directories.
		stats.createNewFile();
		// Gives the notif raw resource a 60-second duration with no preparation delay, so the
		// shadow player accepts it and is still playing after a 2.5-second poll.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://be.melveren.batterycalibration/" + R.raw.notif),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> { tone = player; tones++; });
		// Started as the launcher starts it: the package's launch intent, resolved from the manifest
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("be.melveren.batterycalibration");
		controller = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activity = controller.get();
	}

	private void battery(int plugged, int level, int scale, int status) {
		// Sent sticky, so a receiver registered later still gets the last battery state.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(EXTRA_PLUGGED, plugged).putExtra(EXTRA_LEVEL, level)
				.putExtra(EXTRA_SCALE, scale).putExtra(EXTRA_STATUS, status));
	}

	private void poll() {
		// The tests assume one 2.5-second idle of the main looper is enough for the activity to
		// react to a new battery broadcast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private int screen() {
		return ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild();
	}

	private AlertDialog dialog(String title) {
		// Checks the newest dialog's title, presses its positive button and then runs pending
		// main-looper work, so the button's effects are visible to the caller's asserts.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void launcherOpensIntroWithStartButtonAndForceMenu() {
		assertEquals(0, screen());
		assertTrue(activity.findViewById(R.id.btnStartCalibration).isShown());
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_force_calibration));
	}

	@Test
	public void startWithoutRootSaysSoAndStopFinishes() {
		// Deletes the stats file, then each parent up to and including DEVICE_ROOT, child first,
		// so every directory is already empty when its turn comes.
		for (File f = stats; f.getPath().startsWith(root.getPath()); f = f.getParentFile())
			f.delete();
		click(R.id.btnStartCalibration);
		dialog("No root privileges");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void calibrateDeletesStatsFileAndFinishes() {
		click(R.id.btnDoCalibration);
		assertFalse(stats.exists());
		dialog("Congratulations");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void calibrateWithoutStatsFileFailsAndStaysOpen() {
		stats.delete();
		click(R.id.btnDoCalibration);
		// The failure dialog closes on its button, but unlike the success path the activity keeps
		// running.
		assertFalse(dialog("Oh no ...").isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void forceCalibrationFromMenuCalibrates() {
		shadowOf(activity).clickMenuItem(R.id.menu_force_calibration);
		assertFalse(stats.exists());
		dialog("Congratulations");
	}

	@Test
	public void screensFollowBatteryWithToneOnEachChange() {
		battery(0, 50, 100, BATTERY_STATUS_DISCHARGING);
		click(R.id.btnStartCalibration);
		poll();
		assertEquals(1, screen());
		assertEquals(1, tones);
		// 199 of 200 is 99.5 percent, yet the expected text is 99%, so the percentage must not be
		// rounded up.
		battery(BATTERY_PLUGGED_USB, 199, 200, BATTERY_STATUS_CHARGING);
		poll();
		assertEquals(2, screen());
		assertEquals("99%", ((TextView) activity.findViewById(R.id.textPercentage)).getText().toString());
		assertTrue(tone.isPlaying());
		// A further poll with an unchanged state must leave the count at 2: one tone per change,
		// not per poll.
		poll();
		assertEquals(2, tones);
		battery(BATTERY_PLUGGED_AC, 100, 100, BATTERY_STATUS_FULL);
		poll();
		assertEquals(3, screen());
		assertEquals(3, tones);
	}

	@Test
	public void pauseStopsPollingAndResumeRestartsIt() {
		battery(0, 50, 100, BATTERY_STATUS_DISCHARGING);
		click(R.id.btnStartCalibration);
		poll();
		// While paused, a changed broadcast must not move the screen; after resume the same sticky
		// state must reach screen 2.
		controller.pause();
		battery(BATTERY_PLUGGED_USB, 50, 100, BATTERY_STATUS_CHARGING);
		poll();
		assertEquals(1, screen());
		controller.resume();
		poll();
		assertEquals(2, screen());
	}

	@Test
	public void onlyUsbOrAcArePluggedAndFullIsStatusOrHundred() {
		// Wireless charging counts as not plugged (screen 1). FULL status reaches screen 3 even at
		// 50 of 100, and AC at 50 while charging drops back to screen 2. A level equal to the
		// scale, 100 of 100, reaches screen 3 without FULL status.
		battery(BATTERY_PLUGGED_WIRELESS, 50, 100, BATTERY_STATUS_CHARGING);
		click(R.id.btnStartCalibration);
		poll();
		assertEquals(1, screen());
		battery(BATTERY_PLUGGED_USB, 50, 100, BATTERY_STATUS_FULL);
		poll();
		assertEquals(3, screen());
		battery(BATTERY_PLUGGED_AC, 50, 100, BATTERY_STATUS_CHARGING);
		poll();
		assertEquals(2, screen());
		battery(BATTERY_PLUGGED_AC, 100, 100, BATTERY_STATUS_CHARGING);
		poll();
		assertEquals(3, screen());
	}
}
