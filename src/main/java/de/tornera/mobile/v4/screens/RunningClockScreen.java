/*
 * Lists the running clock-ins of all employees and lets an administrator correct the start time of
 * one. build requests "clock/running-all" and replaces the loading holder with an error or with
 * the list from render. Each card's button passes that entry's id and raw clock_in to edit. edit
 * posts the corrected start to "clock/live-start-update" and refreshes the router on success.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RunningClockScreen extends BaseScreen {
    @Override public String key() { return "running-clock"; }

    @Override public View build(AppActivity app) {
        page(app, "Laufende Stempelzeiten", "Aktive Stempelungen der Mitarbeiter verwalten.");
        LinearLayout holder = loading("Laufende Stempelzeiten werden geladen …");
        a.api().get("clock/running-all", result -> a.runOnUiThread(() -> {
            View content;
            if (result.ok) {
                content = render(result.data);
            } else {
                content = UiKit.error(a, result.message);
            }
            replace(holder, content);
        }));
        return page;
    }

    private View render(JSONObject data) {
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        JSONArray entries = data.optJSONArray("running");
        // Accepts the list under either "running" or "items".
        if (entries == null) entries = data.optJSONArray("items");
        // A missing or empty list shows a single placeholder card.
        if (entries == null || entries.length() == 0) {
            LinearLayout card = UiKit.card(a);
            card.addView(UiKit.muted(a, "Keine laufenden Stempelzeiten."));
            root.addView(card);
            return root;
        }

        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            LinearLayout card = UiKit.card(a);
            // The joined first and last name is used only when employee_name is absent. An empty
            // result falls back to "Mitarbeiter".
            String name = entry.optString("employee_name",
                    (entry.optString("first_name") + " " + entry.optString("last_name")).trim());
            card.addView(UiKit.h3(a, name.isEmpty() ? "Mitarbeiter" : name));
            card.addView(UiKit.gap(a, 4));
            card.addView(UiKit.body(a, "Seit " + UiKit.fmtDateTime(entry.optString("clock_in"))));
            UiKit.addField(card, a, "Einsatz", entry.optString("category_name"));
            UiKit.addField(card, a, "Ort", entry.optString("location"));
            Button edit = UiKit.secondary(a, "Beginn korrigieren");
            // The id comes from "id", then from "time_entry_id", and is 0 when both are missing.
            int id = entry.optInt("id", entry.optInt("time_entry_id", 0));
            String clockIn = entry.optString("clock_in");
            // The id and the raw clock_in string are captured per card for the edit dialog.
            edit.setOnClickListener(b -> edit(id, clockIn));
            card.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 44)));
            root.addView(card);
            root.addView(UiKit.gap(a, 8));
        }
        return root;
    }

    private void edit(int id, String clockIn) {
        // The input is prefilled with the unformatted clock_in string from the server.
        EditText input = UiKit.input(a, "Beginn · YYYY-MM-DDTHH:mm");
        input.setText(clockIn);
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("Stempelbeginn korrigieren")
                .setView(input)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Speichern", null)
                .create();
        // The listener is set in the show listener because the positive button exists only once
        // the dialog is shown. Replacing it keeps the dialog open when saving fails; it is
        // dismissed only on success.
        dialog.setOnShowListener(unused -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    JSONObject body = new JSONObject();
                    // The id is sent under both "time_entry_id" and "id". The trimmed text is sent
                    // unchanged, so the server result decides whether it is accepted.
                    put(body, "time_entry_id", id);
                    put(body, "id", id);
                    put(body, "clock_in", input.getText().toString().trim());
                    a.api().post("clock/live-start-update", body, result -> a.runOnUiThread(() -> {
                        // The same toast call shows the success text or the server's error
                        // message.
                        UiKit.toast(a, result.ok ? "Stempelbeginn gespeichert." : result.message);
                        if (result.ok) {
                            dialog.dismiss();
                            a.router().refresh();
                        }
                    }));
                }));
        dialog.show();
    }
}
