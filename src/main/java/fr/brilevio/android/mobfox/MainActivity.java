/*
 * Entry screen. On creation it checks that an API key and account id are stored, then either opens
 * the settings screen or loads the chart. Loading starts a MobfoxRequester fetch of the last seven
 * days and builds a Graph, kept in a static field so getGraph can reach it; the reload button
 * starts the same fetch again. When the settings screen returns, onActivityResult re-reads both
 * values and loads the chart once both are present. Screen views go to Google Analytics through a
 * Tracker created in onCreate. ReportFetchThread fetches a publisher report over HTTP and hands
 * its text to uiHandler as a message.
 */
package fr.brilevio.android.mobfox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import fr.brilevio.android.util.Log;
import fr.brilevio.android.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Main Activity, open with application.
 * 
 */
public class MainActivity extends Activity {
	/**
	 * Static so other code can reach it without an activity reference. It is null until loadGraph
	 * has run, and each later loadGraph replaces it.
	 */
	private static Graph graph;
	private static int NB_TRYES = 0;
	/**
	 * Request code for the settings screen; onActivityResult does not check it.
	 */
	private static int CODE_RETOUR = 1;
	/** View in which the chart will be displayed */
	private GraphicalView mChartView;

	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer(2);
	private XYSeries mCurrentSeries;
	private XYSeriesRenderer mCurrentRenderer;
	// Analytics:
	private GoogleAnalytics mGaInstance;
	/**
	 * Set in onCreate; sendGaView depends on it, so it can only be called after onCreate.
	 */
	private Tracker mGaTracker;
	/** Receives the result of the report fetch thread. */
	private Handler uiHandler;

	public static Graph getGraph() {
		return MainActivity.graph;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Sets the tag for the project's Log helper before anything else logs.
		Log.setTag("mobfox");

		// Setting onClickListeners on menu's buttons.
		ImageView reload = (ImageView) findViewById(R.id.reload);

		reload.setOnClickListener(new ReloadClickListener());

		// Google Analytics
		// Get the GoogleAnalytics singleton.
		mGaInstance = GoogleAnalytics.getInstance(this);
		// Use the GoogleAnalytics singleton to get a Tracker.
		mGaTracker = mGaInstance.getTracker("UA-00000000-0");

		// MODE_MULTI_PROCESS makes Android check the file on disk again, so values saved by the
		// settings screen are seen.
		SharedPreferences prefs = getSharedPreferences(
				MobfoxPreferences.PREF_NAME, MODE_MULTI_PROCESS);
		String apiKey = prefs.getString(MobfoxPreferences.API_KEY, "");
		String accountId = prefs.getString(MobfoxPreferences.API_ACCOUNT_ID,
				"");

		// An empty default from a missing key counts as unset. For example, a stored key with a
		// blank account id still opens the settings screen.
		if (apiKey.length() == 0 || accountId.length() == 0) {
			Intent i = new Intent(this, MobfoxPreferences.class);
			startActivityForResult(i, CODE_RETOUR);
		} else {
			loadGraph();
		}
	}

	/**
	 * Sending to GoogleAnalytics the activity starts.
	 * 
	 * @param name
	 *            The name of the activity
	 */
	public void sendGaView(String name) {
		mGaTracker.sendView(name);
	}

	private void loadGraph() {
		// The fetch is started before the Graph exists; openChart draws whatever rows the database
		// holds at that moment.
		MobfoxRequester mobfoxRequester = new MobfoxRequester(this);
		mobfoxRequester.retriveLastNbdays(7);

		// Open the graph
		graph = new Graph(this);
		// openChart looks up R.id.chart in this activity, whose layout onCreate has already set.
		graph.openChart();
	}

