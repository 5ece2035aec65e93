package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;

public class PatrolTest extends AppDriver {
    private static final String POINT = "cd34".repeat(16), LINK = "https://app.example/index.php?view=point_checkin&kind=";

    @Test public void capturesControlPointsByQrAndByNfcWithLocation() throws Exception {
        signInAsEmployee();
        activity.openShift(101);
        waitFor("Kontrollrundgänge");
        click("Kontrollrundgänge");
        waitFor("Rundgang Nord · Haupteingang");
        waitFor("Rundgang Nord · Tiefgarage");
        click("Kontrollpunkt erfassen");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scan_value", LINK + "qr&point=" + POINT));
        JSONObject qr = posted("patrol/scan");
        assertEquals(81, qr.getLong("window_id"));
        assertEquals("qr", qr.getString("kind"));
        assertEquals(POINT, qr.getString("token"));
        assertFalse(qr.getString("request_key").isEmpty());

        waitUntil(() -> captureButtons().size() == 2, "the reloaded windows");
        captureButtons().get(1).performClick();
        waitFor("Warte auf NFC-Tag …");
        shadowOf(gps()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(52.52, 13.40, 8f));
        NdefMessage tag = new NdefMessage(NdefRecord.createUri(LINK + "nfc&point=" + POINT));
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag}));
        waitUntil(() -> requests("POST", "patrol/scan").size() == 2, "the NFC capture");
        JSONObject nfc = posted("patrol/scan");
        assertEquals(82, nfc.getLong("window_id"));
        assertEquals("nfc", nfc.getString("kind"));
        assertEquals(52.52, nfc.getDouble("gps_lat"), 1e-6);
        assertEquals(0, requests("POST", "clock/in").size());
    }

    private List<View> captureButtons() {
        return views().stream().filter(v -> v instanceof TextView && "Kontrollpunkt erfassen".contentEquals(((TextView) v).getText())
                && v.getRootView() == activity.getWindow().getDecorView()).collect(Collectors.toList());
    }
}
