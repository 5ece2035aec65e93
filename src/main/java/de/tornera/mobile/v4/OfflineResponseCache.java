/*
 * Sits on the reply path of API calls. It keeps a per-owner store of cleaned GET replies so that
 * later transient failures can be answered offline. process gets the request's method, route,
 * query, session, generation and live result, and works under SessionStore.LOCK. Non-GET replies
 * may drop the offline owner or stored account data. Successful GETs on allowed routes are
 * written, and failed ones fall back to a stored copy. Records form one JSON array, newest first,
 * bounded by count, size and age.
 */
package de.tornera.mobile.v4;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineResponseCache {
    /**
     * Limits are 96 records, 2 MiB per serialized reply, about 8 MiB for the whole array, and 30
     * days of age.
     */
    private static final int MAX_ENTRIES = 96, MAX_REPLY_BYTES = 2097152, MAX_TOTAL_BYTES = 8388608; private static final long MAX_AGE = 2592000000L;
    // Write permissions that are forced off when a cached answer is served offline.
    private static final Set<String> WRITES = new HashSet<>(Arrays.asList("can_delete","can_reset","can_edit","can_review","can_manage","can_approve","can_confirm","can_book","can_withdraw","can_reverse","can_clock_in","can_clock_out","can_apply","can_accept","can_reject","can_acknowledge","can_submit","can_recalculate"));
    private final Context context; private final SessionStore sessions;
    OfflineResponseCache(Context context, SessionStore sessions) { this.context=context; this.sessions=sessions; }
    /**
     * If the session changed after the request began (gone, new generation, other company or
     * scope), the live result comes back untouched. That way a late reply cannot write into
     * another owner's cache.
     */
    ApiService.Result process(String method, String route, JSONObject query, SessionStore.Session owner, long generation, ApiService.Result result) { if (owner == null) return result; synchronized (SessionStore.LOCK) { SessionStore.Session now=sessions.load(); if (!same(now, owner, generation)) return result;
        // An authentication failure, or a successful tablet start, stop, config or setup-open,
        // drops the offline owner. A time-account withdraw or reverse drops stored statements, so
        // an older balance cannot be shown offline. If that fails, only cacheError is set.
        if (!"GET".equals(method)) { if (result.status == 401 || result.code.startsWith("AUTH_") || "MFA_REQUIRED".equals(result.code) || "ACCOUNT_LOCKED".equals(result.code)) sessions.invalidateOfflineOwner(generation, owner.offlineScope); else if (result.ok && ("tablet/start".equals(route) || "tablet/stop".equals(route) || "tablet/config".equals(route) || "tablet/setup-open".equals(route))) sessions.invalidateOfflineOwner(generation, owner.offlineScope); else if (("time-account/withdraw".equals(route) || "time-account/reverse".equals(route)) && OfflineReadPolicy.owner(now.offlineScope, now.offlineUserId)) { try { invalidateAccounts(now); } catch (Exception ignored) { result.cacheError="Ältere Kontolesestände konnten nicht verworfen werden. Vor weiteren Buchungen den Kontoverlauf online neu laden."; } } return result; }
        // Routes outside the offline list pass through. A denied GET on a listed route drops the
        // offline owner, so its stored data is no longer served.
        if (!OfflineReadPolicy.allowed(route)) return result; if (OfflineReadPolicy.authorizationDenied(result.status, result.code)) { sessions.invalidateOfflineOwner(generation, owner.offlineScope); return result; }
        // A bootstrap is kept only if offline use is available and allowed, no password change is
        // pending and a user is present; otherwise the owner is dropped. A company mismatch or a
        // refused binding turns the reply into a 409 OFFLINE_OWNER_MISMATCH. The session is
        // reloaded so the write uses the bound user id. Other routes are stored only when the
        // request's owner has the current user id. The caller still gets the live result, not the
        // cleaned copy.
        try { if (result.ok) { JSONObject data; if ("bootstrap".equals(route)) { if (!result.data.optBoolean("offline_available") || !result.data.optBoolean("offline_allowed") || result.data.optBoolean("must_change_password") || result.data.optJSONObject("user") == null || result.data.getJSONObject("user").optBoolean("must_change_password")) { sessions.invalidateOfflineOwner(generation, owner.offlineScope); return result; } JSONObject user=result.data.getJSONObject("user"), company=result.data.optJSONObject("company"); long userId=user.optLong("id"); if (company == null || !normalize(company.optString("code")).equals(normalize(owner.company)) || !sessions.bindOfflineOwner(generation, owner.offlineScope, owner.company, userId)) { sessions.invalidateOfflineOwner(generation, owner.offlineScope); return new ApiService.Result(false,409,null,"OFFLINE_OWNER_MISMATCH","Die Antwort gehört nicht zur bestätigten Anmeldung. Bitte neu anmelden."); } now=sessions.load(); data=bootstrap(result.data); result.freshBootstrap=true; } else { if (!OfflineReadPolicy.owner(owner.offlineScope, owner.offlineUserId) || owner.offlineUserId != now.offlineUserId) return result; data=(JSONObject)clean(result.data,false); } if (OfflineReadPolicy.owner(now.offlineScope, now.offlineUserId)) write(now, route, query, data); return result; }
        // Fallback needs a transient failure and a valid owner, and a missing or expired record
        // returns the live failure. Cleaning with hide set makes every write permission read false
        // offline.
        if (!OfflineReadPolicy.fallback(result.status, result.code) || !OfflineReadPolicy.owner(now.offlineScope, now.offlineUserId)) return result; JSONObject record=read(now, route, query); if (record == null) return result; long saved=record.optLong("saved_at_ms"); JSONObject data=(JSONObject)clean(record.getJSONObject("data"),true);
        // A cached bootstrap is served only while it names the current user id and company and
        // still has offline_allowed.
        if ("bootstrap".equals(route)) { JSONObject user=data.optJSONObject("user"), company=data.optJSONObject("company"); if (user == null || user.optLong("id") != now.offlineUserId || company == null || !normalize(company.optString("code")).equals(normalize(now.company)) || !data.optBoolean("offline_allowed")) return result; }
        // The synthetic 200 carries CACHED_OFFLINE, fromCache and the save time, so callers can
        // tell it from live data and see its age.
        data.put("_offline_snapshot", new JSONObject().put("saved_at_ms", saved)); ApiService.Result cached = new ApiService.Result(true,200,data,"CACHED_OFFLINE","Gespeicherter Datenstand"); cached.fromCache=true; cached.cachedAt=saved; return cached;
        } catch (Exception exception) { result.cacheError="Offline-Sicherung konnte nicht gelesen oder aktualisiert werden. Vorhandene lokale Daten bleiben erhalten."; return result; } } }
    /**
     * A null current session never matches; otherwise generation, normalized company and offline
     * scope must all agree.
     */
    private boolean same(SessionStore.Session current, SessionStore.Session owner, long generation){ return current!=null&&sessions.generation()==generation&&normalize(current.company).equals(normalize(owner.company))&&current.offlineScope.equals(owner.offlineScope); }
    private static String normalize(String value){ return value==null?"":value.trim().toUpperCase(Locale.ROOT); }
    /**
     * Storage is built from the session's company, offline user id and a label carrying the scope.
     * It holds the records as one JSON array text.
     */
    private ScopedWorkRecordStorage storage(SessionStore.Session session){ return new ScopedWorkRecordStorage(new File(context.getFilesDir(),"zk_response_cache_v1"),session.company,session.offlineUserId,AndroidLocalKeys::get,"zeitkommando-read-cache-v1-"+session.offlineScope); }
    /**
     * Nulls are skipped and values stringified, so {page:5} and {page:"5"} give the same key, and
     * {page:null} matches an empty query. Nested objects or arrays throw.
     */
    private static String key(String route, JSONObject query) throws Exception { Map<String,String> values=new HashMap<>(); if(query!=null) for(Iterator<String> it=query.keys(); it.hasNext();){ String name=it.next(); Object value=query.opt(name); if(value==null||value==JSONObject.NULL) continue; if(value instanceof JSONObject||value instanceof JSONArray) throw new IllegalArgumentException("Nested cache query"); values.put(name,String.valueOf(value)); } return OfflineReadPolicy.key(route,values); }
    // Entries saved more than five minutes in the future or older than MAX_AGE are ignored.
    private JSONObject read(SessionStore.Session owner, String route, JSONObject query) throws Exception { JSONArray records=new JSONArray(storage(owner).read()); String wanted=key(route,query); long now=System.currentTimeMillis(); for(int i=0;i<records.length();i++){ JSONObject item=records.optJSONObject(i); if(item!=null&&wanted.equals(item.optString("key"))){ if(item.optInt("schema")!=1||item.optLong("user_id")!=owner.offlineUserId||!owner.offlineScope.equals(item.optString("scope"))||!normalize(owner.company).equals(item.optString("company"))) throw new IllegalStateException("Cache owner mismatch"); long saved=item.optLong("saved_at_ms"); if(saved<=0||saved>now+300000L||now-saved>MAX_AGE) return null; return item; } } return null; }
    /**
     * A reply over 2 MiB is not stored, and the old records stay as they are. The new record goes
     * first, followed by older ones in order until 96 entries or about 8 MiB. The first record
     * past the byte limit ends the copy. Same-key records, records dated more than five minutes
     * ahead and expired ones are dropped.
     */
    private void write(SessionStore.Session owner, String route, JSONObject query, JSONObject data) throws Exception { if(data.toString().getBytes(StandardCharsets.UTF_8).length>MAX_REPLY_BYTES) return; ScopedWorkRecordStorage storage=storage(owner); JSONArray current=new JSONArray(storage.read()), result=new JSONArray(); String wanted=key(route,query); long now=System.currentTimeMillis(); JSONObject snapshot=new JSONObject().put("schema",1).put("route",route).put("key",wanted).put("user_id",owner.offlineUserId).put("company",normalize(owner.company)).put("scope",owner.offlineScope).put("saved_at_ms",now).put("data",data); result.put(snapshot); int bytes=result.toString().getBytes(StandardCharsets.UTF_8).length; for(int i=0;i<current.length()&&result.length()<MAX_ENTRIES;i++){ JSONObject item=current.optJSONObject(i); if(item==null||wanted.equals(item.optString("key"))||item.optLong("saved_at_ms")>now+300000L||now-item.optLong("saved_at_ms")>MAX_AGE) continue; bytes += item.toString().getBytes(StandardCharsets.UTF_8).length + 1; if(bytes>MAX_TOTAL_BYTES) break; result.put(item); } storage.write(result.toString()); }
    /**
     * Drops statement records and any record whose data has balance, history and can_book
     * together. The store is rewritten only when something was removed, and a non-object element
     * throws.
     */
    private void invalidateAccounts(SessionStore.Session owner) throws Exception { ScopedWorkRecordStorage storage=storage(owner); JSONArray current=new JSONArray(storage.read()), kept=new JSONArray(); for(int i=0;i<current.length();i++){ JSONObject item=current.getJSONObject(i); JSONObject data=item.optJSONObject("data"); boolean account = data != null && data.has("account_balance_minutes") && data.has("history") && data.has("can_book"); if(!"time-account/statement".equals(item.optString("route")) && !account) kept.put(item); } if(kept.length()!=current.length()) storage.write(kept.toString()); }
    /**
     * Keeps only the listed top-level keys, cleaned without hiding permissions, and reduces user
     * to the listed fields, copied as they are. It throws when user is absent, which process has
     * ruled out before calling.
     */
    private static JSONObject bootstrap(JSONObject data) throws Exception { JSONObject out=new JSONObject(); String[] allowed={"company","permissions","capabilities","features","feature_policy","clock","api_version","server_version","offline_available","offline_allowed","must_change_password","own_time_account"}; for(String name:allowed) if(data.has(name)) out.put(name,clean(data.get(name),false)); JSONObject user=data.getJSONObject("user"), minimal=new JSONObject(); String[] userFields={"id","company_id","first_name","last_name","name","email","role","personnel_number","profile_image","must_change_password"}; for(String name:userFields) if(user.has(name)) minimal.put(name,user.get(name)); out.put("user",minimal); return out; }
    // Drops secret-looking keys and signed URLs; with hide set, write permissions are turned off.
    private static Object clean(Object value, boolean hide) throws Exception { if(value instanceof JSONObject){ JSONObject input=(JSONObject)value,output=new JSONObject(); for(Iterator<String> keys=input.keys();keys.hasNext();){ String key=keys.next(); if(key.toLowerCase(Locale.ROOT).matches(".*(password|secret|token|csrf|private_key|credential|api_key).*")) continue; Object item=input.get(key); output.put(key, hide && WRITES.contains(key) ? false : clean(item,hide)); } return output; } if(value instanceof JSONArray){ JSONArray input=(JSONArray)value,output=new JSONArray(); for(int i=0;i<input.length();i++) output.put(clean(input.get(i),hide)); return output; } if(value instanceof String && ((String)value).matches("(?is).*?[?&](token|key|signature|access_token|auth)=.*")) return ""; return value; }
}
