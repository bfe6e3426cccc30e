/*
 * Stand-in for the chart library: a titled series of points kept in x order. Every point added is
 * kept: one added at an x already held goes after the points there. The scale number is not used:
 * the stand-in view gives each series its own y scale.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();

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
		int index = points.size();
		while (index > 0 && points.get(index - 1)[0] > x) {
			index--;
		}
		points.add(index, new double[] { x, y });
	}

	public void clear() {
		points.clear();
	}

	public int getItemCount() {
		return points.size();
	}

	public double getX(int index) {
		return points.get(index)[0];
	}

	public double getY(int index) {
		return points.get(index)[1];
	}
}
