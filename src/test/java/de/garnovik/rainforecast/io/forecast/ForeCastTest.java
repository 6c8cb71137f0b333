package de.garnovik.rainforecast.io.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

import de.garnovik.rainforecast.AppRunner;
import de.garnovik.rainforecast.HelperFormats;

@RunWith(RobolectricTestRunner.class)
public class ForeCastTest {
	private ForeCast foreCast;
	private String failure;

	/**
	 * Resets both fields, then waits until either callback has run. The forecast is the first
	 * element of the delivered list.
	 */
	private void query(double lat, double lng) throws Exception {
		AppRunner.useStandIn();
		foreCast = null;
		failure = null;
		ForeCastClient client = new ForeCastClient("key");
		client.setForeCastQueryCallback(new AsyncForeCastQuery.forecastQueryCallback() {
			@Override
			public void queryComplete(ArrayList<ForeCast> result) {
				foreCast = result.get(0);
			}

			@Override
			public void queryFailed(String reason) {
				failure = reason;
			}
		});
		client.getForeCast(lat, lng);
		AppRunner.await(() -> foreCast != null || failure != null);
	}

	@Test
	public void rainNowIsTheCurrentPoint() throws Exception {
		query(10, 0);
		assertEquals(60, foreCast.getMinutely().getData().size());
		assertEquals(48, foreCast.getHourly().getData().size());
		assertEquals(7, foreCast.getDaily().getData().size());
		// assertSame: when it rains now, nextRain returns the current point itself.
		assertSame(foreCast.getCurrent(), foreCast.nextRain());
		assertEquals("Now", foreCast.timeToNextRain());
	}

	@Test
	public void rainLaterIsTheFirstRainyPointAhead() throws Exception {
		// At latitude 5.3 it rains from 9:00 to 21:00 sun time; the longitude puts the sun at 3:xx now.
		query(5.3, AppRunner.longitudeWhereTheSunIsAtThree());
		ForeCast.DataPoint next = foreCast.nextRain();
		// Point times are Unix seconds, so the clock is divided by 1000.
		long secondsAhead = next.getTime() - System.currentTimeMillis() / 1000;
		assertEquals("rain", next.getIcon());
		// At sun time 3:00 the 9:00 point is 6 hours ahead, and at 3:59 it is just over 5 hours,
		// so the bounds hold for any minute.
		assertTrue(secondsAhead > 4 * 3600 && secondsAhead <= 6 * 3600);
		assertTrue(foreCast.timeToNextRain(), foreCast.timeToNextRain().matches("In [4-6] hours \\(55%\\)"));
	}

	@Test
	public void noRainAheadGivesNoPoint() throws Exception {
		query(0, 0);
		assertNull(foreCast.nextRain());
		assertEquals("No Rain predicted.", foreCast.timeToNextRain());
	}

	@Test
	public void malformedCoordinatesFail() throws Exception {
		// 91 lies outside the latitude range of -90 to 90, so queryFailed runs instead of
		// queryComplete.
		query(91, 0);
		assertNull(foreCast);
		assertTrue(failure != null);
	}

	@Test
	public void temperatureAndWindFollowTheLocale() throws Exception {
		query(10, 0);
		ForeCast.DataPoint current = foreCast.getCurrent();
		assertEquals(HelperFormats.temperatureFormat.format(current.getTemperature()), current.getLocalizedTemperatureString());
		assertEquals(HelperFormats.speedFormat.format(current.getWindSpeed()), current.getLocalizedWindSpeedString());
		// Only the default locale changes here, so the strings must read it on each call. A
		// reading of 68 °F gives (68 - 32) * 5 / 9 = 20 °C, and miles per hour times 1.609344
		// gives km/h.
		Locale.setDefault(Locale.GERMANY);
		assertEquals(HelperFormats.temperatureFormat.format((current.getTemperature() - 32) * 5 / 9), current.getLocalizedTemperatureString());
		assertEquals(HelperFormats.speedFormat.format(current.getWindSpeed() * 1.609344), current.getLocalizedWindSpeedString());
	}
}
