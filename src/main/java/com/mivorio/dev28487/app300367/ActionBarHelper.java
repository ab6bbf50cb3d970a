/*
 * Sets up the shared action bar and menu for each screen. The title comes from the app name, and
 * the common menu items are inflated into the screen's menu. handleMenuItem answers those items:
 * About opens dialog 0 on the activity, and the home button goes to the parent activity the
 * manifest declares. Going home clears every screen stacked above that parent and finishes the
 * current one.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar and menu parts every screen shares: the theme's title, the home button and the
 * common menu items (About shows the screens' dialog 0, which DialogHelper builds).
 */
final class ActionBarHelper {
	/**
	 * The theme kept under "theme_id" in the default preferences, 0 until one is stored. The
	 * screens keep -1 for "not read yet".
	 */
	static int getThemeId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme_id", 0);
	}

	/**
	 * The app's name as the theme shows it; every theme shows the same name.
	 */
	static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/**
	 * backVisible shows the up arrow; homeAsUp makes the home button clickable, and
	 * handleMenuItem then takes it up to the parent screen.
	 */
	static void setupActionBar(ActionBar actionBar, boolean backVisible, boolean homeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(backVisible);
		actionBar.setHomeButtonEnabled(homeAsUp);
	}

	/**
	 * Called from onCreate: the activity takes the theme's name as its title.
	 */
	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		activity.setTitle(getAppName(activity, themeId));
	}

	/**
	 * Called from onStart: the bar shows the theme's name again.
	 */
	static void applyTheme(ActionBar actionBar, int themeId) {
		actionBar.setTitle(getAppName(actionBar.getThemedContext(), themeId));
	}

	static void applyMenuTheme(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.common_items, menu);
	}

	/**
	 * Returns true when the item was handled here and false to let the activity's own handling go
	 * on. The home item also falls through to false when the manifest names no parent, so nothing
	 * happens then.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.about) {
			activity.showDialog(0);
			return true;
		}
		if (id == android.R.id.home) {
			String parent = getParentActivityName(activity);
			if (parent != null) {
				Intent up = new Intent().setClassName(activity, parent);
				// CLEAR_TOP brings back an existing instance of the parent instead of stacking a
				// new one above this screen, and finish removes this screen as well.
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(up);
				activity.finish();
				return true;
			}
		}
		return false;
	}

	/**
	 * The parent screen the manifest names for the activity, or null.
	 */
	static String getParentActivityName(Activity activity) {
		try {
			// Flags 0 asks for no extra metadata; parentActivityName is null when the manifest
			// declares no parent for this activity.
			return activity.getPackageManager()
					.getActivityInfo(activity.getComponentName(), 0).parentActivityName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
