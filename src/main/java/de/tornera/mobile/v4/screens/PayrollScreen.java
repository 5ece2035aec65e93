/*
 * Fetches payroll configuration and wage groups from accounting/payroll once, when the screen is
 * built. The response replaces the loading placeholder with either the error message or a settings
 * card followed by one card for each wage group.
 */
package de.tornera.mobile.v4.screens;

import android.view.View;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Payroll settings and wage group reference view. */
public final class PayrollScreen extends BaseScreen {

    @Override public String key() { return "payroll"; }

    @Override public View build(AppActivity activity) {
        page(activity, "DATEV / Lohn", "DATEV-/Lohnkonfiguration und zugeordnete Lohngruppen.");
        LinearLayout content = loading("DATEV- und Lohndaten werden geladen …");
        // The callback moves to the UI thread before replacing the placeholder.
        this.activity.api().get("accounting/payroll", (result) -> this.activity.runOnUiThread(() -> {
            if (!result.ok) {
                replace(content, UiKit.error(this.activity, result.message));
                return;
            }
            replace(content, content(result.data));
        }));
        return page;
    }

    private LinearLayout content(JSONObject data) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        JSONObject settings = data.optJSONObject("settings");
        // Missing settings become an empty object, so every field shows its default: empty text,
        // or Nein for the flags.
        if (settings == null) settings = new JSONObject();
        LinearLayout settingsCard = UiKit.accentCard(activity);
        settingsCard.addView(UiKit.h3(activity, "DATEV-/Lohnkonfiguration"));
        settingsCard.addView(UiKit.gap(activity, 7));
        UiKit.addField(settingsCard, activity, "System", system(settings.optString("payroll_system", "")));
        UiKit.addField(settingsCard, activity, "Beraternummer", settings.optString("adviser_number", ""));
        UiKit.addField(settingsCard, activity, "Mandantennummer", settings.optString("client_number", ""));
        UiKit.addField(settingsCard, activity, "Aktiv", settings.optBoolean("active", false) ? "Ja" : "Nein");
        UiKit.addField(settingsCard, activity, "System bestätigt", settings.optBoolean("system_confirmed", false) ? "Ja" : "Nein");
        UiKit.addField(settingsCard, activity, "Lohnfaktor exportieren", settings.optBoolean("include_wage_factor", false) ? "Ja" : "Nein");
        UiKit.addField(settingsCard, activity, "Zulagen exportieren", settings.optBoolean("export_allowances", false) ? "Ja" : "Nein");
        content.addView(settingsCard);

        content.addView(UiKit.gap(activity, 12));
        content.addView(UiKit.section(activity, "LOHNGRUPPEN"));
        content.addView(UiKit.gap(activity, 5));
        JSONArray wages = data.optJSONArray("wage_groups");
        // A missing or empty array produces a single placeholder card and returns early.
        if (wages == null || wages.length() == 0) {
            LinearLayout empty = UiKit.card(activity);
            empty.addView(UiKit.muted(activity, "Keine Lohngruppen vorhanden."));
            content.addView(empty);
            return content;
        }
        for (int index = 0; index < wages.length(); index++) {
            JSONObject wage = wages.optJSONObject(index);
            // Null entries are skipped without a card or gap.
            if (wage == null) continue;
            LinearLayout card = UiKit.card(activity);
            String code = wage.optString("code", "");
            String name = wage.optString("name", "Lohngruppe");
            // The code is prefixed only when it is non-empty; code "A1" gives "A1 · " before the
            // name, which defaults to Lohngruppe.
            card.addView(UiKit.h3(activity, (code.isEmpty() ? "" : code + " · ") + name));
            card.addView(UiKit.gap(activity, 6));
            UiKit.addField(card, activity, "DATEV LODAS", wage.optString("datev_lohnart", ""));
            UiKit.addField(card, activity, "DATEV Lohn & Gehalt", wage.optString("datev_lug_lohnart", ""));
            // The active flag chooses both the label and the style key.
            card.addView(UiKit.status(activity, wage.optBoolean("active", false) ? "Aktiv" : "Inaktiv",
                    wage.optBoolean("active", false) ? "active" : "inactive"));
            content.addView(card);
            content.addView(UiKit.gap(activity, 8));
        }
        return content;
    }

    /**
     * Matching ignores case, so "LUG" and "lohn_gehalt" both give Lohn & Gehalt; unknown values
     * are shown as they are and an empty value as a dash.
     */
    private String system(String value) {
        if ("lodas".equalsIgnoreCase(value)) return "DATEV LODAS";
        if ("lug".equalsIgnoreCase(value) || "lohn_gehalt".equalsIgnoreCase(value)) {
            return "DATEV Lohn & Gehalt";
        }
        return value.isEmpty() ? "—" : value;
    }
}
