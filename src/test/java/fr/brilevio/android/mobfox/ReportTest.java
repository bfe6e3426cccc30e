/*
 * End-to-end tests of the report load. Each test starts a ReportServer on a free loopback port
 * over a data file for account acc and key key with base 1000, points the API_URL preference at it
 * and builds MainActivity. Host.waitForLoad pumps the main looper until the progress bar hides.
 * The tests then check the server's request log, the status text, the stored stamp and the chart
 * series. Static state is reset before each test, and the server is stopped after each one.
 */
package fr.brilevio.android.mobfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.Arrays;

import mobfoxapi.ReportServer;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Report loads against the Mobfox API replacement, and the chart they feed. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	private ReportServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// With base 1000, today gets 1000 requests, 500 impressions, 10 clicks and 0.5 earnings,
		// the values the tap test expects.
		server = new ReportServer(Host.writeData("acc", "key", 1000));
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
				MobfoxPreferences.PREF_NAME, Context.MODE_PRIVATE);
		// start(0) takes a free port, so runs never clash over a fixed one.
		pointAt(server.start(0));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void pointAt(int port) {
		// ReportServer's pattern needs only the account id and key as the two path parts before
		// generatePublisherReport, so any base ending in a slash works.
		prefs.edit().putString(MobfoxPreferences.API_URL, "http://127.0.0.1:" + port + "/api/")
				.commit();
	}

	private MainActivity start(String apiKey) {
		// The account id always matches the data file; any key other than "key" makes every
		// request get the invalid account error.
		prefs.edit().putString(MobfoxPreferences.API_ACCOUNT_ID, "acc")
				.putString(MobfoxPreferences.API_KEY, apiKey).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static String status(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.main)).getText().toString();
	}

	private static long fetchThreads() {
		// Counts live threads whose names have the pool-N-thread-M form. The count taken before
		// the start is the baseline that later counts are checked against.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().matches("pool-\\d+-thread-\\d+")).count();
	}

	/**
	 * A down then an up at the same point. The GraphicalView stub keeps the down position, and
	 * idle runs whatever the touch posted, such as a toast.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startWithAccountLoadsStoresAndChartsTheLastWeek() throws Exception {
		long threads = fetchThreads();
		MainActivity activity = start("key");
		assertTrue(Host.waitForLoad(activity));
		// Eight requests, as many as the days from 7 days ago to today in the data file.
		assertEquals(8, server.getRequests().size());
		// Each day's fetch thread ends with its task.
		for (int wait = 0; fetchThreads() > threads && wait < 250; wait++) {
			Thread.sleep(20);
		}
		assertTrue(fetchThreads() <= threads);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reload).getVisibility());
		String stamp = prefs.getString(MobfoxPreferences.LAST_SUCCESSFULL_UPDATE, "");
		// The stamp must be a local time of the form yyyy-MM-dd HH:mm:ss.
		assertTrue(stamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
		assertEquals("last succesfull update: " + stamp, status(activity));

		// The chart holds the stored days after 7 days ago, each labelled with its date.
		GraphicalView chart = Host.chart(activity);
		String[] titles = { "Requests", "Impressions", "Clicks", "Earnings" };
		// Series are in the order Requests, Impressions, Clicks, Earnings. The first point is six
		// days ago, k = 6 in writeData: 1000 + 6, 1000 / 2 + 6, 10 + 6 and 6 + 0.5.
		double[] sixDaysAgo = { 1006, 506, 16, 6.5 };
		for (int s = 0; s < titles.length; s++) {
			XYSeries series = chart.getDataset().getSeriesAt(s);
			assertEquals(titles[s], series.getTitle());
			assertEquals(7, series.getItemCount());
			assertEquals(sixDaysAgo[s], series.getY(0), 1e-4);
			// The x values themselves are not checked; the renderer's text label for each x maps
			// the point back to its date string.
			assertEquals(LocalDate.now().minusDays(6).toString(),
					chart.getRenderer().getXTextLabel(series.getX(0)));
		}
		assertEquals(LocalDate.now().toString(),
				chart.getRenderer().getXTextLabel(chart.getDataset().getSeriesAt(0).getX(6)));
	}

	@Test
	public void reloadRequestsOnlyTheDaysNotValidated() throws Exception {
		MainActivity activity = start("key");
		assertTrue(Host.waitForLoad(activity));
		// Cleared so that only the reload's requests are counted below.
		server.getRequests().clear();

		// A day that failed on an earlier day's run, now out of the window, fails no later batch.
		MobfoxRequester.daysStatus.put(LocalDate.now().minusDays(8).toString(), MobfoxRequester.FAILED);
		activity.findViewById(R.id.reload).performClick();
		// performClick starts the load at once: the bar shows and the reload button hides before
		// the looper is pumped.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.reload).getVisibility());
		assertTrue(Host.waitForLoad(activity));

		// Days before the two-day cutoff are stored VALIDATED: only yesterday and today are asked.
		String[] asked = server.getRequests().stream().map(path -> path.replaceAll(".*end_date=", ""))
				.sorted().toArray(String[]::new);
		assertEquals(Arrays.asList(LocalDate.now().minusDays(1).toString(), LocalDate.now().toString()),
				Arrays.asList(asked));
		assertTrue(status(activity).startsWith("last succesfull update: "));
		// Still seven points. Had the two fetched days been added to the same series again, the
		// XYSeries stub would have kept the duplicates and counted nine.
		assertEquals(7, Host.chart(activity).getDataset().getSeriesAt(0).getItemCount());
	}

	@Test
	public void failedLoadsShowTheErrorAndKeepTheEarlierStamp() throws Exception {
		// A stamp from an earlier success, which a failed load must leave in the status text.
		prefs.edit().putString(MobfoxPreferences.LAST_SUCCESSFULL_UPDATE, "2026-01-02 03:04:05")
				.commit();
		// With the wrong key, the server answers every day with the invalid account error in a
		// status 200 body, and the app shows that text.
		MainActivity activity = start("wrong");
		assertTrue(Host.waitForLoad(activity));
		assertEquals("update failed: Invalid account id or API key"
				+ " last succesfull update: 2026-01-02 03:04:05", status(activity));

		// Nothing is stored: a tap on the empty chart shows nothing.
		tap(Host.chart(activity), 10, 10);
		assertNull(ShadowToast.getLatestToast());

		int closedPort;
		// Binding port 0 and then closing the socket gives a port that was free a moment ago and
		// now has no listener, so the next load gets "Connection refused".
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		pointAt(closedPort);
		// The key is set right again, so the only cause of failure is the closed port.
		prefs.edit().putString(MobfoxPreferences.API_KEY, "key").commit();
		activity.findViewById(R.id.reload).performClick();
		assertTrue(Host.waitForLoad(activity));
		assertEquals("update failed: Connection refused last succesfull update: 2026-01-02 03:04:05",
				status(activity));
	}

	@Test
	public void tapOnThePointShowsThatDaysValues() throws Exception {
		MainActivity activity = start("key");
		assertTrue(Host.waitForLoad(activity));
		GraphicalView chart = Host.chart(activity);

		// Nearest the lower right corner: today's earnings.
		tap(chart, chart.getWidth() - 1, chart.getHeight() - 1);
		// cpm 1.0 is 0.5 earnings × 1000 / 500 impressions, and cpc 0.05 is 0.5 / 10 clicks, as
		// ReportServer works them out for one day.
		assertEquals(LocalDate.now() + " : \nrequests: 1000\nimpressions: 500\nclicks: 10"
				+ "\nearnings: 0.5\ncpm: 1.0\ncpc: 0.05", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsFromTheMenuAndBackShowOneChartWithTheNewData() throws Exception {
		MainActivity activity = start("key");
		assertTrue(Host.waitForLoad(activity));

		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.itemSettings);
		assertEquals("Settings", item.getTitle());
		activity.onOptionsItemSelected(item);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MobfoxPreferences.class.getName(), started.intent.getComponent().getClassName());
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
				.anyMatch(log -> log.msg.endsWith("/PreferencesScreen")));

		// A second server with base 2000, on another port, becomes the API_URL, so the load after
		// settings must bring new values.
		ReportServer newData = new ReportServer(Host.writeData("acc", "key", 2000));
		pointAt(newData.start(0));
		try {
			shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
			assertTrue(Host.waitForLoad(activity));
		} finally {
			// Stopped here because tearDown stops only the first server.
			newData.stop();
		}
		// One child only: the new chart replaces the old one instead of being added next to it.
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.chart)).getChildCount());
		XYSeries requests = Host.chart(activity).getDataset().getSeriesAt(0);
		// The last point is today, k = 0, so its requests are exactly the base, 2000.
		assertEquals(2000, requests.getY(requests.getItemCount() - 1), 0);
	}
}
