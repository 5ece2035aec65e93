/*
 * Keeps one company's and one user's handover entries as a single JSON array on disk. Each entry
 * wraps a payload with a state that moves from draft to ready on release, then to retry,
 * action_required or confirmed. Every access first checks that the session still has the
 * generation, company, user and offline owner captured at construction. All writes go through
 * mutate, which reads the whole array and applies one change to the entry matched by client_uuid.
 * It then checks the size limits and the session again before writing the array back.
 */
package de.tornera.mobile.v4;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owner-locked, size-bounded local store for handover drafts, signatures and server confirmations. */
public final class HandoverStore {
    private final SessionStore sessions;
    private final ScopedWorkRecordStorage disk;
    private final String company;
    private final long user;
    private final long generation;

    public HandoverStore(Context context, SessionStore sessions, String company, long user) {
        // Company is trimmed and upper-cased so comparisons with the session ignore case and
        // whitespace, and the session generation is fixed here.
        this.sessions = sessions; this.company = company.trim().toUpperCase(Locale.ROOT); this.user = user; generation = sessions.generation(); requireCurrent();
        disk = new ScopedWorkRecordStorage(new File(context.getFilesDir(), "zk_handovers_v1"), this.company, user, AndroidLocalKeys::get, "zeitkommando-handovers-v1");
    }
    public boolean current() { try { requireCurrent(); return true; } catch (Exception ignored) { return false; } }
    private void requireCurrent() {
        SessionStore.Session now = sessions.load();
        if (now == null || generation != sessions.generation() || !company.equals(now.company.trim().toUpperCase(Locale.ROOT)) || now.offlineUserId != user || !OfflineReadPolicy.owner(now.offlineScope, user))
            throw new IllegalStateException("Bestätigte Anmeldung wurde geändert. Lokale Übergaben bleiben beim ursprünglichen Konto.");
    }

    /**
     * In both read and mutate, the SessionStore lock is taken first and the storage lock second.
     */
    public JSONArray read() {
        synchronized (SessionStore.LOCK) {
            requireCurrent();
            synchronized (ScopedWorkRecordStorage.LOCK) {
                try { return new JSONArray(disk.read()); } catch (Exception e) { throw new IllegalStateException("Lokale Übergaben sind nicht lesbar. Vorhandene verschlüsselte Daten bleiben erhalten.", e); }
            }
        }
    }
    public JSONObject find(String id) { JSONArray all = read(); for (int i=0;i<all.length();i++){ JSONObject entry=all.optJSONObject(i); if (entry!=null && id.equals(entry.optString("client_uuid"))) return entry; } return null; }
    /**
     * Only drafts may be overwritten. The payload is deep-copied through its JSON text, and an
     * entry with an unknown id is appended.
     */
    public void saveDraft(JSONObject payload) { mutate(payload.optString("client_uuid"), (all,index,entry)->{
        if (entry!=null && !"draft".equals(entry.optString("state"))) throw new IllegalStateException("Freigegebene Unterschriften können nicht überschrieben werden. Zuerst Serverstatus prüfen; bestätigte Protokolle über eine Korrektur ergänzen.");
        JSONObject fresh=new JSONObject().put("client_uuid",payload.getString("client_uuid")).put("payload",new JSONObject(payload.toString())).put("state","draft").put("owner_user_id",user).put("owner_company",company).put("saved_at_ms",System.currentTimeMillis());
        if(index<0) all.put(fresh); else all.put(index,fresh); }); }
    /**
     * Both signatures must be non-empty before a draft becomes ready.
     */
    public void release(String id) { mutate(id, (all,index,entry)->{ if(entry==null||!"draft".equals(entry.optString("state"))) throw new IllegalStateException("Entwurf fehlt oder wurde bereits freigegeben."); JSONObject data=entry.getJSONObject("payload"); if(data.optString("giver_signature").isEmpty()||data.optString("taker_signature").isEmpty()) throw new IllegalStateException("Beide Unterschriften sind erforderlich."); entry.put("state","ready").put("error",""); }); }
    /**
     * Confirmed and unknown entries are left unchanged. OfflineReadPolicy.fallback picks retry or
     * action_required, and the error text is cut to 1000 characters.
     */
    public void failure(String id,int http,String code,String error){ mutate(id,(all,index,entry)->{ if(entry==null||"confirmed".equals(entry.optString("state")))return; entry.put("state",OfflineReadPolicy.fallback(http,code)?"retry":"action_required").put("sync_http",http).put("sync_code",code==null?"":code).put("error",error==null?"Übertragung fehlgeschlagen.":error.substring(0,Math.min(1000,error.length()))); }); }

