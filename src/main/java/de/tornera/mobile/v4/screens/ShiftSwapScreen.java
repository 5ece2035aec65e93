/*
 * Fetches one shift-swap summary from the server and turns it into a vertical list of cards: a
 * button to offer one of the user's own future shifts, other people's open offers, pending
 * approvals when any exist, and the user's or the company's swap records depending on role rank.
 * Card buttons open dialogs or confirmations that build a JSON payload and hand it to post, which
 * shows a toast and asks the router to refresh after a successful change. The field data holds the
 * last successful list response and is read again by requestDialog, so it must be set before any
 * card is rendered. Both network callbacks do their view work inside runOnUiThread.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShiftSwapScreen extends BaseScreen {
    /**
     * Starts as an empty object so every optJSONArray lookup returns null instead of failing
     * before the first load; load replaces it as a whole with the successful response.
     */
    private JSONObject data = new JSONObject();

    @Override
    public String key() {
        return "shift-swap";
    }

    @Override
    public View build(AppActivity activity) {
        page(activity, "Schichttausch",
                "Eigene Schichten anbieten, Tauschwünsche einreichen und offene Freigaben bearbeiten.");
        // The placeholder is added and the request started before the page is returned, so build
        // never waits on the network.
        View progress = loading("Schichttausch wird geladen …");
        load(progress);
        return this.page;
    }

    private void load(View placeholder) {
        // The result handler runs its view work inside runOnUiThread, so views are only touched on
        // the UI thread.
        activity.api().get("shift-swaps/list", result -> activity.runOnUiThread(() -> {
            View view;
            // On failure data keeps whatever it held before and only an error view takes the
            // placeholder's place.
            if (!result.ok) {
                view = UiKit.error(activity, result.message);
            } else {
                // Stored before render because render and the dialogs it wires up read this field.
                data = result.data;
                view = render();
            }
            replace(placeholder, view);
        }));
    }

    private View render() {
        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        // Captured once per render; the offer button passes this same array, possibly null, and
        // offerDialog answers null or empty with a toast.
        JSONArray myFutureShifts = data.optJSONArray("my_future_shifts");
        Button offerButton = UiKit.primary(activity, "Eigene Schicht anbieten");
        offerButton.setOnClickListener(view -> offerDialog(myFutureShifts));
        screen.addView(offerButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 50)));
        screen.addView(UiKit.gap(activity, 12));

        screen.addView(UiKit.section(activity, "OFFENE TAUSCHANGEBOTE"));
        screen.addView(UiKit.gap(activity, 5));
        // renderOpen shows an empty-state card for a missing or empty array, whereas the approvals
        // section below is left out entirely.
        renderOpen(screen, data.optJSONArray("open_swaps"));

        JSONArray pendingSwaps = data.optJSONArray("pending_swaps");
        // renderPending has no empty check of its own, so this guard is its precondition and also
        // keeps the header away when nothing is pending.
        if (pendingSwaps != null && pendingSwaps.length() > 0) {
            screen.addView(UiKit.gap(activity, 14));
            screen.addView(UiKit.section(activity, "FREIGABEN"));
            screen.addView(UiKit.gap(activity, 5));
            renderPending(screen, pendingSwaps);
        }

        screen.addView(UiKit.gap(activity, 14));
        // A role rank of 60 or more only changes the heading; the same my_swaps array is rendered
        // either way.
        screen.addView(UiKit.section(activity,
                activity.state().roleRank() >= 60 ? "TAUSCHVORGÄNGE DER FIRMA" : "MEINE TAUSCHVORGÄNGE"));
        screen.addView(UiKit.gap(activity, 5));
        renderMine(screen, data.optJSONArray("my_swaps"));
        return screen;
    }

    private void renderOpen(LinearLayout screen, JSONArray swaps) {
        if (swaps == null || swaps.length() == 0) {
            empty(screen, "Aktuell gibt es keine fremden offenen Tauschangebote.");
            return;
        }
        for (int index = 0; index < swaps.length(); index++) {
            JSONObject swap = swaps.optJSONObject(index);
            // Entries that are not JSON objects are skipped without a card.
            if (swap == null) continue;
            LinearLayout card = UiKit.card(activity);
            card.addView(UiKit.h3(activity, swap.optString("category_name", "Einsatz")));
            card.addView(UiKit.gap(activity, 4));
            card.addView(UiKit.body(activity, UiKit.dateTime(swap.optString("starts_at")) + " – "
                    + UiKit.fmtTime(swap.optString("ends_at"))));

            // org.json's optString yields an empty string for missing keys, and trim drops the
            // joining space: first "Ana" with no last name gives "Ana"; both missing gives "" and
            // hides the line.
            String offeredBy = (swap.optString("first_name") + " " + swap.optString("last_name")).trim();
            if (!offeredBy.isEmpty()) {
                card.addView(UiKit.gap(activity, 4));
                card.addView(UiKit.muted(activity, "Angeboten von " + offeredBy));
            }
            if (!swap.optString("message", "").isEmpty()) {
                card.addView(UiKit.gap(activity, 8));
                card.addView(UiKit.body(activity, swap.optString("message")));
            }

            card.addView(UiKit.gap(activity, 9));
            // A swap without the urgent_replacement key counts as a normal offer.
            boolean directReplacement = UiKit.bool(swap, "urgent_replacement", false);
            if (directReplacement) {
                card.addView(UiKit.muted(activity, swap.optString("eligibility_hint")));
            }
            // Urgent replacements can only be taken over directly, and only when the server allows it.
            Button request = UiKit.primary(activity,
                    directReplacement ? "Dringend: Direkt übernehmen" : "Übernahme / Tausch anfragen");
            // Normal offers are always clickable; urgent ones only when can_take_direct is true,
            // e.g. urgent true with can_take_direct missing gives a disabled button.
            request.setEnabled(!directReplacement || UiKit.bool(swap, "can_take_direct", false));
            request.setOnClickListener(view -> requestDialog(swap));
            card.addView(request, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
            screen.addView(card);
            // Gaps go only between cards, never after the last one.
            if (index < swaps.length() - 1) screen.addView(UiKit.gap(activity, 9));
        }
    }

    private void renderPending(LinearLayout screen, JSONArray swaps) {
        for (int index = 0; index < swaps.length(); index++) {
            JSONObject swap = swaps.optJSONObject(index);
            if (swap == null) continue;
            LinearLayout card = UiKit.card(activity);
            // Offering and requesting names come from offer_* and request_* fields; an empty name
            // falls back to "Mitarbeiter", so both missing reads "Mitarbeiter → Mitarbeiter".
            String from = (swap.optString("offer_first") + " " + swap.optString("offer_last")).trim();
            String to = (swap.optString("request_first") + " " + swap.optString("request_last")).trim();
            card.addView(UiKit.h3(activity, (from.isEmpty() ? "Mitarbeiter" : from) + " → "
                    + (to.isEmpty() ? "Mitarbeiter" : to)));
            card.addView(UiKit.gap(activity, 5));
            card.addView(UiKit.body(activity, swap.optString("category_name", "Einsatz") + " · "
                    + UiKit.dateTime(swap.optString("starts_at"))));

            // A non-empty requested_category means a counter shift was proposed; otherwise the
            // card states it is a plain takeover.
            String requestedCategory = swap.optString("requested_category", "");
            if (!requestedCategory.isEmpty()) {
                card.addView(UiKit.gap(activity, 4));
                card.addView(UiKit.muted(activity, "Gegenschicht: " + requestedCategory + " · "
                        + UiKit.dateTime(swap.optString("requested_starts_at"))));
            } else {
                card.addView(UiKit.gap(activity, 4));
                card.addView(UiKit.muted(activity, "Nur Übernahme, keine Gegenschicht."));
            }

            card.addView(UiKit.gap(activity, 9));
            Button decide = UiKit.primary(activity, "Freigabe bearbeiten");
            decide.setOnClickListener(view -> decisionDialog(swap));
            card.addView(decide, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46)));
            screen.addView(card);
            if (index < swaps.length() - 1) screen.addView(UiKit.gap(activity, 9));
        }
    }

    private void renderMine(LinearLayout screen, JSONArray swaps) {
        if (swaps == null || swaps.length() == 0) {
            empty(screen, "Noch keine Tauschvorgänge.");
            return;
        }
        for (int index = 0; index < swaps.length(); index++) {
            JSONObject swap = swaps.optJSONObject(index);
            if (swap == null) continue;
            LinearLayout card = UiKit.card(activity);
            LinearLayout top = UiKit.row(activity);
            // Zero width with weight 1 lets the title take all leftover space, pushing the status
            // badge to the right edge.
            top.addView(UiKit.h3(activity, swap.optString("category_name", "Einsatz")),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The readable label comes from statusLabel while the raw status value is passed
            // alongside it.
            top.addView(UiKit.status(activity, statusLabel(swap.optString("status")), swap.optString("status")));
            card.addView(top);
            card.addView(UiKit.gap(activity, 5));
            card.addView(UiKit.body(activity, UiKit.dateTime(swap.optString("starts_at"))));

            String offeredBy = (swap.optString("offered_first") + " " + swap.optString("offered_last")).trim();
            String requestedBy = (swap.optString("requested_first") + " " + swap.optString("requested_last")).trim();
            if (!offeredBy.isEmpty() || !requestedBy.isEmpty()) {
                card.addView(UiKit.gap(activity, 4));
                card.addView(UiKit.muted(activity, "Angeboten von " + offeredBy
                        + (requestedBy.isEmpty() ? "" : " · angefragt von " + requestedBy)));
            }
            if (!swap.optString("decision_note", "").isEmpty()) {
                card.addView(UiKit.gap(activity, 7));
                card.addView(UiKit.body(activity, "Entscheidung: " + swap.optString("decision_note")));
            }

            boolean directReplacement = UiKit.bool(swap, "urgent_replacement", false);
            // Cancel appears only for non-urgent swaps whose status is open or pending; delete
            // depends solely on the server's can_delete flag. For example an approved swap with
            // can_delete true shows only the delete button.
            boolean canCancel = !directReplacement && ("open".equals(swap.optString("status"))
                    || "pending".equals(swap.optString("status")));
            boolean canDelete = UiKit.bool(swap, "can_delete", false);
            if (canCancel || canDelete) {
                card.addView(UiKit.gap(activity, 9));
                LinearLayout actions = UiKit.row(activity);
                if (canCancel) {
                    Button cancel = UiKit.secondary(activity, "Stornieren");
                    cancel.setOnClickListener(view -> confirm("Tauschvorgang stornieren?",
                            "Das Angebot bzw. die Anfrage wird zurückgezogen.",
                            () -> action("shift-swaps/cancel", swap)));
                    actions.addView(cancel, new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1f));
                }
                if (canDelete) {
                    Button delete = UiKit.danger(activity, "Löschen");
                    delete.setOnClickListener(view -> confirm("Schichttauscheintrag löschen?",
                            "Der Eintrag wird entfernt und der Löschvorgang protokolliert.",
                            () -> action("shift-swaps/delete", swap)));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, UiKit.dp(activity, 44), 1f);
                    // The left margin spaces the delete button from a cancel button placed before
                    // it in the same row.
                    params.leftMargin = UiKit.dp(activity, 6);
                    actions.addView(delete, params);
                }
                card.addView(actions);
            }
            screen.addView(card);
            if (index < swaps.length() - 1) screen.addView(UiKit.gap(activity, 9));
        }
    }

    private void offerDialog(JSONArray shifts) {
        // Without an offerable shift no dialog opens; the user only gets a toast.
        if (shifts == null || shifts.length() == 0) {
            UiKit.toast(activity, "Keine noch nicht angebotene zukünftige eigene Schicht verfügbar.");
            return;
        }
        Spinner selector = new Spinner(activity);
        // labels produces one entry per array element, so a spinner position is also the index
        // into shifts.
        selector.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                labels(shifts)));
        EditText message = UiKit.multi(activity, "Hinweis (optional)", 2);
        LinearLayout body = dialogBox();
        body.addView(selector);
        body.addView(UiKit.gap(activity, 8));
        body.addView(message);
        new AlertDialog.Builder(activity)
                .setTitle("Schicht anbieten")
                .setView(body)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Anbieten", (dialog, which) -> {
                    // The spinner position maps straight back into shifts; a non-object entry
                    // there yields null and nothing is sent.
                    JSONObject selected = shifts.optJSONObject(selector.getSelectedItemPosition());
                    if (selected == null) return;
                    JSONObject payload = new JSONObject();
                    // optInt gives 0 when the shift has no id.
                    put(payload, "shift_id", selected.optInt("id"));
                    put(payload, "message", message.getText().toString().trim());
                    post("shift-swaps/offer", payload);
                }).show();
    }

    private void requestDialog(JSONObject swap) {
        // Urgent replacements skip the counter-shift choice: after confirmation only swap_id is
        // sent via action, and without can_take_direct the method returns silently.
        if (UiKit.bool(swap, "urgent_replacement", false)) {
            if (!UiKit.bool(swap, "can_take_direct", false)) return;
            confirm("Schicht direkt übernehmen?",
                    swap.optString("category_name") + " · " + UiKit.dateTime(swap.optString("starts_at")),
                    () -> action("shift-swaps/request", swap));
            return;
        }

        // Reads the current data field rather than the array render captured.
        JSONArray mine = data.optJSONArray("my_future_shifts");
        int count = mine == null ? 0 : mine.length();
        // Option 0 is a plain takeover; the others offer one of the user's own shifts in exchange.
        String[] options = new String[count + 1];
        options[0] = "Nur diese Schicht übernehmen";
        for (int index = 0; index < count; index++) {
            JSONObject shift = mine.optJSONObject(index);
            options[index + 1] = "Tausch gegen " + (shift == null ? "Einsatz"
                    : shift.optString("category_name", "Einsatz") + " · "
                    + UiKit.dateTime(shift.optString("starts_at")));
        }
        Spinner selector = new Spinner(activity);
        selector.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, options));
        LinearLayout body = dialogBox();
        body.addView(UiKit.body(activity, "Übernahme oder eigene Gegenschicht auswählen."));
        body.addView(UiKit.gap(activity, 8));
        body.addView(selector);
        new AlertDialog.Builder(activity)
                .setTitle("Tauschwunsch einreichen")
                .setView(body)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Einreichen", (dialog, which) -> {
                    JSONObject payload = new JSONObject();
                    put(payload, "swap_id", swap.optInt("id"));
                    // Uses shift_id, falls back to offered_shift_id, and ends at 0 when neither is
                    // present.
                    put(payload, "offered_shift_id", swap.optInt("shift_id", swap.optInt("offered_shift_id")));
                    int selectedIndex = selector.getSelectedItemPosition();
                    // Options are shifted by one against mine: spinner position 2 selects mine
                    // index 1. Position 0 leaves requested_shift_id out of the payload, which
                    // marks a plain takeover.
                    if (selectedIndex > 0 && mine != null) {
                        JSONObject counterShift = mine.optJSONObject(selectedIndex - 1);
                        if (counterShift != null) put(payload, "requested_shift_id", counterShift.optInt("id"));
                    }
                    post("shift-swaps/request", payload);
                }).show();
    }

    private void decisionDialog(JSONObject swap) {
        EditText note = UiKit.multi(activity, "Notiz (optional)", 2);
        // Buttons get null listeners here so their handlers can be replaced after show; a handler
        // set directly on the button stops the dialog from closing by itself, hence the explicit
        // dismiss calls.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Schichttausch freigeben")
                .setView(note)
                .setNegativeButton("Abbrechen", null)
                .setNeutralButton("Ablehnen", null)
                .setPositiveButton("Freigeben", null)
                .create();
        // Button handlers are attached once the dialog is shown, as the buttons only exist then.
        dialog.setOnShowListener(opened -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                // The note is trimmed and sent even when empty.
                decide(swap, "approve", note.getText().toString().trim());
                dialog.dismiss();
            });
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                decide(swap, "reject", note.getText().toString().trim());
                dialog.dismiss();
            });
        });
        dialog.show();
    }

    /**
     * decision is "approve" or "reject", passed by the two decision buttons.
     */
    private void decide(JSONObject swap, String decision, String note) {
        JSONObject payload = new JSONObject();
        put(payload, "swap_id", swap.optInt("id"));
        put(payload, "decision", decision);
        put(payload, "decision_note", note);
        post("shift-swaps/decide", payload);
    }

    /**
     * Cancel, delete and direct takeover all send a payload carrying only swap_id; the endpoint
     * alone tells them apart.
     */
    private void action(String endpoint, JSONObject swap) {
        JSONObject payload = new JSONObject();
        put(payload, "swap_id", swap.optInt("id"));
        post(endpoint, payload);
    }

    private void post(String endpoint, JSONObject payload) {
        activity.api().post(endpoint, payload, result -> activity.runOnUiThread(() -> {
            // A failed change shows the server's message and skips the refresh, so the visible
            // list stays as it was.
            if (!result.ok) {
                UiKit.toast(activity, result.message);
                return;
            }
            // An assigned flag in the response means the shift was handed over immediately; any
            // other success gets the generic message.
            UiKit.toast(activity, UiKit.bool(result.data, "assigned", false)
                    ? "Schicht direkt übernommen." : "Schichttausch aktualisiert.");
            // Each successful change triggers a router refresh.
            activity.router().refresh();
        }));
    }

    /**
     * Shared empty-state card for the open offers and the user's own swaps.
     */
    private void empty(LinearLayout screen, String message) {
        LinearLayout card = UiKit.card(activity);
        card.addView(UiKit.body(activity, message));
        screen.addView(card);
    }

    private String[] labels(JSONArray source) {
        // One label per source element, even for non-object entries which read "Einsatz", so
        // positions never drift from array indices.
        String[] labels = new String[source.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject item = source.optJSONObject(index);
            labels[index] = item == null ? "Einsatz"
                    : item.optString("category_name", "Einsatz") + " · "
                    + UiKit.dateTime(item.optString("starts_at"));
        }
        return labels;
    }

    private static String statusLabel(String status) {
        if ("open".equals(status)) return "Offen";
        if ("pending".equals(status)) return "Freigabe ausstehend";
        if ("approved".equals(status)) return "Freigegeben";
        if ("rejected".equals(status)) return "Abgelehnt";
        if ("cancelled".equals(status)) return "Storniert";
        // Unknown statuses are shown as received, e.g. "expired" stays "expired"; null or empty
        // becomes "Status".
        return status == null || status.isEmpty() ? "Status" : status;
    }

    private LinearLayout dialogBox() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        // 20 dp of horizontal padding only, so dialog content lines up with the dialog title while
        // adding no vertical space.
        result.setPadding(UiKit.dp(activity, 20), 0, UiKit.dp(activity, 20), 0);
        return result;
    }
}
