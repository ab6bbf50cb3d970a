/*
 * Builds the About dialog with a blank message and fills in the version each time it is prepared.
 */
package com.mivorio.dev28487.app300367;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The screens' dialog 0: About, with the app's name and version.
 */
final class DialogHelper {
	static Dialog createDialog(Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage("")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/**
	 * Fills in the version each time the dialog is shown.
	 */
	static void prepareDialog(Dialog dialog) {
		Context context = dialog.getContext();
		String version;
		try {
			version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name leaves the version empty rather than failing the dialog.
			version = "";
		}
		((AlertDialog) dialog).setMessage(context.getString(R.string.about_version, version));
	}
}
