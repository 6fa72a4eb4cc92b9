package com.synotro.android.controller;

import android.text.format.Time;

import org.json.simple.JSONObject;

/** class GameHistory holds a game the player launched and how often
 */
public class GameHistory {

	public Long id;

	public String guid;
	public String name;
	public String description;
	public String url;
	public String browser;
	public String type;

	public boolean featured;

	public JSONObject attributes;

	public Time created;
	public Time updated;

	public Integer playcount = 0;
}
