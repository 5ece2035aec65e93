/*
 * The tests sign in as employee or admin and walk the company, accounting, material, tablet and
 * Mehr screens. Each one checks the texts that the stub's sample data puts on screen and the
 * requests the app logs. Several tests edit the data file between steps to switch the server's
 * answers, for example into tablet mode. The tablet tests also check input validation: a refused
 * save must leave no POST in the log.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Company area, accounting, material, tablet, the Mehr hub and the company workspace against the stand-in. */
public class CompanyScreensTest extends AppDriver {
    /**
     * Signed in as admin so the company sections are available; each card opens a dialog with its
     * details.
     */
    @Test public void companySectionsShowTheirData() throws Exception {
        signInAsAdmin();
        open("company");
        String[][] cards = {{"Objekte", "• Objekt Nord\n• Klinikum Süd"}, {"Pausenregeln", "• ab 9:00 h: 0:45 h Pause"},
            {"Zulagen", "Nachtzeit: 22:00 – 06:00"}, {"QR & NFC", "• NFC · Tiefgarage · inaktiv"},
            {"E-Mail", "SMTP: mail.demo.example:587 · TLS"}, {"Datenschutz", "Gelöschte Mitarbeiter: 400 Tage"},
            {"Änderungsprotokolle", "Angelegt · Objekt #4\n  Alex Admin"},
            {"Vertrag & Abrechnung", "Offener Tarifwechsel: Business 100 · geplant"}, {"Fotovorlagen", "• Schadensmeldung"}};
        for (String[] card : cards) {
            tap(card[0]);
            waitFor(card[1]);
            // Closing the dialog matters: views() and screenText() put an open dialog first, so
            // the next tap or wait would otherwise search inside the old dialog.
            click("OK");
        }
        // The audit list is fetched with a query limit of 50; only the first logged GET is
        // checked.
        assertEquals("50", requests("GET", "company/audit").get(0).getJSONObject("query").optString("limit"));
    }

    /**
     * Each accounting entry navigates away, so the test reopens accounting before it taps the next
     * entry.
     */
    @Test public void accountingOpensCustomersInvoicesPayrollAndIntegrations() {
        signInAsAdmin();
        open("accounting");
        tap("Kunden & Rechnungen");
        assertEquals("customers-invoices", activity.router().current());
        for (String text : new String[]{"K-17 · Immobilien Nord GmbH", "K-18 · Klinikum Süd", "RE-2026-041", "1234,56 €", "RE-2026-042"}) waitFor(text);
        open("accounting");
        tap("DATEV / Lohn");
        for (String text : new String[]{"DATEV LODAS", "10 · Objektschutz", "20 · Nachtdienst"}) waitFor(text);
        open("accounting");
        tap("Schnittstellen");
        for (String text : new String[]{"DATEV Unternehmen online", "lexoffice", "Erfolgreich", "Zugang abgelaufen"}) waitFor(text);
    }

