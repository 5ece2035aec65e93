/*
 * Shows customers and invoices from a single GET request. build() returns the page at once with a
 * loading placeholder. When the response arrives on runOnUiThread, the placeholder is replaced by
 * an error view or by the list from content(). content() renders two headed sections, each holding
 * one card per JSON object or a single muted empty-state card.
 */
package de.tornera.mobile.v4.screens;

import android.view.View;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CustomersInvoicesScreen extends BaseScreen {
    @Override
    public String key() {
        return "customers-invoices";
    }

    @Override
    public View build(AppActivity host) {
        page(host, "Kunden & Rechnungen", "Kundenstamm und vorhandene Rechnungen der Firma.");
        // The placeholder reference is kept so the callback can swap it out with replace() once
        // the request finishes.
        LinearLayout loading = loading("Kunden und Rechnungen werden geladen …");

        a.api().get("accounting/customers-invoices", response -> a.runOnUiThread(() -> {
            if (!response.ok) {
                replace(loading, UiKit.error(a, response.message));
                return;
            }
            replace(loading, content(response.data));
        }));

        return page;
    }

    private LinearLayout content(JSONObject data) {
        LinearLayout layout = new LinearLayout(a);
        layout.setOrientation(LinearLayout.VERTICAL);

        JSONArray customers = data.optJSONArray("customers");
        JSONArray invoices = data.optJSONArray("invoices");

        layout.addView(UiKit.section(a, "KUNDEN"));
        layout.addView(UiKit.gap(a, 5));
        // A missing array and an empty array both show the empty card. Null entries in a non-empty
        // array are skipped, so an array of only nulls leaves the heading with no cards under it.
        if (customers == null || customers.length() == 0) {
            layout.addView(empty("Keine Kunden vorhanden."));
        } else {
            for (int i = 0; i < customers.length(); i++) {
                JSONObject customer = customers.optJSONObject(i);
                if (customer == null) {
                    continue;
                }
                LinearLayout card = UiKit.card(a);
                String number = customer.optString("customer_number", "");
                String name = customer.optString("name", "Kunde");
                // The number prefix appears only when present: "K-7" and "Kunde A" give "K-7 ·
                // Kunde A", and with no number the heading is just "Kunde A".
                card.addView(UiKit.h3(a, (number.isEmpty() ? "" : number + " · ") + name));
                card.addView(UiKit.gap(a, 6));
                UiKit.addField(card, a, "Kontakt", customer.optString("contact_name", ""));
                UiKit.addField(card, a, "E-Mail", customer.optString("email", ""));
                UiKit.addField(card, a, "Ort", customer.optString("city", ""));
                // active is read twice, once for the label and once for the style key; a missing
                // flag counts as inactive in both.
                card.addView(UiKit.status(a, customer.optBoolean("active", false) ? "Aktiv" : "Inaktiv", customer.optBoolean("active", false) ? "active" : "inactive"));
                layout.addView(card);
                layout.addView(UiKit.gap(a, 8));
            }
        }

        layout.addView(UiKit.gap(a, 6));
        layout.addView(UiKit.section(a, "RECHNUNGEN"));
        layout.addView(UiKit.gap(a, 5));
        if (invoices == null || invoices.length() == 0) {
            layout.addView(empty("Keine Rechnungen vorhanden."));
        } else {
            for (int i = 0; i < invoices.length(); i++) {
                JSONObject invoice = invoices.optJSONObject(i);
                if (invoice == null) {
                    continue;
                }
                LinearLayout card = UiKit.card(a);
                String invoiceNumber = invoice.optString("invoice_number", "");
                card.addView(UiKit.h3(a, invoiceNumber.isEmpty() ? "Rechnung" : invoiceNumber));
                card.addView(UiKit.gap(a, 6));
                UiKit.addField(card, a, "Kunde", invoice.optString("customer_name", ""));
                UiKit.addField(card, a, "Rechnungsdatum", UiKit.fmtDate(invoice.optString("issue_date", "")));
                UiKit.addField(card, a, "Fällig", UiKit.fmtDate(invoice.optString("due_date", "")));
                // Amounts arrive in cents. Dividing by 100.0 and formatting with the German locale
                // gives a comma decimal, e.g. 123456 cents becomes "1234,56 €".
                UiKit.addField(card, a, "Brutto", String.format(Locale.GERMANY, "%.2f €", invoice.optLong("gross_cents", 0L) / 100.0));
                UiKit.addField(card, a, "Positionen", String.valueOf(invoice.optInt("item_count", 0)));
                UiKit.addField(card, a, "Status", invoice.optString("status", ""));
                layout.addView(card);
                layout.addView(UiKit.gap(a, 8));
            }
        }

        return layout;
    }

    /**
     * Builds the muted empty-state card used when a section has nothing to list.
     */
    private LinearLayout empty(String text) {
        LinearLayout card = UiKit.card(a);
        card.addView(UiKit.muted(a, text));
        return card;
    }
}
