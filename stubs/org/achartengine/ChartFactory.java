/*
 * Stand-in for the chart library: builds the stand-in chart view. The chart types are not used:
 * every series is drawn as a plain line.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static GraphicalView getCombinedXYChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
		// The types argument is ignored here, while AChartEngine draws each series with the chart
		// type given for it.
		return new GraphicalView(context, dataset, renderer);
	}
}
