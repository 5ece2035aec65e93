package de.tornera.mobile.v4;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** Writes a local work record, with its owner, as a JSON backup file for sharing. */
public final class WorkRecordJsonExport {
    private WorkRecordJsonExport() {}

    /** A partly written file is deleted before the error is passed on. */
    public static File create(Context context, JSONObject record, String company, long owner) throws Exception {
        JSONObject backup = new JSONObject().put("format", "zeitkommando-work-record-v1").put("exported_at_ms", System.currentTimeMillis())
            .put("company", company == null ? "" : company.trim().toUpperCase(Locale.ROOT)).put("owner_user_id", owner).put("record", record);
        File directory = new File(context.getCacheDir(), "work-record-json");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Exportverzeichnis ist nicht verfügbar.");
        File file = File.createTempFile("Arbeitsnachweis-", ".json", directory);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(backup.toString(2).getBytes(StandardCharsets.UTF_8)); } catch (Exception error) { file.delete(); throw error; }
        return file;
    }

    /** Throws when no app can take the file. */
    public static void share(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Arbeitsnachweis sichern"));
    }

    /** Removes JSON backups older than a day. Cheap, and never throws. */
    public static void purgeExpired(Context context) { WorkRecordExport.purge(new File(context.getCacheDir(), "work-record-json")); }
}
