/*
 * A single page index drives the screen. show() makes only the page and progress marker at that
 * index visible and disables the back button on the first page, and each click moves the index by
 * one. Continuing from the last page closes the tutorial instead.
 */
package com.synotro.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The tutorial: three pages, back and continue. After the first setup (action MAIN) it goes on
 * to Main; opened from the More tab (extra "android.intent.category.INFO") it just closes.
 */
public class Instructions extends Activity implements View.OnClickListener
{
	private static final int[] PAGES = { R.id.page1, R.id.page2, R.id.page3 };
	private static final int[] PROGRESS = { R.id.progress1, R.id.progress2, R.id.progress3 };

	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.instructions);
		findViewById(R.id.buttonleft).setOnClickListener(this);
		findViewById(R.id.buttonright).setOnClickListener(this);
		show(0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		for (int i = 0; i < PAGES.length; i++)
		{
			// Frees the images of every page, shown or hidden.
			App.nullViewDrawablesRecursive(findViewById(PAGES[i]));
			App.nullViewDrawablesRecursive(findViewById(PROGRESS[i]));
		}
	}

	void show(int p)
	{
		page = p;
		for (int i = 0; i < PAGES.length; i++)
		{
			findViewById(PAGES[i]).setVisibility(i == p ? View.VISIBLE : View.GONE);
			findViewById(PROGRESS[i]).setVisibility(i == p ? View.VISIBLE : View.GONE);
		}
		// Disabling back on page 0 keeps the button from stepping the index below zero.
		findViewById(R.id.buttonleft).setEnabled(p > 0);
	}

	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonleft)
			show(page - 1);
		else if (page < PAGES.length - 1)
			show(page + 1);
		else
		{
			if (Intent.ACTION_MAIN.equals(getIntent().getAction()))
			{
				Intent i = new Intent(this, Main.class);
				// Main receives ACTION_MAIN as a Boolean extra.
				i.putExtra(Intent.ACTION_MAIN, Boolean.TRUE);
				startActivity(i);
			}
			finish();
		}
	}
}
