/*
 * Runs a read-only staffing check for the selected shift. build first requires a session, a
 * positive shift id and planning permission. load then fetches the object's active employees,
 * optionally filtered by name, into the spinner. preview fetches the check result for one
 * employee, and draw shows it as a card. Replies are accepted only while current() still matches
 * the session company, bootstrap object, user, shift, route and attached page captured in build.
 * The generation and request counters drop replies from superseded loads or previews, and
 * detaching the page bumps both counters and clears the UI.
 */
package de.tornera.mobile.v4.screens;

import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.PlanningViewPolicy;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.UiKit;
import de.tornera.mobile.v4.WorkingTimeHints;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlanningPreviewScreen extends BaseScreen {
    /**
     * Kept parallel to the spinner's items: spinner position i maps to ids.get(i).
     */
    private final List<Long> ids = new ArrayList<>();
    private Spinner people;
    private EditText search;
    private Button check;
    private LinearLayout result;
    /**
     * Company from the last accepted load. It is 0 when none is known, and preview refuses to run
     * while it is 0.
     */
    private long companyId;
    /**
     * Compared by reference in current(), so a replaced bootstrap object makes the screen stale
     * even if its contents are equal.
     */
    private JSONObject owner;
    private String ownerCompany = "";
    private long ownerId;
    private int shiftId;
    // Counters used to discard responses that belong to an outdated load or preview request
    private int generation;
    private int request;
    // Suppresses the selection listener while the spinner adapter is replaced
    private boolean populating;

    @Override
    public String key() {
        return "shift-planning";
    }

    @Override
    public View build(AppActivity activity) {
        page(activity, "Besetzung prüfen", "Diese Prüfung ändert keine Einteilung, Arbeitszeit oder Pause. Die Leitung entscheidet über die Zuweisung.");
        owner = activity.state().bootstrap;
        ownerId = activity.state().user().optLong("id");
        shiftId = activity.state().selectedShiftId;
        SessionStore.Session session = activity.session().load();
        ownerCompany = session == null ? "" : session.company;
        addButton(page, "← Zum Einsatz", () -> activity.open("shift-detail"));
        // In this branch only the error is shown: no inputs, listeners or load are set up.
        if (session == null || shiftId <= 0 || !allowed()) {
            page.addView(UiKit.error(activity, "Eine aktive Anmeldung mit Kalenderrecht und Planungsrolle ist erforderlich."));
            return page;
        }
        page.addView(UiKit.muted(activity, "Einsatz #" + shiftId));
        search = UiKit.input(activity, "Namenssuche");
        search.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
        search.setContentDescription("Namenssuche");
        page.addView(search);
        addButton(page, "Mitarbeiter suchen", this::load);
        page.addView(UiKit.strong(activity, "Mitarbeiter dieses Objekts"));
        people = new Spinner(activity);
        people.setContentDescription("Mitarbeiter dieses Objekts");
        page.addView(people);
        check = addButton(page, "Besetzung prüfen", this::preview);
        check.setEnabled(false);
        result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        page.addView(result);
        people.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Programmatic adapter swaps in clear() and load() are ignored, so they neither
                // cancel requests nor wipe the message load has just written.
                if (populating) {
                    return;
                }
                // Bumping request drops any preview still in flight for the previously selected
                // person.
                request++;
                result.removeAllViews();
                check.setEnabled(current() && person() > 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                request++;
                result.removeAllViews();
                check.setEnabled(false);
            }
        });
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Both counters advance so every pending reply fails its check; the search text is
                // reset for the next attach.
                generation++;
                request++;
                clear();
                search.setText("");
            }
        });
        // Posted so load runs once the page is attached; current() requires isAttachedToWindow.
        page.post(this::load);
        return page;
    }

    private boolean allowed() {
        return PlanningViewPolicy.allowed(activity.state().role(), activity.state().explicitlyAllowed("calendar"));
    }

    private boolean current() {
        SessionStore.Session session = activity.session().load();
        return !activity.isFinishing() && !activity.isDestroyed() && session != null
                && ownerCompany.equals(session.company) && activity.state().bootstrap == owner
                && activity.state().user().optLong("id") == ownerId
                && activity.state().selectedShiftId == shiftId && allowed()
                && key().equals(activity.router().current()) && page.isAttachedToWindow();
    }

    private boolean current(int requestGeneration) {
        return current() && generation == requestGeneration;
    }

    private long person() {
        int position = people.getSelectedItemPosition();
        // INVALID_POSITION (-1) or an index past ids yields 0, which every caller treats as "no
        // person".
        return position < 0 || position >= ids.size() ? 0 : ids.get(position);
    }

    private void clear() {
        result.removeAllViews();
        ids.clear();
        companyId = 0;
        check.setEnabled(false);
        // The populating flag brackets setAdapter so the selection listener skips the resulting
        // callback.
        populating = true;
        people.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>()));
        populating = false;
    }

    private void failure(String message) {
        clear();
        result.addView(UiKit.error(activity, message));
    }

    private void load() {
        if (!current()) {
            return;
        }
        // A new generation makes older load responses fail current(requestGeneration). request++
        // also cancels any preview in flight.
        int requestGeneration = ++generation;
        request++;
        clear();
        result.addView(UiKit.progress(activity, "Aktive Objektmitarbeiter laden …"));
        JSONObject params = jsonWith("shift_id", shiftId);
        put(params, "search", search.getText().toString().trim());
        activity.api().getPlanning("shifts/planning-options", params, response -> activity.runOnUiThread(() -> {
            // A stale screen is cleared entirely. A reply overtaken only by a newer load is
            // dropped without touching the newer load's progress view.
            if (!current()) clear();
            else if (!current(requestGeneration)) return;
            else if (!response.ok) failure(response.message);
            else if (!PlanningViewPolicy.actor(ownerId, response.data.optLong("actor_user_id"), 0,
                    response.data.optLong("company_id"))
                    || !UiKit.bool(response.data, "informative_only")) {
                // Reached when PlanningViewPolicy.actor rejects the reply's actor and company, or
                // the reply is not marked informative_only. The expected company passed is 0, the
                // value clear() leaves in companyId.
                failure("Die Anmeldung oder die Serverversion wurde geändert. Bitte neu laden.");
            } else {
                companyId = response.data.optLong("company_id");
                JSONArray list = response.data.optJSONArray("people");
                List<String> names = new ArrayList<>();
                ids.clear();
                if (list != null) {
                    for (int index = 0; index < list.length(); index++) {
                        JSONObject item = list.optJSONObject(index);
                        // Entries without a positive id are skipped in both lists, keeping ids and
                        // names aligned.
                        if (item != null && item.optLong("id") > 0) {
                            ids.add(item.optLong("id"));
                            names.add(fullName(item));
                        }
                    }
                }
                populating = true;
                people.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
                populating = false;
                result.removeAllViews();
                result.addView(UiKit.body(activity, ids.isEmpty()
                        ? "Keine passenden aktiven Objektmitarbeiter."
                        : "Mitarbeiter auswählen und die Besetzung prüfen."));
                // Enabled only if the first list entry maps to a valid id.
                check.setEnabled(person() > 0);
            }
        }));
    }

    private void preview() {
        if (!current() || person() <= 0 || companyId <= 0) {
            return;
        }
        // Keeps the current generation; only request advances. For example, preview takes request
        // 7, and picking another person bumps request to 8, so the reply for 7 is dropped.
        int requestGeneration = generation;
        int previewRequest = ++request;
        // Both values are captured so the reply can be matched against the person and company that
        // were current when it was sent.
        long selected = person();
        long expectedCompany = companyId;
        result.removeAllViews();
        result.addView(UiKit.progress(activity, "Besetzung prüfen …"));
        check.setEnabled(false);
        JSONObject params = jsonWith("shift_id", shiftId);
        put(params, "user_id", selected);
        activity.api().getPlanning("shifts/planning-preview", params, response -> activity.runOnUiThread(() -> {
            // The reply is also dropped if the spinner now shows a different person than the one
            // checked.
            if (!current()) clear();
            else if (!current(requestGeneration) || previewRequest != request || selected != person()) return;
            else if (!response.ok) failure(response.message);
            else {
                JSONObject item = response.data.optJSONObject("preview");
                // Accepts the reply only if it has a preview object, passes the actor check
                // against the company from load, passes the selection check for this person and
                // shift, and is marked informative_only.
                if (item == null || !PlanningViewPolicy.actor(ownerId, response.data.optLong("actor_user_id"),
                        expectedCompany, response.data.optLong("company_id"))
                        || !PlanningViewPolicy.selection(selected, item.optLong("user_id"), shiftId,
                        activity.state().selectedShiftId) || !UiKit.bool(item, "informative_only")) {
                    failure("Die Anmeldung oder die Auswahl wurde geändert. Bitte neu laden.");
                } else {
                    draw(item);
                    // Re-enabled so the same person can be checked again.
                    check.setEnabled(true);
                }
            }
        }));
    }

    private void draw(JSONObject item) {
        result.removeAllViews();
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.h3(activity, item.optString("label")));
        card.addView(UiKit.body(activity, UiKit.bool(item, "already_assigned")
                ? "Bereits in diesem Einsatz eingeteilt."
                : "Noch nicht in diesem Einsatz eingeteilt."));
        card.addView(UiKit.body(activity, "Genehmigte Abwesenheit: " + yes(item, "approved_absence")));
        JSONObject schedule = item.optJSONObject("schedule");
        // A missing schedule becomes an empty object, so that part reads "Nein" and 0 minutes.
        if (schedule == null) schedule = new JSONObject();
        card.addView(UiKit.body(activity, "Andere Einteilung überschneidet sich: " + yes(schedule, "overlap")));
        card.addView(UiKit.body(activity, "Geplante Bruttodauer: " + schedule.optLong("gross_minutes")
                + " Minuten. Tatsächliche Pausen gesondert prüfen."));
        JSONObject availability = item.optJSONObject("availability");
        // Three cases: no availability object, known false, or full details. None of them blocks
        // an assignment.
        card.addView(UiKit.body(activity, availability == null ? "Verfügbarkeit: Keine freigegebene Datensicht; daraus folgt keine Einschränkung."
                : !UiKit.bool(availability, "known") ? "Verfügbarkeit: Keine Angaben; neutral."
                : "Verfügbarkeit für den ganzen Einsatz: " + (UiKit.bool(availability, "explicitly_available")
                ? "Ja" : "Nicht vollständig angegeben") + " · Dienstwunsch: "
                + yes(availability, "preferred") + " · Nicht verfügbar gemeldet: "
                + yes(availability, "conflict") + ". Diese Angaben sperren keine Zuweisung."));
        card.addView(UiKit.h3(activity, "Beitrag zu den Teamqualifikationen"));
        JSONArray qualifications = item.optJSONArray("qualifications");
        if (qualifications == null || qualifications.length() == 0) {
            card.addView(UiKit.body(activity, "Keine Team-Mindestqualifikationen hinterlegt."));
        } else {
            for (int index = 0; index < qualifications.length(); index++) {
                JSONObject qualification = qualifications.optJSONObject(index);
                if (qualification != null) {
                    card.addView(UiKit.body(activity, qualification.optString("name") + " · benötigt "
                            + qualification.optLong("required") + ", aktuell "
                            + qualification.optLong("current_count") + " · Mitarbeiter für den ganzen Einsatz qualifiziert: "
                            + yes(qualification, "candidate_valid") + " · fehlend vor/nach möglicher Zuweisung: "
                            + qualification.optLong("missing_before") + "/" + qualification.optLong("missing_after")));
                }
            }
        }
        card.addView(UiKit.muted(activity, "Lesende Prüfung · keine Zuweisung gespeichert."));
        result.addView(card);
        // Hints are appended to result after the card, so the next draw or clear removes them too.
        WorkingTimeHints.attachPreview(result, activity, item.optJSONArray("hints"));
    }

    private static String yes(JSONObject item, String key) {
        return UiKit.bool(item, key) ? "Ja" : "Nein";
    }

    /**
     * Returns the button so callers can toggle it; every button is followed by an 8 dp gap.
     */
    private Button addButton(LinearLayout parent, String label, Runnable action) {
        Button button = UiKit.secondary(activity, label);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        parent.addView(UiKit.gap(activity, 8));
        return button;
    }
}
