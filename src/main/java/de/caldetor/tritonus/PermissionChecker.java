package de.caldetor.tritonus;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Permission and colour look-ups, handed on to androidx ContextCompat. */
public final class PermissionChecker {

	public static int checkSelfPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}

	public static int check(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}

	public static int checkPermission(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}

	public static int getColor(Context context, int id) {
		return ContextCompat.getColor(context, id);
	}
}
