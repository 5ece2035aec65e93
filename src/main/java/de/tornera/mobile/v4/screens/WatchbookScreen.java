/*
 * Shows the watchbook screen, with two tabs: shift notes with private audio drafts, and signed
 * incident reports. build() starts load(), which fetches the list and incident data for each
 * permitted tab, stores it in the JSON fields and swaps the loading view for render(). The tabs
 * re-render from that cached JSON without fetching again. Every create, edit or delete opens a
 * dialog, checks the input, sends it through post() or an upload, and on success asks the router
 * to refresh. Audio recording keeps its state in the recorder and recordingFile fields, shared by
 * the start, stop and save steps.
 */
package de.tornera.mobile.v4.screens;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.CompanyLogoView;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.SignatureView;
import de.tornera.mobile.v4.UiKit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen that holds the last fetched watchbook JSON and rebuilds its tab views from it; all state
 * changes go through server calls followed by a router refresh.
 */
public final class WatchbookScreen extends BaseScreen {
    /**
     * Response of watchbook/list, read for "shifts", "notes" and "audio_notes"; reset to an empty
     * object when that request fails, so the optJSONArray reads return null rather than stale
     * data.
     */
    private JSONObject listData = new JSONObject();
    /**
     * Response of watchbook/incidents, read for "shifts" (with their can_create and
     * approval_available flags) and for "reports" or "incidents".
     */
    private JSONObject incidentData = new JSONObject();
    /**
     * Server message from a failed notes fetch; a non-empty value makes the notes tab show only
     * this error. Cleared at the start of every load.
     */
    private String notesError = "";
    /**
     * Same role as notesError, for the incidents tab.
     */
    private String incidentsError = "";
    /**
     * Holds only "notes" or "incidents"; the constructor, load() and the tab buttons are the only
     * writers, and each writes one of these two values.
     */
    private String activeTab = "notes";
    /**
     * Reassigned on each render(); renderTabs() fills this exact instance, so it must run after
     * render() has created it.
     */
    private LinearLayout tabBar;
    /**
     * Container that renderActiveTab() empties and refills on each tab switch; like tabBar, it is
     * valid only after render().
     */
    private LinearLayout tabContent;
    /**
     * Non-null only while a recording is running; audioDialog uses this to choose the button label
     * and startRecording/stopRecording are the only writers.
     */
    private MediaRecorder recorder;
    /**
     * Cache file of the latest recording. It survives stopRecording(false) so the save button can
     * upload it, and is cleared after a successful upload or a discarding stop.
     */
    private File recordingFile;

    /**
     * The key follows the active tab, so the same screen reports "incidents" while showing reports
     * and "watchbook" otherwise.
     */
    @Override public String key() {
        return "incidents".equals(activeTab) ? "incidents" : "watchbook";
    }

    /**
     * Default entry opens on the notes tab.
     */
    public WatchbookScreen() {
        this("notes");
    }

    /**
     * Any value other than exactly "incidents", null included, selects the notes tab; the
     * literal-first equals call avoids a NullPointerException on null.
     */
    public WatchbookScreen(String preferredTab) {
        activeTab = "incidents".equals(preferredTab) ? "incidents" : "notes";
    }

    /**
     * Returns the page right away with a loading placeholder; load() later replaces that
     * placeholder once the data has arrived.
     */
    @Override public View build(AppActivity activity) {
        page(activity, "Wachbuch", "Einsatznotizen und unterschriebene Vorfallsberichte. Nachträgliche Änderungen werden nachvollziehbar protokolliert.");
        View progress = loading("Wachbuch wird geladen …");
        load(progress);
        return page;
    }

    /**
     * Fetches only what the user may see. With both permissions the two requests run one after the
     * other, and render runs only once, after the second reply, so the view is built once with
     * both tabs' data. A failed request does not stop the other; its message is kept per tab.
     */
    private void load(View progress) {
        notesError = "";
        incidentsError = "";
        final boolean allowNotes = activity.state().can("watchbook.notes");
        final boolean allowIncidents = activity.state().can("incidents");
        // With neither permission nothing is fetched and the placeholder becomes an error.
        if (!allowNotes && !allowIncidents) {
            replace(progress, UiKit.error(activity, "Für Wachbuch und Vorfallsberichte fehlt die Berechtigung."));
            return;
        }
        // Forces the one tab that is allowed; both lines cannot apply together because the case
        // without either permission has already returned.
        if (!allowNotes) activeTab = "incidents";
        if (!allowIncidents) activeTab = "notes";
        // render() is called inside the runnable, so the view is built from the data stored by the
        // callbacks and not from the state at the time of this call.
        final Runnable render = () -> replace(progress, render());
        if (allowNotes) {
            // The network reply arrives off the UI thread, so the field writes and the view work
            // are moved to the UI thread.
            activity.api().get("watchbook/list", result -> activity.runOnUiThread(() -> {
                if (result.ok) listData = result.data;
                else {
                    listData = new JSONObject();
                    notesError = result.message;
                }
                // Chaining the incident request inside the notes callback orders the calls: notes
                // data is stored before the incidents reply can trigger the render.
                if (allowIncidents) {
                    activity.api().get("watchbook/incidents", incidentResult -> activity.runOnUiThread(() -> {
                        if (incidentResult.ok) incidentData = incidentResult.data;
                        else {
                            incidentData = new JSONObject();
                            incidentsError = incidentResult.message;
                        }
                        render.run();
                    }));
                } else render.run();
            }));
        } else {
            // Only the incidents permission is present, so a single request decides the render.
            activity.api().get("watchbook/incidents", result -> activity.runOnUiThread(() -> {
                if (result.ok) incidentData = result.data;
                else {
                    incidentData = new JSONObject();
                    incidentsError = result.message;
                }
                render.run();
            }));
        }
    }

