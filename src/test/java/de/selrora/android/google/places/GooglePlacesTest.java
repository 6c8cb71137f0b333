package de.selrora.android.google.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import de.garnovik.rainforecast.AppRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlacesTest {
	private ArrayList<PlacesSearchResult> results;

	@Test
	public void searchTextDeliversAddressesCoordinatesAndTypes() throws Exception {
		AppRunner.useStandIn();
		GooglePlaces places = new GooglePlaces("key");
		// await pumps the main looper, so a reply posted there reaches this field while it polls.
		places.setQueryCallbacks(result -> results = result);
		places.searchText("frankfurt germany", true);
		AppRunner.await(() -> results != null);
		PlacesSearchResult result = results.get(0);
		assertEquals("OK", result.getStatus());
		assertEquals(2, result.getResults().size());
		PlacesSearchResult.ResultLocation first = result.getResults().get(0);
		assertEquals("Frankfurt am Main, Germany", first.getAddress());
		assertEquals(50.1109, first.getGeometry().getLocation().lat, 1e-9);
		assertEquals(8.6821, first.getGeometry().getLocation().lng, 1e-9);
		assertTrue(first.getTypes().contains("political"));
	}
}
