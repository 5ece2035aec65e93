/*
 * Runs JSON HTTP requests for the app on a three-thread pool and hands every result back on the
 * main thread. Each request is tied to a SessionStore generation. The generation is captured up
 * front and rechecked under SessionStore.LOCK before and after network work, and any result whose
 * generation is no longer current is swapped for AUTH_CHANGED when delivered. After a 401,
 * refreshAfter401 serializes token refresh under REFRESH_LOCK and the request is retried once.
 * Login keeps a pending generation and MFA challenge that completeMfa and persistTokens check
 * against. close() stops the pool and drops queued deliveries.
 */
package de.tornera.mobile.v4;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class ApiService {
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes; copy enforces it for downloads, for the private
     * upload copy and again while streaming the upload body.
     */
    private static final long MAX_FILE_BYTES = 256L * 1024L * 1024L;
    /**
     * Static, so token refreshes are serialized across every ApiService instance in the process,
     * not only within one.
     */
    private static final Object REFRESH_LOCK = new Object();
    private final Context context;
    private final Connections connections;
    private final SessionStore store;
    /**
     * At most three requests run at once; further submissions wait in the executor's queue.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * deliver posts every callback through this handler, so callers always receive results on the
     * UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OfflineResponseCache responseCache;
    /**
     * Read only inside deliver's main-thread post; null means no offline/online notifications are
     * sent.
     */
    private OfflineListener offlineListener;
    /**
     * Set once by close and read without locking by submit, worker checks and main-thread posts,
     * so late work stops quietly.
     */
    private volatile boolean closed;
    /**
     * Generation returned by store.beginLogin for the latest login; -1 after logout. completeMfa
     * accepts a challenge only while this still equals the store's generation.
     */
    private volatile long pendingLoginGeneration = -1L;
    /**
     * Challenge from the latest login response that was still current on delivery; empty means
     * none, and completeMfa refuses an empty challenge.
     */
    private volatile String pendingChallenge = "";

    public ApiService(Context context, SessionStore store) {
        // Uses the connectivity-aware factory below, built on the application context.
        this(context, store, connections(context.getApplicationContext()));
    }

    /** Looks up the network through the application context alone, so no Activity is kept. */
    private static Connections connections(Context context) {
        // Fails fast with an IOException when ConnectivityManager reports no active network; if
        // the manager is unavailable (null), the connection is attempted anyway.
        return url -> {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null && manager.getActiveNetwork() == null) {
                throw new IOException("No active network");
            }
            return (HttpURLConnection) url.openConnection();
        };
    }

    /**
     * Accepts any Connections factory. The application context and this store are also what the
     * offline response cache is built on.
     */
    ApiService(Context context, SessionStore store, Connections connections) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.connections = connections;
        this.responseCache = new OfflineResponseCache(this.context, store);
    }

    public void setOfflineListener(OfflineListener listener) {
        offlineListener = listener;
    }

    public void close() {
        closed = true;
        // shutdownNow drops queued tasks and interrupts running ones; clearing the handler cancels
        // deliveries already posted, so pending callbacks may never run after close.
        io.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Work submitted after close is silently dropped; a rejection that races with close is
     * swallowed, while one raised while still open is rethrown to the caller.
     */
    private void submit(Runnable command) {
        if (closed) {
            return;
        }
        try {
            io.execute(command);
        } catch (RejectedExecutionException rejected) {
            if (!closed) {
                throw rejected;
            }
        }
    }

    /**
     * Reads generation and session inside one LOCK hold so the pair is consistent; the session is
     * null when nobody is logged in.
     */
    private Scope capture() {
        synchronized (SessionStore.LOCK) {
            SessionStore.Session session = store.load();
            return new Scope(store.generation(), session);
        }
    }

    /**
     * Throws when the service is closed or the store has moved to another generation since the
     * scope was taken.
     */
    private void check(long generation) throws SessionChanged {
        if (closed || store.generation() != generation) {
            throw new SessionChanged();
        }
    }

    /**
     * Returns the freshly stored session, whose tokens may have been refreshed since capture, but
     * only if the generation is unchanged, both the captured and the stored session exist and the
     * company is the same. A scope without a session, such as a login scope, always fails here.
     */
    private SessionStore.Session current(Scope scope) throws SessionChanged {
        synchronized (SessionStore.LOCK) {
            SessionStore.Session session = store.load();
            check(scope.generation);
            if (session == null || scope.session == null
                    || !scope.session.company.equals(session.company)) {
                throw new SessionChanged();
            }
            return session;
        }
    }

    /**
     * Built anew on each call because deliver writes the generation field of the result it
     * receives.
     */
    private static Result changed() {
        return new Result(false, 401, null, "AUTH_CHANGED",
                "Die Anmeldung wurde inzwischen geändert. Bitte die Ansicht neu laden.");
    }

    /**
     * Works because deliver stamps the owning generation on the result before the callback runs; a
     * result from an older session fails this check.
     */
    public boolean isCurrent(Result result) {
        return !closed && result != null && result.generation == store.generation();
    }

    /**
     * A generation already stamped on the result takes precedence over the caller's.
     * refreshAfter401 stamps the post-clear generation, so an AUTH_EXPIRED from scope 7 after the
     * store moved to 8 reaches the caller as is. When the generation has moved on, the caller
     * instead gets AUTH_CHANGED.
     */
    private void deliver(long generation, Result result, Callback callback) {
        long owner = result.generation >= 0 ? result.generation : generation;
        result.generation = owner;
        main.post(() -> {
            if (closed) {
                return;
            }
            Result deliverable = store.generation() == owner ? result : changed();
            deliverable.generation = owner;
            // Only current, successful results notify the listener: cached ones report offline
            // with their timestamp, fresh bootstrap ones report online, and any other result sends
            // nothing.
            if (offlineListener != null && deliverable.ok && store.generation() == owner) {
                if (deliverable.fromCache) {
                    offlineListener.changed(true, deliverable.cachedAt);
                } else if (deliverable.freshBootstrap) {
                    offlineListener.changed(false, 0L);
                }
            }
            callback.done(deliverable);
        });
    }

    /**
     * Deep copy via serialization, so later changes by the caller cannot alter a request already
     * queued.
     */
    private static JSONObject freeze(JSONObject value) throws Exception {
        return value == null ? null : new JSONObject(value.toString());
    }

    /**
     * beginLogin runs under LOCK and its generation becomes the scope, with no session, so the
     * login goes out unauthenticated and without refresh; check() still aborts it if another login
     * or logout happens first.
     */
    public void login(String company, String email, String password, Callback callback) {
        if (closed) {
            return;
        }
        final Scope scope;
        synchronized (SessionStore.LOCK) {
            pendingLoginGeneration = store.beginLogin();
            pendingChallenge = "";
            scope = new Scope(pendingLoginGeneration, null);
        }
        JSONObject body = new JSONObject();
        put(body, "company_code", company);
        put(body, "email", email);
        put(body, "password", password);
        put(body, "device_id", deviceId());
        put(body, "device_name", "Android " + Build.MANUFACTURER + " " + Build.MODEL);
        // isCurrent works here because deliver has already stamped the generation, so a challenge
        // from a superseded login is never stored.
        requestAsync("POST", "auth/login", company, null, body, false, false, scope, result -> {
            if (result.ok && isCurrent(result)) {
                pendingChallenge = result.data.optString("mfa_challenge", "");
            }
            callback.done(result);
        });
    }

    /**
     * Rejects unless the pending login is still the store's generation and the challenge exactly
     * equals the stored non-empty one; the rejection goes through deliver and so arrives on the
     * main thread.
     */
    public void completeMfa(String company, String challenge, String code, Callback callback) {
        long generation = pendingLoginGeneration;
        if (generation != store.generation() || challenge == null
                || !challenge.equals(pendingChallenge) || challenge.isEmpty()) {
            deliver(generation, changed(), callback);
            return;
        }
        JSONObject body = new JSONObject();
        put(body, "company_code", company);
        put(body, "mfa_challenge", challenge);
        put(body, "totp_code", code);
        Scope scope = new Scope(generation, null);
        // requestAsync stamps loginGeneration on this result, which persistTokens needs before it
        // will save the returned tokens.
        requestAsync("POST", "auth/mfa/complete", company, null, body, false, false,
                scope, callback);
    }

    public void get(String route, Callback callback) {
        get(route, null, callback);
    }

    /**
     * Without a session the AUTH_REQUIRED result is still delivered asynchronously; otherwise the
     * request is authenticated, refreshable and passes through the offline cache.
     */
    public void get(String route, JSONObject query, Callback callback) {
        Scope scope = capture();
        if (scope.session == null) {
            deliver(scope.generation, new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich."), callback);
            return;
        }
        requestAsync("GET", route, scope.session.company, query, null, true, true, scope, callback);
    }

    public void post(String route, JSONObject body, Callback callback) {
        Scope scope = capture();
        if (scope.session == null) {
            deliver(scope.generation, new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich."), callback);
            return;
        }
        // A null body becomes an empty object because requestSync writes a POST body only when one
        // is given.
        requestAsync("POST", route, scope.session.company, null,
                body == null ? new JSONObject() : body, true, true, scope, callback);
    }

    /**
     * The generation check and capture share one LOCK hold (synchronized is reentrant, so capture
     * can lock again), so the session cannot change between them.
     */
    public void getForSession(long generation, String route, JSONObject query, Callback callback) {
        synchronized (SessionStore.LOCK) {
            if (generation != store.generation()) {
                deliver(generation, changed(), callback);
                return;
            }
            get(route, query, callback);
        }
    }

    public void postForSession(long generation, String route, JSONObject body, Callback callback) {
        synchronized (SessionStore.LOCK) {
            if (generation != store.generation()) {
                deliver(generation, changed(), callback);
                return;
            }
            post(route, body, callback);
        }
    }

    /**
     * Route is allow-listed by PatrolViewPolicy and otherwise throws on the caller's thread.
     * Failures found before submit are reported straight to the callback on the calling thread,
     * not via deliver. Patrol requests use requestSync directly, so they are never refreshed after
     * a 401 and never cached.
     */
    public void patrol(boolean mutation, String route, JSONObject payload,
            SessionStore.Session session, Callback callback) {
        if (!PatrolViewPolicy.route(mutation, route)) {
            throw new IllegalArgumentException("Invalid patrol route");
        }
        if (session == null) {
            callback.done(new Result(false, 401, null, "AUTH_CHANGED",
                    PatrolViewPolicy.error(401)));
            return;
        }
        JSONObject copied;
        try {
            // A null payload throws here and also ends as a 422 INVALID result.
            copied = new JSONObject(payload.toString());
            if (!mutation) {
                // Reads must carry exactly one positive id: {"shift_id": 12} on patrol/windows
                // passes, while {"shift_id": 12, "x": 1} or {"window_id": 0} fail with 422.
                String key = "patrol/windows".equals(route) || "patrol/options".equals(route)
                        ? "shift_id" : "window_id";
                if (copied.length() != 1 || copied.optLong(key) <= 0L) {
                    throw new IllegalArgumentException();
                }
            }
        } catch (Exception invalid) {
            callback.done(new Result(false, 422, null, "INVALID",
                    PatrolViewPolicy.error(422)));
            return;
        }
        submit(() -> {
            Result result;
            try {
                SessionStore.Session current = store.load();
                // The session object passed in must still match the stored company and both
                // tokens; a refresh since the caller loaded it already counts as a change.
                if (session.generation != store.generation() || current == null
                        || !TaskClientPolicy.sameSession(session.company, session.access,
                                session.refresh, current.company, current.access, current.refresh)) {
                    result = new Result(false, 401, null, "AUTH_CHANGED", PatrolViewPolicy.error(401));
                } else {
                    result = requestSync(mutation ? "POST" : "GET", route, session.company,
                            mutation ? null : copied, mutation ? copied : null, true, session.access);
                    SessionStore.Session after = store.load();
                    // Checked again after the request, so a session switch during the call yields
                    // AUTH_CHANGED even when the server succeeded.
                    if (session.generation != store.generation() || after == null
                            || !TaskClientPolicy.sameSession(session.company, session.access,
                                    session.refresh, after.company, after.access, after.refresh)) {
                        result = new Result(false, 401, null, "AUTH_CHANGED",
                                PatrolViewPolicy.error(401));
                    } else if (!result.ok) {
                        // A 2xx answer whose body lacks ok:true is reported with status 0, so the
                        // policy message reflects an uncertain outcome rather than an HTTP error.
                        result = new Result(false, result.status >= 200 && result.status < 300
                                ? 0 : result.status, null, "PATROL", PatrolViewPolicy.error(result.status));
                    }
                }
            } catch (Exception exception) {
                result = new Result(false, 0, null, "UNCERTAIN", PatrolViewPolicy.error(0));
            }
            deliver(session.generation, result, callback);
        });
    }

    /** Read-only planning request; only GET is used. */
    public void getPlanning(String route, JSONObject query, Callback callback) {
        // Only these two routes are accepted; the query is copied before submit, and a null query
        // fails with a local error.
        if (!"shifts/planning-options".equals(route) && !"shifts/planning-preview".equals(route)) {
            throw new IllegalArgumentException("Invalid planning read route");
        }
        SessionStore.Session session = store.load();
        if (session == null) {
            callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich."));
            return;
        }
        JSONObject copied;
        try {
            copied = new JSONObject(query.toString());
        } catch (Exception invalid) {
            callback.done(Result.local("Prüfung konnte nicht vorbereitet werden."));
            return;
        }
        submit(() -> {
            Result result;
            try {
                SessionStore.Session current = store.load();
                if (session.generation != store.generation() || current == null
                        || !TaskClientPolicy.sameSession(session.company, session.access,
                                session.refresh, current.company, current.access, current.refresh)) {
                    result = new Result(false, 401, null, "AUTH_CHANGED",
                            "Die Sitzung wurde geändert. Bitte die Besetzungsprüfung neu laden.");
                } else {
                    // Sent once with the token from the caller's moment; a 401 is delivered as is,
                    // with no refresh and no cache step.
                    result = requestSync("GET", route, session.company, copied, null, true, session.access);
                }
            } catch (Exception exception) {
                result = Result.local("Prüfung konnte nicht geladen werden. Bitte erneut versuchen.");
            }
            deliver(session.generation, result, callback);
        });
    }

    public void postTask(String route, JSONObject body, Callback callback) {
        // Four mutation routes are accepted; the body is passed to the worker as given, and a 401
        // is returned without refresh.
        if (!"tasks/create".equals(route) && !"tasks/update".equals(route)
                && !"tasks/status".equals(route) && !"lifecycle/start".equals(route)) {
            throw new IllegalArgumentException("Invalid task mutation route");
        }
        SessionStore.Session session = store.load();
        if (session == null) {
            callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich."));
            return;
        }
        submit(() -> {
            Result result;
            try {
                SessionStore.Session current = store.load();
                if (session.generation != store.generation() || current == null
                        || !TaskClientPolicy.sameSession(session.company, session.access,
                                session.refresh, current.company, current.access, current.refresh)) {
                    result = new Result(false, 401, null, "AUTH_CHANGED",
                            "Die Sitzung wurde geändert. Bitte die Aufgaben neu laden.");
                } else {
                    result = requestSync("POST", route, session.company, null, body, true, session.access);
                }
            } catch (Exception exception) {
                result = Result.local("Speichern fehlgeschlagen. Bitte neu laden und erneut versuchen.");
            }
            deliver(session.generation, result, callback);
        });
    }

    /** Availability writes are restricted to their own allow-list of routes. */
    public void postAvailability(String route, JSONObject body, Callback callback) {
        // The route check and the body copy happen on the caller's thread; invalid input is
        // reported directly to the callback.
        if (!AvailabilityPolicy.mutationRoute(route)) {
            throw new IllegalArgumentException("Invalid availability mutation route");
        }
        SessionStore.Session session = store.load();
        if (session == null) {
            callback.done(new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich."));
            return;
        }
        JSONObject copied;
        try {
            copied = new JSONObject(body.toString());
        } catch (Exception invalid) {
            callback.done(Result.local("Angaben konnten nicht vorbereitet werden."));
            return;
        }
        submit(() -> {
            Result result;
            try {
                SessionStore.Session current = store.load();
                if (session.generation != store.generation() || current == null
                        || !TaskClientPolicy.sameSession(session.company, session.access,
                                session.refresh, current.company, current.access, current.refresh)) {
                    result = new Result(false, 401, null, "AUTH_CHANGED",
                            "Die Sitzung wurde geändert. Bitte Verfügbarkeiten neu laden.");
                } else {
                    result = requestSync("POST", route, session.company,
                            null, copied, true, session.access);
                }
            } catch (Exception exception) {
                result = Result.local("Speichern fehlgeschlagen. Bitte erneut versuchen.");
            }
            deliver(session.generation, result, callback);
        });
    }

    /**
     * Sends a work record only for the company that owns it, and only while
     * the session captured before the request is still the stored one.
     */
    public void postWorkRecord(JSONObject body, String owningCompany, Callback callback) {
        // The up-front company match ignores case, but the worker then demands exact equality of
        // company, access and refresh with the stored session.
        SessionStore.Session session = store.load();
        if (session == null || !session.company.equalsIgnoreCase(owningCompany)) {
            callback.done(new Result(false, 401, null, "AUTH_CHANGED",
                    "Bitte mit dem ursprünglichen Konto erneut anmelden."));
            return;
        }
        submit(() -> {
            Result result;
            try {
                SessionStore.Session current = store.load();
                if (session.generation != store.generation() || current == null
                        || !session.company.equals(current.company)
                        || !session.access.equals(current.access)
                        || !session.refresh.equals(current.refresh)) {
                    result = new Result(false, 401, null, "AUTH_CHANGED",
                            "Die Sitzung wurde geändert. Der Nachweis bleibt beim ursprünglichen Konto lokal gespeichert.");
                } else {
                    // Sent once; any token change since the session was loaded ends in
                    // AUTH_CHANGED instead of a retry, so the record stays with its owning
                    // account.
                    result = requestSync("POST", "work-record/save",
                            session.company, null, body, true, session.access);
                }
            } catch (Exception exception) {
                result = Result.local("Übertragung fehlgeschlagen. Der Nachweis bleibt lokal gespeichert.");
            }
            deliver(session.generation, result, callback);
        });
    }

    /**
     * The local session is cleared first, under LOCK, so logout succeeds locally even offline; the
     * server call only tries to revoke the old access token.
     */
    public void logout(Callback callback) {
        if (closed) {
            return;
        }
        final Scope old;
        final long owner;
        synchronized (SessionStore.LOCK) {
            // capture re-enters LOCK inside this hold, so the snapshot and the clear cannot be
            // split by another thread.
            old = capture();
            store.clear();
            // The post-clear generation owns the result, so deliver does not turn the logout
            // answer into AUTH_CHANGED.
            owner = store.generation();
            pendingLoginGeneration = -1L;
            pendingChallenge = "";
        }
        if (old.session == null) {
            deliver(owner, new Result(true, 200, null, "", ""), callback);
            return;
        }
        submit(() -> {
            Result result;
            try {
                result = requestSync("POST", "auth/logout", old.session.company, null,
                        new JSONObject(), true, old.session.access);
            } catch (Exception exception) {
                result = Result.local("Die lokale Sitzung wurde beendet; der Server war nicht erreichbar.");
            }
            deliver(owner, result, callback);
        });
    }

    /**
     * Saves only a successful login or MFA result whose loginGeneration is still the store's
     * generation. Tokens come from the first non-empty alias, so {"accessToken": "a", "refresh":
     * "r"} is accepted, while a missing refresh token makes it return false without saving.
     */
    public boolean persistTokens(String company, Result login) {
        synchronized (SessionStore.LOCK) {
            if (closed || !login.ok || login.loginGeneration < 0
                    || login.loginGeneration != store.generation()) {
                return false;
            }
            String access = first(login.data, "access_token", "accessToken", "access", "token");
            String refresh = first(login.data, "refresh_token", "refresh");
            if (access.isEmpty() || refresh.isEmpty()) {
                return false;
            }
            try {
                boolean saved = store.saveIfCurrent(login.loginGeneration, company, access, refresh,
                        login.data.optString("access_expires_at", ""),
                        login.data.optString("refresh_expires_at", ""));
                if (saved) {
                    pendingChallenge = "";
                }
                return saved;
            } catch (Exception exception) {
                return false;
            }
        }
    }

    /**
     * Session validity is rechecked after opening, after a refresh, before writing and after
     * writing. The file lands in a fresh zk-private-<uuid> directory under the cache dir and is
     * handed to the callback only with an ok result, after which the callback owns it.
     */
    public void downloadFile(String route, JSONObject query, String fileName, DownloadCallback callback) {
        Scope scope = capture();
        if (scope.session == null) {
            deliver(scope.generation, new Result(false, 401, null, "AUTH_REQUIRED", "Anmeldung erforderlich."),
                    result -> callback.done(result, null));
            return;
        }
        final JSONObject frozenQuery;
        try {
            frozenQuery = freeze(query);
        } catch (Exception invalid) {
            deliver(scope.generation, Result.local("Download konnte nicht vorbereitet werden."),
                    result -> callback.done(result, null));
            return;
        }
        submit(() -> {
            File destination = null;
            HttpURLConnection pendingConnection = null;
            Result delivered;
            try {
                current(scope);
                pendingConnection = open("GET", route, scope.session.company, frozenQuery,
                        scope.session.access);
                // Reads back the bearer token actually sent, so refreshAfter401 can tell whether
                // another thread already rotated it.
                String accessUsed = accessOf(pendingConnection);
                int status = pendingConnection.getResponseCode();
                Result raw;
                if (status == 401) {
                    // A failed refresh is delivered directly, possibly stamped with the cleared
                    // generation; on success the download is reopened once with the new token, and
                    // a second 401 goes to parse.
                    raw = refreshAfter401(scope, accessUsed);
                    pendingConnection.disconnect();
                    pendingConnection = null;
                    if (!raw.ok) {
                        deliver(scope.generation, raw, result -> callback.done(result, null));
                        return;
                    }
                    SessionStore.Session current = current(scope);
                    pendingConnection = open("GET", route, scope.session.company,
                            frozenQuery, current.access);
                    status = pendingConnection.getResponseCode();
                }
                if (status >= 200 && status < 300) {
                    current(scope);
                    File privateDirectory = new File(context.getCacheDir(),
                            "zk-private-" + UUID.randomUUID());
                    if (!privateDirectory.mkdirs()) {
                        throw new IOException("Downloadbereich nicht verfügbar.");
                    }
                    // cleanName keeps the name inside the private directory and limited to ASCII
                    // letters, digits, dot, underscore and dash.
                    destination = new File(privateDirectory, cleanName(fileName));
                    try (InputStream input = pendingConnection.getInputStream();
                         OutputStream output = new FileOutputStream(destination)) {
                        copy(input, output);
                    }
                    current(scope);
                    raw = new Result(true, status, null, "", "");
                } else {
                    raw = parse(pendingConnection, status);
                }
                delivered = raw;
            } catch (SessionChanged changed) {
                // Deleting the partial file and its private directory before delivery keeps no
                // half-written download behind.
                discard(destination);
                destination = null;
                delivered = changed();
            } catch (Exception failure) {
                discard(destination);
                destination = null;
                delivered = Result.local("Datei konnte nicht geladen werden.");
            } finally {
                if (pendingConnection != null) {
                    pendingConnection.disconnect();
                }
            }
            File owned = destination;
            // Runs on the main thread after deliver's check; if the result was swapped for
            // AUTH_CHANGED there, the already written file is discarded as well.
            deliver(scope.generation, delivered, result -> {
                File visible = owned;
                if (!result.ok) {
                    discard(visible);
                    visible = null;
                }
                callback.done(result, visible);
            });
        });
    }

    /**
     * Uploads a private copy of the file as multipart form data and retries
     * once with the refreshed token after a 401.
     */
    public void uploadFile(String route, JSONObject fields, File source, String partName,
            Callback callback) {
        Scope scope = capture();
        if (scope.session == null) {
            deliver(scope.generation, new Result(false, 401, null,
                    "AUTH_REQUIRED", "Anmeldung erforderlich."), callback);
            return;
        }
        final JSONObject frozen;
        try {
            frozen = freeze(fields);
        } catch (Exception invalid) {
            deliver(scope.generation, Result.local("Upload konnte nicht vorbereitet werden."),
                    callback);
            return;
        }
        // Name and MIME type come from the original file on the calling thread; without a source
        // only the form fields are sent.
        final String name = source == null ? "upload.bin" : source.getName();
        final String mime = mimeType(source, partName);
        submit(() -> {
            File copy = null;
            Result delivered;
            try {
                current(scope);
                if (source != null) {
                    // Copy the source into an app-private temp file so that a
                    // retry reads the same bytes; the copy is deleted in finally.
                    copy = File.createTempFile("zk-upload-", ".tmp", context.getCacheDir());
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = new FileOutputStream(copy)) {
                        copy(input, output);
                    }
                }
                current(scope);
                Result raw = uploadSync(route, scope.session.company, frozen, copy,
                        partName, name, mime, scope.session.access);
                // uploadSync recorded the token it sent in accessUsed, which refreshAfter401
                // compares with the stored one.
                if (raw.status == 401) {
                    raw = refreshAfter401(scope, raw.accessUsed);
                    if (raw.ok) {
                        SessionStore.Session current = current(scope);
                        raw = uploadSync(route, scope.session.company, frozen, copy,
                                partName, name, mime, current.access);
                    }
                }
                delivered = raw;
            } catch (SessionChanged changed) {
                delivered = changed();
            } catch (Exception failure) {
                delivered = Result.local("Upload fehlgeschlagen.");
            } finally {
                // The private copy is removed only after both attempts, since the retry reads it
                // again.
                if (copy != null) copy.delete();
            }
            deliver(scope.generation, delivered, callback);
        });
    }

    private Result uploadSync(String route, String company, JSONObject fields, File source,
            String partName, String fileName, String mimeType, String access) throws Exception {
        // Boundary from System.nanoTime; open sets a JSON Content-Type, which the next call
        // replaces.
        String boundary = "----Zeitkommando" + System.nanoTime();
        HttpURLConnection connection = open("POST", route, company, null, access);
        try {
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);
            try (OutputStream rawOutput = connection.getOutputStream();
                 DataOutputStream output = new DataOutputStream(rawOutput)) {
                if (fields != null) {
                    java.util.Iterator<String> keys = fields.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Each field becomes a text part with a UTF-8 value; JSON nulls and nested
                        // values are sent as their String.valueOf text.
                        writeField(output, boundary, key, String.valueOf(fields.opt(key)));
                    }
                }
                if (source != null) {
                    // writeBytes emits only the low byte of each character, so these header lines
                    // rely on cleanName producing ASCII file names.
                    output.writeBytes("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + safeField(partName)
                            + "\"; filename=\"" + cleanName(fileName) + "\"\r\n");
                    output.writeBytes("Content-Type: " + mimeType + "\r\n\r\n");
                    try (InputStream input = new FileInputStream(source)) {
                        copy(input, output);
                    }
                    output.writeBytes("\r\n");
                }
                output.writeBytes("--" + boundary + "--\r\n");
                output.flush();
            }
            // The response is read only after the closing boundary is written and the body stream
            // is closed.
            Result result = parse(connection, connection.getResponseCode());
            result.accessUsed = access;
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Query and body are frozen on the caller's thread. The first attempt sends the token captured
     * in the scope; after a successful refresh the retry uses the stored session's current token.
     */
    private void requestAsync(String method, String route, String company,
            JSONObject query, JSONObject body, boolean authenticated, boolean canRefresh,
            Scope preOperation, Callback callback) {
        final JSONObject frozenQuery;
        final JSONObject frozenBody;
        try {
            frozenQuery = freeze(query);
            frozenBody = freeze(body);
        } catch (Exception invalid) {
            deliver(preOperation.generation,
                    Result.local("Die Anfrage konnte nicht vorbereitet werden."), callback);
            return;
        }
        submit(() -> {
            Result result;
            boolean sessionRejected = false;
            try {
                check(preOperation.generation);
                // For authenticated calls this confirms the company and generation still match
                // before any bytes are sent.
                if (authenticated) current(preOperation);
                result = requestSync(method, route, company, frozenQuery, frozenBody,
                        authenticated, authenticated ? preOperation.session.access : null);
                // sessionRejected stays true only while the 401 could not be cured by a refresh.
                if (result.status == 401 && authenticated && canRefresh) {
                    sessionRejected = true;
                    result = refreshAfter401(preOperation, result.accessUsed);
                    if (result.ok) {
                        sessionRejected = false;
                        SessionStore.Session current = current(preOperation);
                        result = requestSync(method, route, company, frozenQuery, frozenBody,
                                true, current.access);
                    }
                }
                // Only unauthenticated login and MFA answers carry loginGeneration, which
                // persistTokens requires.
                if (!authenticated && ("auth/login".equals(route) || "auth/mfa/complete".equals(route))) {
                    result.loginGeneration = preOperation.generation;
                }
            } catch (SessionChanged changed) {
                result = changed();
            } catch (Exception exception) {
                result = Result.local("Netzwerkfehler. Bitte Verbindung prüfen.");
            }
            // Applies only when the refresh step failed and OfflineReadPolicy does not treat the
            // failure as an explicit denial.
            if (sessionRejected && !result.ok
                    && !OfflineReadPolicy.authorizationDenied(result.status, result.code)) {
                // A refresh that failed without an explicit denial asks the
                // user to confirm the login again once online.
                result = new Result(false, 401, null, "AUTH_REVALIDATE",
                        "Die Anmeldung muss mit einer Verbindung erneut bestätigt werden.");
            }
            // The cache may replace the result; if it throws, the original result is kept and
            // cacheError tells the caller.
            if (authenticated && preOperation.session != null && !closed) {
                try {
                    result = responseCache.process(method, route, frozenQuery,
                            preOperation.session, preOperation.generation, result);
                } catch (Exception cacheFailure) {
                    result.cacheError = "Die Offline-Sicherung konnte nicht aktualisiert werden.";
                }
            }
            deliver(preOperation.generation, result, callback);
        });
    }

    /** A stale 401 reads the latest tokens inside one refresh monitor and reuses the new pair. */
    private Result refreshAfter401(Scope pre, String failedAccess) throws Exception {
        synchronized (REFRESH_LOCK) {
            SessionStore.Session latest = current(pre);
            if (!latest.access.equals(failedAccess)) {
                return new Result(true, 200, null, "", "");
            }
            if (latest.refresh.isEmpty()) {
                return new Result(false, 401, null, "AUTH_EXPIRED", "Bitte erneut anmelden.");
            }
            JSONObject body = new JSONObject();
            put(body, "refresh_token", latest.refresh);
            put(body, "company_code", latest.company);
            Result refresh = requestSync("POST", "auth/refresh", latest.company, null, body,
                    false, null);
            synchronized (SessionStore.LOCK) {
                SessionStore.Session after = current(pre);
                // If the tokens changed while the refresh was in flight, the new pair is not saved
                // and the operation ends as AUTH_CHANGED.
                if (!latest.access.equals(after.access) || !latest.refresh.equals(after.refresh)) {
                    throw new SessionChanged();
                }
                if (refresh.ok) {
                    String access = first(refresh.data, "access_token", "accessToken", "access", "token");
                    String refreshToken = first(refresh.data, "refresh_token", "refresh");
                    if (access.isEmpty() || refreshToken.isEmpty()) {
                        return new Result(false, 502, null, "INVALID_RESPONSE",
                                "Der Server hat keine vollständige Sitzung geliefert.");
                    }
                    // Missing expiry fields keep the previous expiry values; a save rejected for a
                    // stale generation aborts as SessionChanged.
                    if (!store.saveIfCurrent(pre.generation, latest.company, access, refreshToken,
                            refresh.data.optString("access_expires_at", latest.accessExpires),
                            refresh.data.optString("refresh_expires_at", latest.refreshExpires))) {
                        throw new SessionChanged();
                    }
                } else if (refresh.status == 401
                        && ("AUTH_EXPIRED".equals(refresh.code)
                        || "MFA_REQUIRED".equals(refresh.code)
                        || "ACCOUNT_LOCKED".equals(refresh.code))) {
                    // Only these three 401 codes end the session locally; other refresh failures
                    // leave the stored tokens untouched.
                    store.clear();
                    refresh.generation = store.generation();
                }
                return refresh;
            }
        }
    }

    /**
     * Authenticated calls must pass the exact token to send, so the caller decides which token is
     * used and can compare it after a 401.
     */
    private Result requestSync(String method, String route, String company,
                               JSONObject query, JSONObject body, boolean authenticated,
                               String access) throws Exception {
        if (authenticated && access == null) {
            throw new IllegalArgumentException("Bound access required");
        }
        HttpURLConnection connection = open(method, route, company, query,
                authenticated ? access : null);
        Result result;
        try {
            // A body is written only for POST; a body passed with GET is ignored.
            if (body != null && "POST".equals(method)) {
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            try {
                result = parse(connection, status);
            } catch (Exception bodyProblem) {
                /*
                 * An unreadable body of a 3xx/4xx response, or any non-I/O
                 * parse failure, is an invalid server answer. An I/O failure
                 * while reading any other response counts as a lost connection.
                 */
                if (status >= 300 && status < 500 || !(bodyProblem instanceof IOException)) {
                    result = new Result(false, status, null, "INVALID_RESPONSE",
                            "Der Server hat keine gültige Antwort geliefert.");
                } else {
                    result = Result.local("Die Verbindung wurde beim Lesen unterbrochen.");
                }
            }
            result.accessUsed = access == null ? "" : access;
        } finally {
            connection.disconnect();
        }
        return result;
    }

    private HttpURLConnection open(String method, String route, String company,
                                   JSONObject query, String access) throws Exception {
        // The base endpoint is picked by route prefix: contract/, mailbox/, or the default API.
        String base = route != null && route.startsWith("contract/")
                ? "https://api.example/contract-desktop-api.php"
                : route != null && route.startsWith("mailbox/")
                ? "https://api.example/api/mailbox-v1.php"
                : "https://api.example/api/v1.php";
        // route and company are always in the query string; extra query entries follow, skipping
        // null and JSONObject.NULL values.
        StringBuilder url = new StringBuilder(base)
                .append("?r=").append(enc(route)).append("&company=").append(enc(company));
        if (query != null) {
            java.util.Iterator<String> keys = query.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = query.opt(key);
                if (value == null || value == JSONObject.NULL) continue;
                url.append('&').append(enc(key)).append('=').append(enc(String.valueOf(value)));
            }
        }
        HttpURLConnection connection =
                connections.open(new URL(url.toString()));
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx reaches parse and, lacking a 2xx status, becomes a
        // failed result.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        // Set on every request, GET included; uploadSync overrides it for multipart.
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
        connection.setRequestProperty("X-Zeitkommando-App", "Android/" + AppConfig.APP_VERSION);
        // The Authorization header is omitted for a null or empty token, as for login and refresh.
        if (access != null && !access.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer " + access);
        }
        return connection;
    }

    private static String accessOf(HttpURLConnection connection) {
        String value = connection.getRequestProperty("Authorization");
        // Strips the seven-character "Bearer " prefix; returns empty when no bearer header was
        // set.
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    /**
     * Statuses 200–399 read the input stream, others the error stream, which may be null and then
     * parses as an empty object. Success needs both a 2xx status and "ok": true, so 200 with
     * {"ok":false,"error":{"code":"X"}} fails with code X. Without an error object a 503 yields
     * code HTTP_503 and "Serverfehler (503).".
     */
    private Result parse(HttpURLConnection connection, int status) throws Exception {
        String body = read(status >= 200 && status < 400
                ? connection.getInputStream() : connection.getErrorStream());
        JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        boolean success = status >= 200 && status < 300 && json.optBoolean("ok", false);
        JSONObject data = json.optJSONObject("data");
        // A missing or non-object data field becomes an empty object.
        JSONObject safeData = data == null ? new JSONObject() : data;
        if (success) return new Result(true, status, safeData, "", "");
        JSONObject error = json.optJSONObject("error");
        return new Result(false, status, safeData,
                error == null ? "HTTP_" + status : error.optString("code", "HTTP_" + status),
                error == null ? "Serverfehler (" + status + ")." : error.optString("message", "Serverfehler."));
    }

    /**
     * Removes the file and then its parent only when the parent is a zk-private- directory;
     * File.delete on a directory succeeds only when it is empty.
     */
    private static void discard(File file) {
        if (file == null) return;
        file.delete();
        File parent = file.getParentFile();
        if (parent != null && parent.getName().startsWith("zk-private-")) {
            parent.delete();
        }
    }

    private String deviceId() {
        String value = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing or blank ANDROID_ID is replaced by a fixed placeholder so the login body
        // always has a device_id.
        return value == null || value.trim().length() == 0 ? "android-unknown" : value;
    }

    /**
     * Lines are joined without separators, which is enough for JSON but drops line breaks inside
     * the text.
     */
    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /** Copies in fixed-size chunks and fails once more than MAX_FILE_BYTES were read. */
    private static void copy(InputStream input, OutputStream output) throws IOException {
        // The limit is checked before writing, so with 16 KiB reads a stream of 256 MiB plus one
        // byte fails on its last chunk and the output never exceeds MAX_FILE_BYTES.
        byte[] buffer = new byte[16 * 1024];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > MAX_FILE_BYTES) {
                throw new IOException("Datei ist zu groß.");
            }
            output.write(buffer, 0, count);
        }
    }

    private static void writeField(DataOutputStream output, String boundary,
                                   String key, String value) throws IOException {
        // Each field is a part with only a Content-Disposition header, a blank line, the value and
        // CRLF.
        output.writeBytes("--" + boundary + "\r\n");
        output.writeBytes("Content-Disposition: form-data; name=\"" + safeField(key) + "\"\r\n\r\n");
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.writeBytes("\r\n");
    }

    /**
     * Checks run in order, so a part named "pdf_scan" with a file "x.jpg" is sent as
     * application/pdf; photo and audio hints apply only by exact part name.
     */
    private static String mimeType(File file, String part) {
        String name = file == null ? "" : file.getName().toLowerCase(java.util.Locale.ROOT);
        String hint = part == null ? "" : part.toLowerCase(java.util.Locale.ROOT);
        if (name.endsWith(".pdf") || hint.contains("pdf")) return "application/pdf";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || hint.equals("photo")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".m4a") || name.endsWith(".mp4") || hint.equals("audio")) {
            return "audio/mp4";
        }
        return "application/octet-stream";
    }

    private static String safeField(String value) {
        // Quotes are removed because the value is placed inside a quoted header parameter; null
        // becomes "file".
        return value == null ? "file" : value.replace("\"", "");
    }

    private static String cleanName(String value) {
        if (value == null || value.length() == 0) return "download.bin";
        // Every other character becomes an underscore: "Bericht März.pdf" becomes
        // "Bericht_M_rz.pdf".
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String enc(Object value) throws Exception {
        // Form encoding, so spaces become "+"; null encodes as an empty value.
        return URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
    }

    /**
     * Returns the first alias with a non-empty trimmed value, or "" when none has one or json is
     * null; callers treat "" as missing.
     */
    private static String first(JSONObject json, String... names) {
        if (json == null) return "";
        for (String name : names) {
            String value = json.optString(name, "").trim();
            if (value.length() > 0) return value;
        }
        return "";
    }

    private static void put(JSONObject json, String key, Object value) {
        // JSONException is swallowed, so a value JSONObject rejects is simply left out of the
        // body.
        try { json.put(key, value); } catch (Exception ignored) { }
    }

    public interface Callback { void done(Result result); }

    public interface OfflineListener {
        void changed(boolean offline, long cachedAt);
    }

    public interface DownloadCallback { void done(Result result, File file); }

    interface Connections {
        HttpURLConnection open(URL url) throws Exception;
    }

    /**
     * Checked exception that unwinds worker code at any point and is turned into AUTH_CHANGED by
     * the catch blocks.
     */
    private static final class SessionChanged extends Exception { }

    /**
     * Generation and session captured together; the session is null for login scopes and for
     * logged-out captures.
     */
    private static final class Scope {
        final long generation;
        final SessionStore.Session session;

        Scope(long generation, SessionStore.Session session) {
            this.generation = generation;
            this.session = session;
        }
    }

    /**
     * ok, status, data, code and message are final; the other fields are set later by the cache,
     * by requestSync, requestAsync and uploadSync, and by deliver.
     */
    public static final class Result {
        public final boolean ok;
        public final int status;
        public final JSONObject data;
        public final String code;
        public final String message;
        public boolean fromCache;
        public long cachedAt;
        public String cacheError = "";
        boolean freshBootstrap;
        /**
         * Token actually sent by the request, used to detect a refresh already done by another
         * thread.
         */
        private String accessUsed = "";
        /**
         * -1 until deliver stamps the owning generation; refreshAfter401 sets it early after
         * clearing the store.
         */
        private long generation = -1L;
        /**
         * Set only on login and MFA results; persistTokens refuses anything still at -1.
         */
        private long loginGeneration = -1L;

        public Result(boolean ok, int status, JSONObject data, String code, String message) {
            this.ok = ok;
            this.status = status;
            // Null inputs become an empty object or empty strings, so callers can read data, code
            // and message without null checks.
            this.data = data == null ? new JSONObject() : data;
            this.code = code == null ? "" : code;
            this.message = message == null ? "" : message;
        }

        public static Result local(String message) {
            // Status 0 with code NETWORK marks a failure produced on the device, not an HTTP
            // status from the server.
            return new Result(false, 0, new JSONObject(), "NETWORK", message);
        }
    }
}
