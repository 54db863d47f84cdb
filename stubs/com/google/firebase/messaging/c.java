package com.google.firebase.messaging;

import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a push message under its shrunk library name: e() is the sender ("from"), d() the
 * other string extras of the intent that delivered it.
 */
public class c implements Serializable {

    private final String from;
    private final HashMap<String, String> data = new HashMap<>();

    c(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.equals("from") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> d() {
        return data;
    }

    public String e() {
        return from;
    }
}
