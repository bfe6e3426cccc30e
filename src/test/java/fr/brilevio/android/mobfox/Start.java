/*
 * A JUnit method run as a command. It starts a ReportServer when the data property names a file,
 * saves the account id and key from the properties, starts MainActivity under Robolectric and
 * prints what is then in front. If MainActivity started MobfoxPreferences for a result, that
 * screen is built from the same intent and each preference's title and summary are printed.
 * Otherwise it prints the status text and every chart series, point by point as date=value.
 * Nothing is asserted.
 */
package fr.brilevio.android.mobfox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import java.io.File;

import mobfoxapi.ReportServer;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start command (README): starts the Mobfox API replacement on a data file (-Ddata), puts the
 * account id and API key (-DaccountId, -DapiKey) in the app's preferences as the Settings screen
 * would, starts MainActivity as Android does and prints what the screen shows once loading ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
				MobfoxPreferences.PREF_NAME, Context.MODE_PRIVATE);
		// An empty or absent data property starts no server and writes no API_URL.
		String data = System.getProperty("data", "");
		if (data.length() > 0) {
			int port = new ReportServer(new File(data)).start(0);
			prefs.edit().putString(MobfoxPreferences.API_URL, "http://127.0.0.1:" + port + "/api/")
					.commit();
		}
		// The key is written only together with an account id, and a missing apiKey property saves
		// an empty key.
		if (System.getProperty("accountId") != null) {
			prefs.edit().putString(MobfoxPreferences.API_ACCOUNT_ID, System.getProperty("accountId"))
					.putString(MobfoxPreferences.API_KEY, System.getProperty("apiKey", "")).commit();
		}

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// loaded is false if the bar still showed after 20 s. It is reported only when no settings
		// screen was started.
		boolean loaded = Host.waitForLoad(activity);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// A started activity means that MainActivity sent the user to settings, so that screen is
		// shown instead of the report.
		if (started != null) {
			// Android brings the activity asked for to the front.
			MobfoxPreferences settings = Robolectric
					.buildActivity(MobfoxPreferences.class, started.intent).setup().get();
			System.out.println("In front: " + settings.getClass().getSimpleName()
					+ ", started for result by MainActivity");
			PreferenceScreen screen = settings.getPreferenceScreen();
			for (int i = 0; i < screen.getPreferenceCount(); i++) {
				Preference preference = screen.getPreference(i);
				// A summary is null where no value is stored, as MobfoxPreferencesTest expects for
				// an untouched preference.
				System.out.println("  " + preference.getTitle() + ": " + preference.getSummary());
			}
			return;
		}
		System.out.println("In front: " + activity.getClass().getSimpleName()
				+ (loaded ? "" : " (still loading after 20 s)"));
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.main)).getText());
		GraphicalView chart = Host.chart(activity);
		// chart != null in the loop condition skips the series when the layout holds no chart.
		for (int s = 0; chart != null && s < chart.getDataset().getSeriesCount(); s++) {
			XYSeries series = chart.getDataset().getSeriesAt(s);
			StringBuffer line = new StringBuffer().append("  ").append(series.getTitle()).append(":");
			for (int p = 0; p < series.getItemCount(); p++) {
				// Each point prints as its date label, "=" and its y; with a base 1000 file, the
				// Requests line ends with today's date=1000.0.
				line.append(" ").append(chart.getRenderer().getXTextLabel(series.getX(p)))
						.append("=").append(series.getY(p));
			}
			System.out.println(line);
		}
	}
}
