/*
 * Checks a remote manifest on one background thread and offers an update when its version code is
 * higher than BuildConfig.VERSION_CODE. On confirmation, VerifiedUpdatePackage downloads the
 * package into the cache directory, and the file is handed to the system installer through a
 * FileProvider URI. The static flags CHECKING and DOWNLOADING are shared by all instances and
 * allow only one check and one download at a time. Results are posted back with runOnUiThread and
 * dropped when the activity is finishing or destroyed.
 */
package de.tornera.mobile.v4;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import de.tornera.mobile.BuildConfig;
import de.tornera.updates.VerifiedUpdatePackage;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class AppUpdateManager {
    private static final String MANIFEST = "https://platform.example/updates/zeitkommando.json";
    /**
     * A static single-thread executor means checks and downloads from every instance run one after
     * another, never in parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean CHECKING = new AtomicBoolean(false);
    private static final AtomicBoolean DOWNLOADING = new AtomicBoolean(false);
    private final AppActivity activity;

    public AppUpdateManager(AppActivity activity) {
        this.activity = activity; }

    private void toast(String message) {
        UiKit.toast(activity, message);
    }

    private boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private String agent() {
        return "Zeitkommando-Android/" + BuildConfig.VERSION_NAME;
    }

    /**
     * force only controls feedback: with it, "up to date" and failure toasts are shown; without
     * it, only an available update produces a dialog.
     */
    public void check(boolean force) {
        // A call made while a check is running returns immediately without any message.
        if (!CHECKING.compareAndSet(false, true)) return;
        IO.execute(() -> {
            try {
                JSONObject manifest = new JSONObject(VerifiedUpdatePackage.fetchManifest(MANIFEST, agent()));
                // Reads "versionCode", then "version_code", defaulting to 0, so a manifest lacking
                // both never triggers an update.
                int latest = manifest.optInt("versionCode", manifest.optInt("version_code", 0));
                if (latest > BuildConfig.VERSION_CODE) {
                    // The URL comes from "url" or "apk_url" and the hash from "sha256", both
                    // defaulting to empty. The size is 0 when "size_bytes" is absent and -1 when
                    // it is present but not numeric.
                    VerifiedUpdatePackage pkg = new VerifiedUpdatePackage(
                        manifest.optString("url", manifest.optString("apk_url", "")),
                        manifest.optString("sha256", ""),
                        manifest.has("size_bytes") ? manifest.optLong("size_bytes", -1L) : 0L);
                    String versionName = manifest.optString("versionName", manifest.optString("version_name", "neue Version"));
                    boolean mandatory = manifest.optBoolean("mandatory", false);
                    activity.runOnUiThread(() -> {
                        if (alive()) prompt(pkg, versionName, mandatory);
                    });
                } else if (force) {
                    activity.runOnUiThread(() -> {
                        if (alive()) toast("Zeitkommando " + AppConfig.APP_VERSION + " ist aktuell.");
                    });
                }
            } catch (Exception exception) {
                if (force) activity.runOnUiThread(() -> {
                    if (alive()) toast("Update-Prüfung derzeit nicht möglich.");
                });
            } finally {
                // Resetting in finally lets a new check start even after a failure.
                CHECKING.set(false);
            }
        });
    }

    private void prompt(VerifiedUpdatePackage pkg, String versionName, boolean mandatory) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("Zeitkommando Update verfügbar")
            .setMessage("Zeitkommando " + versionName + " ist verfügbar.")
            .setPositiveButton("Installieren", (dialog, which) -> download(pkg));
        // A mandatory update gets no "Later" button and cannot be dismissed by cancelling.
        if (!mandatory) builder.setNegativeButton("Später", null);
        builder.setCancelable(!mandatory).show();
    }

    private void download(VerifiedUpdatePackage pkg) {
        // A second install request during a download is refused with a toast rather than queued.
        if (!DOWNLOADING.compareAndSet(false, true)) {
            toast("Das Update wird bereits geladen.");
            return; }
        IO.execute(() -> {
            try {
                File file = pkg.download(activity.getCacheDir(), agent());
                activity.runOnUiThread(() -> {
                    // If the activity has gone away, the downloaded file is discarded instead of
                    // being left in the cache.
                    if (!alive()) {
                        VerifiedUpdatePackage.discard(file);
                        return; }
                    try { install(file); }
                    catch (Exception installError) {
                        VerifiedUpdatePackage.discard(file);
                        showError(installError); }
                });
            } catch (Exception downloadError) {
                activity.runOnUiThread(() -> {
                    if (alive()) showError(downloadError);
                });
            } finally { DOWNLOADING.set(false); }
        });
    }

    private void showError(Exception error) {
        new AlertDialog.Builder(activity).setTitle("Zeitkommando Update")
            .setMessage("Update konnte nicht geladen werden: " + error.getMessage())
            .setPositiveButton("OK", null).show();
    }

    private void install(File apk) {
        PackageManager packageManager = activity.getPackageManager();
        // Without permission to install packages, the file is discarded and the settings screen is
        // opened, so the user must start the update check again after granting permission.
        if (!packageManager.canRequestPackageInstalls()) {
            VerifiedUpdatePackage.discard(apk);
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            toast("Erlaube Zeitkommando einmalig die Installation von Updates und starte die Update-Prüfung erneut.");
            return;
        }
        // The authority is the package name plus ".fileprovider". FLAG_GRANT_READ_URI_PERMISSION
        // lets the installer read the content URI.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }
}
