/*
 * Starts a screen either from a ready Intent or from a class name relative to the app package.
 * Activity subclasses are launched with CLEAR_TOP through ActivityLifecycleHelper. Other classes
 * are instantiated, and their runIntent methods are called with the activity.
 */
package com.mivorio.dev28487.app300367;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
	public static void launch(final Activity activity,
											 final Intent intent) {
		ActivityLifecycleHelper.clearPending();
		ActivityLifecycleHelper.schedule(activity, new LaunchRequest(activity, intent));
	}

	/**
	 * The name is joined to the package with a dot, so package com.example and name Menu give
	 * com.example.Menu. A missing class or a failed construction or access is caught without any
	 * output, and nothing is launched.
	 */
	public static void launch(final Activity activity,
											 final String activityName,
											 final String title) {
		final StringBuilder fullActivityNameSb = new StringBuilder(255);
		String fullActivityName;

		fullActivityNameSb.append(activity.getPackageName());
		fullActivityNameSb.append('.');
		fullActivityNameSb.append(activityName);
		fullActivityName = fullActivityNameSb.toString();

		try {
			final Class classInActivity = Class.forName(fullActivityName);
			if (Activity.class.isAssignableFrom(classInActivity)) {
				final Intent intent = new Intent(activity, classInActivity);
				// With CLEAR_TOP, if the activity is already in the task, the activities above it
				// are finished instead of a second copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Pending work is cleared before the new request is scheduled, in the same order
				// as the Intent overload.
				ActivityLifecycleHelper.clearPending();
				ActivityLifecycleHelper.schedule(activity, new LaunchRequest(activity, intent));
			} else {
				// Non-activity classes are run through their runIntent method.
				final Object instance = classInActivity.newInstance();
				// Only methods declared on the class itself are found. Each one named runIntent is
				// invoked, and title is logged after each successful call.
				final Method[] methodsInClass = classInActivity.getDeclaredMethods();
				for (final Method method : methodsInClass) {
					if (method.getName().equals("runIntent")) {
						try {
							// Each runIntent gets the activity as its only argument. An exception
							// thrown inside it is printed, and the loop goes on to any other
							// matching method.
							method.invoke(instance, activity);
							Analytics.logEvent(title);
						} catch (InvocationTargetException ite) {
							ite.printStackTrace();
						}
					}
				}
			}
		} catch (ClassNotFoundException cnfe) {
		} catch (InstantiationException ie) {
		} catch (IllegalAccessException iae) {
		}
	}
}
