/*
 * Tests the home-screen widget. Widget id 7 is bound to MyWidgetProvider in the shadow
 * AppWidgetManager, a location is saved in the app's preferences and APPWIDGET_UPDATE is
 * broadcast, then the applied views are read back. Tests cover placeholders and forecast, the
 * default text, the icon for the weather, the no-connection state, the update the app sends itself
 * on a connectivity change or app stop, and the tap.
 */
package de.garnovik.rainforecast.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.garnovik.rainforecast.AppRunner;
import de.garnovik.rainforecast.MainActivity;
import de.garnovik.rainforecast.R;
import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {
	private Application app;
	private int widgetId;

	@Before
	public void setUp() throws Exception {
		AppRunner.useStandIn();
		app = RuntimeEnvironment.getApplication();
		// Any id works once bound; binding is what makes the shadow manager keep views for it.
		widgetId = 7;
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, new ComponentName(app, MyWidgetProvider.class));
	}

	private void save(String name, double lat, double lng) {
		// The widget reads these keys back, as the asserted names show. Coordinates are stored as
		// strings, and commit writes at once, so the next broadcast sees them.
		app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("location", name).putString("lat", String.valueOf(lat)).putString("lng", String.valueOf(lng)).commit();
	}

	private void update(boolean newLocation) {
		// The offline test sets new_location to true and expects the no-connection view; the other
		// tests pass false.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}).putExtra("new_location", newLocation));
		// Receivers run on the main looper, so idling delivers the broadcast before the views are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View widget() {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
	}

	private String text(int id) {
		return ((TextView) widget().findViewById(id)).getText().toString();
	}

	private int icon() {
		return shadowOf(((ImageView) widget().findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void savedLocationShowsDotsThenTheForecast() throws Exception {
		int port = AppRunner.forecastOffline();
		save("Wet place", 10, 0);
		// The forecast request fails on the dead port, so only the name and dots can show.
		update(false);
		assertEquals("Wet place", text(R.id.location_name_widget_tv));
		assertEquals("…", text(R.id.summary_widget_tv));
		assertEquals("…", text(R.id.temp_widget_tv));
		ServiceStandIn forecastBack = new ServiceStandIn(port);
		forecastBack.start();
		try {
			update(false);
			AppRunner.await(() -> text(R.id.summary_widget_tv).equals("Now"));
		} finally {
			forecastBack.stop();
		}
		// Under the test's default locale the temperature is shown in Fahrenheit.
		assertTrue(text(R.id.temp_widget_tv).endsWith("F"));
		assertEquals(R.drawable.wdg_rain, icon());
	}

	@Test
	public void nothingSavedShowsTheDefaultText() throws Exception {
		update(false);
		assertEquals(app.getString(R.string.default_widget_text), text(R.id.location_name_widget_tv));
	}

	@Test
	public void iconIsSnowForSnowAheadAndSunForNoRain() throws Exception {
		// Latitude 70 at the sun's 3:00 is wet and well below 0 °C; latitude 0 is dry all day.
		save("Cold place", 70, AppRunner.longitudeWhereTheSunIsAtThree());
		update(false);
		// Any change from the dots means the forecast arrived; the snow icon reflects what lies
		// ahead.
		AppRunner.await(() -> !text(R.id.summary_widget_tv).equals("…"));
		assertEquals(R.drawable.wdg_snow, icon());
		// Saving over the same keys replaces the location. The sun icon then stands for no rain
		// predicted.
		save("Dry place", 0, 0);
		update(false);
		AppRunner.await(() -> text(R.id.summary_widget_tv).equals("No rain predicted"));
		assertEquals(R.drawable.wdg_sun, icon());
	}

	@Test
	public void offlineNewLocationShowsNoConnection() throws Exception {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		save("Wet place", 10, 0);
		update(true);
		// The name still shows; only the summary and icon change to the no-connection state.
		assertEquals("Wet place", text(R.id.location_name_widget_tv));
		assertEquals(app.getString(R.string.no_con), text(R.id.summary_widget_tv));
		assertEquals(R.drawable.no_con, icon());
	}

	/** The last update the app broadcast itself; it must name this provider, so no other app gets it. */
	private Intent sentUpdate() {
		Intent sent = null;
		// Keeps the last matching broadcast. The tests that use it send no update of their own, so
		// it is the app's. If there is none, sent stays null and the test fails.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
				sent = intent;
			}
		}
		assertEquals(new ComponentName(app, MyWidgetProvider.class), sent.getComponent());
		return sent;
	}

	@Test
	public void connectivityChangeBroadcastsAnUpdateForTheSavedLocation() throws Exception {
		save("Wet place", 10, 0);
		// Simulates the system's connectivity broadcast, which must lead the app to send an
		// explicit widget update carrying the saved location.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		Intent sent = sentUpdate();
		assertEquals("Wet place", sent.getStringExtra("location"));
		// The lat extra is a string holding String.valueOf(10.0).
		assertEquals("10.0", sent.getStringExtra("lat"));
		assertEquals(widgetId, sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
		// The update the app sent was delivered too, so the widget already shows the saved name.
		assertEquals("Wet place", text(R.id.location_name_widget_tv));
	}

	@Test
	public void tapOpensMainActivity() throws Exception {
		update(false);
		// The widget's root view carries the click intent, so clicking it starts the activity.
		widget().performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void appStopPushesItsShownLocation() throws Exception {
		AppRunner.enableProviders(true);
		ActivityController<MainActivity> controller = AppRunner.launch();
		AppRunner.fixAt(10, 0);
		AppRunner.await(() -> controller.get().getMainFragment().getLocation() != null);
		// Stopping the activity makes it push its shown location to the widget.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10.0", sentUpdate().getStringExtra("lat"));
		// The place came from a fix, so the widget names it with the current_location string.
		assertEquals(app.getString(R.string.current_location), text(R.id.location_name_widget_tv));
		AppRunner.await(() -> text(R.id.summary_widget_tv).equals("Now"));
	}
}