    @Test public void materialIsSignedAndAReceiptOpened() throws Exception {
        signInAsEmployee();
        open("material-signatures");
        for (String text : new String[]{"Ausgabe Dienstkleidung", "Rückgabe Schlüssel", "Herausgeber · offen"}) waitFor(text);
        tap("Prüfen & unterschreiben");
        // The first attempt without a drawn stroke is refused with a toast; only after
        // drawSignature does the click post the signature.
        click("Verbindlich unterschreiben");
        waitForToast("Bitte zuerst unterschreiben.");
        drawSignature();
        click("Verbindlich unterschreiben");
        JSONObject signed = posted("material/signatures/12/sign");
        assertEquals("recipient", signed.getString("role"));
        // The signature goes out as a PNG data URI with the role recipient; the toast then reports
        // that a second signature is still open.
        assertTrue(signed.getString("signature_data").startsWith("data:image/png;base64,"));
        waitForToast("Unterschrift gespeichert. Die zweite Unterschrift ist noch offen.");
        open("material-receipts");
        waitFor("MB-2026-032");
        click("PDF-Beleg öffnen");
        Intent[] view = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so the loop keeps polling until
        // an ACTION_VIEW intent shows up; the one-element array carries that intent out of the
        // lambda.
        waitUntil(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()), "PDF viewer");
        assertEquals("application/pdf", view[0].getType());
        // Opening the PDF receipt must fetch its file exactly once.
        assertEquals(1, requests("GET", "material/receipts/31/file").size());
    }

    @Test public void moreListsEntriesPerPermissionOpensThemAndTheWorkspace() {
        signInAsEmployee();
        open("more");
        waitFor("Dienstanweisungen");
        // The employee's Mehr list leaves out the admin-only entries for break rules and payroll.
        assertFalse(screenText().contains("Pausenregeln"));
        assertFalse(screenText().contains("DATEV / Lohn"));
        tap("Meine Materialbelege");
        assertEquals("material-receipts", activity.router().current());
        open("more");
        click("Alle Funktionen");
        // Robolectric records the started intent but launches no activity, so the test builds the
        // workspace activity from that intent itself and tears it down afterwards.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<CompanyWorkspaceActivity> workspace = Robolectric.buildActivity(CompanyWorkspaceActivity.class, intent).setup();
        settle();
        WebView web = find(workspace.get().getWindow().getDecorView(), WebView.class);
        // The workspace's WebView must have loaded the start address from CompanyWorkspacePolicy,
        // and the activity must not be finishing.
        assertEquals(CompanyWorkspacePolicy.START, shadowOf(web).getLastLoadedUrl());
        assertFalse(workspace.get().isFinishing());
        workspace.pause().stop().destroy();
    }

    /**
     * Depth-first search that returns the first view of the type, checking the view itself before
     * its children; unlike views(), it also looks at views that are not shown.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void tabletSavesItsDeviceAndAPinAndRefusesAShortPin() throws Exception {
        signInAsAdmin();
        open("tablet");
        waitFor("Empfang Nord");
        click("Objekt / Gerätename ändern");
        // A name of only a space is rejected with an error on the input, so the blank check runs
        // on trimmed text.
        EditText name = type("Gerätename", " ");
        click("Speichern");
        assertEquals("Gerätename eingeben.", String.valueOf(name.getError()));
        type("Gerätename", "Empfang Süd");
        // Sets every shown spinner to its second entry; with the sample data this selection posts
        // category_id 4.
        for (View view : views()) if (view instanceof Spinner) ((Spinner) view).setSelection(1);
        click("Speichern");
        JSONObject config = posted("tablet/config");
        assertEquals(4, config.getInt("category_id"));
        assertEquals("Empfang Süd", config.getString("device_name"));
        click("PINs verwalten");
        // The second entry of the PIN list is an employee without a PIN; picking it opens the PIN
        // form.
        assertEquals("Tom Wache · 1008 · PIN fehlt · antippen zum Einrichten", pick(1));
        // Three digits is below the 6 to 12 allowed, so the form shows an error and tablet/pin-set
        // stays unposted.
        EditText pin = type("PIN (6–12 Ziffern)", "123");
        type("PIN wiederholen", "123");
        click("PIN speichern");
        assertEquals("PIN muss 6 bis 12 Ziffern haben.", String.valueOf(pin.getError()));
        assertTrue(requests("POST", "tablet/pin-set").isEmpty());
        // Seven digits falls within 6 to 12, so this PIN is posted with the picked employee's id.
        type("PIN (6–12 Ziffern)", "4711081");
        type("PIN wiederholen", "4711081");
        click("PIN speichern");
        JSONObject pinSet = posted("tablet/pin-set");
        assertEquals(8, pinSet.getInt("employee_id"));
        assertEquals("4711081", pinSet.getString("pin"));
    }

    @Test public void tabletModeStartsWithoutNavigationOrBackAndEndsAfterConfirming() throws Exception {
        signInAsAdmin();
        open("tablet");
        waitFor("Empfang Nord");
        // The trailing " | " matches a whole text view, because screenText joins the texts with
        // that separator.
        assertTrue(screenText().contains("Objekt Nord | ") && screenText().contains("Kalender | "));
        // The config is switched to tablet mode before starting, so the reload after tablet/start
        // shows the terminal.
        data(d -> d.getJSONObject("routes").getJSONObject("tablet/config").put("mode", "tablet"));
        click("Tabletbetrieb starten");
        posted("tablet/start");
        waitFor("Stempelterminal öffnen");
        assertTrue(activity.state().tabletModeActive);
        assertFalse(screenText().contains("Kalender | ") || screenText().contains("PINs verwalten"));
        // In tablet mode back must keep the tablet screen and its terminal button.
        activity.onBackPressed();
        settle();
        assertEquals("tablet", activity.router().current());
        assertTrue(screenText().contains("Stempelterminal öffnen"));
        // Restoring the unedited sample data makes the config report non-tablet mode again after
        // the setup-open request.
        data(d -> { });
        click("Tabletbetrieb beenden / Einrichtung");
        waitFor("Tabletbetrieb beenden?");
        click("Bestätigen");
        posted("tablet/setup-open");
        waitFor("PINs verwalten");
        assertFalse(activity.state().tabletModeActive);
        assertTrue(screenText().contains("Kalender | "));
        // After leaving tablet mode, the PIN management entry appears exactly once, so it is not
        // shown twice.
        assertEquals(screenText().indexOf("PINs verwalten"), screenText().lastIndexOf("PINs verwalten"));
        assertFalse(screenText().contains("Stempelterminal öffnen"));
    }

    @Test public void kioskLogsInWithPinAndClocksIn() throws Exception {
        // Tablet mode is on from the start, so the tablet screen offers the terminal right away.
        data(d -> d.getJSONObject("routes").getJSONObject("tablet/config").put("mode", "tablet"));
        signInAsAdmin();
        open("tablet");
        click("Stempelterminal öffnen");
        assertEquals("Mia Muster · 1007 · Einsatz aktuell · PIN gesetzt", pick(0));
        type("Persönliche PIN (6–12 Ziffern)", "4711081");
        click("Weiter");
        // The PIN is sent to tablet/state, and the reply offers a matching shift; the clock-in
        // then posts that shift and the picked employee.
        assertEquals("4711081", posted("tablet/state").getString("pin"));
        waitFor("Passender Einsatz ist verfügbar.");
        click("Einstempeln");
        JSONObject clockIn = posted("tablet/clock-in");
        assertEquals(501, clockIn.getInt("shift_id"));
        assertEquals(7, clockIn.getInt("employee_id"));
        waitForToast("Erfolgreich eingestempelt.");
    }
}
