/*
 * clockOut reads the current clock state and, if an entry is running, shows a confirmation dialog
 * with start, end, break and net time. Confirming calls postOut. postOut reads the state again so
 * that the running entry and its GPS flag are current, then posts clock/out. The server may
 * instead ask for a deviation. showDeviation then offers choices that call postOut again with a
 * deviation_choice payload, either directly or after showJustification collects a reason and a
 * signature. Every API result is handled inside runOnUiThread. Done receives false on errors and
 * true on success; cancel buttons never call it.
 */
package de.tornera.mobile.v4;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.ViewGroup;

import org.json.JSONObject;

/** Zentraler Ausstempelvorgang inklusive Pausenpreview und optionaler GPS-Bestätigung. */
public final class ClockActions {
    private ClockActions() {
    }

    /**
     * Callback for the end of a clock-out attempt. Every call site allows it to be null.
     */
    public interface Done {
        void done(boolean success);
    }

    /**
     * Calls done with false only when the state cannot be loaded or nothing is running. Otherwise
     * the outcome is reported later through postOut.
     */
    public static void clockOut(AppActivity activity, Done done) {
        activity.api().get("clock/state", result -> activity.runOnUiThread(() -> {
            if (!result.ok) {
                UiKit.toast(activity, result.message);
                if (done != null) done.done(false);
                return;
            }
            JSONObject running = result.data.optJSONObject("running");
            if (running == null) {
                UiKit.toast(activity, "Es läuft aktuell keine Stempelzeit.");
                if (done != null) done.done(false);
                return;
            }
            showCheckoutConfirm(activity, result.data, done);
        }));
    }

