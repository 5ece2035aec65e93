/*
 * Drives a shared tablet screen in two modes, chosen from the loaded tablet configuration. Setup
 * mode assigns the device to an object, names it and sets employee PINs. Terminal mode lets
 * employees pick their name, enter their PIN, then clock in, pause or clock out. Building the page
 * loads tablet/config into the config field, and renderSetup derives every button from it;
 * successful setup, start and exit calls trigger a router refresh instead of redrawing in place.
 * The terminal flow runs list, PIN check via tablet/state, clock dialog, then clock-in, pause or
 * clock-out posts that each resend the employee id and PIN, with GPS and deviation follow-ups
 * resubmitting the same request.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.SignatureView;
import de.tornera.mobile.v4.UiKit;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TabletScreen extends BaseScreen {
    /**
     * Last tablet configuration from the server. It starts as an empty object so optJSONObject
     * lookups return null instead of failing before the first load, and each successful load
     * replaces it wholesale. exitTabletMode also patches its device entry locally.
     */
    private JSONObject config = new JSONObject();

    @Override public String key() { return "tablet"; }

    /**
     * The page is returned before the configuration arrives; the placeholder added by loadConfig
     * is swapped out when the response comes in.
     */
    @Override public View build(AppActivity a) {
        page(a, "Tabletmodus", "Gemeinsames Gerät einem Objekt zuordnen, persönliche PINs pflegen und als Stempelterminal verwenden.");
        loadConfig();
        return page;
    }

    private void loadConfig() {
        LinearLayout holder = loading("Tablet-Konfiguration wird geladen …");
        // Both outcomes replace the same placeholder, so the loading indicator never stays on
        // screen: failure shows an error card and success shows the rendered setup.
        a.api().get("tablet/config", result -> a.runOnUiThread(() -> {
            if (!result.ok) { replace(holder, UiKit.error(a, result.message)); return; }
            // A successful response without data still yields an empty object, so renderSetup
            // falls back to the no-device layout.
            config = result.data == null ? new JSONObject() : result.data;
            replace(holder, renderSetup());
        }));
    }

    private View renderSetup() {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);

        JSONObject device = config.optJSONObject("device");
        JSONArray categories = config.optJSONArray("categories");
        // The mode comes from the state's updateTabletMode for this config, and every branch below
        // depends on it: true shows the terminal buttons, false the setup buttons.
        boolean tabletMode = a.state().updateTabletMode(config);

        LinearLayout hero = tabletMode ? UiKit.softCard(a) : UiKit.card(a);
        hero.addView(UiKit.eyebrow(a, tabletMode ? "STEMPELN" : "GEMEINSAMES GERÄT"));
        hero.addView(UiKit.gap(a, 7));
        LinearLayout heading = UiKit.row(a);
        // Without a device entry the heading invites setup; otherwise it shows the device name,
        // defaulting to Objekt-Tablet.
        heading.addView(UiKit.h2(a, device == null ? "Tabletmodus einrichten" : device.optString("device_name", "Objekt-Tablet")),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        heading.addView(UiKit.pill(a, tabletMode ? "Tabletbetrieb" : "Einrichtung",
            tabletMode ? UiKit.GREEN_SOFT : UiKit.BLUE_SOFT,
            tabletMode ? UiKit.GREEN : UiKit.BLUE));
        hero.addView(heading);
        hero.addView(UiKit.gap(a, 8));
        if (device == null) hero.addView(UiKit.body(a, "Gerät einem Objekt zuordnen, persönliche PINs setzen und anschließend den Kioskbetrieb starten."));
        else {
            // Falls back to the numeric id when no category name is present, e.g. category_id 7
            // shows as #7.
            hero.addView(UiKit.field(a, "Objekt", device.optString("category_name", "#" + device.optInt("category_id"))));
            hero.addView(UiKit.gap(a, 5));
            hero.addView(UiKit.body(a, tabletMode
                ? "Mitarbeiter wählen ihren Namen und melden sich mit ihrer persönlichen 6–12-stelligen PIN an."
                : "Im Einrichtungsmodus können Objekt, Gerätename und persönliche Mitarbeiter-PINs geändert werden."));
        }
        box.addView(hero);
        box.addView(UiKit.gap(a, 12));

        // In setup mode only the configure button appears until a device exists; PIN management
        // and starting terminal mode both need an assigned device.
        if (!tabletMode) {
            Button configure = UiKit.secondary(a, device == null ? "Einrichtung speichern" : "Objekt / Gerätename ändern");
            configure.setOnClickListener(v -> configure(categories));
            box.addView(configure, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50)));
            if (device != null) {
                box.addView(UiKit.gap(a, 8));
                Button pins = UiKit.secondary(a, "PINs verwalten");
                pins.setOnClickListener(v -> loadEmployees(false));
                box.addView(pins, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50)));
                box.addView(UiKit.gap(a, 8));
                Button start = UiKit.primary(a, "Tabletbetrieb starten");
                start.setOnClickListener(v -> startTabletMode());
                box.addView(start, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 52)));
            }
        } else {
            // Terminal mode loads employees with kiosk set to true, so taps lead to PIN login
            // rather than PIN setup.
            Button clock = UiKit.primary(a, "Stempelterminal öffnen");
            clock.setOnClickListener(v -> loadEmployees(true));
            box.addView(clock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 52)));
            box.addView(UiKit.gap(a, 8));
            Button exit = UiKit.secondary(a, "Tabletbetrieb beenden / Einrichtung");
            exit.setOnClickListener(v -> confirmExit());
            box.addView(exit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50)));
        }
        return box;
    }

    /**
     * Opens a form to pick the category and device name and posts them to tablet/config. Without
     * any categories nothing can be assigned, so it stops with a toast.
     */
    private void configure(JSONArray categories) {
        if (categories == null || categories.length() == 0) {
            UiKit.toast(a, "Keine aktiven Objekte vorhanden.");
            return;
        }
        String[] names = new String[categories.length()];
        int selected = 0;
        JSONObject device = config.optJSONObject("device");
        // Labels are built in category order so a spinner position maps straight back to the same
        // index in categories. The current device's category is preselected, e.g. category_id 5
        // found at index 2 selects position 2; with no match, position 0 stays selected.
        for (int i = 0; i < names.length; i++) {
            JSONObject item = categories.optJSONObject(i);
            names[i] = item == null ? "Objekt" : item.optString("name", "Objekt");
            if (device != null && item != null && item.optInt("id") == device.optInt("category_id")) selected = i;
        }
        Spinner spinner = new Spinner(a);
        spinner.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(selected);
        EditText deviceName = UiKit.input(a, "Gerätename");
        deviceName.setText(device == null ? "Objekt-Tablet" : device.optString("device_name", "Objekt-Tablet"));
        LinearLayout form = dialogBox();
        form.addView(UiKit.h3(a, "Objekt / Kategorie"));
        form.addView(UiKit.gap(a, 5));
        form.addView(spinner);
        form.addView(UiKit.gap(a, 10));
        form.addView(deviceName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 52)));
        AlertDialog dialog = new AlertDialog.Builder(a)
            .setTitle("Tabletmodus einrichten")
            .setView(form)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Speichern", null)
            .create();
        // The positive button's listener is replaced after the dialog is shown so that validation
        // failures keep it open; the builder's own button handling would dismiss it on every tap.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = deviceName.getText().toString().trim();
            if (value.isEmpty()) { deviceName.setError("Gerätename eingeben."); return; }
            JSONObject category = categories.optJSONObject(spinner.getSelectedItemPosition());
            // Rejects a missing entry or an id of 0 or less, which is what optInt returns when the
            // id is absent.
            if (category == null || category.optInt("id") <= 0) { UiKit.toast(a, "Objekt konnte nicht ausgewählt werden."); return; }
            JSONObject body = new JSONObject();
            put(body, "category_id", category.optInt("id"));
            put(body, "device_name", value);
            // Disabled while the request runs to stop duplicate submissions. It is re-enabled only
            // on failure, because success dismisses the dialog.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            a.api().post("tablet/config", body, result -> a.runOnUiThread(() -> {
                if (result.ok) { dialog.dismiss(); UiKit.toast(a, "Tablet eingerichtet."); a.router().refresh(); }
                else { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); UiKit.toast(a, result.message); }
            }));
        }));
        dialog.show();
    }

    /**
     * The local tabletModeActive flag is set only after the server accepts the start, so a failed
     * call leaves the screen in setup mode.
     */
    private void startTabletMode() {
        a.api().post("tablet/start", new JSONObject(), result -> a.runOnUiThread(() -> {
            if (!result.ok) { UiKit.toast(a, result.message); return; }
            a.state().tabletModeActive = true;
            UiKit.toast(a, "Tabletbetrieb gestartet.");
            // The screen is rebuilt with a reloaded config so it switches to the tablet-mode layout.
            a.router().refresh();
        }));
    }

    /**
     * Both the exit button and the employee list's Einrichtung button go through this confirmation
     * before leaving terminal mode.
     */
    private void confirmExit() {
        confirm("Tabletbetrieb beenden?",
            "Danach können Objekt, Gerätename und Mitarbeiter-PINs wieder geändert werden.",
            this::exitTabletMode);
    }

    private void exitTabletMode() {
        exitTabletMode(null);
    }

    /**
     * Reopens setup on the server. afterOpen runs only after a successful response, which lets the
     * missing-PIN flow continue into PIN management once setup is open.
     */
    private void exitTabletMode(Runnable afterOpen) {
        a.api().post("tablet/setup-open", new JSONObject(), result -> a.runOnUiThread(() -> {
            // On failure the screen is still rebuilt with a reloaded config, so it shows the
            // server's current mode instead of guessing.
            if (!result.ok) {
                UiKit.toast(a, result.message);
                a.router().refresh();
                return;
            }
            // If the response carries a device, it replaces the cached one, so the lock fields
            // cleared next apply to the server's latest copy.
            if (result.data != null && result.data.length() > 0) {
                JSONObject setupDevice = result.data.optJSONObject("device");
                if (setupDevice != null) try { config.put("device", setupDevice); } catch (Exception ignored) {}
            }
            // The cached lock fields and the local mode flag are reset before refreshing, so
            // nothing local still reports a locked terminal.
            clearLocalLockFlags();
            a.state().tabletModeActive = false;
            UiKit.toast(a, "Tabletbetrieb beendet. Einrichtung ist wieder geöffnet.");
            a.router().refresh();
            // afterOpen starts after the refresh is requested; with loadEmployees(false) it
            // fetches the list again in setup mode.
            if (afterOpen != null) afterOpen.run();
        }));
    }

    /**
     * Resets the lock timestamps to empty strings and the lock and running booleans to false in
     * the cached device. Without a device there is nothing to reset.
     */
    private void clearLocalLockFlags() {
        JSONObject device = config.optJSONObject("device");
        if (device == null) return;
        try {
            device.put("kiosk_locked_at", "");
            device.put("locked_at", "");
            device.put("tablet_locked_at", "");
            device.put("kiosk_locked", false);
            device.put("tablet_locked", false);
            device.put("running", false);
        } catch (Exception ignored) {}
    }

    /**
     * Treats null, whitespace-only text and the literal word null in any case as blank, e.g. "  "
     * and "NULL" give false, "08:15" gives true.
     */
    private static boolean nonBlank(String value) {
        return value != null && !value.trim().isEmpty() && !"null".equalsIgnoreCase(value.trim());
    }

    /**
     * kiosk selects the list behaviour: true routes taps to PIN login, false to PIN setup. A
     * failed request or an empty list ends with a toast and no dialog.
     */
    private void loadEmployees(boolean kiosk) {
        a.api().get("tablet/employees", result -> a.runOnUiThread(() -> {
            if (!result.ok) { UiKit.toast(a, result.message); return; }
            JSONArray employees = result.data.optJSONArray("employees");
            if (employees == null || employees.length() == 0) { UiKit.toast(a, "Keine Mitarbeiter verfügbar."); return; }
            renderEmployees(employees, kiosk);
        }));
    }

    /**
     * Each label joins the name, an optional personnel number, a current-assignment marker and the
     * PIN state, e.g. name · 1042 · Einsatz aktuell · PIN gesetzt.
     */
    private void renderEmployees(JSONArray employees, boolean kiosk) {
        String[] labels = new String[employees.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject employee = employees.optJSONObject(i);
            String number = employee == null ? "" : employee.optString("personnel_number", "").trim();
            String assigned = employee != null && UiKit.bool(employee, "assigned_now") ? " · Einsatz aktuell" : "";
            String pin = hasPin(employee) ? "PIN gesetzt" : (kiosk ? "PIN fehlt · Einrichtung erforderlich" : "PIN fehlt · antippen zum Einrichten");
            labels[i] = fullName(employee) + (number.isEmpty() ? "" : " · " + number) + assigned + " · " + pin;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(a)
            .setTitle(kiosk ? "Zeitkommando Tablet" : "Persönliche PINs")
            .setItems(labels, (dialog, which) -> {
                JSONObject employee = employees.optJSONObject(which);
                if (employee == null) return;
                if (!hasPin(employee)) {
                    if (kiosk) offerSetupForMissingPin(employee);
                    else setPin(employee, false);
                }
                else if (kiosk) pinLogin(employee);
                else setPin(employee, false);
            })
            .setNegativeButton("Schließen", null);
        // Only the terminal list gets an Einrichtung button, and it uses the same exit
        // confirmation as the main screen.
        if (kiosk) builder.setNeutralButton("Einrichtung", (dialog, which) -> confirmExit());
        builder.show();
    }

    /**
     * A PIN cannot be set in terminal mode. This dialog offers to reopen setup on the server and
     * then shows the employee list in setup mode.
     */
    private void offerSetupForMissingPin(JSONObject employee) {
        if (employee == null) return;
        new AlertDialog.Builder(a)
            .setTitle("PIN fehlt")
            .setMessage("Für " + fullName(employee) + " ist noch keine Tablet-PIN gesetzt. Öffne zuerst den Einrichtungsmodus und lege dort eine persönliche PIN mit 6 bis 12 Ziffern fest.")
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Einrichtung öffnen", (dialog, which) -> exitTabletMode(() -> loadEmployees(false)))
            .show();
    }

    /**
     * Collects a PIN twice and posts it with the employee id to tablet/pin-set. The filters limit
     * input to digits and at most 12 characters, while the 6-digit minimum is enforced only on
     * submit.
     */
    private void setPin(JSONObject employee, boolean kiosk) {
        if (employee == null) return;
        EditText first = UiKit.password(a, "PIN (6–12 Ziffern)");
        EditText second = UiKit.password(a, "PIN wiederholen");
        first.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        second.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        first.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(12)});
        second.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(12)});
        LinearLayout form = dialogBox();
        form.addView(UiKit.body(a, "Lege eine persönliche PIN mit 6 bis 12 Ziffern fest."));
        form.addView(UiKit.gap(a, 10));
        form.addView(first, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 52)));
        form.addView(UiKit.gap(a, 8));
        form.addView(second, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 52)));
        AlertDialog dialog = new AlertDialog.Builder(a)
            .setTitle(fullName(employee))
            .setView(form)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("PIN speichern", null)
            .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = first.getText().toString().trim();
            String repeat = second.getText().toString().trim();
            // Checks run in order: format, then match, then id. For example, 12345 fails the 6–12
            // digit pattern, and 123456 entered against 123457 fails the match.
            if (!value.matches("\\d{6,12}")) { first.setError("PIN muss 6 bis 12 Ziffern haben."); return; }
            if (!value.equals(repeat)) { second.setError("PINs stimmen nicht überein."); return; }
            int employeeId = employeeId(employee);
            // employeeId returns 0 when neither id field is positive, so the post is refused
            // rather than sent without an employee.
            if (employeeId <= 0) { first.setError("Mitarbeiter konnte nicht eindeutig zugeordnet werden."); return; }
            JSONObject body = employeeBody(employeeId, value);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            a.api().post("tablet/pin-set", body, result -> a.runOnUiThread(() -> {
                if (!result.ok) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); UiKit.toast(a, result.message); return; }
                // Marks the cached entry as having a PIN. The list is fetched again right after,
                // so the next dialog reflects the server's data.
                try { employee.put("pin_set", true); } catch (Exception ignored) {}
                dialog.dismiss();
                UiKit.toast(a, "PIN gespeichert.");
                // Reloads the list in the mode passed in, which reopens the employee dialog after
                // each saved PIN.
                loadEmployees(kiosk);
            }));
        }));
        dialog.show();
    }

    /**
     * Verifies the PIN through tablet/state and, on success, opens the clock dialog with the
     * returned state. The entered PIN is kept and passed to every later clock post for this
     * employee.
     */
    private void pinLogin(JSONObject employee) {
        if (employee == null) return;
        // Re-checks the PIN flag, so this entry point also sends employees without a PIN to the
        // setup offer.
        if (!hasPin(employee)) { offerSetupForMissingPin(employee); return; }
        EditText pinInput = UiKit.password(a, "Persönliche PIN (6–12 Ziffern)");
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pinInput.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(12)});
        AlertDialog dialog = new AlertDialog.Builder(a)
            .setTitle(fullName(employee))
            .setView(pinInput)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Weiter", null)
            .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = pinInput.getText().toString().trim();
            if (!value.matches("\\d{6,12}")) { pinInput.setError("PIN muss 6 bis 12 Ziffern haben."); return; }
            int employeeId = employeeId(employee);
            if (employeeId <= 0) { pinInput.setError("Mitarbeiter konnte nicht eindeutig zugeordnet werden."); return; }
            JSONObject body = employeeBody(employeeId, value);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            a.api().post("tablet/state", body, result -> a.runOnUiThread(() -> {
                if (!result.ok) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); UiKit.toast(a, result.message); return; }
                dialog.dismiss();
                clockDialog(employeeId, value, result.data);
            }));
        }));
        dialog.show();
    }

    /**
     * Status comes from the returned state. No running entry means clocked out. A running entry
     * with a non-blank pause_started_at means a pause is running. Any other running entry means
     * clocked in. The buttons follow the same three cases.
     */
    private void clockDialog(int employeeId, String pin, JSONObject state) {
        JSONObject employee = state.optJSONObject("employee");
        JSONObject clock = state.optJSONObject("clock");
        JSONObject running = clock == null ? null : clock.optJSONObject("running");
        JSONArray candidates = state.optJSONArray("shift_candidates");
        boolean paused = running != null && nonBlank(running.optString("pause_started_at"));

        LinearLayout form = dialogBox();
        form.addView(UiKit.h2(a, fullName(employee)));
        if (employee != null && nonBlank(employee.optString("personnel_number"))) {
            form.addView(UiKit.gap(a, 3));
            form.addView(UiKit.body(a, "Personalnummer " + employee.optString("personnel_number")));
        }
        form.addView(UiKit.gap(a, 12));
        if (running == null) {
            form.addView(UiKit.pill(a, "Nicht eingestempelt", UiKit.BLUE_SOFT, UiKit.BLUE));
            if (candidates != null && candidates.length() > 0) {
                form.addView(UiKit.gap(a, 8));
                // Mentions candidates only when there are some, e.g. 3 candidates give 3 passende
                // Einsätze sind verfügbar.
                form.addView(UiKit.body(a, candidates.length() == 1
                    ? "Passender Einsatz ist verfügbar."
                    : candidates.length() + " passende Einsätze sind verfügbar."));
            }
        } else {
            form.addView(UiKit.pill(a, paused ? "Pause läuft" : "Eingestempelt",
                paused ? UiKit.ORANGE_SOFT : UiKit.GREEN_SOFT,
                paused ? UiKit.ORANGE : UiKit.GREEN));
            form.addView(UiKit.gap(a, 8));
            // The title falls back from category name to shift title to Einsatz.
            form.addView(UiKit.h3(a, running.optString("category_name", running.optString("shift_title", "Einsatz"))));
            form.addView(UiKit.gap(a, 3));
            form.addView(UiKit.body(a, "Seit " + UiKit.dateTime(running.optString("clock_in"))));
        }
        form.addView(UiKit.gap(a, 14));
        if (running == null) {
            Button in = UiKit.primary(a, "Einstempeln");
            in.setOnClickListener(v -> tabletIn(employeeId, pin, candidates));
            form.addView(in, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50)));
        } else {
            Button pause = UiKit.secondary(a, paused ? "Pause beenden" : "Pause starten");
            // Posts to pause-end or pause-start depending on the pause state captured when the
            // dialog was built.
            pause.setOnClickListener(v -> tabletSimple(employeeId, pin, paused ? "tablet/pause-end" : "tablet/pause-start"));
            form.addView(pause, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 48)));
            form.addView(UiKit.gap(a, 8));
            Button out = UiKit.primary(a, "Ausstempeln");
            // Clock-out starts with an empty choice; deviation fields are added only if the server
            // asks for them.
            out.setOnClickListener(v -> tabletOut(employeeId, pin, new JSONObject()));
            form.addView(out, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50)));
        }
        new AlertDialog.Builder(a).setTitle("Stempeluhr").setView(form).setNegativeButton("Schließen", null).show();
    }

    /**
     * Chooses the clock-in body from the candidate shifts. No candidates posts a free clock-in.
     * Exactly one posts that shift's id without asking. More than one shows a chooser.
     */
    private void tabletIn(int employeeId, String pin, JSONArray candidates) {
        if (candidates == null || candidates.length() == 0) {
            JSONObject body = employeeBody(employeeId, pin);
            put(body, "free_clock", true);
            postTabletIn(employeeId, pin, body);
            return;
        }
        if (candidates.length() == 1) {
            JSONObject shift = candidates.optJSONObject(0);
            JSONObject body = employeeBody(employeeId, pin);
            // A null entry at index 0 falls back to a free clock-in.
            if (shift != null) put(body, "shift_id", shift.optInt("id"));
            else put(body, "free_clock", true);
            postTabletIn(employeeId, pin, body);
            return;
        }
        // One extra slot at the end holds the free-clock option. For example, 3 candidates give
        // labels 0–2 for shifts and index 3 for Freie Stempelung, so which maps directly onto
        // candidates except at the last index.
        String[] labels = new String[candidates.length() + 1];
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject shift = candidates.optJSONObject(i);
            labels[i] = shift == null ? "Einsatz" : shift.optString("category_name", shift.optString("title", "Einsatz")) + " · " + UiKit.dateTime(shift.optString("starts_at"));
        }
        labels[labels.length - 1] = "Freie Stempelung";
        new AlertDialog.Builder(a).setTitle("Einsatz auswählen").setItems(labels, (dialog, which) -> {
            JSONObject body = employeeBody(employeeId, pin);
            if (which == labels.length - 1) put(body, "free_clock", true);
            else {
                JSONObject shift = candidates.optJSONObject(which);
                if (shift != null) put(body, "shift_id", shift.optInt("id"));
            }
            postTabletIn(employeeId, pin, body);
        }).setNegativeButton("Abbrechen", null).show();
    }

    /**
     * Posts the clock-in and handles three follow-ups in order: a location request, an error, or a
     * shift choice requested by the server.
     */
    private void postTabletIn(int employeeId, String pin, JSONObject body) {
        a.api().post("tablet/clock-in", body, result -> a.runOnUiThread(() -> {
            // GPS is tested before ok, so a location demand leads to a retry rather than an error
            // toast. hasGps blocks a second location request for a body that already has
            // coordinates, so a repeated demand falls through to the normal result handling.
            if (gpsRequired(result.code, result.message, result.data) && !hasGps(body)) {
                // The retry reuses the same body object after requestGps has added the coordinates
                // to it.
                requestGps(body, () -> postTabletIn(employeeId, pin, body));
                return;
            }
            if (!result.ok) { UiKit.toast(a, result.message); return; }
            // When the server asks for a shift choice, its candidate list goes back through
            // tabletIn, which posts directly if only one candidate remains.
            if (UiKit.bool(result.data, "shift_selection_required")) {
                tabletIn(employeeId, pin, result.data.optJSONArray("shift_candidates"));
                return;
            }
            UiKit.toast(a, "Erfolgreich eingestempelt.");
            // Every successful clock-in returns to the terminal employee list.
            loadEmployees(true);
        }));
    }

    /**
     * Builds the body from id and PIN and merges choice over it, so deviation fields added on a
     * resubmit travel with the same credentials.
     */
    private void tabletOut(int employeeId, String pin, JSONObject choice) {
        JSONObject body = employeeBody(employeeId, pin);
        merge(body, choice);
        a.api().post("tablet/clock-out", body, result -> a.runOnUiThread(() -> {
            if (!result.ok) { UiKit.toast(a, result.message); return; }
            // A deviation demand opens the choice dialog, and each choice calls this method again
            // with the chosen fields.
            if (UiKit.bool(result.data, "deviation_required")) {
                tabletDeviation(employeeId, pin, result.data.optJSONObject("deviation"));
                return;
            }
            UiKit.toast(a, "Erfolgreich ausgestempelt.");
            loadEmployees(true);
        }));
    }

    /**
     * The message takes the minutes and direction from the deviation, e.g. type late with 20
     * minutes reads 20 Minuten nach dem geplanten Einsatzende; any other type, or no deviation,
     * reads vor. The neutral button differs too: late offers forgot_checkout, other types offer
     * unjustified.
     */
    private void tabletDeviation(int employeeId, String pin, JSONObject deviation) {
        String type = deviation == null ? "" : deviation.optString("type");
        int minutes = deviation == null ? 0 : deviation.optInt("minutes");
        AlertDialog.Builder builder = new AlertDialog.Builder(a)
            .setTitle("Abweichung beim Ausstempeln")
            .setMessage(minutes + " Minuten " + ("late".equals(type) ? "nach" : "vor") + " dem geplanten Einsatzende.")
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Begründen", (dialog, which) -> tabletJustification(employeeId, pin));
        if ("late".equals(type)) builder.setNeutralButton("Ausstempeln vergessen", (dialog, which) -> {
            JSONObject body = new JSONObject();
            put(body, "deviation_choice", "forgot_checkout");
            tabletOut(employeeId, pin, body);
        });
        else builder.setNeutralButton("Unbegründet", (dialog, which) -> {
            JSONObject body = new JSONObject();
            put(body, "deviation_choice", "unjustified");
            tabletOut(employeeId, pin, body);
        });
        builder.show();
    }

    /**
     * Requires a reason of at least 3 characters and a non-empty signature, then resubmits
     * clock-out as justified with the signature's dataUrl.
     */
    private void tabletJustification(int employeeId, String pin) {
        LinearLayout form = dialogBox();
        EditText reason = UiKit.multi(a, "Grund der Abweichung", 3);
        SignatureView signature = new SignatureView(a);
        form.addView(reason);
        form.addView(UiKit.gap(a, 12));
        form.addView(UiKit.h3(a, "Unterschrift"));
        form.addView(UiKit.gap(a, 6));
        form.addView(signature, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 150)));
        Button clear = UiKit.secondary(a, "Unterschrift löschen");
        clear.setOnClickListener(v -> signature.clear());
        form.addView(UiKit.gap(a, 7));
        form.addView(clear, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 44)));
        AlertDialog dialog = new AlertDialog.Builder(a)
            .setTitle("Abweichung begründen")
            .setView(form)
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Ausstempeln", null)
            .create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = reason.getText().toString().trim();
            if (value.length() < 3) { reason.setError("Bitte Grund angeben."); return; }
            if (signature.isEmpty()) { UiKit.toast(a, "Bitte unterschreiben."); return; }
            JSONObject body = new JSONObject();
            put(body, "deviation_choice", "justified");
            put(body, "reason", value);
            put(body, "signature_data", signature.dataUrl());
            // The dialog closes before the post, so a failed clock-out only shows a toast and the
            // reason has to be entered again.
            dialog.dismiss();
            tabletOut(employeeId, pin, body);
        }));
        dialog.show();
    }

    /**
     * Pause start and end share this path. The body is built once so that a GPS retry can add
     * coordinates to it.
     */
    private void tabletSimple(int employeeId, String pin, String endpoint) {
        JSONObject body = employeeBody(employeeId, pin);
        tabletSimple(employeeId, pin, endpoint, body);
    }

    /**
     * Unlike clock-in, the result is toasted either way, and only success reloads the terminal
     * list.
     */
    private void tabletSimple(int employeeId, String pin, String endpoint, JSONObject body) {
        a.api().post(endpoint, body, result -> a.runOnUiThread(() -> {
            if (gpsRequired(result.code, result.message, result.data) && !hasGps(body)) {
                requestGps(body, () -> tabletSimple(employeeId, pin, endpoint, body));
                return;
            }
            UiKit.toast(a, result.ok ? "Stempelstatus aktualisiert." : result.message);
            if (result.ok) loadEmployees(true);
        }));
    }

    /**
     * Requests a location and adds latitude, longitude and accuracy to body before running
     * onReady. A null location ends the flow with a toast, so onReady never runs and nothing is
     * resent.
     */
    private void requestGps(JSONObject body, Runnable onReady) {
        a.requestLocation(location -> a.runOnUiThread(() -> {
            if (location == null) {
                UiKit.toast(a, "Für diese Tablet-Stempelung ist eine Standortposition erforderlich.");
                return;
            }
            put(body, "gps_lat", location.getLatitude());
            put(body, "gps_lng", location.getLongitude());
            put(body, "gps_accuracy", location.getAccuracy());
            onReady.run();
        }));
    }

    /**
     * Both coordinates must be present; accuracy alone does not count.
     */
    private static boolean hasGps(JSONObject body) {
        return body != null && body.has("gps_lat") && body.has("gps_lng");
    }

    /**
     * Any of three signals counts: a true gps_required flag, a code containing GPS in any case, or
     * a message containing gps or standort. For example, code gps_missing and message Standort
     * fehlt both return true.
     */
    private static boolean gpsRequired(String code, String message, JSONObject data) {
        if (data != null && UiKit.bool(data, "gps_required", false)) return true;
        if (code != null && code.toUpperCase(Locale.ROOT).contains("GPS")) return true;
        String value = message == null ? "" : message.toLowerCase(Locale.GERMANY);
        return value.contains("gps") || value.contains("standort");
    }

    /**
     * Prefers a positive id and otherwise falls back to employee_id, e.g. id 0 with employee_id 42
     * gives 42. A result of 0 means there is no usable id.
     */
    private static int employeeId(JSONObject employee) {
        if (employee == null) return 0;
        int id = employee.optInt("id", 0);
        return id > 0 ? id : employee.optInt("employee_id", 0);
    }

    /**
     * Accepts several encodings of the PIN flag. Any of these counts: a true pin_set or has_pin as
     * read by UiKit.bool, a non-zero number in pin_set, or the strings 1, yes, ja or true in any
     * case. For example, pin_set 2 gives true, while "0" or a missing flag gives false.
     */
    private static boolean hasPin(JSONObject employee) {
        if (employee == null) return false;
        if (UiKit.bool(employee, "pin_set", false) || UiKit.bool(employee, "has_pin", false)) return true;
        Object value = employee.opt("pin_set");
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String raw = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(raw) || "yes".equalsIgnoreCase(raw) || "ja".equalsIgnoreCase(raw) || "true".equalsIgnoreCase(raw);
    }

    /**
     * Sends the id under both employee_id and id, together with the PIN; every PIN and clock
     * request starts from this body.
     */
    private JSONObject employeeBody(int employeeId, String pin) {
        JSONObject body = new JSONObject();
        put(body, "employee_id", employeeId);
        put(body, "id", employeeId);
        put(body, "pin", pin);
        return body;
    }

    /**
     * Copies every key of source into target, overwriting keys that already exist. A null source
     * leaves target unchanged.
     */
    private static void merge(JSONObject target, JSONObject source) {
        if (source == null) return;
        java.util.Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try { target.put(key, source.get(key)); } catch (Exception ignored) {}
        }
    }

    /**
     * Vertical container with 20dp side padding, used as the content of each custom form dialog.
     */
    private LinearLayout dialogBox() {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UiKit.dp(a, 20), 0, UiKit.dp(a, 20), 0);
        return box;
    }
}
