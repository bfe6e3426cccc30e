/*
 * Stand-in for the chart library: a titled series of points kept in x order. A point added at an
 * x already held replaces that point's value. The scale number is not used: the stand-in view
 * gives each series its own y scale.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class XYSeries {
	private final String title;
	private final TreeMap<Double, Double> points = new TreeMap<Double, Double>();

	public XYSeries(String title) {
		this.title = title;
	}

	public XYSeries(String title, int scaleNumber) {
		this(title);
	}

	public String getTitle() {
		return title;
	}

	public void add(double x, double y) {
		points.put(x, y);
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return keys().get(index);
	}

	public double getY(int index) {
		return points.get(keys().get(index));
	}

	private List<Double> keys() {
		return new ArrayList<Double>(points.keySet());
	}
}
