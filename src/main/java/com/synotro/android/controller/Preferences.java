/*
 * Checks email and server entries before they are stored and sends player and device name changes
 * to NetworkService as broadcasts. After every accepted change it also broadcasts
 * App.NOTICE_PREFERENCES_CHANGED. onCreate must attach the listener to each key, or that setting
 * changes without any of this.
 */
package com.synotro.android.controller;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * The settings. A bad email or server is refused; a changed player or device name goes to the
 * console, and every change is announced so the lists can reload.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_preferences_title);
		addPreferencesFromResource(R.xml.prefs);
		// Only these keys reach onPreferenceChange; a preference in prefs.xml that is missing here
		// is stored without checks or notices.
		int[] keys = { R.string.pref_name, R.string.pref_email, R.string.pref_device_name, R.string.pref_server,
		               R.string.pref_disable_background, R.string.pref_disable_clicks, R.string.pref_confirm_controller_dismiss };
		for (int key : keys)
			findPreference(getString(key)).setOnPreferenceChangeListener(this);
	}

	public boolean onPreferenceChange(Preference preference, Object value)
	{
		String key = preference.getKey();
		// The checks and the names sent out use the trimmed text, while a true return lets the
		// preference keep the value as entered.
		String text = String.valueOf(value).trim();
		if (key.equals(getString(R.string.pref_email)) && !EmailValidator.getInstance().isValid(text))
		{
			Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
			// Returning false leaves the stored value unchanged and skips the name broadcasts and
			// the reload below.
			return false;
		}
		// The name may hold letters, digits, dots and dashes and must start and end with a letter
		// or digit; a colon and one to five digits may follow. "a" and "a.b-c:80" pass, while "a."
		// and "a:123456" fail.
		if (key.equals(getString(R.string.pref_server)) && !text.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:\\d{1,5})?"))
		{
			Toast.makeText(this, getString(R.string.error_invalid_server), Toast.LENGTH_LONG).show();
			return false;
		}
		if (key.equals(getString(R.string.pref_device_name)))
			tellNetwork(NetworkService.CMD_DEVICE_NAME_CHANGED, text);
		else if (key.equals(getString(R.string.pref_name)))
			tellNetwork(NetworkService.CMD_PLAYER_NAME_CHANGED, text);

		/* the lists reload once the new value is stored */
		getListView().post(new Runnable()
		{
			public void run()
			{
				Intent i = new Intent(App.NOTICE_PREFERENCES_CHANGED);
				i.putExtra(Intent.EXTRA_INTENT, 8);
				sendBroadcast(i);
			}
		});
		return true;
	}

	private void tellNetwork(int what, String text)
	{
		Intent i = new Intent(NetworkService.NETWORK_ACTION);
		i.putExtra(Intent.EXTRA_INTENT, what);
		i.putExtra(Intent.EXTRA_TEXT, text);
		sendBroadcast(i);
	}
}
