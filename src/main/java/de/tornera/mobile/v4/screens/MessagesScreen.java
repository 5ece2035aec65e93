/*
 * Shows private one-to-one message threads: build either lists all threads or opens the one whose
 * id is stored in state().selectedMessageThreadId, and swaps a loading placeholder for the result
 * once the API answers. Navigation works by writing that id and asking the router to refresh, so
 * the rebuilt screen picks list or conversation, with zero meaning the list. The perspective
 * field, refreshed from each thread response, decides which side counts as own in bubbles and
 * which fallback partner name is shown. Replies, per-account deletes and new messages post to the
 * API and refresh on success.
 */
package de.tornera.mobile.v4.screens;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.tornera.mobile.v4.AppActivity;
import de.tornera.mobile.v4.BaseScreen;
import de.tornera.mobile.v4.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessagesScreen extends BaseScreen {
    /**
     * Starts as "employee" until a response supplies "perspective"; later responses pass the
     * current value as the optString fallback, so the last known side is kept when the key is
     * missing.
     */
    private String perspective = "employee";

    @Override public String key() { return "messages"; }

    @Override public View build(AppActivity activity) {
        page(activity, "Nachrichten", "Private 1:1-Gespräche. Antworten bleiben im jeweiligen Gespräch.");

        Button compose = UiKit.primary(a, "+ Neue Nachricht");
        compose.setOnClickListener(view -> compose());
        page.addView(compose, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 48)));
        page.addView(UiKit.gap(a, 10));

        // The placeholder is the view that loadThreads or openThread later swaps out through
        // replace, so it must be added before either request starts.
        LinearLayout placeholder = loading("Nachrichten werden geladen …");
        // Any positive id opens that conversation; the back buttons, thread deletion and a sent
        // new message all reset the id to 0, which brings the list back on the next refresh.
        if (a.state().selectedMessageThreadId > 0) openThread(placeholder, a.state().selectedMessageThreadId);
        else loadThreads(placeholder);

        return page;
    }

    private void loadThreads(View placeholder) {
        // View work is posted through runOnUiThread so the swap happens on the main thread,
        // whatever thread delivers the response.
        a.api().get("messages/threads", r -> a.runOnUiThread(() -> {
            View content;
            if (!r.ok) content = UiKit.error(a, r.message);
            else {
                perspective = r.data.optString("perspective", perspective);
                content = renderThreads(r.data);
            }
            replace(placeholder, content);
        }));
    }

    private View renderThreads(JSONObject data) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        JSONArray rows = data.optJSONArray("threads");
        // The list is read from "threads" first and from "items" as a second choice; if both are
        // missing or empty, a single hint card is shown instead.
        if (rows == null) rows = data.optJSONArray("items");
        if (rows == null || rows.length() == 0) {
            LinearLayout empty = UiKit.card(a);
            empty.addView(UiKit.muted(a, "Noch keine Nachrichten. Sobald ein Gespräch vorhanden ist, erscheint es hier."));
            box.addView(empty);
            return box;
        }

        for (int i = 0; i < rows.length(); i++) {
            JSONObject thread = rows.optJSONObject(i);
            if (thread == null) continue;
            // The id prefers "thread_id", then "id", then 0; it is captured here so each row's
            // click handler keeps its own value.
            int id = thread.optInt("thread_id", thread.optInt("id"));
            LinearLayout row = UiKit.card(a);

            LinearLayout head = UiKit.row(a);
            String partner = threadPerson(thread);
            head.addView(UiKit.h3(a, partner), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            int unread = thread.optInt("unread_count");
            if (unread > 0) head.addView(UiKit.pill(a, unread + " neu", UiKit.ORANGE_SOFT, UiKit.ORANGE));
            row.addView(head);

            String subject = thread.optString("subject", "Nachricht");
            row.addView(UiKit.gap(a, 4));
            row.addView(UiKit.strong(a, subject));
            // Runs of whitespace, line breaks included, collapse to one space. Anything longer
            // than 150 characters is cut to 147 plus an ellipsis, so a 200-character message shows
            // as 148 characters.
            String preview = thread.optString("last_message").replaceAll("\\s+", " ").trim();
            if (preview.length() > 150) preview = preview.substring(0, 147) + "…";
            if (!preview.isEmpty()) {
                row.addView(UiKit.gap(a, 4));
                String side = thread.optString("last_sender_side");
                // The prefix names the side that wrote the last message; an unknown or missing
                // side gets no prefix.
                String prefix = "employee".equals(side) ? "Mitarbeiter: " : "staff".equals(side) ? "Leitung: " : "";
                row.addView(UiKit.body(a, prefix + preview));
            }
            // "updated_at" is preferred over "last_message_at"; if both are empty, no time line is
            // added.
            String time = thread.optString("updated_at", thread.optString("last_message_at"));
            if (!time.isEmpty()) { row.addView(UiKit.gap(a, 4)); row.addView(UiKit.muted(a, UiKit.fmtDateTime(time))); }

            // Tapping a row only stores the id and refreshes; the rebuilt screen then loads the
            // conversation through openThread.
            row.setOnClickListener(view -> {
                a.state().selectedMessageThreadId = id;
                a.router().refresh();
            });
            box.addView(row);
            box.addView(UiKit.gap(a, 8));
        }
        return box;
    }

    /**
     * Resolves a display name from "person_name", then from first and last name, and only then by
     * perspective: staff see "employee_name", everyone else sees "staff_name", each with a generic
     * default.
     */
    private String threadPerson(JSONObject thread) {
        String name = thread.optString("person_name");
        if (name.isEmpty()) {
            String first = thread.optString("first_name");
            String last = thread.optString("last_name");
            // Concatenating without a space detects when both parts are blank. A first name of
            // "Anna" with an empty last name gives "Anna", with no trailing space after the trim.
            name = (first + last).trim().isEmpty() ? "" : (first + " " + last).trim();
        }
        if (!name.isEmpty()) return name;
        if ("staff".equals(perspective)) return thread.optString("employee_name", "Mitarbeiter");
        return thread.optString("staff_name", "Leitung");
    }

    /**
     * On failure the error view includes its own back button that clears the selection, so a
     * thread that cannot be loaded does not trap the screen in a failing view.
     */
    private void openThread(View placeholder, int id) {
        a.api().get("messages/thread", jsonWith("thread_id", id), r -> a.runOnUiThread(() -> {
            View content;
            if (!r.ok) {
                LinearLayout box = new LinearLayout(a);
                box.setOrientation(LinearLayout.VERTICAL);
                box.addView(UiKit.error(a, r.message));
                box.addView(UiKit.gap(a, 8));
                Button back = UiKit.secondary(a, "Zurück zu Gesprächen");
                back.setOnClickListener(view -> { a.state().selectedMessageThreadId = 0; a.router().refresh(); });
                box.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 44)));
                content = box;
            } else {
                // The perspective must be updated before rendering, because messageBubble reads it
                // to decide which entries are the user's own.
                perspective = r.data.optString("perspective", perspective);
                content = renderConversation(id, r.data);
            }
            replace(placeholder, content);
        }));
    }

    private View renderConversation(int id, JSONObject data) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);

        Button back = UiKit.secondary(a, "← Alle Gespräche");
        back.setOnClickListener(view -> { a.state().selectedMessageThreadId = 0; a.router().refresh(); });
        box.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 44)));
        box.addView(UiKit.gap(a, 8));

        JSONObject thread = data.optJSONObject("thread");
        // The thread may come nested under "thread" or as the top-level object itself; the
        // subject, partner and entries lookups work with either shape.
        if (thread == null) thread = data;

        LinearLayout header = UiKit.card(a);
        header.addView(UiKit.section(a, "PRIVATES 1:1-GESPRÄCH"));
        header.addView(UiKit.gap(a, 4));
        header.addView(UiKit.h3(a, thread.optString("subject", "Nachricht")));
        header.addView(UiKit.gap(a, 3));
        header.addView(UiKit.muted(a, "Gespräch mit " + threadPerson(thread)));
        Button deleteThread = UiKit.danger(a, "Gespräch für mich löschen");
        // Deletion goes through a confirmation first and only removes the thread for this account,
        // as the dialog text tells the user.
        deleteThread.setOnClickListener(view -> confirm("Gespräch für dich löschen?", "Der Verlauf verschwindet für dein Konto. Die andere Seite behält ihre Kopie.", () -> deleteThread(id)));
        header.addView(UiKit.gap(a, 8));
        header.addView(deleteThread, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 42)));
        box.addView(header);
        box.addView(UiKit.gap(a, 10));

        // Entries are searched in this order: the thread's "entries", then the top-level
        // "entries", then "messages".
        JSONArray entries = thread.optJSONArray("entries");
        if (entries == null) entries = data.optJSONArray("entries");
        if (entries == null) entries = data.optJSONArray("messages");
        if (entries == null || entries.length() == 0) {
            LinearLayout empty = UiKit.card(a);
            empty.addView(UiKit.muted(a, "In diesem Gespräch gibt es noch keine Nachrichten."));
            box.addView(empty);
        } else {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                box.addView(messageBubble(entry));
                box.addView(UiKit.gap(a, 7));
            }
        }

        LinearLayout reply = UiKit.card(a);
        reply.addView(UiKit.h3(a, "Antwort schreiben"));
        reply.addView(UiKit.gap(a, 7));
        EditText message = UiKit.multi(a, "Antwort", 4);
        reply.addView(message);
        reply.addView(UiKit.gap(a, 8));
        Button send = UiKit.primary(a, "Antwort senden");
        // The EditText itself is passed on so sendReply can read the text at click time and show
        // validation errors inline on the field.
        send.setOnClickListener(view -> sendReply(id, message));
        reply.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 46)));
        box.addView(reply);
        return box;
    }

    private View messageBubble(JSONObject entry) {
        String side = entry.optString("sender_side");
        // Own messages are those sent from the same side as the current perspective.
        boolean mine = ("employee".equals(perspective) && "employee".equals(side)) || ("staff".equals(perspective) && "staff".equals(side));
        // Gravity pushes own bubbles to the right edge and the other side's bubbles to the left.
        LinearLayout wrap = new LinearLayout(a);
        wrap.setGravity(mine ? Gravity.END : Gravity.START);

        LinearLayout bubble = mine ? UiKit.softCard(a) : UiKit.card(a);
        bubble.setPadding(UiKit.dp(a, 14), UiKit.dp(a, 11), UiKit.dp(a, 14), UiKit.dp(a, 11));
        // Own entries always read "Du". Other entries use "sender_name", falling back by side; any
        // side other than "employee" falls back to "Leitung".
        String name = mine ? "Du" : entry.optString("sender_name", "employee".equals(side) ? "Mitarbeiter" : "Leitung");
        bubble.addView(UiKit.strong(a, name));
        bubble.addView(UiKit.gap(a, 3));
        bubble.addView(UiKit.body(a, entry.optString("message")));
        bubble.addView(UiKit.gap(a, 4));
        bubble.addView(UiKit.muted(a, UiKit.fmtDateTime(entry.optString("created_at"))));

        // The entry id prefers "id", then "entry_id"; the delete link appears only when the id is
        // positive, so an entry without an id cannot be deleted from here.
        int entryId = entry.optInt("id", entry.optInt("entry_id"));
        if (entryId > 0) {
            TextView delete = UiKit.muted(a, "Für mich löschen");
            delete.setTextColor(UiKit.RED);
            delete.setPadding(0, UiKit.dp(a, 6), 0, 0);
            delete.setOnClickListener(view -> confirm("Nachricht für dich löschen?", "Die Nachricht wird für dein Konto ausgeblendet.", () -> deleteEntry(entryId)));
            bubble.addView(delete);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 36dp margin on the side opposite the alignment narrows each bubble, which offsets the
        // two sides visibly.
        if (mine) lp.leftMargin = UiKit.dp(a, 36); else lp.rightMargin = UiKit.dp(a, 36);
        wrap.addView(bubble, lp);
        return wrap;
    }

    /**
     * The text is trimmed before checking; empty text and text longer than 12000 characters set an
     * error on the field and send nothing. On success the refresh reloads the same thread, because
     * the selection is left unchanged.
     */
    private void sendReply(int thread, EditText message) {
        String text = message.getText().toString().trim();
        if (text.isEmpty()) { message.setError("Bitte eine Antwort eingeben."); return; }
        if (text.length() > 12000) { message.setError("Die Antwort darf maximal 12.000 Zeichen enthalten."); return; }
        JSONObject body = new JSONObject();
        put(body, "thread_id", thread);
        put(body, "message", text);
        a.api().post("messages/reply", body, r -> a.runOnUiThread(() -> {
            UiKit.toast(a, r.ok ? "Antwort gesendet." : r.message);
            if (r.ok) a.router().refresh();
        }));
    }

    private void deleteEntry(int entry) {
        JSONObject body = new JSONObject();
        put(body, "entry_id", entry);
        a.api().post("messages/entry-delete", body, r -> a.runOnUiThread(() -> {
            UiKit.toast(a, r.ok ? "Nachricht für dich gelöscht." : r.message);
            if (r.ok) a.router().refresh();
        }));
    }

    /**
     * On success the selection is cleared before refreshing, so the screen returns to the list
     * instead of reloading the deleted thread.
     */
    private void deleteThread(int thread) {
        JSONObject body = new JSONObject();
        put(body, "thread_id", thread);
        a.api().post("messages/thread-delete", body, r -> a.runOnUiThread(() -> {
            UiKit.toast(a, r.ok ? "Gespräch für dich gelöscht." : r.message);
            if (r.ok) { a.state().selectedMessageThreadId = 0; a.router().refresh(); }
        }));
    }

    /**
     * Recipients are loaded before any dialog opens; if the request fails, only a toast appears
     * and no form is shown.
     */
    private void compose() {
        a.api().get("messages/recipients", r -> a.runOnUiThread(() -> {
            if (!r.ok) { UiKit.toast(a, r.message); return; }
            showCompose(r.data);
        }));
    }

    private void showCompose(JSONObject data) {
        JSONArray recipientData = data.optJSONArray("recipients");
        // A missing "recipients" array becomes an empty one, so the dialog still opens but has
        // nothing to choose from.
        JSONArray people = recipientData == null ? new JSONArray() : recipientData;
        String[] labels = new String[people.length()];
        // The selected array is shared by the chooser dialog and the send handler, and its indexes
        // match those of labels and people. Reopening the chooser therefore shows the earlier
        // ticks.
        boolean[] selected = new boolean[people.length()];
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            // A label is the full name, followed by " · " and the email when one is present; null
            // entries get a generic label.
            labels[i] = person == null ? "Empfänger" : fullName(person) + (person.optString("email").isEmpty() ? "" : " · " + person.optString("email"));
        }

        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(UiKit.dp(a, 20), 0, UiKit.dp(a, 20), 0);
        EditText subject = UiKit.input(a, "Betreff");
        EditText message = UiKit.multi(a, "Nachricht", 5);
        TextView chosen = UiKit.muted(a, "Noch kein einzelner Empfänger ausgewählt.");

        Button choose = UiKit.secondary(a, "Empfänger auswählen");
        choose.setOnClickListener(view -> new AlertDialog.Builder(a)
                .setTitle("Empfänger auswählen")
                .setMultiChoiceItems(labels, selected, (d, which, isChecked) -> selected[which] = isChecked)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Übernehmen", (d, which) -> {
                    // Only the summary text is updated here; the actual choices already live in
                    // selected, written on each tick.
                    int count = 0;
                    for (boolean s : selected) if (s) count++;
                    chosen.setText(count == 0 ? "Noch kein einzelner Empfänger ausgewählt." : count + " Empfänger ausgewählt.");
                })
                .show());

        CheckBox all = new CheckBox(a);
        all.setText("An gesamte Firma senden");
        form.addView(choose, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 44)));
        form.addView(chosen);
        // The company-wide checkbox is shown only for roleRank 60 and above. Below that it stays
        // unchecked and never added to the form, so all_users is always sent as false.
        if (a.state().roleRank() >= 60) form.addView(all);
        form.addView(UiKit.gap(a, 8));
        form.addView(subject, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(a, 50)));
        form.addView(UiKit.gap(a, 8));
        form.addView(message);

        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("Neue Nachricht")
                .setView(form)
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Senden", null)
                .create();
        // The positive button's listener is replaced once the dialog is shown, because the default
        // handler would close the dialog even when validation fails; this way the form stays open
        // with its input.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String subjectText = subject.getText().toString().trim();
            String messageText = message.getText().toString().trim();
            if (subjectText.isEmpty() || messageText.isEmpty()) { UiKit.toast(a, "Bitte Betreff und Nachricht vollständig ausfüllen."); return; }
            JSONArray recipients = new JSONArray();
            for (int i = 0; i < selected.length; i++) if (selected[i]) {
                JSONObject person = people.optJSONObject(i);
                // Null entries are skipped, and a person without an "id" contributes 0.
                if (person != null) recipients.put(person.optInt("id"));
            }
            // Sending needs either the company-wide option or at least one selected recipient.
            if (!all.isChecked() && recipients.length() == 0) { UiKit.toast(a, "Bitte mindestens einen Empfänger auswählen."); return; }
            JSONObject body = new JSONObject();
            put(body, "subject", subjectText);
            put(body, "message", messageText);
            put(body, "all_users", all.isChecked());
            // user_ids is sent even when all_users is true, carrying whatever individual picks
            // were made.
            put(body, "user_ids", recipients);
            a.api().post("messages/send", body, result -> a.runOnUiThread(() -> {
                UiKit.toast(a, result.ok ? "Nachricht gesendet." : result.message);
                // The dialog closes only on success. The selection is cleared so the refresh shows
                // the list, where the new thread should appear.
                if (result.ok) { dialog.dismiss(); a.state().selectedMessageThreadId = 0; a.router().refresh(); }
            }));
        }));
        dialog.show();
    }
}
