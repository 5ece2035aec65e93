/*
 * Builds a company settings page whose cards depend on permissions. A card appears only when the
 * constructor's section is "all" or equals that card's id, and the state grants the matching
 * company.* permission. Tapping a card runs a loader that calls a GET endpoint. On runOnUiThread,
 * the loader then either shows an error toast or formats the response JSON into German text and
 * opens it in a read-only AlertDialog with an OK button. key() and title() both derive from the
 * section, so one class serves the combined page and each single-section page.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanyScreen extends BaseScreen {
    /**
     * Section filter fixed at construction. "all" shows every permitted card, and any other known
     * id shows at most its own card. An unknown id shows no cards but still gets the "Firma"
     * title.
     */
    private final String section;

    public CompanyScreen() { this("all"); }
    /**
     * A null section is normalised to "all" so that the string switch in title() and the equals
     * checks never see null; a switch on a null String throws a NullPointerException.
     */
    public CompanyScreen(String section) { this.section = section == null ? "all" : section; }

    /**
     * Example: section "breaks" gives key "company-breaks", while the combined page keeps the
     * plain "company" key, so every variant has a distinct key.
     */
    @Override public String key() { return "all".equals(section) ? "company" : "company-" + section; }

    @Override
    public View build(AppActivity host) {
        // Called before the cards are added; add() appends each card to page, which is the view
        // build() returns at the end.
        page(host, title(), "Firmenbereich entsprechend der einzeln vergebenen Berechtigung.");
        // Each card passes two checks: a section match and a granted permission string. The
        // objects card is gated by company.categories and its loader reads the categories
        // endpoint.
        if (("all".equals(section) || "objects".equals(section)) && a.state().can("company.categories")) add("Objekte", "Aktive Einsatzobjekte anzeigen.", this::loadObjects);
        if (("all".equals(section) || "breaks".equals(section)) && a.state().can("company.breaks")) add("Pausenregeln", "Aktuelle Pausenstaffel und automatische Objektzuordnung anzeigen.", this::loadBreakRules);
        if (("all".equals(section) || "allowances".equals(section)) && a.state().can("company.allowances")) add("Zulagen", "Aktuelle Zuschlagsregeln der Firma anzeigen.", this::loadAllowances);
        if (("all".equals(section) || "qr_nfc".equals(section)) && a.state().can("company.qr_nfc")) add("QR & NFC", "QR-/NFC-Punkte der Firma anzeigen.", this::loadCheckinPoints);
        if (("all".equals(section) || "email".equals(section)) && a.state().can("company.email")) add("E-Mail", "Sichere E-Mail-Konfiguration der Firma anzeigen.", this::loadEmailSettings);
        if (("all".equals(section) || "privacy".equals(section)) && a.state().can("company.privacy")) add("Datenschutz", "Datenschutzkontakte und Prüffristen anzeigen.", this::loadPrivacySettings);
        if (("all".equals(section) || "audit".equals(section)) && a.state().can("company.audit")) add("Änderungsprotokolle", "Letzte protokollierte Firmenänderungen anzeigen.", this::loadAuditEntries);
        if (("all".equals(section) || "contract".equals(section)) && a.state().can("company.contract")) add("Vertrag & Abrechnung", "Aktuellen Vertrag und Tarifstatus anzeigen.", this::loadContractOverview);
        if (("all".equals(section) || "photo_templates".equals(section)) && a.state().can("company.photo_templates")) add("Fotovorlagen", "Vorlagen für Einsatzdokumentationen anzeigen.", this::loadTemplates);
        return page;
    }

    /**
     * Maps a section id to its German heading; "all" and any unknown id fall through to "Firma".
     */
    private String title() {
        return switch (section) {
            case "objects" -> "Objekte"; case "breaks" -> "Pausenregeln"; case "allowances" -> "Zulagen"; case "qr_nfc" -> "QR & NFC";
            case "email" -> "E-Mail"; case "privacy" -> "Datenschutz"; case "audit" -> "Änderungsprotokolle"; case "contract" -> "Vertrag & Abrechnung";
            case "photo_templates" -> "Fotovorlagen"; default -> "Firma";
        };
    }

    private void info(String title, String description) {
        add(title, description, () -> UiKit.toast(a, "Bereich ist berechtigt und in der Firmenverwaltung verfügbar."));
    }

    /**
     * Builds one tappable card: heading, a 3-unit gap, the description, then an 8-unit gap after
     * the card to space it from the next. The action only runs from the click listener, so
     * building the page starts no request.
     */
    private void add(String title, String description, Runnable action) {
        LinearLayout card = UiKit.card(a);
        card.addView(UiKit.h3(a, title));
        card.addView(UiKit.gap(a, 3));
        card.addView(UiKit.body(a, description));
        card.setOnClickListener(view -> action.run());
        page.addView(card);
        page.addView(UiKit.gap(a, 8));
    }

    private void loadObjects() {
        // The callback is posted to runOnUiThread because it shows a dialog. A failed response
        // shows its message as a toast and returns before response.data is read.
        a.api().get("categories/list", response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            // A missing categories array and non-object entries are both skipped; an entry without
            // a name is listed as "Objekt".
            JSONArray categories = response.data.optJSONArray("categories");
            StringBuilder text = new StringBuilder();
            if (categories != null) for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i); if (category != null) text.append("• ").append(category.optString("name", "Objekt")).append('\n');
            }
            // An empty builder means nothing was listed, so the fallback text is shown; otherwise
            // trim() removes the newline after the last bullet.
            new AlertDialog.Builder(a).setTitle("Objekte")
                .setMessage(text.length() == 0 ? "Keine aktiven Objekte." : text.toString().trim())
                .setPositiveButton("OK", null).show();
        }));
    }

    private void loadBreakRules() {
        a.api().get("company/break-rules", response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            JSONArray rules = response.data.optJSONArray("rules");
            JSONArray categories = response.data.optJSONArray("categories");
            // The dialog has two blocks: the break scale and then the objects with automatic break
            // calculation. Each block has its own fallback line when it is empty.
            StringBuilder text = new StringBuilder("Pausenstaffel\n");
            if (rules == null || rules.length() == 0) text.append("• Keine Pausenregeln hinterlegt.\n");
            else for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i); if (rule == null) continue;
                // Missing minute fields count as 0. A rule with 360 work minutes and 30 break
                // minutes becomes "ab <360> : <30> Pause", with both values formatted by
                // UiKit.minutes.
                int work = rule.optInt("min_work_minutes", 0); int pause = rule.optInt("break_minutes", 0);
                text.append("• ab ").append(UiKit.minutes(work)).append(": ").append(UiKit.minutes(pause)).append(" Pause\n");
            }
            // autoCount counts only categories whose auto_break flag UiKit.bool reads as true,
            // with false as the default. The fallback line therefore shows when none qualify or
            // when categories is missing.
            text.append("\nAutomatische Pausenberechnung bei Objekten\n"); int autoCount = 0;
            if (categories != null) for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i); if (category == null || !UiKit.bool(category, "auto_break", false)) continue;
                autoCount++; text.append("• ").append(category.optString("name", "Objekt")).append('\n');
            }
            if (autoCount == 0) text.append("• Kein Objekt automatisch zugeordnet.\n");
            new AlertDialog.Builder(a).setTitle("Pausenregeln").setMessage(text.toString().trim())
                .setPositiveButton("OK", null).show();
        }));
    }

    private void loadAllowances() {
        a.api().get("company/allowances", response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            // A missing settings object is replaced by an empty one so the UiKit.value reads below
            // never run on null.
            JSONObject settings = response.data.optJSONObject("settings"); if (settings == null) settings = new JSONObject();
            String night = UiKit.value(settings, "night_percent"); String sunday = UiKit.value(settings, "sunday_percent"); String holiday = UiKit.value(settings, "holiday_percent");
            String from = UiKit.value(settings, "night_from"); String to = UiKit.value(settings, "night_to");
            // Empty percent values print as "0" and empty night bounds as "–". With only
            // night_percent 25 set, this gives "Nachtzuschlag: 25 %", "0 %" for Sunday and
            // holiday, and "Nachtzeit: – – –".
            StringBuilder text = new StringBuilder("Nachtzuschlag: ").append(night.isEmpty() ? "0" : night).append(" %\n")
                .append("Sonntagszuschlag: ").append(sunday.isEmpty() ? "0" : sunday).append(" %\n")
                .append("Feiertagszuschlag: ").append(holiday.isEmpty() ? "0" : holiday).append(" %\n")
                .append("Nachtzeit: ").append(from.isEmpty() ? "–" : from).append(" – ").append(to.isEmpty() ? "–" : to);
            new AlertDialog.Builder(a).setTitle("Zulagen").setMessage(text.toString()).setPositiveButton("OK", null).show();
        }));
    }

    private void loadCheckinPoints() {
        a.api().get("company/checkin-points", response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            JSONArray points = response.data.optJSONArray("points"); StringBuilder text = new StringBuilder();
            if (points != null) for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.optJSONObject(i); if (point == null) continue;
                // kind defaults to "qr" and is upper-cased for display; toUpperCase() without an
                // argument uses the device's default locale.
                String type = point.optString("kind", "qr").toUpperCase(); String name = point.optString("name", "Check-in-Punkt");
                String location = point.optString("location", ""); boolean active = UiKit.bool(point, "active", false);
                text.append("• ").append(type).append(" · ").append(name).append(active ? " · aktiv" : " · inaktiv");
                if (!location.isEmpty()) text.append("\n  ").append(location);
                String latitude = UiKit.value(point, "gps_latitude"); String longitude = UiKit.value(point, "gps_longitude");
                // The GPS line is added only when both coordinates are non-empty, and a missing
                // radius shows 150. Latitude 52.5 and longitude 13.4 with no radius give "GPS:
                // 52.5, 13.4 · Radius 150 m".
                if (!latitude.isEmpty() && !longitude.isEmpty()) text.append("\n  GPS: ").append(latitude).append(", ").append(longitude).append(" · Radius ").append(point.optInt("gps_radius_m", 150)).append(" m");
                // Each point ends with a newline to separate entries; trim() later drops the last
                // one.
                text.append('\n');
            }
            new AlertDialog.Builder(a).setTitle("QR & NFC")
                .setMessage(text.length() == 0 ? "Keine QR-/NFC-Punkte vorhanden." : text.toString().trim())
                .setPositiveButton("OK", null).show();
        }));
    }

    private void loadEmailSettings() {
        a.api().get("company/email", response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            JSONObject settings = response.data.optJSONObject("settings"); if (settings == null) settings = new JSONObject();
            String host = UiKit.value(settings, "smtp_host"); String port = UiKit.value(settings, "smtp_port"); String enc = UiKit.value(settings, "smtp_encryption");
            String username = UiKit.value(settings, "smtp_username"); String fromEmail = UiKit.value(settings, "from_email"); String fromName = UiKit.value(settings, "from_name");
            // Only the password_set flag is read and shown as Ja/Nein; no password text is taken
            // from the response.
            boolean active = UiKit.bool(settings, "active", false); boolean password = UiKit.bool(settings, "password_set", false);
            StringBuilder text = new StringBuilder("Status: ").append(active ? "aktiv" : "inaktiv").append("\n")
                .append("SMTP: ").append(host.isEmpty() ? "–" : host);
            // Port and encryption are appended only when present. Host "h", port "587" and
            // encryption "tls" give "SMTP: h:587 · TLS"; with an empty host the port still
            // attaches to "–", as in "–:587".
            if (!port.isEmpty()) text.append(":").append(port);
            if (!enc.isEmpty()) text.append(" · ").append(enc.toUpperCase());
            text.append("\nBenutzer: ").append(username.isEmpty() ? "–" : username)
                .append("\nSMTP-Passwort hinterlegt: ").append(password ? "Ja" : "Nein")
                .append("\nAbsender: ").append(fromName.isEmpty() ? "–" : fromName);
            // The address goes in angle brackets after the sender name, even when the name fell
            // back to "–".
            if (!fromEmail.isEmpty()) text.append(" <").append(fromEmail).append(">");
            new AlertDialog.Builder(a).setTitle("E-Mail").setMessage(text.toString()).setPositiveButton("OK", null).show();
        }));
    }
    private void loadPrivacySettings() {
        a.api().get("company/privacy", response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            JSONObject settings = response.data.optJSONObject("settings"); JSONObject retention = response.data.optJSONObject("retention");
            // Both objects fall back to empty ones. Each retention period then shows its optInt
            // default below: 365, 180, 365 and 60 days.
            if (settings == null) settings = new JSONObject(); if (retention == null) retention = new JSONObject();
            String contactEmail = UiKit.value(settings, "contact_email"); String contactPhone = UiKit.value(settings, "contact_phone");
            String dpoName = UiKit.value(settings, "dpo_name"); String dpoEmail = UiKit.value(settings, "dpo_email");
            String hosting = UiKit.value(settings, "hosting_provider_name");
            StringBuilder text = new StringBuilder("Datenschutzkontakt: ").append(contactEmail.isEmpty() ? "–" : contactEmail);
            if (!contactPhone.isEmpty()) text.append(" · ").append(contactPhone);
            text.append("\nDatenschutzbeauftragter: ").append(dpoName.isEmpty() ? "–" : dpoName);
            if (!dpoEmail.isEmpty()) text.append(" · ").append(dpoEmail);
            text.append("\nHosting: ").append(hosting.isEmpty() ? "–" : hosting)
                .append("\n\nPrüffristen\n")
                .append("• Gelöschte Mitarbeiter: ").append(retention.optInt("deleted_employee_review_days", 365)).append(" Tage\n")
                .append("• Abgelehnte Bewerbungen: ").append(retention.optInt("rejected_application_review_days", 180)).append(" Tage\n")
                .append("• Supportdaten: ").append(retention.optInt("support_review_days", 365)).append(" Tage\n")
                .append("• Aktives Änderungsprotokoll: ").append(retention.optInt("active_audit_days", 60)).append(" Tage");
            new AlertDialog.Builder(a).setTitle("Datenschutz").setMessage(text.toString()).setPositiveButton("OK", null).show();
        }));
    }

    private void loadAuditEntries() {
        // Unlike the other loaders, this request passes jsonWith("limit", 50) as an extra argument
        // between the path and the callback.
        a.api().get("company/audit", jsonWith("limit", 50), response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            JSONArray entries = response.data.optJSONArray("entries"); StringBuilder text = new StringBuilder();
            if (entries != null) for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i); if (entry == null) continue;
                String time = UiKit.value(entry, "created_at"); String action = UiKit.value(entry, "action");
                String entity = UiKit.value(entry, "entity_type"); String entityId = UiKit.value(entry, "entity_id");
                String user = UiKit.value(entry, "user_name"); String reason = UiKit.value(entry, "reason");
                // Each entry becomes one bullet with optional parts: the time, the action
                // (fallback "Änderung"), and the entity, which gets "#id" only when an entity type
                // exists. The user goes on an indented second line.
                text.append("• ");
                if (!time.isEmpty()) text.append(time).append(" · ");
                text.append(action.isEmpty() ? "Änderung" : action);
                if (!entity.isEmpty()) { text.append(" · ").append(entity); if (!entityId.isEmpty()) text.append(" #").append(entityId); }
                if (!user.isEmpty()) text.append("\n  ").append(user);
                // The reason attaches to whatever line precedes it: the user's indented line, or
                // the action line when the user is empty.
                if (!reason.isEmpty()) text.append(" · ").append(reason);
                text.append('\n');
            }
            new AlertDialog.Builder(a).setTitle("Änderungsprotokolle")
                .setMessage(text.length() == 0 ? "Keine Protokolleinträge vorhanden." : text.toString().trim())
                .setPositiveButton("OK", null).show();
        }));
    }

    private void loadContractOverview() {
        a.api().get("contract/overview", response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            // pending_change is optional and its block is appended only when present. A missing
            // contract falls back to an empty object, so every contract row then shows "–".
            JSONObject contract = response.data.optJSONObject("contract"); JSONObject pending = response.data.optJSONObject("pending_change");
            if (contract == null) contract = new JSONObject();
            // The tariff is read through UiKit.first with the name key and then the code key; an
            // empty result prints "–".
            String tariff = UiKit.first(contract, "tariff_name", "tariff_code"); String status = UiKit.value(contract, "status");
            String billing = UiKit.value(contract, "billing_interval"); String payment = UiKit.value(contract, "payment_method");
            String start = UiKit.value(contract, "starts_on"); String end = UiKit.value(contract, "ends_on"); String notice = UiKit.value(contract, "notice_period");
            StringBuilder text = new StringBuilder("Tarif: ").append(tariff.isEmpty() ? "–" : tariff).append("\n")
                .append("Status: ").append(status.isEmpty() ? "–" : status).append("\n")
                .append("Abrechnung: ").append(billing.isEmpty() ? "–" : billing).append("\n")
                .append("Zahlungsart: ").append(payment.isEmpty() ? "–" : payment).append("\n")
                .append("Vertragsbeginn: ").append(start.isEmpty() ? "–" : start).append("\n")
                .append("Vertragsende: ").append(end.isEmpty() ? "–" : end).append("\n")
                .append("Kündigungsfrist: ").append(notice.isEmpty() ? "–" : notice);
            if (pending != null) {
                String targetTariff = UiKit.first(pending, "target_tariff_name", "target_tariff_code");
                String pendingStatus = UiKit.value(pending, "status"); String effectiveOn = UiKit.value(pending, "effective_on");
                text.append("\n\nOffener Tarifwechsel: ").append(targetTariff.isEmpty() ? "–" : targetTariff);
                if (!pendingStatus.isEmpty()) text.append(" · ").append(pendingStatus);
                // Target "Pro", status "pending" and effective_on "X" give "Offener Tarifwechsel:
                // Pro · pending · wirksam ab X"; each empty part is left out.
                if (!effectiveOn.isEmpty()) text.append(" · wirksam ab ").append(effectiveOn);
            }
            new AlertDialog.Builder(a).setTitle("Vertrag & Abrechnung").setMessage(text.toString()).setPositiveButton("OK", null).show();
        }));
    }

    private void loadTemplates() {
        a.api().get("shift-documentation/templates", response -> a.runOnUiThread(() -> {
            if (!response.ok) { errorToast(response.message); return; }
            JSONArray templates = response.data.optJSONArray("templates"); StringBuilder text = new StringBuilder();
            if (templates != null) for (int i = 0; i < templates.length(); i++) {
                // Same pattern as loadObjects: a template without a name is listed as "Vorlage",
                // and the fallback text shows for an empty or missing list.
                JSONObject template = templates.optJSONObject(i); if (template != null) text.append("• ").append(template.optString("name", "Vorlage")).append('\n');
            }
            new AlertDialog.Builder(a).setTitle("Fotovorlagen")
                .setMessage(text.length() == 0 ? "Keine Fotovorlagen vorhanden." : text.toString().trim())
                .setPositiveButton("OK", null).show();
        }));
    }
}
