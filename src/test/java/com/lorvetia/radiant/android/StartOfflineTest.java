/*
 * Starts the app with no active network and follows Splash to Main. It then checks the splash log,
 * the dashboard's page count and the account name shown.
 */
package com.lorvetia.radiant.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S1: start offline, from the account picker to the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class StartOfflineTest {

	@Test
	public void startsOfflineAndOpensTheDashboard() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity manager report no connection, so Splash
		// must print that message and still reach its final updates message.
		shadowOf(cm).setActiveNetworkInfo(null);

		Splash splash = Start.startSplash("offline@example.com");
		Main main = Start.follow(splash, Main.class);

		String shown = ((TextView) splash.findViewById(R.id.txtMessages)).getText().toString();
		assertTrue(shown, shown.contains("No internet connection"));
		assertTrue(shown, shown.contains("Updates processed!"));
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The dashboard is expected to hold five pages.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("offline@example.com", ((TextView) main.findViewById(R.id.txtEmailAddress)).getText().toString());
	}
}
