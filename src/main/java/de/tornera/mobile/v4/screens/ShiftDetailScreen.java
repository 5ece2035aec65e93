/*
 * Shows the details of one work shift, loaded from the "shifts/detail" endpoint for the shift id
 * held in the activity state, together with the actions that the response and the user's role
 * permit. build draws a back button, then either an error when no shift is selected or a loading
 * placeholder, which the asynchronous callback swaps on the UI thread for render's output or for
 * the error message. render builds the summary and data cards and hands notes, people and
 * qualifications to helper methods. It then adds action buttons, each gated by response flags or
 * permission checks. Each button either opens another screen by key or calls post, which sends the
 * selected shift id and then returns to the list or refreshes.
 */
package de.tornera.mobile.v4.screens;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.PatrolViewPolicy;
import de.tornera.mobile.v4.PlanningViewPolicy;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShiftDetailScreen extends BaseScreen {
    @Override
    public String key() {
        return "shift-detail";
    }

    @Override
    public View build(AppActivity activity) {
        page(activity, "Einsatz", "Alle Informationen und verfügbaren Aktionen zu diesem Arbeitseinsatz.");
        Button back = UiKit.secondary(this.activity, "← Zur Einsatzübersicht");
        back.setOnClickListener(v -> this.activity.open("shifts"));
        page.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this.activity, 44)));
        page.addView(UiKit.gap(this.activity, 10));
        // An id of zero or below means no shift is selected, so the screen stops after the error
        // and sends no request.
        int id = this.activity.state().selectedShiftId;
        if (id <= 0) {
            page.addView(UiKit.error(this.activity, "Kein Einsatz ausgewählt."));
            return page;
        }
        LinearLayout loading = loading("Einsatz wird geladen …");
        // The result is handled inside runOnUiThread so that swapping the loading view happens on
        // the UI thread. A failed result puts its message where the loader was.
        this.activity.api().get("shifts/detail", jsonWith("id", id), result -> this.activity.runOnUiThread(() -> {
            View rendered = result.ok ? render(result.data) : UiKit.error(this.activity, result.message);
            replace(loading, rendered);
        }));
        return page;
    }

    private View render(JSONObject root) {
        // The response may wrap the shift in a "shift" object or be the shift itself; falling back
        // to root accepts both shapes.
        JSONObject shift = root.optJSONObject("shift");
        if (shift == null) shift = root;
        LinearLayout out = new LinearLayout(activity);
        out.setOrientation(LinearLayout.VERTICAL);

        LinearLayout summary = UiKit.accentCard(activity);
        LinearLayout top = UiKit.row(activity);
        String title = UiKit.first(shift, "title", "category_name");
        // When neither title nor category_name yields text, the generic label "Einsatz" is used.
        if (title.isEmpty()) title = "Einsatz";
        top.addView(UiKit.h2(activity, title), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Only one badge is shown, picked in priority order: assignment beats application status,
        // pending beats rejected, and can_apply counts only when none of these hold. For example,
        // assigned true with status "pending" shows "Eingeteilt". The same assigned flag later
        // gates the apply and withdraw buttons and is captured by the patrol button.
        boolean assigned = UiKit.bool(shift, "assigned");
        if (assigned) top.addView(UiKit.status(activity, "Eingeteilt", "active"));
        else if ("pending".equals(shift.optString("application_status"))) top.addView(UiKit.status(activity, "Bewerbung gesendet", "pending"));
        else if ("rejected".equals(shift.optString("application_status"))) top.addView(UiKit.status(activity, "Bewerbung abgelehnt", "rejected"));
        else if (UiKit.bool(shift, "can_apply")) top.addView(UiKit.status(activity, "Bewerbung möglich", "open"));
        summary.addView(top);
        String category = UiKit.value(shift, "category_name");
        // The category subtitle appears only when it adds something, so it is hidden when it
        // equals the title ignoring case, as happens when the title came from category_name.
        if (!category.isEmpty() && !category.equalsIgnoreCase(title)) {
            summary.addView(UiKit.gap(activity, 3));
            summary.addView(UiKit.muted(activity, category));
        }
        summary.addView(UiKit.gap(activity, 10));
        summary.addView(UiKit.strong(activity, UiKit.dateRange(UiKit.value(shift, "starts_at"), UiKit.value(shift, "ends_at"))));
        String location = UiKit.value(shift, "location");
        if (!location.isEmpty()) {
            summary.addView(UiKit.gap(activity, 5));
            summary.addView(UiKit.body(activity, "⌖  " + location));
        }
        out.addView(summary);
        out.addView(UiKit.gap(activity, 10));

        LinearLayout details = UiKit.card(activity);
        details.addView(UiKit.h3(activity, "Einsatzdaten"));
        details.addView(UiKit.gap(activity, 10));
        // A missing or zero slot count hides the places row. The pause row is always shown, and a
        // missing value reads as "0 Min.".
        int slots = shift.optInt("slots", 0);
        if (slots > 0) details.addView(UiKit.keyValueRow(activity, "Plätze", String.valueOf(slots)));
        details.addView(UiKit.gap(activity, 7));
        details.addView(UiKit.keyValueRow(activity, "Pause", shift.optInt("break_minutes", 0) + " Min."));
        String leader = UiKit.value(shift, "shift_leader_name");
        String leader2 = UiKit.value(shift, "shift_leader2_name");
        if (!leader.isEmpty()) { details.addView(UiKit.gap(activity, 7)); details.addView(UiKit.keyValueRow(activity, "Einsatzleitung", leader)); }
        if (!leader2.isEmpty()) { details.addView(UiKit.gap(activity, 7)); details.addView(UiKit.keyValueRow(activity, "2. Einsatzleitung", leader2)); }
        // Enabled stamp methods are joined in the fixed order Manuell, QR, NFC, with " · " added
        // only after an earlier entry. QR and NFC alone give "QR · NFC", and with none enabled the
        // row is skipped.
        String stamp = "";
        if (UiKit.bool(shift, "checkin_manual_enabled")) stamp += "Manuell";
        if (UiKit.bool(shift, "checkin_qr_enabled")) stamp += (stamp.isEmpty() ? "" : " · ") + "QR";
        if (UiKit.bool(shift, "checkin_nfc_enabled")) stamp += (stamp.isEmpty() ? "" : " · ") + "NFC";
        if (!stamp.isEmpty()) { details.addView(UiKit.gap(activity, 7)); details.addView(UiKit.keyValueRow(activity, "Stempelverfahren", stamp)); }
        // When the response omits gps_radius_m, the radius shown is 150 m.
        if (UiKit.bool(shift, "gps_required")) { details.addView(UiKit.gap(activity, 7)); details.addView(UiKit.keyValueRow(activity, "GPS-Prüfung", "Radius " + shift.optInt("gps_radius_m", 150) + " m")); }
        out.addView(details);
        out.addView(UiKit.gap(activity, 10));

        renderNotes(out, shift);
        renderPeople(out, shift.optJSONArray("assigned_people"), shift.optJSONArray("external_people"));
        renderQualifications(out, shift.optJSONArray("qualification_coverage"));

        // PlanningViewPolicy decides visibility from the user's role and whether "calendar" is
        // explicitly allowed.
        if (PlanningViewPolicy.allowed(activity.state().role(), activity.state().explicitlyAllowed("calendar"))) {
            Button staffing = UiKit.secondary(activity, "Besetzung prüfen");
            staffing.setOnClickListener(v -> activity.open("shift-planning"));
            out.addView(staffing, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
            out.addView(UiKit.gap(activity, 8));
        }

        if (PatrolViewPolicy.allowed(activity.state().role(), activity.state().explicitlyAllowed("watchbook.notes"))) {
            Button patrols = UiKit.secondary(activity, "Kontrollrundgänge");
            patrols.setOnClickListener(v -> {
                // The patrol screen reads its shift context from shared state, so the id and the
                // assignment flag are stored before it opens. The flag is the value captured when
                // this view was rendered.
                activity.state().patrolAssignmentShiftId = activity.state().selectedShiftId;
                activity.state().patrolAssigned = assigned;
                activity.open("shift-patrol");
            });
            out.addView(patrols, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
            out.addView(UiKit.gap(activity, 8));
        }

        JSONObject documentation = shift.optJSONObject("documentation");
        // The documentation card is skipped when the object is absent or its mode is "none" in any
        // letter case.
        if (documentation != null && !"none".equalsIgnoreCase(UiKit.value(documentation, "mode"))) {
            LinearLayout doc = UiKit.card(activity);
            LinearLayout head = UiKit.row(activity);
            head.addView(UiKit.h3(activity, "Einsatzdokumentation"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            boolean complete = UiKit.bool(documentation, "complete");
            if (complete) head.addView(UiKit.status(activity, "Abgeschlossen", "complete"));
            doc.addView(head);
            int required = documentation.optInt("missing_required_count");
            doc.addView(UiKit.gap(activity, 6));
            // A missing missing_required_count reads as 0. Missing photos take priority over the
            // complete flag, so 2 missing with complete true still shows "2 Pflichtfoto(s) fehlen
            // noch.".
            doc.addView(UiKit.body(activity, required > 0
                    ? required + " Pflichtfoto(s) fehlen noch."
                    : complete ? "Alle Pflichtfotos sind vorhanden." : "Für diesen Einsatz können Fotos dokumentiert werden."));
            Button docs = UiKit.secondary(activity, complete ? "Dokumentation öffnen" : "Dokumentation fortsetzen");
            docs.setOnClickListener(v -> activity.open("shift-documentation"));
            doc.addView(UiKit.gap(activity, 8));
            doc.addView(docs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 44)));
            out.addView(doc);
            out.addView(UiKit.gap(activity, 10));
        }

        if (UiKit.bool(shift, "work_proof_available", true)) {
            Button proof = UiKit.secondary(activity, "Arbeitsnachweis erstellen");
            // The shift id is read from state when the button is tapped, not when the view was
            // built.
            proof.setOnClickListener(v -> activity.openWorkRecordsForShift(activity.state().selectedShiftId));
            out.addView(proof, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
            out.addView(UiKit.gap(activity, 8));
        }
        // The watchbook button needs the "watchbook.notes" or the "incidents" permission, as
        // decided by canAny.
        if (activity.state().canAny("watchbook.notes", "incidents")) {
            Button book = UiKit.secondary(activity, "Wachbuch öffnen");
            book.setOnClickListener(v -> activity.open("watchbook"));
            out.addView(book, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
            out.addView(UiKit.gap(activity, 8));
        }

        // Applying is offered only to unassigned users. It posts without leaving the screen, so
        // the router refresh redraws the badge and the buttons with the new status.
        if (!assigned && UiKit.bool(shift, "can_apply")) {
            Button apply = UiKit.primary(activity, "Für Einsatz bewerben");
            apply.setOnClickListener(v -> post("shifts/apply", false));
            out.addView(apply, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
            out.addView(UiKit.gap(activity, 8));
        }
        if (!assigned && UiKit.bool(shift, "can_withdraw_application")) {
            // A rejected application is labelled as deleted instead of withdrawn, but both cases
            // call "shifts/withdraw" after confirmation and return to the list on success.
            boolean rejected = "rejected".equals(shift.optString("application_status"));
            Button withdraw = UiKit.secondary(activity, rejected ? "Bewerbung löschen" : "Bewerbung zurückziehen");
            withdraw.setOnClickListener(v -> confirm(rejected ? "Bewerbung löschen?" : "Bewerbung zurückziehen?",
                    "Deine Bewerbung wird entfernt. Eine bestehende Einteilung kann hier nicht aufgehoben werden.",
                    () -> post("shifts/withdraw", true)));
            out.addView(withdraw, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
            out.addView(UiKit.gap(activity, 8));
        }

        JSONObject capabilities = shift.optJSONObject("capabilities");
        // Edit and delete appear when any one of three conditions holds: the capabilities object
        // grants can_manage, the shift grants can_edit, or the role rank is 80 or higher. Delete
        // asks for confirmation first and returns to the shift list on success.
        if (UiKit.bool(capabilities, "can_manage") || UiKit.bool(shift, "can_edit") || activity.state().roleRank() >= 80) {
            Button edit = UiKit.secondary(activity, "Einsatz bearbeiten");
            edit.setOnClickListener(v -> activity.open("shift-form"));
            out.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
            out.addView(UiKit.gap(activity, 8));
            Button delete = UiKit.danger(activity, "Einsatz löschen");
            delete.setOnClickListener(v -> confirm("Arbeitseinsatz löschen?", "Der Einsatz wird auf Web, Android und PWA als gelöscht markiert.", () -> post("shifts/delete", true)));
            out.addView(delete, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
        }
        return out;
    }

    private void renderNotes(LinearLayout out, JSONObject shift) {
        String notes = UiKit.value(shift, "notes");
        JSONArray notesList = shift.optJSONArray("notes_list");
        // The card is left out entirely when the free notes text is empty and the note list is
        // missing or empty.
        if (notes.isEmpty() && (notesList == null || notesList.length() == 0)) return;
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, "Hinweise"));
        card.addView(UiKit.gap(activity, 7));
        if (!notes.isEmpty()) card.addView(UiKit.body(activity, notes));
        if (notesList != null) {
            for (int i = 0; i < notesList.length(); i++) {
                JSONObject note = notesList.optJSONObject(i);
                if (note == null) continue;
                // A gap separates entries, so the first list entry gets none unless the free notes
                // text appears above it.
                if (i > 0 || !notes.isEmpty()) card.addView(UiKit.gap(activity, 9));
                String text = UiKit.first(note, "note_text", "text");
                if (!text.isEmpty()) card.addView(UiKit.body(activity, text));
                String author = fullName(note);
                String created = UiKit.dateTime(UiKit.value(note, "created_at"));
                // The author is dropped when fullName gives "Mitarbeiter", and the " · " separator
                // goes with it, leaving only the date. Author A with date D gives "A · D", and no
                // author with no date leaves out the meta line.
                String meta = ("Mitarbeiter".equals(author) ? "" : author) + (created.isEmpty() ? "" : (("Mitarbeiter".equals(author) ? "" : " · ") + created));
                if (!meta.isEmpty()) { card.addView(UiKit.gap(activity, 3)); card.addView(UiKit.muted(activity, meta)); }
            }
        }
        out.addView(card);
        out.addView(UiKit.gap(activity, 10));
    }

    private void renderPeople(LinearLayout out, JSONArray assigned, JSONArray external) {
        // Both lists count toward the total, and the whole card is skipped when it is zero.
        int count = (assigned == null ? 0 : assigned.length()) + (external == null ? 0 : external.length());
        if (count == 0) return;
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, "Eingeteilte Personen"));
        card.addView(UiKit.gap(activity, 8));
        if (assigned != null) for (int i = 0; i < assigned.length(); i++) {
            JSONObject person = assigned.optJSONObject(i);
            if (person == null) continue;
            LinearLayout row = UiKit.row(activity);
            LinearLayout personInfo = new LinearLayout(activity);
            personInfo.setOrientation(LinearLayout.VERTICAL);
            personInfo.addView(UiKit.strong(activity, fullName(person)));
            String phone = UiKit.value(person, "phone");
            if (!phone.isEmpty()) { personInfo.addView(UiKit.gap(activity, 2)); personInfo.addView(UiKit.muted(activity, phone)); }
            row.addView(personInfo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The call button appears only for people with a phone number, and the number is also
            // shown under the name.
            if (!phone.isEmpty()) {
                Button call = UiKit.secondary(activity, "Anrufen");
                call.setOnClickListener(v -> dial(phone));
                row.addView(call, new LinearLayout.LayoutParams(UiKit.dp(activity, 100), UiKit.dp(activity, 40)));
            }
            card.addView(row);
            // A divider follows each assigned row except the last, and the last gets one too when
            // external people follow, which visually separates the two groups.
            if (i < assigned.length() - 1 || (external != null && external.length() > 0)) {
                card.addView(UiKit.gap(activity, 7)); card.addView(UiKit.divider(activity)); card.addView(UiKit.gap(activity, 7));
            }
        }
        if (external != null) for (int i = 0; i < external.length(); i++) {
            JSONObject person = external.optJSONObject(i);
            if (person == null) continue;
            // External people are shown by name or display_name with an "Extern" pill and no call
            // button. Entries without either name are skipped.
            String name = UiKit.first(person, "name", "display_name");
            if (name.isEmpty()) continue;
            LinearLayout row = UiKit.row(activity);
            row.addView(UiKit.body(activity, name), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(UiKit.pill(activity, "Extern", UiKit.BLUE_SOFT, UiKit.BLUE));
            card.addView(row);
            if (i < external.length() - 1) { card.addView(UiKit.gap(activity, 7)); card.addView(UiKit.divider(activity)); card.addView(UiKit.gap(activity, 7)); }
        }
        out.addView(card);
        out.addView(UiKit.gap(activity, 10));
    }
    private void dial(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        // Encoding keeps characters such as spaces or '+' intact in the tel: URI, and any
        // exception, for example when no app handles the intent, is reduced to a toast.
        try { activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)))); }
        catch (Exception error) { UiKit.toast(activity, "Telefonanwendung konnte nicht geöffnet werden."); }
    }

    private void renderQualifications(LinearLayout out, JSONArray coverage) {
        if (coverage == null || coverage.length() == 0) return;
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, "Mindestqualifikationen"));
        card.addView(UiKit.gap(activity, 7));
        // Entries that are not objects are skipped. A missing min_count counts as 1 and a missing
        // qualified_count as 0, and the badge is "complete" when qualified reaches min. For
        // example, min 2 with qualified 1 shows "2× name" beside an open "1 vorhanden" badge.
        for (int i = 0; i < coverage.length(); i++) {
            JSONObject qualification = coverage.optJSONObject(i);
            if (qualification == null) continue;
            String name = UiKit.first(qualification, "name", "qualification_name");
            int min = qualification.optInt("min_count", 1);
            int qualified = qualification.optInt("qualified_count", 0);
            LinearLayout row = UiKit.row(activity);
            row.addView(UiKit.body(activity, min + "× " + (name.isEmpty() ? "Qualifikation" : name)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(UiKit.status(activity, qualified + " vorhanden", qualified >= min ? "complete" : "open"));
            card.addView(row);
            if (i < coverage.length() - 1) card.addView(UiKit.gap(activity, 7));
        }
        out.addView(card);
        out.addView(UiKit.gap(activity, 10));
    }

    private void post(String endpoint, boolean backToList) {
        // The payload carries only shift_id, read from state when the action runs. On success a
        // toast confirms the action and the screen either opens the list (withdraw, delete) or
        // refreshes (apply). On failure the server message is shown and the screen stays as it is.
        JSONObject payload = new JSONObject();
        put(payload, "shift_id", activity.state().selectedShiftId);
        activity.api().post(endpoint, payload, result -> activity.runOnUiThread(() -> {
            UiKit.toast(activity, result.ok ? "Aktion gespeichert." : result.message);
            if (result.ok) {
                if (backToList) activity.open("shifts");
                else activity.router().refresh();
            }
        }));
    }
}
