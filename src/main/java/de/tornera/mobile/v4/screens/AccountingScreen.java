/*
 * Builds the accounting hub: one tappable card for each area the user holds a permission for, and
 * each card opens that area's screen key. Cards appear in a fixed order and only for granted
 * permissions, so a user with none of them sees only the page header.
 */
package de.tornera.mobile.v4.screens;

import android.view.View;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

public final class AccountingScreen extends BaseScreen {
    @Override public String key() { return "accounting"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Buchhaltung", "Buchhaltungsfunktionen entsprechend der einzeln vergebenen Berechtigungen.");
        // The ↳ entries are checked independently, so they can appear even when the plain
        // timesheet permission is missing.
        if (this.activity.state().can("timesheet")) add("Stundenzettel", "Eigene Stunden; fremde Stundenzettel nur mit Recht „Alle Stundenzettel einsehen“.", "timesheet");
        if (this.activity.state().can("timesheet.manual")) add("↳ Arbeitszeit nachbuchen", "Fehlende Arbeitszeit mit Begründung nachtragen.", "manual-time");
        if (this.activity.state().can("timesheet.reports")) add("↳ Auswertungen", "Monatliche Arbeitszeitauswertungen nach Objekt.", "reports");
        if (this.activity.state().can("timesheet.captured")) add("↳ Erfasste Arbeitszeiten", "Gestempelte Zeiten prüfen; Manager+ bestätigen vor Übernahme.", "captured-times");
        if (this.activity.state().can("company.customers_invoices")) add("Kunden & Rechnungen", "Kundenstamm und Rechnungen der Firma.", "customers-invoices");
        if (this.activity.state().can("accounting.payroll")) add("DATEV / Lohn", "DATEV-Konfiguration und Lohngruppen.", "payroll");
        if (this.activity.state().can("company.integrations")) add("Schnittstellen", "Status der angebundenen Buchhaltungssysteme.", "integrations");
        return page;
    }

    /**
     * Appends a card with title and description that opens target when tapped, followed by a
     * spacer before the next card.
     */
    private void add(String title, String description, String target) {
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, title));
        card.addView(UiKit.gap(activity, 4));
        card.addView(UiKit.body(activity, description));
        card.setOnClickListener(v -> activity.open(target));
        page.addView(card);
        page.addView(UiKit.gap(activity, 9));
    }
}
