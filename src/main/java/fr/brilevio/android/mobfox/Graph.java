/*
 * Builds a combined line-and-bar chart of the last week's stored report rows and shows it in the
 * activity's chart layout. openChart creates four series (requests, impressions, clicks,
 * earnings), each with its own renderer and y-axis scale. It fills them through updateDataset from
 * MobfoxDB and puts the view into the layout. update later clears and refills the same series and
 * repaints. Each point's x value is its day's timestamp in milliseconds, which lets the click
 * listener turn a touched point back into a date and look that day up in the database.
 */
package fr.brilevio.android.mobfox;

import android.graphics.Color;
import android.graphics.Paint.Align;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Graph class, allows to prepare data and draw them
 * 
 */
public class Graph {
	/**
	 * Used for value labels, axis labels and legend text, and as the gap between a point and its
	 * value label.
	 */
	private final static float TEXT_SIZE = 18;
	private final static float LINE_WIDTH = 5;

	/** Graph id. */
	private int REQUESTS = 0;

	/**
	 * Each index names both a series in the dataset and the y-axis scale it is drawn on. It must
	 * also match its position in the chart types array in openChart. Values 0 to 3 fit the four
	 * scales the renderer is built with.
	 */
	private int IMPRESSIONS = 1;
	private int CLICKS = 2;
	private int EARNINGS = 3;

	/** Context to display Toast and fetch database. */
	private MainActivity context;
	/**
	 * Created in openChart and reused by update, so update needs openChart to have run first.
	 */
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer multiRenderer;
	/** View in which the chart will be displayed. */
	private GraphicalView mChart;

	public Graph(MainActivity activity) {
		this.context = activity;
	}

