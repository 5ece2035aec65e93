/*
 * Loads the accounting integrations from the server and shows one status card per entry in place
 * of the loading placeholder. A failed request shows the server message instead of the list, and
 * an empty or missing list shows a single note. Each card lists account details, the last test
 * time and a translated test result, and ends with an active or inactive status.
 */
package de.tornera.mobile.v4.screens;

import android.view.View;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IntegrationsScreen extends BaseScreen {

    @Override
    public String key() { return "integrations"; }

    @Override
    public View build(final AppActivity activity) {
        page(activity, "Schnittstellen", "Status der Buchhaltungsschnittstellen. Zugangsschlüssel bleiben ausschließlich serverseitig gespeichert.");
        final LinearLayout holder = loading("Schnittstellen werden geladen …");
        a.api().get("accounting/integrations", response -> a.runOnUiThread(() -> {
            // On failure, the placeholder is replaced with an error view and the method stops;
            // content is built only from a successful payload.
            if (!response.ok) { replace(holder, UiKit.error(a, response.message)); return; }
            replace(holder, content(response.data));
        }));
        return page;
    }

    private LinearLayout content(JSONObject data) {
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        JSONArray integrations = data.optJSONArray("integrations");
        if (integrations == null || integrations.length() == 0) {
            LinearLayout card = UiKit.card(a);
            card.addView(UiKit.muted(a, "Keine Buchhaltungsschnittstellen verfügbar."));
            content.addView(card); return content;
        }
        for (int index = 0; index < integrations.length(); index++) {
            JSONObject item = integrations.optJSONObject(index); if (item == null) continue;
            LinearLayout card = UiKit.card(a);
            // The heading uses label, then provider when label is absent, and finally the fixed
            // text Schnittstelle.
            card.addView(UiKit.h3(a, item.optString("label", item.optString("provider", "Schnittstelle"))));
            card.addView(UiKit.gap(a, 7));
            UiKit.addField(card, a, "Konto", item.optString("account_label", ""));
            UiKit.addField(card, a, "Externe ID", item.optString("external_account_id", ""));
            UiKit.addField(card, a, "Letzter Test", UiKit.dateTime(item.optString("last_tested_at", "")));
            UiKit.addField(card, a, "Testergebnis", testStatus(item.optString("last_test_status", "")));
            UiKit.addField(card, a, "Hinweis", item.optString("last_error", ""));
            // active defaults to false, so an entry without the flag is shown as Inaktiv.
            card.addView(UiKit.status(a, item.optBoolean("active", false) ? "Aktiv" : "Inaktiv", item.optBoolean("active", false) ? "active" : "inactive"));
            content.addView(card); content.addView(UiKit.gap(a, 8));
        }
        return content;
    }

    /**
     * Maps known values case-insensitively: ok or success become Erfolgreich, error or failed
     * become Fehler, and empty or never become Noch nicht getestet. Any other value is shown
     * unchanged.
     */
    private String testStatus(String value) {
        if ("ok".equalsIgnoreCase(value) || "success".equalsIgnoreCase(value)) return "Erfolgreich";
        if ("error".equalsIgnoreCase(value) || "failed".equalsIgnoreCase(value)) return "Fehler";
        if (value == null || value.isEmpty() || "never".equalsIgnoreCase(value)) return "Noch nicht getestet";
        return value;
    }
}
