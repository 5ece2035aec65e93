/*
 * Checks that clocking out with a justified deviation needs a drawn signature. The data hook makes
 * the employee appear clocked in, both in the clock state and on the dashboard, and makes
 * clock/out answer that a 25-minute late deviation must be handled. The test justifies the
 * deviation with a reason, is refused while the pad is empty, then draws a signature and checks
 * the second clock/out body.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.json.JSONObject;
import org.junit.Test;

/** The signature pad of a justified clock-out deviation (ClockActions). */
public class SignatureTest extends AppDriver {
    @Test public void anEmptyPadIsRefusedAndASignedOneIsSent() throws Exception {
        JSONObject running = new JSONObject().put("id", 9).put("clock_in", "2026-01-05 06:00:00").put("category_name", "Objektschutz");
        data(d -> {
            route(d, "clock/state", new JSONObject().put("running", running));
            // The dashboard reads its own clock entry, so the running record must be placed there
            // as well for the home screen to show the employee clocked in.
            d.getJSONObject("routes").getJSONObject("dashboard").put("clock", new JSONObject().put("running", running));
            d.getJSONObject("posts").put("clock/out", new JSONObject("{\"deviation_required\":true,\"deviation\":{\"type\":\"late\",\"minutes\":25}}"));
        });
        signInAsEmployee();
        waitFor("Eingestempelt");
        click("Ausstempeln");
        click("Ausstempeln");
        waitFor("25 Minuten nach dem geplanten Einsatzende.");
        click("Begründen");
        type("Grund der Abweichung", "Ablösung kam später.");
        click("Ausstempeln");
        waitForToast("Bitte unterschreiben.");
        // Still only the first clock/out POST: the empty pad was refused in the app before any
        // request.
        assertEquals(1, requests("POST", "clock/out").size());
        drawSignature();
        click("Ausstempeln");
        waitUntil(() -> requests("POST", "clock/out").size() == 2, "the signed clock-out");
        JSONObject body = posted("clock/out");
        assertEquals("justified", body.getString("deviation_choice"));
        assertEquals("Ablösung kam später.", body.getString("reason"));
        // The signature travels as a PNG data URL.
        assertTrue(body.getString("signature_data").startsWith("data:image/png;base64,iVBOR"));
    }
}
