/*
 * Runs the barcode capture screen locked to portrait and shown as a centred, dimmed window instead
 * of full screen.
 */
package de.tornera.mobile.v4;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class CompanyScanCaptureActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the capture setup already starts in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Sized from the display: for example, a 1080×2400 pixel display gives a 1015×2016 window.
        params.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.94f);
        params.height = (int)(getResources().getDisplayMetrics().heightPixels * 0.84f);
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);
        window.setDimAmount(0.35f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
