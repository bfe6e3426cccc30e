/*
 * Stand-in for the chart library: the renderers of one chart's series, its x text labels and
 * whether clicks select points. A label added at an x already held replaces that label. The
 * settings that only style are not kept.
 */
package org.achartengine.renderer;

import android.graphics.Paint.Align;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
	private boolean clickEnabled;

	/**
	 * The scale count is ignored here, unlike the library, which sets up per-scale axis ranges
	 * from it.
	 */
	public XYMultipleSeriesRenderer(int scaleNumber) {
	}

	public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
		renderers.add(index, renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		xTextLabels.clear();
	}

	public String getXTextLabel(double x) {
		return xTextLabels.get(x);
	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}

	public void setClickEnabled(boolean enabled) {
		this.clickEnabled = enabled;
	}

	/**
	 * Dropped here; the library keeps this click-selection distance.
	 */
	public void setSelectableBuffer(int buffer) {
	}

	public void setZoomRate(float rate) {
	}

	public void setXLabels(int xLabels) {
	}

	public void setChartTitle(String title) {
	}

	public void setXLabelsAlign(Align align) {
	}

	public void setFitLegend(boolean fit) {
	}

	public void setYLabelsAlign(Align align) {
	}

	public void setYLabelsAlign(Align align, int scale) {
	}

	public void setYAxisAlign(Align align, int scale) {
	}

	public void setYLabelsColor(int scale, int color) {
	}

	public void setLabelsTextSize(float textSize) {
	}

	public void setLegendTextSize(float textSize) {
	}

	public void setBarSpacing(double spacing) {
	}
}
