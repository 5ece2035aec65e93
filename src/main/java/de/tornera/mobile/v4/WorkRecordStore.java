package de.tornera.mobile.v4;

import android.content.Context;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted local work records of one confirmed company and user, waiting for upload. */
public final class WorkRecordStore {
    // One worker runs all store and export work in order, off the UI thread.
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final ScopedWorkRecordStorage disk;
    private final File legacy;
    private final String company;
    private final long user;

    /** Throws when the company code or user id is missing. */
    public WorkRecordStore(Context context, String company, long user) {
        this.company = normalize(company); this.user = user;
        if (this.company.isEmpty() || user <= 0) throw new IllegalArgumentException("Bestätigte Firma und Benutzer fehlen.");
        disk = new ScopedWorkRecordStorage(new File(context.getFilesDir(), "zk_work_records_v1"), this.company, user, AndroidLocalKeys::get, "zeitkommando-work-records-v1");
        // The earlier, unscoped store had one file for every account on the device.
        legacy = new File(context.getFilesDir(), "zk_work_records");
    }

    public static void runAsync(Runnable work) { WORKER.execute(work); }

    public boolean belongsTo(String company, long user) { return this.company.equals(normalize(company)) && this.user == user; }

    /** Records of the earlier store are kept but never shown or uploaded, since no owner is known for them. */
    public boolean hasUnassignedLegacy() { return legacy.exists(); }

    public JSONArray read() {
        synchronized (ScopedWorkRecordStorage.LOCK) {
            try { return new JSONArray(disk.read()); } catch (Exception e) { throw new IllegalStateException("Lokale Arbeitsnachweise sind nicht lesbar. Vorhandene verschlüsselte Daten bleiben erhalten.", e); }
        }
    }

    /** A repeated client_uuid replaces the earlier entry and keeps its creation time. */
    public void add(JSONObject entry) {
        String id = entry.optString("client_uuid");
        if (id.isEmpty()) throw new IllegalArgumentException("Vorgangskennung fehlt.");
        mutate(all -> {
            JSONObject copy = new JSONObject(entry.toString()).put("sync_state", "pending").put("sync_error", "").put("_local_created_at", System.currentTimeMillis());
            int index = find(all, id);
            if (index < 0) all.put(copy); else all.put(index, copy.put("_local_created_at", all.getJSONObject(index).optLong("_local_created_at", System.currentTimeMillis())));
            return true;
        });
    }

    public void delete(String id) { mutate(all -> { int index = find(all, id); if (index >= 0) all.remove(index); return index >= 0; }); }

    /**
     * Network and server errors leave the record for the next batch ("retry"); other rejections
     * need a deliberate retry ("action_required"). An unknown id is ignored.
     */
    public void recordSyncFailure(String id, int status, String code, String message) {
        mutate(all -> {
            int index = find(all, id); if (index < 0) return false;
            String error = message == null || message.isEmpty() ? "Übertragung fehlgeschlagen." : message.substring(0, Math.min(1000, message.length()));
            all.getJSONObject(index).put("sync_state", OfflineReadPolicy.fallback(status, code) ? "retry" : "action_required").put("sync_http", status).put("sync_code", code == null ? "" : code).put("sync_error", error);
            return true;
        });
    }

    /** Removes records past their last retention day, uploaded or not, and returns how many. */
    public int purgeExpiredAndCount() {
        int[] removed = {0};
        mutate(all -> {
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject item = all.optJSONObject(i);
                if (item != null && WorkRecordRetention.status(item.optString("service_date", ""), item.optString("mobile_delete_after", ""), item.optLong("_local_created_at", 0)).expired()) { all.remove(i); removed[0]++; }
            }
            return removed[0] > 0;
        });
        return removed[0];
    }

    private static int find(JSONArray all, String id) {
        for (int i = 0; i < all.length(); i++) { JSONObject item = all.optJSONObject(i); if (item != null && id != null && id.equals(item.optString("client_uuid"))) return i; }
        return -1;
    }

    private void mutate(Change change) {
        synchronized (ScopedWorkRecordStorage.LOCK) {
            JSONArray all = read();
            try { if (change.apply(all)) disk.write(all.toString()); }
            catch (Exception e) { throw new IllegalStateException("Arbeitsnachweis konnte nicht sicher lokal gespeichert werden. Vorhandene Daten bleiben unverändert.", e); }
        }
    }

    private static String normalize(String value) { return value == null ? "" : value.trim().toUpperCase(Locale.ROOT); }

    private interface Change { boolean apply(JSONArray all) throws Exception; }
}