    /**
     * Builds the intro card, then the tab bar and the content container, and fills both from the
     * cached data. The field assignments to tabBar and tabContent must come before renderTabs()
     * and renderActiveTab(), which write into them.
     */
    private View render() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout intro = UiKit.accentCard(activity);
        intro.addView(UiKit.h3(activity, "Digitales Wachbuch"));
        intro.addView(UiKit.gap(activity, 4));
        intro.addView(UiKit.muted(activity, "Einsatznotizen, private Audioentwürfe und unterschriebene Vorfallsberichte sauber getrennt an einem Ort."));
        column.addView(intro);
        column.addView(UiKit.gap(activity, 10));
        tabBar = UiKit.row(activity);
        column.addView(tabBar);
        column.addView(UiKit.gap(activity, 10));
        tabContent = new LinearLayout(activity);
        tabContent.setOrientation(LinearLayout.VERTICAL);
        column.addView(tabContent);
        renderTabs();
        renderActiveTab();
        return column;
    }

    /**
     * Rebuilds every tab button so that only the active one uses the primary style. Clicking a tab
     * changes activeTab and redraws both bar and content from cached JSON, with no new request.
     */
    private void renderTabs() {
        tabBar.removeAllViews();
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // The labels and values lists grow together, so index i pairs a caption with its tab
        // value; a tab whose permission is missing is left out.
        if (activity.state().can("watchbook.notes")) { labels.add("Einsatznotizen"); values.add("notes"); }
        if (activity.state().can("incidents")) { labels.add("Vorfallsberichte"); values.add("incidents"); }
        for (int i = 0; i < labels.size(); i++) {
            final String tab = values.get(i);
            Button button = tab.equals(activeTab) ? UiKit.primary(activity, labels.get(i)) : UiKit.secondary(activity, labels.get(i));
            button.setOnClickListener(view -> {
                activeTab = tab;
                renderTabs();
                renderActiveTab();
            });
            // Width 0 with weight 1 gives each tab an equal share of the row; only buttons after
            // the first get a left margin, so with two tabs the gap appears once.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 46), 1);
            if (i > 0) params.leftMargin = UiKit.dp(activity, 7);
            tabBar.addView(button, params);
        }
    }

    /**
     * Any value other than "incidents" falls through to the notes tab.
     */
    private void renderActiveTab() {
        tabContent.removeAllViews();
        if ("incidents".equals(activeTab)) renderIncidentTab(tabContent);
        else renderNotesTab(tabContent);
    }

    /**
     * A stored fetch error replaces the whole tab, including its action buttons.
     */
    private void renderNotesTab(LinearLayout column) {
        if (!notesError.isEmpty()) {
            column.addView(UiKit.error(activity, notesError));
            return;
        }
        column.addView(UiKit.section(activity, "EINSATZNOTIZEN"));
        column.addView(UiKit.gap(activity, 5));
        LinearLayout row = UiKit.row(activity);
        Button note = UiKit.primary(activity, "+ Einsatznotiz");
        note.setOnClickListener(view -> noteDialog());
        row.addView(note, new LinearLayout.LayoutParams(0, UiKit.dp(activity, 48), 1));
        Button audio = UiKit.secondary(activity, "Audioentwurf");
        audio.setOnClickListener(view -> audioDialog());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 48), 1);
        params.leftMargin = UiKit.dp(activity, 7);
        row.addView(audio, params);
        column.addView(row);
        column.addView(UiKit.gap(activity, 10));
        // Audio drafts are added above the written notes; renderAudio adds nothing when there are
        // none.
        renderAudio(column, listData.optJSONArray("audio_notes"));
        renderNotes(column, listData.optJSONArray("notes"));
    }

    /**
     * Action buttons depend on the shift flags in incidentData: creating needs a shift with
     * can_create, and a late-approval request needs one with approval_available.
     */
    private void renderIncidentTab(LinearLayout column) {
        if (!incidentsError.isEmpty()) {
            column.addView(UiKit.error(activity, incidentsError));
            return;
        }
        column.addView(UiKit.section(activity, "VORFALLSBERICHTE"));
        column.addView(UiKit.gap(activity, 5));
        if (anyShiftFlag("can_create")) {
            Button create = UiKit.primary(activity, "+ Vorfallsbericht erstellen");
            create.setOnClickListener(view -> incidentChoose(null));
            column.addView(create, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 49)));
            column.addView(UiKit.gap(activity, 8));
        }
        if (anyShiftFlag("approval_available")) {
            Button approval = UiKit.secondary(activity, "Freigabe für verspäteten Bericht anfragen");
            approval.setOnClickListener(view -> approvalChoose());
            column.addView(approval, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
            column.addView(UiKit.gap(activity, 10));
        }
        // The list is read from "reports", or from "incidents" when "reports" is absent or not an
        // array.
        JSONArray incidents = incidentData.optJSONArray("reports");
        if (incidents == null) incidents = incidentData.optJSONArray("incidents");
        renderIncidents(column, incidents);
    }

    /**
     * True as soon as one shift has the flag set; a missing "shifts" array counts as false.
     */
    private boolean anyShiftFlag(String name) {
        JSONArray shifts = incidentData.optJSONArray("shifts");
        if (shifts == null) return false;
        for (int i = 0; i < shifts.length(); i++)
            if (UiKit.bool(shifts.optJSONObject(i), name)) return true;
        return false;
    }

    /**
     * Shows a placeholder card when there are no notes; otherwise one card per note, with skipped
     * non-object entries, and the edit, history and delete buttons shown only as the note's own
     * flags allow.
     */
    private void renderNotes(LinearLayout column, JSONArray notes) {
        column.addView(UiKit.h3(activity, "Letzte Einsatznotizen"));
        column.addView(UiKit.gap(activity, 7));
        if (notes == null || notes.length() == 0) {
            LinearLayout empty = UiKit.card(activity);
            empty.addView(UiKit.body(activity, "Noch keine Einsatznotizen vorhanden."));
            column.addView(empty);
            return;
        }
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null) continue;
            LinearLayout card = UiKit.card(activity);
            String category = UiKit.first(note, "category_name");
            card.addView(UiKit.h3(activity, category.isEmpty() ? "Objekt" : category));
            // Both timestamps are shown when present, joined by " · "; with only one present, that
            // one stands alone without a separator.
            String time = UiKit.dateTime(UiKit.value(note, "starts_at"));
            String created = UiKit.dateTime(UiKit.value(note, "created_at"));
            if (!created.isEmpty()) time += (time.isEmpty() ? "" : " · ") + created;
            if (!time.isEmpty()) { card.addView(UiKit.gap(activity, 4)); card.addView(UiKit.muted(activity, time)); }
            String author = author(note);
            if (!author.isEmpty()) { card.addView(UiKit.gap(activity, 4)); card.addView(UiKit.muted(activity, "Erfasst von " + author)); }
            card.addView(UiKit.gap(activity, 9));
            card.addView(UiKit.body(activity, UiKit.first(note, "note_text", "text")));
            String updated = UiKit.value(note, "updated_at");
            if (!updated.isEmpty()) { card.addView(UiKit.gap(activity, 6)); card.addView(UiKit.muted(activity, "Zuletzt geändert " + UiKit.dateTime(updated))); }
            boolean canEdit = UiKit.bool(note, "can_edit");
            boolean canDelete = UiKit.bool(note, "can_delete");
            // A revision count above zero adds a "Verlauf" button that loads the change history
            // for type "shift_note".
            int revisions = note.optInt("revision_count", 0);
            // The whole action row is left out when no button would be in it.
            if (canEdit || canDelete || revisions > 0) {
                card.addView(UiKit.gap(activity, 10));
                LinearLayout actions = UiKit.row(activity);
                if (canEdit) {
                    Button edit = UiKit.secondary(activity, "Bearbeiten");
                    edit.setOnClickListener(view -> editNoteDialog(note));
                    actions.addView(edit, new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1));
                }
                if (revisions > 0) {
                    Button history = UiKit.secondary(activity, "Verlauf");
                    history.setOnClickListener(view -> revisionDialog("shift_note", note.optInt("id")));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1);
                    params.leftMargin = UiKit.dp(activity, 6);
                    actions.addView(history, params);
                }
                if (canDelete) {
                    Button delete = UiKit.danger(activity, "Löschen");
                    delete.setOnClickListener(view -> deleteNote(note));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1);
                    params.leftMargin = UiKit.dp(activity, 6);
                    actions.addView(delete, params);
                }
                card.addView(actions);
            }
            column.addView(card);
            // The spacer goes between cards only, not after the last index.
            if (i < notes.length() - 1) column.addView(UiKit.gap(activity, 9));
        }
    }

    /**
     * Lists private audio drafts with play, replace-by-text and delete buttons; an absent or empty
     * array adds nothing, not even the heading.
     */
    private void renderAudio(LinearLayout column, JSONArray audioNotes) {
        if (audioNotes == null || audioNotes.length() == 0) return;
        column.addView(UiKit.gap(activity, 12));
        column.addView(UiKit.h3(activity, "Meine privaten Audio-Notizen"));
        column.addView(UiKit.gap(activity, 4));
        column.addView(UiKit.muted(activity, "Persönliche Entwürfe. Nur du kannst die Aufnahmen abrufen."));
        column.addView(UiKit.gap(activity, 7));
        for (int i = 0; i < audioNotes.length(); i++) {
            JSONObject audio = audioNotes.optJSONObject(i);
            if (audio == null) continue;
            LinearLayout card = UiKit.softCard(activity);
            String shift = UiKit.first(audio, "category_name", "shift_title");
            card.addView(UiKit.h3(activity, shift.isEmpty() ? "Einsatz" : shift));
            String meta = UiKit.dateTime(UiKit.value(audio, "created_at"));
            long size = audio.optLong("file_size", 0);
            // The size is appended only when positive, formatted by fileSize().
            if (size > 0) meta += (meta.isEmpty() ? "" : " · ") + fileSize(size);
            if (!meta.isEmpty()) { card.addView(UiKit.gap(activity, 4)); card.addView(UiKit.muted(activity, meta)); }
            card.addView(UiKit.gap(activity, 10));
            Button play = UiKit.primary(activity, "▶  Aufnahme anhören");
            play.setOnClickListener(view -> playAudio(audio));
            card.addView(play, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
            card.addView(UiKit.gap(activity, 7));
            LinearLayout actions = UiKit.row(activity);
            Button replace = UiKit.secondary(activity, "Schriftlich ersetzen");
            replace.setOnClickListener(view -> replaceAudioDialog(audio));
            actions.addView(replace, new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1));
            Button delete = UiKit.danger(activity, "Löschen");
            delete.setOnClickListener(view -> deleteAudio(audio));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1);
            params.leftMargin = UiKit.dp(activity, 7);
            actions.addView(delete, params);
            card.addView(actions);
            column.addView(card);
            if (i < audioNotes.length() - 1) column.addView(UiKit.gap(activity, 9));
        }
    }

    /**
     * One card per report with a trimmed preview, an open button and optional edit, history and
     * delete buttons; an empty or missing list gives an explanatory placeholder card.
     */
    private void renderIncidents(LinearLayout column, JSONArray incidents) {
        if (incidents == null || incidents.length() == 0) {
            LinearLayout empty = UiKit.card(activity);
            empty.addView(UiKit.h3(activity, "Noch keine Vorfallsberichte"));
            empty.addView(UiKit.gap(activity, 4));
            empty.addView(UiKit.muted(activity, "Vorfallsberichte erscheinen hier nach dem Speichern und bleiben mit ihrem Änderungsverlauf nachvollziehbar."));
            column.addView(empty);
            return;
        }
        for (int i = 0; i < incidents.length(); i++) {
            JSONObject item = incidents.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = UiKit.card(activity);
            LinearLayout head = UiKit.row(activity);
            String shift = UiKit.first(item, "category_name", "shift_title");
            head.addView(UiKit.h3(activity, shift.isEmpty() ? "Vorfallsbericht" : shift), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (UiKit.bool(item, "signature_present")) head.addView(UiKit.status(activity, "Unterschrieben", "signed"));
            card.addView(head);
            String date = UiKit.fmtDate(UiKit.value(item, "incident_date"));
            String time = UiKit.fmtTime(UiKit.value(item, "incident_time"));
            // The separator appears only when both date and time are present, so a report with
            // only a date shows just the date.
            String meta = date + (date.isEmpty() || time.isEmpty() ? "" : " · ") + time;
            if (!meta.isEmpty()) { card.addView(UiKit.gap(activity, 5)); card.addView(UiKit.muted(activity, meta)); }
            String submitter = UiKit.value(item, "reporter_name");
            if (!submitter.isEmpty()) { card.addView(UiKit.gap(activity, 3)); card.addView(UiKit.muted(activity, "Erfasst von " + submitter)); }
            String reportPreview = UiKit.first(item, "report_text", "description");
            if (!reportPreview.isEmpty()) {
                card.addView(UiKit.gap(activity, 10));
                // The text is cut to 220 characters by preview(), while the full text is shown in
                // showIncidentDialog.
                card.addView(UiKit.body(activity, preview(reportPreview, 220)));
            }
            card.addView(UiKit.gap(activity, 11));
            Button open = UiKit.primary(activity, "Bericht öffnen");
            open.setOnClickListener(view -> showIncidentDialog(item));
            card.addView(open, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
            boolean canEdit = UiKit.bool(item, "can_edit");
            boolean canDelete = UiKit.bool(item, "can_delete");
            int revisions = item.optInt("revision_count", 0);
            if (canEdit || canDelete || revisions > 0) {
                card.addView(UiKit.gap(activity, 7));
                LinearLayout actions = UiKit.row(activity);
                if (canEdit) {
                    Button edit = UiKit.secondary(activity, "Bearbeiten");
                    // Editing passes the report's own shift_id, so an edited report stays linked
                    // to its original shift without a new choice of shift.
                    edit.setOnClickListener(view -> incidentForm(item, item.optInt("shift_id")));
                    actions.addView(edit, new LinearLayout.LayoutParams(0, UiKit.dp(activity, 43), 1));
                }
                if (revisions > 0) {
                    Button history = UiKit.secondary(activity, "Verlauf");
                    history.setOnClickListener(view -> revisionDialog("incident_report", item.optInt("id")));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 43), 1);
                    // A left margin is added only when a button is already in the row, so
                    // whichever button comes first sits flush left.
                    if (actions.getChildCount() > 0) params.leftMargin = UiKit.dp(activity, 6);
                    actions.addView(history, params);
                }
                if (canDelete) {
                    Button delete = UiKit.danger(activity, "Löschen");
                    delete.setOnClickListener(view -> deleteIncident(item));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 43), 1);
                    if (actions.getChildCount() > 0) params.leftMargin = UiKit.dp(activity, 6);
                    actions.addView(delete, params);
                }
                card.addView(actions);
            }
            column.addView(card);
            if (i < incidents.length() - 1) column.addView(UiKit.gap(activity, 10));
        }
    }

    /**
     * Read-only view of one report. It uses the same company header as the form, then the text,
     * the yes/no answers and the signature and change times, inside a ScrollView because the
     * content can be taller than the dialog.
     */
    private void showIncidentDialog(JSONObject report) {
        LinearLayout box = dialogBox();
        addIncidentCompanyHeader(box);
        String shift = UiKit.first(report, "category_name", "shift_title");
        box.addView(UiKit.h2(activity, shift.isEmpty() ? "Vorfallsbericht" : shift));
        String date = UiKit.fmtDate(UiKit.value(report, "incident_date"));
        String time = UiKit.fmtTime(UiKit.value(report, "incident_time"));
        String meta = date + (date.isEmpty() || time.isEmpty() ? "" : " · ") + time;
        if (!meta.isEmpty()) { box.addView(UiKit.gap(activity, 5)); box.addView(UiKit.muted(activity, meta)); }
        String reporter = UiKit.value(report, "reporter_name");
        if (!reporter.isEmpty()) UiKit.addField(box, activity, "Erfasst von", reporter);
        UiKit.addField(box, activity, "Beteiligte Personen", UiKit.value(report, "involved_persons"));
        String description = UiKit.first(report, "report_text", "description");
        if (!description.isEmpty()) {
            box.addView(UiKit.section(activity, "BERICHT"));
            box.addView(UiKit.gap(activity, 5));
            box.addView(UiKit.body(activity, description));
            box.addView(UiKit.gap(activity, 13));
        }
        box.addView(UiKit.section(activity, "ANGABEN ZUM VORFALL"));
        box.addView(UiKit.gap(activity, 5));
        renderIncidentAnswers(box, report);
        String signedAt = UiKit.dateTime(UiKit.value(report, "signed_at"));
        if (!signedAt.isEmpty()) UiKit.addField(box, activity, "Unterschrieben am", signedAt);
        String updatedAt = UiKit.dateTime(UiKit.value(report, "updated_at"));
        if (!updatedAt.isEmpty()) {
            String editor = UiKit.value(report, "updated_by_name");
            // The editor name is appended only when present, so the field shows just the time when
            // it is missing.
            UiKit.addField(box, activity, "Zuletzt geändert", updatedAt + (editor.isEmpty() ? "" : " · " + editor));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        new AlertDialog.Builder(activity).setTitle("Vorfallsbericht").setView(scroll).setPositiveButton("Schließen", null).show();
    }

    /**
     * Cleans the text and caps it at maxLength characters, ellipsis included. Example: a cleaned
     * text of 300 characters with maxLength 220 keeps the first 219 characters, trimmed, plus "…",
     * giving at most 220. Math.max keeps a maxLength of 0 from producing a negative substring end.
     */
    private static String preview(String text, int maxLength) {
        String clean = UiKit.cleanText(text);
        if (clean.length() <= maxLength) return clean;
        return clean.substring(0, Math.max(0, maxLength - 1)).trim() + "…";
    }

    /**
     * Needs at least one shift from the list data, because every note is saved against a chosen
     * shift.
     */
    private void noteDialog() {
        final JSONArray shifts = listData.optJSONArray("shifts");
        if (shifts == null || shifts.length() == 0) {
            UiKit.toast(activity, "Kein freigegebener Einsatz verfügbar.");
            return;
        }
        final Spinner shiftSelector = shiftSpinner(shifts);
        final EditText text = UiKit.multi(activity, "Einsatznotiz", 4);
        LinearLayout box = dialogBox();
        box.addView(shiftSelector);
        box.addView(UiKit.gap(activity, 8));
        box.addView(text);
        // The positive button gets a null listener here and its real handler in the show listener;
        // this keeps a failed check from closing the dialog, which AlertDialog would do with a
        // builder listener.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Einsatznotiz erfassen")
                .setView(box)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Speichern", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String noteText = text.getText().toString().trim();
            if (noteText.isEmpty()) {
                text.setError("Bitte eine Einsatznotiz eingeben.");
                return;
            }
            // The spinner was built from this same array in the same order, so the selected
            // position is the index of the chosen shift.
            JSONObject shift = shifts.optJSONObject(shiftSelector.getSelectedItemPosition());
            if (shift == null) {
                UiKit.toast(activity, "Einsatz konnte nicht ausgewählt werden.");
                return;
            }
            JSONObject payload = new JSONObject();
            put(payload, "shift_id", shift.optInt("id"));
            put(payload, "text", noteText);
            // post() keeps the dialog open on failure and closes it only after the server accepts
            // the note.
            post("watchbook/note-add", payload, dialog);
        }));
        dialog.show();
    }

    /**
     * Editing a note needs the new text, a reason and a signature drawn in the dialog; the checks
     * run in that order and stop at the first one that fails.
     */
    private void editNoteDialog(JSONObject note) {
        final EditText text = UiKit.multi(activity, "Einsatznotiz", 4);
        text.setText(UiKit.first(note, "note_text", "text"));
        final EditText reason = UiKit.multi(activity, "Grund der Änderung", 2);
        final SignatureView signature = new SignatureView(activity);
        LinearLayout box = dialogBox();
        box.addView(text);
        box.addView(UiKit.gap(activity, 8));
        box.addView(reason);
        box.addView(UiKit.gap(activity, 10));
        box.addView(UiKit.h3(activity, "Unterschrift zur Änderung"));
        box.addView(UiKit.gap(activity, 5));
        box.addView(signature, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 150)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Einsatznotiz bearbeiten")
                .setView(box)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Änderung speichern", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String noteText = text.getText().toString().trim();
            String reasonText = reason.getText().toString().trim();
            if (noteText.isEmpty()) {
                text.setError("Bitte eine Einsatznotiz eingeben.");
                return;
            }
            if (reasonText.isEmpty()) {
                reason.setError("Bitte den Grund der Änderung angeben.");
                return;
            }
            if (signature.isEmpty()) {
                UiKit.toast(activity, "Bitte die Änderung unterschreiben.");
                return;
            }
            JSONObject payload = new JSONObject();
            put(payload, "note_id", note.optInt("id"));
            // The note id is sent under both "note_id" and "id" with the same value; the delete
            // and replace calls below follow the same pattern.
            put(payload, "id", note.optInt("id"));
            put(payload, "text", noteText);
            put(payload, "change_reason", reasonText);
            put(payload, "signature_data", signature.dataUrl());
            post("watchbook/note-update", payload, dialog);
        }));
        dialog.show();
    }

    /**
     * One dialog drives the whole recording cycle: the record button toggles start and stop,
     * closing stops without deleting the file, and saving uploads the latest recording for the
     * chosen shift.
     */
    private void audioDialog() {
        final JSONArray shifts = listData.optJSONArray("shifts");
        if (shifts == null || shifts.length() == 0) {
            UiKit.toast(activity, "Kein freigegebener Einsatz verfügbar.");
            return;
        }
        final Spinner shiftSelector = shiftSpinner(shifts);
        LinearLayout box = dialogBox();
        box.addView(UiKit.body(activity, "Die Aufnahme ist ein persönlicher Entwurf. Andere Mitarbeiter erhalten keinen Zugriff auf die Audiodatei."));
        box.addView(UiKit.gap(activity, 10));
        box.addView(shiftSelector);
        box.addView(UiKit.gap(activity, 10));
        // The label reflects whether a recording was already running when the dialog opened.
        Button record = UiKit.primary(activity, recorder == null ? "Aufnahme starten" : "Aufnahme beenden");
        box.addView(record, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 48)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Private Audio-Notiz")
                .setView(box)
                .setNegativeButton("Schließen", (d, which) -> stopRecording(false))
                .setPositiveButton("Private Audio-Notiz speichern", null)
                .create();
        record.setOnClickListener(view -> {
            if (recorder == null) {
                startRecording();
                record.setText("Aufnahme beenden");
            } else {
                stopRecording(false);
                record.setText("Neu aufnehmen");
            }
        });
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // A running recording is finished first so the file is complete before its size is
            // checked.
            if (recorder != null) stopRecording(false);
            // A missing or zero-length file means nothing usable was recorded, for example when
            // the recording failed to start.
            if (recordingFile == null || !recordingFile.exists() || recordingFile.length() == 0) {
                UiKit.toast(activity, "Bitte zuerst eine Aufnahme erstellen.");
                return;
            }
            JSONObject shift = shifts.optJSONObject(shiftSelector.getSelectedItemPosition());
            if (shift == null) {
                UiKit.toast(activity, "Einsatz konnte nicht ausgewählt werden.");
                return;
            }
            JSONObject fields = new JSONObject();
            put(fields, "shift_id", shift.optInt("id"));
            // The save button is disabled while the upload is pending so repeated taps cannot send
            // the file twice; it is enabled again when the reply arrives.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            activity.api().uploadFile("watchbook/audio-upload", fields, recordingFile, "audio", result ->
                    activity.runOnUiThread(() -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        if (!result.ok) { UiKit.toast(activity, result.message); return; }
                        dialog.dismiss();
                        // Clearing the reference means a later save in a new dialog needs a fresh
                        // recording.
                        recordingFile = null;
                        UiKit.toast(activity, "Private Audio-Notiz gespeichert.");
                        activity.router().refresh();
                    }));
        }));
        dialog.show();
    }

    /**
     * Without the microphone permission this only requests it and returns; no recording starts,
     * and the user must tap record again after granting it.
     */
    private void startRecording() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 4301);
            UiKit.toast(activity, "Mikrofonberechtigung erteilen und Aufnahme erneut starten.");
            return;
        }
        try {
            // The millisecond timestamp gives each recording its own file in the app cache
            // directory.
            recordingFile = new File(activity.getCacheDir(), "wachbuch-audio-" + System.currentTimeMillis() + ".m4a");
            // MediaRecorder needs its setup in this order, source, format, encoder and output
            // file, then prepare() and start(); a different order throws an IllegalStateException.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            UiKit.toast(activity, "Aufnahme läuft …");
        } catch (Exception error) {
            stopRecording(false);
            UiKit.toast(activity, "Audioaufnahme konnte nicht gestartet werden.");
        }
    }

    /**
     * With discard false only the recorder is released and the file is kept for upload; with
     * discard true the file is deleted and its reference cleared as well.
     */
    private void stopRecording(boolean discard) {
        try {
            // stop() throws when no valid audio was captured, for example right after start. The
            // exception is swallowed so that recorder is always released and cleared below.
            if (recorder != null) {
                recorder.stop();
            }
        } catch (Exception ignored) { } finally { if (recorder != null) recorder.release(); }
        // Cleared whether stop() succeeded or not, so the next start always creates a fresh
        // recorder.
        recorder = null;
        if (discard && recordingFile != null) {
            recordingFile.delete();
            recordingFile = null;
        }
    }

    /**
     * Downloads the draft by id into a per-id file name, then plays it at once with a new
     * MediaPlayer. The player is released when playback completes, or right away if setup fails.
     */
    private void playAudio(JSONObject audio) {
        int id = audio.optInt("id");
        activity.api().downloadFile("watchbook/audio-file", jsonWith("id", id),
                "wachbuch-audio-play-" + id + ".m4a", (result, file) -> activity.runOnUiThread(() -> {
                    // A failed download shows the server's message, and nothing is played.
                    if (!result.ok || file == null) {
                        UiKit.toast(activity, result.message);
                        return;
                    }
                    MediaPlayer player = new MediaPlayer();
                    try {
                        player.setDataSource(file.getAbsolutePath());
                        player.setOnCompletionListener(MediaPlayer::release);
                        player.prepare();
                        player.start();
                        UiKit.toast(activity, "Wiedergabe gestartet.");
                    } catch (Exception error) {
                        player.release();
                        UiKit.toast(activity, "Audioaufnahme konnte nicht wiedergegeben werden.");
                    }
                }));
    }

    /**
     * Turns an audio draft into a written note. The dialog warns that the draft is deleted after
     * saving, and the same keep-open handling as in noteDialog applies to empty text.
     */
    private void replaceAudioDialog(JSONObject audio) {
        final EditText text = UiKit.multi(activity, "Schriftliche Einsatznotiz", 4);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Audio durch Text ersetzen")
                .setMessage("Nach dem Speichern wird der private Audioentwurf gelöscht.")
                .setView(text)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Schriftlich speichern", null)
                .create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String noteText = text.getText().toString().trim();
            if (noteText.isEmpty()) {
                text.setError("Bitte die schriftliche Notiz eingeben.");
                return;
            }
            JSONObject payload = new JSONObject();
            put(payload, "audio_id", audio.optInt("id"));
            put(payload, "id", audio.optInt("id"));
            put(payload, "text", noteText);
            post("watchbook/audio-replace", payload, dialog);
        }));
        dialog.show();
    }

    /**
     * Asks for confirmation, then posts the deletion without a dialog to disable; success
     * refreshes the screen.
     */
    private void deleteAudio(JSONObject audio) {
        confirm("Private Audio-Notiz löschen?", "Die Audiodatei wird endgültig gelöscht.", () -> {
            JSONObject payload = new JSONObject();
            put(payload, "audio_id", audio.optInt("id"));
            put(payload, "id", audio.optInt("id"));
            post("watchbook/audio-delete", payload, null);
        });
    }

    /**
     * Same confirm-then-post flow as deleteAudio, for a written note.
     */
    private void deleteNote(JSONObject note) {
        confirm("Einsatznotiz löschen?", "Die Notiz wird aus dem Wachbuch entfernt. Der Löschvorgang wird protokolliert.", () -> {
            JSONObject payload = new JSONObject();
            put(payload, "note_id", note.optInt("id"));
            put(payload, "id", note.optInt("id"));
            post("watchbook/note-delete", payload, null);
        });
    }

    /**
     * Same confirm-then-post flow, for an incident report.
     */
    private void deleteIncident(JSONObject incident) {
        confirm("Vorfallsbericht löschen?", "Der Bericht wird aus dem Wachbuch entfernt. Der Löschvorgang wird protokolliert.", () -> {
            JSONObject payload = new JSONObject();
            put(payload, "incident_id", incident.optInt("id"));
            put(payload, "id", incident.optInt("id"));
            post("watchbook/incident-delete", payload, null);
        });
    }

    /**
     * With an existing report it goes straight to the edit form for that report's shift. Otherwise
     * it offers only shifts with can_create, and the chosen shift's id goes to a new, empty form.
     */
    private void incidentChoose(JSONObject existingIncident) {
        if (existingIncident != null) {
            incidentForm(existingIncident, existingIncident.optInt("shift_id"));
            return;
        }
        JSONArray shifts = filterShifts(incidentData.optJSONArray("shifts"), "can_create");
        if (shifts.length() == 0) {
            UiKit.toast(activity, "Kein Einsatz ist derzeit für einen Vorfallsbericht freigegeben.");
            return;
        }
        String[] labels = shiftLabels(shifts);
        // setItems reports the index of the tapped label; the labels were made from the filtered
        // array in order, so shifts.optJSONObject(which) is the chosen shift.
        new AlertDialog.Builder(activity).setTitle("Einsatz auswählen").setItems(labels, (dialog, which) -> {
            JSONObject shift = shifts.optJSONObject(which);
            if (shift != null) incidentForm(null, shift.optInt("id"));
        }).setNegativeButton("Abbrechen", null).show();
    }

    /**
     * Builds the create or edit form; existing being null means create. The answers to the yes/no
     * spinners show or hide the follow-up fields, and saving checks every rule before one request
     * to incident-create or incident-update.
     */
    private void incidentForm(JSONObject existing, int shiftId) {
        final boolean editing = existing != null;
        // Date and time fields are not typed into; tapping opens a picker that writes
        // German-formatted text, which apiIncidentDate and apiIncidentTime later convert.
        final EditText date = pickerField("Datum · TT.MM.JJJJ");
        final EditText time = pickerField("Uhrzeit · HH:MM");
        date.setOnClickListener(view -> pickIncidentDate(date));
        time.setOnClickListener(view -> pickIncidentTime(time));
        final EditText persons = UiKit.multi(activity, "Beteiligte Personen", 2);
        final EditText report = UiKit.multi(activity, "Ausführliche Beschreibung", 5);
        final EditText notInformedReason = UiKit.multi(activity, "Warum wurde die vorgesetzte Person nicht informiert?", 2);
        final EditText injuredPersons = UiKit.multi(activity, "Welche Personen wurden verletzt?", 2);
        final EditText caseNumber = UiKit.input(activity, "Aktenzeichen");
        final Spinner supervisorInformed = yesNo();
        final Spinner personsInjured = yesNo();
        final Spinner policePresent = yesNo();
        final Spinner criminalComplaint = yesNo();
        // A one-element array so that the captureSignature callback can store the signature's data
        // URL where the save handler can read it; an empty string means not yet signed.
        final String[] signature = {""};
        final Button signButton = UiKit.secondary(activity, editing ? "Änderung unterschreiben" : "Vorfallsbericht unterschreiben");
        signButton.setOnClickListener(view -> captureSignature(editing ? "Änderung unterschreiben" : "Vorfallsbericht unterschreiben", signature, signButton));
        // The change-reason field exists only when editing; the later code reaches it only behind
        // the editing check or a null check.
        final EditText changeReason = editing ? UiKit.multi(activity, "Grund der nachträglichen Änderung", 2) : null;
        if (editing) {
            date.setText(UiKit.fmtDate(UiKit.value(existing, "incident_date")));
            time.setText(UiKit.fmtTime(UiKit.value(existing, "incident_time")));
            persons.setText(UiKit.value(existing, "involved_persons"));
            // Only "report_text" is loaded here, while the list and detail views also fall back to
            // "description".
            report.setText(UiKit.value(existing, "report_text"));
            notInformedReason.setText(UiKit.value(existing, "supervisor_not_informed_reason"));
            injuredPersons.setText(UiKit.value(existing, "injured_persons"));
            caseNumber.setText(UiKit.value(existing, "case_number"));
            // A missing answer leaves the spinner on "Bitte auswählen", so the user must choose
            // again before saving.
            setYesNo(supervisorInformed, existing, "supervisor_informed");
            setYesNo(personsInjured, existing, "persons_injured");
            setYesNo(policePresent, existing, "police_present");
            setYesNo(criminalComplaint, existing, "criminal_complaint");
        } else {
            // A new report starts with the current date and time in the same formats the pickers
            // write.
            Date now = new Date();
            date.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(now));
            time.setText(new SimpleDateFormat("HH:mm", Locale.GERMANY).format(now));
        }
        LinearLayout box = dialogBox();
        addIncidentCompanyHeader(box);
        box.addView(UiKit.muted(activity, editing
                ? "Änderungen werden mit Begründung und Unterschrift nachvollziehbar protokolliert. Datum und Uhrzeit lassen sich durch Antippen auswählen."
                : "Der Bericht wird dem ausgewählten Einsatz zugeordnet. Datum, Uhrzeit und Unterschrift werden durch Antippen erfasst."));
        box.addView(UiKit.gap(activity, 10));
        addInput(box, date);
        addInput(box, time);
        addInput(box, persons);
        addInput(box, report);
        box.addView(UiKit.section(activity, "MELDEANGABEN"));
        box.addView(UiKit.gap(activity, 5));
        addLabeledSpinner(box, "Vorgesetzte Person informiert?", supervisorInformed);
        // The follow-up fields are wrapped in groups so that hiding a group also hides its
        // spacing.
        LinearLayout reasonBox = inputGroup(notInformedReason);
        box.addView(reasonBox);
        addLabeledSpinner(box, "Personen verletzt?", personsInjured);
        LinearLayout injuredBox = inputGroup(injuredPersons);
        box.addView(injuredBox);
        addLabeledSpinner(box, "Polizei vor Ort?", policePresent);
        LinearLayout complaintBox = spinnerGroup("Strafanzeige aufgenommen?", criminalComplaint);
        box.addView(complaintBox);
        LinearLayout caseBox = inputGroup(caseNumber);
        box.addView(caseBox);
        if (changeReason != null) {
            box.addView(UiKit.section(activity, "ÄNDERUNG"));
            box.addView(UiKit.gap(activity, 5));
            addInput(box, changeReason);
        }
        box.addView(UiKit.section(activity, editing ? "UNTERSCHRIFT ZUR ÄNDERUNG" : "UNTERSCHRIFT"));
        box.addView(UiKit.gap(activity, 5));
        box.addView(UiKit.muted(activity, "Zum Unterschreiben das Feld antippen. Die Unterschrift öffnet sich anschließend groß und ohne Scroll-Konflikt."));
        box.addView(UiKit.gap(activity, 7));
        box.addView(signButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 52)));
        // Spinner positions are 0 for unanswered, 1 for Ja and 2 for Nein. The reason box shows
        // only for an explicit Nein; the complaint question shows only when police were present,
        // and the case number only when that question is also Ja.
        Runnable toggleConditionals = () -> {
            boolean notInformed = supervisorInformed.getSelectedItemPosition() == 2;
            boolean injured = personsInjured.getSelectedItemPosition() == 1;
            boolean police = policePresent.getSelectedItemPosition() == 1;
            boolean complaint = police && criminalComplaint.getSelectedItemPosition() == 1;
            reasonBox.setVisibility(notInformed ? View.VISIBLE : View.GONE);
            injuredBox.setVisibility(injured ? View.VISIBLE : View.GONE);
            complaintBox.setVisibility(police ? View.VISIBLE : View.GONE);
            caseBox.setVisibility(complaint ? View.VISIBLE : View.GONE);
        };
        // One listener for all four spinners reruns the visibility rule whenever any answer
        // changes.
        android.widget.AdapterView.OnItemSelectedListener selected = new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) { toggleConditionals.run(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { toggleConditionals.run(); }
        };
        supervisorInformed.setOnItemSelectedListener(selected);
        personsInjured.setOnItemSelectedListener(selected);
        policePresent.setOnItemSelectedListener(selected);
        criminalComplaint.setOnItemSelectedListener(selected);
        // Run once before showing so the hidden fields start out matching the loaded or default
        // answers.
        toggleConditionals.run();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(editing ? "Vorfallsbericht bearbeiten" : "Vorfallsbericht erstellen")
                .setView(scroll)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton(editing ? "Änderung speichern" : "Bericht speichern", null)
                .create();
        // The checks run in order and stop at the first failure, marking that field or showing a
        // toast; the dialog stays open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String incidentDate = apiIncidentDate(date.getText().toString());
            String incidentTime = apiIncidentTime(time.getText().toString());
            String description = report.getText().toString().trim();
            if (incidentDate.isEmpty()) { date.setError("Bitte ein gültiges Datum auswählen."); return; }
            if (incidentTime.isEmpty()) { time.setError("Bitte eine gültige Uhrzeit auswählen."); return; }
            if (description.isEmpty()) { report.setError("Bitte den Vorfall ausführlich beschreiben."); return; }
            // The complaint spinner is left out here because it is required only when police were
            // present, which is checked below.
            if (supervisorInformed.getSelectedItemPosition() == 0 || personsInjured.getSelectedItemPosition() == 0 || policePresent.getSelectedItemPosition() == 0) {
                UiKit.toast(activity, "Bitte die Ja-/Nein-Fragen vollständig beantworten.");
                return;
            }
            // Because position 0 was rejected above, not informed here means an explicit Nein.
            boolean informed = supervisorInformed.getSelectedItemPosition() == 1;
            boolean injured = personsInjured.getSelectedItemPosition() == 1;
            boolean police = policePresent.getSelectedItemPosition() == 1;
            // A complaint answer counts only when police were present, so a leftover Ja under a
            // hidden question is sent as 0.
            boolean complaint = police && criminalComplaint.getSelectedItemPosition() == 1;
            if (!informed && notInformedReason.getText().toString().trim().isEmpty()) { notInformedReason.setError("Bitte den Grund angeben."); return; }
            if (injured && injuredPersons.getText().toString().trim().isEmpty()) { injuredPersons.setError("Bitte die verletzten Personen angeben."); return; }
            if (police && criminalComplaint.getSelectedItemPosition() == 0) { UiKit.toast(activity, "Bitte angeben, ob eine Strafanzeige aufgenommen wurde."); return; }
            if (complaint && caseNumber.getText().toString().trim().isEmpty()) { caseNumber.setError("Bitte das Aktenzeichen angeben."); return; }
            if (editing && changeReason.getText().toString().trim().isEmpty()) { changeReason.setError("Bitte den Grund der Änderung angeben."); return; }
            if (signature[0].isEmpty()) { UiKit.toast(activity, editing ? "Bitte die Änderung unterschreiben." : "Bitte den Vorfallsbericht unterschreiben."); return; }
            JSONObject payload = new JSONObject();
            if (editing) { put(payload, "id", existing.optInt("id")); put(payload, "incident_id", existing.optInt("id")); }
            put(payload, "shift_id", shiftId);
            put(payload, "incident_date", incidentDate);
            put(payload, "incident_time", incidentTime);
            put(payload, "involved_persons", persons.getText().toString().trim());
            put(payload, "report_text", description);
            put(payload, "supervisor_informed", informed ? 1 : 0);
            // Follow-up texts whose condition does not hold are sent empty, even if something was
            // typed before the field was hidden.
            put(payload, "supervisor_not_informed_reason", informed ? "" : notInformedReason.getText().toString().trim());
            put(payload, "persons_injured", injured ? 1 : 0);
            put(payload, "injured_persons", injured ? injuredPersons.getText().toString().trim() : "");
            put(payload, "police_present", police ? 1 : 0);
            put(payload, "criminal_complaint", complaint ? 1 : 0);
            put(payload, "case_number", complaint ? caseNumber.getText().toString().trim() : "");
            put(payload, "signature_data", signature[0]);
            if (editing) put(payload, "change_reason", changeReason.getText().toString().trim());
            // The endpoint follows the mode, and post() closes the dialog only after the server
            // accepts the report.
            post(editing ? "watchbook/incident-update" : "watchbook/incident-create", payload, dialog);
        }));
        dialog.show();
    }

    /**
     * Adds a company card with logo and name to the incident views. Each value is taken from the
     * company state first and from the user record next; when both name and logo are missing no
     * card is added.
     */
    private void addIncidentCompanyHeader(LinearLayout box) {
        JSONObject company = activity.state().company();
        String name = UiKit.first(company, "legal_name", "name");
        if (name.isEmpty()) name = UiKit.value(activity.state().user(), "company_name");
        String logoUrl = UiKit.value(company, "logo_url");
        if (logoUrl.isEmpty()) logoUrl = UiKit.value(activity.state().user(), "logo_url");
        if (name.isEmpty() && logoUrl.isEmpty()) return;
        SessionStore.Session session = activity.session().load();
        // With no stored session an empty token is passed to the logo view.
        String token = session == null ? "" : session.access;
        LinearLayout card = UiKit.softCard(activity);
        LinearLayout row = UiKit.row(activity);
        if (!logoUrl.isEmpty()) {
            row.addView(CompanyLogoView.create(activity, logoUrl, token),
                    new LinearLayout.LayoutParams(UiKit.dp(activity, 88), UiKit.dp(activity, 58)));
        }
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (!logoUrl.isEmpty()) textParams.leftMargin = UiKit.dp(activity, 10);
        text.addView(UiKit.eyebrow(activity, "FIRMA"));
        text.addView(UiKit.gap(activity, 2));
        // When only a logo is present the name line shows the fixed placeholder text.
        text.addView(UiKit.h3(activity, name.isEmpty() ? "Beispielfirma" : name));
        text.addView(UiKit.gap(activity, 2));
        text.addView(UiKit.muted(activity, "Vorfallsbericht"));
        row.addView(text, textParams);
        card.addView(row);
        box.addView(card);
        box.addView(UiKit.gap(activity, 10));
    }

    /**
     * Focus, cursor and long press are turned off so a tap runs the click listener and opens a
     * picker rather than the keyboard.
     */
    private EditText pickerField(String hint) {
        EditText field = UiKit.input(activity, hint);
        field.setFocusable(false);
        field.setCursorVisible(false);
        field.setLongClickable(false);
        field.setClickable(true);
        return field;
    }

    /**
     * Opens the picker on the field's current date when that parses strictly as dd.MM.yyyy, and on
     * today otherwise.
     */
    private void pickIncidentDate(EditText target) {
        Calendar calendar = Calendar.getInstance();
        String current = target.getText().toString().trim();
        if (!current.isEmpty()) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
                parser.setLenient(false);
                Date parsed = parser.parse(current);
                if (parsed != null) calendar.setTime(parsed);
            } catch (java.text.ParseException ignored) { }
        }
        // Calendar months run from 0, so the picker month is raised by one; month index 2 and day
        // 5 become "05.03." before the year.
        DatePickerDialog dialog = new DatePickerDialog(activity, (picker, year, month, day) ->
                target.setText(String.format(Locale.GERMANY, "%02d.%02d.%04d", day, month + 1, year)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    /**
     * Opens a 24-hour picker on the field's time when it is a valid HH:MM, and on the current time
     * otherwise.
     */
    private void pickIncidentTime(EditText target) {
        Calendar calendar = Calendar.getInstance();
        String current = target.getText().toString().trim();
        if (current.matches("\\d{2}:\\d{2}")) {
            try {
                int hour = Integer.parseInt(current.substring(0, 2));
                int minute = Integer.parseInt(current.substring(3, 5));
                if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                }
            } catch (Exception ignored) { }
        }
        TimePickerDialog dialog = new TimePickerDialog(activity, (picker, hour, minute) ->
                target.setText(String.format(Locale.GERMANY, "%02d:%02d", hour, minute)),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Converts the form's dd.MM.yyyy text to yyyy-MM-dd for the API and returns an empty string
     * for blank or unparseable input. Strict parsing makes a day that does not exist in its month
     * fail instead of rolling into the next month.
     */
    private String apiIncidentDate(String value) {
        String source = value == null ? "" : value.trim();
        if (source.isEmpty()) return "";
        try {
            SimpleDateFormat parser = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
            parser.setLenient(false);
            Date parsed = parser.parse(source);
            if (parsed == null) return "";
            return new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(parsed);
        } catch (java.text.ParseException error) {
            return "";
        }
    }

    /**
     * Accepts only two-digit hours and minutes in range and returns the input unchanged; "9:30"
     * fails the pattern and "24:00" fails the range check, both giving an empty string.
     */
    private String apiIncidentTime(String value) {
        String source = value == null ? "" : value.trim();
        if (!source.matches("\\d{2}:\\d{2}")) return "";
        try {
            int hour = Integer.parseInt(source.substring(0, 2));
            int minute = Integer.parseInt(source.substring(3, 5));
            return hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59 ? source : "";
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Opens a large signature pad in its own dialog. Only "Übernehmen" with a non-empty drawing
     * writes the data URL into result[0] and relabels the button, so cancelling keeps any earlier
     * signature.
     */
    private void captureSignature(String title, String[] result, Button targetButton) {
        SignatureView signature = new SignatureView(activity);
        LinearLayout box = dialogBox();
        box.addView(UiKit.muted(activity, "Bitte mit dem Finger im weißen Feld unterschreiben."));
        box.addView(UiKit.gap(activity, 8));
        box.addView(signature, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 250)));
        box.addView(UiKit.gap(activity, 8));
        Button reset = UiKit.secondary(activity, "Unterschrift zurücksetzen");
        box.addView(reset, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(box)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Übernehmen", null)
                .create();
        reset.setOnClickListener(view -> signature.clear());
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (signature.isEmpty()) { UiKit.toast(activity, "Bitte zuerst unterschreiben."); return; }
            result[0] = signature.dataUrl();
            targetButton.setText("✓ Unterschrift erfasst · zum Neuzeichnen antippen");
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Lists shifts with approval_available and posts an approval request for the chosen one at
     * once, with no further dialog.
     */
    private void approvalChoose() {
        JSONArray shifts = filterShifts(incidentData.optJSONArray("shifts"), "approval_available");
        if (shifts.length() == 0) {
            UiKit.toast(activity, "Kein Einsatz benötigt derzeit eine Freigabe.");
            return;
        }
        String[] labels = shiftLabels(shifts);
        new AlertDialog.Builder(activity).setTitle("Einsatz auswählen").setItems(labels, (dialog, which) -> {
            JSONObject shift = shifts.optJSONObject(which);
            if (shift == null) return;
            JSONObject payload = new JSONObject();
            put(payload, "shift_id", shift.optInt("id"));
            post("watchbook/incident-approval-request", payload, null);
        }).setNegativeButton("Abbrechen", null).show();
    }

    /**
     * Loads the change log for a note or report, using type "shift_note" or "incident_report", and
     * shows each entry's time, editor and reason, with dividers only between entries.
     */
    private void revisionDialog(String type, int id) {
        JSONObject payload = new JSONObject();
        put(payload, "type", type);
        put(payload, "id", id);
        activity.api().get("watchbook/revisions", payload, result -> activity.runOnUiThread(() -> {
            if (!result.ok) {
                UiKit.toast(activity, result.message);
                return;
            }
            JSONArray revisions = result.data.optJSONArray("revisions");
            LinearLayout box = dialogBox();
            if (revisions == null || revisions.length() == 0) {
                box.addView(UiKit.body(activity, "Noch keine nachträglichen Änderungen protokolliert."));
            } else {
                for (int i = 0; i < revisions.length(); i++) {
                    JSONObject revision = revisions.optJSONObject(i);
                    if (revision == null) continue;
                    String created = UiKit.dateTime(UiKit.value(revision, "created_at"));
                    String editor = UiKit.value(revision, "editor_name");
                    box.addView(UiKit.h3(activity, created + (editor.isEmpty() ? "" : " · " + editor)));
                    String reason = UiKit.value(revision, "change_reason");
                    if (!reason.isEmpty()) { box.addView(UiKit.gap(activity, 3)); box.addView(UiKit.body(activity, reason)); }
                    if (i < revisions.length() - 1) {
                        box.addView(UiKit.gap(activity, 9));
                        box.addView(UiKit.divider(activity));
                        box.addView(UiKit.gap(activity, 9));
                    }
                }
            }
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(box);
            new AlertDialog.Builder(activity).setTitle("Änderungsverlauf").setView(scroll).setPositiveButton("Schließen", null).show();
        }));
    }

    /**
     * Shows the stored yes/no answers. The reason line is tied to the three-argument UiKit.bool
     * read of supervisor_informed, and the injured names appear only when persons_injured reads as
     * true.
     */
    private void renderIncidentAnswers(LinearLayout box, JSONObject report) {
        addAnswer(box, "Vorgesetzter informiert", report, "supervisor_informed");
        if (!UiKit.bool(report, "supervisor_informed", true)) UiKit.addField(box, activity, "Grund", UiKit.value(report, "supervisor_not_informed_reason"));
        addAnswer(box, "Personen verletzt", report, "persons_injured");
        if (UiKit.bool(report, "persons_injured")) UiKit.addField(box, activity, "Verletzte Personen", UiKit.value(report, "injured_persons"));
        addAnswer(box, "Polizei vor Ort", report, "police_present");
        addAnswer(box, "Strafanzeige aufgenommen", report, "criminal_complaint");
        UiKit.addField(box, activity, "Aktenzeichen", UiKit.value(report, "case_number"));
    }

    /**
     * Skips the field when the key is absent, so a missing answer is not shown as "Nein".
     */
    private void addAnswer(LinearLayout box, String label, JSONObject object, String key) {
        if (object.has(key)) UiKit.addField(box, activity, label, UiKit.bool(object, key) ? "Ja" : "Nein");
    }

    /**
     * Entry order gives the positions the form relies on: 0 unanswered, 1 Ja, 2 Nein.
     */
    private Spinner yesNo() {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Bitte auswählen", "Ja", "Nein"}));
        return spinner;
    }

    private void setYesNo(Spinner spinner, JSONObject object, String key) {
        // Absent key selects 0, true selects 1, and false selects 2.
        spinner.setSelection(!object.has(key) ? 0 : UiKit.bool(object, key) ? 1 : 2);
    }

    /**
     * Always returns a new array, empty for null input, holding only the object entries whose flag
     * is true.
     */
    private JSONArray filterShifts(JSONArray input, String flag) {
        JSONArray result = new JSONArray();
        if (input == null) return result;
        for (int i = 0; i < input.length(); i++) {
            JSONObject item = input.optJSONObject(i);
            if (item != null && UiKit.bool(item, flag)) result.put(item);
        }
        return result;
    }

    private Spinner shiftSpinner(JSONArray shifts) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, shiftLabels(shifts)));
        return spinner;
    }

    /**
     * One label per array slot, so label indices match shift indices; non-object slots get a
     * placeholder label instead of being dropped, which keeps that match.
     */
    private String[] shiftLabels(JSONArray shifts) {
        String[] labels = new String[shifts.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject shift = shifts.optJSONObject(i);
            if (shift == null) {
                labels[i] = "Einsatz";
                continue;
            }
            String category = UiKit.value(shift, "category_name");
            // Example: category "Nord" with a start time gives "Nord · " plus the formatted time;
            // a missing category shows "Objekt".
            labels[i] = (category.isEmpty() ? "Objekt" : category) + " · " + UiKit.dateTime(UiKit.value(shift, "starts_at"));
        }
        return labels;
    }

    private LinearLayout inputGroup(EditText input) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.addView(input);
        group.addView(UiKit.gap(activity, 8));
        return group;
    }

    private LinearLayout spinnerGroup(String label, Spinner spinner) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.addView(UiKit.muted(activity, label));
        group.addView(UiKit.gap(activity, 3));
        group.addView(spinner);
        group.addView(UiKit.gap(activity, 8));
        return group;
    }

    private void addInput(LinearLayout box, EditText input) {
        box.addView(input);
        box.addView(UiKit.gap(activity, 8));
    }

    private void addLabeledSpinner(LinearLayout box, String label, Spinner spinner) {
        box.addView(UiKit.muted(activity, label));
        box.addView(UiKit.gap(activity, 3));
        box.addView(spinner);
        box.addView(UiKit.gap(activity, 8));
    }

    /**
     * Shared submit path. The positive button is disabled while the request runs and enabled again
     * when it returns. On failure the server message is shown and any dialog stays open; on
     * success the dialog closes and the router refreshes, which reloads the data. Confirm-based
     * deletions pass null because they have no dialog button.
     */
    private void post(String path, JSONObject payload, AlertDialog dialog) {
        if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        activity.api().post(path, payload, result -> activity.runOnUiThread(() -> {
            if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            if (!result.ok) {
                UiKit.toast(activity, result.message);
                return;
            }
            if (dialog != null) dialog.dismiss();
            UiKit.toast(activity, "Wachbuch aktualisiert.");
            activity.router().refresh();
        }));
    }

    /**
     * Joins first and last name and trims, so one missing part leaves no stray space; with both
     * missing it falls back to author_name.
     */
    private static String author(JSONObject object) {
        String name = (UiKit.value(object, "first_name") + " " + UiKit.value(object, "last_name")).trim();
        return name.isEmpty() ? UiKit.value(object, "author_name") : name;
    }

    private static String fileSize(long bytes) {
        // Below 1 MiB the size shows in whole KB, at least 1, so 500 bytes shows as "1 KB". From 1
        // MiB it shows one decimal with a German comma, so 1572864 bytes give "1,5 MB".
        if (bytes < 1024L * 1024L) return Math.max(1L, bytes / 1024L) + " KB";
        return String.format(Locale.GERMANY, "%.1f MB", bytes / 1048576.0);
    }

    /**
     * Vertical container with 20 dp side padding, so content set with setView does not touch the
     * dialog edges.
     */
    private LinearLayout dialogBox() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiKit.dp(activity, 20), 0, UiKit.dp(activity, 20), 0);
        return box;
    }
}
