/*
 * Stand-in for the Mixpanel analytics SDK (an outside analytics service, which can't be had here).
 * It keeps the events it is given, with the super properties merged in, and sends nothing.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MPMetrics {
    private static final Map<String, MPMetrics> instances = new HashMap<String, MPMetrics>();

    /** every event tracked through any instance, oldest first: the event name under "event" */
    public static final List<JSONObject> events = new ArrayList<JSONObject>();

    private final JSONObject superProperties = new JSONObject();

    public static synchronized MPMetrics getInstance(Context context, String token) {
        MPMetrics m = instances.get(token);
        if (m == null) {
            m = new MPMetrics();
            instances.put(token, m);
        }
        return m;
    }

    public void registerSuperProperties(JSONObject properties) {
        merge(properties, superProperties);
    }

    public void track(String event, JSONObject properties) {
        JSONObject e = new JSONObject();
        merge(superProperties, e);
        merge(properties, e);
        try {
            e.put("event", event);
        } catch (JSONException ignore) { }
        synchronized (events) {
            events.add(e);
        }
    }

    /**
     * This is empty, unlike Mixpanel's flush, which uploads the queued events at once; here
     * nothing is sent and events is never cleared.
     */
    public void flush() {
    }

    private static void merge(JSONObject from, JSONObject to) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                to.put(key, from.get(key));
            } catch (JSONException ignore) { }
        }
    }
}
