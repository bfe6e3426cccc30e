/*
 * Stand-in for the analytics library's tracker: each view sent is logged under the tag
 * "Analytics", and sent nowhere.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	public static final String TAG = "Analytics";
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * This stub only logs; the library's tracker sends each view as a hit to Google Analytics.
	 */
	public void sendView(String appScreen) {
		Log.i(TAG, trackingId + " view " + appScreen);
	}
}
