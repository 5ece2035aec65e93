/*
 * Plans a recurring patrol series for one shift through a scrollable form in an alert dialog.
 * After show, load fetches the selectable QR/NFC points from patrol/options. submit validates the
 * fields and builds one pending create body, and dispatch sends that body to patrol/create. A
 * generation counter, the busy flag and the pending body together decide which responses are
 * applied and which controls are enabled. If the outcome is uncertain, the pending body stays so
 * the retry button can resend it unchanged.
 */
package de.tornera.mobile.v4;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PatrolPlanningDialog {
    private final AppActivity activity; private final PatrolTransport transport; private final BooleanSupplier scope;
    private final long actor, company, shift; private final Runnable saved; private final AlertDialog dialog;
    private final EditText name, count, interval, width, first; private final CheckBox gps; private final Spinner points;
    private final List<Long> pointIds = new ArrayList<>(); private final Button submit, retry; private final TextView feedback;
    /**
     * generation is bumped by every load and clear, so older callbacks fail current(). busy is
     * true while a request is in flight. pending holds the built create body until it is confirmed
     * or definitively rejected.
     */
    private long generation; private boolean busy; private JSONObject pending;

    public PatrolPlanningDialog(AppActivity activity, PatrolTransport transport, BooleanSupplier scope, long actor, long company, long shift, Runnable saved) {
        this.activity = activity; this.transport = transport; this.scope = scope; this.actor = actor; this.company = company; this.shift = shift; this.saved = saved;
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(UiKit.dp(activity, 20), UiKit.dp(activity, 8), UiKit.dp(activity, 20), UiKit.dp(activity, 8));
        box.addView(UiKit.body(activity, "QR-/NFC-Punkt diesem Einsatz zuordnen. Alle noch offenen Kontrollfenster müssen vollständig in die Schicht passen."));
        name = input(box, "Rundgangname", "", false); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(190)});
        box.addView(UiKit.strong(activity, "QR-/NFC-Kontrollpunkt")); points = new Spinner(activity); points.setContentDescription("QR-/NFC-Kontrollpunkt"); box.addView(points);
        count = input(box, "Pflichtscans pro Schicht", "4", true); interval = input(box, "Abstand (Minuten)", "60", true); width = input(box, "Erfassungsfenster (Minuten)", "15", true); first = input(box, "Erste Kontrolle nach Schichtbeginn (Minuten)", "0", true);
        gps = new CheckBox(activity); gps.setText("GPS-Prüfung erforderlich"); box.addView(gps); submit = button(box, "Rundgangsserie verbindlich planen", this::submit); retry = button(box, "Dieselbe Planung wiederholen", this::dispatch); feedback = UiKit.body(activity, "Kontrollpunkte laden …"); box.addView(feedback);
        ScrollView scroll = new ScrollView(activity); scroll.addView(box);
        dialog = new AlertDialog.Builder(activity).setTitle("Rundgang festlegen").setView(scroll).setNegativeButton("Abbrechen", (d, w) -> close()).create(); dialog.setOnDismissListener(d -> clear());
    }
    /**
     * load must follow dialog.show(), because current() requires isShowing(); a response that
     * arrived before the dialog was visible would be discarded.
     */
    public void show() { if (scope.getAsBoolean()) { dialog.show(); load(); } }
    // A response is only applied while the dialog is open and no newer request has replaced the generation token.
    private boolean current(long token) { return dialog.isShowing() && scope.getAsBoolean() && !activity.isFinishing() && !activity.isDestroyed() && generation == token; }
    private EditText input(LinearLayout box, String label, String value, boolean number) { box.addView(UiKit.strong(activity, label)); EditText e = UiKit.input(activity, label); e.setContentDescription(label); e.setText(value); e.setSaveEnabled(false); if (number) { e.setInputType(InputType.TYPE_CLASS_NUMBER); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)}); } box.addView(e); return e; }
    /**
     * A click on a stale dialog closes it instead of running the action, and a disabled button
     * does nothing.
     */
    private Button button(LinearLayout box, String label, Runnable action) { Button b = UiKit.secondary(activity, label); b.setOnClickListener(v -> { if (!current(generation)) close(); else if (b.isEnabled()) action.run(); }); box.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48))); return b; }
    /**
     * The fields lock as soon as a body is pending, so retry resends exactly what was validated.
     * Submit also needs at least one loaded point.
     */
    private void update() { boolean writable = current(generation) && !busy && pending == null; for (EditText e : new EditText[]{name, count, interval, width, first}) e.setEnabled(writable); points.setEnabled(writable); gps.setEnabled(writable); submit.setEnabled(writable && !pointIds.isEmpty()); retry.setEnabled(current(generation) && !busy && pending != null); }
    /**
     * Runs on every dismiss, including the one caused by close(). Incrementing generation makes
     * any in-flight response fail current(). Only the name field is emptied; the numeric fields
     * keep their values.
     */
    private void clear() { generation++; pending = null; pointIds.clear(); name.setText(""); points.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>())); update(); }
    /**
     * The token g is captured before the request, so the callback can tell whether a later load or
     * clear superseded it.
     */
    private void load() { long g = ++generation; busy = true; update(); JSONObject body = new JSONObject(); put(body, "shift_id", shift); transport.request(false, "patrol/options", body, r -> activity.runOnUiThread(() -> {
        if (!scope.getAsBoolean()) { close(); return; } if (!current(g)) return; busy = false; JSONObject shiftData = r.data.optJSONObject("shift");
        // The options are used only if the actor and company match and the returned shift id
        // equals the requested one. Any other result clears the form; an ok-but-mismatched reply
        // is reported with the 401 text.
        if (r.ok && PatrolViewPolicy.actor(actor, r.data.optLong("actor_user_id"), company, r.data.optLong("company_id")) && shiftData != null && shiftData.optLong("id") == shift) {
            JSONArray array = r.data.optJSONArray("points"); List<String> labels = new ArrayList<>(); pointIds.clear();
            // Entries without a positive id are skipped, so pointIds indexes stay aligned with
            // spinner positions; for example, kind "qr" and name "Gate" give the label "QR ·
            // Gate".
            if (array != null) for (int i = 0; i < array.length(); i++) { JSONObject point = array.optJSONObject(i); if (point != null && point.optLong("id") > 0) { pointIds.add(point.optLong("id")); labels.add(point.optString("kind").toUpperCase(Locale.ROOT) + " · " + point.optString("name")); } }
            points.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels)); feedback.setText(pointIds.isEmpty() ? "Zuerst einen aktiven QR-/NFC-Punkt in der Firmenverwaltung anlegen." : "Abstände sind tatsächlich verstrichene Minuten, auch bei Zeitumstellung."); update();
        } else { clear(); feedback.setText(PatrolViewPolicy.error(r.ok ? 401 : r.status)); }
    })); }
    /**
     * Allows only one to five plain digits, so "007" parses to 7 while "-1" or "1.5" throws. The
     * throw is caught in submit.
     */
    private static int number(EditText input, int min, int max) { String text = input.getText().toString(); if (!text.matches("[0-9]{1,5}")) throw new IllegalArgumentException(); int value = Integer.parseInt(text); if (value < min || value > max) throw new IllegalArgumentException(); return value; }
    /**
     * Any failure here, including a JSON put, ends in the generic validation message. The window
     * must not exceed the interval: 60 and 15 pass, while 60 and 90 are rejected.
     */
    private void submit() { if (!current(generation) || busy || pending != null) return; try { int point = points.getSelectedItemPosition(), required = number(count, 1, 200), minutes = number(interval, 1, 10080), window = number(width, 1, 10080), beforeFirst = number(first, 0, 10080); String title = name.getText().toString().trim(); if (point < 0 || point >= pointIds.size() || title.isEmpty() || window > minutes) throw new IllegalArgumentException();
        // A fresh request_key is generated only here. A retry through dispatch resends this same
        // object with the same key.
        pending = new JSONObject().put("shift_id", shift).put("point_id", pointIds.get(point)).put("round_name", title).put("scans_required", required).put("interval_minutes", minutes).put("window_minutes", window).put("first_after_minutes", beforeFirst).put("gps_required", gps.isChecked()).put("request_key", UUID.randomUUID().toString()); dispatch();
    } catch (Exception invalid) { feedback.setText("Name, Kontrollpunkt, 1–200 Pflichtscans und ganze Minuten angeben. Das Erfassungsfenster darf den Abstand nicht überschreiten."); update(); } }
    /**
     * The expected scan count is read before sending, because a successful reply must list exactly
     * that many window_ids; for example, 4 scans need 4 ids.
     */
    private void dispatch() { if (!current(generation) || busy || pending == null) return; long g = generation; int required = pending.optInt("scans_required"); busy = true; update(); transport.request(true, "patrol/create", pending, r -> activity.runOnUiThread(() -> {
        if (!scope.getAsBoolean()) { close(); return; } if (!current(g)) return; busy = false; JSONObject created = r.data.optJSONObject("window"); JSONArray windows = created == null ? null : created.optJSONArray("window_ids");
        // An ok reply with an unexpected shape counts as status 0. Status 0 and 5xx are uncertain
        // and keep pending, which enables retry; other statuses drop it. 401 and 403 close the
        // dialog.
        if (r.ok && windows != null && windows.length() == required && created.optLong("id") > 0) { close(); saved.run(); return; } int status = r.ok ? 0 : r.status; if (!PatrolViewPolicy.uncertain(status)) pending = null; feedback.setText(PatrolViewPolicy.error(status)); if (status == 401 || status == 403) close(); else update();
    })); }
    /**
     * clear runs before dismiss, so no queued response can be applied during teardown.
     */
    public void close() { clear(); dialog.dismiss(); }
    /**
     * Swallows the checked JSON exception, so load can build its body without a try block.
     */
    private static void put(JSONObject object, String key, Object value) { try { object.put(key, value); } catch (Exception ignored) { } }
}
