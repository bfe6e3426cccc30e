/*
 * Robolectric tests of MainActivity's first start and of its return from settings, each run after
 * Host.newProcess has reset static state. With empty preferences, the activity must open
 * MobfoxPreferences for a result with request code 1, show no progress bar and log a HomeScreen
 * view through the analytics stub. The second test feeds that result back after saving the
 * preferences one at a time, to check that a load starts only once both are set.
 */
package fr.brilevio.android.mobfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	@Test
	public void firstStartOpensSettingsForResultAndSendsHomeScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MobfoxPreferences.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.requestCode);
		assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
		// get(0) is the first line logged under the Analytics tag, which the Tracker stub writes
		// as the tracking id, "view" and the screen.
		assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.endsWith("/HomeScreen"));
	}

	@Test
	public void backFromSettingsLoadsOnlyWithBothValues() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		SharedPreferences prefs = activity.getSharedPreferences(MobfoxPreferences.PREF_NAME,
				Context.MODE_PRIVATE);

		prefs.edit().putString(MobfoxPreferences.API_KEY, "key").commit();
		// Only the key is saved at this point, so the result must start no load: the bar stays
		// hidden and getGraph() is still null.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
		assertNull(MainActivity.getGraph());

		prefs.edit().putString(MobfoxPreferences.API_ACCOUNT_ID, "account").commit();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		// Once the account id is saved as well, the same result starts a load and shows the bar.
		// The test stops there and does not wait for the load to end.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
	}
}
