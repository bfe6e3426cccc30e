/*
 * Fetches one day's publisher report, parses its XML and stores the figures. retriveByDay formats
 * the day; when the database already holds validated data for it, the day is marked successful in
 * MobfoxRequester's map and no request is made. Otherwise it builds the report URL and calls
 * parse, which runs a ReportTask on a new single-thread executor. The task reads the url, date and
 * status fields of its XmlParser, saves a MobfoxData row and sends the status, date and error to
 * the handler.
 */
package fr.brilevio.android.mobfox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.brilevio.android.util.Log;
import fr.brilevio.android.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlParser {

	private URL url;
	/**
	 * Set to "failed" by parse, then to "success" or "failed" by ReportTask on its worker thread.
	 */
	private String status;
	/**
	 * Day key in yyyy-MM-dd form, used for the database lookup, the URL and the message sent back.
	 */
	private String date;
	private MainActivity context;
	private Handler handler;
	
	public XmlParser(MainActivity context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Returns false only when the URL cannot be built; a network or parse failure is reported
	 * later through the handler, not here.
	 */
	public boolean retriveByDay(Date date) {
		MobfoxData data;
		boolean res = true;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		this.date = sdf.format(date);
		Log.d("retrive date "+date.toLocaleString());
		Log.d("retrive date "+this.date);
		SharedPreferences settings = context.getSharedPreferences(MobfoxPreferences.PREF_NAME, Context.MODE_MULTI_PROCESS);
		MobfoxDB mDbHelper = MobfoxDB.getInst(context);
		data = mDbHelper.getDataWithDate(this.date);
		// data older than two days is considered final
		Calendar calValidated = Calendar.getInstance();
		calValidated.add(Calendar.DATE, -2);
		// The date carries the current time of day, so a day three days back falls before the
		// cutoff and is stored as VALIDATED, while yesterday is TEMPORARY and fetched again next
		// time.
		MobfoxData.Status status = date.before(calValidated.getTime()) ? MobfoxData.Status.VALIDATED : MobfoxData.Status.TEMPORARY ;
		// A validated row is marked SUCCESS directly; no task runs and no message is sent for this
		// day.
		if(data!=null && data.getStatus() == MobfoxData.Status.VALIDATED) {
			MobfoxRequester.daysStatus.put(this.date, MobfoxRequester.SUCCESS);
		} else {
			try {
				// Start and end dates are equal, so the report covers this one day. An unset
				// account id or key is left empty in the URL. The API address is a setting.
				url = new URL(new StringBuffer().append(settings.getString(MobfoxPreferences.API_URL, "https://api.mobfox.com/api/"))
						.append(settings.getString(MobfoxPreferences.API_ACCOUNT_ID, "")).append("/")
						.append(settings.getString(MobfoxPreferences.API_KEY, "")).append("/")
						.append("generatePublisherReport&start_date=").append(this.date)
						.append("&end_date=").append(this.date).toString());
				Log.d(url.toString());
	            // The local Status computed above is passed here, not the status string field; the
	            // returned value is not used.
	            parse(status);
			} catch (MalformedURLException e) {
				res = false;
	        }
		}
		return res;
	}
	
	/**
	 * shutdown lets the queued task run to its end but does not wait for it, so the value read
	 * below depends on whether the worker has already written status.
	 */
	public boolean parse(MobfoxData.Status status) {
		this.status = "failed";
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.submit(new ReportTask(status));
		// The thread ends once the task is done.
		executor.shutdown();
		Log.d(this.status);
		return this.status.equals("success");
	}

	/**
	 * Runs on the executor's thread: downloads the report, extracts the counters, stores them with
	 * the given status and then notifies the handler with the outcome.
	 */
	class ReportTask implements Callable<String> {
		private final MobfoxData.Status state;
		
		ReportTask(MobfoxData.Status status) {
			this.state = status;
		}
		
		@Override
		public String call() throws Exception {
			int requests = 0;
			int impressions = 0;
			int clicks = 0;
			float earnings = 0;
			float cpm = 0;
			float cpc = 0;
			String errorMsg = "";
			MobfoxDB db = MobfoxDB.getInst(context);
			try
	        {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(new InputSource(url.openStream()));
	            doc.getDocumentElement().normalize();
	            
	            NodeList nd = doc.getElementsByTagName("requests");
	            
	            // A requests element marks a valid report; without it the response is handled as
	            // an error.
	            if (nd.getLength() > 0) {
	            	// Each value is the text of the first element with that tag; a missing or
	            	// empty tag leaves 0, while non-numeric text throws and fails the day.
	            	if(nd.getLength() > 0 && nd.item(0).hasChildNodes()) {
						requests = Integer.parseInt(nd.item(0).getFirstChild().getNodeValue());
					}
					nd = doc.getElementsByTagName("impressions");
					if(nd.getLength() > 0 && nd.item(0).hasChildNodes()) {
						impressions = Integer.parseInt(nd.item(0).getFirstChild().getNodeValue());
					}
	
					nd = doc.getElementsByTagName("clicks");
					if(nd.getLength() > 0 && nd.item(0).hasChildNodes()) {
						clicks = Integer.parseInt(nd.item(0).getFirstChild().getNodeValue());
					}
	
					// Money values sit in an amount child of the named element.
					nd = doc.getElementsByTagName("total_earnings");
					if (nd.getLength() > 0) {
						Element elm = (Element) nd.item(0);
						NodeList nds = elm.getElementsByTagName("amount");
						if (nds.getLength() > 0 && nds.item(0).hasChildNodes()) {
							earnings = Float.parseFloat(nds.item(0).getFirstChild().getNodeValue());
						}
					}
	
					nd = doc.getElementsByTagName("effective_cpm");
					if (nd.getLength() > 0) {
						Element elm = (Element) nd.item(0);
						NodeList nds = elm.getElementsByTagName("amount");
						if (nds.getLength() > 0 && nds.item(0).hasChildNodes()) {
							cpm = Float.parseFloat(nds.item(0).getFirstChild().getNodeValue());
						}
					}
	
					nd = doc.getElementsByTagName("average_cpc");
					if (nd.getLength() > 0) {
						Element elm = (Element) nd.item(0);
						NodeList nds = elm.getElementsByTagName("amount");
						if (nds.getLength() > 0 && nds.item(0).hasChildNodes()) {
							cpc = Float.parseFloat(nds.item(0).getFirstChild().getNodeValue());
						}
					}
					
					String res = new StringBuffer().append(impressions).append("/")
							.append(clicks).append("/")
							.append(earnings).toString();
	
					MobfoxData data = new MobfoxData();
					Log.d("imp:"+impressions);
					data.setStatus(state);
					data.setDate(date);
					data.setRequests(requests);
					data.setImpressions(impressions);
					data.setClicks(clicks);
					data.setEarnings(earnings);
					data.setCpm(cpm);
					data.setCpc(cpc);
					
					db.insertData(data);
					
					Log.d("suc");
					// Must equal MobfoxRequester.SUCCESS, since the handler stores this string as
					// the day's status.
					status = "success";
				} else {
					nd = doc.getElementsByTagName("error");
					if(nd.getLength() > 0 && nd.item(0).hasChildNodes()) {
						errorMsg = nd.item(0).getFirstChild().getNodeValue();
						throw new Exception(errorMsg);
					} else {
						throw new Exception("No data found");
					}
				}
			} catch (Exception e) {
				Log.e(new StringBuffer().append("exc:").append(e.getClass().getName()).append(e.getMessage()).append(Log.getStackTrace(e)).toString());
				status = "failed";
				errorMsg = e.getMessage();
			}
			
			// Sent on both paths so the requester can replace this day's LOADING entry; the date
			// key matches the requester's yyyy-MM-dd keys.
			Bundle bundle = new Bundle();
			bundle.putString("status", status);
			bundle.putString("date", date);
			bundle.putString("error", errorMsg);
	        Message message = handler.obtainMessage();
	        message.setData(bundle);
	        handler.sendMessage(message);

			return status;
		}
		
	}
	/**
	 * Reads the report at url like ReportTask but stores only impressions, clicks, earnings, cpm
	 * and cpc, with no date or status, using its own MobfoxDB instance opened and closed around
	 * each use.
	 */
	class ImpressionsTask implements Callable<String> {

		@Override
		public String call() throws Exception {
			MobfoxDB mDbHelper = new MobfoxDB(context);
			String res = "";
			MobfoxData data;

			try
	        {
				DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				Document doc = builder.parse(new InputSource(url.openStream()));
	            doc.getDocumentElement().normalize();
	            
	            NodeList nd = doc.getElementsByTagName("impressions");
	            // A second connection fetches the same URL again as raw text, which is only
	            // logged.
	            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				InputStream in = new BufferedInputStream(urlConnection.getInputStream()); 
	            res = StringUtil.convertStreamToString(in);
	            Log.d("res"+res);
				int impressions = 0;
				if(nd.getLength() > 0 && nd.item(0).hasChildNodes()) {
					impressions = Integer.parseInt(nd.item(0).getFirstChild().getNodeValue());
				}
	
				nd = doc.getElementsByTagName("clicks");
				int clicks = 0;
				if(nd.getLength() > 0 && nd.item(0).hasChildNodes()) {
					clicks = Integer.parseInt(nd.item(0).getFirstChild().getNodeValue());
				}
	
				nd = doc.getElementsByTagName("total_earnings");
				float earnings = 0;
				if (nd.getLength() > 0) {
					Element elm = (Element) nd.item(0);
					NodeList nds = elm.getElementsByTagName("amount");
					if (nds.getLength() > 0 && nds.item(0).hasChildNodes()) {
						earnings = Float.parseFloat(nds.item(0).getFirstChild().getNodeValue());
					}

				}

				nd = doc.getElementsByTagName("effective_cpm");
				float cpm = 0;
				if (nd.getLength() > 0) {
					Element elm = (Element) nd.item(0);
					NodeList nds = elm.getElementsByTagName("amount");
					if (nds.getLength() > 0 && nds.item(0).hasChildNodes()) {
						cpm = Float.parseFloat(nds.item(0).getFirstChild().getNodeValue());
					}
				}

				nd = doc.getElementsByTagName("average_cpc");
				float cpc = 0;
				if (nd.getLength() > 0) {
					Element elm = (Element) nd.item(0);
					NodeList nds = elm.getElementsByTagName("amount");
					if (nds.getLength() > 0 && nds.item(0).hasChildNodes()) {
						cpc = Float.parseFloat(nds.item(0).getFirstChild().getNodeValue());
					}
				}
				res = new StringBuffer().append(res).append(nd.getLength() + impressions).append("/")
						.append(clicks).append("/")
						.append(earnings).toString();

				mDbHelper.open();
				data = new MobfoxData();
				Log.d("imp:"+impressions);
				data.setImpressions(impressions);
				data.setClicks(clicks);
				data.setEarnings(earnings);
				data.setCpm(cpm);
				data.setCpc(cpc);
				
				mDbHelper.insertData(data);
				mDbHelper.close();
				Log.d("suc");
				status = "success";
			} catch (Exception e) {
				res = new StringBuffer().append("exc:").append(e.getClass().getName()).append(e.getMessage()).append(Log.getStackTrace(e)).toString();
				// Reports "exception" here instead of "failed".
				status = "exception";
			}
			
			// The bundle holds only "res", filled from a row looked up by a fixed key when one
			// exists; it carries no status or date.
			Bundle bundle = new Bundle();
			mDbHelper.open();
	        data = mDbHelper.getDataWithDate("29");
			mDbHelper.close();
	        if(data != null) {
				bundle.putString("res", new StringBuffer().append("ici").append(data.getImpressions()).toString());
	        } else {
	        	Log.d("data not found");
	        }
	        Log.d(res);

	        Message message = handler.obtainMessage();
	        message.setData(bundle);
	        handler.sendMessage(message);

			return status;
		}
		
	}

}
