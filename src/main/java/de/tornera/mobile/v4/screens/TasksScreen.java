/*
 * Shows tasks as cards under a status filter, and lets the user create, edit and change the status
 * of tasks, view their change history and start onboarding or offboarding checklists, all through
 * asynchronous API calls. build lays out the controls and calls load, which fetches the list and
 * then the options before render draws the cards. A requested task that the filtered list lacks is
 * fetched on its own and shown first. Each callback goes back to the UI thread and checks
 * current(), and the load chain also checks its generation mark, so replies that arrive after
 * navigation, detach or a newer reload change nothing. The edit, status and lifecycle forms share
 * saveDialog, and every dialog is tracked so that detaching the page can dismiss them all.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Rect;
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
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.TaskClientPolicy;
import de.tornera.mobile.v4.UiKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TasksScreen extends BaseScreen {
    /**
     * The spinner built from this array keeps the same order, so onItemSelected indexes it
     * directly. Each value is sent as the "status" parameter of tasks/list.
     */
    private static final String[] FILTERS = {
            "active", "all", "open", "in_progress", "done", "cancelled",
    };

    /**
     * Holds the last good tasks/options reply, which is read for can_personnel, can_manage,
     * assignees and subjects. failure resets it to empty, so those flags read as false until the
     * next fetch succeeds.
     */
    private JSONObject options = new JSONObject();
    /**
     * Holds the bootstrap object seen at build time. current() compares it by reference, so this
     * screen stops reacting once that object is replaced.
     */
    private JSONObject owner;
    private Button create;
    private Button lifecycle;
    private LinearLayout rows;
    // Incremented on every reload and on detach so stale callbacks are ignored.
    private int generation;
    /**
     * Holds the id of the task to highlight and scroll to, with 0 meaning none. It is cleared when
     * the filter changes or the detail lookup fails.
     */
    private long requested;
    /**
     * Holds the number of entries in the last server list, counted before a requested task is put
     * in front.
     */
    private int served;
    /**
     * Holds the dialogs that are still open. track adds each one and its dismiss listener removes
     * it.
     */
    private final Set<Dialog> dialogs = new HashSet<>();

    @Override
    public String key() {
        return "tasks";
    }

    @Override
    public View build(AppActivity activity) {
        // This call comes first because the lines below read this.activity and page.
        page(activity, "Aufgaben und Fristen",
                "Erinnerungen sind Hinweise und sperren keinen Arbeitsschritt.");
        owner = this.activity.state().bootstrap;
        requested = this.activity.state().selectedTaskId;
        // The listener is registered before the permission check, so the error-only page also
        // bumps generation when it is detached.
        page.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        generation++;
                        // The loop iterates over a copy because each dismiss runs the listener
                        // from track, which removes the dialog from the set during the loop.
                        for (Dialog dialog : new ArrayList<>(dialogs)) {
                            dialog.dismiss();
                        }
                    }
                });
        // Without permission the page shows only the error. No controls are built and load never
        // runs.
        if (!this.activity.state().can("tasks")) {
            page.addView(UiKit.error(this.activity,
                    "Für Aufgaben fehlt die Berechtigung."));
            return page;
        }
        // The spinner starts on the stored filter, or on position 0 ("active") if that value is
        // not in FILTERS.
        Spinner filter = choices(Arrays.asList(FILTERS),
                "Aufgaben anzeigen", this.activity.state().tasksFilter, true);
        field(page, "Aufgaben anzeigen", filter);
        addButton(page, "Aktualisieren", this::load);
        // Both buttons fetch the options again before opening their dialog, so the assignee and
        // subject lists and the permission flags come from a fresh reply.
        create = addButton(page, "Neue Aufgabe",
                () -> withOptions(() -> edit(null)));
        lifecycle = addButton(page, "Eintritt / Austritt",
                () -> withOptions(this::lifecycle));
        // The button stays hidden until render finds can_personnel in the options.
        lifecycle.setVisibility(View.GONE);
        rows = new LinearLayout(this.activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        page.addView(rows);
        load();
        // The listener is attached after the first load. The equality check below turns a
        // selection callback for the unchanged filter into a no-op, so no duplicate load starts.
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int index,
                    long id) {
                String value = FILTERS[index];
                if (value.equals(TasksScreen.this.activity.state().tasksFilter)) {
                    return;
                }
                TasksScreen.this.activity.state().tasksFilter = value;
                // A new filter drops the requested task both here and in the shared state, so it
                // is not fetched again.
                requested = 0;
                TasksScreen.this.activity.state().selectedTaskId = 0;
                load();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return page;
    }

    /**
     * Every async callback and button click passes through this check. It holds only while the
     * activity is alive, the bootstrap is unchanged, the permission is still granted, the router
     * is on "tasks" and the page is attached.
     */
    private boolean current() {
        return !activity.isFinishing() && !activity.isDestroyed()
                && activity.state().bootstrap == owner
                && activity.state().can("tasks")
                && "tasks".equals(activity.router().current())
                && page.isAttachedToWindow();
    }

    /**
     * Only the load chain uses the mark. withOptions, the save flow and history use plain
     * current(), so a reload does not cancel them.
     */
    private boolean current(int mark) {
        return current() && generation == mark;
    }

    /**
     * Replaces the list with the error, clears the options, disables creation and hides the
     * lifecycle button. "Aktualisieren" is left as the way to retry.
     */
    private void failure(String message) {
        rows.removeAllViews();
        rows.addView(UiKit.error(activity, message));
        options = new JSONObject();
        create.setEnabled(false);
        lifecycle.setVisibility(View.GONE);
    }

    private void load() {
        // Each step of this chain compares against the captured mark. For example, if load A takes
        // mark 3 and a refresh starts load B with mark 4, A's late list reply sees generation 4
        // and returns without rendering.
        int mark = ++generation;
        rows.removeAllViews();
        rows.addView(UiKit.progress(activity, "Aufgaben werden geladen …"));
        // Creation stays disabled while the list and options are in flight, and render enables it
        // again.
        create.setEnabled(false);
        lifecycle.setVisibility(View.GONE);
        activity.api().get("tasks/list",
                jsonWith("status", activity.state().tasksFilter), listResult -> {
                    activity.runOnUiThread(() -> {
                        if (!current(mark)) {
                            return;
                        }
                        if (!listResult.ok) {
                            failure(listResult.message);
                            return;
                        }
                        // The options are fetched only after the list succeeds. Both replies must
                        // be ok before anything renders.
                        activity.api().get("tasks/options", optionsResult -> activity.runOnUiThread(() -> {
                            if (!current(mark)) {
                                return;
                            }
                            if (!optionsResult.ok) {
                                failure(optionsResult.message);
                                return;
                            }
                            options = optionsResult.data;
                            // A reply without a "tasks" array is treated as an empty list.
                            JSONArray list = listResult.data.optJSONArray("tasks");
                            if (list == null) {
                                list = new JSONArray();
                            }
                            served = list.length();
                            boolean present = false;
                            // An entry without an id reads as 0 here. The requested > 0 test below
                            // stops such an entry from counting when no task is requested.
                            for (int i = 0; i < list.length(); i++) {
                                if (list.optJSONObject(i) != null && list.optJSONObject(i).optLong("id") == requested) {
                                    present = true;
                                }
                            }
                            // A requested task outside the current filter is fetched and shown first.
                            if (requested > 0 && !present) {
                                // list is reassigned above, so it is not effectively final and the
                                // lambda cannot capture it. This copy can be captured.
                                JSONArray visible = list;
                                activity.api().get("tasks/detail", jsonWith("task_id", requested), detailResult -> {
                                    activity.runOnUiThread(() -> {
                                        if (!current(mark)) return;
                                        // An ok reply without a task object is treated as not
                                        // found rather than rendering an empty card. The filtered
                                        // list still shows and the request is dropped.
                                        if (!detailResult.ok || detailResult.data.optJSONObject("task") == null) {
                                            // An ok reply that lacks the task shows a fixed
                                            // message. A failed reply shows the server message.
                                            UiKit.toast(activity, detailResult.ok ? "Aufgabe nicht gefunden." : detailResult.message);
                                            requested = 0;
                                            activity.state().selectedTaskId = 0;
                                            render(visible);
                                            return;
                                        }
                                        // The fetched task goes first and the filtered list
                                        // follows it. The header count in render includes this
                                        // extra entry, while served does not.
                                        JSONArray combined = new JSONArray();
                                        combined.put(detailResult.data.optJSONObject("task"));
                                        for (int i = 0; i < visible.length(); i++) {
                                            combined.put(visible.opt(i));
                                        }
                                        render(combined);
                                    });
                                });
                            } else render(list);
                        }));
                    });
                });
    }

    /**
     * Draws a count header, an empty-state line and one card per object entry, adding action
     * buttons according to each task's capabilities. The header uses list.length(), so it also
     * counts entries that are skipped because they are not objects.
     */
    private void render(JSONArray list) {
        rows.removeAllViews();
        create.setEnabled(true);
        // The lifecycle button appears only when the current options grant can_personnel.
        lifecycle.setVisibility(UiKit.bool(options, "can_personnel",
                false) ? View.VISIBLE : View.GONE);
        rows.addView(UiKit.muted(activity, list.length()
                + " Aufgaben · " + TaskClientPolicy.label(
                        activity.state().tasksFilter)));
        rows.addView(UiKit.gap(activity, 8));
        if (list.length() == 0) {
            rows.addView(UiKit.body(activity,
                    "In dieser Auswahl sind keine Aufgaben vorhanden."));
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject task = list.optJSONObject(i);
            if (task == null) {
                continue;
            }
            JSONObject caps = task.optJSONObject("capabilities");
            // The card whose id matches requested gets the accent style.
            LinearLayout card = task.optLong("id") == requested ? UiKit.accentCard(activity) : UiKit.card(activity);
            card.addView(UiKit.h3(activity, task.optString("title")));
            card.addView(UiKit.body(activity, TaskClientPolicy.label(
                    task.optString("status")) + (
                    "urgent".equals(task.optString("priority"))
                            ? " · Dringend" : "")));
            // A missing or empty assignee name shows as unassigned.
            card.addView(UiKit.muted(activity,
                    task.optString("assignee_name", "").isEmpty()
                            ? "Noch nicht zugewiesen"
                            : task.optString("assignee_name")));
            if (!task.optString("due_on").isEmpty()) {
                card.addView(UiKit.body(activity,
                        "Frist: " + UiKit.fmtDate(task.optString("due_on"))
                                + (UiKit.bool(task, "overdue", false)
                                        ? " · Überfällig" : "")));
            }
            if (!task.optString("description").isEmpty()) {
                card.addView(UiKit.body(activity,
                        task.optString("description")));
            }
            // The status button depends only on the "status" capability. status() checks "cancel"
            // separately to decide whether cancelling is offered.
            if (UiKit.bool(caps, "status", false)) {
                addButton(card, "Status ändern", () -> status(task));
            }
            if (UiKit.bool(caps, "edit", false)) {
                addButton(card, "Bearbeiten",
                        () -> withOptions(() -> edit(task)));
            }
            // "Verlauf" is added to every card, whatever its capabilities.
            addButton(card, "Verlauf", () -> history(task.optLong("id")));
            rows.addView(card);
            rows.addView(UiKit.gap(activity, 10));
            if (task.optLong("id") == requested) {
                // post defers the scroll until the card is laid out, so its width and height are
                // real. The rectangle is capped at 180 dp, so a tall card brings only its top into
                // view. current() is checked again because the posted action may run after the
                // screen has been left.
                card.post(() -> { if (current()) card.requestRectangleOnScreen(new Rect(0, 0, card.getWidth(), Math.min(card.getHeight(), UiKit.dp(activity, 180))), false); });
            }
        }
        // The note shows when the server returns at least 200 entries. A requested task placed
        // in front is not counted.
        if (served >= 200) {
            rows.addView(UiKit.muted(activity,
                    "Auswahl auf 200 Aufgaben begrenzt; bei Bedarf nach Status filtern."));
        }
    }

    /**
     * Fetches the options, stores them and then runs the action. A failed fetch calls failure,
     * which also clears the task list.
     */
    private void withOptions(Runnable action) {
        activity.api().get("tasks/options", optionsResult -> activity.runOnUiThread(() -> {
            if (!current()) {
                return;
            }
            if (!optionsResult.ok) {
                failure(optionsResult.message);
            } else {
                options = optionsResult.data;
                action.run();
            }
        }));
    }

    /**
     * Builds a full-width button at least 48 dp high. A click runs the action only while current()
     * holds, so buttons on a page that has been left do nothing.
     */
    private Button addButton(LinearLayout target, String text, Runnable action) {
        Button button = UiKit.secondary(activity, text);
        button.setContentDescription(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = UiKit.dp(activity, 8);
        button.setPadding(UiKit.dp(activity, 10), UiKit.dp(activity, 12), UiKit.dp(activity, 10), UiKit.dp(activity, 12));
        button.setMinHeight(UiKit.dp(activity, 48));
        target.addView(button, params);
        button.setOnClickListener(v -> {
            if (current()) {
                action.run();
            }
        });
        return button;
    }

    private void field(LinearLayout target, String label, View input) {
        target.addView(UiKit.muted(activity, label));
        input.setContentDescription(label);
        target.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        target.addView(UiKit.gap(activity, 8));
    }

    /**
     * Creates the padded vertical container used as the body of every dialog.
     */
    private LinearLayout form() {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(UiKit.dp(activity, 20), 0, UiKit.dp(activity, 20),
                UiKit.dp(activity, 16));
        return panel;
    }

    /**
     * Registers the dialog so that detach can dismiss it. Setting the dismiss listener here
     * replaces any dismiss listener set earlier on the same dialog.
     */
    private <T extends Dialog> T track(T dialog) {
        dialogs.add(dialog);
        dialog.setOnDismissListener(d -> dialogs.remove(dialog));
        return dialog;
    }

    /**
     * initial is matched against the raw values, not the shown labels, and a miss selects position
     * 0. When labels is true, each value is shown through TaskClientPolicy.label.
     */
    private Spinner choices(List<String> values, String label,
            String initial, boolean labels) {
        Spinner spinner = new Spinner(activity);
        List<String> shown = new ArrayList<>();
        for (String value : values) {
            shown.add(labels ? TaskClientPolicy.label(value) : value);
        }
        spinner.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, shown));
        spinner.setContentDescription(label);
        int index = values.indexOf(initial);
        spinner.setSelection(index < 0 ? 0 : index);
        return spinner;
    }

    private EditText input(String label, String value, int max,
            boolean multiline) {
        EditText input = multiline
                ? UiKit.multi(activity, label, 4)
                : UiKit.input(activity, label);
        input.setText(value);
        // The filter is set after setText, so a longer initial value is kept whole. The length cap
        // applies only to later edits.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        input.setContentDescription(label);
        return input;
    }

    private EditText due(LinearLayout target, String value) {
        EditText input = input("Frist", value, 10, false);
        // The field is not focusable, so tapping it opens the date picker instead of a keyboard.
        input.setFocusable(false);
        input.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            String[] parts = input.getText().toString().split("-");
            // Text that splits into three numeric parts seeds the picker, with 1 subtracted from
            // the month because Calendar months start at 0. Any other text leaves today's date
            // selected.
            if (parts.length == 3) {
                try {
                    calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                            Integer.parseInt(parts[2]));
                } catch (NumberFormatException ignored) {
                }
            }
            // Locale.ROOT keeps the digits in ASCII. The zero-padded year-month-day result fills
            // exactly the 10-character limit.
            track(new DatePickerDialog(activity, (picker, year, month, day) -> input.setText(
                    String.format(java.util.Locale.ROOT,
                            "%04d-%02d-%02d", year, month + 1, day)),
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH))).show();
        });
        field(target, "Frist", input);
        // Clearing leaves an empty string, which is sent as due_on.
        addButton(target, "Frist entfernen", () -> input.setText(""));
        return input;
    }

    /**
     * Builds the request body. Any exception it throws has its message shown inside the dialog,
     * which stays open.
     */
    private interface Payload {
        JSONObject build() throws Exception;
    }

    private AlertDialog saveDialog(String title, LinearLayout panel,
            String action, String endpoint, Payload payload) {
        TextView error = UiKit.body(activity, "");
        error.setTextColor(UiKit.RED);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(error);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(panel);
        AlertDialog dialog = track(new AlertDialog.Builder(activity).setTitle(title)
                .setView(scroll).setNegativeButton("Schließen", null)
                .setPositiveButton(action, null).create());
        // The positive button's handler is replaced after the dialog is shown, because the default
        // handler would close the dialog. That lets validation and server errors keep the form
        // open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!current()) {
                dialog.dismiss();
                return;
            }
            final JSONObject data;
            try {
                data = payload.build();
            } catch (Exception invalid) {
                error.setText(invalid.getMessage());
                return;
            }
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // The save button is disabled while a submit is in flight, to stop repeated posts.
            // Each error path enables it again.
            save.setEnabled(false);
            error.setText("");
            // The options reply acts only as a pre-check here: its data is not stored, and a
            // failure stops the flow before anything is posted.
            activity.api().get("tasks/options", optionsResult -> activity.runOnUiThread(() -> {
                if (!current() || !dialog.isShowing()) { dialog.dismiss(); return; }
                if (!optionsResult.ok) { error.setText(optionsResult.message); save.setEnabled(true); return; }
                activity.api().postTask(endpoint, data, result -> activity.runOnUiThread(() -> {
                    if (!current()) { dialog.dismiss(); return; }
                    // If the dialog was closed while the post was running, the reply is ignored
                    // and no reload happens, although the post itself has already been sent.
                    if (!dialog.isShowing()) { return; }
                    // A successful save closes the dialog and calls load, which starts a new
                    // generation.
                    if (result.ok) { dialog.dismiss(); load(); }
                    else { error.setText(result.message); save.setEnabled(true); }
                }));
            }));
        }));
        dialog.show();
        return dialog;
    }

    /**
     * A null task means create: the fields start empty and the form posts to tasks/create.
     * Otherwise it prefills from the task and posts to tasks/update.
     */
    private void edit(JSONObject task) {
        LinearLayout panel = form();
        EditText title = input("Titel",
                task == null ? "" : task.optString("title"), 190, false);
        EditText desc = input("Beschreibung",
                task == null ? "" : task.optString("description"), 2000, true);
        field(panel, "Titel", title);
        field(panel, "Beschreibung", desc);
        EditText dueInput = due(panel, task == null
                ? "" : task.optString("due_on"));
        Spinner priority = choices(Arrays.asList("Normal", "Dringend"),
                "Priorität", task != null && "urgent".equals(
                        task.optString("priority")) ? "Dringend" : "Normal",
                false);
        field(panel, "Priorität", priority);

        // identifiers and labels are parallel lists that share spinner positions. Position 0 is id
        // 0, meaning unassigned.
        List<Long> identifiers = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        identifiers.add(0L);
        labels.add("Noch nicht zugewiesen");
        JSONArray choices = options.optJSONArray("assignees");
        if (choices != null) {
            for (int i = 0; i < choices.length(); i++) {
                JSONObject option = choices.optJSONObject(i);
                if (option != null) {
                    identifiers.add(option.optLong("id"));
                    labels.add(option.optString("label"));
                }
            }
        }
        long oldAssignee = task == null ? 0 : task.optLong("assignee_user_id");
        // An earlier assignee who is missing from the options is appended, so saving without
        // touching the spinner keeps that assignment.
        if (oldAssignee > 0 && !identifiers.contains(oldAssignee)) {
            identifiers.add(oldAssignee);
            labels.add(task.optString("assignee_name") + " · bisherige Zuweisung");
        }
        // The initial value "" matches no label, so choices selects position 0 before the next
        // line sets the real selection.
        Spinner assignee = choices(labels, "Verantwortlich", "", false);
        assignee.setSelection(Math.max(0, identifiers.indexOf(oldAssignee)));
        // Without can_manage the spinner is not shown, but its selection (the earlier assignee, or
        // 0) is still sent.
        if (UiKit.bool(options, "can_manage", false)) {
            field(panel, "Verantwortlich", assignee);
        } else {
            panel.addView(UiKit.muted(activity,
                    "Diese Aufgabe wird Ihnen selbst zugewiesen."));
        }
        saveDialog(task == null ? "Neue Aufgabe" : "Aufgabe bearbeiten", panel,
                task == null ? "Aufgabe erstellen" : "Änderungen speichern",
                task == null ? "tasks/create" : "tasks/update", () -> {
                    // The title is trimmed only for this check and is sent as typed.
                    if (title.getText().toString().trim().isEmpty()) {
                        throw new IllegalArgumentException(
                                "Bitte einen Titel angeben.");
                    }
                    JSONObject data = new JSONObject();
                    put(data, "title", title.getText().toString());
                    put(data, "description", desc.getText().toString());
                    put(data, "due_on", dueInput.getText().toString());
                    // Position 1 of the priority spinner is "Dringend".
                    put(data, "priority", priority.getSelectedItemPosition()
                            == 1 ? "urgent" : "normal");
                    put(data, "assignee_user_id",
                            identifiers.get(assignee.getSelectedItemPosition()));
                    if (task != null) {
                        // The task id and the revision loaded with the card are echoed back with
                        // the update.
                        put(data, "task_id", task.optLong("id"));
                        put(data, "revision", task.optLong("revision"));
                    }
                    return data;
                });
    }

    /**
     * Offers open, in_progress and done, plus cancelled only when the task has the cancel
     * capability. If the task's current status is not in that list, the spinner falls back to
     * "open".
     */
    private void status(JSONObject task) {
        JSONObject caps = task.optJSONObject("capabilities");
        boolean cancel = UiKit.bool(caps, "cancel", false);
        boolean general = UiKit.bool(caps, "status", false);
        List<String> statuses = new ArrayList<>(Arrays.asList(
                "open", "in_progress", "done"));
        if (cancel) {
            statuses.add("cancelled");
        }
        LinearLayout panel = form();
        panel.addView(UiKit.h3(activity, task.optString("title")));
        Spinner target = choices(statuses, "Status",
                task.optString("status"), true);
        field(panel, "Status", target);
        EditText reason = input("Vermerk", "", 1000, true);
        field(panel, "Vermerk", reason);
        panel.addView(UiKit.muted(activity,
                "Die Wiederöffnung benötigt eine Begründung mit mindestens 10 Zeichen."));
        saveDialog("Status ändern", panel, "Status speichern",
                "tasks/status", () -> {
                    String selected = statuses.get(
                            target.getSelectedItemPosition());
                    String note = reason.getText().toString();
                    // The rules for the transition and the note are left to
                    // TaskClientPolicy.validateStatus. A non-null result is thrown as the error
                    // text shown in the dialog.
                    String problem = TaskClientPolicy.validateStatus(
                            task.optString("status"), selected, general, cancel,
                            note);
                    if (problem != null) {
                        throw new IllegalArgumentException(problem);
                    }
                    JSONObject data = jsonWith("task_id", task.optLong("id"));
                    put(data, "revision", task.optLong("revision"));
                    put(data, "status", selected);
                    put(data, "note", note);
                    return data;
                });
    }

    /**
     * Fetches the task's events and shows each one as a revision heading with its time. For events
     * that have a before_json, it also lists the tracked fields whose values differ from
     * after_json.
     */
    private void history(long id) {
        activity.api().get("tasks/history", jsonWith("task_id", id), response -> {
            activity.runOnUiThread(() -> {
                if (!current()) return;
                if (!response.ok) { errorToast(response.message); return; }
                LinearLayout panel = form();
                JSONArray events = response.data.optJSONArray("events");
                if (events == null || events.length() == 0) panel.addView(UiKit.body(activity, "Keine Änderungen vorhanden."));
                // The events != null test in the loop condition stops the loop from running when
                // the array is missing.
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject entry = events.optJSONObject(i); if (entry == null) continue;
                    JSONObject after = json(entry.optString("after_json")); JSONObject before = json(entry.optString("before_json"));
                    panel.addView(UiKit.h3(activity, "Revision " + entry.optLong("revision") + " · " + TaskClientPolicy.label(after.optString("status"))));
                    panel.addView(UiKit.muted(activity, UiKit.fmtDateTime(entry.optString("created_at"))));
                    if (!entry.optString("before_json").isEmpty()) {
                        String[][] fields = {{"title","Titel"},{"description","Beschreibung"},{"due_on","Frist"},{"priority","Priorität"},{"assignee_name","Verantwortlich"}};
                        for (String[] item : fields) if (!before.optString(item[0]).equals(after.optString(item[0]))) panel.addView(UiKit.body(activity, item[1] + ": " + before.optString(item[0]) + " → " + after.optString(item[0])));
                    }
                    if (!entry.optString("note").isEmpty()) panel.addView(UiKit.body(activity, entry.optString("note")));
                    panel.addView(UiKit.gap(activity, 12));
                }
                ScrollView scroll = new ScrollView(activity); scroll.addView(panel);
                track(new AlertDialog.Builder(activity).setTitle("Änderungsverlauf").setView(scroll)
                        .setNegativeButton("Schließen", null).create()).show();
            });
        });
    }

    /**
     * Malformed or empty text gives an empty object, so the later optString calls return "".
     */
    private static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Refuses without can_personnel. Otherwise it fetches the existing cases and builds a form
     * whose subjects come from the options.
     */
    private void lifecycle() {
        if (!UiKit.bool(options, "can_personnel", false)) { errorToast("Für Personalchecklisten fehlt die Berechtigung."); return; }
        activity.api().get("lifecycle/list", response -> activity.runOnUiThread(() -> {
            if (!current()) return;
            if (!response.ok) { errorToast(response.message); return; }
            LinearLayout panel = form();
            panel.addView(UiKit.body(activity, "Die Checkliste unterstützt die Durchführung. Zugänge, Material und Abrechnung werden in den zuständigen Funktionen bearbeitet."));
            List<Long> subjects = new ArrayList<>(); List<String> subjectLabels = new ArrayList<>();
            JSONArray list = options.optJSONArray("subjects");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i); if (entry == null) continue;
                // subjects and subjectLabels share positions, and archived people are marked in
                // the label.
                subjects.add(entry.optLong("id")); subjectLabels.add(entry.optString("label") + (UiKit.bool(entry, "archived", false) ? " · Archiviert" : ""));
            }
            Spinner people = choices(subjectLabels, "Mitarbeiter", "", false);
            Spinner stage = choices(Arrays.asList("Eintritt", "Austritt"), "Ablauf", "Eintritt", false);
            field(panel, "Mitarbeiter", people); field(panel, "Ablauf", stage); EditText day = due(panel, "");
            // One key per dialog so repeated submits of the same form are recognised by the server.
            String key = UUID.randomUUID().toString().replace("-", "");
            JSONArray active = response.data.optJSONArray("cases");
            for (int i = 0; active != null && i < active.length(); i++) {
                JSONObject entry = active.optJSONObject(i);
                // Shows each existing case as its stage, the person's name and its done count over
                // its task count. Any stage other than "onboarding" is labelled Austritt.
                if (entry != null) panel.addView(UiKit.muted(activity, ("onboarding".equals(entry.optString("stage")) ? "Eintritt" : "Austritt") + " · " + entry.optString("subject_name") + " · " + entry.optInt("done_count") + "/" + entry.optInt("task_count") + " erledigt"));
            }
            saveDialog("Eintritt und Austritt", panel, "Checkliste erstellen", "lifecycle/start", () -> {
                // An empty subject list, or no selection, is reported as a validation error
                // instead of indexing an empty list.
                if (people.getSelectedItemPosition() < 0 || subjects.isEmpty()) throw new IllegalArgumentException("Bitte einen Mitarbeiter auswählen.");
                // Position 1 of the stage spinner maps to "offboarding" and any other position
                // maps to "onboarding".
                JSONObject data = jsonWith("subject_user_id", subjects.get(people.getSelectedItemPosition())); put(data, "stage", stage.getSelectedItemPosition() == 1 ? "offboarding" : "onboarding"); put(data, "due_on", day.getText().toString()); put(data, "request_key", key); return data;
            });
        }));
    }
}
