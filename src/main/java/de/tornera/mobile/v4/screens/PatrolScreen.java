/*
 * Shows the patrol control windows of the selected shift, lets assigned staff capture checkpoints,
 * and lets leads plan rounds and decide on windows. build snapshots the session, user, role,
 * company and shift, and current() re-checks all of them before every request and again inside
 * every response callback. A generation counter, raised by load and by detaching, makes callbacks
 * from superseded loads drop out, and historyRequest does the same for evidence lists. The
 * planning and capture dialogs receive load as their completion callback, a successful decision
 * calls load, and clear closes any open dialog.
 */
package de.tornera.mobile.v4.screens;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.PatrolCaptureDialog;
import de.tornera.mobile.v4.PatrolPlanningDialog;
import de.tornera.mobile.v4.PatrolTransport;
import de.tornera.mobile.v4.PatrolViewPolicy;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.TaskClientPolicy;
import de.tornera.mobile.v4.UiKit;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Permission-aware patrol execution and management surface. */
public final class PatrolScreen extends BaseScreen {
    /**
     * Windows from the last successful load, keyed by id in the order received; history, capture
     * and decision actions only proceed for ids found here.
     */
    private final Map<Long, JSONObject> windows = new LinkedHashMap<>();
    /**
     * Bootstrap object captured at build; current() compares it by identity, so any replacement of
     * the bootstrap invalidates the screen.
     */
    private JSONObject owner;
    private long actor;
    private String role;
    private long companyId;
    private int shift;
    private SessionStore.Session session;
    private PatrolTransport transport;
    private LinearLayout status;
    private LinearLayout rows;
    private LinearLayout history;
    private PatrolCaptureDialog capture;
    private PatrolPlanningDialog planning;
    /**
     * Raised by every load and every detach; async callbacks capture the value and ignore their
     * result once it has changed.
     */
    private int generation;
    /**
     * Separate counter for evidence requests, so only the most recent history click draws; load
     * and detach raise it too.
     */
    private int historyRequest;
    /**
     * True while a patrol/decide request is in flight; it blocks planning, capture and further
     * decisions until the callback resets it.
     */
    private boolean deciding;
    /**
     * Sensor token of the most recently opened capture dialog, handed back to the activity by the
     * background hook.
     */
    private Object captureOwner;

    @Override
    public String key() {
        return "shift-patrol";
    }

