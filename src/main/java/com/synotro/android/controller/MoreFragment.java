/*
 * Shows a disclaimer above a fixed menu of five entries, each pairing a title with a ready-built
 * Intent; tapping a row starts that Intent. The options and adapter are rebuilt on every
 * onCreateView, so the support entry always carries the current email and name preferences.
 */
package com.synotro.android.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysato.android.CysatoCore;

import java.util.ArrayList;

public class MoreFragment extends ListFragment {

  private static final String TAG = "MoreList";

  /**
   * One menu row: its label and the Intent started when it is tapped.
   */
  class Option {
    Intent intent;
    String title;
  }

  private ArrayList<Option> options;
  private ArrayAdapter<Option> adapter;
  private View root;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setRetainInstance(false);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.info, container, false);
    ((TextView)root.findViewById(R.id.disclaimer)).setText(Html.fromHtml(getString(R.string.label_disclaimer)));

    options = new ArrayList<Option>(4);
    Option consoles = new Option();
    consoles.intent = new Intent(getActivity(), Consoles.class);
    consoles.title = getString(R.string.button_console);
    options.add(consoles);
    Option support = new Option();
    support.intent = new Intent(getActivity(), CysatoCore.class);
    support.intent.putExtra(CysatoCore.KEY_APPID, "YOUR_CYSATO_APP_ID");
    // The support entry gets the app id, the device id from App.getId(), and contact details from
    // preferences when present.
    support.intent.putExtra(CysatoCore.KEY_DEVICEID, ((App)getActivity().getApplication()).getId());
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
    String email = sharedPrefs.getString(getString(R.string.pref_email), "");
    // An empty email, which is also the default, is not passed.
    if(!"".equals(email)) support.intent.putExtra(CysatoCore.KEY_EMAIL, email);
    // The name is passed only when its preference key exists, even if it holds an empty value.
    if(sharedPrefs.contains(getString(R.string.pref_name))) support.intent.putExtra(CysatoCore.KEY_NAME, sharedPrefs.getString(getString(R.string.pref_name), null));
    support.title = getString(R.string.title_option_live_support);
    options.add(support);
    Option tutorial = new Option();
    tutorial.intent = new Intent(getActivity(), Instructions.class);
    // Instructions receives CATEGORY_INFO as an extra key set to true.
    tutorial.intent.putExtra(Intent.CATEGORY_INFO, Boolean.TRUE);
    tutorial.title = getString(R.string.label_tutorial);
    options.add(tutorial);
    Option faq = new Option();
    // The FAQ entry has no target class; it views the URI from a string resource with whatever app
    // handles it.
    faq.intent = new Intent(Intent.ACTION_VIEW);
    faq.intent.setData(Uri.parse(getString(R.string.label_uri_faq)));
    faq.title = getString(R.string.label_faq);
    options.add(faq);
    Option settings = new Option();
    settings.intent = new Intent(getActivity(), Preferences.class);
    settings.title = getString(R.string.title_settings);
    options.add(settings);
    adapter = new ArrayAdapter<Option>(getActivity(), R.layout.inforow, options) {
      // Reuses convertView when given and sets only the title text.
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.inforow, parent, false);
        }
        Option ox = getItem(position);
        TextView ctv = (TextView) v.findViewById(R.id.text1);

        ctv.setText(ox.title);
        return v;
      }
    };
    setListAdapter(adapter);
    return root;
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    Option o = adapter.getItem(position);
    // The stored Intent is started as is, so every tap on the same row uses the same Intent
    // object.
    startActivity(o.intent);
  }
}
