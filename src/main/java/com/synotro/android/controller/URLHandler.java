/*
 * Opens the URL in EXTRA_TEXT with ACTION_VIEW and logs a LaunchURLFromPush event to Mixpanel,
 * including the URL and an optional reason. It finishes immediately in every case and shows no UI
 * of its own.
 */
package com.synotro.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.mixpanel.android.mpmetrics.MPMetrics;

import org.json.JSONException;
import org.json.JSONObject;

public class URLHandler extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i.hasExtra(Intent.EXTRA_TEXT))
		{
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse(i.getStringExtra(Intent.EXTRA_TEXT)));
			// NEW_TASK makes the viewer start in its own task, separate from this activity, which
			// is about to finish.
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);

			MPMetrics mMPMetrics = MPMetrics.getInstance(this, "YOUR_MIXPANEL_TOKEN");
			JSONObject props = new JSONObject();
			try {
				props.put("user_id", PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(getString(R.string.pref_email), ""));
				props.put("mp_name_tag", props.get("user_id"));
				props.put("deviceuid", ((App)getApplication()).getId());
				props.put("model", android.os.Build.MODEL);
				props.put("manufacturer", android.os.Build.MANUFACTURER);
				props.put("product", android.os.Build.PRODUCT);
			} catch (JSONException e) { }
			mMPMetrics.registerSuperProperties(props);

			// props is rebuilt with event-only fields. The super properties registered above are
			// attached to the event as well.
			props = new JSONObject();
			long now = System.currentTimeMillis();
			try {
				props.put("timestamp", now);
				props.put("ht", App.formatDateISO8601(now));
				props.put("url", i.getStringExtra(Intent.EXTRA_TEXT));
				// The reason comes from EXTRA_KEY_EVENT, read as a string extra.
				if (i.hasExtra(Intent.EXTRA_KEY_EVENT))
					props.put("reason", i.getStringExtra(Intent.EXTRA_KEY_EVENT));
			} catch (JSONException e) { }
			((App)getApplication()).track(mMPMetrics, "LaunchURLFromPush", props);
			// Flushes right away because the activity finishes next and keeps no reference to the
			// metrics instance.
			mMPMetrics.flush();
		}
		finish();
	}
}