    public void confirmed(String id,JSONObject server) { mutate(id,(all,index,entry)->{
        // The server record must belong to this user, have a positive id, be confirmed, carry this
        // client_uuid and match the stored payload.
        if(entry==null||server.optLong("created_by")!=user||server.optLong("id")<=0||!id.equals(server.getJSONObject("payload").optString("client_uuid"))||!server.optBoolean("confirmed")||!samePayload(entry.getJSONObject("payload"),server.getJSONObject("payload"))) throw new IllegalStateException("Serverbestätigung gehört nicht zu dieser lokalen Übergabe.");
        entry.put("state","confirmed").put("server_record",new JSONObject(server.toString())).put("error","");
    }); }
    /**
     * Missing ids read as 0 and missing strings as empty. Items must exist on both sides in the
     * same order, and quantities compare numerically, so a local 2,50 equals a server 2.5. A
     * non-numeric quantity throws rather than returning false.
     */
    private static boolean samePayload(JSONObject a,JSONObject b)throws Exception{
        for(String key:new String[]{"client_uuid","kind","captured_at","correction_reason","giver_name","taker_name","condition","notes","open_tasks","direction","giver_signature","taker_signature"}) if(!a.optString(key).equals(b.optString(key))) return false;
        for(String key:new String[]{"category_id","shift_id","material_receipt_id","corrects_id"}) if(a.optLong(key)!=b.optLong(key)) return false;
        JSONArray x=a.optJSONArray("items"),y=b.optJSONArray("items"); if(x==null||y==null||x.length()!=y.length()) return false;
        for(int i=0;i<x.length();i++){JSONObject m=x.getJSONObject(i),n=y.getJSONObject(i);for(String key:new String[]{"name","unit","serial_number","condition"})if(!m.optString(key).equals(n.optString(key)))return false;if(new BigDecimal(m.optString("quantity").replace(',','.')).compareTo(new BigDecimal(n.optString("quantity")))!=0)return false;}
        return true;
    }
    public static boolean canRemove(JSONObject entry){
        String state=entry.optString("state");
        // An action_required entry is removable only after a 422 with VALIDATION_ERROR, while
        // ready and retry entries must be synced first.
        return "draft".equals(state)||"confirmed".equals(state)||("action_required".equals(state)&&entry.optInt("sync_http")==422&&"VALIDATION_ERROR".equals(entry.optString("sync_code")));
    }
    /**
     * An unknown id is a no-op.
     */
    public void remove(String id){ mutate(id,(all,index,entry)->{ if(entry==null)return; if(!canRemove(entry))throw new IllegalStateException("Unbestätigte freigegebene Übergabe zuerst mit dem Server abgleichen."); all.remove(index); }); }

    private void mutate(String id,Change change){
        // Accepts only 36 characters of lowercase hex and hyphens, the length of a canonical UUID
        // string.
        if(id==null||!id.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("Vorgangskennung fehlt.");
        synchronized(SessionStore.LOCK){ requireCurrent(); synchronized(ScopedWorkRecordStorage.LOCK){
            // read() re-enters the locks already held. Limits are checked on the changed array, so
            // a change that would exceed 100 entries or 24 MiB of UTF-8 text is never written.
            // Every exception becomes an IllegalStateException that keeps its message.
            try{ JSONArray all=read(); int index=-1; JSONObject entry=null; for(int i=0;i<all.length();i++){JSONObject item=all.optJSONObject(i); if(item!=null&&id.equals(item.optString("client_uuid"))){index=i;entry=item;break;}} change.apply(all,index,entry); String text=all.toString(); if(all.length()>100||text.getBytes(StandardCharsets.UTF_8).length>24*1024*1024) throw new IllegalStateException("Lokaler Übergabespeicher ist voll. Bestätigte Kopien sichern und anschließend bewusst lokal entfernen."); requireCurrent(); disk.write(text);}catch(Exception e){throw new IllegalStateException(e.getMessage()==null?"Übergabe konnte nicht sicher gespeichert werden. Formular geöffnet lassen.":e.getMessage(),e);} } }
    }
    private interface Change { void apply(JSONArray all,int index,JSONObject entry)throws Exception; }
}
