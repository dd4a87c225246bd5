// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging.RemoteMessage):
// a push message made from a Bundle: the "from" value is the sender, every other string value is
// the message's data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        Map<String, String> values = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only "from" is left out here; Firebase also drops google.* and gcm.* keys.
            if (!"from".equals(key) && value instanceof String) {
                values.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(values);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
