/*
 * Builds the start screen. It shows a loading placeholder and fetches the dashboard payload. When
 * the response arrives, the placeholder is replaced with four stacked blocks: a greeting, the time
 * clock card, counters for messages, absences and instructions, and up to four upcoming shifts.
 * The fetched object is kept in the dashboard field, which every render helper reads, so render
 * runs only after build has stored either the response or the fallback. The clock card switches
 * between a ready layout, with clock-in and scan buttons, and a running layout, with break figures
 * and pause and clock-out buttons. Clock actions post to the server and, on success, ask the
 * router to refresh, which builds the screen again from fresh data.
 */
package de.tornera.mobile.v4.screens;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.ClockActions;
import de.tornera.mobile.v4.UiKit;
import de.tornera.mobile.v4.WorkingTimeHints;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one dashboard snapshot per load, and every render helper reads that same object, so all
 * blocks show values from a single response.
 */
public final class HomeScreen extends BaseScreen {
    /**
     * Starts as an empty object, so opt lookups on it return defaults instead of failing; it is
     * overwritten each time the dashboard call answers.
     */
    private JSONObject dashboard = new JSONObject();

    @Override
    public String key() {
        return "home";
    }

    @Override
    public View build(AppActivity activity) {

        page(activity, "Start", "Dein Arbeitstag auf einen Blick.");

        // The placeholder stays in the page until the dashboard call answers, and replace then
        // swaps it for the rendered content.
        LinearLayout holder =
                loading("Startseite wird geladen …");

        // The response is handled in a callback, and the view changes inside it go through
        // runOnUiThread.
        a.api().get(
                "dashboard",
                response -> a.runOnUiThread(() -> {

                    // On success the payload becomes the dashboard. On any failure the screen
                    // still renders from the bootstrap object of the state instead, so the blocks
                    // show whatever that object contains rather than an error.
                    if (response.ok) {

                        dashboard =
                                response.data;

                    } else {

                        dashboard =
                                a
                                        .state()
                                        .bootstrap;
                    }

                    // render builds a whole new view tree from the dashboard just stored, so each
                    // load replaces the content entirely instead of patching it.
                    replace(
                            holder,
                            render()
                    );
                })
        );

        return page;
    }

    /**
     * Stacks the blocks in a fixed order: greeting, clock, overview, then upcoming shifts. Each of
     * the first three appends its own 12 dp trailing spacer, while renderNext adds none and ends
     * the page.
     */
    private View render() {

        LinearLayout content =
                new LinearLayout(a);

        content.setOrientation(
                LinearLayout.VERTICAL
        );

        renderGreeting(content);

        renderClock(content);

        renderOverview(content);

        renderNext(content);

        return content;
    }

    /**
     * Reads the user and company from the state rather than from the dashboard, so the greeting
     * card looks the same whether the dashboard call succeeded or fell back.
     */
    private void renderGreeting(
            LinearLayout content
    ) {

        String firstName =
                firstName(
                        fullName(
                                a
                                        .state()
                                        .user()
                        )
                );

        String greeting =
                dayGreeting();

        LinearLayout hero =
                UiKit.accentCard(a);

        hero.addView(
                UiKit.eyebrow(
                        a,
                        "BEGRÜSSUNG"
                )
        );

        hero.addView(
                UiKit.gap(
                        a,
                        4
                )
        );

        // When no first name can be derived, the suffix is dropped, giving just the day greeting
        // with no dangling comma.
        hero.addView(
                UiKit.h2(
                        a,
                        greeting
                                + (firstName.isEmpty()
                                ? ""
                                : ", " + firstName)
                )
        );

        // The company is looked up with UiKit.first over legal_name, then name. When the result is
        // empty, both the company line and its spacer are left out.
        String companyName =
                UiKit.first(
                        a
                                .state()
                                .company(),
                        "legal_name",
                        "name"
                );

        if (!companyName.isEmpty()) {

            hero.addView(
                    UiKit.gap(
                            a,
                            4
                    )
            );

            hero.addView(
                    UiKit.muted(
                            a,
                            companyName
                    )
            );
        }

        content.addView(hero);

        content.addView(
                UiKit.gap(
                        a,
                        12
                )
        );
    }

