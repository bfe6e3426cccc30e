/*
 * Stand-in for the chart library (not served by any registry here): the point styles Graph names.
 * The stand-in view draws no point marks.
 */
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * Only CIRCLE is defined here; AChartEngine also has X, TRIANGLE, SQUARE, DIAMOND and POINT.
	 */
	CIRCLE
}
