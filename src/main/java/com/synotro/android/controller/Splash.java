/*
 * Shows a splash layout, then sends the user either to Setup (when no email is stored) or to Main.
 * onCreate starts Crittercism, registers Mixpanel super properties and posts a delayed message to
 * the handler. When that message arrives, splashDone does the routing and finishes the splash.
 * onStart logs an app launch for ACTION_MAIN starts, and onDestroy removes the pending message so
 * no routing happens after the splash is gone.
 */
package com.synotro.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;

import com.crittercism.app.Crittercism;
import com.mixpanel.android.mpmetrics.MPMetrics;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity
{
	MPMetrics mMPMetrics;
	/**
	 * Time in milliseconds between onCreate and the call to splashDone.
	 */
	private static final long SPLASH_DELAY = 2000L;
	/**
	 * Message code for the handler. Messages with any other code are ignored.
	 */
	private static final int SPLASH_DONE = 1;
	
	private Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SPLASH_DONE:
				splashDone();
				break;
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mMPMetrics = MPMetrics.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		JSONObject props = new JSONObject();
		try {
			props.put("user_id", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), ""));
			props.put("model", android.os.Build.MODEL);
			props.put("manufacturer", android.os.Build.MANUFACTURER);
			props.put("product", android.os.Build.PRODUCT);
		} catch (JSONException e) { }
		mMPMetrics.registerSuperProperties(props);

		setContentView(R.layout.splash);
		
		// The message waits on the main-thread handler until it is delivered or removed in
		// onDestroy.
		msgHandler.sendEmptyMessageDelayed(SPLASH_DONE, SPLASH_DELAY);
	}

	void splashDone()
	{
		String fn = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), null);
		// A null default tells "never saved" apart from any stored value. Setup only stores an
		// email after validating it.
		if (fn == null)
		{
			long now = System.currentTimeMillis();
			JSONObject props = new JSONObject();
			try
			{
				// In this branch the email is null, so the device id is always used as the name
				// tag.
				props.put("mp_name_tag", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), ((App)getApplication()).getId()));
				props.put("deviceuid", ((App)getApplication()).getId());
				props.put("timestamp", now);
				props.put("ht", App.formatDateISO8601(now));
			}
			catch (JSONException e) { }
			((App)getApplication()).track(mMPMetrics, "FirstLaunch", props);
			
			Intent it = new Intent(this, Setup.class);
			startActivity(it);
		}
		else
		{
			Intent i = new Intent(this, Main.class);
			// The extra is keyed by the ACTION_MAIN string and set to true. The intent's action
			// itself is left unset.
			i.putExtra(Intent.ACTION_MAIN, Boolean.TRUE);
			startActivity(i);
		}
		// Runs in both branches, so pressing back from Setup or Main does not return to the
		// splash.
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// If the splash is closed within the 2000 ms delay, removing the message stops splashDone
		// from opening another activity.
		msgHandler.removeMessages(SPLASH_DONE);
  
		mMPMetrics.flush();
		App.nullViewDrawablesRecursive(findViewById(R.id.root));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Only launches with ACTION_MAIN are logged as LaunchApp. The name tag falls back to the
		// device id when no email is stored.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction()))
		{
			long now = System.currentTimeMillis();
			JSONObject props = new JSONObject();
			try
			{
				props.put("mp_name_tag", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), ((App)getApplication()).getId()));
				props.put("deviceuid", ((App)getApplication()).getId());
				props.put("timestamp", now);
				props.put("ht", App.formatDateISO8601(now));
			}
			catch (JSONException e) { }
			((App)getApplication()).track(mMPMetrics, "LaunchApp", props);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
