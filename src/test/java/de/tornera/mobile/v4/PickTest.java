package de.tornera.mobile.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class PickTest extends AppDriver {
    /** Answers the image picker the app started with a small PNG. */
    private void pickPng(String name) {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void assertPhoto(JSONObject upload) throws Exception {
        JSONObject file = upload.getJSONArray("files").getJSONObject(0);
        assertEquals("photo", file.getString("part"));
        assertEquals("image/jpeg", file.getString("type"));
        assertTrue(file.getLong("size") > 0);
    }

    @Test public void addsAPhotoToAShiftsDocumentation() throws Exception {
        signInAsEmployee();
        activity.openShift(101);
        waitFor("Dokumentation fortsetzen");
        click("Dokumentation fortsetzen");
        waitFor("✓ Eingangsbereich");
        waitFor("○ Besondere Vorkommnisse");
        click("Foto aufnehmen");
        pickPng("23");
        JSONObject upload = posted("shift-documentation/upload");
        assertEquals("101", upload.getJSONObject("fields").getString("shift_id"));
        assertEquals("23", upload.getJSONObject("fields").getString("item_id"));
        assertPhoto(upload);
        waitForToast("Bild hochgeladen.");
    }

    @Test public void changesTheProfilePicture() throws Exception {
        signInAsEmployee();
        open("profile");
        waitFor("Mia Muster");
        click("Profilbild ändern");
        pickPng("7");
        assertPhoto(posted("profile/image"));
        waitForToast("Bild hochgeladen.");
    }
}