	/**
	 * Click listener on Graph's points.
	 * 
	 */
	class PointClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Returns the series and point nearest the last touch, within the selectable buffer
			// set in openChart, or null when no point is close enough.
			SeriesSelection seriesSelection = mChart
					.getCurrentSeriesAndPoint();
			if (seriesSelection != null) {
				// The x value is the day's timestamp stored by updateDataset, possibly plus a few
				// milliseconds. Formatting it in the same default time zone it was parsed in gives
				// back the same day string.
				long xValue = (long) seriesSelection.getXValue();
				Date date = new Date(xValue);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = sdf.format(date);
				// Fetches that day's stored row rather than reading values from the chart series.
				MobfoxData dataForOneDay = MobfoxDB.getInst(context)
						.getDataWithDate(dateStr);
				Toast.makeText(context.getBaseContext(),
						dateStr + " : \n" + dataForOneDay, Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	public void openChart() {
		// XYMultipleSeriesDataset containing at least one series
		dataset = new XYMultipleSeriesDataset();
		// Series 0 uses the default scale. The others pass their index as scale number, so each
		// metric gets its own y range and small earnings values are not flattened against large
		// request counts.
		dataset.addSeries(REQUESTS, new XYSeries("Requests"));
		dataset.addSeries(IMPRESSIONS, new XYSeries("Impressions", IMPRESSIONS));
		dataset.addSeries(CLICKS, new XYSeries("Clicks", CLICKS));
		dataset.addSeries(EARNINGS, new XYSeries("Earnings", EARNINGS));

		// Creating an XYSeriesRenderer to customize requests series
		XYSeriesRenderer rendererRequests = new XYSeriesRenderer();
		rendererRequests.setColor(Color.WHITE);
		rendererRequests.setPointStyle(PointStyle.CIRCLE);
		rendererRequests.setFillPoints(true);
		rendererRequests.setLineWidth(LINE_WIDTH);
		rendererRequests.setDisplayChartValues(true);
		rendererRequests.setChartValuesSpacing(TEXT_SIZE);
		rendererRequests.setChartValuesTextSize(TEXT_SIZE);

		XYSeriesRenderer rendererImpressions = new XYSeriesRenderer();
		rendererImpressions.setColor(Color.YELLOW);
		rendererImpressions.setPointStyle(PointStyle.CIRCLE);
		rendererImpressions.setFillPoints(true);
		rendererImpressions.setLineWidth(LINE_WIDTH);
		rendererImpressions.setDisplayChartValues(true);
		rendererImpressions.setChartValuesSpacing(TEXT_SIZE);
		rendererImpressions.setChartValuesTextSize(TEXT_SIZE);

		XYSeriesRenderer rendererClicks = new XYSeriesRenderer();
		// Alpha 150 of 255 because this series is drawn as bars, so lines behind the bars stay
		// partly visible.
		rendererClicks.setColor(Color.argb(150, 0, 0, 255));
		rendererClicks.setPointStyle(PointStyle.CIRCLE);
		rendererClicks.setFillPoints(true);
		rendererClicks.setLineWidth(LINE_WIDTH);
		rendererClicks.setDisplayChartValues(true);
		rendererClicks.setChartValuesSpacing(TEXT_SIZE);
		rendererClicks.setChartValuesTextSize(TEXT_SIZE);

		XYSeriesRenderer rendererIncomes = new XYSeriesRenderer();
		rendererIncomes.setColor(Color.RED);
		rendererIncomes.setPointStyle(PointStyle.CIRCLE);
		rendererIncomes.setFillPoints(true);
		rendererIncomes.setLineWidth(LINE_WIDTH);
		rendererIncomes.setDisplayChartValues(true);
		rendererIncomes.setChartValuesSpacing(TEXT_SIZE);
		rendererIncomes.setChartValuesTextSize(TEXT_SIZE);

		// Creating a XYMultipleSeriesRenderer to customize the whole chart
		multiRenderer = new XYMultipleSeriesRenderer(4);
		// Hides the numeric x labels so only the date text labels added in updateDataset appear.
		multiRenderer.setXLabels(0);
		multiRenderer.setChartTitle("");
		multiRenderer.setXLabelsAlign(Align.CENTER);

		multiRenderer.setFitLegend(true);

		multiRenderer.setYLabelsAlign(Align.LEFT);
		multiRenderer.setLabelsTextSize(TEXT_SIZE);
		// Impressions on right side, yellow.
		multiRenderer.setYLabelsColor(IMPRESSIONS, Color.YELLOW);
		multiRenderer.setYLabelsAlign(Align.RIGHT, IMPRESSIONS);
		// Scales 2 and 3 put their axis on the right side; scale 1 only aligns its labels right.
		multiRenderer.setYAxisAlign(Align.RIGHT, CLICKS);
		multiRenderer.setYLabelsAlign(Align.RIGHT, CLICKS);
		multiRenderer.setYLabelsColor(CLICKS, Color.BLUE);
		multiRenderer.setYAxisAlign(Align.RIGHT, EARNINGS);
		multiRenderer.setYLabelsAlign(Align.LEFT, EARNINGS);
		multiRenderer.setYLabelsColor(EARNINGS, Color.RED);

		multiRenderer.setBarSpacing(4);
		multiRenderer.setLegendTextSize(TEXT_SIZE);
		// Adding the series renderers
		multiRenderer.addSeriesRenderer(REQUESTS, rendererRequests);
		multiRenderer.addSeriesRenderer(IMPRESSIONS, rendererImpressions);
		multiRenderer.addSeriesRenderer(CLICKS, rendererClicks);
		multiRenderer.addSeriesRenderer(EARNINGS, rendererIncomes);
		// The layout must exist in the activity's content view, so openChart can run only after
		// setContentView.
		LinearLayout layout = (LinearLayout) context.findViewById(R.id.chart);
		// One type per series, in series index order: clicks (index 2) are drawn as bars, the rest
		// as lines.
		String[] types = { "Line", "Line", "Bar", "Line" };
		// The dataset is filled before the view is created, so the first draw already shows the
		// data.
		updateDataset();

		// Creating combined chart and adding it to the LinearLayout.
		mChart = ChartFactory.getCombinedXYChartView(context
				.getBaseContext(), dataset, multiRenderer, types);
		// Clicks must be enabled for getCurrentSeriesAndPoint in the listener to find points; the
		// buffer is the touch tolerance in pixels.
		multiRenderer.setClickEnabled(true);
		multiRenderer.setSelectableBuffer(10);
		multiRenderer.setZoomRate(1.2f);
		mChart.setOnClickListener(new PointClickListener());
		// A new chart replaces the one already shown.
		layout.removeAllViews();
		layout.addView(mChart);

	}

	/**
	 * Precondition: openChart has run, otherwise dataset, multiRenderer and mChart are still null.
	 */
	public void update() {
		// The series and labels are filled again from the database, not added to.
		dataset.getSeriesAt(REQUESTS).clear();
		dataset.getSeriesAt(IMPRESSIONS).clear();
		dataset.getSeriesAt(CLICKS).clear();
		dataset.getSeriesAt(EARNINGS).clear();
		// Old date labels are removed too, otherwise labels for days that left the week would stay
		// on the axis.
		multiRenderer.clearXTextLabels();
		updateDataset();
		// Redraws the existing view with the new data instead of building a new chart.
		mChart.repaint();
	}

	/**
	 * Get datas from database and add them to Graph's series.
	 */
	private void updateDataset() {

		// Each row is placed by its own date, not by its position in the list.
		List<MobfoxData> mobfoxDatas = MobfoxDB.getInst(context)
				.getLastWeekDatas();

		// Declared outside the loop so a row whose date fails to parse reuses the previous x value
		// plus one.
		long i = 0;
		for (MobfoxData mobfoxData : mobfoxDatas) {
			try {
				// Gives midnight of that day in the default time zone, as milliseconds since the
				// epoch.
				i = new SimpleDateFormat("yyyy-MM-dd").parse(
						mobfoxData.getDate()).getTime();
			} catch (ParseException e) {
				// An unparsable date keeps the previous x position.
			}
			dataset.getSeriesAt(REQUESTS).add(i, mobfoxData.getRequests());
			dataset.getSeriesAt(IMPRESSIONS).add(i, mobfoxData.getImpressions());
			dataset.getSeriesAt(CLICKS).add(i, mobfoxData.getClicks());
			// Rounds earnings to four decimals for the value label: 1.234567 × 10000 = 12345.67,
			// which rounds to 12346 and divides back to 1.2346.
			dataset.getSeriesAt(EARNINGS).add(i,
					Math.round(mobfoxData.getEarnings() * 10000.0) / 10000.0);
			multiRenderer.addXTextLabel(i, mobfoxData.getDate());
			// Adds one millisecond so consecutive unparsable rows do not share an x value; a
			// parsed date overwrites it anyway.
			i++;
		}
	}
}
