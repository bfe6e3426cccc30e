/*
 * Settings screen for the API key and account id, built from R.xml.preferences. Each setting's
 * summary shows its current value. updateSummaries runs at creation and again on every change
 * reported to the listener, which is registered in onCreate and removed in onDestroy.
 */
package fr.brilevio.android.mobfox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class MobfoxPreferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Name of the preferences file MainActivity reads the key and account id from.
	 */
	public static String LAST_SUCCESSFULL_UPDATE = "lastSuccessfullUpdate";
	public static String PREF_NAME = "fr.brilevio.android.mobfox_preferences";
	public static final String API_KEY = "apiKey";
	public static final String API_ACCOUNT_ID = "apiAccountId";
	/** The report API's address, not shown on the Settings screen. */
	public static final String API_URL = "apiUrl";

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		updateSummaries();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		updateSummaries();
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistering here pairs with the registration in onCreate, so the listener is not
		// called after the screen is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Show current settings in Preferences summaries.
	 */
	private void updateSummaries() {
		// Both keys must be EditTextPreference entries in R.xml.preferences for these casts to
		// hold; each summary is set to the stored text.
		EditTextPreference pref = ((EditTextPreference) findPreference(API_KEY));
		findPreference(API_KEY).setSummary(pref.getText());
		pref = ((EditTextPreference) findPreference(API_ACCOUNT_ID));
		findPreference(API_ACCOUNT_ID).setSummary(pref.getText());
	}
}
