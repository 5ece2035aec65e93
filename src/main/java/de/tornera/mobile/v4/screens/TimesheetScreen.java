/*
 * Shows one month's approved work time for the signed-in user or for an employee the server lets
 * them choose. `build` lays out the page: an employee selector card that starts hidden, month
 * arrows and an empty `body`. It then calls `loadUsers`, which asks `timesheet/users` whether a
 * selector is allowed and then calls `load`. `load` fetches `timesheet/month` for the current
 * `month` and `selectedUserId`, and `render` fills `body` with identity, totals, pay, the time
 * account button, allowances, vacation and the bookings. `month`, `selectedUserId` and
 * `requestSerial` are shared by the arrows, the spinner and every load, and `load` does nothing
 * until `build` has created `body`.
 */
package de.tornera.mobile.v4.screens;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.TimesheetPrintPreview;
import de.tornera.mobile.v4.UiKit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TimesheetScreen extends BaseScreen {
    /**
     * Pinned to day 1 in `build`, so month steps never depend on the day of month, and
     * `keyMonth`/`label` read only its year and month.
     */
    private Calendar month = Calendar.getInstance();
    private LinearLayout body, employeeBox;
    private Spinner employeeSpinner;
    private JSONArray employees = new JSONArray();
    /**
     * A value of 0 in `selectedUserId` means no user, and `load` then leaves `user_id` out of the
     * query. `requestSerial` grows by one on each `load` so that late responses can be recognised.
     */
    private int selectedUserId = 0, requestSerial = 0;
    /**
     * True only while the code itself sets the spinner position, so the selection listener returns
     * early instead of starting a reload.
     */
    private boolean selectingEmployee = false;

    @Override public String key() { return "timesheet"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Stundenzettel", "Mitarbeiter und Einsatzleiter sehen standardmäßig nur den eigenen Stundenzettel. Manager oder Rollen mit dem Recht ‚alle Stundenzettel‘ können hier den Mitarbeiter auswählen.");
        // Set before any label or query is built, so the first request already uses this month's
        // first day.
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Starts with the user's own id, or 0 if the state has none. `loadUsers` may replace it
        // with the server's `selected_user_id`.
        selectedUserId = this.activity.state().user().optInt("id", 0);

        employeeBox = UiKit.card(this.activity);
        // Stays hidden unless `loadUsers` finds the viewing permission and at least one employee.
        employeeBox.setVisibility(View.GONE);
        page.addView(employeeBox);
        page.addView(UiKit.gap(this.activity, 8));

        LinearLayout nav = UiKit.row(this.activity);
        Button prev = UiKit.secondary(this.activity, "‹");
        Button next = UiKit.secondary(this.activity, "›");
        TextView label = UiKit.h3(this.activity, label());
        // Both arrows move `month` by one, refresh the heading and reload for the same selected
        // employee. Only the month changes; the employee list is not fetched again.
        prev.setOnClickListener(v -> { month.add(Calendar.MONTH, -1); label.setText(label()); load(); });
        next.setOnClickListener(v -> { month.add(Calendar.MONTH, 1); label.setText(label()); load(); });
        nav.addView(prev, new LinearLayout.LayoutParams(UiKit.dp(this.activity, 50), UiKit.dp(this.activity, 46)));
        nav.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        label.setGravity(Gravity.CENTER);
        nav.addView(next, new LinearLayout.LayoutParams(UiKit.dp(this.activity, 50), UiKit.dp(this.activity, 46)));
        page.addView(nav);
        page.addView(UiKit.gap(this.activity, 10));

        // Every later load and render clears and refills this container, so it must exist before
        // `loadUsers` runs. `load` returns at once while it is null.
        body = new LinearLayout(this.activity); body.setOrientation(LinearLayout.VERTICAL); page.addView(body);
        loadUsers();
        return page;
    }

    /**
     * Gives a four-digit year, a dash and a two-digit month. This exact string is the `month`
     * query value sent to the server.
     */
    private String keyMonth() { return new SimpleDateFormat("yyyy-MM", Locale.GERMANY).format(month.getTime()); }
    /**
     * Gives the heading text, with the German month name followed by the year.
     */
    private String label() { return new SimpleDateFormat("MMMM yyyy", Locale.GERMANY).format(month.getTime()); }

    private void loadUsers() {
        body.removeAllViews();
        body.addView(UiKit.progress(activity, "Stundenzettel wird vorbereitet …"));
        // The result callback may not run on the main thread, so every view change is posted
        // through `runOnUiThread`.
        activity.api().get("timesheet/users", result -> activity.runOnUiThread(() -> {
            // On failure only the error is shown and `load` is never called, so the month stays
            // empty until the screen is rebuilt.
            if (!result.ok) { body.removeAllViews(); body.addView(UiKit.error(activity, result.message)); return; }
            employees = result.data.optJSONArray("employees"); if (employees == null) employees = new JSONArray();
            // The server may choose the employee shown first. If the key is missing, the id from
            // `build` is kept.
            selectedUserId = result.data.optInt("selected_user_id", selectedUserId);
            // Both conditions must hold: the `can_view_all` flag (false if absent) and a non-empty
            // list. Otherwise the box is hidden again.
            boolean canSelect = UiKit.bool(result.data, "can_view_all", false) && employees.length() > 0;
            if (canSelect) showEmployeeSelector(); else employeeBox.setVisibility(View.GONE);
            load();
        }));
    }

    private void showEmployeeSelector() {
        employeeBox.removeAllViews();
        employeeBox.addView(UiKit.muted(activity, "Stundenzettel von"));
        // `selected` stays 0 if no employee matches `selectedUserId`, so the spinner then shows
        // the first entry.
        String[] names = new String[employees.length()]; int selected = 0;
        for (int i = 0; i < employees.length(); i++) {
            // Each label is the full name, then ` · ` and the personnel number if one exists, then
            // ` · Archiviert` for archived employees. A null element still gets a name slot, so
            // label indexes stay equal to `employees` indexes.
            JSONObject employee = employees.optJSONObject(i); String name = fullName(employee); String number = employee == null ? "" : employee.optString("personnel_number", "");
            if (!number.isEmpty()) name += " · " + number;
            names[i] = name + (employee != null && employee.optBoolean("archived", false) ? " · Archiviert" : "");
            // If several entries carry the same id, the last one wins.
            if (employee != null && employee.optInt("id") == selectedUserId) selected = i;
        }
        // A new spinner is built on each call; the old one was dropped by `removeAllViews` above.
        employeeSpinner = new Spinner(activity);
        employeeSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
        // Passing `false` skips the animation, and the flag blocks a reload for this preset
        // position. The listener is attached only afterwards.
        selectingEmployee = true; employeeSpinner.setSelection(selected, false); selectingEmployee = false;
        employeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectingEmployee) return; JSONObject chosen = employees.optJSONObject(position); if (chosen == null) return;
                // `position` indexes `employees` directly because `names` was built in the same
                // order. Only a positive id that differs from the current one reloads, so picking
                // the same person again does nothing.
                int userId = chosen.optInt("id", 0); if (userId > 0 && userId != selectedUserId) { selectedUserId = userId; load(); }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        employeeBox.addView(employeeSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 52)));
        employeeBox.setVisibility(View.VISIBLE);
    }

    private void load() {
        if (body == null) return;
        body.removeAllViews();
        body.addView(UiKit.progress(activity, "Stundenzettel wird geladen …"));
        // For example, two quick taps on › start requests 5 and 6. If 5 answers last, its check
        // against `requestSerial` (now 6) fails, and the body keeps month 6's data.
        final int currentRequest = ++requestSerial;
        JSONObject query = jsonWith("month", keyMonth());
        // With no selected user the server decides whose timesheet to return.
        if (selectedUserId > 0) put(query, "user_id", selectedUserId);
        activity.api().get("timesheet/month", query, result -> activity.runOnUiThread(() -> {
            // Ignore responses of requests that have been superseded by a newer one.
            if (currentRequest != requestSerial) return;
            // Removes the progress view; it runs before the failure check, so an error replaces
            // the spinner.
            body.removeAllViews();
            if (!result.ok) { body.addView(UiKit.error(activity, result.message)); return; }
            render(result.data);
        }));
    }

    private void render(JSONObject data) {
        JSONObject employee = data.optJSONObject("employee");
        if (employee != null) {
            LinearLayout identity = UiKit.card(activity);
            identity.addView(UiKit.h3(activity, fullName(employee)));
            String number = employee.optString("personnel_number", "");
            if (!number.isEmpty()) UiKit.addField(identity, activity, "Personalnummer", number);
            body.addView(identity); body.addView(UiKit.gap(activity, 10));
        }

        // Reads the totals from a nested `totals` object when present, and otherwise from the top
        // level of the response.
        JSONObject totals = data.optJSONObject("totals") == null ? data : data.optJSONObject("totals");
        LinearLayout summary = UiKit.card(activity);
        summary.addView(UiKit.section(activity, "NETTOARBEITSZEIT"));
        summary.addView(UiKit.gap(activity, 4));
        summary.addView(UiKit.h2(activity, UiKit.minutes(totals.optInt("net_minutes"))));
        summary.addView(UiKit.gap(activity, 7));
        summary.addView(UiKit.body(activity, "Brutto " + UiKit.minutes(totals.optInt("gross_minutes")) + " · Pause " + UiKit.minutes(totals.optInt("break_minutes"))));
        body.addView(summary); body.addView(UiKit.gap(activity, 10));

        JSONObject payroll = data.optJSONObject("payroll");
        if (payroll != null) {
            LinearLayout balance = UiKit.card(activity);
            balance.addView(UiKit.h3(activity, "Vergütung & Arbeitszeitkonto"));
            // Salary shows the monthly salary; otherwise an hourly wage is shown only if the key
            // exists. Without either, the card has no pay line.
            if ("salary".equals(payroll.optString("pay_type"))) UiKit.addField(balance, activity, "Vergütung", String.format(Locale.GERMANY, "Monatsgehalt %.2f €", payroll.optDouble("monthly_salary")));
            else if (payroll.has("hourly_wage")) UiKit.addField(balance, activity, "Vergütung", String.format(Locale.GERMANY, "Stundenlohn %.2f €", payroll.optDouble("hourly_wage")));
            UiKit.addField(balance, activity, "Soll", UiKit.minutes(payroll.optInt("target_minutes")));
            UiKit.addField(balance, activity, "Ist einschließlich Urlaub", UiKit.minutes(payroll.optInt("actual_minutes")));
            UiKit.addField(balance, activity, "Monatssaldo", signed(payroll.optInt("month_balance_minutes")));
            // The running overtime balance appears only when the account flag is true; the month
            // balance is always shown.
            if (UiKit.bool(payroll, "account_enabled")) UiKit.addField(balance, activity, "Überstundenkonto", signed(payroll.optInt("account_balance_minutes")));
            body.addView(balance); body.addView(UiKit.gap(activity, 10));
        }

        if (UiKit.bool(data, "time_account_available")) {
            // User and month are taken from this response rather than from the fields, so the
            // button opens the data that is on screen even if the arrows have moved on since.
            int selectedAccountUserId = data.optInt("user_id");
            String selectedAccountMonth = data.optString("month");
            long sessionGeneration = activity.session().generation();
            Button account = UiKit.primary(activity, "Stundenkonto & Verlauf");
            account.setTag("time-account-entry");
            // The button stays visible but disabled when the server says this month has no time
            // account view.
            account.setEnabled(UiKit.bool(data, "time_account_month_available"));
            account.setOnClickListener(ignored -> {
                // The tap is ignored if the session generation changed after rendering, if the
                // page is no longer attached, or if the router has moved to another screen. This
                // stops navigation from a stale page.
                if (sessionGeneration != activity.session().generation()
                        || !page.isAttachedToWindow()
                        || !key().equals(activity.router().current())) return;
                activity.router().timeAccount(selectedAccountUserId, selectedAccountMonth);
            });
            body.addView(account); body.addView(UiKit.gap(activity, 10));
        }

        // The allowance and vacation cards come before the bookings list, so they still appear
        // when there are no entries.
        renderAllowances(data);
        renderVacation(data.optJSONObject("vacation"));

        body.addView(UiKit.section(activity, "BUCHUNGEN")); body.addView(UiKit.gap(activity, 5));
        JSONArray entries = data.optJSONArray("entries");
        // With no entries, a single notice card ends the render; nothing is added after it.
        if (entries == null || entries.length() == 0) {
            LinearLayout empty = UiKit.card(activity);
            empty.addView(UiKit.muted(activity, "Keine freigegebenen Arbeitszeiten in diesem Monat."));
            body.addView(empty); return;
        }
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index); if (entry == null) continue;
            LinearLayout card = UiKit.card(activity);
            card.addView(UiKit.h3(activity, entry.optString("category_name", "Arbeitszeit")));
            card.addView(UiKit.gap(activity, 4));
            // A booking without `clock_out` shows "offen" in place of an end time. The end shows
            // time only, because it is assumed to be on the clock-in day shown before it.
            card.addView(UiKit.body(activity, UiKit.fmtDateTime(entry.optString("clock_in")) + " – " + (entry.optString("clock_out").isEmpty() ? "offen" : UiKit.fmtTime(entry.optString("clock_out")))));
            UiKit.addField(card, activity, "Ort", entry.optString("shift_location"));
            card.addView(UiKit.muted(activity, "Netto " + UiKit.minutes(entry.optInt("net_minutes")) + " · Pause " + entry.optInt("break_minutes") + " Min."));
            if (UiKit.bool(entry, "is_free_clock")) {
                card.addView(UiKit.gap(activity, 4));
                card.addView(UiKit.pill(activity, "Freie Objektstempelung", UiKit.BLUE_SOFT, UiKit.BLUE));
            }
            JSONObject supplements = entry.optJSONObject("allowance_minutes");
            if (supplements != null) UiKit.addField(card, activity, "Zuschlagsstunden", allowanceHours(supplements));
            String confirmedBy = entry.optString("confirmed_by_name");
            if (!confirmedBy.isEmpty()) UiKit.addField(card, activity, "Bestätigt", confirmedBy + (entry.optString("confirmed_at").isEmpty() ? "" : " · " + UiKit.fmtDateTime(entry.optString("confirmed_at"))));
            body.addView(card); body.addView(UiKit.gap(activity, 8));
        }
    }

    private void renderAllowances(JSONObject data) {
        JSONObject allowance = data.optJSONObject("allowance_summary");
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, "Lohn- und Zuschlagsübersicht"));
        // A response without `allowance_summary` gets a notice card, and the method returns before
        // the print button is offered.
        if (allowance == null) {
            card.addView(UiKit.muted(activity, "Die vollständige Zuschlagsübersicht und Druckvorlage benötigen das aktuelle Serverupdate."));
            body.addView(card); body.addView(UiKit.gap(activity, 10)); return;
        }
        boolean salary = "salary".equals(allowance.optString("pay_type"));
        // Salary and hourly pay use different labels for the same three amounts: base, allowances
        // and total.
        UiKit.addField(card, activity, salary ? "Festgehalt" : "Grundlohn", money(allowance.optDouble("base_pay")));
        UiKit.addField(card, activity, "Zuschläge gesamt", money(allowance.optDouble("allowance_pay")));
        UiKit.addField(card, activity, salary ? "Festgehalt einschließlich Zuschläge" : "Bruttolohn (ohne Urlaubsentgelt)", money(allowance.optDouble("gross_pay")));
        JSONArray groups = allowance.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i); if (group == null) continue;
                card.addView(UiKit.gap(activity, 9)); card.addView(UiKit.h3(activity, group.optString("label")));
                // Minutes become hours with two decimals, and the percent has none. For example,
                // 90 minutes at 25 gives "1,50 h · 25 %".
                card.addView(UiKit.body(activity, String.format(Locale.GERMANY, "%.2f h · %.0f %%", group.optInt("minutes") / 60.0, group.optDouble("percent"))));
                UiKit.addField(card, activity, "Grundlohnanteil", money(group.optDouble("base_pay")));
                UiKit.addField(card, activity, "Zuschlagsbetrag", money(group.optDouble("allowance_pay")));
                UiKit.addField(card, activity, "Lohn inklusive Zuschlag", money(group.optDouble("gross_pay")));
            }
        }
        card.addView(UiKit.gap(activity, 8));
        card.addView(UiKit.muted(activity, salary ? "Das Festgehalt ist unabhängig von der Stundenmenge. Ein hinterlegter Stundenlohn dient als Zuschlagsbasis. Überstunden werden separat geführt." : "Pro Minute zählt der höchste Zuschlag. Historische Pausen werden proportional auf die Zeitgruppen verteilt. Urlaub wird separat ausgewiesen."));
        if (UiKit.bool(data, "print_document_available")) {
            // Month and user id are captured from the response, so the printout matches the
            // rendered sheet.
            String selectedMonth = data.optString("month"); int employeeId = data.optInt("user_id");
            Button print = UiKit.secondary(activity, "PDF / Drucken");
            print.setOnClickListener(ignored -> {
                // Disabled while downloading so a second tap cannot start a parallel download; the
                // callback enables it again on every outcome.
                print.setEnabled(false);
                JSONObject query = jsonWith("month", selectedMonth);
                put(query, "user_id", employeeId); put(query, "format", "print-html");
                // The file name is built from the user id and the month, for example
                // `Stundenzettel-42-<yyyy-MM>.html`.
                activity.api().downloadFile("timesheet/month", query, "Stundenzettel-" + employeeId + "-" + selectedMonth + ".html", (result, file) -> activity.runOnUiThread(() -> {
                    print.setEnabled(true);
                    // A failed result or a null file shows the server message as a toast, and no
                    // preview opens.
                    if (!result.ok || file == null) { UiKit.toast(activity, result.message); return; }
                    TimesheetPrintPreview.show(activity, file, "Stundenzettel " + selectedMonth);
                }));
            });
            card.addView(UiKit.gap(activity, 10)); card.addView(print, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        }
        body.addView(card); body.addView(UiKit.gap(activity, 10));
    }

    /**
     * Two decimals in German format with no thousands separator. For example, 1234.5 becomes
     * "1234,50 €".
     */
    private String money(double value) { return String.format(Locale.GERMANY, "%.2f €", value); }
    private String allowanceHours(JSONObject minutes) {
        // `keys` and `labels` are parallel arrays, and their order sets the order of the output.
        String[] keys = {"regular", "night", "sunday", "holiday"}; String[] labels = {"Normalzeit", "Nacht", "Sonntag", "Feiertag"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            // Categories with zero or negative minutes are skipped. For example, regular 480 and
            // night 90 give "Normalzeit 8,00 h · Nacht 1,50 h".
            int value = minutes.optInt(keys[i]); if (value <= 0) continue;
            if (text.length() > 0) text.append(" · "); text.append(labels[i]).append(String.format(Locale.GERMANY, " %.2f h", value / 60.0));
        }
        // If every category was skipped, a fixed text is returned instead of an empty field.
        return text.length() == 0 ? "Keine abgeschlossene Arbeitszeit" : text.toString();
    }
    private void renderVacation(JSONObject vacation) {
        // A response without vacation data adds no card at all.
        if (vacation == null) return;
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, "Genehmigter Urlaub"));
        card.addView(UiKit.body(activity, vacation.optInt("total_days") + " Urlaubstage · " + UiKit.minutes(vacation.optInt("total_minutes")) + " Zeitgutschrift"));
        JSONObject workWeek = vacation.optJSONObject("work_week");
        // The weekly-hours formula and the statutory minimum appear only when the work week is
        // marked configured.
        if (workWeek != null && UiKit.bool(workWeek, "configured")) {
            card.addView(UiKit.muted(activity, String.format(Locale.GERMANY, "%.2f h / %.2f Arbeitstage = %.2f h je Urlaubstag", workWeek.optDouble("weekly_hours"), workWeek.optDouble("days_per_week"), workWeek.optDouble("daily_hours"))));
            card.addView(UiKit.muted(activity, String.format(Locale.GERMANY, "Mindesturlaub (voller Jahresanspruch): 24 / 6 × %.2f = %.2f Tage. Hinterlegt: %.2f Tage.", workWeek.optDouble("days_per_week"), workWeek.optDouble("statutory_annual_days"), vacation.optDouble("annual_leave_days"))));
        }
        JSONArray days = vacation.optJSONArray("days");
        if (days != null) {
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.optJSONObject(i); if (day == null) continue;
                // A null credit means the server has not yet calculated it. Otherwise the
                // fractional minutes are rounded to the nearest whole minute.
                String credit = day.isNull("credit_minutes") ? "Berechnung noch zu bestätigen" : UiKit.minutes((int) Math.round(day.optDouble("credit_minutes")));
                UiKit.addField(card, activity, UiKit.fmtDate(day.optString("date")), "Urlaub · " + credit);
            }
        }
        // The notice appears only when at least one vacation day still lacks a confirmed work time
        // model.
        if (vacation.optInt("unconfigured_days") > 0) card.addView(UiKit.body(activity, "Arbeitszeitmodell und Urlaubsberechnung müssen noch durch die Leitung bestätigt werden."));
        card.addView(UiKit.muted(activity, vacation.optString("pay_note")));
        body.addView(card); body.addView(UiKit.gap(activity, 10));
    }
    /**
     * Zero and positive values get "+", and negatives get the typographic minus with the absolute
     * value. For example, −75 is shown as "−" followed by the formatted 75 minutes.
     */
    private String signed(int minutes) { return (minutes >= 0 ? "+" : "−") + UiKit.minutes(Math.abs(minutes)); }
}
