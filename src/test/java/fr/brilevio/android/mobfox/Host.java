/*
 * Test helpers that do for the app what a fresh process and Android's main loop would do. They
 * reset static state, pump the main looper until a load ends, find the chart view, and write data
 * files for ReportServer. Tests call newProcess before building an activity, so no database
 * instance or day status from an earlier test carries over.
 */
package fr.brilevio.android.mobfox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;

/**
 * The host's part in runs and tests: what a new process and Android's main loop do for the app.
 */
public class Host {

	/** A new process: the app's static state is as at its first start. */
	static void newProcess() throws ReflectiveOperationException {
		Field inst = MobfoxDB.class.getDeclaredField("inst");
		inst.setAccessible(true);
		// inst is private, so reflection is needed to null it; emptying daysStatus as well means
		// no day's status from an earlier test skips or fails a day here.
		inst.set(null, null);
		MobfoxRequester.daysStatus.clear();
	}

	/** Runs the main loop until the report load ends (progress bar hidden), 20 s at most. */
	static boolean waitForLoad(Activity activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.progress_bar);
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// idle runs every task already posted to the main looper. The 20 ms sleep gives
			// background work time to post more, so false means the bar still showed after 20 s of
			// wall-clock time.
			shadowOf(Looper.getMainLooper()).idle();
			if (progress.getVisibility() == View.GONE) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** The chart on screen, the last view in R.id.chart, or null. */
	static GraphicalView chart(Activity activity) {
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.chart);
		int count = layout.getChildCount();
		// Taking the last child means that a chart added after an older one is the one returned.
		return count == 0 ? null : (GraphicalView) layout.getChildAt(count - 1);
	}

	/**
	 * Writes a data file for the API replacement: the account, then the days from 7 days ago to
	 * today, day k days ago with requests base + k, impressions base / 2 + k, clicks 10 + k and
	 * earnings k + 0.5.
	 */
	static File writeData(String accountId, String apiKey, int base) throws IOException {
		List<String> lines = new ArrayList<String>();
		lines.add("account " + accountId + " " + apiKey);
		// k runs from 0 to 7, so eight days are written. With base 1000, six days ago (k = 6) gets
		// 1006 requests, 506 impressions, 16 clicks and 6.5 earnings.
		for (int k = 0; k <= 7; k++) {
			lines.add(LocalDate.now().minusDays(k) + " " + (base + k) + " " + (base / 2 + k) + " "
					+ (10 + k) + " " + (k + 0.5));
		}
		// The temp file is removed when the JVM exits. Files.write with no charset writes UTF-8,
		// which ReportServer reads.
		File data = File.createTempFile("report", ".txt");
		data.deleteOnExit();
		Files.write(data.toPath(), lines);
		return data;
	}
}
