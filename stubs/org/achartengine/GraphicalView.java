/*
 * Stand-in for the chart library's view: each series is drawn as a plain polyline in its
 * renderer's colour and width, on its own y scale from 0 to its highest value, the x range shared
 * by all series; no axes, labels or legend. getCurrentSeriesAndPoint() gives the point drawn
 * nearest the last touch.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
	private static final float PADDING = 20;
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint();
	private boolean touched;
	private float touchX;
	private float touchY;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}

	/** Redraws the chart; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touched = true;
			touchX = event.getX();
			touchY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * The point drawn nearest the last touch, or null with no touch, no point or clicks not
	 * enabled.
	 */
	public SeriesSelection getCurrentSeriesAndPoint() {
		if (!renderer.isClickEnabled() || !touched) {
			return null;
		}
		SeriesSelection nearest = null;
		double nearestDistance = Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int p = 0; p < series.getItemCount(); p++) {
				float[] point = toScreen(s, p);
				double distance = Math.hypot(point[0] - touchX, point[1] - touchY);
				// Here any distance counts, however far, while AChartEngine selects a point only
				// when the touch falls within the renderer's selectable buffer around it.
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = new SeriesSelection(s, p, series.getX(p), series.getY(p));
				}
			}
		}
		return nearest;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(seriesRenderer.getLineWidth());
			float[] previous = null;
			for (int p = 0; p < dataset.getSeriesAt(s).getItemCount(); p++) {
				float[] point = toScreen(s, p);
				if (previous != null) {
					canvas.drawLine(previous[0], previous[1], point[0], point[1], paint);
				}
				previous = point;
			}
		}
	}

	private float[] toScreen(int seriesIndex, int pointIndex) {
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int p = 0; p < series.getItemCount(); p++) {
				minX = Math.min(minX, series.getX(p));
				maxX = Math.max(maxX, series.getX(p));
			}
		}
		XYSeries series = dataset.getSeriesAt(seriesIndex);
		double maxY = 0;
		for (int p = 0; p < series.getItemCount(); p++) {
			maxY = Math.max(maxY, series.getY(p));
		}
		float width = getWidth() - 2 * PADDING;
		float height = getHeight() - 2 * PADDING;
		float x = PADDING + (maxX > minX
				? (float) ((series.getX(pointIndex) - minX) / (maxX - minX)) * width : width / 2);
		float y = PADDING + height
				- (maxY > 0 ? (float) (series.getY(pointIndex) / maxY) * height : 0);
		return new float[] { x, y };
	}
}
