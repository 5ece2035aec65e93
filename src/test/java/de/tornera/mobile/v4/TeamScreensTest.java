/*
 * Drives the team screens through the app as employee or admin: tasks, messages, mailbox, profile,
 * employee list, role permissions, support and handbooks. Tests check screen text, recorded
 * requests, field errors and the intents the app starts. One helper finds a spinner by its content
 * description. Another polls the Robolectric shadow for the next started activity and skips the
 * notification permission request. viewed() adds the checks expected of a file handed to a viewer
 * through the app's file provider.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;



import org.json.JSONObject;
import org.junit.Test;

/** Tasks, messages, mailbox, profile, employees, permissions, support and handbooks against the stand-in. */
public class TeamScreensTest extends AppDriver {

    private Spinner spinner(String description) {
        // Matches the whole content description and throws AssertionError when no spinner carries
        // it.
        for (View view : views()) if (view instanceof Spinner && description.contentEquals(view.getContentDescription())) return (Spinner) view;
        throw new AssertionError("No spinner " + description);
    }

    /** The next activity the app starts, the notification permission request left aside. */
    private Intent started() {
        // A one-element array, because the lambda may only write to an effectively final variable.
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            next[0] = shadowOf(activity).getNextStartedActivity();
            // The notification permission request is dropped, and polling continues for the next
            // intent.
            if (next[0] != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next[0].getAction())) next[0] = null;
            return next[0] != null;
        }, "a started activity");
        return next[0];
    }

    /** The next activity the app started, checked as a viewer of a shared file of that type. */
    private Intent viewed(String type) {
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals("de.tornera.mobile.fileprovider", intent.getData().getAuthority());
        // Without the read grant, the viewing app could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return intent;
    }

    /**
     * Spinner index 1 maps to priority "urgent" and to assignee user 7. In the status dialog,
     * index 1 maps to "in_progress" for task 301, sent with revision 2. The history must then show
     * the title change.
     */
    @Test public void tasksAreListedCreatedMovedAndTraced() throws Exception {
        signInAsEmployee();
        open("tasks");
        waitFor("Erste-Hilfe-Kasten prüfen");
        waitFor("Schlüsselübergabe dokumentieren");
        click("Neue Aufgabe");
        type("Titel", "Funkgeräte laden");
        type("Beschreibung", "Alle Geräte im Wachraum an die Ladestation.");
        spinner("Priorität").setSelection(1);
        spinner("Verantwortlich").setSelection(1);
        click("Aufgabe erstellen");
        JSONObject task = posted("tasks/create");
        assertEquals("Funkgeräte laden", task.getString("title"));
        assertEquals("urgent", task.getString("priority"));
        assertEquals(7, task.getInt("assignee_user_id"));
        waitUntil(() -> dialog() == null, "the task dialog to close");
        waitFor("Status ändern");
        click("Status ändern");
        spinner("Status").setSelection(1);
        click("Status speichern");
        JSONObject status = posted("tasks/status");
        assertEquals(301, status.getInt("task_id"));
        assertEquals(2, status.getInt("revision"));
        assertEquals("in_progress", status.getString("status"));

        waitUntil(() -> dialog() == null, "the status dialog to close");
        waitFor("Verlauf");
        click("Verlauf");
        waitFor("Titel: Verbandskasten prüfen → Erste-Hilfe-Kasten prüfen");
    }

    /**
     * The task detail route answers 404. Opening task 399 by intent shows the error toast but
     * still lists the tasks. A refresh must not ask for the gone task again, so exactly one detail
     * GET is recorded.
     */
    @Test public void aNoticeOfAGoneTaskStillListsTheTasksOnce() throws Exception {
        data(d -> route(d, "tasks/detail", new JSONObject("{__error:{status:404,code:'NOT_FOUND',message:'Aufgabe nicht gefunden.'}}")));
        signInAsEmployee();
        // Delivers a new intent to the running activity, as a tap on a notification would.
        controller.newIntent(new Intent(activity, AppActivity.class).putExtra("screen", "tasks").putExtra("task_id", 399L));
        waitForToast("Aufgabe nicht gefunden.");
        waitFor("Erste-Hilfe-Kasten prüfen");
        click("Aktualisieren");
        waitFor("Schlüsselübergabe dokumentieren");
        assertEquals(1, requests("GET", "tasks/detail").size());
    }

    /**
     * A new task without a title is refused. Reopening, status index 0, with a note shorter than
     * 10 characters is refused too: "Fehlt" has 5. Neither dialog may post.
     */
    @Test public void taskDialogsRefuseAMissingTitleAndAnUnfoundedReopening() {
        signInAsEmployee();
        open("tasks");
        waitFor("Schlüsselübergabe dokumentieren");
        click("Neue Aufgabe");
        click("Aufgabe erstellen");
        waitFor("Bitte einen Titel angeben.");
        click("Schließen");
        // Index 1 picks the second "Status ändern" on screen.
        tap("Status ändern", 1);
        spinner("Status").setSelection(0);
        type("Vermerk", "Fehlt");
        click("Status speichern");
        waitFor("Bitte die Wiederöffnung mit mindestens 10 Zeichen begründen.");
        assertTrue(requests("POST", "tasks/create").isEmpty());
        assertTrue(requests("POST", "tasks/status").isEmpty());
    }

    @Test public void adminStartsAnOnboardingChecklist() throws Exception {
        signInAsAdmin();
        open("tasks");
        waitFor("Erste-Hilfe-Kasten prüfen");
        click("Eintritt / Austritt");
        waitFor("Eintritt · Tom Neu · 2/5 erledigt");
        spinner("Mitarbeiter").setSelection(1);
        click("Checkliste erstellen");
        JSONObject start = posted("lifecycle/start");
        assertEquals(11, start.getInt("subject_user_id"));
        assertEquals("onboarding", start.getString("stage"));
        // The onboarding start must carry a 32-character request_key.
        assertEquals(32, start.getString("request_key").length());
    }

    /**
     * Opening thread 12 loads it by id. A reply, an entry delete and a thread delete each post
     * their id, the deletes only after confirmation. A new message to the recipient picked at
     * index 1 goes to user 9, with all_users false.
     */
    @Test public void messagesAreReadAnsweredDeletedAndSent() throws Exception {
        signInAsEmployee();
        open("messages");
        waitFor("Petra Planer");
        tap("Alex Admin", 0);
        waitFor("Kannst du am 12.01. die Nachtschicht übernehmen?");
        waitFor("Ja, das passt.");
        assertEquals(12, requests("GET", "messages/thread").get(0).getJSONObject("query").getInt("thread_id"));
        type("Antwort", "Ich bin ab 22 Uhr da.");
        click("Antwort senden");
        JSONObject reply = posted("messages/reply");
        assertEquals(12, reply.getInt("thread_id"));
        assertEquals("Ich bin ab 22 Uhr da.", reply.getString("message"));
        tap("Für mich löschen", 0);
        click("Bestätigen");
        assertEquals(71, posted("messages/entry-delete").getInt("entry_id"));
        click("Gespräch für mich löschen");
        click("Bestätigen");
        assertEquals(12, posted("messages/thread-delete").getInt("thread_id"));
        waitFor("Petra Planer");

        click("+ Neue Nachricht");
        // The compose dialog is held before the recipient picker opens, so its positive button can
        // still be clicked after the picker closes.
        AlertDialog compose = (AlertDialog) dialog();
        type("Betreff", "Krankmeldung");
        type("Nachricht", "Ich bin morgen krank.");
        click("Empfänger auswählen");
        pick(1);
        click("Übernehmen");
        compose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject sent = posted("messages/send");
        assertEquals("Krankmeldung", sent.getString("subject"));
        assertEquals(9, sent.getJSONArray("user_ids").getInt(0));
        assertEquals(false, sent.getBoolean("all_users"));
    }

    /**
     * An empty reply sets an error on the field. A new message is refused first for a missing
     * subject and text, then for having no recipient. No reply or send POST may be recorded.
     */
    @Test public void messagesRefuseAnEmptyReplyAndAMessageWithoutRecipient() {
        signInAsEmployee();
        open("messages");
        waitFor("Alex Admin");
        tap("Alex Admin", 0);
        waitFor("Ja, das passt.");
        EditText answer = type("Antwort", "");
        click("Antwort senden");
        assertEquals("Bitte eine Antwort eingeben.", String.valueOf(answer.getError()));
        click("+ Neue Nachricht");
        click("Senden");
        waitForToast("Bitte Betreff und Nachricht vollständig ausfüllen.");
        type("Betreff", "Frage");
        type("Nachricht", "Wer hat morgen Frühdienst?");
        click("Senden");
        waitForToast("Bitte mindestens einen Empfänger auswählen.");
        assertTrue(requests("POST", "messages/reply").isEmpty());
        assertTrue(requests("POST", "messages/send").isEmpty());
    }

    /**
     * Opening downloads document 801 and hands abrechnung-2026-12.pdf to a PDF viewer. Sharing
     * starts an intent whose EXTRA_INTENT holds the ACTION_SEND with that file name as its title,
     * as a chooser carries it.
     */
    @Test public void mailboxOpensAndSharesADocument() throws Exception {
        signInAsEmployee();
        open("mailbox");
        waitFor("Entgeltabrechnung Dezember 2026");
        waitFor("Arbeitsbescheinigung");
        waitFor("arbeitsbescheinigung.pdf · 1,5 KB");
        click("Öffnen");
        waitUntil(() -> !requests("GET", "mailbox/document-file").isEmpty(), "the document download");
        assertEquals(801, requests("GET", "mailbox/document-file").get(0).getJSONObject("query").getInt("id"));
        assertTrue(viewed("application/pdf").getData().getPath().endsWith("abrechnung-2026-12.pdf"));
        click("Speichern / teilen");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("abrechnung-2026-12.pdf", share.getStringExtra(Intent.EXTRA_TITLE));
    }

    /**
     * Saving the profile sends the typed phone and email and keeps the stored birth date, which
     * was not typed. The signed-in user in the app state must then hold the new email.
     */
    @Test public void profileShowsDocumentsAndSavesContactData() throws Exception {
        signInAsEmployee();
        open("profile");
        waitFor("Sachkundeprüfung §34a");
        waitFor("Arbeitsvertrag");
        waitFor("Musterstraße 1\n10115 Berlin");
        click("PDF öffnen");
        viewed("application/pdf");
        assertEquals(901, requests("GET", "profile/document-file").get(0).getJSONObject("query").getInt("document_id"));
        click("Profil bearbeiten");
        type("Telefon", "0171 7654321");
        type("E-Mail", "mia.muster@demo.example");
        click("Speichern");
        JSONObject update = posted("profile/update");
        assertEquals("0171 7654321", update.getString("phone"));
        assertEquals("mia.muster@demo.example", update.getString("email"));
        assertEquals("1990-04-17", update.getString("birth_date"));
        waitForToast("Profil gespeichert.");
        assertEquals("mia.muster@demo.example", activity.state().user().getString("email"));
    }

    /**
     * An email without a domain and a birth date in day.month.year form each set an error on their
     * field, and no update is posted.
     */
    @Test public void profileRefusesABadEmailAndBirthDate() {
        signInAsEmployee();
        open("profile");
        waitFor("Arbeitsvertrag");
        click("Profil bearbeiten");
        EditText email = type("E-Mail", "mia.muster");
        click("Speichern");
        assertEquals("Gültige E-Mail-Adresse eingeben.", String.valueOf(email.getError()));
        type("E-Mail", "mia@demo.example");
        EditText birth = type("Geburtsdatum (JJJJ-MM-TT)", "17.04.1990");
        click("Speichern");
        assertEquals("Gültiges Datum als JJJJ-MM-TT eingeben.", String.valueOf(birth.getError()));
        assertTrue(requests("POST", "profile/update").isEmpty());
    }

    /**
     * Employees are sorted by surname, so Admin comes before Muster. Calling starts ACTION_DIAL
     * with the space in the number percent-encoded.
     */
    @Test public void adminSeesEmployeesAndCallsOne() {
        signInAsAdmin();
        open("employees");
        waitFor("2 aktive Mitarbeiter · sortiert nach Nachname");
        assertTrue(screenText().indexOf("Alex Admin") < screenText().indexOf("Mia Muster"));
        click("Anrufen");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0170%201234567", dial.getDataString());
    }

    @Test public void adminGrantsARolePermission() throws Exception {
        signInAsAdmin();
        open("permissions");
        waitFor("Administratoren behalten immer Vollzugriff.");
        waitFor("Einsätze ansehen");
        // Settles once more after the list appears, so the permission toggles are in place before
        // one is clicked.
        settle();
        click("Schichttausch");
        click("Berechtigungen speichern");
        JSONObject saved = posted("permissions/save");
        assertEquals("employee", saved.getString("role"));
        assertEquals("own", saved.getString("time_entry_visibility"));
        // Toggling shift swap inserts shift.swap between the role's existing keys, in the order
        // the screen lists them.
        assertEquals("[\"shifts\",\"shift.swap\",\"tasks\"]", saved.getJSONArray("permission_keys").toString());
        waitForToast("Berechtigungen gespeichert.");
    }

    /**
     * A new support request with an empty subject sets a field error and posts nothing. Once
     * filled, subject and message are posted unchanged.
     */
    @Test public void supportListsRequestsAndSendsANewOne() throws Exception {
        signInAsEmployee();
        open("support");
        waitFor("Stempeluhr zeigt falsche Zeit");
        waitFor("Passwort ändern");
        click("Neue Hilfeanfrage");
        EditText subject = type("Betreff", "");
        click("Senden");
        assertEquals("Betreff fehlt.", String.valueOf(subject.getError()));
        assertTrue(requests("POST", "support/create").isEmpty());
        type("Betreff", "App startet langsam");
        type("Nachricht", "Seit dem Update dauert der Start eine Minute.");
        click("Senden");
        JSONObject created = posted("support/create");
        assertEquals("App startet langsam", created.getString("subject"));
        assertEquals("Seit dem Update dauert der Start eine Minute.", created.getString("message"));
        waitForToast("Hilfeanfrage gesendet.");
    }

    @Test public void handbookOpensTheRolesPdf() throws Exception {
        signInAsEmployee();
        open("handbooks");
        waitFor("Kurzanleitung Mitarbeiter");
        click("PDF öffnen");
        String shared = viewed("application/pdf").getData().getLastPathSegment();
        // The viewed URI's last segment names the copy in the app's cache directory, whose first
        // four bytes must be the PDF header "%PDF".
        byte[] pdf = java.nio.file.Files.readAllBytes(new java.io.File(activity.getCacheDir(), shared).toPath());
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
    }
}
