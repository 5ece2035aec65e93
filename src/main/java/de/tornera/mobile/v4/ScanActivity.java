/*
 * Starts a ZXing scan with a custom capture activity as soon as the activity is created, with beep
 * off and orientation locked. The decoded text goes back to the caller in the extra "scan_value"
 * with RESULT_OK. A cancelled scan finishes without setting a result, so the caller sees Android's
 * default RESULT_CANCELED.
 */
package de.tornera.mobile.v4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public final class ScanActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        new IntentIntegrator(this)
                .setCaptureActivity(CompanyScanCaptureActivity.class)
                .setPrompt("Taskora QR-Code scannen")
                .setBeepEnabled(false)
                .setOrientationLocked(true)
                .initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes the integrator did not send, and only
        // those results are passed on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                finishWith(result.getContents());
            } else {
                finish();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void finishWith(String value) {
        Intent result = new Intent();
        result.putExtra("scan_value", value);
        setResult(RESULT_OK, result);
        finish();
    }
}