    private static void showCheckoutConfirm(AppActivity activity, JSONObject state, Done done) {
        JSONObject running = state.optJSONObject("running");
        JSONObject breakPolicy = state.optJSONObject("break_policy");
        String start = running == null ? "" : UiKit.fmtTime(UiKit.value(running, "clock_in"));
        String end = UiKit.fmtTime(UiKit.value(state, "server_time"));
        // Prefers the break minutes from break_policy and falls back to the running entry's value.
        // Negative numbers are clamped to 0, so a policy value of -5 is shown as "0 Min.".
        int breakMinutes = breakPolicy == null ? running == null ? 0 : Math.max(0, running.optInt("break_minutes", 0)) : Math.max(0, breakPolicy.optInt("break_minutes", 0));
        // -1 marks an unknown net time. The row then shows the server-side calculation text
        // instead of a duration.
        int net = breakPolicy == null ? -1 : breakPolicy.optInt("net_minutes", -1);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UiKit.dp(activity, 20), UiKit.dp(activity, 4), UiKit.dp(activity, 20), 0);
        body.addView(UiKit.body(activity, "Bitte prüfe die aktuelle Arbeitszeit. Die endgültige Pause wird beim Ausstempeln serverseitig nach der hinterlegten Firmen- bzw. Mitarbeiterregel berechnet."));
        body.addView(UiKit.gap(activity, 12));
        UiKit.addField(body, activity, "Start", start.isEmpty() ? "—" : start + " Uhr");
        body.addView(UiKit.gap(activity, 7));
        UiKit.addField(body, activity, "Ende", end.isEmpty() ? "jetzt" : end + " Uhr");
        body.addView(UiKit.gap(activity, 7));
        UiKit.addField(body, activity, "Pause · aktuell berücksichtigt", breakMinutes + " Min.");
        body.addView(UiKit.gap(activity, 7));
        UiKit.addField(body, activity, "Arbeitszeit abzgl. Pause", net >= 0 ? UiKit.minutes(net) : "wird beim Ausstempeln berechnet");
        // The rule card appears only when the policy carries rule text. Its heading depends on
        // paid_break.
        if (breakPolicy != null && !UiKit.value(breakPolicy, "rule_text").isEmpty()) {
            body.addView(UiKit.gap(activity, 12));
            LinearLayout rule = UiKit.accentCard(activity);
            rule.setPadding(UiKit.dp(activity, 12), UiKit.dp(activity, 10), UiKit.dp(activity, 12), UiKit.dp(activity, 10));
            rule.addView(UiKit.eyebrow(activity, UiKit.bool(breakPolicy, "paid_break") ? "MITARBEITERREGEL · BEZAHLTE PAUSE" : "PAUSENREGEL"));
            rule.addView(UiKit.gap(activity, 3));
            rule.addView(UiKit.muted(activity, UiKit.value(breakPolicy, "rule_text")));
            body.addView(rule);
        }
        // The first attempt posts an empty payload. Cancel has no listener, so done is not called
        // in that case.
        new AlertDialog.Builder(activity)
                .setTitle("Jetzt ausstempeln?")
                .setView(body)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Ausstempeln", (dialog, which) -> postOut(activity, new JSONObject(), done))
                .show();
    }

    /**
     * Reads the state again, because time may have passed since the dialog opened or another
     * device may already have clocked out.
     */
    private static void postOut(AppActivity activity, JSONObject payload, Done done) {
        activity.api().get("clock/state", state -> activity.runOnUiThread(() -> {
            if (!state.ok) {
                UiKit.toast(activity, state.message);
                if (done != null) done.done(false);
                return;
            }
            JSONObject running = state.data.optJSONObject("running");
            if (running == null) {
                UiKit.toast(activity, "Es läuft aktuell keine Stempelzeit.");
                if (done != null) done.done(false);
                return;
            }
            // The running entry's gps_required flag decides whether postClockAction includes
            // location confirmation.
            activity.postClockAction("clock/out", payload, UiKit.bool(running, "gps_required"), result -> activity.runOnUiThread(() -> {
                if (!result.ok) {
                    UiKit.toast(activity, result.message);
                    if (done != null) done.done(false);
                    return;
                }
                // done is not called here; the retried postOut made from the deviation dialogs
                // reports the outcome.
                if (UiKit.bool(result.data, "deviation_required")) {
                    showDeviation(activity, result.data.optJSONObject("deviation"), done);
                    return;
                }
                JSONObject summary = result.data.optJSONObject("summary");
                if (summary == null) {
                    UiKit.toast(activity, "Erfolgreich ausgestempelt.");
                    if (done != null) done.done(true);
                    return;
                }
                // done fires before the summary dialog opens, so callers can refresh while the
                // user reads it.
                if (done != null) done.done(true);
                showCheckoutSummary(activity, summary);
            }));
        }));
    }

    private static void showCheckoutSummary(AppActivity activity, JSONObject summary) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UiKit.dp(activity, 20), UiKit.dp(activity, 4), UiKit.dp(activity, 20), 0);
        TextView heading = UiKit.h3(activity, "Arbeitszeit gespeichert");
        heading.setTextColor(UiKit.GREEN);
        body.addView(heading);
        body.addView(UiKit.gap(activity, 12));

        String start = UiKit.fmtTime(UiKit.value(summary, "clock_in"));
        String end = UiKit.fmtTime(UiKit.value(summary, "clock_out"));
        String requestedEnd = UiKit.fmtTime(UiKit.value(summary, "actual_clock_out"));
        // -1 marks a missing gross time and hides that row. Pause and net are clamped to at least
        // 0.
        int gross = summary.optInt("gross_minutes", -1);
        int pause = Math.max(0, summary.optInt("break_minutes", 0));
        int net = Math.max(0, summary.optInt("net_minutes", 0));

        UiKit.addField(body, activity, "Start", start.isEmpty() ? "—" : start + " Uhr");
        body.addView(UiKit.gap(activity, 7));
        UiKit.addField(body, activity, UiKit.bool(summary, "adjusted") ? "Ende · gebucht" : "Ende", end.isEmpty() ? "—" : end + " Uhr");
        // Shows the actual time only when the booked end was adjusted and the two differ. For
        // example, booked 17:00 and actual 17:12 show both rows.
        if (UiKit.bool(summary, "adjusted") && !requestedEnd.isEmpty() && !requestedEnd.equals(end)) {
            body.addView(UiKit.gap(activity, 7));
            UiKit.addField(body, activity, "Tatsächlich ausgestempelt", requestedEnd + " Uhr");
        }
        if (gross >= 0) {
            body.addView(UiKit.gap(activity, 7));
            UiKit.addField(body, activity, "Bruttozeit", UiKit.minutes(gross));
        }
        body.addView(UiKit.gap(activity, 7));
        UiKit.addField(body, activity, "Pause", pause + " Min.");
        body.addView(UiKit.gap(activity, 10));

        LinearLayout netBox = UiKit.accentCard(activity);
        netBox.setPadding(UiKit.dp(activity, 13), UiKit.dp(activity, 11), UiKit.dp(activity, 13), UiKit.dp(activity, 11));
        netBox.addView(UiKit.eyebrow(activity, "ARBEITSZEIT ABZGL. PAUSE"));
        netBox.addView(UiKit.gap(activity, 4));
        TextView netText = UiKit.h2(activity, UiKit.minutes(net));
        netText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        netBox.addView(netText);
        body.addView(netBox);

        String ruleText = UiKit.value(summary, "break_rule_text");
        if (!ruleText.isEmpty()) {
            body.addView(UiKit.gap(activity, 10));
            body.addView(UiKit.muted(activity, ruleText));
            int tracked = Math.max(0, summary.optInt("tracked_pause_minutes", 0));
            int required = Math.max(0, summary.optInt("required_break_minutes", 0));
            // These hints appear only below non-empty rule text. With 20 tracked and 30 required
            // minutes and the rule applied, the orange hint says 30 Min.; failing that, a paid
            // break shows the green hint.
            if (required > tracked && UiKit.bool(summary, "break_rule_applied")) {
                body.addView(UiKit.gap(activity, 3));
                TextView hint = UiKit.strong(activity, "Automatische Pausenregel: " + required + " Min. Mindestpause berücksichtigt.");
                hint.setTextColor(UiKit.ORANGE);
                body.addView(hint);
            } else if (UiKit.bool(summary, "paid_break")) {
                body.addView(UiKit.gap(activity, 3));
                TextView hint = UiKit.strong(activity, "Bezahlte Pause: 0 Min. Abzug.");
                hint.setTextColor(UiKit.GREEN);
                body.addView(hint);
            }
        }

        if (UiKit.bool(summary, "manager_review_pending")) {
            body.addView(UiKit.gap(activity, 10));
            TextView hint = UiKit.body(activity, "Die begründete Zeitabweichung wartet auf Freigabe durch die Leitung.");
            hint.setTextColor(UiKit.ORANGE);
            body.addView(hint);
        }

        new AlertDialog.Builder(activity)
                .setTitle("Ausstempeln abgeschlossen")
                .setView(body)
                .setPositiveButton("Fertig", null)
                .show();
    }

    private static void showDeviation(AppActivity activity, JSONObject deviation, Done done) {
        // A missing deviation gives type "" and 0 minutes, and the message then reads "0 Minuten
        // vor dem geplanten Einsatzende".
        String type = deviation == null ? "" : deviation.optString("type");
        int minutes = deviation == null ? 0 : deviation.optInt("minutes");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Abweichung beim Ausstempeln")
                .setMessage(minutes + " Minuten " + ("late".equals(type) ? "nach" : "vor") + " dem geplanten Einsatzende.")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Begründen", (dialog, which) -> showJustification(activity, done));
        // Only "late" offers the forgotten-checkout option. Every other type, including an empty
        // one, offers "Unbegründet".
        if ("late".equals(type)) {
            builder.setNeutralButton("Ausstempeln vergessen", (dialog, which) -> {
                JSONObject payload = new JSONObject();
                put(payload, "deviation_choice", "forgot_checkout");
                // Posts clock/out again with the choice; the server evaluates the request anew and
                // may answer with any of the same outcomes.
                postOut(activity, payload, done);
            });
        } else {
            builder.setNeutralButton("Unbegründet", (dialog, which) -> {
                JSONObject payload = new JSONObject();
                put(payload, "deviation_choice", "unjustified");
                postOut(activity, payload, done);
            });
        }
        builder.show();
    }

    private static void showJustification(AppActivity activity, Done done) {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UiKit.dp(activity, 20), 0, UiKit.dp(activity, 20), 0);
        EditText reason = UiKit.multi(activity, "Grund der Abweichung", 3);
        SignatureView signature = new SignatureView(activity);
        body.addView(reason);
        body.addView(UiKit.gap(activity, 10));
        body.addView(UiKit.h3(activity, "Unterschrift"));
        body.addView(UiKit.gap(activity, 6));
        body.addView(signature, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 150)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Abweichung begründen")
                .setView(body)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Ausstempeln", null)
                .create();
        // The click listener is set on the button after the dialog is shown, which replaces the
        // default handler that would close the dialog. Failed checks therefore keep the dialog
        // open with the input kept.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            String text = reason.getText().toString().trim();
            // At least three characters are required after trimming, so "ok" is rejected with a
            // field error.
            if (text.length() < 3) {
                reason.setError("Bitte Grund angeben.");
                return;
            }
            if (signature.isEmpty()) {
                UiKit.toast(activity, "Bitte unterschreiben.");
                return;
            }
            JSONObject payload = new JSONObject();
            put(payload, "deviation_choice", "justified");
            put(payload, "reason", text);
            // The value from the signature view's dataUrl is sent with the justification. The
            // dialog is dismissed before the request so it cannot be submitted twice.
            put(payload, "signature_data", signature.dataUrl());
            dialog.dismiss();
            postOut(activity, payload, done);
        }));
        dialog.show();
    }

    /**
     * Swallows the checked JSONException so the dialog lambdas can build payloads without try
     * blocks.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception ignored) {
        }
    }
}
