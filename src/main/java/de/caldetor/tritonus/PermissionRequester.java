package de.caldetor.tritonus;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/** Permission requests, handed on to androidx ActivityCompat. */
public final class PermissionRequester {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static void request(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
