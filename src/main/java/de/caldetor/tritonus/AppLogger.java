/*
 * Runs one logcat process that writes entries at or above a level into a file in the public
 * Downloads folder. A single shared instance holds the level, the on flag and the process, and
 * every public call is synchronized on it. setLevel and toggle both go through stop and start, so
 * at most one capture process is kept at a time.
 */
package de.caldetor.tritonus;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Captures the app's log at a chosen level ("Verbose", "Debug", "Info", "Warn", "Error") to
 * a file in the public Downloads folder while switched on, through a logcat process.
 */
public class AppLogger {

	private static final String TAG = "AppLogger";
	private static final String FILE_NAME = "grnclient.log";

	private static AppLogger instance;

	private String level;
	private boolean on = false;
	private Process process;

	public static synchronized AppLogger getInstance() {
		if (instance == null)
			instance = new AppLogger();
		return instance;
	}

	/** Switches the capture on at the given level, restarting it when the level changes. */
	public synchronized void setLevel(String level) {
		// The same level while on keeps the running capture; level must not be null here, since
		// equals is called on it.
		if (on && level.equals(this.level))
			return;
		stop();
		start(level);
	}

	/** Switches the capture off when it is on, else on at the given level. */
	public synchronized void toggle(String level) {
		if (on)
			stop();
		else
			start(level);
	}

	/** Clears the log buffer, so that the next capture starts with new entries only. */
	public synchronized void reset() {
		try {
			// waitFor makes the clear finish before returning, so a capture started next sees no
			// older entries.
			Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
		} catch (IOException e) {
			Log.w(TAG, "logcat not available: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void stop() {
		if (process != null) {
			process.destroy();
			process = null;
		}
		// The flag is cleared even when no process was running.
		on = false;
	}

	private File getFile() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FILE_NAME);
	}

	private void start(String level) {
		this.level = level;
		// on is set before exec, so it stays true even when exec fails and process stays null.
		on = true;
		// Only the first letter is used as the logcat priority, e.g. "Warn" gives "*:W"; a null or
		// empty level falls back to "E".
		String priority = level == null || level.isEmpty() ? "E" : level.substring(0, 1).toUpperCase();
		File file = getFile();
		file.getParentFile().mkdirs();
		try {
			process = Runtime.getRuntime().exec(new String[]{
					"logcat", "-v", "time", "-f", file.getAbsolutePath(), "*:" + priority});
		} catch (IOException e) {
			Log.w(TAG, "logcat not available: " + e.getMessage());
		}
	}
}
