/*
 * Holds one chat message as public fields with no logic of its own; queued is meant to take QUEUED
 * or NOT_QUEUED, and updated stays null until something sets it.
 */
package com.cysato.android;

import android.text.format.Time;

import org.json.JSONObject;

/** class ChatMessage is one line of the support chat, sent, received or waiting to be sent
 */
public class ChatMessage {

	public static final Integer QUEUED = Integer.valueOf(1);
	public static final Integer NOT_QUEUED = Integer.valueOf(0);

	public Long id;

	public String type;
	public String context;
	public String remoteId;
	public String sender;
	public String from;
	public String body;

	public Time created;
	public Time updated = null;

	public JSONObject attributes;

	public Integer queued;
}
