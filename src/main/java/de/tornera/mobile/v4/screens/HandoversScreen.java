/*
 * Manages handover protocols for shifts or sites and for material or equipment, listing
 * server-confirmed records next to copies kept on the device and letting the user create, sign,
 * save, release and transmit them. build checks the permission, opens a HandoverStore for the
 * session, company and user, and calls load, which fetches the options and then the list and
 * redraws the page after each step. Every asynchronous callback re-checks current(), so results
 * that arrive after the session generation changes are dropped. The nested Form edits one payload:
 * each change clears both signatures and schedules an 800 ms autosave, and releasing validates,
 * stores and starts sync, which posts the ready and retry rows one after another.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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
import de.tornera.mobile.v4.HandoverExport;
import de.tornera.mobile.v4.HandoverStore;
import de.tornera.mobile.v4.SignatureView;
import de.tornera.mobile.v4.UiKit;
import de.tornera.mobile.v4.WorkRecordExport;
import de.tornera.mobile.v4.WorkRecordStore;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state is confined to the UI thread: background work from WorkRecordStore.runAsync hands
 * its results back through runOnUiThread before it touches views or these fields.
 */
public final class HandoversScreen extends BaseScreen {
  /**
   * Container that render empties and refills, so the page header added by page() survives each
   * redraw.
   */
  private LinearLayout content;
  /**
   * Server lists of categories, shifts and receipts. It starts empty, so a form opened before the
   * options arrive offers only "Ohne Zuordnung" plus any placeholder that withMissing adds for
   * prefilled ids.
   */
  private JSONObject options = new JSONObject();
  private HandoverStore store;
  /**
   * Session generation captured in build. It is passed with every request and compared in
   * current() to reject late results.
   */
  private long generation;
  /**
   * Counts render calls. Each render keeps its own number so that a slow local read can tell it
   * has been superseded.
   */
  private int renders;
  /**
   * Set while a sync run is in progress. It blocks a second sync and switches the sync button to a
   * disabled "running" label; it is cleared when the run ends or fails.
   */
  private boolean syncing;
  /**
   * The detail or form dialog currently shown. It is dismissed when the page detaches, and a
   * dialog's dismiss listener clears it only if it still points to that same dialog, so a newer
   * dialog stays tracked.
   */
  private AlertDialog activeDialog;
  /**
   * The open signature pad dialog, tracked separately so that detaching the page can close it on
   * top of the form.
   */
  private AlertDialog signatureDialog;

  @Override public String key() { return "handovers"; }

