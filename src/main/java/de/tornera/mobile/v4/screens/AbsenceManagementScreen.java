/*
 * Lets a manager list, filter and page through their company's absence requests and approve,
 * reject, recalculate or delete them. build() snapshots company, user id and session generation.
 * currentOwner() checks that snapshot against the stored session and app state, and stale results
 * and actions are dropped or blocked when they differ. load() fetches pages from
 * "absences/manage", and a request counter lets only the newest response apply. showData() merges
 * the records and render() rebuilds the list. Each action opens a confirmation dialog through
 * showDialog(). mutate() then posts with the record's review_version and reloads on success.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.tornera.mobile.v4.AbsenceManagementPolicy;
import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.UiKit;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AbsenceManagementScreen extends BaseScreen {
    /**
     * Indexed by the spinner position, so it must stay in the same order and length as the four
     * spinner labels.
     */
    private static final String[] STATES = {"pending", "approved", "rejected", "all"};
    private JSONArray records = new JSONArray();
    private Spinner filter; private EditText search;
    /**
     * The one dialog tracked so it can be closed when the page leaves the window.
     */
    private LinearLayout list; private String message = ""; private AlertDialog activeDialog;
    /**
     * nextBeforeId is the server's cursor for the next page; the other three values are the owner
     * snapshot used by currentOwner().
     */
    private long nextBeforeId, sessionGeneration, userId; private String company = "";
    /**
     * Incremented per load; a response carrying an older number is ignored.
     */
    private int requestGeneration;
    private boolean loading, mutating, canManage, hasMore;

    @Override public String key() { return "absences-manage"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Abwesenheiten verwalten",
            "Entscheidungen und Urlaubsberechnungen für die eigene Firma.");
        // Closing the tracked dialog on detach keeps it from outliving the page.
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                if (activeDialog != null) activeDialog.dismiss();
            }
        });
        // Snapshot taken once per build; every later result is checked against it.
        company = a.state().companyCode();
        userId = a.state().user().optLong("id", 0);
        sessionGeneration = a.session().generation();

        Button ownRequests = UiKit.secondary(a, "Zu meinen Anträgen");
        ownRequests.setOnClickListener(view -> a.open("absences"));
        page.addView(ownRequests);

        filter = new Spinner(a); filter.setTag("absence-admin-filter");
        filter.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item,
            new String[] {"Offen", "Genehmigt", "Abgelehnt", "Alle Anträge"}));
        page.addView(filter);
        search = UiKit.input(a, "Mitarbeiter oder Datum suchen"); search.setTag("absence-admin-search");
        search.setSingleLine(true);
        search.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        page.addView(search);
        Button load = UiKit.secondary(a, "Filtern / neu laden");
        load.setOnClickListener(view -> load(false));
        page.addView(load);

        list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list); load(false);
        return page;
    }

    /**
     * True only with a positive user id and a stored session whose generation and company still
     * equal the snapshot, and only if app state still has the same company (ignoring case) and
     * user id; any logout or account switch makes it false.
     */
    private boolean currentOwner() {
        SessionStore.Session stored = a.session().load();
        return userId > 0 && stored != null && sessionGeneration == a.session().generation()
            && sessionGeneration == stored.generation
            && company.equalsIgnoreCase(stored.company)
            && company.equalsIgnoreCase(a.state().companyCode())
            && userId == a.state().user().optLong("id", 0);
    }

    /**
     * Gate used both to enable buttons and again inside each handler. It needs permission, no load
     * or mutation in flight, the same owner, and the page attached and current in the router. The
     * record needs a positive id, the capability flag and a review_version of exactly 64 lowercase
     * hex characters; a version with 63 characters or an upper-case letter disables the action.
     */
    private boolean allowed(JSONObject record, String capability) {
        return canManage && !loading && !mutating && currentOwner()
            && page.isAttachedToWindow() && key().equals(a.router().current())
            && record.optLong("id") > 0 && UiKit.bool(record, capability)
            && record.optString("review_version").matches("[a-f0-9]{64}");
    }

    private void load(boolean append) {
        // An append also needs no load in flight and more pages; a fresh load may start while
        // another runs, and the counter then discards the older answer.
        if (mutating || !currentOwner() || append && (loading || !hasMore)) return;
        int generation = ++requestGeneration;
        loading = true; message = "Abwesenheiten werden geladen …";
        // A fresh load clears records and permission so no action stays enabled until the server
        // confirms again.
        if (!append) { records = new JSONArray(); canManage = false; }
        render();
        // For example spinner position 3, "Alle Anträge", sends status "all".
        JSONObject params = jsonWith("status", STATES[filter.getSelectedItemPosition()]);
        put(params, "search", search.getText().toString().trim());
        // 0 asks for the first page; appends send the cursor from the previous response.
        put(params, "before_id", append ? nextBeforeId : 0L);
        a.api().get("absences/manage", params, result -> a.runOnUiThread(() -> {
            // A stale response returns early and leaves loading true, since the newer request
            // still owns it.
            if (generation != requestGeneration || !currentOwner()) return;
            loading = false;
            if (!result.ok) {
                // After a 403 render() shows only the message and hides every record.
                if (result.status == 403) canManage = false;
                // A 404 is read as the server lacking this endpoint, so an update hint replaces
                // the raw message.
                message = result.status == 404
                    ? "Für diese Verwaltung das aktuelle Serverupdate installieren."
                    : result.message;
                render(); return;
            }
            showData(result.data, append);
        }));
    }

    private void showData(JSONObject data, boolean append) {
        // Both flags must be true; otherwise no records are kept and no actions appear.
        canManage = UiKit.bool(data, "can_manage") && UiKit.bool(data, "management_available");
        if (!append) records = new JSONArray();
        JSONArray source = data.optJSONArray("absences");
        if (canManage && source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject record = source.optJSONObject(index);
                if (record != null) records.put(record);
            }
        }
        // More pages are offered only with permission.
        hasMore = canManage && UiKit.bool(data, "has_more"); nextBeforeId = data.optLong("next_before_id"); loading = false;
        // For example three loaded records give "3 Antrag/Anträge geladen.".
        message = canManage
            ? (records.length() == 0 ? "Keine passenden Anträge." : records.length() + " Antrag/Anträge geladen.")
            : "Keine Berechtigung für die Abwesenheitsverwaltung.";
        render();
    }

    private void render() {
        // The whole list is rebuilt on every state change, so button enabled states always reflect
        // the current flags.
        list.removeAllViews();
        TextView state = UiKit.body(a, message); state.setTag("absence-admin-state");
        list.addView(state); list.addView(UiKit.gap(a, 8));
        if (!canManage) return;
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index); if (record == null) continue;
            LinearLayout card = UiKit.card(a);
            card.addView(UiKit.h3(a, UiKit.value(record, "employee_name")));
            card.addView(UiKit.body(a, type(record.optString("type")) + " · " + status(record.optString("status"))));
            card.addView(UiKit.body(a, UiKit.fmtDate(record.optString("starts_on")) + " – "
                + UiKit.fmtDate(record.optString("ends_on"))));
            UiKit.addField(card, a, "Hinweis", UiKit.value(record, "reason"));
            if ("vacation".equals(record.optString("type"))) {
                JSONObject summary = record.optJSONObject("vacation_summary");
                // credit_minutes is shown as hours in German format, e.g. 450 gives "7,50 h
                // berechnet"; the count of days without daily hours is appended only when above
                // zero.
                card.addView(UiKit.body(a, summary == null
                    ? "Urlaubsberechnung noch nicht hinterlegt."
                    : summary.optInt("days") + " Urlaubstag(e) · " + String.format(Locale.GERMANY,
                    "%.2f h berechnet", summary.optDouble("credit_minutes") / 60) + (summary.optInt("unconfigured_days") > 0
                    ? " · " + summary.optInt("unconfigured_days") + " Tage ohne Tagesstunden" : "")));
            }
            // The server flag decides whether the buttons exist; allowed() decides whether they
            // are enabled, so they show disabled during loads and mutations.
            if (UiKit.bool(record, "can_review")) {
                Button approve = UiKit.primary(a, "Genehmigen");
                approve.setTag("absence-admin-approve");
                approve.setEnabled(allowed(record, "can_review"));
                approve.setOnClickListener(view -> decision(record, "approved"));
                card.addView(approve);
                Button reject = UiKit.secondary(a, "Ablehnen");
                reject.setEnabled(allowed(record, "can_review"));
                reject.setOnClickListener(view -> decision(record, "rejected"));
                card.addView(reject);
            }
            if (UiKit.bool(record, "can_recalculate")) {
                Button calculate = UiKit.secondary(a, "Urlaubsberechnung anpassen");
                calculate.setTag("absence-admin-calculate");
                calculate.setEnabled(allowed(record, "can_recalculate"));
                calculate.setOnClickListener(view -> calculation(record));
                card.addView(calculate);
            }
            if (UiKit.bool(record, "can_delete")) {
                Button delete = UiKit.danger(a, "Antrag löschen");
                delete.setEnabled(allowed(record, "can_delete"));
                delete.setOnClickListener(view -> delete(record));
                card.addView(delete);
            }
            list.addView(card); list.addView(UiKit.gap(a, 8));
        }
        if (hasMore) {
            Button more = UiKit.secondary(a, "Weitere Anträge laden");
            more.setTag("absence-admin-more");
            // Disabled while busy; load(true) would also refuse.
            more.setEnabled(!loading && !mutating);
            more.setOnClickListener(view -> load(true));
            list.addView(more);
        }
    }

    private String context(JSONObject record) {
        return UiKit.value(record, "employee_name") + " · " + UiKit.fmtDate(record.optString("starts_on"))
            + " – " + UiKit.fmtDate(record.optString("ends_on"));
    }

    /**
     * Replaces any earlier dismiss listener. The listener clears activeDialog only if it still
     * points at this dialog, so a closing older dialog cannot clear a newer one.
     */
    private void showDialog(AlertDialog dialog) {
        activeDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            if (activeDialog == dialog) activeDialog = null;
        });
        dialog.show();
    }

    private void decision(JSONObject record, String decision) {
        // Re-checked because state may have changed since the button was rendered.
        if (!allowed(record, "can_review")) return;
        String title = "approved".equals(decision) ? "Abwesenheit genehmigen?" : "Abwesenheit ablehnen?";
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle(title)
            .setMessage(context(record) + "\nDie Entscheidung wird dokumentiert und die Benachrichtigung vorgemerkt.")
            .setNegativeButton("Abbrechen", null).setPositiveButton("Bestätigen", null).create();
        // Buttons exist only after show; replacing the positive listener keeps the dialog open
        // until mutate() reports back.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
            mutate(record, "review", "can_review", jsonWith("status", decision), dialog, null)));
        showDialog(dialog);
    }

    private void delete(JSONObject record) {
        if (!allowed(record, "can_delete")) return;
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Antrag wirklich löschen?")
            .setMessage(context(record) + "\nGebuchte Urlaubstage werden entsprechend freigegeben. "
                + "Die Löschung und Benachrichtigung werden dokumentiert.")
            .setNegativeButton("Abbrechen", null).setPositiveButton("Löschen", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
            mutate(record, "manage-delete", "can_delete", new JSONObject(), dialog, null)));
        showDialog(dialog);
    }

    private void calculation(JSONObject record) {
        if (!allowed(record, "can_recalculate")) return;
        LinearLayout layout = new LinearLayout(a); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(UiKit.dp(a, 18), 0, UiKit.dp(a, 18), 0);
        layout.addView(UiKit.body(a, context(record)));
        layout.addView(UiKit.body(a,
            "Leere Felder übernehmen die Standardberechnung aus dem Arbeitszeitmodell. "
                + "Abweichungen werden ausdrücklich bestätigt. Die bisherige Berechnung wird erst nach erfolgreichem "
                + "Speichern ersetzt."));
        EditText dates = UiKit.multi(a, "Abweichende Urlaubstage (JJJJ-MM-TT, optional)", 2);
        EditText daily = UiKit.input(a, "Tagesstunden (optional, z. B. 7,5)");
        EditText byDate = UiKit.multi(a, "Stunden je Datum (optional, Datum=Stunden)", 3);
        dates.setTag("absence-admin-dates"); daily.setTag("absence-admin-daily");
        byDate.setTag("absence-admin-per-date");
        // Length filters cap each field before validation sees it.
        dates.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10000)});
        daily.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        byDate.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20000)});
        layout.addView(dates); layout.addView(daily); layout.addView(byDate);
        TextView formMessage = UiKit.body(a, ""); formMessage.setTag("absence-admin-form-error");
        layout.addView(formMessage);
        ScrollView scroll = new ScrollView(a); scroll.addView(layout);
        AlertDialog dialog = new AlertDialog.Builder(a).setTitle("Urlaubsberechnung bestätigen")
            .setView(scroll).setNegativeButton("Abbrechen", null).setPositiveButton("Berechnung speichern", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // validate returns null when the input is acceptable, otherwise a message that is
            // shown in the form while the dialog stays open.
            String validation = AbsenceManagementPolicy.validate(dates.getText().toString(), daily.getText().toString(),
                byDate.getText().toString(), record.optString("starts_on"), record.optString("ends_on"));
            if (validation != null) { formMessage.setText(validation); return; }
            // Fields are sent as trimmed text, empty ones included.
            JSONObject params = jsonWith("vacation_work_dates", dates.getText().toString().trim());
            put(params, "vacation_daily_hours", daily.getText().toString().trim());
            put(params, "vacation_hours_by_date", byDate.getText().toString().trim());
            mutate(record, "recalculate", "can_recalculate", params, dialog, formMessage);
        }));
        showDialog(dialog);
    }

    private void mutate(JSONObject record, String action, String capability, JSONObject params,
                        AlertDialog dialog, TextView errorTarget) {
        // Re-checked since the dialog may have been open while state changed.
        if (!allowed(record, capability)) return;
        // mutating is set before render(), so every list button renders disabled while the request
        // runs.
        mutating = true; render(); put(params, "absence_id", record.optLong("id"));
        put(params, "review_version", record.optString("review_version"));
        // While the request runs the dialog cannot be cancelled and both buttons stay disabled.
        dialog.setCancelable(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        a.api().postForSession(sessionGeneration, "absences/" + action, params, result -> a.runOnUiThread(() -> {
            mutating = false;
            // On an owner change the dialog is closed and the list is left untouched.
            if (!currentOwner()) { dialog.dismiss(); return; }
            dialog.setCancelable(true); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            if (result.ok) {
                dialog.dismiss();
                UiKit.toast(a, "Änderung gespeichert. "
                    + ("sent".equals(result.data.optString("email_status")) ? "E-Mail versendet."
                    : "Benachrichtigung vorgemerkt."));
                // A successful change reloads from the first page so the list shows server state.
                load(false); return;
            }
            // The calculation form shows errors in its own field; the confirmation dialogs show
            // them as the dialog message.
            if (errorTarget != null) errorTarget.setText(result.message); else dialog.setMessage(result.message);
            // Losing permission empties the list and paging, and confirm stays disabled.
            if (result.status == 403) {
                canManage = false; records = new JSONArray(); hasMore = false; nextBeforeId = 0;
                message = result.message;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                render();
            } else {
                // On ABSENCE_CHANGED confirm stays disabled and the list reloads; any other error
                // re-enables confirm for a retry.
                boolean changed = "ABSENCE_CHANGED".equals(result.code);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!changed);
                if (changed) load(false); else render();
            }
        }));
    }

    /**
     * Unknown type values are shown as received.
     */
    private String type(String value) {
        if ("vacation".equals(value)) return "Urlaub";
        if ("free".equals(value)) return "Frei"; if ("sick_paid".equals(value)) return "Krank bezahlt";
        if ("sick_unpaid".equals(value)) return "Krank unbezahlt"; return value;
    }

    /**
     * Any value other than approved or rejected, including pending or empty, shows as "Offen".
     */
    private String status(String value) {
        return "approved".equals(value) ? "Genehmigt" : "rejected".equals(value) ? "Abgelehnt" : "Offen";
    }
}
