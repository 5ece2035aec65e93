/*
 * Shows availability entries (available, preferred, unavailable) for a Berlin-time date range and
 * lets the user create, edit, withdraw and view the history of entries through server endpoints.
 * build creates the widgets and restores the range and person filter from shared activity state.
 * load fetches availability/options, fills the person spinner, then fetches availability/list and
 * hands the entries to render. edit and withdraw build forms for saveDialog, which fetches the
 * options again and checks write permission before posting. A generation counter plus current()
 * makes late callbacks drop their results after a reload, a detach or a change of login.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.AvailabilityPolicy;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.SessionStore;
import de.tornera.mobile.v4.UiKit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AvailabilityScreen extends BaseScreen {
    /**
     * Order matters: kind spinner positions map to these indices, edit uses them to preselect the
     * stored kind, and the payload sends KINDS[selected position].
     */
    private static final String[] KINDS = {"available", "preferred", "unavailable"};
    /**
     * Last successful availability/options response; edit reads can_manage and people from it, and
     * failure resets it to an empty object.
     */
    private JSONObject options = new JSONObject();
    private EditText from;
    private EditText through;
    private LinearLayout peopleField;
    private Spinner people;
    private Button create;
    /**
     * True while the people adapter or selection is set by code, so the selection listener ignores
     * those events instead of starting a load.
     */
    private boolean populating;
    /**
     * Raised by load and on detach; async callbacks capture a value and drop their result once it
     * no longer matches.
     */
    private int generation;
    /**
     * Identity snapshot taken in build; current() compares the bootstrap object with == and the
     * user id and company by value to notice a different login.
     */
    private JSONObject owner;
    private long ownerId;
    private String ownerCompany = "";
    /**
     * Parallel to the people spinner labels; index 0 is always 0L, meaning all employees.
     */
    private final List<Long> peopleIds = new ArrayList<>();
    private LinearLayout rows;
    /**
     * Open dialogs, so detaching the page can dismiss them; track removes each one again when it
     * is dismissed.
     */
    private final Set<Dialog> dialogs = new HashSet<>();

    @Override
    public String key() { return "availability"; }

    @Override
    public View build(final AppActivity activity) {
        page(activity, "Verfügbarkeiten und Wünsche", "Planungshinweise ändern weder Urlaub noch Arbeitszeiten und sperren keine Zuweisung. Uhrzeiten beziehen sich auf Berlin.");
        // These snapshots must be taken before the permission check, because current() and actor()
        // compare against them later.
        owner = this.activity.state().bootstrap;
        ownerId = this.activity.state().user().optLong("id");
        SessionStore.Session session = this.activity.session().load();
        ownerCompany = session == null ? "" : session.company;
        // Without permission or a stored session, only the error is shown and no request is ever
        // started.
        if (!this.activity.state().can("availability") || session == null) {
            page.addView(UiKit.error(this.activity, "Für Verfügbarkeiten ist eine aktive Anmeldung mit Berechtigung erforderlich."));
            return page;
        }
        // A different company or user than the one that stored the range clears the range and
        // person filter, so a previous login's choices are not reused.
        if (!ownerCompany.equals(this.activity.state().availabilityCompany) || ownerId != this.activity.state().availabilityActorId) {
            this.activity.state().availabilityFrom = "";
            this.activity.state().availabilityThrough = "";
            this.activity.state().selectedAvailabilityUserId = 0;
            this.activity.state().availabilityCompany = ownerCompany;
            this.activity.state().availabilityActorId = ownerId;
        }
        // Default range is the current Berlin month: day 1 through getActualMaximum, so a 30-day
        // month yields days 01 to 30 and February in a leap year ends on 29.
        Calendar berlin = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMANY);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        formatter.setTimeZone(berlin.getTimeZone());
        if (this.activity.state().availabilityFrom.isEmpty()) { berlin.set(Calendar.DAY_OF_MONTH, 1); this.activity.state().availabilityFrom = formatter.format(berlin.getTime()); }
        if (this.activity.state().availabilityThrough.isEmpty()) { berlin.set(Calendar.DAY_OF_MONTH, berlin.getActualMaximum(Calendar.DAY_OF_MONTH)); this.activity.state().availabilityThrough = formatter.format(berlin.getTime()); }
        // The main range pickers pass no change callback; the range only takes effect when
        // Anzeigen is pressed.
        from = date(page, "Von", this.activity.state().availabilityFrom, null);
        through = date(page, "Bis", this.activity.state().availabilityThrough, null);
        peopleField = new LinearLayout(this.activity); peopleField.setOrientation(LinearLayout.VERTICAL);
        people = spinner(Collections.singletonList("Alle Mitarbeiter"), "Mitarbeiter"); field(peopleField, "Mitarbeiter", people);
        // Stays hidden until an options response reports can_manage.
        peopleField.setVisibility(View.GONE); page.addView(peopleField);
        // Copies the field text into shared state first, because load reads the range from state,
        // not from the fields.
        addButton(page, "Anzeigen", () -> { this.activity.state().availabilityFrom = from.getText().toString(); this.activity.state().availabilityThrough = through.getText().toString(); load(); });
        // Disabled until a list has rendered; the editor opens only after fresh options arrive.
        create = addButton(page, "Neue Angabe", () -> withOptions(() -> edit(null))); create.setEnabled(false);
        rows = new LinearLayout(this.activity); rows.setOrientation(LinearLayout.VERTICAL); page.addView(rows);
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            // Invalidates pending callbacks, closes dialogs (iterating a copy because each dismiss
            // removes itself from the set) and empties the person list without triggering the
            // listener.
            public void onViewDetachedFromWindow(View view) {
                generation++;
                for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
                rows.removeAllViews(); peopleIds.clear(); populating = true;
                people.setAdapter(new ArrayAdapter<>(AvailabilityScreen.this.activity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>())); populating = false;
            }
        });
        people.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips programmatic changes, positions outside peopleIds, and stale events whose
                // position no longer matches the spinner's current selection.
                if (populating || position < 0 || position >= peopleIds.size() || people.getSelectedItemPosition() != position) return;
                // Selecting the already active person does nothing, so rebuilding the adapter
                // cannot cause a second load.
                long selected = peopleIds.get(position); if (selected == AvailabilityScreen.this.activity.state().selectedAvailabilityUserId) return;
                AvailabilityScreen.this.activity.state().selectedAvailabilityUserId = selected; load();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Posted rather than called directly because current() requires page.isAttachedToWindow(),
        // which is false while build is still running.
        page.post(this::load);
        return page;
    }

    /**
     * True only while the activity is alive, the same session, bootstrap object, user and
     * permission are in place, the router is on this screen and the page is attached.
     */
    private boolean current() {
        SessionStore.Session session = activity.session().load();
        return !activity.isFinishing() && !activity.isDestroyed() && session != null && ownerCompany.equals(session.company)
            && activity.state().bootstrap == owner && activity.state().user().optLong("id") == ownerId
            && activity.state().can("availability") && "availability".equals(activity.router().current()) && page.isAttachedToWindow();
    }
    private boolean current(int requestGeneration) { return current() && requestGeneration == generation; }
    /**
     * Shows the message in place of the list and returns to the locked state: no options, create
     * disabled, person filter hidden and emptied.
     */
    private void failure(String message) {
        rows.removeAllViews(); rows.addView(UiKit.error(activity, message)); options = new JSONObject(); create.setEnabled(false);
        peopleField.setVisibility(View.GONE); peopleIds.clear(); populating = true;
        people.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>())); populating = false;
    }
    /**
     * Requires the server's actor_user_id and the stored session company to match the snapshot
     * according to AvailabilityPolicy.sameActor; a null response counts as a mismatch.
     */
    private boolean actor(JSONObject data) {
        SessionStore.Session session = activity.session().load();
        return data != null && session != null && AvailabilityPolicy.sameActor(ownerId, data.optLong("actor_user_id"), ownerCompany, session.company);
    }

    private void load() {
        if (!current()) return;
        // Pre-increment so that callbacks of any earlier load, withOptions or history call stop
        // matching.
        final int requestGeneration = ++generation;
        rows.removeAllViews(); rows.addView(UiKit.progress(activity, "Verfügbarkeiten werden geladen …")); create.setEnabled(false);
        activity.api().get("availability/options", result -> activity.runOnUiThread(() -> {
            if (!current(requestGeneration)) return;
            if (!result.ok) { failure(result.message); return; }
            if (!actor(result.data)) { failure("Die Anmeldung oder die Serverversion wurde geändert. Bitte neu laden."); return; }
            // Rebuilds peopleIds and labels in step, starting with the 0L "all" entry.
            options = result.data; List<String> labels = new ArrayList<>(); peopleIds.clear(); peopleIds.add(0L); labels.add("Alle Mitarbeiter");
            boolean manage = UiKit.bool(options, "can_manage", false); JSONArray list = options.optJSONArray("people");
            // The person list from the server is only used when can_manage is true; otherwise only
            // "Alle Mitarbeiter" remains.
            if (manage && list != null) for (int i = 0; i < list.length(); i++) {
                JSONObject person = list.optJSONObject(i); if (person == null) continue; peopleIds.add(person.optLong("id")); labels.add(person.optString("label"));
            }
            // A stored selection no longer offered, or any selection without manage rights, falls
            // back to 0 (all).
            if (!manage || !peopleIds.contains(activity.state().selectedAvailabilityUserId)) activity.state().selectedAvailabilityUserId = 0;
            populating = true; people.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
            // indexOf gives -1 for a missing id, which Math.max turns into position 0; populating
            // is still true here so the listener ignores this setSelection.
            people.setSelection(Math.max(0, peopleIds.indexOf(activity.state().selectedAvailabilityUserId))); peopleField.setVisibility(manage ? View.VISIBLE : View.GONE); populating = false;
            JSONObject arguments = jsonWith("from_on", activity.state().availabilityFrom); put(arguments, "through_on", activity.state().availabilityThrough);
            // user_id is only sent for a specific person; 0 means all and is left out.
            if (manage && activity.state().selectedAvailabilityUserId > 0) put(arguments, "user_id", activity.state().selectedAvailabilityUserId);
            activity.api().get("availability/list", arguments, loaded -> activity.runOnUiThread(() -> {
                // The list callback reuses the generation of the options request, so a newer load
                // discards both steps.
                if (!current(requestGeneration)) return; if (!loaded.ok) { failure(loaded.message); return; }
                // A response without an entries array renders as an empty list.
                JSONArray entries = loaded.data.optJSONArray("entries"); render(entries == null ? new JSONArray() : entries);
            }));
        }));
    }

    private void render(JSONArray entries) {
        // The create button is enabled only here, after a successful list load.
        rows.removeAllViews(); create.setEnabled(true); rows.addView(UiKit.muted(activity, entries.length() + " Angaben · informative Planungshinweise"));
        if (entries.length() == 0) rows.addView(UiKit.body(activity, "Keine Angaben für diesen Zeitraum. Daraus folgt keine Einschränkung."));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i); if (entry == null) continue;
            LinearLayout card = UiKit.card(activity); card.addView(UiKit.h3(activity, AvailabilityPolicy.label(entry.optString("kind")) + " · " + entry.optString("user_label")));
            card.addView(UiKit.body(activity, AvailabilityPolicy.display(entry.optString("starts_at")) + " bis " + AvailabilityPolicy.display(entry.optString("ends_at"))));
            if (!entry.optString("note").isEmpty()) card.addView(UiKit.body(activity, entry.optString("note")));
            // Each card's handlers capture their own entry; Bearbeiten fetches fresh options
            // before opening the editor.
            addButton(card, "Bearbeiten", () -> withOptions(() -> edit(entry))); addButton(card, "Verlauf", () -> history(entry.optLong("id"))); addButton(card, "Zurückziehen", () -> withdraw(entry));
            rows.addView(card); rows.addView(UiKit.gap(activity, 10));
        }
    }

    /**
     * Reads generation without raising it, so it does not cancel a running load, but any later
     * load or detach discards this result.
     */
    private void withOptions(Runnable ready) {
        int requestGeneration = generation;
        activity.api().get("availability/options", result -> activity.runOnUiThread(() -> { if (!current(requestGeneration)) return; if (!result.ok) failure(result.message); else if (!actor(result.data)) failure("Die Anmeldung wurde geändert. Bitte neu laden."); else { options = result.data; ready.run(); } }));
    }
    private Button addButton(LinearLayout parent, String text, Runnable action) {
        Button button = UiKit.secondary(activity, text); button.setContentDescription(text); button.setMinHeight(UiKit.dp(activity, 48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = UiKit.dp(activity, 8); parent.addView(button, params);
        // Clicks are ignored whenever current() fails, so no action runs on a stale or detached
        // screen.
        button.setOnClickListener(view -> { if (current()) action.run(); }); return button;
    }
    /**
     * Gives the child an id if it lacks one, because setLabelFor needs an id to link the label for
     * accessibility.
     */
    private void field(LinearLayout parent, String label, View child) { if (child.getId() == View.NO_ID) child.setId(View.generateViewId()); TextView title = UiKit.muted(activity, label); title.setLabelFor(child.getId()); parent.addView(title); child.setContentDescription(label); parent.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); parent.addView(UiKit.gap(activity, 8)); }
    private LinearLayout form() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(UiKit.dp(activity, 20), 0, UiKit.dp(activity, 20), UiKit.dp(activity, 16)); return layout; }
    /**
     * The dismiss listener keeps the set limited to open dialogs.
     */
    private <T extends Dialog> T track(T dialog) { dialogs.add(dialog); dialog.setOnDismissListener(closed -> dialogs.remove(dialog)); return dialog; }

    private Spinner spinner(List<String> labels, String description) { Spinner spinner = new Spinner(activity); spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels)); spinner.setContentDescription(description); return spinner; }
    /**
     * The LengthFilter caps typed and set text, for example 10 characters for a yyyy-MM-dd date.
     */
    private EditText input(String hint, String value, int length, boolean multiline) { EditText input = multiline ? UiKit.multi(activity, hint, 4) : UiKit.input(activity, hint); input.setText(value); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)}); input.setContentDescription(hint); return input; }
    private EditText date(LinearLayout parent, String label, String value, Runnable changed) {
        // Not focusable, so the value is changed only through the picker.
        EditText view = input(label, value, 10, false); view.setFocusable(false);
        view.setOnClickListener(ignored -> {
            Calendar berlin = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMANY); String[] parts = view.getText().toString().split("-");
            // Text like "yyyy-03-15" sets month index 2 because Calendar months start at 0; text
            // that does not parse leaves today's Berlin date.
            if (parts.length == 3) try { berlin.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])); } catch (NumberFormatException ignore) {}
            // The picker also reports months from 0, so month + 1 is written back, zero-padded to
            // yyyy-MM-dd.
            track(new DatePickerDialog(activity, (picker, year, month, day) -> { view.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)); if (changed != null) changed.run(); }, berlin.get(Calendar.YEAR), berlin.get(Calendar.MONTH), berlin.get(Calendar.DAY_OF_MONTH))).show();
        });
        field(parent, label, view); return view;
    }
    private EditText time(LinearLayout parent, String label, String value, Runnable changed) {
        // Same pattern as date: focus off, a 24-hour picker that starts at 08:00 when the text is
        // not a parseable HH:mm.
        EditText view = input(label, value, 5, false); view.setFocusable(false);
        view.setOnClickListener(ignored -> {
            String[] parts = view.getText().toString().split(":"); int hour = 8; int minute = 0;
            if (parts.length == 2) try { hour = Integer.parseInt(parts[0]); minute = Integer.parseInt(parts[1]); } catch (NumberFormatException ignore) {}
            track(new TimePickerDialog(activity, (picker, h, m) -> { view.setText(String.format(Locale.ROOT, "%02d:%02d", h, m)); if (changed != null) changed.run(); }, hour, minute, true)).show();
        }); field(parent, label, view); return view;
    }

    /**
     * Builds the request parameters when the button is pressed; a thrown exception's message is
     * shown in the dialog instead of sending.
     */
    private interface Payload { JSONObject build() throws Exception; }
    /**
     * Captures generation when opened, so a reload or detach turns the next click, or any pending
     * response, into a dismiss.
     */
    private void saveDialog(String title, LinearLayout body, String action, String path, Payload payload) {
        int requestGeneration = generation; TextView error = UiKit.body(activity, ""); error.setTextColor(UiKit.RED); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(error);
        ScrollView scroll = new ScrollView(activity); scroll.addView(body);
        // The positive listener is null here and replaced in the show listener, so a click no
        // longer closes the dialog automatically and validation errors can stay visible.
        final AlertDialog dialog = track(new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("Schließen", null).setPositiveButton(action, null).create());
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!current(requestGeneration)) { dialog.dismiss(); return; } JSONObject parameters; try { parameters = payload.build(); } catch (Exception failure) { error.setText(failure.getMessage()); return; }
            // The button stays disabled while a request runs, preventing double submits, and is
            // re-enabled only on errors that keep the dialog open.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE); button.setEnabled(false); error.setText("");
            activity.api().get("availability/options", result -> activity.runOnUiThread(() -> {
                // The options are fetched again right before writing, so a change of login or
                // rights since opening is caught.
                if (!current(requestGeneration) || !dialog.isShowing()) { dialog.dismiss(); return; }
                // 401 and 403 close the dialog and lock the screen; other errors stay in the
                // dialog so the user can retry.
                if (!result.ok) { if (result.status == 401 || result.status == 403) { dialog.dismiss(); failure(result.message); } else { error.setText(result.message); button.setEnabled(true); } return; }
                if (!actor(result.data)) { dialog.dismiss(); failure("Die Anmeldung wurde geändert. Bitte neu laden."); return; }
                // Checks the target user from the parameters, defaulting to ownerId, against the
                // fresh can_manage value; if refused, the list reloads with the new rights.
                long target = parameters.optLong("user_id", ownerId); if (!AvailabilityPolicy.mayWrite(UiKit.bool(result.data, "can_manage", false), ownerId, target)) { dialog.dismiss(); load(); UiKit.toast(activity, "Die Verwaltungsberechtigung wurde geändert."); return; }
                // After saving, a stale screen just closes the dialog, a dialog closed meanwhile
                // is left alone, and success reloads the list.
                activity.api().postAvailability(path, parameters, saved -> activity.runOnUiThread(() -> { if (!current(requestGeneration)) dialog.dismiss(); else if (!dialog.isShowing()) return; else if (saved.ok) { dialog.dismiss(); load(); } else if (saved.status == 401 || saved.status == 403) { dialog.dismiss(); failure(saved.message); } else { error.setText(saved.message); button.setEnabled(true); } }));
            }));
        })); dialog.show();
    }

    /**
     * entry null means a new entry; otherwise the form is prefilled from the entry and posts an
     * update.
     */
    private void edit(JSONObject entry) {
        // An entry the current rights do not allow writing is not opened; the list reloads
        // instead.
        if (entry != null && !AvailabilityPolicy.mayWrite(UiKit.bool(options, "can_manage", false), ownerId, entry.optLong("user_id"))) { load(); return; }
        LinearLayout body = form(); if (entry != null) body.addView(UiKit.h3(activity, entry.optString("user_label")));
        List<String> kindLabels = new ArrayList<>(); for (String kind : KINDS) kindLabels.add(AvailabilityPolicy.label(kind));
        // An unknown stored kind leaves position 0, which is "available".
        Spinner kind = spinner(kindLabels, "Art"); int selected = 0; if (entry != null) for (int i = 0; i < KINDS.length; i++) if (KINDS[i].equals(entry.optString("kind"))) selected = i;
        kind.setSelection(selected); field(body, "Art", kind);
        List<Long> targetIds = new ArrayList<>(); List<String> targetLabels = new ArrayList<>(); JSONArray targets = options.optJSONArray("people");
        if (targets != null) for (int i = 0; i < targets.length(); i++) { JSONObject target = targets.optJSONObject(i); if (target == null) continue; targetIds.add(target.optLong("id")); targetLabels.add(target.optString("label")); }
        // Preselects the user's own id among the targets, or the first target if it is absent.
        Spinner target = spinner(targetLabels, "Für Mitarbeiter"); if (!targetIds.isEmpty()) target.setSelection(Math.max(0, targetIds.indexOf(ownerId)));
        boolean manage = UiKit.bool(options, "can_manage", false);
        // The target spinner is only shown for new entries by managers; an edit always keeps the
        // entry's user_id.
        if (entry == null && manage) field(body, "Für Mitarbeiter", target);
        String storedStart = entry == null ? "" : entry.optString("starts_at"); String storedEnd = entry == null ? "" : entry.optString("ends_at");
        // Position 0 sends no offset; 1 and 2 send an explicit offset, which the hint reserves for
        // the repeated autumn hour.
        Spinner startZone = spinner(Arrays.asList("Automatisch", "Sommerzeit (+02:00)", "Winterzeit (+01:00)"), "Beginn · Zeit");
        Spinner endZone = spinner(Arrays.asList("Automatisch", "Sommerzeit (+02:00)", "Winterzeit (+01:00)"), "Ende · Zeit");
        // A stored value ending in an offset preselects it, for example "...+01:00" selects
        // Winterzeit.
        if (storedStart.endsWith("+02:00")) startZone.setSelection(1); else if (storedStart.endsWith("+01:00")) startZone.setSelection(2);
        if (storedEnd.endsWith("+02:00")) endZone.setSelection(1); else if (storedEnd.endsWith("+01:00")) endZone.setSelection(2);
        // Every date or time change resets its zone to automatic, so an explicit offset only
        // survives while date and time stay unchanged.
        EditText startDate = date(body, "Beginn · Datum in Berlin", storedStart.length() >= 10 ? storedStart.substring(0, 10) : activity.state().availabilityFrom, () -> startZone.setSelection(0));
        // substring(11, 16) takes HH:mm from a value shaped like yyyy-MM-ddTHH:mm..., for example
        // "09:30"; shorter values fall back to 08:00, and to 16:00 for the end.
        EditText startTime = time(body, "Beginn · Uhrzeit", storedStart.length() >= 16 ? storedStart.substring(11, 16) : "08:00", () -> startZone.setSelection(0));
        // A new entry's end date also defaults to the start of the chosen range, not to its end.
        EditText endDate = date(body, "Ende · Datum in Berlin", storedEnd.length() >= 10 ? storedEnd.substring(0, 10) : activity.state().availabilityFrom, () -> endZone.setSelection(0));
        EditText endTime = time(body, "Ende · Uhrzeit", storedEnd.length() >= 16 ? storedEnd.substring(11, 16) : "16:00", () -> endZone.setSelection(0));
        field(body, "Beginn · Zeit", startZone); field(body, "Ende · Zeit", endZone); body.addView(UiKit.muted(activity, "Nur für die wiederholte Herbststunde Sommer- oder Winterzeit wählen."));
        EditText note = input("Vermerk", entry == null ? "" : entry.optString("note"), 500, true); field(body, "Vermerk", note);
        // Created once per dialog, so repeated presses of the same new-entry dialog send the same
        // 32-character key.
        String requestKey = UUID.randomUUID().toString().replace("-", "");
        // New entries send request_key, updates send id and revision; for managers creating an
        // entry, the selected target replaces ownerId, and an empty target list fails with
        // "Mitarbeiter auswählen."
        saveDialog(entry == null ? "Neue Angabe" : "Angabe bearbeiten", body, entry == null ? "Angabe speichern" : "Änderung speichern", entry == null ? "availability/create" : "availability/update", () -> { JSONObject parameters = jsonWith("kind", KINDS[kind.getSelectedItemPosition()]); put(parameters, "starts_local", AvailabilityPolicy.localValue(startDate.getText().toString(), startTime.getText().toString())); put(parameters, "ends_local", AvailabilityPolicy.localValue(endDate.getText().toString(), endTime.getText().toString())); put(parameters, "starts_offset", offset(startZone)); put(parameters, "ends_offset", offset(endZone)); put(parameters, "note", note.getText().toString()); long targetUser = entry == null ? ownerId : entry.optLong("user_id"); if (entry == null && manage) { if (target.getSelectedItemPosition() < 0 || targetIds.isEmpty()) throw new IllegalArgumentException("Mitarbeiter auswählen."); targetUser = targetIds.get(target.getSelectedItemPosition()); } put(parameters, "user_id", targetUser); if (entry == null) put(parameters, "request_key", requestKey); else { put(parameters, "id", entry.optLong("id")); put(parameters, "revision", entry.optLong("revision")); } return parameters; });
    }
    /**
     * Mirrors the zone spinner order: 1 is +02:00, 2 is +01:00, anything else gives an empty
     * string.
     */
    private static String offset(Spinner spinner) { return spinner.getSelectedItemPosition() == 1 ? "+02:00" : spinner.getSelectedItemPosition() == 2 ? "+01:00" : ""; }

    /**
     * Sends the entry's id, revision and user_id; saveDialog checks the write permission for that
     * user_id against fresh options.
     */
    private void withdraw(JSONObject entry) {
        LinearLayout body = form(); body.addView(UiKit.h3(activity, entry.optString("user_label"))); body.addView(UiKit.body(activity, "Diese Angabe wird nicht mehr als aktueller Planungshinweis verwendet. Die Historie bleibt erhalten."));
        saveDialog("Angabe zurückziehen", body, "Angabe zurückziehen", "availability/withdraw", () -> { JSONObject parameters = jsonWith("id", entry.optLong("id")); put(parameters, "revision", entry.optLong("revision")); put(parameters, "user_id", entry.optLong("user_id")); return parameters; });
    }
    /**
     * Uses the current generation without raising it, so an open list is not invalidated but a
     * reload in the meantime drops the response.
     */
    private void history(long id) {
        int requestGeneration = generation;
        activity.api().get("availability/history", jsonWith("id", id), result -> activity.runOnUiThread(() -> {
            if (!current(requestGeneration)) return; if (!result.ok) { failure(result.message); return; }
            LinearLayout body = form(); JSONArray events = result.data.optJSONArray("events"); if (events == null || events.length() == 0) body.addView(UiKit.body(activity, "Noch keine Änderungen vorhanden."));
            // after_json is parsed into a snapshot, and unparseable text yields an empty snapshot;
            // event kinds other than withdrawn and created are shown as "Geändert".
            if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject event = events.optJSONObject(i); if (event == null) continue; JSONObject snapshot; try { snapshot = new JSONObject(event.optString("after_json")); } catch (Exception ignore) { snapshot = new JSONObject(); } body.addView(UiKit.h3(activity, "Revision " + event.optLong("revision") + " · " + ("withdrawn".equals(event.optString("event_kind")) ? "Zurückgezogen" : "created".equals(event.optString("event_kind")) ? "Erstellt" : "Geändert"))); body.addView(UiKit.muted(activity, event.optString("created_at"))); body.addView(UiKit.body(activity, AvailabilityPolicy.label(snapshot.optString("kind")) + " · " + AvailabilityPolicy.display(snapshot.optString("starts_at")) + " bis " + AvailabilityPolicy.display(snapshot.optString("ends_at")))); body.addView(UiKit.body(activity, snapshot.optString("note"))); body.addView(UiKit.gap(activity, 12)); }
            ScrollView scroll = new ScrollView(activity); scroll.addView(body);
            track(new AlertDialog.Builder(activity).setTitle("Änderungsverlauf").setView(scroll).setNegativeButton("Schließen", null).create()).show();
        }));
    }
}
