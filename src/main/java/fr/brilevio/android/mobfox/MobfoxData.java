/*
 * A plain holder for one day of the publisher report: the day as a string, whole counts of
 * requests, impressions and clicks, float earnings, cpm and cpc, and a status telling whether the
 * day is final. No setter checks or converts its value, so null, zero and negative values are kept
 * as given.
 */
package fr.brilevio.android.mobfox;

/**
 * One day of the publisher report, as stored in MobfoxDB.
 * 
 */
public class MobfoxData {
	/** VALIDATED days are final, TEMPORARY ones are fetched again. Stored by ordinal. */
	public enum Status {
		VALIDATED, TEMPORARY
	}

	private Status status;
	private String date;
	private int requests;
	private int impressions;
	private int clicks;
	private float earnings;
	private float cpm;
	private float cpc;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getRequests() {
		return requests;
	}

	public void setRequests(int requests) {
		this.requests = requests;
	}

	public int getImpressions() {
		return impressions;
	}

	public void setImpressions(int impressions) {
		this.impressions = impressions;
	}

	public int getClicks() {
		return clicks;
	}

	public void setClicks(int clicks) {
		this.clicks = clicks;
	}

	public float getEarnings() {
		return earnings;
	}

	public void setEarnings(float earnings) {
		this.earnings = earnings;
	}

	public float getCpm() {
		return cpm;
	}

	public void setCpm(float cpm) {
		this.cpm = cpm;
	}

	public float getCpc() {
		return cpc;
	}

	public void setCpc(float cpc) {
		this.cpc = cpc;
	}

	/**
	 * The day's values, one a line.
	 */
	@Override
	public String toString() {
		// Floats print in Java's shortest float form, so earnings 0.5 and cpm 1 give "earnings:
		// 0.5" and "cpm: 1.0". The date and status are left out, and ReportTest's toast shows the
		// date put before this text.
		return new StringBuffer().append("requests: ").append(requests)
				.append("\nimpressions: ").append(impressions)
				.append("\nclicks: ").append(clicks)
				.append("\nearnings: ").append(earnings)
				.append("\ncpm: ").append(cpm)
				.append("\ncpc: ").append(cpc).toString();
	}
}
