/*
 * Describes one input to the touch controls: the console it targets, an op name, a sequence
 * number, a timestamp, a type code and an instant flag. Any other values go into a string-keyed
 * attribute map. The state attribute holds "pressed" or "released", and value holds a scalar.
 * Callers set the fields directly; put, has and get wrap the map. A later put with the same name
 * overwrites the earlier value. get returns null both for a missing name and for a stored null, so
 * has tells the two apart.
 */
package com.synotro.android.controller;

import java.util.HashMap;

/**
 * a Command class, whose instance(s) are used to describe a current state of inputs to touch controls
 */
public class Command
{
    // class constants

    /** ATTR_NAME_STATE is a key name for the HashMap<String, Object> attributes whose value is one of:
     *  <ul>
     *      <li><b>ATTR_VALUE_STATE_PRESSED or
     *      <li><b>ATTR_VALUE_STATE_RELEASED
     *  </ul>
     */
    public static final String ATTR_NAME_STATE = "state";

    /** ATTR_NAME_VALUE is a key name for the HashMap<String, Object> attributes whose value describes a scalar
     */
    public static final String ATTR_NAME_VALUE = "value";

    /** ATTR_VALUE_STATE_PRESSED is the value of the ATTR_NAME_STATE attribute for the pressed state
     */
    public static final String ATTR_VALUE_STATE_PRESSED = "pressed";

    /** ATTR_VALUE_STATE_RELEASED is the value of the ATTR_NAME_STATE attribute for the released state
     */
    public static final String ATTR_VALUE_STATE_RELEASED = "released";


    /** Command object fields ***************************************************/
    public Console console;
    /**
     * Like every other field here, this has no accessor and is read and written directly by
     * callers.
     */
    public String op;
    public int seq;
    public long tstamp;

    /** some optional attributes may be specified for each command
     */
    public HashMap<String, Object> attributes = new HashMap<String, Object>(15);


    /**
     * Starts false and is never changed by this class.
     */
    public boolean instant = false;

    /** values of {@link #type} imply the type and semantics of the Command
     */
    public int type = 0x0000;

    /** put is a convenience method to store an attribute in the attributes container
     * 
     * @param name a key into the attribute container object
     * @param value the value of the attribute corresponding to the <em>key</em>
     */
    public void put(String name, Object value) { attributes.put(name, value); }

	/** has is a convenience method to check for an attribute in the attributes container; this is a companion to the {@link #put(String,Object)} method
     * 
     * @param name a key into the attribute container object
     */
	public boolean has(String name) { return attributes.containsKey(name); }

	/** get is a convenience method to read an attribute from the attributes container; this is a companion to the {@link #put(String,Object)} method
     * 
     * @param name a key into the attribute container object
     * @return the value of the attribute corresponding to the <em>key</em>
     */
    public Object get(String name) { return attributes.get(name); }
}
