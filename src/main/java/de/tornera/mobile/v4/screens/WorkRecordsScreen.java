/*
 * Shows the signed-in user's work records and lets the user create, sign, upload, inspect, export,
 * reset and delete them, covering records queued on the device and records stored on the server.
 * Each load first reads the local store through WorkRecordStore.runAsync and renders it. It then
 * fetches form options and the server list one after the other and re-renders with both. New
 * records are written locally first and then uploaded, and a shared syncing flag keeps a single
 * upload chain running. Callbacks check a load generation counter and the current company and
 * user, and drop results that belong to an older load or another account.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.SignatureView;
import de.tornera.mobile.v4.UiKit;
import de.tornera.mobile.v4.WorkRecordExport;
import de.tornera.mobile.v4.WorkRecordJsonExport;
import de.tornera.mobile.v4.WorkRecordRetention;
import de.tornera.mobile.v4.WorkRecordStore;
import de.tornera.mobile.v4.WorkTimeMath;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WorkRecordsScreen extends BaseScreen {
    /**
     * loadOptions replaces these three with empty arrays before applying each response, so a
     * failed request leaves them empty and renderForm refuses to open.
     */
    private JSONArray categories = new JSONArray();
    private JSONArray shifts = new JSONArray();
    private JSONArray services = new JSONArray();
    private LinearLayout content;
    /**
     * True while an upload chain is running. syncLocal, syncSingleLocal and save will not start
     * another chain, and deleteLocal will not run, until the chain clears the flag.
     */
    private boolean syncing;
    /**
     * Holds the last local read so renderLoaded can redraw the local part when server data
     * arrives, without reading the store again.
     */
    private JSONArray cachedLocal = new JSONArray();
    private String localReadError = "";
    /**
     * Set when the store reports older records that are not assigned to this company and user.
     * renderLocal only shows a notice for them.
     */
    private boolean unassignedLegacy;
    private WorkRecordStore localStore;
    /**
     * Holds the session generation at build time. currentExportOwner requires the stored session
     * to still carry this value, so JSON export stops once the generation has moved on.
     */
    private long ownerSessionGeneration;
    /**
     * Counts the local records the last load purged as expired. Each load replaces the value, so
     * the notice disappears after a load that purges nothing.
     */
    private int removedLocal;
    /**
     * Each load increments this counter, and its callbacks compare against the value they started
     * with. For example, load A takes 1 and load B takes 2; A's late results then see 1 != 2 and
     * are discarded.
     */
    private int loadGeneration;
    private boolean canCreateFree;
    /**
     * Holds a shift requested from elsewhere in the app. loadServer consumes it once and opens the
     * form preselected to that shift.
     */
    private int pendingShiftId;
    /**
     * Holds the options failure message, which is shown as the server note when the list itself
     * loads successfully.
     */
    private String optionsError = "";

    @Override public String key() { return "work-records"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Arbeitsnachweise", "Objektbezogene Nachweise mit Einsatzleitungs- und Kundenunterschrift.");
        // The store is bound to the confirmed company code and user id. If it cannot be created,
        // the screen shows only an error and returns early, so content stays unset and load is
        // never called.
        try { localStore = new WorkRecordStore(a, a.state().companyCode(), a.state().user().optLong("id", 0L)); }
        catch (Exception exception) { page.addView(UiKit.error(a, "Bestätigte Firma und Benutzer fehlen. Bitte erneut anmelden.")); return page; }
        ownerSessionGeneration = a.session().generation();
        // Expired PDF and JSON export files are purged every time the screen is built.
        WorkRecordExport.purgeExpiredExports(a);
        WorkRecordJsonExport.purgeExpired(a);
        // The requested shift is read and cleared in app state at once, so it preselects the form
        // a single time and not again on a later rebuild.
        pendingShiftId = a.state().selectedWorkRecordShiftId;
        a.state().selectedWorkRecordShiftId = 0;
        content = new LinearLayout(a); content.setOrientation(LinearLayout.VERTICAL);
        page.addView(content);
        load(); return page;
    }

    private void load() {
        // Skips all work when the store no longer matches the signed-in company and user.
        if (!currentOwner()) return;
        final int generation = ++loadGeneration;
        content.removeAllViews(); LinearLayout card = UiKit.card(a); card.addView(UiKit.progress(a, "Arbeitsnachweise werden geladen …")); content.addView(card);
        WorkRecordStore.runAsync(() -> {
            if (!currentOwner()) return;
            JSONArray readRecords = new JSONArray(); String readError = ""; boolean readLegacy = false; int readRemoved = 0;
            // The legacy check, the expiry purge and the read run in this order, so the read sees
            // only records that survived the purge. A failure stops the chain, leaves the values
            // not yet read at their defaults, and keeps the exception message as the error.
            try { readLegacy = localStore.hasUnassignedLegacy(); readRemoved = localStore.purgeExpiredAndCount(); readRecords = localStore.read(); }
            catch (Exception exception) { readError = exception.getMessage(); }
            // These are copied into final variables so the UI-thread lambda can capture them.
            final JSONArray localRecords = readRecords; final String localError = readError; final boolean legacy = readLegacy; final int removed = readRemoved;
            a.runOnUiThread(() -> { if (generation != loadGeneration || !currentOwner()) return;
                // Local records are shown at once with a note that server data is still pending,
                // and only then are options fetched. loadOptions and loadServer then run in
                // sequence under the same generation.
                cachedLocal = localRecords; localReadError = localError; unassignedLegacy = legacy; removedLocal = removed; optionsError = ""; renderLoaded(null, "Serverdaten werden geladen. Lokale Nachweise sind bereits verfügbar.", false); loadOptions(generation); });
        });
    }

    private void loadOptions(final int generation) {
        a.api().get("work-record/options", res -> a.runOnUiThread(() -> {
            if (generation != loadGeneration || !currentOwner()) return;
            // Resetting everything before applying the response means an error leaves empty lists
            // and free creation off, which disables the create button, instead of keeping values
            // from an earlier load.
            shifts = new JSONArray(); services = new JSONArray(); categories = new JSONArray(); canCreateFree = false;
            // A successful response with a missing array yields an empty array. The server list is
            // loaded whether or not the options succeeded; an options error is kept and later
            // shown beside the list.
            if (res.ok) { canCreateFree = UiKit.bool(res.data, "can_create_free"); categories = res.data.optJSONArray("categories"); if (categories == null) categories = new JSONArray(); shifts = res.data.optJSONArray("shifts"); if (shifts == null) shifts = new JSONArray(); services = res.data.optJSONArray("services"); if (services == null) services = new JSONArray(); }
            else optionsError = res.message; loadServer(generation);
        }));
    }

    /**
     * Ownership test used around the async steps. The store must exist and belong to the company
     * code and user id currently in app state, and a user without an id counts as 0.
     */
    private boolean currentOwner() { return localStore != null && localStore.belongsTo(a.state().companyCode(), a.state().user().optLong("id", 0L)); }

    private void loadServer(final int generation) {
        a.api().get("work-record/list", res -> a.runOnUiThread(() -> {
            if (generation != loadGeneration || !currentOwner()) return;
            // Accepts either a records or an items array. If both are missing, records stays null
            // and renderRecords shows the empty card.
            JSONArray records = res.data.optJSONArray("records"); if (records == null) records = res.data.optJSONArray("items");
            // On success the options error, if any, becomes the note. On failure the list error is
            // shown and no server records are rendered, so only local ones remain.
            renderLoaded(records, res.ok ? optionsError : res.message, res.ok);
            // A pending shift is acted on only after a successful list load. It is cleared before
            // the request, so a later load does not reopen the form.
            if (!res.ok) return; final int requestedShift = pendingShiftId; if (requestedShift <= 0) return; pendingShiftId = 0; JSONObject query = jsonWith("shift_id", requestedShift); put(query, "context", "shift");
            // Fetches options scoped to that shift. The form opens only if this page is still
            // attached and is the router's current route, and renderForm then checks that the
            // shift is in the returned list.
            a.api().get("work-record/options", query, fresh -> a.runOnUiThread(() -> { if (!currentOwner() || !page.isAttachedToWindow() || !"work-records".equals(a.router().current())) return; if (!fresh.ok) { UiKit.toast(a, fresh.message); return; } JSONArray freshShifts = fresh.data.optJSONArray("shifts"); renderForm(freshShifts == null ? new JSONArray() : freshShifts, requestedShift); }));
        }));
    }

    /**
     * Redraws the whole content area from the cached local state. records is null while server
     * data is pending, and renderServer is false when the server list failed.
     */
    private void renderLoaded(JSONArray records, String serverError, boolean renderServer) {
        content.removeAllViews();
        Button create = UiKit.primary(a, "+ Neuen Arbeitsnachweis erstellen");
        create.setOnClickListener(v -> renderForm());
        // Mirrors the checks in renderForm: services must exist, plus either a shift or free
        // creation with at least one object. Before the first options response all three arrays
        // are empty, so the button starts disabled.
        create.setEnabled(services.length() > 0 && (shifts.length() > 0 || (canCreateFree && categories.length() > 0)));
        content.addView(create, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 49)));
        content.addView(UiKit.gap(a, 12));
        if (removedLocal > 0) { LinearLayout retention = UiKit.error(a, removedLocal + " lokale Nachweis(e) wurden nach Ablauf der 30-Tage-Frist entfernt. Die Entfernung bestätigt keine erfolgreiche Übertragung. Bitte Serverbestand und vorhandene Exporte prüfen."); retention.setTag("work-record-expired-notice"); content.addView(retention); }
        renderLocal(cachedLocal, unassignedLegacy, localReadError);
        if (serverError != null && !serverError.isEmpty()) content.addView(UiKit.muted(a, serverError + " Lokale Nachweise können angesehen und exportiert werden. Die lokale Frist gilt weiter."));
        if (renderServer) renderRecords(records);
    }

    private void renderLocal(JSONArray queue, boolean hiddenLegacy, String error) {
        if (hiddenLegacy) { content.addView(UiKit.muted(a, "Ältere lokale Nachweise sind verschlüsselt erhalten, aber noch keinem Konto sicher zugeordnet. Sie werden hier nicht automatisch angezeigt oder übertragen. Bitte vor einer Wiederherstellung das ursprüngliche Konto klären.")); content.addView(UiKit.gap(a, 8)); }
        if (error != null && !error.isEmpty()) { content.addView(UiKit.error(a, error)); content.addView(UiKit.gap(a, 8)); }
        // With no queued records, only the legacy and error notices above are shown, without the
        // sync card.
        if (queue.length() == 0) return;
        int urgent = 0; int actionRequired = 0;
        // Counts records whose retention status is urgent and records flagged action_required to
        // drive the warnings below; null entries are skipped.
        for (int i = 0; i < queue.length(); i++) { JSONObject item = queue.optJSONObject(i); if (item == null) continue; if (retention(item).urgent) urgent++; if ("action_required".equals(item.optString("sync_state"))) actionRequired++; }
        // The wording switches between singular and plural on the queue length; for example, 1
        // gives "wartet" and 3 gives "e warten".
        LinearLayout sync = UiKit.accentCard(a); sync.addView(UiKit.h3(a, "Lokale Synchronisierung")); sync.addView(UiKit.gap(a, 4)); sync.addView(UiKit.body(a, queue.length() + " Arbeitsnachweis" + (queue.length()==1?" wartet":"e warten") + " verschlüsselt auf diesem Gerät auf die Übertragung."));
        sync.addView(UiKit.body(a, "Lokale Kopien bleiben bis Tag 30 verfügbar und werden ab Tag 31 entfernt – auch ohne bestätigten Upload. Synchronisierte Serverdaten bleiben erhalten."));
        if (urgent > 0) { TextView warning = UiKit.body(a, urgent + " noch nicht bestätigte Nachweis(e) laufen innerhalb von sieben Tagen ab. Jetzt synchronisieren oder als JSON beziehungsweise PDF sichern."); warning.setTag("work-record-retention-warning"); sync.addView(warning); }
        if (actionRequired > 0) sync.addView(UiKit.body(a, actionRequired + " Nachweis(e) benötigen eine bewusste Aktion. Den jeweiligen Fehler prüfen und anschließend „Erneut prüfen“ wählen."));
        // Starts a batch upload that picks records not flagged action_required.
        Button syncButton = UiKit.secondary(a, "Jetzt synchronisieren"); syncButton.setOnClickListener(v -> syncLocal(0));
        sync.addView(UiKit.gap(a, 8)); sync.addView(syncButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 44)));
        content.addView(sync); content.addView(UiKit.gap(a, 10));
        // Each queued entry gets a card with the local actions.
        for (int i = 0; i < queue.length(); i++) { JSONObject item = queue.optJSONObject(i); if (item != null) { content.addView(recordCard(item, true, i)); content.addView(UiKit.gap(a, 8)); } }
    }

    private void renderRecords(JSONArray records) {
        content.addView(UiKit.section(a, "GESPEICHERTE NACHWEISE")); content.addView(UiKit.gap(a, 6));
        if (records == null || records.length() == 0) { LinearLayout empty = UiKit.card(a); empty.addView(UiKit.muted(a, "Noch keine Arbeitsnachweise vorhanden.")); content.addView(empty); return; }

        // A month heading is added each time the month label differs from the previous record's
        // label. One month therefore forms a single group only when its records are adjacent in
        // the list.
        String lastSection = "";
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i); if (item == null) continue;
            String section = monthLabel(UiKit.value(item, "service_date"));
            if (!section.equals(lastSection)) {
                if (!lastSection.isEmpty()) content.addView(UiKit.gap(a, 5));
                TextView label = UiKit.strong(a, section);
                content.addView(label); content.addView(UiKit.gap(a, 6));
                lastSection = section;
            }
            content.addView(recordCard(item, false, -1)); content.addView(UiKit.gap(a, 8));
        }
    }

    /**
     * The local flag decides the status wording, the retention line, the JSON and retry buttons,
     * and whether delete acts on the device or the server.
     */
    private LinearLayout recordCard(JSONObject item, boolean local, int index) {
        LinearLayout card = UiKit.card(a);
        String service = UiKit.value(item, "service"); if (service.isEmpty()) service = "Arbeitsnachweis";
        LinearLayout header = UiKit.row(a); TextView title = UiKit.h3(a, service); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // For server records the sync_state test compares against the fixed string "complete", so
        // only the action_required boolean can flag them. Local records also count their
        // sync_state.
        boolean actionRequired = "action_required".equals(local ? UiKit.first(item, "sync_state") : "complete") || UiKit.bool(item, "action_required");
        WorkRecordRetention.Status retention = retention(item);
        // Label priority is urgent local deadline, then action required, then device only, then
        // synced. The tone ignores urgency, so an urgent local record keeps its open or pending
        // tone.
        String label = local && retention.urgent ? "Löschfrist beachten" : actionRequired ? "Aktion erforderlich" : local ? "Nur Gerät" : "Synchronisiert";
        String tone = actionRequired ? "open" : local ? "pending" : "complete";
        header.addView(UiKit.status(a, label, tone)); card.addView(header);
        // Remaining days are clamped at 0, so a record past its last day shows 0 rather than a
        // negative count. An unknown status shows a generic warning instead.
        if (local) card.addView(UiKit.body(a, retention.known ? "Noch " + Math.max(0L, retention.daysRemaining) + " Tag(e) bis zum letzten lokalen Aufbewahrungstag." + (retention.lastAvailableOn.isEmpty() ? "" : " Letzter lokaler Aufbewahrungstag: " + UiKit.fmtDate(retention.lastAvailableOn) + ".") : "Die lokale Löschfrist konnte nicht berechnet werden. Nachweisdatum prüfen und rechtzeitig exportieren."));
        String date = UiKit.fmtDate(UiKit.value(item, "service_date")); String start = safeTime(UiKit.value(item, "start_time")); String end = safeTime(UiKit.value(item, "end_time"));
        card.addView(UiKit.gap(a, 5)); card.addView(UiKit.body(a, date + " · " + start + " – " + end + " Uhr"));
        // The object name falls back from object_name to category_name, and then to a lookup of
        // category_id in the loaded categories.
        String object = UiKit.first(item, "object_name", "category_name"); if (object.isEmpty()) object = categoryName(item.optInt("category_id")); UiKit.addField(card, a, "Objekt", object);
        String createdBy = UiKit.value(item, "created_by_name"); if (!createdBy.isEmpty()) UiKit.addField(card, a, "Erfasst von", createdBy);
        // A stored total_minutes wins. Otherwise the total is computed from the displayed times
        // and the break, and a missing time has already become a dash through safeTime.
        int total = item.optInt("total_minutes", WorkTimeMath.calculateMinutes(start, end, item.optInt("break_minutes", 0))); LinearLayout footer = UiKit.row(a); footer.addView(UiKit.muted(a, "Pause " + item.optInt("break_minutes", 0) + " Min."), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); footer.addView(UiKit.strong(a, "Gesamt " + UiKit.minutes(total))); card.addView(footer);
        // A signature counts as present if either its data or its boolean flag is set.
        boolean elSigned = !UiKit.value(item, "el_signature").isEmpty() || UiKit.bool(item, "el_signed"); boolean customerSigned = !UiKit.value(item, "customer_signature").isEmpty() || UiKit.bool(item, "customer_signed");
        card.addView(UiKit.gap(a, 9)); LinearLayout signatures = UiKit.row(a); signatures.addView(UiKit.status(a, elSigned ? "✓ Einsatzleitung" : "EL offen", elSigned ? "signed" : "open")); signatures.addView(UiKit.gap(a, 6)); signatures.addView(UiKit.status(a, customerSigned ? "✓ Kunde" : "Kunde offen", customerSigned ? "signed" : "open")); card.addView(signatures);
        String error = UiKit.value(item, "sync_error"); if (local && !error.isEmpty()) { card.addView(UiKit.gap(a, 7)); card.addView(UiKit.muted(a, (actionRequired ? "Aktion erforderlich · " : "Lokal gespeichert · ") + error)); }
        card.addView(UiKit.gap(a, 10)); LinearLayout actions=UiKit.row(a); Button view=UiKit.secondary(a,"Ansehen"); view.setOnClickListener(v->showRecord(item,local)); actions.addView(view,new LinearLayout.LayoutParams(0,UiKit.dp(a,43),1)); Button pdf=UiKit.secondary(a,"PDF"); pdf.setOnClickListener(v->exportRecord(item,false)); LinearLayout.LayoutParams pdfParams=new LinearLayout.LayoutParams(0,UiKit.dp(a,43),1); pdfParams.leftMargin=UiKit.dp(a,6); actions.addView(pdf,pdfParams); Button print=UiKit.secondary(a,"Drucken"); print.setOnClickListener(v->exportRecord(item,true)); LinearLayout.LayoutParams printParams=new LinearLayout.LayoutParams(0,UiKit.dp(a,43),1); printParams.leftMargin=UiKit.dp(a,6); actions.addView(print,printParams); card.addView(actions);
        if (local) { Button json=UiKit.secondary(a,"Als JSON sichern"); json.setTag("work-record-json-export"); json.setOnClickListener(v->exportJson(item)); card.addView(UiKit.gap(a,6)); card.addView(json,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,44))); }
        // Local cards always get retry and a half-width device delete. Server cards get this row
        // only when can_delete is true, with reset added when can_reset is also true, and their
        // delete spans the full width. Both deletes ask for confirmation first.
        if(local || UiKit.bool(item,"can_delete",false)){ card.addView(UiKit.gap(a,6)); LinearLayout destructive=UiKit.row(a); if(local){Button retry=UiKit.secondary(a,"Erneut prüfen"); retry.setOnClickListener(v->syncSingleLocal(item.optString("client_uuid",""))); destructive.addView(retry,new LinearLayout.LayoutParams(0,UiKit.dp(a,42),1));}else if(UiKit.bool(item,"can_reset",false)){Button reopen=UiKit.secondary(a,"Zurücksetzen"); reopen.setOnClickListener(v->resetServer(item.optInt("id"))); destructive.addView(reopen,new LinearLayout.LayoutParams(0,UiKit.dp(a,42),1));} Button delete=UiKit.danger(a,local?"Lokal löschen":"Arbeitsnachweis löschen"); LinearLayout.LayoutParams deleteParams=new LinearLayout.LayoutParams(local?0:ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,42),local?1f:0); if(local) deleteParams.leftMargin=UiKit.dp(a,6); destructive.addView(delete,deleteParams); if(local) delete.setOnClickListener(v->confirm("Lokalen Nachweis löschen?","Der noch nicht synchronisierte Arbeitsnachweis wird endgültig von diesem Gerät gelöscht.",()->deleteLocal(item.optString("client_uuid","")))); else { int id=item.optInt("id"); delete.setOnClickListener(v->confirm("Arbeitsnachweis löschen?","Der Arbeitsnachweis wird vom Server entfernt. Der Löschvorgang wird protokolliert.",()->deleteServer(id))); } card.addView(destructive); }
        // Tapping anywhere on the card opens the same view as the Ansehen button.
        card.setOnClickListener(v -> showRecord(item, local));
        return card;
    }

    /**
     * Local records and records without a positive id are shown as they are. Server records are
     * fetched in full first, using the nested record object if present and the whole payload
     * otherwise.
     */
    private void showRecord(JSONObject item, boolean local){if(local||item.optInt("id")<=0){showRecordDialog(item);return;}int id=item.optInt("id");a.api().get("work-record/detail",jsonWith("record_id",id),res->a.runOnUiThread(()->{if(!res.ok){UiKit.toast(a,res.message);return;}JSONObject nested=res.data.optJSONObject("record");showRecordDialog(nested==null?res.data:nested);}));}
    /**
     * Builds a read-only dialog whose total falls back to computed minutes, as on the card.
     * Signatures appear as previews only when present, and the positive button exports this item
     * as a PDF without the signature check that exportRecord applies.
     */
    private void showRecordDialog(JSONObject item){LinearLayout root=new LinearLayout(a);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(UiKit.dp(a,18),UiKit.dp(a,4),UiKit.dp(a,18),UiKit.dp(a,12));root.addView(UiKit.h2(a,UiKit.first(item,"service").isEmpty()?"Arbeitsnachweis":UiKit.first(item,"service")));root.addView(UiKit.gap(a,6));UiKit.addField(root,a,"Objekt",UiKit.first(item,"object_name","category_name"));UiKit.addField(root,a,"Datum",UiKit.fmtDate(UiKit.value(item,"service_date")));UiKit.addField(root,a,"Dienstzeit",safeTime(UiKit.value(item,"start_time"))+" – "+safeTime(UiKit.value(item,"end_time"))+" Uhr");UiKit.addField(root,a,"Pause",item.optInt("break_minutes",0)+" Min.");UiKit.addField(root,a,"Gesamt",UiKit.minutes(item.optInt("total_minutes",WorkTimeMath.calculateMinutes(safeTime(UiKit.value(item,"start_time")),safeTime(UiKit.value(item,"end_time")),item.optInt("break_minutes",0)))));UiKit.addField(root,a,"Erfasst von",UiKit.value(item,"created_by_name"));String elSignature=UiKit.value(item,"el_signature");String customerSignature=UiKit.value(item,"customer_signature");root.addView(UiKit.gap(a,4));root.addView(UiKit.h3(a,"Unterschrift Einsatzleitung"));root.addView(UiKit.gap(a,5));if(elSignature.isEmpty())root.addView(UiKit.muted(a,"Unterschrift in dieser Ansicht nicht verfügbar."));else root.addView(UiKit.signaturePreview(a,elSignature),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,120)));root.addView(UiKit.gap(a,12));root.addView(UiKit.h3(a,"Unterschrift Kunde"));root.addView(UiKit.gap(a,5));if(customerSignature.isEmpty())root.addView(UiKit.muted(a,"Keine Kundenunterschrift gespeichert."));else root.addView(UiKit.signaturePreview(a,customerSignature),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,120)));ScrollView scroll=new ScrollView(a);scroll.addView(root);new AlertDialog.Builder(a).setTitle("Arbeitsnachweis").setView(scroll).setNegativeButton("Schließen",null).setPositiveButton("PDF teilen",(d,w)->exportPdf(item,false)).show();}


    /**
     * Opens the form from the general options with no preselected shift.
     */
    private void renderForm() { renderForm(shifts, 0); }

    /**
     * Returns the shown dialog, or null after a toast when there is neither a shift nor a free
     * object, when a requested shift is absent from shiftOptions, or when services are empty.
     */
    private AlertDialog renderForm(JSONArray shiftOptions, int requestedShiftId) {
        // Captured once, so the dialog keeps the permission it opened with even if a reload
        // changes canCreateFree.
        final boolean freeAllowed = canCreateFree;
        if (shiftOptions.length() == 0 && (!freeAllowed || categories.length() == 0)) { UiKit.toast(a, "Kein passender Kalendereinsatz oder Objekt verfügbar."); return null; }
        if (requestedShiftId > 0) { boolean available = false; for(int i=0;i<shiftOptions.length();i++)if(shiftOptions.optJSONObject(i)!=null&&shiftOptions.optJSONObject(i).optInt("id")==requestedShiftId)available=true; if(!available){ UiKit.toast(a,"Der ausgewählte Einsatz ist nicht verfügbar."); return null; } }
        if (services.length() == 0) { UiKit.toast(a, "Dienstleistungsliste konnte nicht geladen werden."); return null; }
        LinearLayout form = new LinearLayout(a); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(UiKit.dp(a,18),0,UiKit.dp(a,18),UiKit.dp(a,18));
        form.addView(UiKit.eyebrow(a, "NEUER ARBEITSZEITNACHWEIS")); form.addView(UiKit.gap(a, 4)); form.addView(UiKit.muted(a, "Kalendereinsatz auswählen; ab Einsatzleitung ist auch die freie Erstellung mit Objekt und Datum möglich. Unterschriften werden separat erfasst.")); form.addView(UiKit.gap(a,10));

        // With free creation the spinner gains an extra first entry, so shift i sits at position
        // i+1; for example, 3 shifts give 4 options, with shift 2 at position 3. The default is
        // the first shift if one exists, otherwise position 0, the free entry.
        int selectedIndex = shiftOptions.length() > 0 ? (freeAllowed ? 1 : 0) : 0; String[] options=new String[shiftOptions.length()+(freeAllowed?1:0)]; if(freeAllowed) options[0]="Ohne Kalendereinsatz";
        // A requested shift overrides the default selection with its own position.
        for(int i=0;i<shiftOptions.length();i++){JSONObject s=shiftOptions.optJSONObject(i);String category=s==null?"Einsatz":UiKit.value(s,"category_name");String loc=s==null?"":UiKit.value(s,"location");String start=s==null?"":UiKit.dateTime(UiKit.value(s,"starts_at"));int opt=i+(freeAllowed?1:0);options[opt]=start+" · "+category+(loc.isEmpty()?"":" · "+loc);if(s!=null&&requestedShiftId>0&&s.optInt("id")==requestedShiftId)selectedIndex=opt;}
        Spinner shiftSelect = new Spinner(a); shiftSelect.setTag("work-record-mode"); shiftSelect.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, options)); shiftSelect.setSelection(selectedIndex); form.addView(UiKit.muted(a,"Kalendereinsatz")); form.addView(shiftSelect); form.addView(UiKit.gap(a,8));
        // The free-creation fields are an object spinner and a date prefilled with today in
        // yyyy-MM-dd. They are visible only while the free entry is selected, and the date can be
        // set only through the picker because the field is not focusable.
        LinearLayout freeFields=new LinearLayout(a); freeFields.setOrientation(LinearLayout.VERTICAL); freeFields.setTag("work-record-free-fields"); Spinner categorySelect=new Spinner(a); categorySelect.setTag("work-record-object"); String[] categoryNames=new String[categories.length()]; for(int i=0;i<categoryNames.length;i++)categoryNames[i]=UiKit.value(categories.optJSONObject(i),"name"); categorySelect.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,categoryNames)); EditText datePicker=UiKit.input(a,"Datum auswählen"); datePicker.setTag("work-record-date"); datePicker.setText(new java.text.SimpleDateFormat("yyyy-MM-dd",java.util.Locale.GERMANY).format(new java.util.Date())); datePicker.setFocusable(false); datePicker.setClickable(true); datePicker.setOnClickListener(v->pickDate(datePicker)); freeFields.addView(UiKit.muted(a,"Objekt")); freeFields.addView(categorySelect); freeFields.addView(UiKit.muted(a,"Datum")); freeFields.addView(datePicker,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,50))); freeFields.setVisibility(freeAllowed&&selectedIndex==0?View.VISIBLE:View.GONE); form.addView(freeFields);

        String[] serviceNames=new String[services.length()]; for(int i=0;i<serviceNames.length;i++)serviceNames[i]=services.optString(i); Spinner serviceSelect=new Spinner(a); serviceSelect.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,serviceNames)); form.addView(UiKit.muted(a,"Dienstleistung")); form.addView(serviceSelect); form.addView(UiKit.gap(a,8));
        EditText start = UiKit.input(a, "Startzeit auswählen"), endDate=UiKit.input(a,"Enddatum auswählen"), end = UiKit.input(a, "Enduhrzeit auswählen"), pause = UiKit.number(a, "Pause in Minuten");
        // Subtracting the offset maps the spinner position back to the shift array. For the free
        // entry this gives -1, optJSONObject returns null, and no times are prefilled.
        JSONObject firstShift = shiftOptions.optJSONObject(selectedIndex - (freeAllowed ? 1 : 0));
        // Times come from the shift's ISO timestamps, and the end date comes from the first ten
        // characters of ends_at, so a shift ending on a later day keeps its own end day.
        if (firstShift != null) { String startIso=UiKit.value(firstShift,"starts_at"); String endIso=UiKit.value(firstShift,"ends_at"); start.setText(UiKit.fmtTime(startIso)); end.setText(UiKit.fmtTime(endIso)); if(endIso.length()>=10) endDate.setText(endIso.substring(0,10)); }
        start.setFocusable(false); start.setClickable(true); start.setOnClickListener(v -> pickTime(start)); end.setFocusable(false); end.setClickable(true); end.setOnClickListener(v -> pickTime(end));
        // Without a shift end, the end date defaults to today.
        if(endDate.getText().toString().isEmpty()) endDate.setText(new java.text.SimpleDateFormat("yyyy-MM-dd",java.util.Locale.GERMANY).format(new java.util.Date())); endDate.setFocusable(false); endDate.setClickable(true); endDate.setOnClickListener(v->pickDate(endDate));
        // Choosing a shift reloads the times and end date from that shift. Choosing the free entry
        // copies the free date into the end date and leaves the times unchanged.
        shiftSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?>p,View v,int pos,long id){boolean free=freeAllowed&&pos==0;freeFields.setVisibility(free?View.VISIBLE:View.GONE);JSONObject s=shiftOptions.optJSONObject(pos-(freeAllowed?1:0));if(s==null){if(free)endDate.setText(datePicker.getText().toString());return;}String startIso=UiKit.value(s,"starts_at");String endIso=UiKit.value(s,"ends_at");start.setText(UiKit.fmtTime(startIso));end.setText(UiKit.fmtTime(endIso));if(endIso.length()>=10)endDate.setText(endIso.substring(0,10));}@Override public void onNothingSelected(AdapterView<?>p){}});
        EditText[] fields = new EditText[]{start, endDate, end, pause}; for (EditText field : fields) { form.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50))); form.addView(UiKit.gap(a, 8)); }
        // Signatures are held in one-element arrays so captureSignature can write them back from
        // its lambda.
        final String[] elSignature = new String[]{""}; final String[] customerSignature = new String[]{""}; final AlertDialog[] dialog = new AlertDialog[1]; Button signEl = UiKit.secondary(a, "EL-Unterschrift öffnen"); signEl.setOnClickListener(v -> captureSignature("Einsatzleitung unterschreibt", elSignature, signEl)); form.addView(signEl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 46))); form.addView(UiKit.gap(a, 8)); Button signCustomer = UiKit.secondary(a, "Kunden-Unterschrift öffnen"); signCustomer.setOnClickListener(v -> captureSignature("Kunde / Auftraggeber unterschreibt", customerSignature, signCustomer)); form.addView(signCustomer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 46)));

        ScrollView scroll = new ScrollView(a); scroll.addView(form);
        // The positive button gets no listener here. Its real handler is attached in the show
        // listener, so a failed validation does not close the dialog.
        dialog[0] = new AlertDialog.Builder(a).setTitle("Arbeitszeitnachweis erstellen").setView(scroll).setNegativeButton("Abbrechen", null).setPositiveButton("Speichern & sperren", null).create();
        // One client_uuid is created per dialog, so pressing save again after a failed write
        // reuses the same id.
        String uuid=java.util.UUID.randomUUID().toString();
        dialog[0].setOnShowListener(shown -> dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            boolean free=freeAllowed&&shiftSelect.getSelectedItemPosition()==0;
            JSONObject shift=shiftOptions.optJSONObject(shiftSelect.getSelectedItemPosition()-(freeAllowed?1:0));
            JSONObject category=free?categories.optJSONObject(categorySelect.getSelectedItemPosition()):null;
            // Checks run in order: object in free mode, otherwise a shift, then service, then
            // start time, end date and end time. The first failure shows a toast and keeps the
            // dialog open.
            if(free&&(category==null||category.optInt("id")<=0)){UiKit.toast(a,"Bitte ein Objekt auswählen.");return;}if(shift==null&&!free){UiKit.toast(a,"Bitte einen Kalendereinsatz auswählen.");return;}String serviceValue=services.optString(serviceSelect.getSelectedItemPosition(),""); if(serviceValue.isEmpty()){UiKit.toast(a,"Bitte eine Dienstleistung auswählen.");return;} String startValue=start.getText().toString().trim(); String endDateValue=endDate.getText().toString().trim(); String endValue=end.getText().toString().trim(); if (startValue.isEmpty()||endDateValue.isEmpty()||endValue.isEmpty()) { UiKit.toast(a, "Startzeit, Enddatum und Enduhrzeit angeben."); return; }
            // Both signatures are required before anything is saved.
            if(elSignature[0].isEmpty()){UiKit.toast(a,"Bitte die Einsatzleitung unterschreiben lassen.");return;} if(customerSignature[0].isEmpty()){UiKit.toast(a,"Bitte den Kunden unterschreiben lassen.");return;}
            // Free mode takes the object and date from the form. Shift mode takes the category,
            // object name and service date (the yyyy-MM-dd part of starts_at) from the shift. An
            // empty or non-numeric break is stored as 0 by parse.
            JSONObject local=new JSONObject(); put(local,"creation_mode",free?"free":"shift");put(local,"shift_id",free?0:shift.optInt("id"));put(local,"category_id",free?category.optInt("id"):shift.optInt("category_id")); put(local,"object_name",free?UiKit.value(category,"name"):UiKit.value(shift,"category_name")); put(local,"service_date",free?datePicker.getText().toString():datePart(UiKit.value(shift,"starts_at"))); put(local, "service", serviceValue); put(local,"start_time",startValue);put(local,"end_date",endDateValue);put(local,"break_minutes",parse(pause.getText().toString()));put(local,"end_time",endValue); put(local, "client_uuid", uuid); put(local,"el_signature",elSignature[0]);put(local,"customer_signature",customerSignature[0]); save(local, dialog[0]);
        })); dialog[0].show(); return dialog[0];
    }

    /**
     * Opens a drawing dialog. On accept, the signature's data URL goes into target[0] and the
     * opening button's text changes; an empty pad is rejected and the dialog stays open.
     */
    private void captureSignature(String title, String[] target, Button button) {
        LinearLayout layout=new LinearLayout(a); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(UiKit.dp(a,16),UiKit.dp(a,8),UiKit.dp(a,16),UiKit.dp(a,8));
        layout.addView(UiKit.muted(a,"Bitte nur in diesem Feld unterschreiben. Scrollen im Hauptformular verändert die Unterschrift nicht.")); layout.addView(UiKit.gap(a,8)); SignatureView signature=new SignatureView(a); layout.addView(signature,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,190))); Button clear=UiKit.secondary(a,"Unterschrift löschen"); clear.setOnClickListener(v->signature.clear()); layout.addView(UiKit.gap(a,8)); layout.addView(clear,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,42)));
        AlertDialog dialog=new AlertDialog.Builder(a).setTitle(title).setView(layout).setNegativeButton("Abbrechen",null).setPositiveButton("Unterschrift übernehmen",null).create();
        dialog.setOnShowListener(v->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{if(signature.isEmpty()){UiKit.toast(a,"Bitte zuerst unterschreiben.");return;}target[0]=signature.dataUrl();button.setText("✓ Unterschrift erfasst – erneut öffnen");dialog.dismiss();})); dialog.show();
    }

    /**
     * Returns the first ten characters of an ISO timestamp, or today's date when the value is null
     * or shorter than ten characters.
     */
    private String datePart(String isoDateTime){return isoDateTime!=null&&isoDateTime.length()>=10?isoDateTime.substring(0,10):new java.text.SimpleDateFormat("yyyy-MM-dd",java.util.Locale.GERMANY).format(new java.util.Date());}

    /**
     * Writes the entry to the local store before any upload. The dialog is locked meanwhile so it
     * can be neither cancelled nor submitted twice.
     */
    private void save(JSONObject entry, AlertDialog dialog) {
        if (!currentOwner()) { UiKit.toast(a,"Konto hat sich geändert. Bitte neu anmelden."); return; }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false); dialog.setCancelable(false);
        // On a failed write the buttons and cancelling are restored, so the user can retry with
        // the same entry and uuid.
        WorkRecordStore.runAsync(() -> { try { localStore.add(entry); } catch (Exception exception){ a.runOnUiThread(()->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);dialog.setCancelable(true);if(currentOwner())UiKit.toast(a,exception.getMessage());}); return; }
            // The dialog closes even if the owner changed meanwhile. Reload and upload run only
            // for the same owner; while another sync runs, the record stays in the store for it.
            a.runOnUiThread(() -> { dialog.dismiss(); if(!currentOwner())return; UiKit.toast(a, "Nachweis sicher lokal gespeichert. Übertragung wird geprüft."); load(); if(!syncing){syncing=true; uploadLocal(entry, false);} });
        });
    }

    /**
     * Posts one entry. continueBatch decides whether a success moves on to the next queued record
     * or ends the chain with a toast and a reload.
     */
    private void uploadLocal(JSONObject entry, boolean continueBatch) {
        // The session generation is captured before the request. A callback arriving after the
        // generation or the owner changed only clears syncing.
        if(!currentOwner()){syncing=false;return;} final long generation=a.session().generation(); a.api().postWorkRecord(entry, a.state().companyCode(), res -> {
            // On failure the error is recorded against the entry's client_uuid and the record
            // stays queued. The chain stops, even in batch mode, and the list reloads; if
            // recording fails, that message replaces the server's.
            if(generation!=a.session().generation()||!currentOwner()){syncing=false;return;} if (!res.ok) { WorkRecordStore.runAsync(() -> { if(generation!=a.session().generation()||!currentOwner())return; final String[] error={res.message}; try{localStore.recordSyncFailure(entry.optString("client_uuid",""),res.status,res.code,res.message);}catch(Exception exception){error[0]=exception.getMessage();} a.runOnUiThread(()->{ syncing=false; if(generation==a.session().generation()&&currentOwner()){UiKit.toast(a,"Nachweis bleibt lokal gespeichert: "+error[0]); load();}}); }); return; }
            // The local copy is deleted only after the server confirms. If the delete fails, the
            // record stays queued under the same client_uuid for a later retry.
            WorkRecordStore.runAsync(() -> { try { localStore.delete(entry.optString("client_uuid", "")); } catch (Exception exception) { a.runOnUiThread(() -> { syncing = false; if(currentOwner()){UiKit.toast(a, "Server hat gespeichert; lokale Bereinigung fehlgeschlagen. Erneutes Prüfen ist mit derselben Kennung möglich."); load();} }); return; }
                // In batch mode syncNext re-reads the store, where the uploaded record is now
                // gone, so the next eligible one is picked.
                a.runOnUiThread(() -> { if(!currentOwner()){syncing=false;return;} if (continueBatch) syncNext(); else { syncing = false; UiKit.toast(a, "Arbeitsnachweis auf dem Server gespeichert."); load(); } });
            });
        });
    }

    /**
     * Starts a batch only when no chain is running and the owner is current.
     */
    private void syncLocal(int index) { if (syncing || !currentOwner()) return; syncing = true; syncNext(); }

    private void syncNext() {
        readForSync(null, true);
    }

    /**
     * Retries a single record by uuid, including one flagged action_required; an empty uuid is
     * ignored.
     */
    private void syncSingleLocal(String uuid) { if(syncing||!currentOwner()||uuid.isEmpty())return; syncing=true; readForSync(uuid,false); }

    /**
     * With selectedUuid set, the matching record is chosen whatever its sync_state. With
     * selectedUuid null, the first record not flagged action_required is chosen.
     */
    private void readForSync(final String selectedUuid, final boolean batch) {
        WorkRecordStore.runAsync(() -> {
            try { JSONArray records = localStore.read(); JSONObject next = null; for (int i = 0; i < records.length(); i++) { JSONObject candidate = records.optJSONObject(i); if (candidate == null) continue; if (selectedUuid != null && selectedUuid.equals(candidate.optString("client_uuid", ""))) { next = candidate; break; } if (selectedUuid == null && !"action_required".equals(candidate.optString("sync_state"))) { next = candidate; break; } }
                // If records remain but every one needs action, batch mode ends with the thrown
                // message as a toast. With no match at all (an empty store or a vanished uuid),
                // the chain ends quietly with a reload.
                if (next == null && records.length() > 0 && selectedUuid == null) throw new IllegalStateException("Lokale Nachweise müssen vor der Übertragung geprüft werden. Daten bleiben erhalten."); final JSONObject target = next; a.runOnUiThread(() -> { if(!currentOwner()){syncing=false;return;} if (target == null) { syncing = false; load(); } else uploadLocal(target, batch); });
            } catch (Exception exception) { a.runOnUiThread(() -> { syncing = false; if(currentOwner()){UiKit.toast(a, exception.getMessage()); load();} }); }
        });
    }

    /**
     * Refused while a sync runs, so a record is not deleted during an upload. On failure the data
     * is kept and a toast is shown.
     */
    private void deleteLocal(String uuid) { if(syncing||!currentOwner())return; WorkRecordStore.runAsync(()->{try{localStore.delete(uuid);a.runOnUiThread(()->{if(currentOwner())load();});}catch(Exception exception){a.runOnUiThread(()->{if(currentOwner())UiKit.toast(a,"Lokaler Nachweis konnte nicht gelöscht werden. Daten bleiben erhalten.");});}}); }

    /**
     * The reason must have at least 5 characters after trimming; a shorter one only shows a toast,
     * because the button's standard listener has already closed the dialog.
     */
    private void resetServer(int recordId){EditText reason=UiKit.input(a,"Begründung");new AlertDialog.Builder(a).setTitle("Arbeitszeitnachweis zurücksetzen").setMessage("Einsatzleitung und Kunde müssen anschließend erneut unterschreiben.").setView(reason).setNegativeButton("Abbrechen",null).setPositiveButton("Zurücksetzen",(d,w)->{String value=reason.getText().toString().trim();if(value.length()<5){UiKit.toast(a,"Bitte eine Begründung mit mindestens 5 Zeichen angeben.");return;}JSONObject body=new JSONObject();put(body,"record_id",recordId);put(body,"reason",value);a.api().post("work-record/reset",body,res->a.runOnUiThread(()->{UiKit.toast(a,res.ok?"Nachweis zurückgesetzt – neue Unterschriften erforderlich.":res.message);if(res.ok)load();}));}).show();}
    /**
     * Runs after the confirmation in recordCard; a success reloads the list.
     */
    private void deleteServer(int recordId) { JSONObject body = new JSONObject(); put(body, "record_id", recordId); a.api().post("work-record/delete", body, res -> a.runOnUiThread(() -> { UiKit.toast(a, res.ok ? "Arbeitsnachweis gelöscht." : res.message); if (res.ok) load(); })); }
    /**
     * Server records are refetched in full and exported only when both signature strings are
     * present. Records without a positive id go straight to exportPdf.
     */
    private void exportRecord(JSONObject item, boolean print){int id=item.optInt("id");if(id<=0){exportPdf(item,print);return;}a.api().get("work-record/detail",jsonWith("record_id",id),res->a.runOnUiThread(()->{if(!res.ok){UiKit.toast(a,res.message);return;}JSONObject full=res.data.optJSONObject("record");if(full==null)full=res.data;if(UiKit.value(full,"el_signature").isEmpty()||UiKit.value(full,"customer_signature").isEmpty()){UiKit.toast(a,"Beide Unterschriften sind für den Export erforderlich.");return;}exportPdf(full,print);}));}

    /**
     * Any failure while creating, printing or sharing shows the same toast.
     */
    private void exportPdf(JSONObject item, boolean print){try{File pdf=WorkRecordExport.createPdf(a,item);if(print)WorkRecordExport.print(a,pdf);else WorkRecordExport.share(a,pdf);}catch(Exception exception){UiKit.toast(a,"PDF konnte nicht erstellt werden.");}}
    /**
     * Passes the service date, the delete-after value and the local creation time, using an empty
     * string or 0 when a field is absent.
     */
    private WorkRecordRetention.Status retention(JSONObject item){return WorkRecordRetention.status(item.optString("service_date",""),item.optString("mobile_delete_after",""),item.optLong("_local_created_at",0));}
    /**
     * Stricter than currentOwner: it also requires a stored session whose generation equals the
     * build-time one and whose company matches the store.
     */
    private boolean currentExportOwner(){SessionStore.Session session=a.session().load();return currentOwner()&&session!=null&&session.generation==ownerSessionGeneration&&localStore.belongsTo(session.company,a.state().user().optLong("id",0L));}

    private void exportJson(JSONObject item) {
        // The record is copied through its JSON text, so the background export works on a snapshot
        // unaffected by later changes to the card's object.
        if(!currentExportOwner())return; final long generation=a.session().generation(); final long owner=a.state().user().optLong("id",0L); final String company=a.state().companyCode(); final JSONObject copy; try{copy=new JSONObject(item.toString());}catch(Exception exception){UiKit.toast(a,"Nachweis konnte nicht exportiert werden.");return;}
        // Ownership and generation are checked before the file is created and again before it is
        // shared. If the session changed or the user left this screen, the new file is deleted
        // instead of shared, and a failure after creation deletes it too.
        WorkRecordStore.runAsync(() -> { File created=null; try{if(generation!=a.session().generation()||!currentExportOwner())return;created=WorkRecordJsonExport.create(a,copy,company,owner);final File target=created;a.runOnUiThread(()->{if(generation!=a.session().generation()||!currentExportOwner()||!page.isAttachedToWindow()||!key().equals(a.router().current())){target.delete();return;}try{WorkRecordJsonExport.share(a,target);}catch(Exception exception){UiKit.toast(a,"Keine passende App zum Speichern oder Teilen der JSON-Datei verfügbar.");}});}catch(Exception exception){if(created!=null)created.delete();a.runOnUiThread(()->{if(generation==a.session().generation()&&currentOwner())UiKit.toast(a,"Nachweis konnte nicht als JSON gesichert werden.");});} });
    }

    /**
     * A value that is empty after cleaning becomes a dash; any other value is formatted as a time.
     */
    private static String safeTime(String value) { value = UiKit.cleanText(value); return value.isEmpty() ? "—" : UiKit.fmtTime(value); }
    private int calcMinutes(EditText start, EditText end, EditText pause) { return WorkTimeMath.calculateMinutes(start.getText().toString().trim(),end.getText().toString().trim(),parse(pause.getText().toString())); }
    /**
     * Blank or non-numeric input yields 0.
     */
    private int parse(String value) { try { return Integer.parseInt(value.trim()); } catch (Exception ignored) { return 0; } }
    /**
     * Returns the first category with this id and a non-empty name; otherwise "Ohne Objekt".
     */
    private String categoryName(int id) { for (int i=0;i<categories.length();i++) { JSONObject item=categories.optJSONObject(i); if(item!=null&&item.optInt("id")==id){String name=UiKit.value(item,"name"); if(!name.isEmpty())return name;}} return "Ohne Objekt"; }
    /**
     * Turns yyyy-MM-dd into a German month and year; an unparsable value gives "Unbekannter
     * Monat".
     */
    private String monthLabel(String value) { try { java.util.Date date=new java.text.SimpleDateFormat("yyyy-MM-dd",java.util.Locale.GERMANY).parse(value); return new java.text.SimpleDateFormat("MMMM yyyy",java.util.Locale.GERMANY).format(date); } catch (Exception ignored) { return "Unbekannter Monat"; } }
    /**
     * The picker opens at the field's current time when it matches two digits, a colon and two
     * digits, and at the current time otherwise. The result is written zero-padded; for example, 7
     * and 5 become 07:05.
     */
    private void pickTime(EditText target) { java.util.Calendar calendar=java.util.Calendar.getInstance(); String value=target.getText().toString().trim(); if(value.matches("\\d{2}:\\d{2}")){try{String[] parts=value.split(":");calendar.set(java.util.Calendar.HOUR_OF_DAY,Integer.parseInt(parts[0]));calendar.set(java.util.Calendar.MINUTE,Integer.parseInt(parts[1]));}catch(Exception ignored){}} new android.app.TimePickerDialog(a,(view,hour,minute)->target.setText(String.format(java.util.Locale.GERMANY,"%02d:%02d",hour,minute)),calendar.get(java.util.Calendar.HOUR_OF_DAY),calendar.get(java.util.Calendar.MINUTE),true).show(); }
    /**
     * The picker opens at today. Calendar months are zero-based, so March, reported as 2, is
     * written as 03.
     */
    private void pickDate(EditText target){java.util.Calendar calendar=java.util.Calendar.getInstance();new android.app.DatePickerDialog(a,(view,year,month,day)->target.setText(String.format(java.util.Locale.GERMANY,"%04d-%02d-%02d",year,month+1,day)),calendar.get(java.util.Calendar.YEAR),calendar.get(java.util.Calendar.MONTH),calendar.get(java.util.Calendar.DAY_OF_MONTH)).show();}
}
