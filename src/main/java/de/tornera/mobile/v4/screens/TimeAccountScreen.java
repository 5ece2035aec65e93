/*
 * Shows one employee's time-account statement for a single month, with monthly history loaded page
 * by page, and lets permitted users book a withdrawal or a reversing counter-booking through a
 * dialog. build records the session generation, user id and company, then starts load. load
 * requests a statement page, showData checks that the response belongs to this view and merges it,
 * and render rebuilds the body from the screen's fields. A request counter drops superseded
 * responses, and owner() compares the recorded session values before any result is applied. The
 * loading and mutating flags keep paging and booking from overlapping, and a confirmed booking
 * starts a full reload.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.TimeAccountPolicy;
import de.tornera.mobile.v4.UiKit;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TimeAccountScreen extends BaseScreen {
    /**
     * Employee id whose account is shown; it is sent as user_id and must equal the employee id in
     * every statement response.
     */
    private final int target;
    private final String month;
    /**
     * sessionGeneration, userId and company are recorded in build, and owner() compares them with
     * the live session on each check.
     */
    private long sessionGeneration;
    private long userId;
    private String company = "";
    /**
     * True while a statement request is in flight; it blocks paging and disables the booking
     * buttons.
     */
    private boolean loading;
    /**
     * True while a withdraw or reverse post is in flight; load and every action button stay idle
     * until the response arrives.
     */
    private boolean mutating;
    private boolean canBook;
    private boolean more;
    /**
     * Incremented for each statement request; a response is applied only if its ticket still
     * equals this value.
     */
    private int request;
    /**
     * Cursor sent as before_month for the next page; it is empty whenever more is false.
     */
    private String next = "";
    private String message = "";
    /**
     * Open booking dialog, dismissed on detach and in clear; the dismiss listener resets it only
     * while it still refers to that dialog.
     */
    private AlertDialog activeDialog;
    private LinearLayout body;
    /**
     * Response of the first page, holding the balances and the statement revision; null before
     * loading and after clear.
     */
    private JSONObject statement;
    /**
     * Accumulates the month rows of every loaded page in arrival order.
     */
    private JSONArray history = new JSONArray();
    /**
     * True once any page came from an offline snapshot; writable() then refuses bookings.
     */
    private boolean cachedView;
    /**
     * Set after a failed page or booking, so bookings stay blocked until a full reload succeeds.
     */
    private boolean refreshRequired;
    /**
     * Oldest snapshot time in epoch milliseconds among the loaded pages; 0 means there is no
     * snapshot.
     */
    private long savedAt;

    public TimeAccountScreen(int target, String month) {
        this.target = target;
        // Compared with the response's month by exact string equality in showData.
        this.month = month;
    }

    @Override public String key() { return "time-account"; }

    /**
     * The session values must be recorded before load(false), because owner() compares against
     * them and would otherwise clear the view.
     */
    @Override public View build(AppActivity owner) {
        page(owner, "Stundenkonto & Verlauf",
            "Guthaben bleibt bei schwachen Monaten erhalten. Entnahmen werden nur ausdrücklich und mit Grund gebucht.");
        sessionGeneration = activity.session().generation();
        userId = activity.state().user().optLong("id");
        company = activity.state().companyCode();
        // Detaching the page dismisses any open booking dialog, so no confirmation outlives the
        // screen.
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                if (activeDialog != null) activeDialog.dismiss();
            }
        });
        Button sheet = UiKit.secondary(activity, "Zum Stundenzettel");
        sheet.setOnClickListener(view -> activity.open("timesheet"));
        page.addView(sheet);
        Button reload = UiKit.secondary(activity, "Kontoverlauf neu laden");
        reload.setOnClickListener(view -> load(false));
        page.addView(reload);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        page.addView(body);
        load(false);
        return page;
    }

    /**
     * All five comparisons must hold. A new login with a different generation, user or company
     * code makes this false, and callers then discard the screen's data.
     */
    private boolean owner() {
        de.tornera.mobile.v4.SessionStore.Session current = activity.session().load();
        return current != null && sessionGeneration == activity.session().generation()
            && sessionGeneration == current.generation && userId == activity.state().user().optLong("id")
            && company.equalsIgnoreCase(current.company)
            && company.equalsIgnoreCase(activity.state().companyCode());
    }
    /**
     * Adds to owner() that the page is attached and the router still shows this screen; it gates
     * every action button and the dialog.
     */
    private boolean current() {
        return owner() && page.isAttachedToWindow() && key().equals(activity.router().current());
    }
    /**
     * Wipes all account data and the paging state, shows only the given text and closes the
     * dialog. It leaves loading untouched.
     */
    private void clear(String text) {
        statement = null; history = new JSONArray(); canBook = false; more = false;
        refreshRequired = false; cachedView = false; savedAt = 0; next = ""; message = text;
        if (activeDialog != null) activeDialog.dismiss();
        render();
    }
    /**
     * Keeps the loaded statement and history visible but stops paging. Bookings are blocked
     * through refreshRequired until load(false) succeeds.
     */
    private void requireRefresh(String text) {
        refreshRequired = true;
        more = false;
        next = "";
        message = text;
        loading = false;
        render();
    }
    private boolean writable() {
        return canBook && !cachedView && !refreshRequired;
    }

    /**
     * An append is ignored while a page is loading or no further page exists, and any load is
     * ignored during a booking.
     */
    private void load(boolean append) {
        if (mutating || (append && (loading || !more))) return;
        if (!owner()) {
            clear("Anmeldung wurde geändert. Stundenkonto neu öffnen.");
            return;
        }
        int ticket = ++request;
        loading = true;
        // A full load drops the previous data first, so render shows only the status line until
        // the response arrives.
        if (!append) {
            statement = null; history = new JSONArray(); canBook = false;
            more = false; refreshRequired = false; cachedView = false; savedAt = 0; next = "";
        }
        message = "Kontoverlauf wird geladen …";
        render();
        JSONObject params = jsonWith("user_id", target);
        put(params, "month", month);
        // Appending sends the cursor and the held revision so that the server pages the same
        // statement. statement is non-null here, because more is set only after a first page was
        // stored.
        if (append) {
            put(params, "before_month", next);
            put(params, "statement_revision", statement.optString("statement_revision"));
        }
        // The callback hops to the UI thread, where all screen state is read and written.
        activity.api().getForSession(sessionGeneration, "time-account/statement", params, result -> activity.runOnUiThread(() -> {
            // Responses of superseded requests are ignored.
            if (ticket != request) return;
            // loading is cleared only for the current ticket; a stale response leaves the newer
            // request's flag alone.
            loading = false;
            if (!owner()) {
                clear("Anmeldung wurde geändert. Stundenkonto neu öffnen.");
                return;
            }
            // A 401 or 403 wipes the view; a failed append keeps the data but demands a refresh; a
            // failed first load only shows the message, and a 404 gets a server-update hint
            // instead.
            if (!result.ok) {
                if (result.status == 403 || result.status == 401) clear(result.message);
                else if (append) requireRefresh(result.message + " Bitte den Kontoverlauf neu laden.");
                else {
                    message = result.status == 404
                        ? "Für das native Stundenkonto das aktuelle Serverupdate installieren."
                        : result.message;
                    render();
                }
                return;
            }
            showData(result.data, append);
        }));
    }

    /**
     * Any mismatch of availability, employee id or month clears the screen rather than showing
     * another account.
     */
    private void showData(JSONObject data, boolean append) {
        JSONObject statementEmployee = data.optJSONObject("employee");
        if (!UiKit.bool(data, "time_account_available")
            || statementEmployee == null
            || statementEmployee.optInt("id") != target
            || !month.equals(data.optString("month"))) {
            clear("Die Kontoantwort gehört nicht zu dieser Ansicht. Bitte neu öffnen.");
            return;
        }
        // Months of the returned rows are collected for the page check, with an empty string for
        // null rows.
        JSONArray page = data.optJSONArray("history");
        String[] responseMonths = page == null ? null : new String[page.length()];
        if (page != null) for (int index = 0; index < page.length(); index++) {
            JSONObject row = page.optJSONObject(index);
            responseMonths[index] = row == null ? "" : row.optString("month");
        }
        // A JSON null cursor is treated as an empty string, just like an absent one.
        String nextMonth = data.isNull("next_before_month") ? ""
            : data.optString("next_before_month", "");
        // The policy receives the new and held revisions, the append flag, the requested cursor
        // and the page contents. A non-null result is shown as the message, and the previously
        // loaded data stays unchanged.
        String statementError = TimeAccountPolicy.pageError(
            data.optString("statement_revision"),
            statement == null ? "" : statement.optString("statement_revision"),
            append,
            next,
            data.optString("as_of_month"),
            responseMonths,
            UiKit.bool(data, "has_more"),
            nextMonth
        );
        if (statementError != null) {
            requireRefresh(statementError);
            return;
        }
        JSONObject cache = data.optJSONObject("_offline_snapshot");
        // Only a first page replaces statement and canBook; appended pages add rows but keep the
        // first page's balances.
        if (!append) {
            statement = data;
            canBook = UiKit.bool(data, "can_book");
            history = new JSONArray();
            cachedView = false;
            refreshRequired = false;
            savedAt = 0;
        }
        if (cache != null) {
            cachedView = true;
            long cachedAt = cache.optLong("saved_at_ms");
            // The oldest timestamp wins. Example: the first page was saved at 1000 and an appended
            // page at 900, so savedAt becomes 900 and the oldest cached data is reported.
            savedAt = savedAt == 0 ? cachedAt : Math.min(savedAt, cachedAt);
        }
        for (int index = 0; index < page.length(); index++) history.put(page.optJSONObject(index));
        // Paging continues only if the server reports more and TimeAccountPolicy.revision accepts
        // the held revision; otherwise the message suggests a server update.
        more = UiKit.bool(data, "has_more")
            && TimeAccountPolicy.revision(statement.optString("statement_revision"));
        next = more ? nextMonth : "";
        loading = false;
        message = "Kontostand bis " + statement.optString("as_of_month") + " · "
                + history.length() + " Monate geladen."
                + (UiKit.bool(data, "has_more") && !more
                ? " Für weitere Monate das aktuelle Serverupdate installieren." : "");
        render();
    }

    /**
     * Rebuilds the whole body on each call. The status line always comes first, and the rest
     * appears only once a statement exists.
     */
    private void render() {
        body.removeAllViews();
        TextView status = UiKit.body(activity, message);
        status.setTag("time-account-state");
        body.addView(status);
        if (statement == null) return;
        JSONObject employee = statement.optJSONObject("employee");
        body.addView(UiKit.h3(activity, employee == null ? "" : employee.optString("name")));
        boolean stale = cachedView;
        LinearLayout overview = UiKit.card(activity);
        // The heading names a cached balance before a refresh-required one, and otherwise calls
        // the balance current.
        overview.addView(UiKit.h3(activity, stale
            ? "Zuletzt bestätigtes Zeitguthaben"
            : refreshRequired
                ? "Zuletzt geladenes Zeitguthaben"
                : "Aktuelles Zeitguthaben")
        );
        TextView balance = UiKit.h2(activity, TimeAccountPolicy.format(statement.optLong("account_balance_minutes")));
        balance.setTag("time-account-balance");
        overview.addView(balance);
        overview.addView(UiKit.body(activity,
            "Kontostart "
                + UiKit.fmtDate(statement.optString("overtime_start_date"))
                + " · Startguthaben "
                + TimeAccountPolicy.format(statement.optLong("opening_minutes"))));
        if (!UiKit.bool(statement, "account_enabled"))
            overview.addView(UiKit.body(activity,
                "Das Stundenkonto ist noch nicht im Mitarbeiterprofil eingerichtet."));
        if (!UiKit.bool(statement, "storage_ready"))
            overview.addView(UiKit.body(activity,
                "Für Buchungen fehlt die erforderliche Servermigration."));
        // For a cached view the footnote shows savedAt in the device's short date and time format.
        overview.addView(UiKit.muted(activity, stale
            ? "Gespeicherter Lesestand vom "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(savedAt))
                + ". Vor Buchungen den Kontoverlauf online neu laden."
            : refreshRequired
                ? "Dieser geladene Stand muss vor weiteren Buchungen online aktualisiert werden."
                : "Dies ist der aktuelle geschützte Kontoverlauf. Ein abgeschlossener Stundenzettel behält seinen gespeicherten Stand."));
        body.addView(overview); body.addView(UiKit.gap(activity, 8));

        JSONObject selected = statement.optJSONObject("selected_month");
        LinearLayout selection = UiKit.card(activity);
        selection.addView(UiKit.h3(activity, "Ausgewählter Monat " + month));
        if (selected == null) selection.addView(UiKit.body(activity,
            "Dieser Monat liegt außerhalb des eingerichteten Kontoverlaufs."));
        else {
            UiKit.addField(selection, activity, "Ist / Soll", TimeAccountPolicy.format(selected.optLong("actual_minutes"))
                + " / " + TimeAccountPolicy.format(selected.optLong("target_minutes")));
            UiKit.addField(selection, activity, "Monatsabweichung",
                TimeAccountPolicy.format(selected.optLong("month_balance_minutes")));
            UiKit.addField(selection, activity, "Gebuchter Ausgleich",
                TimeAccountPolicy.format(selected.optLong("account_withdrawal_minutes")));
            UiKit.addField(selection, activity, "Noch offene Sollstunden",
                TimeAccountPolicy.format(selected.optLong("remaining_shortfall_minutes")));
            // A non-empty blocking_month names a closed month that a change would affect.
            if (!selected.isNull("blocking_month") && !selected.optString("blocking_month").isEmpty())
                selection.addView(UiKit.body(activity,
                    "Änderungen würden den abgeschlossenen Monat "
                        + selected.optString("blocking_month")
                        + " betreffen. Zuerst die betroffenen Abschlüsse zur Korrektur freigeben."));
        }
        if (UiKit.bool(statement, "can_withdraw")) {
            Button withdraw = UiKit.primary(activity, "Zeitguthaben ausdrücklich nutzen");
            withdraw.setTag("time-account-withdraw");
            // The withdraw button is shown when the server allows it but enabled only while the
            // screen is current, writable and idle.
            withdraw.setEnabled(current() && writable() && !loading && !mutating);
            withdraw.setOnClickListener(view -> form(null, month));
            selection.addView(withdraw);
        }
        // The permission hint is shown only for live data without booking rights, not for a cached
        // view.
        if (!canBook && !cachedView) selection.addView(UiKit.muted(activity,
            "Buchungen benötigen Lohnabrechnungsrecht und firmenweite Arbeitszeitensicht."));
        body.addView(selection); body.addView(UiKit.gap(activity, 8));

        body.addView(UiKit.h3(activity, "Monatlicher Kontoverlauf"));
        for (int index = 0; index < history.length(); index++) {
            // This local month shadows the field; each reverse button books against its row's
            // month, not the selected month.
            JSONObject month = history.optJSONObject(index);
            if (month == null) continue;
            String monthName = month.optString("month");
            LinearLayout card = UiKit.card(activity);
            card.addView(UiKit.h3(activity, monthName
                + (UiKit.bool(month, "period_closed") ? " · Abgeschlossen" : "")));
            UiKit.addField(card, activity, "Übertrag",
                TimeAccountPolicy.format(month.optLong("balance_before_month_minutes")));
            UiKit.addField(card, activity, "Gutschrift",
                TimeAccountPolicy.format(month.optLong("account_credit_minutes")));
            UiKit.addField(card, activity, "Entnahme",
                TimeAccountPolicy.format(month.optLong("account_withdrawal_minutes")));
            UiKit.addField(card, activity, "Restguthaben",
                TimeAccountPolicy.format(month.optLong("account_balance_minutes")));
            JSONArray movements = month.optJSONArray("entries");
            if (movements != null) for (int row = 0; row < movements.length(); row++) {
                JSONObject movement = movements.optJSONObject(row);
                if (movement == null) continue;
                boolean reversal = "reversal".equals(movement.optString("kind"));
                card.addView(UiKit.body(activity, (reversal
                    ? "Gegenbuchung zu #" + movement.optLong("reverses_id")
                    : "Entnahme #" + movement.optLong("id"))
                    + " · " + TimeAccountPolicy.format(movement.optLong("minutes"))));
                card.addView(UiKit.body(activity, movement.optString("reason")));
                card.addView(UiKit.muted(activity, movement.optString("created_by_name") + " · "
                    + UiKit.fmtDateTime(movement.optString("created_at"))));
                if (!movement.isNull("reversal_id")) card.addView(UiKit.muted(activity,
                    "Mit Gegenbuchung #" + movement.optLong("reversal_id") + " storniert."));
                if (UiKit.bool(movement, "can_reverse")) {
                    Button reverse = UiKit.secondary(activity, "Mit Gegenbuchung stornieren");
                    reverse.setTag("time-account-reverse");
                    reverse.setEnabled(current() && writable() && !loading && !mutating);
                    reverse.setOnClickListener(view -> form(movement, monthName));
                    card.addView(reverse);
                }
            }
            body.addView(card); body.addView(UiKit.gap(activity, 8));
        }
        if (more) {
            Button moreButton = UiKit.secondary(activity, "Weitere Monate laden");
            moreButton.setTag("time-account-more");
            // Paging needs no booking rights; it is enabled when the screen is current and idle.
            moreButton.setEnabled(current() && !loading && !mutating);
            moreButton.setOnClickListener(view -> load(true));
            body.addView(moreButton);
        }
    }

    /**
     * A null reverse means a new withdrawal; otherwise the given movement is reversed in full.
     */
    private void form(JSONObject reverse, String bookingMonth) {
        boolean reversing = reverse != null;
        // Repeats the button conditions, because a button drawn earlier may still be clicked after
        // the state has changed.
        if (!current() || !writable() || loading || mutating || (!reversing && !UiKit.bool(statement, "can_withdraw"))
            || (reversing && !UiKit.bool(reverse, "can_reverse"))) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(UiKit.dp(activity, 18), 0, UiKit.dp(activity, 18), 0);
        JSONObject employee = statement.optJSONObject("employee");
        content.addView(UiKit.body(activity, (employee == null ? "" : employee.optString("name"))
            + " · " + bookingMonth));
        content.addView(UiKit.body(activity, reversing
            ? "Die ursprüngliche Entnahme bleibt erhalten. Der Server erstellt eine vollständige verknüpfte Gegenbuchung."
            : "Dieser Ausgleich wird ausdrücklich gebucht und auf dem Stundenzettel ausgewiesen. Guthaben wird nicht automatisch verbraucht."));
        // Caps the prefill at 44640 minutes, which is 744 hours times 60 and matches the limit in
        // the error text. Example: 150 allowed minutes prefill 2 hours and 30 minutes.
        int maxMinutes = (int) Math.min(44640L, statement.optLong("max_withdrawal_minutes"));
        EditText hours = UiKit.input(activity, "Stunden");
        EditText minutes = UiKit.input(activity, "Minuten");
        EditText reason = UiKit.multi(activity,
            "Grund (10 bis 1000 Zeichen)", 3);
        hours.setTag("time-account-hours"); minutes.setTag("time-account-minutes");
        reason.setTag("time-account-reason");
        hours.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        minutes.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // Length filters allow up to 999 hours and 99 minutes as text; TimeAccountPolicy.minutes
        // decides which durations are valid.
        hours.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        minutes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        hours.setText(Integer.toString(maxMinutes / 60));
        minutes.setText(Integer.toString(maxMinutes % 60));
        // A reversal offers no duration input and shows the full amount of the original movement.
        if (!reversing) { content.addView(hours); content.addView(minutes); }
        else content.addView(UiKit.body(activity, "Vollständige Gegenbuchung: "
            + TimeAccountPolicy.format(reverse.optLong("minutes"))));
        content.addView(reason);
        TextView error = UiKit.body(activity, "");
        error.setTag("time-account-form-error");
        content.addView(error);
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        // The positive button gets a null listener here and a real one in the show listener, which
        // keeps the dialog open on validation errors and failed posts.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(reversing
                ? "Zeitkontoentnahme stornieren?" : "Zeitguthaben verbindlich nutzen?")
            .setView(scroll)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton(reversing
                ? "Gegenbuchung bestätigen" : "Ausgleich verbindlich buchen", null)
            .create();
        // One operation object per dialog, so every retry within this dialog goes through the same
        // keyFor.
        TimeAccountPolicy.Operation operation = new TimeAccountPolicy.Operation();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            // The click handler checks canBook but not refreshRequired, so a failed booking can be
            // retried in the same dialog.
            if (!current() || !canBook || mutating) return;
            String reasonValue = reason.getText().toString().trim();
            String reasonError = TimeAccountPolicy.reason(reasonValue);
            // Reversals send no duration; a negative value from TimeAccountPolicy.minutes marks
            // invalid input.
            int durationMinutes = reversing ? 0 : TimeAccountPolicy.minutes(hours.getText().toString(),
                minutes.getText().toString());
            if (reasonError != null || durationMinutes < 0) {
                error.setText(reasonError == null
                    ? "Bitte ganze Stunden und Minuten mit einer gültigen Dauer bis 744 Stunden angeben."
                    : reasonError);
                return;
            }
            // Unchanged input yields the same identity and therefore the same request key on retry.
            String identity = target + "|" + bookingMonth + "|" + (reversing ? reverse.optLong("id") : 0L)
                + "|" + durationMinutes + "|" + reasonValue;
            JSONObject params = jsonWith("user_id", target);
            put(params, "month", bookingMonth);
            put(params, "reason", reasonValue);
            put(params, "request_id", operation.keyFor(identity));
            if (reversing) put(params, "booking_id", reverse.optLong("id"));
            else put(params, "minutes", durationMinutes);
            // Inputs, cancelling and both buttons are locked and the screen is redrawn, so nothing
            // can change while the post is pending.
            mutating = true;
            hours.setEnabled(false); minutes.setEnabled(false);
            reason.setEnabled(false);
            dialog.setCancelable(false);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            render();
            activity.api().postForSession(sessionGeneration, reversing ? "time-account/reverse" : "time-account/withdraw",
                params, result -> activity.runOnUiThread(() -> {
                // If the session changed meanwhile, the dialog closes and the screen is cleared
                // instead of showing the result.
                mutating = false;
                if (!owner()) {
                    dialog.dismiss();
                    clear("Anmeldung wurde geändert. Stundenkonto neu öffnen.");
                    return;
                }
                hours.setEnabled(true); minutes.setEnabled(true);
                reason.setEnabled(true); dialog.setCancelable(true);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                // Success needs both an ok result and posted true; anything else is treated as
                // unconfirmed.
                if (result.ok && UiKit.bool(result.data, "posted")) {
                    dialog.dismiss();
                    UiKit.toast(activity, "Zeitkontobuchung bestätigt.");
                    load(false);
                    return;
                }
                // A failed or unconfirmed booking blocks further bookings from the screen. For
                // status 0 or 5xx the message says the booking may have gone through.
                refreshRequired = true;
                error.setText(result.message + (result.status == 0 || result.status >= 500
                    ? "\nDie Bestätigung ist unklar. Unveränderte Eingaben verwenden beim Wiederholen denselben Buchungsschlüssel. Bei Abbruch zuerst den Kontoverlauf prüfen." : ""));
                // A 403 removes booking rights, which also leaves the positive button disabled.
                if (result.status == 403) canBook = false;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(canBook);
                render();
            }));
        }));
        // Stored so that detaching the page or clear can close the dialog.
        activeDialog = dialog;
        dialog.setOnDismissListener(ignored -> { if (activeDialog == dialog) activeDialog = null; });
        dialog.show();
    }
}
