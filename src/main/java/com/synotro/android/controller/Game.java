/*
 * Plain record of one catalogue game with public fields only; featured defaults to false, and
 * attributes and the times stay null until set.
 */
package com.synotro.android.controller;

import android.text.format.Time;

import org.json.simple.JSONObject;

/** class Game holds one entry of the game catalogue as DbAdapter stores it
 */
public class Game {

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
}
