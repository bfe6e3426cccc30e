/*
 * Checks the settings screen. It must hold two preferences, and a value typed in the API key
 * dialog must be saved under API_KEY in the PREF_NAME preferences and shown as that preference's
 * summary. The account id preference, left untouched, keeps a null summary.
 */
package fr.brilevio.android.mobfox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobfoxPreferencesTest {

	@Test
	public void typedValuesAreSavedAndShownInSummaries() {
		MobfoxPreferences activity = Robolectric.buildActivity(MobfoxPreferences.class).setup().get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		assertEquals(2, screen.getPreferenceCount());
		EditTextPreference apiKey = (EditTextPreference) activity.findPreference("apiKey");
		assertNull(apiKey.getSummary());

		// Tap the API key, type in the dialog and press OK.
		screen.onItemClick(activity.getListView(), null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		apiKey.getEditText().setText("my-key");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work that the OK click posted, before any summary is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("my-key", apiKey.getSummary());
		assertEquals("my-key", activity.getSharedPreferences(MobfoxPreferences.PREF_NAME,
				Context.MODE_PRIVATE).getString(MobfoxPreferences.API_KEY, ""));
		assertNull(activity.findPreference("apiAccountId").getSummary());
	}
}
