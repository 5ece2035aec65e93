package de.tornera.mobile.v4;

import android.app.AlertDialog;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Records one control point of a patrol window by QR or NFC, with a location fix when the window asks for GPS. */
public final class PatrolCaptureDialog {
    /** Device reads for this dialog. Each callback may arrive on any thread, a failed read gives "" or null. */
    public interface Sensors {
        void qr(Consumer<String> callback);
        void nfc(Consumer<String> callback);
        void location(Consumer<Location> callback);
        void stop();
    }

    private final AppActivity activity; private final JSONObject window; private final PatrolTransport transport; private final BooleanSupplier valid;
    private final Sensors sensors; private final String baseUrl, companySlug, kind; private final boolean gps; private final Runnable saved;
    private final AlertDialog dialog; private final TextView feedback; private final Button action;
    /**
     * generation rises on every new read and on close, so late sensor or server answers are
     * dropped. pending holds the exact scan request, including its request_key, until its outcome
     * is known.
     */
    private long generation; private boolean busy, closed; private String token; private JSONObject pending;

    public PatrolCaptureDialog(AppActivity activity, JSONObject window, PatrolTransport transport, BooleanSupplier valid, Sensors sensors, String baseUrl, String companySlug, Runnable saved) {
        this.activity = activity; this.window = window; this.transport = transport; this.valid = valid; this.sensors = sensors; this.baseUrl = baseUrl; this.companySlug = companySlug; this.saved = saved;
        kind = window.optString("point_kind").toLowerCase(Locale.ROOT); gps = UiKit.bool(window, "gps_required");
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(UiKit.dp(activity, 20), UiKit.dp(activity, 8), UiKit.dp(activity, 20), UiKit.dp(activity, 8));
        box.addView(UiKit.strong(activity, window.optString("round_name") + " · " + window.optString("point_name")));
        box.addView(UiKit.muted(activity, ("nfc".equals(kind) ? "NFC-Tag des Kontrollpunkts an das Gerät halten." : "QR-Code des Kontrollpunkts scannen.")
                + (gps ? " Danach wird der aktuelle Standort bestätigt." : "")));
        box.addView(UiKit.gap(activity, 8)); feedback = UiKit.body(activity, ""); box.addView(feedback); box.addView(UiKit.gap(activity, 8));
        action = UiKit.primary(activity, ""); action.setOnClickListener(v -> next()); box.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        dialog = new AlertDialog.Builder(activity).setTitle("Kontrollpunkt erfassen").setView(box).setNegativeButton("Abbrechen", (d, w) -> close()).create(); dialog.setOnDismissListener(d -> close());
    }

    public void show() { if (closed || !valid.getAsBoolean()) return; dialog.show(); read(); }

    /** Dismisses the dialog and stops its sensors; later answers are dropped. Safe to call again. */
    public void close() { if (closed) return; closed = true; generation++; pending = null; sensors.stop(); dialog.dismiss(); }

    /** The app went to the background: a running QR scan is the reason, anything else ends the capture. */
    public void onBackground(boolean qrPending) { if (!qrPending || !valid.getAsBoolean()) close(); }

    private boolean current(long g) { return !closed && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed() && generation == g; }

    /** Wraps an answer so it runs on the UI thread, only while valid and unreplaced. */
    private <T> Consumer<T> answer(Consumer<T> use) { long g = generation; return value -> activity.runOnUiThread(() -> { if (!valid.getAsBoolean()) { close(); return; } if (current(g)) use.accept(value); }); }

    private void update(String message) { feedback.setText(message); action.setEnabled(!busy);
        action.setText(pending != null ? "Dieselbe Erfassung wiederholen" : token != null ? "Standort erneut bestimmen" : "nfc".equals(kind) ? "NFC erneut lesen" : "QR-Code scannen"); }

    /** The action button resends a held request, retries the location, or reads the point again. */
    private void next() { if (closed || busy) return; if (!valid.getAsBoolean()) { close(); return; } if (pending != null) dispatch(); else if (token != null) locate(); else read(); }

    private void read() {
        generation++; token = null;
        if (!"qr".equals(kind) && !"nfc".equals(kind)) { update("Dieser Kontrollpunkt kann in der App nicht erfasst werden."); action.setEnabled(false); return; }
        Consumer<String> scanned = answer(raw -> {
            if (raw == null || raw.trim().isEmpty()) { update("Kein Code gelesen. Bitte erneut versuchen."); return; }
            try { token = PatrolViewPolicy.normalizeToken(raw, kind, baseUrl, companySlug); } catch (IllegalArgumentException invalid) { update(invalid.getMessage()); return; }
            if (gps) locate(); else prepare(null);
        });
        if ("nfc".equals(kind)) { update("Warte auf NFC-Tag …"); sensors.nfc(scanned); } else { update("QR-Code wird gescannt …"); sensors.qr(scanned); }
    }

    private void locate() {
        generation++; update("Standort wird bestimmt …");
        sensors.location(answer(location -> { if (location == null) update("Standort konnte nicht bestimmt werden. Bitte Standortfreigabe prüfen und erneut versuchen."); else prepare(location); }));
    }

    /** The request_key is created once per read point; a retry resends this same object. */
    private void prepare(Location location) {
        pending = new JSONObject(); put(pending, "window_id", window.optLong("id")); put(pending, "kind", kind); put(pending, "token", token); put(pending, "request_key", UUID.randomUUID().toString());
        if (location != null) { put(pending, "gps_lat", location.getLatitude()); put(pending, "gps_lng", location.getLongitude()); put(pending, "gps_accuracy", location.getAccuracy()); }
        dispatch();
    }

    /**
     * Uncertain results (no status or a server error) keep pending for an identical retry. Definite
     * rejections drop it, so the point must be read again; 401 and 403 end the capture.
     */
    private void dispatch() {
        busy = true; update("Kontrolle wird übertragen …");
        Consumer<ApiService.Result> done = answer(r -> {
            busy = false;
            if (r.ok) { close(); saved.run(); return; }
            String message = r.message == null || r.message.isEmpty() ? PatrolViewPolicy.error(r.status) : r.message;
            if (r.status == 401 || r.status == 403) { UiKit.toast(activity, message); close(); return; }
            if (!PatrolViewPolicy.uncertain(r.status)) { pending = null; token = null; }
            update(message);
        });
        transport.request(true, "patrol/scan", pending, done::accept);
    }

    private static void put(JSONObject object, String key, Object value) { try { object.put(key, value); } catch (Exception ignored) { } }
}
