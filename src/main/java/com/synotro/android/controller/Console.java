/*
 * A serializable record of one console: identity, name, supported version range, port, address,
 * timestamps and free-form attributes. The attribute JSONObject is created only on the first set,
 * so get returns null until then.
 */
package com.synotro.android.controller;

import android.text.format.Time;

import java.io.Serializable;

import org.json.simple.JSONObject;

/** class Console defines the properties of a console and its attributes
 */
public class Console implements Serializable {

    /** a version for (de)serialization
     */
	private static final long serialVersionUID = 7210603675922007422L;

	/**
	 * Starts as null from the constructor.
	 */
	public Long id;

	public String guid;
	public String name;

	public int version;
	public int minversion;
	public int maxversion;
	
	public int port;
	
	public boolean known;
	
	// the IP address of the device
	public byte[] address;

	// we need an associative container similar to a HashMap that will double as a JSONObj in key access and "toString + json.parse()" behavior
	public JSONObject attributes;
	
	public Time created;
	public Time updated;
	public Time lastconnected;

	/**
	 * minversion and maxversion start at -1, while version and port stay 0 and the Time fields
	 * stay null until a caller sets them.
	 */
	public Console() {
		maxversion = -1;
		minversion = -1;
		id = null;
		known = false;
		address = null;
		attributes = null;
	}

	/** get is a method to retrieve the value associated with the String <i>name</i>, or null if there is none
	 */
	public Object get(String name) {
		// A missing map, a missing name and a stored null all give null.
		if (attributes != null && attributes.containsKey(name)) {
			return attributes.get(name);
		}
		return null;
	}

	/** set is a method to set the String <i>value</i> for the value associated with String <i>name</i>
	 * @param name
	 * @param value
	 */
	public void set(String name, String value) {
	  // The map is created on the first set, so a console that was never given attributes keeps
	  // attributes null.
	  if (attributes == null) {
	    attributes = new JSONObject();
	  }
	  attributes.put(name, value);
	}
}
