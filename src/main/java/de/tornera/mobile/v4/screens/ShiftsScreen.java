/*
 * Shows the user's shifts for one of three scopes, fetched from the server, below a tab row and a
 * card of links to related screens. The field scope is the shared state: renderTabs highlights its
 * tab, load sends it as the request parameter, and render and the title helpers choose their
 * wording by it. A tab click changes scope, redraws the tabs and reloads. build must create tabs
 * and content before renderTabs and load run, because both write into those containers.
 */
package de.tornera.mobile.v4.screens;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShiftsScreen extends BaseScreen {
    /**
     * Starts on the "assigned" scope, so the "Meine" tab is selected first. The value must match
     * one entry of the scopes array in renderTabs.
     */
    private String scope = "assigned";
    private LinearLayout tabs;
    private LinearLayout content;

    @Override public String key() { return "shifts"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Einsätze", "Meine Einsätze, offene Einsätze und alle für dich sichtbaren Termine.");

        tabs = UiKit.row(a);
        page.addView(tabs);
        page.addView(UiKit.gap(a, 10));
        renderTabs();
        addWorkArea();

        content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        page.addView(content);
        load();
        return page;
    }

    private void renderTabs() {
        tabs.removeAllViews();
        // labels and scopes are parallel arrays: index i pairs a tab caption with the scope value
        // sent to the server.
        String[] labels = {"Meine", "Offene", "Alle"};
        String[] scopes = {"assigned", "open", "all"};
        for (int i = 0; i < scopes.length; i++) {
            // Copied into a per-iteration local so each click listener captures its own tab's
            // scope.
            String tabScope = scopes[i];
            Button tab = tabScope.equals(scope) ? UiKit.primary(a, labels[i]) : UiKit.secondary(a, labels[i]);
            // Clicking the tab that is already active does nothing, so it causes no redundant
            // reload.
            tab.setOnClickListener(v -> { if (!scope.equals(tabScope)) { scope = tabScope; renderTabs(); load(); } });
            // Width 0 with weight 1 gives each of the three tabs an equal third of the row. Only
            // tabs after the first get a 6 dp left margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiKit.dp(a, 44), 1);
            if (i > 0) lp.leftMargin = UiKit.dp(a, 6);
            tabs.addView(tab, lp);
        }
    }

    private void addWorkArea() {
        LinearLayout card = UiKit.softCard(a);
        card.addView(UiKit.eyebrow(a, "EINSÄTZE · UNTERMENÜ"));
        card.addView(UiKit.gap(a, 7));
        // The time-record button exists only when the user has the "work_records" permission.
        if (a.state().can("work_records")) {
            Button records = UiKit.primary(a, "Arbeitszeitnachweis");
            records.setOnClickListener(v -> a.open("work-records"));
            card.addView(records, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 47)));
            card.addView(UiKit.gap(a, 7));
        }
        // Shown when the user has either of the two permissions.
        if (a.state().canAny("watchbook.notes", "incidents")) {
            Button watchbook = UiKit.secondary(a, "Wachbuch · Vorfallsberichte");
            watchbook.setOnClickListener(v -> a.open("watchbook"));
            card.addView(watchbook, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 46)));
        }
        page.addView(card);
        page.addView(UiKit.gap(a, 12));
    }

    private void load() {
        content.removeAllViews();
        LinearLayout loading = UiKit.card(a);
        loading.addView(UiKit.progress(a, "Einsätze werden geladen …"));
        content.addView(loading);
        // The response callback hops to the UI thread before touching views, then removes the
        // loading card. A reply for a scope that is no longer chosen is dropped.
        String asked = scope;
        a.api().get("shifts/list", jsonWith("scope", scope), res -> a.runOnUiThread(() -> {
            if (!asked.equals(scope)) return;
            content.removeAllViews();
            // On failure only the server message is shown; nothing is rendered from the data.
            if (!res.ok) { content.addView(UiKit.error(a, res.message)); return; }
            render(res.data);
        }));
    }

    private void render(JSONObject data) {
        JSONObject caps = data.optJSONObject("capabilities");
        if (!UiKit.bool(caps, "can_manage")) a.state().roleRank();
        if (UiKit.bool(caps, "can_create")) {
            Button create = UiKit.primary(a, "+ Neuen Einsatz anlegen");
            // Sets the shared selected shift id to 0 before opening the form.
            create.setOnClickListener(v -> { a.state().selectedShiftId = 0; a.open("shift-form"); });
            content.addView(create, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 49)));
            content.addView(UiKit.gap(a, 11));
        }
        // The list is looked up under "shifts", then under a key named after the current scope,
        // then under "items". The first array found wins; if none exists, count is 0 and the empty
        // card is shown.
        JSONArray shifts = data.optJSONArray("shifts");
        if (shifts == null) shifts = data.optJSONArray(scope);
        if (shifts == null) shifts = data.optJSONArray("items");
        int count = shifts == null ? 0 : shifts.length();
        content.addView(UiKit.section(a, sectionTitle()));
        content.addView(UiKit.gap(a, 3));
        // Only a count of exactly 1 gets the singular form. 0 and 2 or more get the plural.
        content.addView(UiKit.muted(a, count + (count == 1 ? " Einsatz" : " Einsätze")));
        content.addView(UiKit.gap(a, 8));
        if (count == 0) {
            LinearLayout empty = UiKit.card(a);
            empty.addView(UiKit.h3(a, emptyTitle()));
            empty.addView(UiKit.gap(a, 3));
            empty.addView(UiKit.muted(a, emptyText()));
            content.addView(empty);
            return;
        }
        for (int i = 0; i < count; i++) {
            // Entries that are not objects are skipped but still count toward the total shown
            // above.
            JSONObject shift = shifts.optJSONObject(i); if (shift == null) continue;
            int id = shift.optInt("id");
            LinearLayout card = UiKit.card(a);
            LinearLayout head = UiKit.row(a);
            LinearLayout left = new LinearLayout(a); left.setOrientation(LinearLayout.VERTICAL);
            String title = UiKit.first(shift, "title", "category_name");
            // Falls back to "Einsatz" when neither title field yields text.
            if (title.isEmpty()) title = "Einsatz";
            left.addView(UiKit.h3(a, title));
            String category = UiKit.value(shift, "category_name");
            // The category is a subtitle only when it is non-empty and differs from the title
            // ignoring case, e.g. title "Objektschutz" with category "objektschutz" shows one
            // line.
            if (!category.isEmpty() && !category.equalsIgnoreCase(title)) { left.addView(UiKit.gap(a, 2)); left.addView(UiKit.muted(a, category)); }
            head.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            String appStatus = UiKit.value(shift, "application_status");
            // Badge precedence: a pending application first, then assigned, and otherwise "Offen"
            // only in the open or all scope. In the assigned scope an entry with neither gets no
            // badge.
            if ("pending".equalsIgnoreCase(appStatus)) head.addView(UiKit.status(a, "Bewerbung offen", "pending"));
            else if (UiKit.bool(shift, "assigned", false) || "assigned".equalsIgnoreCase(appStatus)) head.addView(UiKit.status(a, "Eingeteilt", "active"));
            else if ("open".equals(scope) || "all".equals(scope)) head.addView(UiKit.status(a, "Offen", "open"));
            card.addView(head);
            card.addView(UiKit.gap(a, 9));
            card.addView(UiKit.strong(a, UiKit.dateRange(UiKit.value(shift, "starts_at"), UiKit.value(shift, "ends_at"))));
            String location = UiKit.value(shift, "location");
            if (!location.isEmpty()) { card.addView(UiKit.gap(a, 5)); card.addView(UiKit.body(a, "⌖  " + location)); }
            card.addView(UiKit.gap(a, 10));
            TextView open = UiKit.text(a, "Details öffnen  ›", 14, UiKit.BLUE, true); open.setGravity(Gravity.END); card.addView(open);
            // optInt yields 0 for a missing id, so such cards are not clickable.
            if (id > 0) card.setOnClickListener(v -> a.openShift(id));
            content.addView(card);
            // The gap goes only between cards, not after the last one.
            if (i < count - 1) content.addView(UiKit.gap(a, 9));
        }
    }

    /**
     * Any scope other than "open" or "all" gets the "MEINE" wording; emptyTitle and emptyText
     * follow the same rule.
     */
    private String sectionTitle() { return "open".equals(scope) ? "OFFENE EINSÄTZE" : "all".equals(scope) ? "ALLE EINSÄTZE" : "MEINE EINSÄTZE"; }

    private String emptyTitle() { return "open".equals(scope) ? "Keine offenen Einsätze" : "all".equals(scope) ? "Keine Einsätze gefunden" : "Keine eigenen Einsätze"; }

    private String emptyText() {
        if ("open".equals(scope)) return "Zurzeit sind keine passenden offenen Einsätze zur Bewerbung vorhanden.";
        if ("all".equals(scope)) return "Im ausgewählten Zeitraum sind keine für dich sichtbaren Einsätze vorhanden.";
        return "Sobald du eingeteilt bist, erscheinen deine Einsätze hier.";
    }
}
