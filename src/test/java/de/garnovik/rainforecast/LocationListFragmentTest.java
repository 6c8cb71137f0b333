package de.garnovik.rainforecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocationListFragmentTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		AppRunner.useStandIn();
		controller = AppRunner.launch();
		activity = controller.get();
	}

	private ListView list() {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading an on-screen child, so it works
	 * before the list is laid out.
	 */
	private String row(int position, int id) {
		View row = list().getAdapter().getView(position, null, list());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * A search ends in a new row, a toast or a new picker fragment. The three snapshots let the
	 * wait return on whichever comes.
	 */
	private void search(String query) throws Exception {
		String toast = ShadowToast.getTextOfLatestToast();
		int rows = list().getCount();
		Object picker = activity.getSupportFragmentManager().findFragmentByTag("location_select_dialog");
		((SearchView) activity.findViewById(R.id.search_city_view)).setQuery(query, true);
		AppRunner.await(() -> list().getCount() > rows || ShadowToast.getTextOfLatestToast() != toast
				|| activity.getSupportFragmentManager().findFragmentByTag("location_select_dialog") != picker);
	}

	@Test
	public void searchAddsOnePlacePicksAmongSeveralAndRefusesNoneOrTwice() throws Exception {
		search("Berlin");
		assertEquals(1, list().getCount());
		assertEquals("Berlin, Germany", row(0, R.id.location_name_list_tv));

		search("Springfield");
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("location_select_dialog");
		ListView choices = ((AlertDialog) picker.getDialog()).getListView();
		// Springfield has three matches, so the picker fragment is shown. Index 1 is the one for
		// Massachusetts.
		assertEquals(3, choices.getCount());
		assertEquals("Springfield, MA, USA", choices.getItemAtPosition(1));
		// The click reaches alternativeClicked(1) through the dialog's listener, which adds that
		// place as the second row.
		choices.performItemClick(null, 1, 1);
		assertEquals(2, list().getCount());
		assertEquals("Springfield, MA, USA", row(1, R.id.location_name_list_tv));

		search("Atlantis");
		assertEquals("No lcoation \"Atlantis\" found!", ShadowToast.getTextOfLatestToast());
		search("Penny");
		assertEquals("No lcoation \"Penny\" found!", ShadowToast.getTextOfLatestToast());
		// A second search for a listed place is refused by name with a toast, and the count stays
		// at two.
		search("Berlin");
		assertEquals("Berlin, Germany already in list.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list().getCount());
	}

	@Test
	public void rowShowsDotsUntilItsForecastArrives() throws Exception {
		int port = AppRunner.forecastOffline();
		search("Quito");
		assertEquals("…", row(0, R.id.summary_list_tv));
		assertEquals("…", row(0, R.id.time_till_rain_list_tv));
		ServiceStandIn forecastBack = new ServiceStandIn(port);
		forecastBack.start();
		try {
			activity.getLocationListAdapter().getItem(0).updateForeCast();
			AppRunner.await(() -> !row(0, R.id.summary_list_tv).equals("…"));
			// Quito lies near latitude 0: dry all day in the stand-in's rule.
			assertEquals("No rain predicted", row(0, R.id.time_till_rain_list_tv));
			assertTrue(row(0, R.id.summary_list_tv).matches("Clear.*|Partly cloudy.*"));
		} finally {
			forecastBack.stop();
		}
	}

	@Test
	public void tapShowsThePlaceOnPageZeroAndLongPressRemovesIt() throws Exception {
		search("Madrid");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Starting on page 1 shows that the tap itself switches the pager to page 0.
		pager.setCurrentItem(1);
		list().performItemClick(null, 0, 0);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Madrid, Spain", ((TextView) activity.findViewById(R.id.location_name_tv)).getText().toString());
		assertEquals("Madrid, Spain", activity.getMainFragment().getLocation().getName());

		// The listener is called directly with a null view, so removal may depend only on the
		// position.
		list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
		assertEquals(0, list().getCount());
	}

	@Test
	public void listAndShownPlaceSurviveARestart() throws Exception {
		search("Hamburg");
		search("Munich");
		list().performItemClick(null, 1, 1);
		// Pausing and stopping lets the app save its state, and a fresh launch must bring back the
		// row order and the tapped Munich as the shown place.
		controller.pause().stop();

		activity = AppRunner.launch().get();
		assertEquals(2, list().getCount());
		assertEquals("Hamburg, Germany", row(0, R.id.location_name_list_tv));
		assertEquals("Munich, Germany", row(1, R.id.location_name_list_tv));
		assertEquals("Munich, Germany", ((TextView) activity.findViewById(R.id.location_name_tv)).getText().toString());
	}

	@Test
	public void pagesShowTheListAndTheTappedPlaceAfterARotation() throws Exception {
		search("Hamburg");
		// recreate() mimics a configuration change such as rotation. The new activity must rebuild
		// the list and still react to taps.
		activity = controller.recreate().get();
		assertEquals(1, list().getCount());
		list().performItemClick(null, 0, 0);
		assertEquals("Hamburg, Germany", ((TextView) activity.findViewById(R.id.location_name_tv)).getText().toString());
	}
}
