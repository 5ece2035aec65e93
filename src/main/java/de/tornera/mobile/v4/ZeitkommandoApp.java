/*
 * Runs once at process start to prepare push state, the PDF library's resources and notification
 * polling, then deletes expired exports.
 */
package de.tornera.mobile.v4;

import android.app.Application;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

public final class ZeitkommandoApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        CompanyPush.initializeCached(this);
        PDFBoxResourceLoader.init(getApplicationContext());
        NotificationPoller.schedule(this);
        WorkRecordExport.purgeExpiredExports(this);
        WorkRecordJsonExport.purgeExpired(this);
    }
}