  /**
   * Without the permission, or if the store cannot be created, the page shows an error and nothing
   * is loaded.
   */
  @Override public View build(AppActivity activity) {
    page(activity, "Übergabeprotokolle", "Schicht, Objekt, Material und Geräte – Entwürfe funktionieren auch im Funkloch.");
    if (!a.state().can("handovers")) {
      page.addView(UiKit.error(a, "Keine Berechtigung für Übergabeprotokolle."));
      return page;
    }
    // Dismissing the form dialog here runs its dismiss listener, which autosaves unsaved edits
    // unless the form was already closed.
    page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {}
      @Override public void onViewDetachedFromWindow(View v) {
        if (signatureDialog != null) signatureDialog.dismiss();
        if (activeDialog != null) activeDialog.dismiss();
      }
    });
    // The generation is read before the store is built, so every later request and check is scoped
    // to this session.
    generation = a.session().generation();
    try {
      // The store is bound to the session, the company code and the user id. optLong yields 0 when
      // the user object has no id.
      store = new HandoverStore(a, a.session(), a.state().companyCode(), a.state().user().optLong("id"));
    } catch (Exception e) { page.addView(UiKit.error(a, e.getMessage())); return page; }
    content = new LinearLayout(a); content.setOrientation(LinearLayout.VERTICAL); page.addView(content); load();
    return page;
  }

  /**
   * All three conditions must hold: a store exists, the session generation is unchanged, and the
   * store reports itself current.
   */
  private boolean current() { return store != null && generation == a.session().generation() && store.current(); }

  /**
   * Draws three times in sequence: right away with only the local rows, again after the options
   * call, and again after the list call. Because the list request starts inside the options
   * callback, the list render always comes last.
   */
  private void load() {
    if (!current()) return;
    render(null, "");
    a.api().getForSession(generation, "handovers/options", null, optionsResult -> {
      if (!current()) return;
      // A failed options call keeps the previous options, so forms still work with data from an
      // earlier load.
      if (optionsResult.ok) options = optionsResult.data;
      render(null, optionsResult.ok ? "" : optionsResult.message);
      a.api().getForSession(generation, "handovers/list", null, listResult -> {
        if (!current()) return;
        render(listResult.ok ? listResult.data : null, listResult.ok ? "" : listResult.message);
      });
    });
  }

  /**
   * Local rows are read off the UI thread and appended when ready, unless a later render has
   * cleared the list in the meantime. The server section below is added synchronously, so local
   * cards normally end up below it. A null serverResult renders only the actions and the local rows.
   */
  private void render(JSONObject serverResult, String message) {
    if (!current()) return;
    // Captured before the asynchronous local read so that its callback can compare this value with
    // renders.
    int render = ++renders;
    // Each render rebuilds everything, which is why paging and reloads replace the list instead of
    // appending to it.
    content.removeAllViews();
    LinearLayout actions = UiKit.row(a); Button shift = UiKit.primary(a, "+ Schicht / Objekt");
    shift.setTag("handover-new-shift"); shift.setOnClickListener(v -> form("shift", null));
    actions.addView(shift, new LinearLayout.LayoutParams(0, UiKit.dp(a,50),1)); Button material = UiKit.secondary(a, "+ Material / Geräte");
    material.setTag("handover-new-material"); material.setOnClickListener(v -> form("material", null));
    actions.addView(material, new LinearLayout.LayoutParams(0, UiKit.dp(a,50),1)); content.addView(actions);
    content.addView(UiKit.muted(a, "Entwürfe werden nach Änderungen verschlüsselt zwischengespeichert. Zur Übertragung freigegebene Protokolle bleiben unverändert. Lokale Daten werden hier nicht automatisch gelöscht. Materialbestände werden ausschließlich in der Materialverwaltung gebucht.")); Button sync = UiKit.secondary(a, syncing ? "Übertragung läuft …" : "Freigegebene Übergaben synchronisieren");
    // The button is disabled while syncing; sync() also returns early in that case.
    sync.setTag("handover-sync"); sync.setEnabled(!syncing); sync.setOnClickListener(v -> sync()); content.addView(sync);
    if (!message.isEmpty()) content.addView(UiKit.muted(a, message));
    // store.read runs on a background thread. Its rows are appended later, so they normally land
    // below the server section that is added further down in this same call.
    WorkRecordStore.runAsync(() -> {
      try {
        JSONArray local = store.read();
        a.runOnUiThread(() -> {
          // Drops the result if the session changed or a newer render has already cleared the
          // content.
          if (!current() || render != renders) return;
          content.addView(UiKit.section(a, "AUF DIESEM GERÄT"));
          // Iterates from the last stored row to the first, so rows appended later appear on top.
          // Entries that are not objects are skipped.
          for (int i=local.length()-1;i>=0;i--) { JSONObject value=local.optJSONObject(i); if(value!=null) localCard(value); }
          if(local.length()==0) content.addView(UiKit.muted(a,"Noch keine lokalen Übergaben.")); });
      } catch(Exception e) { a.runOnUiThread(() -> { if(current() && render == renders) content.addView(UiKit.error(a,e.getMessage())); }); }
    });
    // A null server result, as used during loading and syncing, ends the render after the actions
    // and the local rows.
    if (serverResult == null) return;
    content.addView(UiKit.section(a, "VOM SERVER BESTÄTIGT"));
    JSONArray records = serverResult.optJSONArray("records");
    if (records != null) for (int i=0;i<records.length();i++) {
      JSONObject record = records.optJSONObject(i); if(record==null) continue;
      LinearLayout card = UiKit.card(a); JSONObject payload=record.optJSONObject("payload");
      card.addView(UiKit.h3(a,"#"+record.optLong("id")+" · "+kind(payload)));
      // Details are fetched per record id when the button is pressed. A failed fetch shows a toast
      // instead of a dialog.
      card.addView(UiKit.body(a,payload==null?"":payload.optString("captured_at"))); Button details=UiKit.secondary(a,"Ansehen / PDF / Korrektur"); details.setOnClickListener(v -> a.api().getForSession(generation,"handovers/detail",jsonWith("id",record.optLong("id")),result -> { if(current()) { if(result.ok) details(result.data.optJSONObject("record")); else errorToast(result.message); } })); card.addView(details); content.addView(card);
    }
    // Paging: when next_before_id is positive, the button requests the page before that id and
    // renders it in place of the current list. A failed request leaves the screen unchanged.
    if (serverResult.optLong("next_before_id")>0) { Button older=UiKit.secondary(a,"Ältere Protokolle"); older.setOnClickListener(v -> a.api().getForSession(generation,"handovers/list",jsonWith("before_id",serverResult.optLong("next_before_id")),result -> { if(current() && result.ok) render(result.data,""); })); content.addView(older); }
  }

  /**
   * Any payload whose kind is not "material", including a null payload, is shown as a shift/site
   * handover.
   */
  private String kind(JSONObject payload) { return payload != null && "material".equals(payload.optString("kind")) ? "Material / Geräte" : "Schicht / Objekt"; }

  /**
   * Builds one card for a stored row. The buttons offered depend on the row's state and on the
   * store's canRemove rule.
   */
  private void localCard(JSONObject local) {
    JSONObject payload=local.optJSONObject("payload"); String state=local.optString("state"); LinearLayout card=UiKit.card(a);
    card.setTag("handover-local-"+local.optString("client_uuid"));
    // States other than confirmed, draft and action_required, such as ready and retry, are all
    // labelled as released but not yet confirmed.
    card.addView(UiKit.h3(a, kind(payload))); String stateLabel="confirmed".equals(state)?"Server bestätigt":"draft".equals(state)?"Entwurf · nur lokal":"action_required".equals(state)?"Nicht bestätigt · Aktion erforderlich":"Freigegeben · noch nicht vom Server bestätigt";
    card.addView(UiKit.body(a,stateLabel+"\n"+(payload==null?"":payload.optString("captured_at")))); if(!local.optString("error").isEmpty()) card.addView(UiKit.error(a,local.optString("error"))); Button open=UiKit.secondary(a, "draft".equals(state)?"Entwurf fortsetzen":"Ansehen / PDF");
    // A draft reopens the form with its payload. Any other row shows the server record stored with
    // it, or, if there is none, its own payload wrapped as an unconfirmed record.
    open.setOnClickListener(v -> { if("draft".equals(state)) form(payload.optString("kind"),payload); else { JSONObject remote=local.optJSONObject("server_record"); details(remote==null?localRecord(payload):remote); } }); card.addView(open);
    // Removal goes through storage(), so the store is changed off the UI thread and the list is
    // reloaded only if the session is still current.
    if(HandoverStore.canRemove(local)) { Button remove=UiKit.secondary(a,"Lokale Kopie entfernen"); remove.setOnClickListener(v -> confirm("Lokale Kopie entfernen?","Ein nicht übertragener Entwurf geht dabei verloren. Serverbestätigte Originale bleiben erhalten.",()->storage(()->store.remove(local.optString("client_uuid")),this::load))); card.addView(remove); }
    // Only a 422 validation rejection offers this. The copy gets a fresh client_uuid and empty
    // signatures, so it is saved as a new entry next to the rejected one and has to be signed
    // again.
    if("action_required".equals(state)&&local.optInt("sync_http")==422&&"VALIDATION_ERROR".equals(local.optString("sync_code"))) { Button correct=UiKit.secondary(a,"Abgewiesenen Inhalt korrigieren"); correct.setOnClickListener(v->{ try{ JSONObject corrected=new JSONObject(payload.toString()).put("client_uuid",UUID.randomUUID().toString()).put("giver_signature","").put("taker_signature",""); form(corrected.optString("kind"),corrected);}catch(Exception e){errorToast(e.getMessage());} }); card.addView(correct); }
    // Posts the stored payload again through send and reloads the list once the store has been
    // updated.
    if("action_required".equals(state)) { Button check=UiKit.secondary(a,"Serverstatus erneut prüfen"); check.setOnClickListener(v->send(local,()->load())); card.addView(check); }
    content.addView(card);
  }

  /**
   * Marks the payload as unconfirmed, so details shows the "Nur lokal" text and does not offer a
   * correction.
   */
  private static JSONObject localRecord(JSONObject payload) { JSONObject value=new JSONObject(); try { value.put("payload",payload).put("confirmed",false);} catch(Exception ignored) {} return value; }

  private void details(JSONObject record) {
    if (record == null || !current()) return; JSONObject payload=record.optJSONObject("payload"); if(payload==null) return;
    LinearLayout root=new LinearLayout(a); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(20,10,20,10); root.addView(UiKit.body(a,record.optBoolean("confirmed")?"Serverbestätigt #"+record.optLong("id"):"Nur lokal – nicht vom Server bestätigt"));
    // Missing keys come back from optString as empty strings, so every label is always shown.
    String[]keys={"captured_at","giver_name","taker_name","condition","notes","open_tasks","correction_reason"}; for(String key:keys) UiKit.addField(root,a,label(key),payload.optString(key)); JSONArray items=payload.optJSONArray("items");
    if(items!=null) for(int i=0;i<items.length();i++){JSONObject item=items.optJSONObject(i); if(item!=null)root.addView(UiKit.body(a,item.optString("name")+" · "+item.optString("quantity")+" "+item.optString("unit")+" · "+item.optString("serial_number")+"\n"+item.optString("condition")));}
    // A signature preview is added only when its data is non-empty; the label is shown either way.
    String[]signs={"giver_signature","taker_signature"}; for(String key:signs){ root.addView(UiKit.muted(a,label(key))); if(!payload.optString(key).isEmpty()) root.addView(UiKit.signaturePreview(a,payload.optString(key)),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,120))); }
    if(record.optLong("corrected_by_id")>0) root.addView(UiKit.body(a,"Korrigiert durch #"+record.optLong("corrected_by_id"))); Button share=UiKit.secondary(a,"PDF teilen"); share.setOnClickListener(v->export(record,false)); root.addView(share); Button print=UiKit.secondary(a,"Drucken"); print.setOnClickListener(v->export(record,true)); root.addView(print);
    // Corrections are offered only for confirmed records that have not been corrected yet. The
    // copy gets a new uuid, corrects_id set to this record, captured_at set to now, and an empty
    // reason and signatures. The detail dialog is closed before the form opens.
    if(record.optBoolean("confirmed")&&record.optLong("corrected_by_id")==0){Button correct=UiKit.secondary(a,"Begründete Korrektur erstellen");correct.setOnClickListener(v->{try{JSONObject corrected=new JSONObject(payload.toString());corrected.put("client_uuid",UUID.randomUUID().toString()).put("corrects_id",record.getLong("id")).put("captured_at",now()).put("correction_reason","").put("giver_signature","").put("taker_signature","");if(activeDialog!=null)activeDialog.dismiss();form(corrected.optString("kind"),corrected);}catch(Exception e){errorToast(e.getMessage());}});root.addView(correct);}
    // The dismiss listener clears activeDialog only while it still refers to this dialog, because
    // the correction path may already have replaced it with a form.
    ScrollView scroll=new ScrollView(a);scroll.addView(root);AlertDialog dialog=new AlertDialog.Builder(a).setTitle(kind(payload)).setView(scroll).setNegativeButton("Schließen",null).create();activeDialog=dialog;dialog.setOnDismissListener(d->{if(activeDialog==dialog)activeDialog=null;});dialog.show();
  }

  /**
   * The PDF is written off the UI thread. If the session changed meanwhile, the file is deleted
   * instead of being shared or printed.
   */
  private void export(JSONObject record, boolean print) { WorkRecordStore.runAsync(() -> { try { File file = HandoverExport.create(a, record); a.runOnUiThread(() -> { if (!current()) { file.delete(); return; } if (print) WorkRecordExport.print(a, file); else HandoverExport.share(a, file); }); } catch (Exception e) { a.runOnUiThread(() -> errorToast(e.getMessage())); } }); }

  /**
   * Runs the store work in the background and calls done on the UI thread only while the session
   * is still current. Exceptions become a toast.
   */
  private void storage(Runnable work, Runnable done) { WorkRecordStore.runAsync(() -> { try { if (!current()) return; work.run(); a.runOnUiThread(() -> { if (current()) done.run(); }); } catch (Exception e) { a.runOnUiThread(() -> { if (current()) errorToast(e.getMessage()); }); } }); }

  /**
   * The bootstrap call serves as a connectivity probe. A failed or cached answer counts as offline
   * and ends the run with a message, leaving the rows untouched.
   */
  private void sync() {
    if (syncing || !current()) return; syncing = true; render(null, "");
    a.api().getForSession(generation, "bootstrap", null, result -> {
      if (!current()) { syncing=false; return; }
      if (!result.ok || result.fromCache) { syncing=false; render(null,"Keine aktuelle Serververbindung. Freigegebene Übergaben bleiben lokal erhalten."); return; }
      // Only rows in state ready or retry are collected. Drafts and action_required rows are left
      // out.
      WorkRecordStore.runAsync(()->{ try { JSONArray rows=store.read(); ArrayList<JSONObject> ready=new ArrayList<>(); for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i); if("ready".equals(row.optString("state"))||"retry".equals(row.optString("state"))) ready.add(row);} a.runOnUiThread(()->syncNext(ready,0)); } catch(Exception e){a.runOnUiThread(()->{syncing=false;errorToast(e.getMessage());});} });
    });
  }

  /**
   * Sends rows strictly one at a time: each send calls back into this method with the next index.
   * After the last row it clears syncing and reloads, for example after three rows it reloads
   * after index 3.
   */
  private void syncNext(ArrayList<JSONObject> ready,int index){ if(!current()){syncing=false;return;} if(index>=ready.size()){syncing=false;load();return;} send(ready.get(index),()->syncNext(ready,index+1)); }

  /**
   * A live success with a record confirms the row. A success without a record is stored as a 409
   * ACK_MISMATCH failure, and a failed or cached result stores the server status, code and
   * message. done runs only after the store update, and a store exception clears syncing and
   * reloads.
   */
  private void send(JSONObject local,Runnable done){ if(!current())return; JSONObject payload=local.optJSONObject("payload"); if(payload==null)return; a.api().postForSession(generation,"handovers/save",payload,result->{ if(!current())return; WorkRecordStore.runAsync(()->{ try{ if(result.ok&&!result.fromCache){ JSONObject record=result.data.optJSONObject("record"); try{ if(record==null) throw new IllegalStateException("Serverbestätigung fehlt."); store.confirmed(local.optString("client_uuid"),record);}catch(Exception e){store.failure(local.optString("client_uuid"),409,"ACK_MISMATCH",e.getMessage());} } else store.failure(local.optString("client_uuid"),result.status,result.code,result.message); a.runOnUiThread(()->{ if(current()) done.run(); }); }catch(Exception e){a.runOnUiThread(()->{syncing=false;if(current()){errorToast(e.getMessage());load();}});}}); }); }

  /**
   * Local time with offset, to the second. A zero offset formats as "Z", which is rewritten to
   * "+00:00" so the offset always has the numeric form.
   */
  private static String now(){return OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")).replaceAll("Z$","+00:00");}

  /**
   * Falls back to the taker signature label for that key and for any key not listed.
   */
  private static String label(String key){switch(key){case "captured_at":return "Zeitpunkt der Übergabe";case "giver_name":return "Übergebende Person";case "taker_name":return "Übernehmende Person";case "condition":return "Zustand";case "notes":return "Vorkommnisse / Notizen";case "open_tasks":return "Offene Aufgaben";case "giver_signature":return "Unterschrift übergebend";case "correction_reason":return "Korrekturgrund";default:return "Unterschrift übernehmend";}}

  private void form(String kind, JSONObject prefill){ new Form(kind, prefill).open(); }

  /**
   * One form dialog editing one payload. The fields below hold its views, the captured signatures,
   * and the flags that coordinate the debounced autosave with explicit saves.
   */
  private final class Form {
    final String kind;
    final JSONObject prefill;
    /**
     * Taken from the prefill when present, otherwise generated. It stays fixed for the form's
     * lifetime, so every draft save carries the same client_uuid.
     */
    final String uuid;
    /**
     * The ISO value that goes into the payload. The captured_at field only shows a dd.MM.yyyy
     * HH:mm rendering of it.
     */
    String capturedAt;
    final LinearLayout box=new LinearLayout(a);
    final LinearLayout itemsBox=new LinearLayout(a);
    final Map<String,EditText> values=new LinkedHashMap<>();
    final ArrayList<Map<String,EditText>> items=new ArrayList<>();
    /**
     * Index 0 holds the giver's signature and index 1 the taker's, each as the data URL returned
     * by SignatureView.
     */
    final String[] signatures={"",""};
    final Button[] signatureButtons=new Button[2];
    /**
     * Posts to the main looper, so autosave runs on the UI thread where it may read the views.
     */
    final Handler handler=new Handler(Looper.getMainLooper());
    final TextView notice=UiKit.muted(a,"");
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending autosave before a new
     * one is scheduled.
     */
    final Runnable autoSave=this::saveAuto;
    JSONArray categories, shifts, receipts;
    Spinner category, shift, receipt, direction;
    AlertDialog dialog;
    /**
     * Incremented on every content or signature change. saveAuto compares it after writing to
     * detect edits made during the write.
     */
    int revision;
    /**
     * changed marks unsaved edits, closed stops further edits and saves, and working blocks edits
     * and saves while an explicit save runs.
     */
    boolean changed, closed, working;

    Form(String kind, JSONObject prefill){
      this.kind=kind;
      this.prefill=prefill==null?new JSONObject():prefill;
      // optString falls back to the fresh UUID only when the prefill has no client_uuid.
      uuid=this.prefill.optString("client_uuid",UUID.randomUUID().toString());
      capturedAt=this.prefill.optString("captured_at",now());
    }

    void open(){
      box.setOrientation(LinearLayout.VERTICAL); box.setPadding(24,8,24,20); itemsBox.setOrientation(LinearLayout.VERTICAL);
      box.addView(UiKit.muted(a,"Beide Unterschriften beziehen sich auf den sichtbaren Inhalt. Jede Inhaltsänderung verlangt neue Unterschriften. Server und Lager sind erst nach ausdrücklicher Bestätigung maßgeblich."));
      // Each list is copied and, if needed, extended with a placeholder entry for the prefilled
      // id, so old drafts keep their selection after the server stops offering it.
      categories=withMissing(options.optJSONArray("categories"),prefill.optLong("category_id"),"name"); shifts=withMissing(options.optJSONArray("shifts"),prefill.optLong("shift_id"),"title"); receipts=withMissing(options.optJSONArray("receipts"),prefill.optLong("material_receipt_id"),"receipt_number");
      category=select("Objekt",categories,"name",prefill.optLong("category_id")); shift=select("Einsatz (optional)",shifts,"title",prefill.optLong("shift_id")); receipt=select("Materialbeleg (optional)",receipts,"receipt_number",prefill.optLong("material_receipt_id"));
      // The hidden spinner is still built, so payload() can read all three without null checks.
      if("shift".equals(kind))receipt.setVisibility(View.GONE); else shift.setVisibility(View.GONE);
      // Direction exists only for material handovers. Position 1 means "return" and anything else
      // means "issue".
      if("material".equals(kind)){ direction=new Spinner(a);direction.setTag("handover-direction");direction.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,new String[]{"Ausgabe","Rückgabe"}));direction.setSelection("return".equals(prefill.optString("direction"))?1:0);box.addView(direction); }
      // captured_at defaults to now() only when the prefill lacks it. Its raw text is replaced on
      // the next line.
      for(String key:new String[]{"captured_at","giver_name","taker_name","condition","notes","open_tasks"})input(box,values,key,label(key),prefill.optString(key,"captured_at".equals(key)?now():""));
      // The field opens the pickers instead of the keyboard. If capturedAt cannot be parsed, the
      // raw text stays visible.
      EditText moment=values.get("captured_at");moment.setFocusable(false);moment.setClickable(true);try{moment.setText(OffsetDateTime.parse(capturedAt).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));}catch(Exception ignored){} moment.setOnClickListener(v->pickMoment(moment));
      // payload() first writes an empty correction_reason and then overwrites it from this field,
      // which exists only for corrections.
      if(prefill.optLong("corrects_id")>0){box.addView(UiKit.strong(a,"Korrektur zu Protokoll #"+prefill.optLong("corrects_id")));input(box,values,"correction_reason","Korrekturgrund",prefill.optString("correction_reason"));}
      // A material form always starts with at least one row. The add button refuses a 51st row,
      // matching the limit in validate.
      if("material".equals(kind)){box.addView(itemsBox);JSONArray existing=prefill.optJSONArray("items"); if(existing==null||existing.length()==0)addItem(null); else for(int i=0;i<existing.length();i++)addItem(existing.optJSONObject(i)); Button add=UiKit.secondary(a,"+ Materialposition");add.setOnClickListener(v->{if(items.size()>=50){errorToast("Höchstens 50 Positionen.");return;}addItem(null);edit();});box.addView(add);}
      // Prefilled signatures are kept and shown as saved until the first edit clears them.
      for(int i=0;i<2;i++){signatures[i]=prefill.optString(i==0?"giver_signature":"taker_signature"); Button button=UiKit.secondary(a,(i==0?"Übergebend":"Übernehmend")+": "+(signatures[i].isEmpty()?"Unterschreiben":"Unterschrift gespeichert")); button.setTag("handover-sign-"+i); signatureButtons[i]=button; final int index=i; button.setOnClickListener(v->sign(index)); box.addView(button);}
      notice.setTag("handover-form-message");box.addView(notice); Button draft=UiKit.secondary(a,"Entwurf sicher speichern"); draft.setTag("handover-save-draft"); draft.setOnClickListener(v->save(false)); box.addView(draft);
      Button release=UiKit.primary(a,"Unterzeichnet zur Übertragung freigeben"); release.setTag("handover-release"); release.setOnClickListener(v->save(true)); box.addView(release);
      // Cancels the pending autosave and sets closed before dismissing, so the dismiss listener
      // does not save the discarded changes.
      Button back=UiKit.secondary(a,"Formular schließen – Änderungen verwerfen");back.setOnClickListener(v->confirm("Änderungen verwerfen?","Noch nicht gesicherte Änderungen dieses Formulars gehen verloren. Bereits gespeicherte Entwürfe oder freigegebene Vorgänge bleiben erhalten.",()->{handler.removeCallbacks(autoSave);closed=true;dialog.dismiss();load();}));box.addView(back);
      // Watchers are attached only after the prefill text is set, so filling the fields does not
      // count as an edit or clear signatures.
      for(EditText value:values.values())watch(value); for(Map<String,EditText> item:items)for(EditText value:item.values())watch(value);
      // Only real selection changes count as edits, not the initial callback.
      for(Spinner spinner:new Spinner[]{category,shift,receipt,direction})if(spinner!=null){int[]selected=new int[]{spinner.getSelectedItemPosition()};spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){@Override public void onItemSelected(AdapterView<?> parent,View view,int position,long id){if(position!=selected[0]){selected[0]=position;edit();}}@Override public void onNothingSelected(AdapterView<?> parent){}});}
      // The dialog cannot be cancelled by back or an outside tap. Its negative button is rewired
      // after show to save(false), which keeps the dialog open if saving fails. Any other
      // dismissal autosaves unless the form is already closed.
      ScrollView scroll=new ScrollView(a);scroll.addView(box);dialog=new AlertDialog.Builder(a).setTitle(kind.equals("shift")?"Schicht- / Objektübergabe":"Material- / Geräteübergabe").setView(scroll).setNegativeButton("Speichern & schließen",null).create();dialog.setCancelable(false);dialog.setOnDismissListener(d->{if(!closed){handler.removeCallbacks(autoSave);saveAuto();closed=true;}if(activeDialog==dialog)activeDialog=null;});activeDialog=dialog;dialog.show();dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v->save(false));
      // A blank form counts as changed, so it is autosaved once after 800 ms even without edits. A
      // prefilled form waits for a real change.
      changed=prefill.length()==0;handler.postDelayed(autoSave,800);
    }

    /**
     * Deep-copies each option. When wanted is non-zero and no copy has that id, a placeholder is
     * appended; for wanted 7 that is an entry with id 7 labelled "Nicht mehr vorbereitet #7".
     * Errors become a toast and return what was copied so far.
     */
    JSONArray withMissing(JSONArray source,long wanted,String label){JSONArray result=new JSONArray();try{if(source!=null)for(int i=0;i<source.length();i++)result.put(new JSONObject(source.getJSONObject(i).toString()));boolean found=wanted==0;for(int i=0;i<result.length();i++)if(result.getJSONObject(i).optLong("id")==wanted)found=true;if(!found)result.put(new JSONObject().put("id",wanted).put(label,"Nicht mehr vorbereitet #"+wanted));}catch(Exception e){errorToast(e.getMessage());}return result;}

    /**
     * Position 0 is "Ohne Zuordnung", so option i sits at position i+1. An id of 0, or one that is
     * not found, selects position 0.
     */
    Spinner select(String label,JSONArray source,String field,long selected){box.addView(UiKit.muted(a,label));Spinner spinner=new Spinner(a);spinner.setTag(label.startsWith("Objekt")?"handover-category":label.startsWith("Einsatz")?"handover-shift":"handover-receipt");String[]labels=new String[source.length()+1];labels[0]="Ohne Zuordnung";int chosen=0;for(int i=0;i<source.length();i++){JSONObject option=source.optJSONObject(i);labels[i+1]=option==null?"":option.optString(field);if(option!=null&&option.optLong("id")==selected)chosen=i+1;}spinner.setAdapter(new ArrayAdapter<>(a,android.R.layout.simple_spinner_dropdown_item,labels));spinner.setSelection(chosen);box.addView(spinner);return spinner;}

    void input(LinearLayout parent,Map<String,EditText> target,String key,String labelText,String prefillText){parent.addView(UiKit.muted(a,labelText));EditText value=UiKit.input(a,labelText);value.setTag("handover-"+key);value.setText(prefillText);value.setSingleLine(false);value.setMaxLines(5);parent.addView(value,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));target.put(key,value);}

    /**
     * Quantity defaults to "1" and unit to "Stück" when absent. Watchers are added here only once
     * the dialog exists, because open() watches the initial rows itself.
     */
    void addItem(JSONObject item){JSONObject source=item==null?new JSONObject():item;LinearLayout card=UiKit.card(a);Map<String,EditText> row=new LinkedHashMap<>();for(String key:new String[]{"name","quantity","unit","serial_number","condition"})input(card,row,key,key.equals("name")?"Material / Gerät":key.equals("quantity")?"Menge":key.equals("unit")?"Einheit":key.equals("serial_number")?"Seriennummer (optional)":"Zustand der Position",source.optString(key,key.equals("quantity")?"1":key.equals("unit")?"Stück":""));for(Map.Entry<String,EditText> entry:row.entrySet())entry.getValue().setTag("handover-item-"+entry.getKey());items.add(row);Button remove=UiKit.secondary(a,"Position entfernen");remove.setOnClickListener(v->{items.remove(row);itemsBox.removeView(card);edit();});card.addView(remove);itemsBox.addView(card);if(dialog!=null)for(EditText value:row.values())watch(value);}

    void watch(EditText value){value.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){edit();}@Override public void afterTextChanged(Editable s){}});}

    // Any content change invalidates both signatures and schedules an autosave.
    void edit(){if(closed||working)return;for(int i=0;i<2;i++){signatures[i]="";Button button=signatureButtons[i];if(button!=null)button.setText((i==0?"Übergebend":"Übernehmend")+": Unterschreiben");}changed=true;revision++;handler.removeCallbacks(autoSave);handler.postDelayed(autoSave,800);}

    /**
     * The positive button's listener is set after show, so an empty pad keeps the dialog open with
     * a toast. A signature changes only its own slot, bumps the revision and reschedules the
     * autosave.
     */
    void sign(int index){SignatureView pad=new SignatureView(a);pad.setTag("handover-signature-pad");LinearLayout signature=new LinearLayout(a);signature.setOrientation(LinearLayout.VERTICAL);signature.addView(pad,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,UiKit.dp(a,190)));Button clear=UiKit.secondary(a,"Unterschrift leeren");clear.setOnClickListener(x->pad.clear());signature.addView(clear);AlertDialog signDialog=new AlertDialog.Builder(a).setTitle(index==0?"Übergebende Person":"Übernehmende Person").setView(signature).setNegativeButton("Abbrechen",null).setPositiveButton("Übernehmen",null).create();signDialog.setOnShowListener(d->signDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x->{if(pad.isEmpty()){errorToast("Bitte unterschreiben.");return;}signatures[index]=pad.dataUrl();signatureButtons[index].setText((index==0?"Übergebend":"Übernehmend")+": Unterschrift gespeichert");changed=true;revision++;handler.removeCallbacks(autoSave);handler.postDelayed(autoSave,800);signDialog.dismiss();}));signatureDialog=signDialog;signDialog.setOnDismissListener(d->{if(signatureDialog==signDialog)signatureDialog=null;});signDialog.show();}

    /**
     * Subtracts one for the "Ohne Zuordnung" entry. Position 0 looks up index -1, gets null and
     * yields id 0.
     */
    long selected(Spinner spinner,JSONArray source){JSONObject selected=source.optJSONObject(spinner.getSelectedItemPosition()-1);return selected==null?0:selected.optLong("id");}

    /**
     * Text is trimmed and captured_at comes from capturedAt, not from the display field. shift_id
     * and material_receipt_id are forced to 0 for the kind they do not apply to.
     */
    JSONObject payload()throws Exception{JSONObject result=new JSONObject().put("client_uuid",uuid).put("kind",kind).put("category_id",selected(category,categories)).put("shift_id",kind.equals("shift")?selected(shift,shifts):0L).put("material_receipt_id",kind.equals("material")?selected(receipt,receipts):0L).put("corrects_id",prefill.optLong("corrects_id")).put("correction_reason","").put("direction",direction==null?"":direction.getSelectedItemPosition()==1?"return":"issue").put("giver_signature",signatures[0]).put("taker_signature",signatures[1]);for(Map.Entry<String,EditText> entry:values.entrySet())result.put(entry.getKey(),"captured_at".equals(entry.getKey())?capturedAt:entry.getValue().getText().toString().trim());JSONArray all=new JSONArray();for(Map<String,EditText>row:items){JSONObject item=new JSONObject();for(Map.Entry<String,EditText>entry:row.entrySet())item.put(entry.getKey(),entry.getValue().getText().toString().trim());all.put(item);}result.put("items",all);return result;}

    /**
     * Opens the date picker, then the time picker, starting from capturedAt or, if it cannot be
     * parsed, from now. The picker's month is zero-based, hence the +1 and -1. The result is read
     * in the system time zone and counts as an edit, so the signatures are cleared.
     */
    void pickMoment(EditText target){OffsetDateTime current;try{current=OffsetDateTime.parse(capturedAt);}catch(Exception e){current=OffsetDateTime.now();}final OffsetDateTime base=current;new DatePickerDialog(a,(view,y,month,day)->new TimePickerDialog(a,(timeView,hour,minute)->{ZonedDateTime time=LocalDateTime.of(y,month+1,day,hour,minute).atZone(ZoneId.systemDefault());capturedAt=time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")).replaceAll("Z$","+00:00");target.setText(time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));edit();},base.getHour(),base.getMinute(),true).show(),base.getYear(),base.getMonthValue()-1,base.getDayOfMonth()).show();}

    /**
     * Length is counted in code points, so an emoji counts once. Control characters below 32 other
     * than tab, LF and CR are rejected with the same message as an overlong value.
     */
    void textLimit(JSONObject payload,String key,int maximum,boolean required,String label) throws Exception{String value=payload.optString(key);if(required&&value.isEmpty())throw new IllegalStateException("Bitte "+label+" angeben.");if(value.codePointCount(0,value.length())>maximum||value.chars().anyMatch(c->c<32&&c!=9&&c!=10&&c!=13))throw new IllegalStateException(label+" bitte prüfen (maximal "+maximum+" Zeichen).");}

    /**
     * Runs only on release. The time must be in year 2000 or later and at most five minutes ahead.
     * A quantity such as "1,5" becomes "1.5", matches the pattern, and is written back into the
     * payload as "1.500". A serial number requires quantity 1 and must not repeat. A correction
     * needs a reason of at least five UTF-16 chars.
     */
    void validate(JSONObject payload)throws Exception{OffsetDateTime captured=OffsetDateTime.parse(payload.getString("captured_at"));if(captured.getYear()<2000||captured.isAfter(OffsetDateTime.now().plusMinutes(5)))throw new IllegalStateException("Bitte den Zeitpunkt der Übergabe prüfen.");textLimit(payload,"giver_name",190,true,"übergebende Person");textLimit(payload,"taker_name",190,true,"übernehmende Person");textLimit(payload,"condition",3000,true,"Zustand");textLimit(payload,"notes",8000,false,"Notizen");textLimit(payload,"open_tasks",8000,false,"offene Aufgaben");textLimit(payload,"correction_reason",1000,false,"Korrekturgrund");if(kind.equals("shift")&&payload.optLong("category_id")<=0)throw new IllegalStateException("Bitte ein vorbereitetes Objekt auswählen.");JSONArray all=payload.getJSONArray("items");if(kind.equals("material")&&(all.length()<1||all.length()>50))throw new IllegalStateException("Eine bis fünfzig Materialpositionen angeben.");HashSet<String>serials=new HashSet<>();for(int i=0;i<all.length();i++){JSONObject item=all.getJSONObject(i);String prefix="Position "+(i+1)+": ";textLimit(item,"name",190,true,prefix+"Material / Gerät");textLimit(item,"unit",30,true,prefix+"Einheit");textLimit(item,"condition",1000,true,prefix+"Zustand");textLimit(item,"serial_number",190,false,prefix+"Seriennummer");String quantityText=item.optString("quantity").replace(',','.');if(!quantityText.matches("(0|[1-9][0-9]{0,5})([.][0-9]{1,3})?"))throw new IllegalStateException(prefix+"Menge mit höchstens drei Nachkommastellen angeben.");BigDecimal quantity=new BigDecimal(quantityText);if(quantity.signum()<=0)throw new IllegalStateException(prefix+"Menge muss größer als null sein.");String serial=item.optString("serial_number");if(!serial.isEmpty()&&(quantity.compareTo(BigDecimal.ONE)!=0||!serials.add(serial)))throw new IllegalStateException(prefix+"Einzelgeräte benötigen Menge 1 und eindeutige Seriennummern.");item.put("quantity",quantity.setScale(3).toPlainString());}if(signatures[0].isEmpty()||signatures[1].isEmpty())throw new IllegalStateException("Beide Unterschriften sind erforderlich.");if(payload.optLong("corrects_id")>0&&payload.optString("correction_reason").length()<5)throw new IllegalStateException("Bitte die Korrektur begründen.");}

    /**
     * Enables or disables the view and its whole subtree, so no button or field reacts during a
     * save.
     */
    void enable(View view,boolean enabled){view.setEnabled(enabled);if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++)enable(group.getChildAt(i),enabled);}}

    /**
     * Takes a snapshot of the payload and the revision before the background write. If the
     * revision moved meanwhile, changed stays set and another autosave is scheduled unless the
     * form has closed. A failed write leaves changed set and shows the error in the notice.
     */
    void saveAuto(){if(!changed||working||!current())return;try{JSONObject payload=payload();int savedRevision=revision;notice.setText("Wird lokal gespeichert …");WorkRecordStore.runAsync(()->{try{store.saveDraft(payload);a.runOnUiThread(()->{if(!current())return;if(savedRevision==revision){changed=false;notice.setText("Entwurf sicher auf diesem Gerät gespeichert.");}else if(!closed)handler.postDelayed(autoSave,800);});}catch(Exception e){a.runOnUiThread(()->{if(current())notice.setText("Nicht gesichert: "+e.getMessage()+" Formular geöffnet lassen und erneut speichern.");});}});}catch(Exception e){notice.setText(e.getMessage());}}

    /**
     * Only a release is validated, and a validation error only updates the notice. On success
     * closed is set before dismissing, so the dismiss listener skips its autosave; a release then
     * starts sync. On failure the form is enabled again for another attempt.
     */
    void save(boolean release){if(working||!current())return;try{JSONObject payload=payload();if(release)validate(payload);working=true;enable(box,false);handler.removeCallbacks(autoSave);notice.setText("Wird lokal gespeichert …");WorkRecordStore.runAsync(()->{try{store.saveDraft(payload);if(release)store.release(uuid);a.runOnUiThread(()->{working=false;if(!current())return;changed=false;closed=true;dialog.dismiss();load();if(release)sync();});}catch(Exception e){a.runOnUiThread(()->{working=false;enable(box,true);notice.setText("Nicht gespeichert: "+e.getMessage());});}});}catch(Exception e){notice.setText(e.getMessage());}}
  }
}
