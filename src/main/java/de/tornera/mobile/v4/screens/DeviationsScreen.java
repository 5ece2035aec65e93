/*
 * Builds a page with two lists: completed clock-in/clock-out entries that are open or already
 * confirmed for the timesheet, and pending time deviations. build appends a section header and a
 * loading placeholder for each list in a fixed order, then fires two GET requests. Their callbacks
 * move to the UI thread and replace each placeholder with the rendered list or an error view, so
 * the page order never depends on which response arrives first. Users whose roleRank is at least
 * 80 get action buttons. Confirming an entry or saving a review posts to the API and, on success,
 * calls activity.router().refresh().
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviationsScreen extends BaseScreen {
    @Override public String key() { return "deviations"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Erfasste Arbeitszeiten", "Gestempelte Zeiten prüfen und freigeben. Erst bestätigte Zeiten werden in den Stundenzettel übernommen.");
        // Both loaders only append to page and return at once; the sections appear in this call
        // order while their content arrives asynchronously.
        loadCaptured();
        loadDeviations();
        return page;
    }

    private void loadCaptured() {
        page.addView(UiKit.section(activity, "ERFASSTE ARBEITSZEITEN"));
        page.addView(UiKit.gap(activity, 5));
        LinearLayout loading = loading("Erfasste Arbeitszeiten werden geladen …");
        // The callback may run off the main thread, so the view swap is posted with runOnUiThread;
        // a failed result shows result.message in place of the list.
        activity.api().get("timesheet/captured", result -> activity.runOnUiThread(() -> replace(loading, result.ok ? renderCaptured(result.data) : UiKit.error(activity, result.message))));
    }

    private View renderCaptured(JSONObject data) {
        LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL);
        JSONArray entries = data.optJSONArray("entries");
        // A missing or empty entries array yields a single muted card rather than an empty
        // container.
        if (entries == null || entries.length() == 0) {
            LinearLayout card = UiKit.card(activity); card.addView(UiKit.muted(activity, "Keine abgeschlossenen Stempelzeiten vorhanden.")); out.addView(card); return out;
        }
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            LinearLayout card = UiKit.card(activity);
            // optString returns an empty string for missing keys, so a row with only last_name
            // "Meier" becomes " Meier", trimmed to "Meier"; with neither name the heading falls
            // back to "Mitarbeiter".
            String name = (entry.optString("first_name") + " " + entry.optString("last_name")).trim();
            card.addView(UiKit.h3(activity, name.isEmpty() ? "Mitarbeiter" : name));
            card.addView(UiKit.body(activity, UiKit.fmtDateTime(entry.optString("clock_in")) + " – " + UiKit.fmtTime(entry.optString("clock_out"))));
            UiKit.addField(card, activity, "Objekt", entry.optString("category_name", "Arbeitszeit"));
            UiKit.addField(card, activity, "Netto", UiKit.minutes(entry.optInt("net_minutes")));
            String confirmedAt = UiKit.value(entry, "confirmed_at");
            // An empty confirmed_at marks the entry as still open; any value marks it confirmed
            // and is reused as the confirmation timestamp below.
            if (confirmedAt.isEmpty()) {
                card.addView(UiKit.pill(activity, "Freigabe offen", UiKit.BLUE_SOFT, UiKit.BLUE));
                // The confirm button is offered only for open entries and only when roleRank is at
                // least 80.
                if (activity.state().roleRank() >= 80) {
                    Button confirm = UiKit.primary(activity, "Für Stundenzettel bestätigen");
                    confirm.setOnClickListener(button -> confirmCaptured(entry.optInt("id")));
                    card.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 44)));
                }
            } else {
                card.addView(UiKit.pill(activity, "Bestätigt", UiKit.BLUE_SOFT, UiKit.BLUE));
                String confirmer = entry.optString("confirmed_by_name");
                // The confirmer line is shown only when a name is present.
                if (!confirmer.isEmpty()) UiKit.addField(card, activity, "Bestätigt von", confirmer + " · " + UiKit.fmtDateTime(confirmedAt));
            }
            out.addView(card); out.addView(UiKit.gap(activity, 8));
        }
        return out;
    }

    private void confirmCaptured(int entryId) {
        // The POST runs only after the user accepts the prompt; on success the router is asked to
        // refresh, on failure only the server message is toasted.
        confirm("Arbeitszeit bestätigen", "Diese gestempelte Zeit für den Stundenzettel freigeben?", () -> {
            JSONObject body = jsonWith("entry_id", entryId);
            activity.api().post("timesheet/entry-confirm", body, result -> activity.runOnUiThread(() -> { UiKit.toast(activity, result.ok ? "Arbeitszeit bestätigt." : result.message); if (result.ok) activity.router().refresh(); }));
        });
    }

    private void loadDeviations() {
        page.addView(UiKit.gap(activity, 12));
        page.addView(UiKit.section(activity, "OFFENE ABWEICHUNGEN"));
        page.addView(UiKit.gap(activity, 5));
        LinearLayout loading = loading("Zeitabweichungen werden geladen …");
        activity.api().get("clock/deviations/pending", result -> activity.runOnUiThread(() -> replace(loading, result.ok ? renderDeviations(result.data) : UiKit.error(activity, result.message))));
    }

    private View renderDeviations(JSONObject data) {
        LinearLayout out = new LinearLayout(activity); out.setOrientation(LinearLayout.VERTICAL);
        JSONArray rows = data.optJSONArray("requests");
        // The list key is tried as requests, then deviations, then items; the first array found is
        // used.
        if (rows == null) rows = data.optJSONArray("deviations");
        if (rows == null) rows = data.optJSONArray("items");
        if (rows == null || rows.length() == 0) { LinearLayout card = UiKit.card(activity); card.addView(UiKit.muted(activity, "Keine offenen Zeitabweichungen.")); out.addView(card); return out; }
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index); if (row == null) continue;
            LinearLayout card = UiKit.card(activity);
            String type = row.optString("deviation_type");
            int amount = row.optInt("deviation_minutes");
            // Only the type "late" gets a plus sign, any other type a minus, always with the
            // absolute minutes: late with -15 shows "+15 Min.", early with 10 shows "−10 Min.".
            card.addView(UiKit.h3(activity, (("late".equals(type)) ? "+" : "−") + Math.abs(amount) + " Min."));
            card.addView(UiKit.gap(activity, 4));
            // The location is appended after a separator only when it is non-empty.
            card.addView(UiKit.body(activity, row.optString("category_name", "Einsatz") + (row.optString("location").isEmpty() ? "" : " · " + row.optString("location"))));
            UiKit.addField(card, activity, "Geplant", UiKit.fmtDateTime(row.optString("scheduled_clock_out")));
            UiKit.addField(card, activity, "Tatsächlich", UiKit.fmtDateTime(row.optString("actual_clock_out")));
            UiKit.addField(card, activity, "Grund", row.optString("reason"));
            if (activity.state().roleRank() >= 80) {
                Button review = UiKit.primary(activity, "Prüfen");
                review.setOnClickListener(button -> reviewDialog(row));
                card.addView(review, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 44)));
            }
            out.addView(card); out.addView(UiKit.gap(activity, 8));
        }
        return out;
    }

    private void reviewDialog(JSONObject row) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(UiKit.dp(activity, 20), 0, UiKit.dp(activity, 20), 0);
        // labels and actions are parallel arrays: the spinner position of the chosen label indexes
        // actions, so both must keep the same order and length.
        String[] labels = {"Einsatzende anpassen", "Gestempelte Zeit bestätigen", "Auf Einsatzende begrenzen"};
        String[] actions = {"adjust_shift", "approve_actual", "scheduled"};
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        EditText note = UiKit.multi(activity, "Bemerkung (optional)", 3);
        box.addView(spinner); box.addView(UiKit.gap(activity, 8)); box.addView(note);
        // The positive button gets a null listener here and its real handler is attached after
        // show, because AlertDialog closes itself when a button listener runs; this way the dialog
        // stays open on an error and is dismissed only after a successful save.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Zeitfreigabe").setView(box).setNegativeButton("Abbrechen", null).setPositiveButton("Speichern", null).create();
        // getButton returns null until the dialog is shown, which is why the handler is attached
        // in the show listener.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            // The id field is preferred, with request_id as fallback, and 0 if neither is present.
            JSONObject body = new JSONObject(); put(body, "request_id", row.optInt("id", row.optInt("request_id")));
            put(body, "review_action", actions[spinner.getSelectedItemPosition()]);
            put(body, "manager_note", note.getText().toString().trim());
            activity.api().post("clock/deviations/review", body, result -> activity.runOnUiThread(() -> { UiKit.toast(activity, result.ok ? "Zeitfreigabe gespeichert." : result.message); if (result.ok) { dialog.dismiss(); activity.router().refresh(); } }));
        }));
        dialog.show();
    }
}
