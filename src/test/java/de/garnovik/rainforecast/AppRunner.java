/*
 * Shared helpers for the Robolectric tests: one ServiceStandIn per JVM that the app reaches
 * through the forecast.url and places.url system properties, a launch through the package's launch
 * intent, provider states and fixes fed to the shadow LocationManager, and a polling wait that
 * pumps the main looper. Tests set the URLs through useStandIn or forecastOffline before they
 * launch.
 */
package de.garnovik.rainforecast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import standin.ServiceStandIn;

/** Starts the app as a launcher does, against the local stand-in service. */
public final class AppRunner {
	/**
	 * Static, so the server is started only once and is reused by later tests; Start.main stops it
	 * at the end.
	 */
	public static ServiceStandIn standIn;

	/** Starts the stand-in once on a free loopback port and points the app's clients at it. */
	public static void useStandIn() throws IOException {
		if (standIn == null) {
			standIn = new ServiceStandIn(0);
			standIn.start();
		}
		// Set on every call, not only the first, so a test that ran forecastOffline earlier gets
		// the working forecast URL back.
		System.setProperty("forecast.url", standIn.baseUrl() + "forecast/");
		System.setProperty("places.url", standIn.baseUrl() + "place/");
	}

	/** Points the forecast client at a free loopback port where nothing answers yet; returns it. */
	public static int forecastOffline() throws IOException {
		// The socket closes when the try block ends, so the port is free but nothing listens on
		// it. A test can later start ServiceStandIn on the returned port to bring the service back
		// at the same URL.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("forecast.url", "http://127.0.0.1:" + free.getLocalPort() + "/forecast/");
			return free.getLocalPort();
		}
	}

	/** Launches the activity that the manifest names MAIN/LAUNCHER. */
	@SuppressWarnings("unchecked")
	public static ActivityController<MainActivity> launch() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the manifest's launcher entry; the unchecked cast assumes that
		// entry is MainActivity.
		Class<MainActivity> launcher = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
		// setup() drives the activity through create, start, resume and visible before returning
		// the controller.
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** Turns every location provider on or off, before the app asks them. */
	public static void enableProviders(boolean enabled) {
		for (String provider : locationManager().getAllProviders()) {
			shadowOf(locationManager()).setProviderEnabled(provider, enabled);
		}
	}

	/** Hands each provider the same fix, as a device does once it knows where it is. */
	public static void fixAt(double lat, double lng) {
		for (String provider : locationManager().getAllProviders()) {
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			// simulateLocation passes the fix to listeners registered for that provider, so the
			// app gets it whichever provider it asked.
			shadowOf(locationManager()).simulateLocation(fix);
		}
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A longitude where the sun's hour (lng / 15 hours off UTC) is now 3:xx. */
	public static long longitudeWhereTheSunIsAtThree() {
		// Whole hours since the epoch, taken mod 24, give the current UTC hour.
		long hour = System.currentTimeMillis() / 3600000 % 24;
		// At 10:xx UTC: (3 - 10 + 36) % 24 = 5, and 5 * 15 - 180 = -105. A longitude of -105 is 7
		// hours behind UTC, which gives 3:xx. The +36 keeps the dividend positive up to hour 23,
		// so results run from -180 to 165.
		return (3 - hour + 36) % 24 * 15 - 180;
	}

	/** Runs the main looper until the condition holds, as background replies arrive. */
	public static void await(Callable<Boolean> done) throws Exception {
		// Ten-second limit. The condition is checked before each idle, so a condition that already
		// holds returns at once.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// The sleep gives background threads time to post their replies, and idle then runs
			// what they posted to the main looper.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
