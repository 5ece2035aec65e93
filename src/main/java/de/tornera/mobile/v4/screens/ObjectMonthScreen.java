/*
 * Shows one object's work records for a chosen month: arrow buttons step a shared Calendar, a
 * spinner picks the object, and a body container holds progress, errors or results. build lays out
 * the controls and then calls loadOptions, which fetches the object list, fills both the
 * categories array and the spinner from it in the same order, and then triggers loadMonth.
 * loadMonth does nothing until categories holds entries, so month loads depend on the options call
 * finishing first. Replies are handled on the UI thread, and render turns the month payload into a
 * summary card followed by one card per record.
 */
package de.tornera.mobile.v4.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ObjectMonthScreen extends BaseScreen {
    /**
     * Shared by the month label, the request key and the navigation buttons; it keeps its value
     * across rebuilds of this screen instance.
     */
    private final Calendar month = Calendar.getInstance();
    /**
     * Positions match the spinner items, because the labels are built from this array in index
     * order.
     */
    private JSONArray categories = new JSONArray();
    private Spinner category;
    private TextView monthLabel;
    private LinearLayout body;

    @Override public String key() { return "object-month"; }

    @Override public View build(final AppActivity host) {
        page(host, "Objekt-Monatsnachweis", "Unter Arbeitszeitnachweis: alle gesperrten Objektnachweise eines Objekts im gewählten Monat.");
        // Pinning the day to the first keeps month steps from being affected by the current day;
        // only year and month are used afterwards.
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout controls = UiKit.row(activity);
        Button previous = UiKit.secondary(activity, "‹");
        Button next = UiKit.secondary(activity, "›");
        monthLabel = UiKit.h3(activity, label());
        // Each step updates the label before reloading, so the month check in the reply handler
        // compares against the newly chosen month.
        previous.setOnClickListener(view -> { month.add(Calendar.MONTH, -1); monthLabel.setText(label()); loadMonth(); });
        next.setOnClickListener(view -> { month.add(Calendar.MONTH, 1); monthLabel.setText(label()); loadMonth(); });
        controls.addView(previous, new LinearLayout.LayoutParams(UiKit.dp(activity, 50), UiKit.dp(activity, 46)));
        controls.addView(monthLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        monthLabel.setGravity(android.view.Gravity.CENTER);
        controls.addView(next, new LinearLayout.LayoutParams(UiKit.dp(activity, 50), UiKit.dp(activity, 46)));
        page.addView(controls); page.addView(UiKit.gap(activity, 8));
        category = new Spinner(activity); page.addView(category); page.addView(UiKit.gap(activity, 8));
        Button load = UiKit.secondary(activity, "Monatsnachweis laden"); load.setOnClickListener(view -> loadMonth());
        page.addView(load, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 44))); page.addView(UiKit.gap(activity, 10));
        body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); page.addView(body);
        // The month is not loaded here; loadOptions starts it once the object list is known.
        loadOptions(); return page;
    }

    /**
     * Gives the request key as a four-digit year, a dash and a two-digit month.
     */
    private String keyMonth() { return new SimpleDateFormat("yyyy-MM", Locale.GERMANY).format(month.getTime()); }
    /**
     * Gives the German month name and year, used for both the header and the summary line.
     */
    private String label() { return new SimpleDateFormat("MMMM yyyy", Locale.GERMANY).format(month.getTime()); }

    private void loadOptions() {
        body.removeAllViews(); body.addView(UiKit.progress(activity, "Objekte werden geladen …"));
        // The callback posts to the UI thread because it touches views.
        activity.api().get("work-record/object-options", result -> activity.runOnUiThread(() -> {
            body.removeAllViews();
            if (!result.ok) { body.addView(UiKit.error(activity, result.message)); return; }
            // A missing categories array is treated as an empty list.
            categories = result.data.optJSONArray("categories");
            if (categories == null) categories = new JSONArray();
            String[] labels = new String[categories.length()];
            for (int i = 0; i < labels.length; i++) {
                JSONObject item = categories.optJSONObject(i);
                // Null entries or entries without a name show as "Objekt" so the spinner positions
                // stay aligned with the array.
                labels[i] = item == null ? "Objekt" : item.optString("name", "Objekt");
            }
            category.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
            // With no objects a note is shown; otherwise the month is loaded for the spinner's
            // initial selection.
            if (labels.length == 0) body.addView(UiKit.muted(activity, "Keine aktiven Objekte verfügbar."));
            else loadMonth();
        }));
    }

    private void loadMonth() {
        // Returns quietly before the options have arrived or when nothing is selected.
        if (categories.length() == 0 || category.getSelectedItemPosition() < 0) return;
        JSONObject selected = categories.optJSONObject(category.getSelectedItemPosition());
        if (selected == null) return;
        body.removeAllViews(); body.addView(UiKit.progress(activity, "Objekt-Monatsnachweis wird geladen …"));
        JSONObject query = new JSONObject();
        // A selected entry without an "id" sends category_id 0.
        put(query, "month", keyMonth()); put(query, "category_id", selected.optInt("id"));
        activity.api().get("work-record/object-month", query, result -> activity.runOnUiThread(() -> {
            // A reply for a month that is no longer chosen is dropped; the newer request renders.
            if (!keyMonth().equals(query.optString("month"))) return;
            body.removeAllViews();
            if (!result.ok) { body.addView(UiKit.error(activity, result.message)); return; }
            render(result.data);
        }));
    }

    private void render(JSONObject data) {
        JSONObject selected = data.optJSONObject("category");
        LinearLayout summary = UiKit.card(activity);
        summary.addView(UiKit.h3(activity, selected == null ? "Objekt-Monatsnachweis" : selected.optString("name", "Objekt-Monatsnachweis")));
        // The count and total come from the server payload and default to 0 when missing.
        summary.addView(UiKit.body(activity, label() + " · " + data.optInt("count") + " Nachweis(e)"));
        UiKit.addField(summary, activity, "Gesamt", UiKit.minutes(data.optInt("total_minutes")));
        body.addView(summary); body.addView(UiKit.gap(activity, 10));
        JSONArray records = data.optJSONArray("records");
        // A missing or empty records array shows a single notice card below the summary and stops.
        if (records == null || records.length() == 0) {
            LinearLayout empty = UiKit.card(activity);
            empty.addView(UiKit.muted(activity, "Für diesen Monat sind keine Arbeitszeitnachweise gespeichert."));
            body.addView(empty); return;
        }
        for (int i = 0; i < records.length(); i++) {
            // Null entries in the records array are skipped without any placeholder.
            JSONObject record = records.optJSONObject(i); if (record == null) continue;
            LinearLayout card = UiKit.card(activity);
            card.addView(UiKit.h3(activity, UiKit.fmtDate(record.optString("service_date")) + " · " + record.optString("service", "Arbeitszeitnachweis")));
            card.addView(UiKit.body(activity, record.optString("start_time") + " – " + record.optString("end_time") + " Uhr"));
            UiKit.addField(card, activity, "Pause", record.optInt("break_minutes") + " Min.");
            UiKit.addField(card, activity, "Gesamt", UiKit.minutes(record.optInt("total_minutes")));
            // Each signature flag shows a check mark when set and "offen" otherwise.
            card.addView(UiKit.muted(activity, "Einsatzleitung " + (UiKit.bool(record, "el_signed") ? "✓" : "offen")
                    + " · Kunde " + (UiKit.bool(record, "customer_signed") ? "✓" : "offen")));
            body.addView(card); body.addView(UiKit.gap(activity, 8));
        }
    }
}
