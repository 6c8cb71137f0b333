package de.garnovik.rainforecast;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a launcher does. */
final class AppRunner {
	/** Launches the activity that the manifest names MAIN/LAUNCHER. */
	@SuppressWarnings("unchecked")
	static ActivityController<MainActivity> launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup();
	}
}
