/*
 * Tests the forecast page. With providers on and a fix at latitude 10, the page shows the current
 * location, "Now", formatted temperature and wind, the raining background and a hidden status
 * image. Other tests cover a disabled provider giving one settings dialog, placeholders after
 * refresh and home, and the status image after a failed forecast. One test checks NamedLocation's
 * summary when the icon is hail.
 */
package de.garnovik.rainforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;

import de.garnovik.rainforecast.io.forecast.ForeCast;
import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppRunner.useStandIn();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads which drawable resource the window background was created from, so resource ids are
	 * compared rather than images.
	 */
	private int background() {
		return shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId();
	}

	/** Latitude 10 is wet all day in the stand-in's rule: rain now, at 20 to 30 °C. */
	private void showForecastAtLatitudeTen() throws Exception {
		AppRunner.enableProviders(true);
		activity = AppRunner.launch().get();
		AppRunner.fixAt(10, 0);
		// The wait ends only once the forecast is shown, not merely once the fix is in.
		AppRunner.await(() -> text(R.id.summary_tv).equals("Rain"));
	}

	@Test
	public void fixShowsTheCurrentLocationForecast() throws Exception {
		showForecastAtLatitudeTen();
		ForeCast.DataPoint current = activity.getMainFragment().getLocation().getForeCast().getCurrent();
		assertEquals("Current location", text(R.id.location_name_tv));
		assertEquals("Now", text(R.id.time_to_rain_tv));
		assertTrue(current.getTemperature() >= 68 && current.getTemperature() <= 86);
		assertEquals(HelperFormats.temperatureFormat.format(current.getTemperature()), text(R.id.temperature_tv));
		assertEquals(HelperFormats.speedFormat.format(current.getWindSpeed()), text(R.id.wind_speed_tv));
		assertEquals(R.drawable.bg_raining, background());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.status_image_view).getVisibility());
	}

	@Test
	public void currentIconWithoutADescriptionShowsTheServiceSummary() throws Exception {
		// Built directly, with coordinates as strings and no launch, so only NamedLocation's
		// forecast handling is exercised.
		NamedLocation place = new NamedLocation("Hail place", "10", "0", RuntimeEnvironment.getApplication());
		ForeCast hail = new Gson().fromJson("{\"currently\":{\"icon\":\"hail\",\"summary\":\"Hail\"}}", ForeCast.class);
		// Handing a parsed result straight to queryComplete skips the network. The JSON holds only
		// an icon and a summary, and the service's "Hail" summary is expected back.
		place.queryComplete(new ArrayList<ForeCast>(Collections.singletonList(hail)));
		assertEquals("Hail", place.getCurrentForecast());
	}

	@Test
	public void disabledProviderShowsOneEnableGpsDialogLeadingToSettings() throws Exception {
		AppRunner.enableProviders(false);
		activity = AppRunner.launch().get();
		// Counts EnableGpsDialog fragments so that a dialog added twice on start fails the test.
		int dialogs = 0;
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			dialogs += fragment instanceof EnableGpsDialog ? 1 : 0;
		}
		assertEquals(1, dialogs);
		assertEquals("Locating…", text(R.id.location_name_tv));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's click is handled through the main looper, so it is idled before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void refreshWaitsForDataThenShowsTheNewForecast() throws Exception {
		showForecastAtLatitudeTen();
		// The placeholders are read right after the click, before any idle, so the click must
		// replace the old text at once.
		activity.findViewById(R.id.refresh_btn).performClick();
		assertEquals("Waiting for data…", text(R.id.summary_tv));
		assertEquals("Waiting for data…", text(R.id.time_to_rain_tv));
		AppRunner.await(() -> text(R.id.summary_tv).equals("Rain"));
		assertEquals("Now", text(R.id.time_to_rain_tv));
	}

	@Test
	public void homeLocatesAgainAndShowsTheNewFix() throws Exception {
		showForecastAtLatitudeTen();
		activity.findViewById(R.id.home_btn).performClick();
		assertEquals("Locating…", text(R.id.location_name_tv));
		// Latitude 0 is dry all day in the stand-in's rule.
		AppRunner.fixAt(0, 0);
		// Waiting for the dry text shows that the forecast for the new fix is on screen, not the
		// old rainy one.
		AppRunner.await(() -> text(R.id.time_to_rain_tv).equals("No rain predicted"));
		assertEquals("Current location", text(R.id.location_name_tv));
		assertEquals(0, activity.getMainFragment().getLocation().getLatitude(), 0);
	}

	@Test
	public void statusImageShowsOnFailureAndHidesOnSuccess() throws Exception {
		// The forecast URL points at a dead port from the start, so the first request after the
		// fix fails.
		int port = AppRunner.forecastOffline();
		AppRunner.enableProviders(true);
		activity = AppRunner.launch().get();
		AppRunner.fixAt(10, 0);
		View status = activity.findViewById(R.id.status_image_view);
		AppRunner.await(() -> status.getVisibility() == View.VISIBLE);
		// The same port, so the app's URL needs no change. The finally block stops the server so
		// later tests can reuse the port.
		ServiceStandIn backOnline = new ServiceStandIn(port);
		backOnline.start();
		try {
			activity.findViewById(R.id.refresh_btn).performClick();
			AppRunner.await(() -> status.getVisibility() == View.INVISIBLE);
			assertEquals("Rain", text(R.id.summary_tv));
		} finally {
			backOnline.stop();
		}
	}
}
