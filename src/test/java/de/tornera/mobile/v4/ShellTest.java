package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

public class ShellTest extends AppDriver {
    @Test public void startsAtLoginAndRefusesAnEmptyField() {
        launch();
        waitFor("Anmeldung");
        assertEquals("login", activity.router().current());
        type("Firmencode", "DEMO");
        EditText email = type("E-Mail", "");
        click("Anmelden");
        assertEquals("E-Mail fehlt.", String.valueOf(email.getError()));
        assertTrue(requests("POST", "auth/login").isEmpty());
    }

    @Test public void wrongPasswordShowsTheServersMessage() {
        launch();
        type("Firmencode", "DEMO");
        type("E-Mail", EMPLOYEE);
        type("Passwort", "falsch");
        click("Anmelden");
        waitForToast("Firmencode, E-Mail oder Passwort ist falsch.");
        assertEquals("login", activity.router().current());
        assertNull(activity.session().load());
    }

    @Test public void employeeSignsInSeesHomeAndLogsOut() {
        signInAsEmployee();
        waitFor("Stempeluhr");
        open("more");
        click("Abmelden");
        waitUntil(() -> "login".equals(activity.router().current()), "login after logout");
        assertNull(activity.session().load());
        assertEquals(1, requests("POST", "auth/logout").size());
    }

    @Test public void aRestartKeepsTheSessionOnlyWhenAskedTo() {
        signInAsEmployee();
        controller.pause().stop().destroy();
        launch();
        waitUntil(() -> "home".equals(activity.router().current()), "home after a restart");
        click("Mehr");
        click("Abmelden");
        waitFor("Angemeldet bleiben");
        type("Passwort", "geheim123");
        click("Angemeldet bleiben");
        click("Anmelden");
        waitUntil(() -> "home".equals(activity.router().current()), "home after sign-in");
        controller.pause().stop().destroy();
        launch();
        waitFor("Anmeldung");
        assertNull(activity.session().load());
    }

    @Test public void adminPassesTheSecondFactor() {
        signInAsAdmin();
        assertEquals(1, requests("POST", "auth/mfa/complete").size());
        assertEquals("admin", activity.state().role());
    }

    /** Every key the code opens reaches its screen, whose own key and title then show. */
    @Test public void everyKeyOpensItsScreen() {
        signInAsAdmin();
        String[][] screens = {
            {"home", "home", "Start"}, {"shifts", "shifts", "Einsätze"}, {"calendar", "calendar", "Kalender"},
            {"messages", "messages", "Nachrichten"}, {"more", "more", "Mehr"}, {"handovers", "handovers", "Übergabeprotokolle"},
            {"work-records", "work-records", "Arbeitsnachweise"}, {"object-month", "object-month", "Objekt-Monatsnachweis"},
            {"watchbook", "watchbook", "Wachbuch"}, {"incidents", "incidents", "Wachbuch"}, {"shift-swap", "shift-swap", "Schichttausch"},
            {"absences", "absences", "Abwesenheiten"}, {"absences-manage", "absences-manage", "Abwesenheiten verwalten"},
            {"timesheet", "timesheet", "Stundenzettel"}, {"own-time-account", "time-account", "Stundenkonto & Verlauf"},
            {"manual-time", "manual-time", "Arbeitszeit nachbuchen"}, {"reports", "reports", "Auswertungen"},
            {"captured-times", "captured-times", "Erfasste Arbeitszeiten"}, {"deviations", "deviations", "Erfasste Arbeitszeiten"},
            {"customers-invoices", "customers-invoices", "Kunden & Rechnungen"}, {"payroll", "payroll", "DATEV / Lohn"},
            {"integrations", "integrations", "Schnittstellen"}, {"accounting", "accounting", "Buchhaltung"},
            {"availability", "availability", "Verfügbarkeiten und Wünsche"}, {"tasks", "tasks", "Aufgaben und Fristen"},
            {"employees", "employees", "Mitarbeiter"}, {"permissions", "permissions", "Berechtigungen"},
            {"service-instructions", "service-instructions", "Dienstanweisungen"},
            {"material-signatures", "material-signatures", "Material unterschreiben"},
            {"material-receipts", "material-receipts", "Meine Materialbelege"}, {"company", "company", "Firma"},
            {"company-objects", "company-objects", "Objekte"}, {"company-qr-nfc", "company-qr_nfc", "QR & NFC"},
            {"company-photo-templates", "company-photo_templates", "Fotovorlagen"}, {"support", "support", "Hilfe"},
            {"profile", "profile", "Profil"}, {"mailbox", "mailbox", "Postfach"}, {"handbooks", "handbooks", "Handbuch"},
            {"tablet", "tablet", "Tabletmodus"}, {"running-clock", "running-clock", "Laufende Stempelzeiten"},
            {"shift-detail", "shift-detail", "Einsatz"}, {"shift-form", "shift-form", "Einsatz anlegen"},
            {"shift-planning", "shift-planning", "Besetzung prüfen"}, {"shift-patrol", "shift-patrol", "Kontrollrundgänge"},
            {"shift-documentation", "shift-documentation", "Einsatzdokumentation"}};
        for (String[] screen : screens) {
            open(screen[0]);
            assertEquals(screen[0], screen[1], activity.router().current());
            assertTrue(screen[0] + ": " + screenText(), screenText().startsWith(screen[2] + " | "));
        }
    }

    @Test public void leadsReachTheScreensNoOtherScreenLinksTo() {
        signInAsAdmin();
        click("Leitung");
        click("Tabletmodus");
        assertEquals("tablet", activity.router().current());
        activity.onBackPressed();
        assertEquals("home", activity.router().current());
    }

    @Test public void noticeOpensItsScreenWithItsIds() {
        Intent notice = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                .putExtra("screen", "messages").putExtra("thread_id", 12);
        signInAsEmployee();
        controller.newIntent(notice);
        settle();
        assertEquals("messages", activity.router().current());
        assertEquals(12, activity.state().selectedMessageThreadId);
    }
}