    @Override
    public View build(AppActivity activity) {
        page(activity, "Kontrollrundgänge", "Kontrollfenster und Nachweise dieses Einsatzes. Zeiterfassung und Einteilung bleiben gesonderte Aktionen.");
        owner = this.activity.state().bootstrap;
        actor = this.activity.state().user().optLong("id");
        role = this.activity.state().role();
        // Uses the user's company_id, falling back to the company object's id when the user has
        // none.
        companyId = this.activity.state().user().optLong("company_id", this.activity.state().company().optLong("id"));
        shift = this.activity.state().selectedShiftId;
        session = this.activity.session().load();
        button(page, "← Zum Einsatz", () -> this.activity.open("shift-detail"));
        button(page, "Kontrollen neu laden", this::load);
        status = verticalPanel();
        rows = verticalPanel();
        history = verticalPanel();
        page.addView(status);
        page.addView(rows);
        page.addView(history);
        // Every request is sent with the session loaded at build time; if the stored session
        // changes later, current() rejects the callbacks.
        transport = (write, route, parameters, completion) -> this.activity.api().patrol(write, route, parameters, session, completion);
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                // While attached, going to the background tells the capture dialog whether a QR
                // scan is pending for its token and closes the planning dialog.
                PatrolScreen.this.activity.registerPatrolBackground(PatrolScreen.this, () -> {
                    if (capture != null) capture.onBackground(PatrolScreen.this.activity.patrolQrPending(captureOwner));
                    if (planning != null) planning.close();
                });
            }
            @Override public void onViewDetachedFromWindow(View view) {
                // Raising both counters makes any response still in flight ignore itself before
                // the windows and dialogs are cleared.
                generation++;
                historyRequest++;
                clear();
                PatrolScreen.this.activity.releasePatrolBackground(PatrolScreen.this);
            }
        });
        // Posted rather than called directly, because current() requires the page to be attached
        // to a window, which it is not yet while build runs.
        page.post(this::load);
        return page;
    }

    private LinearLayout verticalPanel() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        return panel;
    }

    /**
     * View permission comes from the role together with the explicit watchbook.notes grant.
     */
    private boolean allowed() {
        return PatrolViewPolicy.allowed(activity.state().role(),
                activity.state().explicitlyAllowed("watchbook.notes"));
    }

    /**
     * Lead status additionally weighs the calendar grant.
     */
    private boolean lead() {
        return PatrolViewPolicy.lead(activity.state().role(),
                activity.state().explicitlyAllowed("calendar"),
                activity.state().explicitlyAllowed("watchbook.notes"));
    }

    /**
     * True only if the stored session still has the same company, access and refresh values, the
     * activity is alive, bootstrap, user id, role and shift are unchanged, the router still shows
     * this screen, the page is attached and viewing is allowed.
     */
    private boolean current() {
        SessionStore.Session stored = activity.session().load();
        return session != null && stored != null && TaskClientPolicy.sameSession(session.company, session.access, session.refresh,
                stored.company, stored.access, stored.refresh) && !activity.isFinishing() && !activity.isDestroyed() && activity.state().bootstrap == owner
                && activity.state().user().optLong("id") == actor && role.equals(activity.state().role())
                && activity.state().selectedShiftId == shift && key().equals(activity.router().current())
                && page.isAttachedToWindow() && allowed();
    }

    /**
     * Leaves the status panel alone so callers can put an error or progress message there.
     */
    private void clear() {
        windows.clear();
        rows.removeAllViews();
        history.removeAllViews();
        if (capture != null) {
            capture.close();
            capture = null;
        }
        if (planning != null) {
            planning.close();
            planning = null;
        }
    }

    private void failure(String message) {
        clear();
        status.removeAllViews();
        status.addView(UiKit.error(activity, message));
    }

    private void load() {
        // A shift id of zero or less means no shift is selected.
        if (!current() || shift <= 0) {
            failure("Bitte die Rundgänge mit einer aktiven Anmeldung und Wachbuchrecht erneut öffnen.");
            return;
        }
        // Starts a new generation and also invalidates any pending evidence request.
        int request = ++generation;
        historyRequest++;
        clear();
        status.removeAllViews();
        status.addView(UiKit.progress(activity, "Kontrollfenster laden …"));
        transport.request(false, "patrol/windows", jsonWith("shift_id", shift), (result) -> activity.runOnUiThread(() -> {
            // A stale screen is cleared before the generation check, so even old responses tidy up
            // once the context has gone.
            if (!current()) {
                clear();
                return;
            }
            if (request != generation) return;
            if (!result.ok) {
                failure(PatrolViewPolicy.error(result.status));
                return;
            }
            // The response must name the same user and company as the snapshot before anything is
            // drawn.
            if (!PatrolViewPolicy.actor(actor, result.data.optLong("actor_user_id"),
                    companyId, result.data.optLong("company_id"))) {
                failure("Die Anmeldung oder Firma wurde geändert. Bitte erneut öffnen.");
                return;
            }
            // The planning button goes above all window cards and only appears for leads with the
            // company.qr_nfc grant.
            if (lead() && activity.state().explicitlyAllowed("company.qr_nfc")) {
                button(rows, "Rundgang für diese Schicht festlegen", this::plan);
            }
            // Later planning dialogs use the company id reported by the server.
            companyId = result.data.optLong("company_id");
            JSONArray response = result.data.optJSONArray("windows");
            if (response == null) {
                failure("Ungültige Kontrollfensterantwort. Bitte erneut laden.");
                return;
            }
            // The series summary is optional; null entries are skipped.
            JSONArray aggregate = result.data.optJSONArray("series");
            if (aggregate != null) {
                for (int index = 0; index < aggregate.length(); index++) {
                    JSONObject series = aggregate.optJSONObject(index);
                    if (series != null) {
                        rows.addView(UiKit.body(activity, series.optString("round_name") + " · "
                                + series.optString("point_name") + ": " + series.optInt("completed")
                                + " von " + series.optInt("scans_required") + " Pflichtkontrollen erfüllt · Abstand "
                                + series.optInt("interval_minutes") + " Minuten · " + series.optInt("missed")
                                + " verpasst · " + series.optInt("cancelled") + " abgesetzt"));
                    }
                }
            }
            // One bad entry aborts the whole list: a null window, an id of zero or less, a
            // different shift or a repeated id. For ids 5, 7, 5 the third fails and failure
            // removes the cards already drawn for 5 and 7.
            for (int index = 0; index < response.length(); index++) {
                JSONObject window = response.optJSONObject(index);
                if (window == null || window.optLong("id") <= 0 || window.optInt("shift_id") != shift
                        || windows.containsKey(window.optLong("id"))) {
                    failure("Die Kontrollfenster gehören nicht zum aktuellen Einsatz.");
                    return;
                }
                windows.put(window.optLong("id"), window);
                draw(window);
            }
            // Replaces the progress indicator once every window has passed the checks.
            status.removeAllViews();
            status.addView(UiKit.body(activity, windows.isEmpty() ? "Keine Kontrollfenster vorhanden."
                    : "Aktueller Serverstatus · Erfassen dürfen nur zugewiesene Mitarbeiter."));
        }));
    }

    private void draw(JSONObject window) {
        long id = window.optLong("id");
        String state = window.optString("status");
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, window.optString("round_name") + " · "
                + window.optString("point_name")));
        card.addView(UiKit.body(activity, window.optString("point_kind").toUpperCase(Locale.ROOT)
                + " · " + UiKit.dateRange(window.optString("starts_at"), window.optString("ends_at"))
                + (UiKit.bool(window, "gps_required") ? " · Standortfreigabe erforderlich" : "")));
        card.addView(UiKit.body(activity, status(state)
                + (UiKit.bool(window, "escalated") ? " · Versäumnis dokumentiert" : "")
                + (UiKit.bool(window, "acknowledged") ? " · Zur Kenntnis genommen" : "")));
        JSONObject series = window.optJSONObject("series");
        if (series != null) {
            card.addView(UiKit.muted(activity, "Kontrolle " + series.optInt("number")
                    + " von " + series.optInt("scans_required") + " · Abstand "
                    + series.optInt("interval_minutes") + " Minuten"));
        }
        button(card, "Nachweise", () -> history(id));
        // Capture is offered only when the patrol assignment refers to this shift, the user is
        // assigned and the window is not cancelled.
        if (activity.state().patrolAssignmentShiftId == shift && activity.state().patrolAssigned
                && !"cancelled".equals(state)) {
            button(card, "Kontrollpunkt erfassen", () -> capture(id));
        }
        if (lead()) {
            // Each of the three decisions gets a button only where PatrolViewPolicy permits it for
            // this window's status and its escalated and acknowledged flags.
            for (String decision : new String[]{"cancelled", "evaluate", "acknowledged"}) {
                if (PatrolViewPolicy.decision(decision, state, UiKit.bool(window, "escalated"),
                        UiKit.bool(window, "acknowledged"))) {
                    button(card, "cancelled".equals(decision) ? "Kontrolle absetzen"
                            : "evaluate".equals(decision) ? "Versäumnis prüfen" : "Versäumnis bestätigen",
                            () -> decide(id, decision));
                }
            }
        }
        rows.addView(card);
        rows.addView(UiKit.gap(activity, 8));
    }

    private void history(long windowId) {
        // Ignores ids that are not in the last loaded set.
        if (!current() || !windows.containsKey(windowId)) return;
        // Captures both counters, so a newer load or a newer history click makes this response
        // ignore itself.
        int expected = generation;
        int request = ++historyRequest;
        // Clears the previous list at once so that old evidence is never shown under a new window
        // selection.
        history.removeAllViews();
        transport.request(false, "patrol/history", jsonWith("window_id", windowId), (result) -> activity.runOnUiThread(() -> {
            if (!current()) {
                clear();
                return;
            }
            if (expected != generation || request != historyRequest) return;
            if (!result.ok) {
                failure(PatrolViewPolicy.error(result.status));
                return;
            }
            JSONArray visits = result.data.optJSONArray("visits");
            JSONArray events = result.data.optJSONArray("events");
            if (visits == null || events == null) {
                failure("Ungültige Nachweisantwort. Bitte erneut laden.");
                return;
            }
            history.addView(UiKit.h3(activity, "Nachweise"));
            for (int index = 0; index < visits.length(); index++) {
                JSONObject visit = visits.optJSONObject(index);
                // Any visit of another window fails the whole screen, not just this list.
                if (visit == null || visit.optLong("window_id") != windowId) {
                    failure("Nachweise gehören nicht zum gewählten Kontrollfenster.");
                    return;
                }
                // isNull covers both a missing and a JSON null gps_ok, which gives no GPS suffix
                // at all.
                String gps = visit.isNull("gps_ok") ? "" : UiKit.bool(visit, "gps_ok") ? " · GPS bestätigt" : " · GPS-Prüfung nicht erfüllt";
                history.addView(UiKit.body(activity, UiKit.dateTime(visit.optString("scanned_at"))
                        + (visit.has("user_id") ? " · Mitarbeiter #" + visit.optLong("user_id") : "")
                        + " · " + timing(visit.optString("timing")) + gps));
            }
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.optJSONObject(index);
                // Null events are skipped silently, unlike visits.
                if (event != null) {
                    history.addView(UiKit.body(activity, UiKit.dateTime(event.optString("created_at"))
                            + " · " + event(event.optString("event_kind"))));
                }
            }
            if (visits.length() + events.length() == 0) {
                history.addView(UiKit.body(activity, "Noch keine Nachweise."));
            }
        }));
    }

    /**
     * Refused while a decision is in flight; any capture or earlier planning dialog is closed
     * first.
     */
    private void plan() {
        if (!current() || !lead() || !activity.state().explicitlyAllowed("company.qr_nfc") || deciding) return;
        if (capture != null) capture.close();
        if (planning != null) planning.close();
        int expected = generation;
        // The dialog's guard stays true only while the screen is current, the generation is
        // unchanged and the user is still a lead with the company.qr_nfc grant.
        planning = new PatrolPlanningDialog(activity, transport, () -> current()
                && expected == generation && lead() && activity.state().explicitlyAllowed("company.qr_nfc"),
                actor, companyId, shift, this::load);
        planning.show();
    }

    /**
     * Repeats the button's assignment checks, because the state can change between drawing and
     * clicking.
     */
    private void capture(long windowId) {
        if (!current() || !windows.containsKey(windowId) || deciding
                || activity.state().patrolAssignmentShiftId != shift || !activity.state().patrolAssigned) {
            return;
        }
        if (capture != null) capture.close();
        if (planning != null) planning.close();
        JSONObject expectedWindow = windows.get(windowId);
        int expected = generation;
        // A fresh token per dialog ties its QR, NFC, location and stop calls to this dialog;
        // captureOwner keeps it for the background hook.
        Object sensorOwner = new Object();
        captureOwner = sensorOwner;
        capture = new PatrolCaptureDialog(activity, expectedWindow, transport,
                () -> current() && generation == expected && windows.get(windowId) == expectedWindow
                        && activity.state().patrolAssigned, new PatrolCaptureDialog.Sensors() {
            @Override public void qr(Consumer<String> callback) {
                activity.launchPatrolQr(sensorOwner, callback);
            }
            @Override public void nfc(Consumer<String> callback) {
                activity.readPatrolNfc(sensorOwner, callback);
            }
            @Override public void location(Consumer<Location> callback) {
                activity.requestPatrolLocation(sensorOwner, callback);
            }
            @Override public void stop() {
                activity.stopPatrolSensors(sensorOwner);
            }
        }, "https://app.example", session.company, this::load);
        capture.show();
    }

    private void decide(long windowId, String decision) {
        JSONObject window = windows.get(windowId);
        if (!current() || !lead() || deciding || window == null || !PatrolViewPolicy.decision(decision,
                window.optString("status"), UiKit.bool(window, "escalated"),
                UiKit.bool(window, "acknowledged"))) {
            return;
        }
        // Only cancellation asks for confirmation first; the other decisions submit directly.
        if ("cancelled".equals(decision)) {
            confirm("Kontrolle absetzen?", "Diese noch nicht begonnene Kontrolle wirklich absetzen?",
                    () -> submitDecision(windowId, decision));
        } else {
            submitDecision(windowId, decision);
        }
    }

    /**
     * Repeats every check from decide, because the confirmation may be accepted after the window
     * or the permissions have changed.
     */
    private void submitDecision(long windowId, String decision) {
        JSONObject window = windows.get(windowId);
        if (!current() || !lead() || deciding || window == null || !PatrolViewPolicy.decision(decision,
                window.optString("status"), UiKit.bool(window, "escalated"),
                UiKit.bool(window, "acknowledged"))) {
            return;
        }
        // Set before the request and reset at the start of the callback, whatever the outcome,
        // even when the screen is no longer current.
        deciding = true;
        int expected = generation;
        if (capture != null) capture.close();
        JSONObject body = jsonWith("window_id", windowId);
        put(body, "decision", decision);
        transport.request(true, "patrol/decide", body, (result) -> activity.runOnUiThread(() -> {
            deciding = false;
            if (!current()) {
                clear();
                return;
            }
            if (expected != generation) return;
            if (!result.ok) {
                failure(PatrolViewPolicy.error(result.status));
                return;
            }
            // The response must carry a boolean changed; either value leads to a full reload.
            if (!(result.data.opt("changed") instanceof Boolean)) {
                failure("Ungültige Entscheidungsantwort. Bitte Nachweise neu laden.");
                return;
            }
            load();
        }));
    }

    /**
     * Returns the added button; the action runs on each click.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = UiKit.secondary(activity, label);
        button.setOnClickListener((view) -> action.run());
        // Height is 48dp, followed by a 6dp gap.
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        parent.addView(UiKit.gap(activity, 6));
        return button;
    }

    /**
     * Any status outside the five known values shows as unknown.
     */
    private static String status(String value) {
        switch (value) {
            case "due":
                return "Im Zeitfenster";
            case "complete":
                return "Erfüllt";
            case "missed":
                return "Verpasst";
            case "cancelled":
                return "Abgesetzt";
            case "scheduled":
                return "Geplant";
            default:
                return "Unbekannt";
        }
    }

    /**
     * Anything other than on_time or early, including an empty value, is shown as late.
     */
    private static String timing(String value) {
        return "on_time".equals(value) ? "Im Zeitfenster" : "early".equals(value) ? "Zu früh" : "Zu spät";
    }

    /**
     * Unknown event kinds get a generic label.
     */
    private static String event(String value) {
        switch (value) {
            case "planned":
                return "Geplant";
            case "missed":
                return "Versäumt";
            case "cancelled":
                return "Abgesetzt";
            case "acknowledged":
                return "Zur Kenntnis genommen";
            default:
                return "Ereignis";
        }
    }
}
