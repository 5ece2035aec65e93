/*
 * Registers this device for push notifications under the current session and removes it again.
 * sync fetches the Firebase settings from the server and caches them in private preferences, which
 * initializeCached reuses later. It then initialises Firebase and registers the token. unregister
 * tells the server first and then deletes the token locally. Static state guarded by
 * SessionStore.LOCK keeps these paths ordered: registrations wait in afterDelete while a deletion
 * runs, and the session generation plus tokenEpoch make late callbacks drop out.
 */
package de.tornera.mobile.v4;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CompanyPush {
    private static final String PREF = "zk_firebase_company";
    /**
     * Retries queued while a token deletion is running; they are drained once deleting returns to
     * zero.
     */
    private static final List<Runnable> afterDelete = new ArrayList<>();
    /**
     * Number of token deletions still in flight.
     */
    private static int deleting;
    /**
     * Incremented with each deletion, so token callbacks that captured an older value no longer
     * match and are ignored.
     */
    private static long tokenEpoch;
    private CompanyPush() {}

    private static boolean waitForDeletion(Context context, long generation) {
        if (deleting == 0) return false;
        // The queued retry reruns sync only if the session generation is unchanged; otherwise it
        // does nothing.
        afterDelete.add(() -> {
            if (new SessionStore(context).generation() == generation) sync(context);
        });
        return true;
    }

    public static void initializeCached(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String projectId = preferences.getString("project_id", "");
        String applicationId = preferences.getString("application_id", "");
        String apiKey = preferences.getString("api_key", "");
        String senderId = preferences.getString("sender_id", "");
        // All four values must be present, otherwise Firebase stays uninitialised until sync
        // supplies them.
        if (!projectId.isEmpty() && !applicationId.isEmpty() && !apiKey.isEmpty() && !senderId.isEmpty()) {
            ensureFirebase(context, projectId, applicationId, apiKey, senderId);
        }
    }

    public static void sync(Context context) {
        // A late token callback registers only while the session generation and the token
        // epoch are unchanged, so a token deleted meanwhile or obtained for another session
        // is not registered.
        SessionStore store = new SessionStore(context);
        synchronized (SessionStore.LOCK) {
            if (store.load() == null) return;
            final long generation = store.generation();
            if (waitForDeletion(context, generation)) return;
            ApiService api = new ApiService(context, store);
            api.get("notifications/push-config", result -> {
                try {
                // The result is ignored when api.isCurrent rejects it, when it failed, or when the
                // server reports push as not configured.
                if (!api.isCurrent(result) || !result.ok || !result.data.optBoolean("configured", false)) return;
                String projectId = result.data.optString("project_id", "").trim();
                String applicationId = result.data.optString("application_id", "").trim();
                String apiKey = result.data.optString("api_key", "").trim();
                String senderId = result.data.optString("sender_id", "").trim();
                if (projectId.isEmpty() || applicationId.isEmpty() || apiKey.isEmpty() || senderId.isEmpty()) return;
                synchronized (SessionStore.LOCK) {
                    // This is rechecked under the lock because the response arrives later; if the
                    // generation changed meanwhile, the config is dropped.
                    if (store.generation() != generation) return;
                    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                            .putString("project_id", projectId)
                            .putString("application_id", applicationId)
                            .putString("api_key", apiKey)
                            .putString("sender_id", senderId)
                            .apply();
                    if (!ensureFirebase(context, projectId, applicationId, apiKey, senderId)) return;
                    FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                    // Captured before requesting the token, so a deleteToken that starts while
                    // getToken runs raises tokenEpoch and the private registerToken rejects the
                    // late result.
                    final long expectedTokenEpoch = tokenEpoch;
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if (task.isSuccessful() && task.getResult() != null) registerToken(context, task.getResult(), generation, expectedTokenEpoch);
                    });
                }
                } finally { api.close(); }
            });
        }
    }

    public static void registerToken(Context context, String token) {
        SessionStore store = new SessionStore(context);
        synchronized (SessionStore.LOCK) {
            // Uses the current generation and epoch, so a token handed in by the messaging service
            // is registered only while a session is loaded.
            if (store.load() != null) registerToken(context, token, store.generation(), tokenEpoch);
        }
    }

    private static void registerToken(Context context, String token, long generation, long expectedEpoch) {
        if (token == null || token.trim().isEmpty()) return;
        SessionStore store = new SessionStore(context);
        synchronized (SessionStore.LOCK) {
            // For example, a captured generation of 5 when the store now holds 6, or a captured
            // epoch of 2 after a deletion raised it to 3, stops here without any request.
            if (store.generation() != generation || store.load() == null || expectedEpoch != tokenEpoch) return;
            if (waitForDeletion(context, generation)) return;
            ApiService api = new ApiService(context, store);
            JSONObject payload = new JSONObject();
            try {
                payload.put("token", token.trim());
                payload.put("app_version", "4.3.29");
            } catch (Exception ignored) {}
            // The response is only used to close the ApiService.
            api.post("notifications/push-register", payload, result -> api.close());
        }
    }

    public static void unregister(Context context, Runnable afterDeleteAttempt) {
        SessionStore store = new SessionStore(context);
        synchronized (SessionStore.LOCK) { long generation = store.generation();
        // Unregistering does not wait for a deletion already in flight.
        if (store.load() == null) { deleteToken(context, generation, afterDeleteAttempt); return; }
        ApiService api = new ApiService(context, store);
        // If the server result is not current, the local token is kept and only afterDeleteAttempt
        // runs; otherwise local deletion follows.
        api.post("notifications/push-unregister", new JSONObject(), result -> { boolean current = api.isCurrent(result); api.close(); if (current) deleteToken(context, generation, afterDeleteAttempt); else if (afterDeleteAttempt != null) afterDeleteAttempt.run(); });
        }
    }

    private static void deleteToken(Context context, long generation, Runnable afterDeleteAttempt) {
        synchronized (SessionStore.LOCK) {
            // Each early exit here still runs afterDeleteAttempt, so the caller is not left
            // waiting.
            if (new SessionStore(context).generation() != generation) { if (afterDeleteAttempt != null) afterDeleteAttempt.run(); return; }
            try {
                if (FirebaseApp.getApps(context).isEmpty()) { if (afterDeleteAttempt != null) afterDeleteAttempt.run(); return; }
                deleting++; tokenEpoch++;
                try {
                    FirebaseMessaging.getInstance().deleteToken()
                            .addOnCompleteListener(task -> deletionFinished(afterDeleteAttempt));
                } catch (Exception ignored) { deletionFinished(afterDeleteAttempt); }
            } catch (Exception ignored) {
                if (afterDeleteAttempt != null) afterDeleteAttempt.run();
            }
        }
    }

    private static void deletionFinished(Runnable afterDeleteAttempt) {
        List<Runnable> waiting = new ArrayList<>();
        // Only the last running deletion drains the queue. The callbacks run after the lock is
        // released: the caller's callback first, then the queued retries, which still run if the
        // caller's callback throws.
        synchronized (SessionStore.LOCK) { if (--deleting == 0) { waiting.addAll(afterDelete); afterDelete.clear(); } }
        try { if (afterDeleteAttempt != null) afterDeleteAttempt.run(); }
        finally { for (Runnable callback : waiting) callback.run(); }
    }

    private static synchronized boolean ensureFirebase(Context context, String projectId, String applicationId, String apiKey, String senderId) {
        try {
            // If any Firebase app already exists, it is reused as is, whatever options were
            // passed.
            if (!FirebaseApp.getApps(context).isEmpty()) return true;
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setProjectId(projectId)
                    .setApplicationId(applicationId)
                    .setApiKey(apiKey)
                    .setGcmSenderId(senderId)
                    .build();
            return FirebaseApp.initializeApp(context, options) != null;
        } catch (Exception ignored) { return false; }
    }
}
