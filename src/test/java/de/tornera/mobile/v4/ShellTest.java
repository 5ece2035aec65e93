package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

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

    @Test public void adminPassesTheSecondFactor() {
        signInAsAdmin();
        assertEquals(1, requests("POST", "auth/mfa/complete").size());
        assertEquals("admin", activity.state().role());
    }
}