    /**
     * Renders the time clock card from the clock object in the dashboard. A running entry in clock
     * selects the running layout with break figures, pause and clock-out; without one, the ready
     * layout offers clock-in and scanning.
     */
    private void renderClock(
            LinearLayout content
    ) {

        JSONObject clock =
                dashboard.optJSONObject(
                        "clock"
                );

        // A missing clock object is replaced by an empty one, so the later optJSONObject and value
        // lookups on it need no null checks.
        if (clock == null) {

            clock =
                    new JSONObject();
        }

        // The hints receive the same clock object and are attached to content before the card is
        // added.
        WorkingTimeHints.attach(
                content,
                a,
                clock
        );

        JSONObject running =
                clock.optJSONObject(
                        "running"
                );

        // The current shift comes from the dashboard top level first, and from inside clock only
        // when the top level has none. It can still be null, which the ready layout treats as free
        // clocking.
        JSONObject shift =
                dashboard.optJSONObject(
                        "current_shift"
                );

        if (shift == null) {

            shift =
                    clock
                            .optJSONObject(
                                    "current_shift"
                            );
        }

        // The accent style marks an active clock-in; the plain card is used while ready.
        LinearLayout card =
                running == null
                        ? UiKit.card(a)
                        : UiKit.accentCard(a);

        LinearLayout header =
                UiKit.row(a);

        header.addView(
                UiKit.h3(
                        a,
                        "Stempeluhr"
                ),
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1
                )
        );

        if (running == null) {

            header.addView(
                    UiKit.pill(
                            a,
                            "Bereit",
                            UiKit.BLUE_SOFT,
                            UiKit.BLUE
                    )
            );

            card.addView(header);

            card.addView(
                    UiKit.gap(
                            a,
                            11
                    )
            );

            // With a current shift, the card describes that shift; without one, it announces free
            // clocking.
            if (shift != null) {

                card.addView(
                        UiKit.eyebrow(
                                a,
                                "AKTUELLER EINSATZ"
                        )
                );

                card.addView(
                        UiKit.gap(
                                a,
                                4
                        )
                );

                // When the looked-up title is empty, the heading falls back to the generic label
                // Einsatz.
                String title =
                        UiKit.first(
                                shift,
                                "title",
                                "category_name"
                        );

                card.addView(
                        UiKit.h2(
                                a,
                                title.isEmpty()
                                        ? "Einsatz"
                                        : title
                        )
                );

                String location =
                        UiKit.value(
                                shift,
                                "location"
                        );

                // The location line and its spacer appear only when the shift has a non-empty
                // location.
                if (!location.isEmpty()) {

                    card.addView(
                            UiKit.gap(
                                    a,
                                    4
                            )
                    );

                    card.addView(
                            UiKit.muted(
                                    a,
                                    location
                            )
                    );
                }

                String startsAt =
                        UiKit.value(
                                shift,
                                "starts_at"
                        );

                String endsAt =
                        UiKit.value(
                                shift,
                                "ends_at"
                        );

                // The time line is shown only when a start exists. The end is appended as a time
                // followed by Uhr, and left off when ends_at is empty.
                if (!startsAt.isEmpty()) {

                    card.addView(
                            UiKit.gap(
                                    a,
                                    5
                            )
                    );

                    card.addView(
                            UiKit.body(
                                    a,
                                    UiKit.dateTime(
                                            startsAt
                                    )
                                            + (endsAt.isEmpty()
                                            ? ""
                                            : " – "
                                            + UiKit.fmtTime(
                                            endsAt
                                    )
                                            + " Uhr")
                            )
                    );
                }

            } else {

                card.addView(
                        UiKit.h2(
                                a,
                                "Freie Stempelung"
                        )
                );

                card.addView(
                        UiKit.gap(
                                a,
                                4
                        )
                );

                card.addView(
                        UiKit.muted(
                                a,
                                "Du bist aktuell nicht eingestempelt."
                        )
                );
            }

            card.addView(
                    UiKit.gap(
                            a,
                            13
                    )
            );

            // The label tells the user whether the clock-in will be tied to the shift or be free;
            // clockIn makes the same distinction from the shift id.
            Button clockIn =
                    UiKit.primary(
                            a,
                            shift != null
                                    ? "Jetzt einstempeln"
                                    : "Frei einstempeln"
                    );

            // the listener needs an effectively final reference
            JSONObject currentShift =
                    shift;

            // Passes the shift captured at render time. After a refresh, a new button is built
            // with the new shift.
            clockIn.setOnClickListener(
                    view ->

                            clockIn(
                                    currentShift
                            )
            );

            // The primary button is 52 dp high, and the scan button below it is 48 dp.
            card.addView(
                    clockIn,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            UiKit.dp(
                                    a,
                                    52
                            )
                    )
            );

