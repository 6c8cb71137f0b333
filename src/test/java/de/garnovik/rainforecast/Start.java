package de.garnovik.rainforecast;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): runs the app under Robolectric as a user would, with the
 * stand-in service and a position fix at the given lat and lng, then prints what it shows.
 * Further arguments are typed into the place search, one search each. Asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) throws Exception {
		// The test below runs in Robolectric's own class loader: the arguments go as a property.
		System.setProperty("start.args", String.join("\n", args));
		AppRunner.useStandIn();
		// JUnitCore runs the class with its RobolectricTestRunner, which gives run the simulated
		// Android environment.
		Result result = JUnitCore.runClasses(Start.class);
		AppRunner.standIn.stop();
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// System.exit makes the exit code follow the result and ends any threads still running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		// With fewer than two arguments the position cannot be parsed, and the run fails with exit
		// code 1.
		String[] arguments = System.getProperty("start.args").split("\n");
		AppRunner.enableProviders(true);
		MainActivity activity = AppRunner.launch().get();
		AppRunner.fixAt(Double.parseDouble(arguments[0]), Double.parseDouble(arguments[1]));
		// Waits for the forecast of the current location itself, not just for a fix, before
		// searching.
		AppRunner.await(() -> activity.getMainFragment().getLocation() != null
				&& activity.getMainFragment().getLocation().getForeCast() != null);
		SearchView search = (SearchView) activity.findViewById(R.id.search_city_view);
		for (int i = 2; i < arguments.length; i++) {
			int dialogs = ShadowAlertDialog.getShownDialogs().size();
			int rows = activity.getLocationListAdapter().getCount();
			String toast = ShadowToast.getTextOfLatestToast();
			search.setQuery(arguments[i], true);
			AppRunner.await(() -> activity.getLocationListAdapter().getCount() > rows
					|| ShadowAlertDialog.getShownDialogs().size() > dialogs || ShadowToast.getTextOfLatestToast() != toast);
			// A new toast means no match or a duplicate. Without one, an unchanged row count means
			// the wait ended on a shown picker.
			if (ShadowToast.getTextOfLatestToast() != toast) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			} else if (activity.getLocationListAdapter().getCount() == rows) {
				// Several places match: the first one offered is picked.
				ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
			}
		}
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Rows added by search fetch their forecasts in the background. Printing waits until each
		// has one, so no row still shows placeholders.
		AppRunner.await(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				if (activity.getLocationListAdapter().getItem(i).getForeCast() == null) {
					return false;
				}
			}
			return true;
		});
		System.out.println("== Forecast page ==");
		for (int id : new int[] {R.id.location_name_tv, R.id.summary_tv, R.id.temperature_tv, R.id.wind_speed_tv, R.id.time_to_rain_tv}) {
			// Resource entry names serve as labels, giving lines like "summary_tv: Rain".
			System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) activity.findViewById(id)).getText());
		}
		System.out.println("status image shown: " + activity.findViewById(R.id.status_image_view).isShown());
		System.out.println("window background: " + activity.getResources().getResourceEntryName(
				shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId()));
		System.out.println("== Locations page ==");
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.location_name_list_tv)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.summary_list_tv)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.time_till_rain_list_tv)).getText());
		}
		if (list.getCount() == 0) {
			System.out.println("(no saved locations)");
		}
	}
}
