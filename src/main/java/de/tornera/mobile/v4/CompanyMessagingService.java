/*
 * Receives messaging callbacks: new tokens go to CompanyPush for registration, and incoming data
 * messages are copied into a JSONObject and passed to NotificationPoller.showPush.
 */
package de.tornera.mobile.v4;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public final class CompanyMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        CompanyPush.registerToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        JSONObject data = new JSONObject();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            try {
                String key = entry.getKey();
                String value = entry.getValue();
                // Keys named id or ending in _id become ints when they parse. For example,
                // "order_id":"42" becomes 42, while "abc" or a number beyond int range stays a
                // string.
                if (key.endsWith("_id") || "id".equals(key)) {
                    try { data.put(key, Integer.parseInt(value)); }
                    catch (Exception ignored) { data.put(key, value); }
                } else data.put(key, value);
            } catch (Exception ignored) {}
        }
        NotificationPoller.showPush(this, data);
    }
}