            card.addView(
                    UiKit.gap(
                            a,
                            8
                    )
            );

            Button scan =
                    UiKit.secondary(
                            a,
                            "QR / NFC verwenden"
                    );

            // The scan button hands clocking over to launchQrScanner instead of calling clockIn.
            scan.setOnClickListener(
                    view ->

                            a
                                    .launchQrScanner()
            );

            card.addView(
                    scan,
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            UiKit.dp(
                                    a,
                                    48
                            )
                    )
            );

        } else {

            // A non-empty pause_started_at on the running entry is the only sign of an active
            // break. It drives the pill, the pause notice and what the pause button does.
            boolean paused =
                    !UiKit.value(
                            running,
                            "pause_started_at"
                    ).isEmpty();

            boolean freeClock =
                    UiKit.bool(
                            running,
                            "is_free_clock"
                    );

            header.addView(
                    UiKit.pill(
                            a,
                            paused
                                    ? "Pause läuft"
                                    : "Eingestempelt",
                            paused
                                    ? UiKit.ORANGE_SOFT
                                    : UiKit.GREEN_SOFT,
                            paused
                                    ? UiKit.ORANGE
                                    : UiKit.GREEN
                    )
            );

            card.addView(header);

            card.addView(
                    UiKit.gap(
                            a,
                            10
                    )
            );

            // Free clocking overrides any category or shift title. Otherwise category_name, then
            // shift_title, is looked up, and an empty result falls back to Aktive Arbeitszeit.
            String title =
                    freeClock
                            ? "Freie Stempelung"
                            : UiKit.first(
                            running,
                            "category_name",
                            "shift_title"
                    );

            card.addView(
                    UiKit.h2(
                            a,
                            title.isEmpty()
                                    ? "Aktive Arbeitszeit"
                                    : title
                    )
            );

            // The location is looked up as shift_location first, then location. The line is
            // skipped when the result is empty.
            String location =
                    UiKit.first(
                            running,
                            "shift_location",
                            "location"
                    );

            if (!location.isEmpty()) {

                card.addView(
                        UiKit.gap(
                                a,
                                3
                        )
                );

                card.addView(
                        UiKit.muted(
                                a,
                                location
                        )
                );
            }

            // When the server sends a break_policy, its figures are used as given. Without one,
            // they are estimated locally from clock_in and server_time.
            JSONObject breakPolicy =
                    clock.optJSONObject(
                            "break_policy"
                    );

            String serverTime =
                    UiKit.value(
                            clock,
                            "server_time"
                    );

            // gross is -1 when unknown: either the policy lacks gross_minutes, or minutesBetween
            // cannot parse the times. Example without a policy: clock_in at 08:15:00 and
            // server_time at 12:45:30 on the same day give 270 minutes, because the integer
            // division drops the remaining 30 seconds.
            int gross =
                    breakPolicy != null
                            ? breakPolicy.optInt(
                            "gross_minutes",
                            -1
                    )
                            : minutesBetween(
                            UiKit.value(
                                    running,
                                    "clock_in"
                            ),
                            serverTime
                    );

            // Without a policy, break minutes come from the running entry and are clamped at zero,
            // so a negative value shows as 0 Min.
            int breaks =
                    breakPolicy != null
                            ? breakPolicy.optInt(
                            "break_minutes",
                            0
                    )
                            : Math.max(
                            0,
                            running.optInt(
                                    "break_minutes",
                                    0
                            )
                    );

            // worked is clamped at zero, so an unknown gross of -1 with no breaks gives 0.
            // Example: a gross of 270 with 30 break minutes gives 240.
            int worked =
                    Math.max(
                            0,
                            gross - breaks
                    );

            // The policy may supply its own net figure. When net_minutes is absent, or there is no
            // policy, the local difference is used.
            int net =
                    breakPolicy != null
                            ? breakPolicy.optInt(
                            "net_minutes",
                            worked
                    )
                            : worked;

            card.addView(
                    UiKit.gap(
                            a,
                            12
                    )
            );

            LinearLayout summary =
                    UiKit.row(a);

            // Three cells of equal weight. The first has no left margin and the next two have 7 dp
            // each, so gaps appear only between cells.
            addMetric(
                    summary,
                    "Start",
                    timeOrDash(
                            UiKit.value(
                                    running,
                                    "clock_in"
                            )
                    ),
                    1,
                    0
            );

            addMetric(
                    summary,
                    "Pause",
                    breaks + " Min.",
                    1,
                    7
            );

            // Netto shows a dash whenever gross is negative, even though net would be 0 in that
            // case.
            addMetric(
                    summary,
                    "Netto",
                    gross >= 0
                            ? UiKit.minutes(
                            net
                    )
                            : "—",
                    1,
                    7
            );

            card.addView(summary);

            // The pause notice needs a start that fmtTime can format. If it returns empty, no
            // notice is shown, although the pill still reads Pause läuft.
            if (paused) {

                String pauseStart =
                        UiKit.fmtTime(
                                UiKit.value(
                                        running,
                                        "pause_started_at"
                                )
                        );

                if (!pauseStart.isEmpty()) {

                    card.addView(
                            UiKit.gap(
                                    a,
                                    9
                            )
                    );

                    TextView pauseText =
                            UiKit.body(
                                    a,
                                    "Pause seit "
                                            + pauseStart
                                            + " Uhr"
                            );

                    pauseText.setTypeface(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                    );

                    pauseText.setTextColor(
                            UiKit.ORANGE
                    );

                    card.addView(
                            pauseText
                    );
                }
            }

            // The rule box appears only when a policy carries non-empty rule_text. Its eyebrow
            // adds a paid-break marker when paid_break is true.
            if (breakPolicy != null) {

                String rule =
                        UiKit.value(
                                breakPolicy,
                                "rule_text"
                        );

                if (!rule.isEmpty()) {

                    card.addView(
                            UiKit.gap(
                                    a,
                                    10
                            )
                    );

                    LinearLayout policy =
                            new LinearLayout(a);

                    policy.setOrientation(
                            LinearLayout.VERTICAL
                    );

                    policy.setPadding(
                            UiKit.dp(a, 12),
                            UiKit.dp(a, 10),
                            UiKit.dp(a, 12),
                            UiKit.dp(a, 10)
                    );

                    policy.setBackground(
                            UiKit.rounded(
                                    Color.WHITE,
                                    UiKit.dp(a, 13),
                                    UiKit.BORDER,
                                    UiKit.dp(a, 1)
                            )
                    );

                    policy.addView(
                            UiKit.eyebrow(
                                    a,
                                    UiKit.bool(
                                            breakPolicy,
                                            "paid_break"
                                    )
                                            ? "PAUSENREGEL · BEZAHLTE PAUSE"
                                            : "PAUSENREGEL"
                            )
                    );

                    policy.addView(
                            UiKit.gap(
                                    a,
                                    3
                            )
                    );

                    policy.addView(
                            UiKit.muted(
                                    a,
                                    rule
                            )
                    );

                    card.addView(
                            policy
                    );
                }
            }

            card.addView(
                    UiKit.gap(
                            a,
                            12
                    )
            );

            LinearLayout actions =
                    UiKit.row(a);

            // The label follows the paused state: a running break can be ended, and otherwise one
            // can be started.
            Button pause =
                    UiKit.secondary(
                            a,
                            paused
                                    ? "Pause beenden"
                                    : "Pause starten"
                    );

            // paused is captured at render time, so the click ends or starts a break according to
            // what was shown. The next refresh builds the button again with the new state.
            pause.setOnClickListener(
                    view ->

                            pause(
                                    paused
                            )
            );

            actions.addView(
                    pause,
                    new LinearLayout.LayoutParams(
                            0,
                            UiKit.dp(a, 50),
                            1
                    )
            );

            // Both buttons share the row equally. Only clock-out gets the 8 dp left margin, which
            // forms the gap between them.
            LinearLayout.LayoutParams clockOutParams =
                    new LinearLayout.LayoutParams(
                            0,
                            UiKit.dp(a, 50),
                            1
                    );

            clockOutParams.leftMargin =
                    UiKit.dp(
                            a,
                            8
                    );

            Button clockOut =
                    UiKit.primary(
                            a,
                            "Ausstempeln"
                    );

            // Clock-out runs through ClockActions. The screen reloads only when the callback
            // reports success; on failure the current view stays as it is.
            clockOut.setOnClickListener(
                    view ->

                            ClockActions.clockOut(
                                    a,
                                    success -> {

                                        if (success) {
                                            a.router().refresh();
                                        }
                                    }
                            )
            );

            actions.addView(
                    clockOut,
                    clockOutParams
            );

            card.addView(
                    actions
            );
        }

        // The card follows the hints attached above and is followed by a 12 dp spacer before the
        // overview.
        content.addView(card);

        content.addView(
                UiKit.gap(
                        a,
                        12
                )
        );
    }

    /**
     * Shows three counters from the dashboard. Each defaults to 0 when missing, so a fallback
     * payload without them reads as nothing pending.
     */
    private void renderOverview(
            LinearLayout content
    ) {

        content.addView(
                UiKit.section(
                        a,
                        "AUF EINEN BLICK"
                )
        );

        content.addView(
                UiKit.gap(
                        a,
                        6
                )
        );

        int unreadMessages =
                dashboard.optInt(
                        "unread_messages",
                        0
                );

        int pendingAbsences =
                dashboard.optInt(
                        "pending_absences",
                        0
                );

        int pendingInstructions =
                dashboard.optInt(
                        "pending_service_instructions",
                        0
                );

        LinearLayout overview =
                UiKit.card(a);

        // Exactly 1 takes the singular text, while 0 and larger counts use the plural, e.g. 0
        // ungelesene Nachrichten. The status word passed here also decides the pill colour in
        // addOverviewLine.
        addOverviewLine(
                overview,
                "Nachrichten",
                unreadMessages == 1
                        ? "1 ungelesene Nachricht"
                        : unreadMessages
                        + " ungelesene Nachrichten",
                unreadMessages > 0
                        ? "Neu"
                        : "Aktuell"
        );

        overview.addView(
                UiKit.gap(
                        a,
                        9
                )
        );

        addOverviewLine(
                overview,
                "Abwesenheiten",
                pendingAbsences == 1
                        ? "1 Antrag offen"
                        : pendingAbsences
                        + " Anträge offen",
                pendingAbsences > 0
                        ? "Offen"
                        : "Erledigt"
        );

        overview.addView(
                UiKit.gap(
                        a,
                        9
                )
        );

        addOverviewLine(
                overview,
                "Dienstanweisungen",
                pendingInstructions == 1
                        ? "1 Bestätigung offen"
                        : pendingInstructions
                        + " Bestätigungen offen",
                pendingInstructions > 0
                        ? "Offen"
                        : "Erledigt"
        );

        content.addView(
                overview
        );

        content.addView(
                UiKit.gap(
                        a,
                        12
                )
        );
    }

    /**
     * Lays out one row: title and detail stacked in a weighted column that takes the free width,
     * with the status pill at the right edge.
     */
    private void addOverviewLine(
            LinearLayout parent,
            String title,
            String detail,
            String status
    ) {

        LinearLayout row =
                UiKit.row(a);

        LinearLayout labels =
                new LinearLayout(a);

        labels.setOrientation(
                LinearLayout.VERTICAL
        );

        labels.addView(
                UiKit.strong(
                        a,
                        title
                )
        );

        labels.addView(
                UiKit.gap(
                        a,
                        2
                )
        );

        labels.addView(
                UiKit.muted(
                        a,
                        detail
                )
        );

        row.addView(
                labels,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1
                )
        );

        // The colour is chosen by matching the status text, so only Offen and Neu are orange. Any
        // other label, including a newly introduced one, is green unless it is added to this
        // check.
        boolean open =
                "Offen".equals(status)
                        || "Neu".equals(status);

        row.addView(
                UiKit.pill(
                        a,
                        status,
                        open
                                ? UiKit.ORANGE_SOFT
                                : UiKit.GREEN_SOFT,
                        open
                                ? UiKit.ORANGE
                                : UiKit.GREEN
                )
        );

        parent.addView(
                row
        );
    }

    /**
     * Lists up to four upcoming shifts from next_shifts, or an explanatory card when the array is
     * missing or empty.
     */
    private void renderNext(
            LinearLayout content
    ) {

        JSONArray shifts =
                dashboard.optJSONArray(
                        "next_shifts"
                );

        content.addView(
                UiKit.section(
                        a,
                        "NÄCHSTE EINSÄTZE"
                )
        );

        content.addView(
                UiKit.gap(
                        a,
                        6
                )
        );

        if (
                shifts == null
                        || shifts.length() == 0
        ) {

            // The empty-state card replaces the list entirely, and the method returns before any
            // shift card is built.
            LinearLayout empty =
                    UiKit.card(a);

            empty.addView(
                    UiKit.h3(
                            a,
                            "Keine bevorstehenden Einsätze"
                    )
            );

            empty.addView(
                    UiKit.gap(
                            a,
                            3
                    )
            );

            empty.addView(
                    UiKit.muted(
                            a,
                            "Sobald du eingeteilt bist, erscheinen deine nächsten Einsätze hier."
                    )
            );

            content.addView(
                    empty
            );

            return;
        }

        // Only the first four entries are considered; with seven shifts, indexes 0 to 3 are
        // rendered.
        for (
                int index = 0;
                index < Math.min(
                4,
                shifts.length()
        );
                index++
        ) {

            JSONObject shift =
                    shifts.optJSONObject(
                            index
                    );

            // Entries that are not objects get no card, but the index keeps counting.
            if (shift == null) {
                continue;
            }

            LinearLayout card =
                    UiKit.card(a);

            LinearLayout header =
                    UiKit.row(a);

            String title =
                    UiKit.first(
                            shift,
                            "title",
                            "category_name"
                    );

            header.addView(
                    UiKit.h3(
                            a,
                            title.isEmpty()
                                    ? "Einsatz"
                                    : title
                    ),
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            1
                    )
            );

            header.addView(
                    UiKit.text(
                            a,
                            "›",
                            24,
                            UiKit.BLUE,
                            true
                    )
            );

            card.addView(
                    header
            );

            // The category is read separately so that it can be compared with the heading.
            String category =
                    UiKit.value(
                            shift,
                            "category_name"
                    );

            // The category is shown as a subtitle only when it differs from the title, ignoring
            // case. This avoids printing it twice when the title itself came from category_name.
            if (
                    !category.isEmpty()
                            && !category.equalsIgnoreCase(
                            title
                    )
            ) {

                card.addView(
                        UiKit.gap(
                                a,
                                3
                        )
                );

                card.addView(
                        UiKit.muted(
                                a,
                                category
                        )
                );
            }

            card.addView(
                    UiKit.gap(
                            a,
                            6
                    )
            );

            String startsAt =
                    UiKit.value(
                            shift,
                            "starts_at"
                    );

            String endsAt =
                    UiKit.value(
                            shift,
                            "ends_at"
                    );

            // Unlike the clock card, this time line is always added, even when starts_at is empty.
            card.addView(
                    UiKit.strong(
                            a,
                            UiKit.dateTime(
                                    startsAt
                            )
                                    + (endsAt.isEmpty()
                                    ? ""
                                    : " – "
                                    + UiKit.fmtTime(
                                    endsAt
                            )
                                    + " Uhr")
                    )
            );

            String location =
                    UiKit.value(
                            shift,
                            "location"
                    );

            if (!location.isEmpty()) {

                card.addView(
                        UiKit.gap(
                                a,
                                4
                        )
                );

                card.addView(
                        UiKit.muted(
                                a,
                                location
                        )
                );
            }

            // optInt returns 0 when id is missing or not numeric, so such cards get no tap action.
            int id =
                    shift.optInt(
                            "id"
                    );

            if (id > 0) {

                card.setOnClickListener(
                        view ->

                                a.openShift(
                                        id
                                )
                );
            }

            content.addView(
                    card
            );

            // A 9 dp spacer separates the cards. None is added after the last considered index,
            // e.g. after index 3 when there are four or more shifts.
            if (
                    index
                            < Math.min(
                            4,
                            shifts.length()
                    )
                            - 1
            ) {

                content.addView(
                        UiKit.gap(
                                a,
                                9
                        )
                );
            }
        }
    }

    /**
     * Adds one bordered cell with a muted label above a strong value. The zero base width plus the
     * weight makes cells of equal weight share the row equally.
     */
    private void addMetric(
            LinearLayout parent,
            String label,
            String value,
            float weight,
            int leftMarginDp
    ) {

        LinearLayout cell =
                new LinearLayout(a);

        cell.setOrientation(
                LinearLayout.VERTICAL
        );

        cell.setGravity(
                Gravity.CENTER_VERTICAL
        );

        cell.setPadding(
                UiKit.dp(a, 11),
                UiKit.dp(a, 10),
                UiKit.dp(a, 11),
                UiKit.dp(a, 10)
        );

        cell.setBackground(
                UiKit.rounded(
                        Color.WHITE,
                        UiKit.dp(a, 13),
                        UiKit.BORDER,
                        UiKit.dp(a, 1)
                )
        );

        cell.addView(
                UiKit.muted(
                        a,
                        label
                )
        );

        cell.addView(
                UiKit.gap(
                        a,
                        2
                )
        );

        cell.addView(
                UiKit.strong(
                        a,
                        value
                )
        );

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        weight
                );

        // A margin of zero or less keeps the default, so the first cell sits flush left.
        if (leftMarginDp > 0) {

            params.leftMargin =
                    UiKit.dp(
                            a,
                            leftMarginDp
                    );
        }

        parent.addView(
                cell,
                params
        );
    }

    /**
     * Formats a timestamp as its time followed by Uhr. It returns a dash when fmtTime yields empty
     * text, e.g. for a missing clock_in.
     */
    private String timeOrDash(
            String value
    ) {

        String time =
                UiKit.fmtTime(
                        value
                );

        return time.isEmpty()
                ? "—"
                : time + " Uhr";
    }

    /**
     * Returns whole minutes from start to end, or -1 when either string is blank or no pattern
     * parses both. The patterns are tried in order, and one is used only if both strings parse
     * with it, so a start with a space separator and an end with T never match together.
     * Non-lenient parsing rejects out-of-range fields. DateFormat.parse ignores trailing text, so
     * any text after the matched fields, such as fractional seconds or a zone suffix, is dropped
     * rather than applied.
     */
    private int minutesBetween(
            String start,
            String end
    ) {

        if (
                UiKit.blank(start)
                        || UiKit.blank(end)
        ) {

            return -1;
        }

        String[] patterns =
                new String[]{
                        "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "yyyy-MM-dd HH:mm",
                        "yyyy-MM-dd'T'HH:mm"
                };

        for (
                String pattern:
                patterns
        ) {

            // Any parse failure falls through to the next pattern, and the exception is not
            // reported.
            try {

                // A new formatter is made for each attempt, since SimpleDateFormat instances keep
                // parsing state.
                SimpleDateFormat format =
                        new SimpleDateFormat(
                                pattern,
                                Locale.GERMANY
                        );

                format.setLenient(
                        false
                );

                Date startDate =
                        format.parse(
                                start
                        );

                Date endDate =
                        format.parse(
                                end
                        );

                if (
                        startDate != null
                                && endDate != null
                ) {

                    // A negative span is clamped to 0; for example, from 10:00:00 to 09:30:00
                    // gives -30, which becomes 0.
                    return Math.max(
                            0,
                            (int) (
                                    (
                                            endDate.getTime()
                                                    - startDate.getTime()
                                    )
                                            / 60000L
                            )
                    );
                }

            } catch (Exception ignored) {
            }
        }

        return -1;
    }

    /**
     * Sends a shift-bound clock-in when the shift has a positive id, and a free clock-in
     * otherwise. The shift's gps_required flag is passed along to postClockAction.
     */
    private void clockIn(
            JSONObject shift
    ) {

        JSONObject body =
                new JSONObject();

        if (
                shift != null
                        && shift.optInt(
                        "id"
                ) > 0
        ) {

            put(
                    body,
                    "shift_id",
                    shift.optInt(
                            "id"
                    )
            );

        } else {

            put(
                    body,
                    "free_clock",
                    true
            );
        }

        a.postClockAction(
                "clock/in",
                body,
                UiKit.bool(
                        shift,
                        "gps_required"
                ),
                response -> a.runOnUiThread(
                        () -> {

                            // On failure, the server message is shown and the screen stays
                            // unchanged; only success triggers the refresh.
                            if (!response.ok) {

                                UiKit.toast(
                                        a,
                                        response.message
                                );

                                return;
                            }

                            UiKit.toast(
                                    a,
                                    "Erfolgreich eingestempelt."
                            );

                            a
                                    .router()
                                    .refresh();
                        }
                )
        );
    }

    /**
     * active means a break is currently running, so true ends it and false starts it. The request
     * body is empty.
     */
    private void pause(
            boolean active
    ) {

        String action =
                active
                        ? "clock/pause-end"
                        : "clock/pause-start";

        a.api().post(
                action,
                new JSONObject(),
                response ->

                        a.runOnUiThread(
                                () -> {

                                    // Shows the action-specific confirmation on success and the
                                    // server message otherwise.
                                    UiKit.toast(
                                            a,
                                            response.ok
                                                    ? active
                                                    ? "Pause beendet."
                                                    : "Pause gestartet."
                                                    : response.message
                                    );

                                    if (response.ok) {

                                        a
                                                .router()
                                                .refresh();
                                    }
                                }
                        )
        );
    }

    /**
     * Returns the text before the first space of the cleaned name. When there is no space, or the
     * space is at index 0, it returns the whole cleaned name; a two-part name yields its first
     * part.
     */
    private String firstName(
            String name
    ) {

        String clean =
                UiKit.cleanText(
                        name
                );

        int space =
                clean.indexOf(
                        ' '
                );

        return space > 0
                ? clean.substring(
                0,
                space
        )
                : clean;
    }

    /**
     * Uses the device's current hour: 0 to 10 gives Guten Morgen, 11 to 17 Guten Tag, and 18 to 23
     * Guten Abend. For example, 10:59 is still morning and 18:00 is already evening.
     */
    private String dayGreeting() {

        int hour =
                Calendar
                        .getInstance()
                        .get(
                                Calendar.HOUR_OF_DAY
                        );

        if (hour < 11) {

            return "Guten Morgen";
        }

        if (hour < 18) {

            return "Guten Tag";
        }

        return "Guten Abend";
    }
}
