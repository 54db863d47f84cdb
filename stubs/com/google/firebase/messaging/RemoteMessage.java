package com.google.firebase.messaging;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a push message: getFrom() is the sender ("from"), getData() the other string extras
 * of the intent that delivered it.
 */
public class RemoteMessage implements Serializable {

    private final String from;
    private final HashMap<String, String> data = new HashMap<>();

    RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Only "from" is left out; the real getData() also leaves out google.* keys.
            if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }
}
