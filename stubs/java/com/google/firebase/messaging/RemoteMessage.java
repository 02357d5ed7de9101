// Stand-in for Firebase Cloud Messaging's message: the string data pairs that came with the push.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> m_data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                String value = extras.getString(key);
                if (value != null) {
                    m_data.put(key, value);
                }
            }
        }
    }

    public Map<String, String> getData() {
        return m_data;
    }
}
