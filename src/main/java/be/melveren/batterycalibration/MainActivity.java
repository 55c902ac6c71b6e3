/*
 * Guides the user through a root-based battery calibration. After a root check, a Runnable posted
 * on the main-thread Handler polls the sticky battery broadcast every 2.5 seconds and flips the
 * ViewFlipper between unplugged, charging and full screens, playing a tone on each change. The
 * field thread holds the current poller: onPause stops and unposts it, and onResume posts a fresh
 * one only if polling had been started. Calibration, from a button or the menu, stops polling,
 * deletes the battery statistics file through a root command and reports the outcome in a dialog.
 */
package be.melveren.batterycalibration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

public class MainActivity extends Activity {

	/**
	 * Stays null until the start button passes the root check. onResume treats non-null as proof
	 * that polling was started, and LogicThread reposts whatever instance this field holds.
	 */
	private LogicThread thread = null;
	private Handler mHandler;
	
	private ViewFlipper mFlipper;
	private TextView mTextPercentage;
	private Button startCalibrationButton;
	private Button doCalibrationButton;
	private MediaPlayer mp;
	
	private boolean hasRoot;
	private boolean charging;
	private boolean plugged;
	private boolean full;
	/**
	 * Whole percent computed from level/scale, or -100 when the broadcast lacks a valid level or
	 * scale.
	 */
	private int batteryPercentage;

	/**
	 * Switches only when the index differs, so repeated polls in the same state play no tone. The
	 * previous player is released before a new one is created, so only one is held at a time.
	 */
	private void updateFlipper(int i) {
		if (mFlipper.getDisplayedChild() != i) {
			mFlipper.setDisplayedChild(i);
			
			// Play a notification tone whenever the screen changes
			if (mp != null)
				mp.release();
			mp = MediaPlayer.create(this, R.raw.notif);
			mp.start();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Lets the user calibrate from any screen, skipping the plugged and full checks the poller
		// makes.
		case R.id.menu_force_calibration:
			calibrateBattery();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mHandler = new Handler();
		mFlipper = findViewById(R.id.viewFlipper);

		mTextPercentage = findViewById(R.id.textPercentage);

		startCalibrationButton = findViewById(R.id.btnStartCalibration);
		doCalibrationButton = findViewById(R.id.btnDoCalibration);

		// Set listeners for our Buttons
		startCalibrationButton
				.setOnClickListener(new StartCalibrationButtonOnClickListener());
		doCalibrationButton
				.setOnClickListener(new DoCalibrationButtonOnClickListener());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh instance is needed because onPause cleared the old one's runThread flag, which
		// would keep it from reposting.
		if (thread != null) {
			thread = new LogicThread();
			mHandler.post(thread);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (thread != null) {
			// Clearing the flag stops a run already under way from reposting, and removeCallbacks
			// drops a pending delayed post, so no poll runs while paused.
			thread.stopThread();
			mHandler.removeCallbacks(thread);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the last tone's player; updateFlipper only releases the one it replaces.
		if (mp != null)
			mp.release();
	}

	private void updateBatteryStatus() {
		// Read the sticky battery broadcast without registering a real receiver
		Context applicationContext = getApplicationContext();
		// Passing a null receiver registers nothing and just returns the last sticky
		// ACTION_BATTERY_CHANGED intent.
		Intent battIntent = applicationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		int plugged = battIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Only USB and AC count as plugged; any other source, such as wireless, leaves plugged
		// false.
		setPlugged(plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC);

		double batLevel = -1;
		int level = battIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// For example, level 45 and scale 100 give 0.45, stored as 45. A missing extra leaves
		// batLevel at -1, which gives -100.
		if(level >= 0 && scale > 0)
			batLevel = (double)level/scale;
		batteryPercentage = (int)(batLevel * 100);

		int status = battIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		// Full is taken from either the status or reaching 100 percent, so the calibrate screen
		// can appear before the charger itself reports full.
		setFull(status == BatteryManager.BATTERY_STATUS_FULL || batteryPercentage == 100);
	}

	public boolean isHasRoot() {
		return hasRoot;
	}

	public void setHasRoot(boolean hasRoot) {
		this.hasRoot = hasRoot;
	}

	public boolean isCharging() {
		return charging;
	}

	public void setCharging(boolean charging) {
		this.charging = charging;
	}
	
	public boolean isPlugged() {
		return plugged;
	}
	
	public void setPlugged(boolean plugged) {
		this.plugged = plugged;
	}

	public boolean isFull() {
		return full;
	}

	public void setFull(boolean full) {
		this.full = full;
	}

	private class StartCalibrationButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Check if we got root
			if (ExecuteAsRootBase.canRunRootCommands()) {
				// All is well, start the logicthread
				thread = new LogicThread();
				mHandler.postAtTime(thread, 500);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setMessage(
						"Your device can't run root commands or this " + 
						"application has been denied permission to do so.")
						.setCancelable(false)
						.setPositiveButton("Stop calibration",
								new DialogInterface.OnClickListener() {
									public void onClick(
											@SuppressWarnings("unused") final DialogInterface dialog,
											@SuppressWarnings("unused") final int id) {
										finish();
									}
								}).setTitle("No root privileges");
				final AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private class DoCalibrationButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			calibrateBattery();
		}
	}

	/**
	 * This is not a separate thread. Each run executes on the main thread through mHandler, so it
	 * can touch views directly, and it reschedules itself until stopThread clears the flag.
	 */
	private class LogicThread implements Runnable {
		private boolean runThread = true;

		private final static int POST_DELAY = 2500;

		@Override
		public void run() {
			Log.d("LogicThread", "Thread started");
			updateBatteryStatus();
			if (isPlugged()) {
				// First check if when charging the battery is full
				if (isFull()) {
					updateFlipper(3); // Switch to SCREEN_CALIBRATE
				} else {
					updateFlipper(2); // Switch to SCREEN_CHARGING
					mTextPercentage.setText(batteryPercentage + "%");
				}
			} else {
				updateFlipper(1); // SCREEN_PLUGGED
			}
			if (runThread) {
				// Posts the field thread rather than this, so once onResume has replaced the
				// instance, only the new one keeps the loop going.
				mHandler.postDelayed(thread, POST_DELAY);
			}
			Log.d("LogicThread", "Thread finished");
		}

		private void stopThread() {
			this.runThread = false;
			Log.d("LogicThread", "Thread stopped");
		}
	}

	private void calibrateBattery() {
		// Stops the poll loop so screens don't switch under the dialog. A post already queued
		// still runs once but won't repost.
		if (thread != null) {
			thread.stopThread();
		}

		// Try to calibrate it
		final ExecuteAsRootBase root = new ExecuteAsRootBase() {
			@Override
			protected ArrayList<String> getCommandsToExecute() {
				final ArrayList<String> commands = new ArrayList<String>();
				commands.add("rm /data/system/batterystats.bin");
				return commands;
			}
		};

		// Report whether the root command succeeded
		if (root.execute()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setMessage("Your battery has been calibrated!\n"
					+ "It is recommended to reboot the device now while " +
					"keeping it plugged in, after which you should " + 
					"let the phone fully discharge.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									finish();
								}
							}).setTitle("Congratulations");
			final AlertDialog alert = builder.create();
			alert.show();
		} else {
			// Something went wrong
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setMessage("Something went wrong trying to calibrate " + 
					"your battery. Your device might not be " + 
					"supported or there was no root access.")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
									dialog.cancel();
								}
							}).setTitle("Oh no ...");
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
