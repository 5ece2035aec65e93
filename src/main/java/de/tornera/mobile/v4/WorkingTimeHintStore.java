/*
 * Records which working-time hints were already handed out, so each hint goes out once per
 * signed-in scope. scope() turns API base, trimmed upper-cased company and user id into a SHA-256
 * hex string, or an empty string when any part is missing. claim() treats an empty scope as "claim
 * nothing". claim() runs under one static lock shared by all instances and filters an incoming
 * array. It marks each new hint both in a process-wide set and in private SharedPreferences.
 */
package de.tornera.mobile.v4;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkingTimeHintStore {
    /**
     * Static, so every store instance in the process sees keys claimed by the others, even before
     * the preferences write lands.
     */
    private static final Set<String> MEMORY = new HashSet<>();
    private static final Object LOCK = new Object();
    private final SharedPreferences preferences;

    public WorkingTimeHintStore(Context context) {
        preferences = context.getSharedPreferences("zk_working_time_popup_v2", Context.MODE_PRIVATE);
    }

    public static String scope(String apiBase, String company, long userId) {
        if (apiBase == null || apiBase.trim().isEmpty()
            || company == null || company.trim().isEmpty()
            || userId <= 0) return "";
        return hash(apiBase + "|" + company.trim().toUpperCase(Locale.ROOT) + "|" + userId);
    }

    private static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Masking with 0xff maps each signed byte to 0–255 so %02x always gives two digits;
            // the 32 digest bytes become 64 hex characters.
            for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Presentation identity unavailable", error);
        }
    }

    public JSONArray claim(String scope, JSONArray source) {
        JSONArray claimed = new JSONArray();
        if (scope == null || scope.isEmpty() || source == null) return claimed;
        synchronized (LOCK) {
            SharedPreferences.Editor editor = preferences.edit();
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item == null) continue;
                String identity = item.optString("id");
                String message = item.optString("message");
                // Items without an id, with ids over 256 characters or with a blank message are
                // skipped and never marked, so they stay unclaimed on every later call too.
                if (identity.isEmpty() || identity.length() > 256 || message.trim().isEmpty()) continue;
                // Each hint is shown at most once per scope, in this process and across restarts.
                String key = scope + ":" + hash(identity);
                if (MEMORY.contains(key) || preferences.getBoolean(key, false)) continue;
                MEMORY.add(key); editor.putBoolean(key, true); claimed.put(item);
            }
            // commit writes synchronously inside the lock, so disk and MEMORY agree before another
            // claim runs; nothing is written when no hint was new.
            if (claimed.length() > 0) editor.commit();
        }
        return claimed;
    }
}
