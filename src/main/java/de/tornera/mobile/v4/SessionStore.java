package de.tornera.mobile.v4;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * The signed-in state shared by every instance in the process. It is kept encrypted with a key from
 * AndroidLocalKeys so that it survives a restart. The generation lives in memory only and changes
 * only when the identity of the session changes (login start, clear).
 */
public final class SessionStore {
    public static final Object LOCK = new Object();
    private static final String PREFS = "zk_session";
    private static final String KEY_ALIAS = "zeitkommando-session-v1";
    private static long generation = 1L;
    private final Context context;

    public SessionStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static final class Session {
        public final String company, access, refresh, accessExpires, refreshExpires, offlineScope;
        public final long offlineUserId, generation;

        Session(String company, String access, String refresh, String accessExpires, String refreshExpires,
                String offlineScope, long offlineUserId, long generation) {
            this.company = company; this.access = access; this.refresh = refresh;
            this.accessExpires = accessExpires; this.refreshExpires = refreshExpires;
            this.offlineScope = offlineScope; this.offlineUserId = offlineUserId; this.generation = generation;
        }
    }

    /** A snapshot of the stored session, or null when there is none or its key is gone. */
    public Session load() {
        synchronized (LOCK) {
            return read();
        }
    }

    public long generation() {
        synchronized (LOCK) {
            return generation;
        }
    }

    /** Starts a new generation without a stored session, so a following save counts as a fresh login. */
    public long beginLogin() {
        synchronized (LOCK) {
            remove();
            return ++generation;
        }
    }

    public void clear() {
        synchronized (LOCK) {
            remove();
            generation++;
        }
    }

    /**
     * Saves the tokens only for the current generation. A refresh of the same company keeps the
     * offline owner; a fresh login gets a new random scope with no bound user.
     */
    public boolean saveIfCurrent(long expected, String company, String access, String refresh,
                                 String accessExpires, String refreshExpires) throws Exception {
        synchronized (LOCK) {
            if (expected != generation) return false;
            Session old = load();
            boolean same = old != null && old.company.equals(company);
            persist(copy(company, access, refresh, accessExpires == null ? "" : accessExpires,
                    refreshExpires == null ? "" : refreshExpires,
                    same ? old.offlineScope : newScope(), same ? old.offlineUserId : 0L));
            return true;
        }
    }

    public boolean bindOfflineOwner(long expected, String offlineScope, String company, long userId) {
        synchronized (LOCK) {
            Session now = load();
            if (expected != generation || now == null || userId <= 0 || !now.offlineScope.equals(offlineScope)
                    || !normalize(now.company).equals(normalize(company))
                    || (now.offlineUserId != 0 && now.offlineUserId != userId)) return false;
            try {
                persist(copy(now.company, now.access, now.refresh, now.accessExpires, now.refreshExpires, now.offlineScope, userId));
                return true;
            } catch (Exception failed) {
                return false;
            }
        }
    }

    /** Rotates the scope of a still-current owner, so its cache and local drafts are no longer reachable. */
    public boolean invalidateOfflineOwner(long expected, String offlineScope) {
        synchronized (LOCK) {
            Session now = load();
            if (expected != generation || now == null || !now.offlineScope.equals(offlineScope)) return false;
            try {
                persist(copy(now.company, now.access, now.refresh, now.accessExpires, now.refreshExpires, newScope(), 0L));
                return true;
            } catch (Exception failed) {
                return false;
            }
        }
    }

    private Session copy(String company, String access, String refresh, String accessExpires,
                         String refreshExpires, String offlineScope, long offlineUserId) {
        return new Session(company, access, refresh, accessExpires, refreshExpires, offlineScope, offlineUserId, generation);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void remove() {
        prefs().edit().remove("session").commit();
    }

    private void persist(Session session) throws Exception {
        JSONObject json = new JSONObject().put("company", session.company).put("access", session.access)
                .put("refresh", session.refresh).put("access_expires", session.accessExpires)
                .put("refresh_expires", session.refreshExpires).put("offline_scope", session.offlineScope)
                .put("offline_user_id", session.offlineUserId);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, AndroidLocalKeys.get(KEY_ALIAS, true));
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
        byte[] blob = ByteBuffer.allocate(1 + iv.length + sealed.length).put((byte) iv.length).put(iv).put(sealed).array();
        if (!prefs().edit().putString("session", Base64.encodeToString(blob, Base64.NO_WRAP)).commit())
            throw new IllegalStateException("Sitzung konnte nicht gespeichert werden.");
    }

    private Session read() {
        String stored = prefs().getString("session", "");
        if (stored.isEmpty()) return null;
        try {
            ByteBuffer blob = ByteBuffer.wrap(Base64.decode(stored, Base64.NO_WRAP));
            byte[] iv = new byte[blob.get()];
            blob.get(iv);
            byte[] sealed = new byte[blob.remaining()];
            blob.get(sealed);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, AndroidLocalKeys.get(KEY_ALIAS, false), new GCMParameterSpec(128, iv));
            JSONObject json = new JSONObject(new String(cipher.doFinal(sealed), StandardCharsets.UTF_8));
            return copy(json.getString("company"), json.getString("access"), json.getString("refresh"),
                    json.optString("access_expires", ""), json.optString("refresh_expires", ""),
                    json.getString("offline_scope"), json.optLong("offline_user_id"));
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static String newScope() {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }
}
