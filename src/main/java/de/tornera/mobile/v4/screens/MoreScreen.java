/*
 * Builds the "Mehr" page as one vertical list: an identity card with avatar, name and role label
 * comes first, then grouped link cards, then buttons for all functions, update check and logout.
 * Each link card is added only when its permission check on the activity state passes, and the
 * section helper and card helper both append straight to the shared page, so the order of calls in
 * build is the on-screen order. A tap on a card hands its route string to the activity to open.
 * The session, where present, supplies the company code and access passed to the avatar.
 */
package de.tornera.mobile.v4.screens;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.AvatarView;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.CompanyWorkspaceActivity;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONObject;

/**
 * The "Mehr" hub — a grouped catalogue of further destinations, gated by the
 * user's role and permissions.
 */
public final class MoreScreen extends BaseScreen {

    @Override
    public String key() { return "more"; }

    @Override
    public View build(final AppActivity host) {
        // Runs first because every later step appends to page in order.
        page(host, "Mehr", "Weitere Dienstwerk-Bereiche entsprechend deiner Rolle und Berechtigungen.");
        JSONObject user = activity.state().user();
        SessionStore.Session session = activity.session().load();
        // Without a stored session the company code comes from the app state and access falls back
        // to an empty string.
        String companyCode = session == null ? activity.state().companyCode() : session.company;
        String companyAccess = session == null ? "" : session.access;
        String profileName = fullName(user);

        LinearLayout identity = UiKit.accentCard(activity);
        LinearLayout identityRow = UiKit.row(activity);
        // The avatar is a fixed 58 by 58 dp square; a user without an "id" field passes 0.
        identityRow.addView(AvatarView.create(activity, profileName, companyCode, companyAccess, user.optInt("id")), new LinearLayout.LayoutParams(UiKit.dp(activity, 58), UiKit.dp(activity, 58)));
        LinearLayout identityText = new LinearLayout(activity);
        identityText.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the name column take the row width left over beside the
        // avatar.
        LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        identityParams.leftMargin = UiKit.dp(activity, 12);
        identityText.addView(UiKit.h3(activity, profileName));
        identityText.addView(UiKit.gap(activity, 3));
        identityText.addView(UiKit.muted(activity, roleLabel(activity.state().role())));
        identityRow.addView(identityText, identityParams);
        identity.addView(identityRow);
        page.addView(identity);
        page.addView(UiKit.gap(activity, 14));

        // The overview entry and its header appear together only when the dashboard permission
        // passes.
        if (activity.state().can("dashboard")) {
            section("ÜBERSICHT");
            add("Übersicht", "Startseite und aktueller Arbeitstag.", "home");
        }

        Button allFunctionsButton = UiKit.secondary(activity, "Alle Funktionen");
        // Opens a separate activity instead of routing through the screen host.
        allFunctionsButton.setOnClickListener(view -> activity.startActivity(new Intent(activity, CompanyWorkspaceActivity.class)));
        page.addView(allFunctionsButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        page.addView(UiKit.gap(activity, 10));

        // This header is added unconditionally, so it shows even when none of the entries below it
        // pass their checks; the same holds for BUCHHALTUNG, MITARBEITER, FIRMA and SUPPORT.
        section("EINSÄTZE");
        if (activity.state().can("handovers")) add("Übergabeprotokolle", "Schicht, Objekt, Material und Geräte – auch als Offlineentwurf.", "handovers");
        if (activity.state().can("shifts")) add("Einsätze", "Meine und sichtbare Einsätze.", "shifts");
        if (activity.state().can("work_records")) add("Arbeitszeitnachweis", "Kalendergebundener Nachweis mit EL- und Kundenunterschrift.", "work-records");
        // The arrow prefix marks an entry as belonging under the entry before it, here the work
        // record entry, though each is gated by its own permission.
        if (activity.state().can("work_records.object_month")) add("↳ Objekt-Monatsnachweis", "Monatsübersicht der Arbeitszeitnachweise je Objekt.", "object-month");
        if (activity.state().can("watchbook.notes")) add("Wachbuch", "Einsatznotizen und Wachbuchführung.", "watchbook");
        if (activity.state().can("incidents")) add("↳ Vorfallsberichte", "Vorfallsberichte im Wachbuch erfassen und verwalten.", "incidents");

        // The header is shown when at least one of the three permissions below passes, so it never
        // stands alone.
        if (activity.state().canAny("calendar", "shift.swap", "absence")) section("KALENDER ÖFFNEN");
        if (activity.state().can("calendar")) add("Kalender öffnen", "Monatsansicht aller sichtbaren Einsätze und Termine.", "calendar");
        if (activity.state().can("shift.swap")) add("Schichttausch", "Schichten anbieten, tauschen und freigeben.", "shift-swap");
        if (activity.state().can("absence")) add("Abwesenheitsantrag", "Urlaub, frei oder Krankheit beantragen.", "absences");

        section("BUCHHALTUNG");
        if (activity.state().can("timesheet")) add("Stundenzettel", "Eigene Stunden; alle Stundenzettel nur mit entsprechendem Recht.", "timesheet");
        // Unlike the other entries, this one depends on the state yielding a query for the user's
        // own time account rather than on a permission key.
        if (activity.state().ownTimeAccountQuery() != null) add("Mein Stundenkonto", "Geschütztes Guthaben und Verlauf; vorbereiteter Lesestand auch offline.", "own-time-account");
        if (activity.state().can("timesheet.manual")) add("↳ Arbeitszeit nachbuchen", "Fehlende Arbeitszeit mit Begründung nachtragen.", "manual-time");
        if (activity.state().can("timesheet.reports")) add("↳ Auswertungen", "Monatliche Arbeitszeitauswertungen nach Objekt.", "reports");
        if (activity.state().can("timesheet.captured")) add("↳ Erfasste Arbeitszeiten", "Gestempelte Zeiten prüfen; Manager bestätigen vor Übernahme.", "captured-times");
        if (activity.state().can("company.customers_invoices")) add("Kunden & Rechnungen", "Kundenstamm und Rechnungen der Firma.", "customers-invoices");
        if (activity.state().can("accounting.payroll")) add("DATEV / Lohn", "DATEV-Konfiguration und Lohngruppen.", "payroll");
        if (activity.state().can("company.integrations")) add("Schnittstellen", "Status der angebundenen Buchhaltungssysteme.", "integrations");

        // Header and entry share one check, so the whole section disappears without the
        // permission.
        if (activity.state().can("availability")) { section("PLANUNG"); add("Verfügbarkeiten und Wünsche", "Eigene Zeiträume für die Dienstplanung mitteilen.", "availability"); }
        if (activity.state().can("tasks")) { section("ORGANISATION"); add("Aufgaben und Fristen", "Zuständigkeit, Fortschritt und Personalchecklisten.", "tasks"); }

        section("MITARBEITER");
        if (activity.state().can("company.employees")) add("Mitarbeiter", "Mitarbeiterübersicht und Stammdaten.", "employees");
        if (activity.state().can("company.permissions")) add("Berechtigungen", "Menü- und Untermenüpunkte einzeln freigeben.", "permissions");

        if (activity.state().can("instructions")) { section("DIENSTANWEISUNGEN"); add("Dienstanweisungen", "Aktuelle Dienstanweisungen lesen und unterschreiben.", "service-instructions"); }
        // Both material entries are always shown, with no permission check.
        section("MATERIAL");
        add("Material übernehmen", "Offene Materialübergaben prüfen und unterschreiben.", "material-signatures");
        add("Meine Materialbelege", "Dauerhafte unterschriebene Übergabebelege abrufen.", "material-receipts");

        section("FIRMA");
        if (activity.state().can("company.categories")) add("Objekte", "Objektverwaltung der Firma.", "company-objects");
        if (activity.state().can("company.breaks")) add("Pausenregeln", "Automatische Pausenregeln der Firma.", "company-breaks");
        if (activity.state().can("company.allowances")) add("Zulagen", "Zulagen und Zuschlagsregeln.", "company-allowances");
        if (activity.state().can("company.qr_nfc")) add("QR & NFC", "QR-/NFC-Punkte für die Zeiterfassung.", "company-qr-nfc");
        if (activity.state().can("company.email")) add("E-Mail", "E-Mail-Konfiguration der Firma.", "company-email");
        if (activity.state().can("company.privacy")) add("Datenschutz", "Datenschutz- und Aufbewahrungseinstellungen.", "company-privacy");
        if (activity.state().can("company.audit")) add("Änderungsprotokolle", "Revisions- und Änderungsprotokolle.", "company-audit");
        if (activity.state().can("company.contract")) add("Vertrag & Abrechnung", "Vertrags- und Abrechnungsbereich.", "company-contract");
        if (activity.state().can("company.photo_templates")) add("Fotovorlagen", "Vorlagen der Einsatzdokumentation.", "company-photo-templates");

        section("SUPPORT");
        if (activity.state().can("support")) add("Support", "Support-Anfragen an Dienstwerk.", "support");
        // Every entry in the personal section is shown regardless of role or permissions.
        section("PERSÖNLICH");
        add("Profil", "Eigene Daten und freigegebene Personalakte.", "profile");
        add("Postfach", "Persönliche Dokumente wie Abrechnungen und Bescheinigungen.", "mailbox");
        add("Nachrichten", "Private Gespräche und neue Nachrichten.", "messages");
        add("Handbuch", "Kurzanleitung bzw. Leitungshandbuch öffnen.", "handbooks");

        Button updateButton = UiKit.secondary(activity, "Nach Updates suchen");
        updateButton.setOnClickListener(view -> activity.checkUpdates());
        // Full width at a fixed 48 dp height, matching the other action buttons on this page.
        page.addView(updateButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        page.addView(UiKit.gap(activity, 10));
        TextView version = UiKit.muted(activity, "Dienstwerk Firmen-App · Version 4.3.29 · Code 116");
        page.addView(version);
        page.addView(UiKit.gap(activity, 12));
        // Logout is placed last, below the version text, using the danger button style.
        Button logout = UiKit.danger(activity, "Abmelden");
        logout.setOnClickListener(view -> activity.logout());
        page.addView(logout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        return page;
    }

    /**
     * Appends a small bold muted header with extra letter spacing and 7 dp above, 3 dp below,
     * directly to page, so it must be called before the entries of its group.
     */
    private void section(String label) { TextView header = UiKit.text(activity, label, 10, UiKit.MUTED, true); header.setLetterSpacing(0.09f); header.setPadding(0, UiKit.dp(activity, 7), 0, UiKit.dp(activity, 3)); page.addView(header); }

    private void add(String title, String subtitle, final String route) {
        // The tag is "more-" plus the route, so the route "tasks" gives the tag "more-tasks"; the
        // card gets a white rounded background with a 1 dp border and no elevation, and at least
        // 44 dp of height.
        LinearLayout card = UiKit.card(activity); card.setTag("more-" + route); card.setPadding(UiKit.dp(activity, 9), UiKit.dp(activity, 7), UiKit.dp(activity, 8), UiKit.dp(activity, 7)); card.setMinimumHeight(UiKit.dp(activity, 44)); card.setBackground(UiKit.rounded(Color.WHITE, UiKit.dp(activity, 10), UiKit.BORDER, UiKit.dp(activity, 1))); card.setElevation(0f);
        LinearLayout row = UiKit.row(activity);
        LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(UiKit.text(activity, title, 11, UiKit.INK, true));
        // A null or whitespace-only subtitle is skipped together with its 1 dp gap, leaving a
        // title-only card.
        if (subtitle != null && !subtitle.trim().isEmpty()) { labels.addView(UiKit.gap(activity, 1)); labels.addView(UiKit.text(activity, subtitle, 9, UiKit.MUTED, false)); }
        // The label column takes the remaining width with weight 1, which pushes the chevron to
        // the right edge.
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); row.addView(UiKit.text(activity, "›", 14, UiKit.BLUE, true)); card.addView(row);
        // The route captured here is what the activity receives on tap; each card is followed by a
        // 4 dp gap.
        card.setOnClickListener(view -> activity.open(route)); page.addView(card); page.addView(UiKit.gap(activity, 4));
    }

    private String roleLabel(String role) {
        // Unknown roles fall through to "Mitarbeiter", so any role string not listed, e.g.
        // "employee", shows the plain staff label.
        switch (role) {
            case "admin": return "Administration";
            case "area_leader": return "Bereichsleitung";
            case "manager": return "Leitung";
            case "accountant": return "Buchhaltung";
            case "shift_leader": return "Einsatzleitung";
            default: return "Mitarbeiter";
        }
    }
}
