/*
 * Collects the four parts of a pairing code, joins them and broadcasts a connect command carrying
 * the code to NetworkService. The activity does not close itself after sending. It stays open
 * until a PAIR_ACTION broadcast arrives, and the receiver registered in onCreate and dropped in
 * onDestroy then calls finish().
 */
package com.synotro.android.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Asks the user for the code the console shows and hands it to NetworkService; closes once the
 * pairing is over, confirmed or not.
 */
public class PairInput extends Activity implements View.OnClickListener
{
	/**
	 * Any broadcast with this action closes an open pairing screen; the intent's extras are not
	 * read.
	 */
	public static final String PAIR_ACTION = "com.synotro.android.controller.PairInput.PAIR_ACTION";

	private EditText[] code;

	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pairinput);
		setTitle(R.string.title_pairing);

		code = new EditText[] { (EditText)findViewById(R.id.code1), (EditText)findViewById(R.id.code2),
		                        (EditText)findViewById(R.id.code3), (EditText)findViewById(R.id.code4) };
		// The loop stops one short of the end, so each field gets a watcher that moves focus to
		// the next field and the last field gets none.
		for (int i = 0; i < code.length - 1; i++)
		{
			final EditText next = code[i + 1];
			code[i].addTextChangedListener(new TextWatcher()
			{
				public void afterTextChanged(Editable s)
				{
					// Focus moves on only when the field holds text, so clearing a field with
					// backspace keeps the focus where it is.
					if (s.length() > 0)
						next.requestFocus();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				public void onTextChanged(CharSequence s, int start, int before, int count) { }
			});
		}
		findViewById(R.id.connect).setOnClickListener(this);

		registerReceiver(receiver, new IntentFilter(PAIR_ACTION));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	public void onClick(View v)
	{
		StringBuilder sb = new StringBuilder(code.length);
		// Each field is trimmed and the parts are joined with no separator, so fields holding
		// "12", "34", "" and "5" send "12345".
		for (EditText e : code)
			sb.append(e.getText().toString().trim());

		Intent i = new Intent();
		i.setAction(NetworkService.NETWORK_ACTION);
		i.putExtra(Intent.EXTRA_INTENT, NetworkService.CMD_CONNECT);
		i.putExtra(Intent.EXTRA_SUBJECT, sb.toString());
		sendBroadcast(i);
	}
}
