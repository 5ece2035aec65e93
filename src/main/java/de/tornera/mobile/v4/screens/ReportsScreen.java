/*
 * Shows confirmed working times for one object (category) and one month. month holds the displayed
 * month. The arrow buttons shift it, update the label and reload. build assembles the controls and
 * the body container, then loadOptions fetches the categories and fills the spinner in array
 * order, so a spinner position indexes straight into categories. It then triggers the first
 * loadReport. loadReport sends the month key and the category id, and render fills body with a
 * summary card and one card per entry.
 */
package de.tornera.mobile.v4.screens;

import android.view.Gravity;
import android.view.View;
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

public final class ReportsScreen extends BaseScreen {
    /**
     * Shared month state, mutated by the arrow buttons and read by label and monthKey.
     */
    private final Calendar month = Calendar.getInstance();
    private TextView monthLabel;
    private Spinner category;
    private LinearLayout body;
    /**
     * Starts empty, so loadReport does nothing until the options have arrived.
     */
    private JSONArray categories = new JSONArray();

    @Override public String key() { return "reports"; }

    @Override public View build(AppActivity app) {
        page(app, "Auswertungen", "Unter Stundenzettel: bestätigte Arbeitszeiten monatlich nach Objekt auswerten.");
        // Pins the day to 1, so every month step lands on the first of a month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout nav = UiKit.row(a);
        Button previous = UiKit.secondary(a, "‹");
        Button next = UiKit.secondary(a, "›");
        monthLabel = UiKit.h3(a, label());
        // Changing the spinner alone does not reload; only the load button or an arrow does.
        previous.setOnClickListener(b -> { month.add(Calendar.MONTH, -1); monthLabel.setText(label()); loadReport(); });
        next.setOnClickListener(b -> { month.add(Calendar.MONTH, 1); monthLabel.setText(label()); loadReport(); });
        nav.addView(previous, new LinearLayout.LayoutParams(UiKit.dp(a, 50), UiKit.dp(a, 46)));
        nav.addView(monthLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        monthLabel.setGravity(Gravity.CENTER);
        nav.addView(next, new LinearLayout.LayoutParams(UiKit.dp(a, 50), UiKit.dp(a, 46)));
        page.addView(nav);
        page.addView(UiKit.gap(a, 8));
        category = new Spinner(a);
        page.addView(category);
        page.addView(UiKit.gap(a, 8));
        Button loadButton = UiKit.secondary(a, "Auswertung laden");
        loadButton.setOnClickListener(b -> loadReport());
        page.addView(loadButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(a, 44)));
        page.addView(UiKit.gap(a, 10));
        body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        page.addView(body);
        loadOptions();
        return page;
    }

    private String label() {
        // Formats the month as the German month name followed by the year, for the header.
        return new SimpleDateFormat("MMMM yyyy", Locale.GERMANY).format(month.getTime());
    }

    private String monthKey() {
        // Gives the yyyy-MM value that is sent as the "month" query parameter.
        return new SimpleDateFormat("yyyy-MM", Locale.GERMANY).format(month.getTime());
    }

    private void loadOptions() {
        body.removeAllViews();
        body.addView(UiKit.progress(a, "Objekte werden geladen …"));
        a.api().get("timesheet/report-options", result -> a.runOnUiThread(() -> {
            body.removeAllViews();
            if (!result.ok) {
                body.addView(UiKit.error(a, result.message));
                return;
            }
            // Replaces the previous list; a missing array becomes empty, which keeps loadReport's
            // guard working.
            categories = result.data.optJSONArray("categories");
            if (categories == null) categories = new JSONArray();
            String[] names = new String[categories.length()];
            for (int i = 0; i < names.length; i++) {
                JSONObject item = categories.optJSONObject(i);
                // Items that are not objects, or have no name, show as "Objekt" so the positions
                // stay aligned with categories.
                names[i] = item == null ? "Objekt" : item.optString("name", "Objekt");
            }
            category.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, names));
            // Loads the report for the spinner's default first position as soon as options exist.
            if (names.length > 0) loadReport();
            else body.addView(UiKit.muted(a, "Keine aktiven Objekte vorhanden."));
        }));
    }

    private void loadReport() {
        // Skips the request when there are no options or no selection.
        if (categories.length() == 0 || category.getSelectedItemPosition() < 0) return;
        JSONObject selected = categories.optJSONObject(category.getSelectedItemPosition());
        if (selected == null) return;
        body.removeAllViews();
        body.addView(UiKit.progress(a, "Auswertung wird geladen …"));
        JSONObject query = new JSONObject();
        put(query, "month", monthKey());
        // A category without an id is sent as 0.
        put(query, "category_id", selected.optInt("id", 0));
        a.api().get("timesheet/object-month", query, result -> a.runOnUiThread(() -> {
            body.removeAllViews();
            if (!result.ok) {
                body.addView(UiKit.error(a, result.message));
                return;
            }
            render(result.data);
        }));
    }

    private void render(JSONObject data) {
        JSONObject details = data.optJSONObject("category");
        LinearLayout summary = UiKit.card(a);
        summary.addView(UiKit.h3(a, details == null ? "Objektauswertung" : details.optString("name", "Objektauswertung")));
        JSONObject totals = data.optJSONObject("totals");
        // Missing totals show as 0 minutes.
        UiKit.addField(summary, a, "Netto gesamt", UiKit.minutes(totals == null ? 0 : totals.optInt("net_minutes")));
        body.addView(summary);
        body.addView(UiKit.gap(a, 10));
        JSONArray entries = data.optJSONArray("entries");
        if (entries == null || entries.length() == 0) {
            LinearLayout empty = UiKit.card(a);
            empty.addView(UiKit.muted(a, "Keine Arbeitszeiten für dieses Objekt im gewählten Monat."));
            body.addView(empty);
            return;
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            LinearLayout card = UiKit.card(a);
            // The trim avoids a stray space when the first or last name is missing.
            card.addView(UiKit.h3(a, (entry.optString("first_name") + " " + entry.optString("last_name")).trim()));
            card.addView(UiKit.body(a, UiKit.fmtDateTime(entry.optString("clock_in")) + " – " + UiKit.fmtTime(entry.optString("clock_out"))));
            UiKit.addField(card, a, "Netto", UiKit.minutes(entry.optInt("net_minutes")));
            String confirmed = UiKit.value(entry, "confirmed_at");
            // An empty confirmed_at is shown as an open approval.
            card.addView(UiKit.muted(a, confirmed.isEmpty() ? "Freigabe offen" : "Bestätigt"));
            body.addView(card);
            body.addView(UiKit.gap(a, 8));
        }
    }
}
