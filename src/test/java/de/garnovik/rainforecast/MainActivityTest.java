/*
 * Launches the app and checks the main screen: a two-page pager titled FORECAST and LOCATIONS, a
 * visible ad view, and a feedback menu item that starts an ACTION_VIEW intent for the feedback web
 * page.
 */
package de.garnovik.rainforecast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithTwoTitledPagesAndTheAdView() throws Exception {
		MainActivity activity = AppRunner.launch().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("FORECAST", pager.getAdapter().getPageTitle(0));
		assertEquals("LOCATIONS", pager.getAdapter().getPageTitle(1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void feedbackMenuItemOpensTheLink() throws Exception {
		MainActivity activity = AppRunner.launch().get();
		shadowOf(activity).clickMenuItem(R.id.feedback_link);
		// Robolectric records started activities instead of running them, so the intent can be
		// read back here.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://www.garnovik.de"), started.getData());
	}
}
