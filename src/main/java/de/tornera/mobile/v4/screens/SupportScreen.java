/*
 * Lists the user's help requests and lets them send a new one through a dialog. build adds the
 * create button and a loading placeholder, then requests "support/list". On the UI thread the
 * reply swaps the placeholder for either the rendered list or an error. create shows the dialog,
 * checks both fields and posts "support/create". On success it closes the dialog and asks the
 * router to refresh.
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

public final class SupportScreen extends BaseScreen {
    @Override public String key() { return "support"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Hilfe", "Hilfeanfragen an Musterdienst.");
        Button create = UiKit.primary(a, "Neue Hilfeanfrage");
        create.setOnClickListener(v -> create());
        page.addView(create, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 48)));
        page.addView(UiKit.gap(a, 10));

        LinearLayout host = loading("Hilfeanfragen werden geladen …");
        a.api().get("support/list", res -> a.runOnUiThread(() -> replace(host, res.ok ? render(res.data) : UiKit.error(a, res.message))));
        return page;
    }

    private View render(JSONObject data) {
        LinearLayout root = new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL);
        // The array is looked up under "requests", then "tickets", then "items".
        JSONArray requests = data.optJSONArray("requests"); if (requests == null) requests = data.optJSONArray("tickets"); if (requests == null) requests = data.optJSONArray("items");
        // A missing or empty list becomes a single card with a notice instead of an empty
        // container.
        if (requests == null || requests.length() == 0) { LinearLayout card = UiKit.card(a); card.addView(UiKit.muted(a, "Keine Hilfeanfragen.")); root.addView(card); return root; }
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i); if (request == null) continue;
            LinearLayout card = UiKit.card(a);
            LinearLayout head = UiKit.row(a);
            // When the subject key is absent, a title is built from the id, e.g. "Hilfeanfrage
            // #12". A missing id shows as 0.
            head.addView(UiKit.h3(a, request.optString("subject", "Hilfeanfrage #" + request.optInt("id"))), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A missing status defaults to "open". The raw value is also passed to UiKit.status as
            // its style key.
            String state = request.optString("status", "open");
            head.addView(UiKit.status(a, statusLabel(state), state));
            card.addView(head);
            card.addView(UiKit.gap(a, 5));
            // The formatted timestamp is appended only when updated_at is non-empty. Otherwise the
            // line is just the id.
            card.addView(UiKit.muted(a, "#" + request.optInt("id") + (request.optString("updated_at").isEmpty() ? "" : " · " + UiKit.fmtDateTime(request.optString("updated_at")))));
            UiKit.addField(card, a, "Nachricht", request.optString("message"));
            root.addView(card); root.addView(UiKit.gap(a, 8));
        }
        return root;
    }

    private void create() {
        LinearLayout form = new LinearLayout(a); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(UiKit.dp(a, 20), 0, UiKit.dp(a, 20), 0);
        EditText subject = UiKit.input(a, "Betreff");
        EditText message = UiKit.multi(a, "Nachricht", 5);
        form.addView(subject, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50)));
        form.addView(UiKit.gap(a, 8));
        form.addView(message);
        AlertDialog dlg = new AlertDialog.Builder(a).setTitle("Hilfeanfrage").setView(form).setNegativeButton("Abbrechen", null).setPositiveButton("Senden", null).create();
        // The positive button gets a new listener after the dialog is shown, because getButton
        // returns null before that. This replaces the default auto-dismiss, so failed validation
        // leaves the dialog open.
        dlg.setOnShowListener(shown -> dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The subject is checked first, so only one field error appears per click.
            if (subject.getText().toString().trim().isEmpty()) { subject.setError("Betreff fehlt."); return; }
            if (message.getText().toString().trim().isEmpty()) { message.setError("Nachricht fehlt."); return; }
            JSONObject body = new JSONObject(); put(body, "subject", subject.getText().toString().trim()); put(body, "message", message.getText().toString().trim());
            // The button is off while the request runs. The dialog closes and the screen refreshes
            // only on success. On failure the input stays for a retry.
            v.setEnabled(false);
            a.api().post("support/create", body, res -> a.runOnUiThread(() -> { UiKit.toast(a, res.ok ? "Hilfeanfrage gesendet." : res.message); if (res.ok) { dlg.dismiss(); a.router().refresh(); } else v.setEnabled(true); }));
        }));
        dlg.show();
    }

    /**
     * Any status other than "answered" or "closed", including unknown values, is labelled "Offen".
     */
    private String statusLabel(String status) { return "answered".equals(status) ? "Beantwortet" : "closed".equals(status) ? "Geschlossen" : "Offen"; }
}
