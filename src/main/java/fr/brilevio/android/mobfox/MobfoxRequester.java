/*
 * Refreshes report data for the last days and tracks each day in a static map keyed by yyyy-MM-dd.
 * retriveLastNbdays marks every day LOADING, shows the progress bar and starts one XmlParser per
 * day. Each worker's message reaches ResultHandler, which records that day's status. Once no day
 * is loading, the handler shows the outcome or saves a new last-update time, and restores the
 * reload button.
 */
package fr.brilevio.android.mobfox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class MobfoxRequester {
	private MainActivity context;
	public static final String LOADING = "loading";
	public static final String SUCCESS = "success";
	public static final String FAILED = "failed";
	/**
	 * Written by retriveLastNbdays, by the handler and directly by XmlParser for cached days; the
	 * status strings kept here must match the ones the report task sends.
	 */
	public static HashMap<String, String> daysStatus = new HashMap<String, String>();
	
	public MobfoxRequester(MainActivity context) {
		this.context = context;
	}
	
	/**
	 * Returns false only if some day's request URL could not be built; report outcomes arrive
	 * later through ResultHandler.
	 */
	public boolean retriveLastNbdays(int nbDays) {
		boolean res = true;
		
		Calendar date;
		SharedPreferences settings = context.getSharedPreferences(MobfoxPreferences.PREF_NAME, Context.MODE_MULTI_PROCESS);
		String lastUpdate = settings.getString(MobfoxPreferences.LAST_SUCCESSFULL_UPDATE, "");
		TextView tvResult = (TextView) context.findViewById(R.id.main);
		tvResult.setText(new StringBuffer().append("last succesfull update: ").append(lastUpdate).toString());
		context.findViewById(R.id.reload).setVisibility(View.GONE);
		context.findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		Calendar toDate = new GregorianCalendar();
		toDate.add(Calendar.DATE, nbDays*-1);
		
		ResultHandler handler = new ResultHandler();
		// Each batch starts from an empty map, so a day of an earlier window cannot fail this one.
		daysStatus.clear();
		// Makes nbDays+1 entries: with nbDays 3 the keys run from three days ago through today.
		for(int i=nbDays; i>=0; i--) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			daysStatus.put(sdf.format(toDate.getTime()), LOADING);
		    toDate.add(Calendar.DATE, 1);
		}

		date = new GregorianCalendar();
		date.add(Calendar.DATE, nbDays*-1);
		for(int i=nbDays; i>=0; i--) {
		    XmlParser parser = new XmlParser(context, handler);
		    // The call comes before the && so every day is still requested after an earlier false.
		    res = parser.retriveByDay(date.getTime()) && res;
		    date.add(Calendar.DATE, 1);
		}
		
		return res;
	}
	
	/**
	 * Created on the calling thread, so its messages are handled on that thread's looper rather
	 * than on the worker threads.
	 */
	class ResultHandler extends Handler {
		
    	@Override
		public void handleMessage(Message message) {
    		TextView tvResult = (TextView) context.findViewById(R.id.main);
    		// If the main view is gone, the message is dropped entirely, including its status
    		// update.
    		if (tvResult != null) {
	    		SharedPreferences settings = context.getSharedPreferences(MobfoxPreferences.PREF_NAME, Context.MODE_MULTI_PROCESS);
	    		String next = "";
	
	    		daysStatus.put(message.getData().getString("date"), message.getData().getString("status"));
	    		String lastUpdate = settings.getString(MobfoxPreferences.LAST_SUCCESSFULL_UPDATE, "");
	    		// The batch is judged only when no day is loading: any failure wins and shows the
	    		// error carried by the message that completed the batch.
	    		if (!daysStatus.containsValue(LOADING) ) {
		    		if (daysStatus.containsValue(FAILED) ) {
		    			next = new StringBuffer().append("update failed: ").append(message.getData().getString("error")).toString();
		    		} else if(daysStatus.containsValue(SUCCESS) ) {
		    			Calendar cal = Calendar.getInstance();
		    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    			lastUpdate = sdf.format(cal.getTime());
		    			SharedPreferences.Editor settingsEditor = settings.edit();
		    			settingsEditor.putString(MobfoxPreferences.LAST_SUCCESSFULL_UPDATE, lastUpdate);
		    			settingsEditor.commit();
		    		}
	    		}
	    		next += next.length()>0 ? " ": "";
				tvResult.setText(new StringBuffer().append(next).append("last succesfull update: ").append(lastUpdate).toString());

				// Refreshed on every message, so the graph fills in day by day.
				MainActivity.getGraph().update();
	    		if (!daysStatus.containsValue(LOADING) ) {
					context.findViewById(R.id.reload).setVisibility(View.VISIBLE);
					context.findViewById(R.id.progress_bar).setVisibility(View.GONE);
	    		}
    		}
    	}
	}    

}
