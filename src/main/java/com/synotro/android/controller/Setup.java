/*
 * Collects the user's email and name on first run, saves them to the default shared preferences,
 * and then moves on to the Instructions screen. onCreate registers device and user details with
 * Mixpanel, so every event sent later carries them. onPause and onResume log leave and resume
 * events, and onPause also broadcasts a pause command for NetworkService. The stored email is the
 * same preference that Splash reads to decide whether this screen is needed.
 */
package com.synotro.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mixpanel.android.mpmetrics.MPMetrics;
import org.apache.commons.validator.routines.EmailValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class Setup extends Activity implements View.OnClickListener
{
	MPMetrics mMPMetrics;
	private Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Super properties are registered here, before any track call in onPause or onResume, so
		// those events carry the device and user details.
		mMPMetrics = MPMetrics.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		JSONObject props = new JSONObject();
		try {
			props.put("deviceuid", ((App)getApplication()).getId());
			// On first run no email has been saved yet, so this falls back to an empty string
			// until onClick stores one.
			props.put("user_id", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), ""));
			props.put("model", android.os.Build.MODEL);
			props.put("manufacturer", android.os.Build.MANUFACTURER);
			props.put("product", android.os.Build.PRODUCT);
		} catch (JSONException e) { }
		mMPMetrics.registerSuperProperties(props);

		setContentView(R.layout.setup);

		findViewById(R.id.next).setOnClickListener(this);
		
		((TextView)findViewById(R.id.explain)).setText(Html.fromHtml(getString(R.string.message_email_explain)));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clears drawables from the view tree under R.id.core, then flushes queued Mixpanel events
		// before the activity goes away.
		App.nullViewDrawablesRecursive(findViewById(R.id.core));
		
		mMPMetrics.flush();
	}

	/**
	 * Only the next button has this listener. Edits stay in the editor until commit, so any early
	 * return leaves the stored preferences unchanged.
	 */
	public void onClick(View v)
	{
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		
		String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
		// The email is trimmed first, so input like "   " becomes "" and takes the same error path
		// as an invalid address: a toast and focus back on the field.
		if (!"".equals(email))
		{
			if (EmailValidator.getInstance().isValid(email))
			{
				edit.putString(getString(R.string.pref_email), email);
			}
			else
			{
				Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
				((EditText)findViewById(R.id.email)).requestFocus();
				return;
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_LONG).show();
			((EditText)findViewById(R.id.email)).requestFocus();
			return;
		}
		
		String name = ((EditText)findViewById(R.id.name)).getText().toString().trim();
		// A blank name is replaced with default_name, so pref_name is always set once an email
		// passes validation.
		if ("".equals(name))
		{
			name = getString(R.string.default_name);
		}
		edit.putString(getString(R.string.pref_name), name);
		// Records the submit time in milliseconds. A later successful submit overwrites it.
		edit.putLong(getString(R.string.pref_first_start), System.currentTimeMillis());
		edit.putBoolean(getString(R.string.pref_confirm_controller_dismiss), true);
		// commit writes synchronously, so the values are stored before Instructions starts.
		edit.commit();
		
		Intent i = new Intent(this, Instructions.class);
		i.setAction(Intent.ACTION_MAIN);
		startActivity(i);
		// finish does not end this method, so the registration update after it still runs.
		finish();
		
		((App)getApplication()).updateControllerRegistration();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// NetworkService receives its command through EXTRA_INTENT on a broadcast with
		// NETWORK_ACTION.
		Intent pi = new Intent();
		pi.setAction(NetworkService.NETWORK_ACTION);
		pi.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_PAUSE);
		sendBroadcast(pi);

		// The event name is "Leave" plus the simple class name, which gives "LeaveSetup". onResume
		// sends "ResumeSetup" the same way.
		JSONObject props = new JSONObject();
		long now = System.currentTimeMillis();
		try
		{
			props.put("user_id", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), ""));
			// props.get cannot fail here because user_id was put on the line above.
			props.put("mp_name_tag", props.get("user_id"));
			props.put("timestamp", now);
			props.put("ht", App.formatDateISO8601(now));
		}
		catch (JSONException e) { }
		((App)getApplication()).track(mMPMetrics, "Leave" + this.getClass().getSimpleName(), props);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		
		JSONObject props = new JSONObject();
		long now = System.currentTimeMillis();
		try
		{
			props.put("user_id", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), ""));
			props.put("mp_name_tag", props.get("user_id"));
			props.put("timestamp", now);
			props.put("ht", App.formatDateISO8601(now));
		}
		catch (JSONException e) { }
		((App)getApplication()).track(mMPMetrics, "Resume" + this.getClass().getSimpleName(), props);
	}

}
