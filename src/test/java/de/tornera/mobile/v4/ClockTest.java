/*
 * Each test drives the real app through a user flow with the platform stub's data file edited
 * beforehand, then checks the body the app posted to a clock route and the toast that follows. The
 * tests cover three kinds of clocking: free clocking without a shift, a shift that demands a GPS
 * fix, and check-ins from a scanned QR link or an NFC tag.
 */
package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class ClockTest extends AppDriver {
    /**
     * A fixed 64-character token placed in both the QR link and the NFC URI; the app must pass it
     * through unchanged as checkin_token.
     */
    private static final String POINT = "ab12".repeat(16);

    /**
     * Removing current_shift from the dashboard leaves no planned shift, so home offers free
     * clocking and the posted body carries free_clock true.
     */
    @Test public void clocksInFreelyAndOutFromHome() throws Exception {
        data(d -> d.getJSONObject("routes").getJSONObject("dashboard").remove("current_shift"));
        signInAsEmployee();
        waitFor("Freie Stempelung");
        click("Frei einstempeln");
        assertTrue(posted("clock/in").getBoolean("free_clock"));
        waitForToast("Erfolgreich eingestempelt.");
        JSONObject running = new JSONObject().put("id", 9).put("clock_in", "2026-01-05 06:02:00").put("category_name", "Objektschutz");
        // The stub reads its file on each request, so rewriting it with a running clock makes the
        // next home load show the clocked-in state.
        data(d -> {
            route(d, "clock/state", new JSONObject().put("running", running));
            d.getJSONObject("routes").getJSONObject("dashboard").put("clock", new JSONObject().put("running", running));
        });
        open("home");
        waitFor("Eingestempelt");
        click("Ausstempeln");
        waitFor("Jetzt ausstempeln?");
        // This second click lands on the confirmation dialog's button, because click tries the
        // buttons of a showing AlertDialog before the screen's views.
        click("Ausstempeln");
        posted("clock/out");
        waitForToast("Erfolgreich ausgestempelt.");
    }

    /**
     * The shift is marked gps_required, and gps() grants the permission and enables the provider
     * but supplies no fix yet.
     */
    @Test public void shiftWithGpsSendsTheFixAndIsRefusedWithoutOne() throws Exception {
        data(d -> d.getJSONObject("routes").getJSONObject("dashboard").getJSONObject("current_shift").put("gps_required", true));
        signInAsEmployee();
        LocationManager locations = gps();
        waitFor("Objektschutz Nord");
        click("Jetzt einstempeln");
        // Advances only the main looper by 16 seconds, so a pending wait for a location can run
        // out and the refusal toast appears without any POST.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        waitForToast("Für diese Stempelung ist eine aktuelle Standortposition erforderlich.");
        assertTrue(requests("POST", "clock/in").isEmpty());
        // With a last known fix in place, the second attempt posts the shift id from the sample
        // data together with the latitude and accuracy of this fix.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.53, 13.38, 12f));
        click("Jetzt einstempeln");
        JSONObject body = posted("clock/in");
        assertEquals(101, body.getInt("shift_id"));
        assertEquals(52.53, body.getDouble("gps_lat"), 1e-6);
        assertEquals(12, body.getDouble("gps_accuracy"), 1e-6);
    }

    @Test public void checksInByScanningAQrLinkAndByAnNfcTag() throws Exception {
        signInAsEmployee();
        waitFor("QR / NFC verwenden");
        click("QR / NFC verwenden");
        // The button starts ScanActivity for a result; the test answers that request directly with
        // a scan value, as the scanner would return it.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("scan_value", "https://timeclock.example/stempeln?point=" + POINT + "&company=DEMO"));
        JSONObject body = posted("clock/in");
        assertEquals(POINT, body.getString("checkin_token"));
        assertEquals("qr", body.getString("checkin_kind"));
        assertEquals("DEMO", body.getString("checkin_company"));
        waitForToast("Erfolgreich eingestempelt.");
        NdefMessage tag = new NdefMessage(NdefRecord.createUri("https://timeclock.example/stempeln?point=" + POINT));
        // Delivers an NDEF discovery to the running activity; the tag's URI has no company
        // parameter, unlike the QR link.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag}));
        // The QR check-in already logged one clock/in POST, so the NFC one is the second, and
        // posted() returns that last one.
        waitUntil(() -> requests("POST", "clock/in").size() == 2, "NFC check-in");
        assertEquals("nfc", posted("clock/in").getString("checkin_kind"));
    }
}