	/**
	 * Prepare the menu of Activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.xml.menu, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	/**
	 * Called when click on Menu's item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.itemSettings) {
			sendGaView("/PreferencesScreen");
			Intent i = new Intent(this, MobfoxPreferences.class);
			// Returning from the settings screen leads to onActivityResult, which may rebuild the
			// chart.
			startActivityForResult(i, CODE_RETOUR);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs for any request or result code, including a cancelled settings screen. The chart is
	 * rebuilt only when both values are non-empty, and each rebuild replaces the previous Graph.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        SharedPreferences prefs = getSharedPreferences(
                MobfoxPreferences.PREF_NAME, MODE_MULTI_PROCESS);
        String apiKey = prefs.getString(MobfoxPreferences.API_KEY, "");
        String accountId = prefs.getString(MobfoxPreferences.API_ACCOUNT_ID,
                "");

        if (apiKey.length() != 0 && accountId.length() != 0) {
            loadGraph();
        }
    }

	/**
	 * Called when chart element is clicked.
	 * 
	 */
	class ChartElementClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			SeriesSelection seriesSelection = mChartView
					.getCurrentSeriesAndPoint();
			// A null selection means the touch was not near any point.
			if (seriesSelection == null) {
				Toast.makeText(MainActivity.this, "No chart element",
						Toast.LENGTH_SHORT).show();
			} else {
				// Display information of the clicked point
				Toast.makeText(
						MainActivity.this,
						"Chart element in series index "
								+ seriesSelection.getSeriesIndex()
								+ " data point index "
								+ seriesSelection.getPointIndex() + " was clicked"
								+ " closest point value X="
								+ seriesSelection.getXValue() + ", Y="
								+ seriesSelection.getValue(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Called when clicked on Reload menu's button.
	 * 
	 */
	class ReloadClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The button is inflated from this activity's own layout, so its context is this
			// activity and the cast holds.
			MainActivity activity = (MainActivity) v.getContext();
			MobfoxRequester mobfoxRequester = new MobfoxRequester(activity);
			mobfoxRequester.retriveLastNbdays(7);
		}
	}

	/**
	 * Called when the activity starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Reported on every start, including returns from the settings screen.
		sendGaView("/HomeScreen");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Thread to fetch the report data of Mobfox.
	 * 
	 */
	class ReportFetchThread extends Thread {

		@Override
		public void run() {
			// Read on this background thread; the account id and key become path segments of the
			// report address.
			final SharedPreferences prefs = getSharedPreferences(
					MobfoxPreferences.PREF_NAME, MODE_MULTI_PROCESS);
			String res;
			try {
				String url = "";
				url += "http://api.mobfox.com/api/";
				url += prefs.getString(MobfoxPreferences.API_ACCOUNT_ID, "");
				url += "/";
				url += prefs.getString(MobfoxPreferences.API_KEY, "");
				// The date range is fixed in the address, not derived from the current date.
				url += "/generatePublisherReport&start_date=2013-01-14&end_date=2013-01-18";
				URL testUrl = new URL(url);

				HttpURLConnection urlConnection = (HttpURLConnection) testUrl
						.openConnection();

				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());
				// The whole body is read into res first. The XML below is parsed from a second
				// request opened with openStream, not from this text.
				res = StringUtil.convertStreamToString(in);

				DocumentBuilderFactory dbFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

				Document doc = dBuilder.parse(new InputSource(
						testUrl.openStream()));

				// Merges adjacent text nodes so the first child of an element holds its whole
				// text.
				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("impressions");

				String impressions = "0";

				// Only the first impressions element is read; if there is none, or it is empty,
				// the value stays "0".
				if (nList.getLength() > 0
						&& nList.item(0).hasChildNodes()) {
					Node impressionsNode = nList.item(0).getFirstChild();
					impressions = impressionsNode.getNodeValue();
				}

				// Appends the element count and then the value with no separator: one element
				// holding 42 adds "142".
				res += nList.getLength() + impressions;

			} catch (Exception e) {
				// Any failure, network or parsing, still produces a message made of the exception
				// class, its message and its stack trace.
				res = "exc:" + e.getClass().getName();
				res += e.getMessage();
				res += Log.getStackTrace(e);
			}
			Bundle bundle = new Bundle();
			// The result goes to the UI thread through uiHandler under the key "res", so uiHandler
			// must be set before the thread starts.
			bundle.putString("res", "ici" + res);
			Message msg = uiHandler.obtainMessage();
			msg.setData(bundle);
			uiHandler.sendMessage(msg);

		}
	}
}
