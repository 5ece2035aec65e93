package de.tornera.mobile.v4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

/** Renders a work record with both signatures as a PDF file, and prints or shares PDF files. */
public final class WorkRecordExport {
    /** Exports older than this are removed from the cache. */
    private static final long MAX_AGE = 24L * 60 * 60 * 1000;
    private final PdfDocument pdf = new PdfDocument();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final JSONObject record;
    private PdfDocument.Page page; private Canvas canvas; private int y, pageNo;

    private WorkRecordExport(JSONObject record) { this.record = record; next(); }

    private void next() {
        if (page != null) pdf.finishPage(page);
        // A4 in PDF points; every page repeats the title and whether the server holds the record.
        page = pdf.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNo).create());
        canvas = page.getCanvas(); paint.setColor(Color.BLACK); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(16);
        canvas.drawText("Zeitkommando · Arbeitszeitnachweis", 36, 43, paint);
        paint.setTextSize(9);
        canvas.drawText(record.optLong("id") > 0 ? "Arbeitsnachweis #" + record.optLong("id") : "NUR LOKAL · NICHT VOM SERVER BESTÄTIGT", 36, 65, paint);
        paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText("Seite " + pageNo + (record.optString("client_uuid").isEmpty() ? "" : " · " + record.optString("client_uuid")), 36, 815, paint);
        y = 95;
    }

    private void field(String name, String value) {
        if (value == null || value.trim().isEmpty()) return;
        if (y > 730) next();
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(10); canvas.drawText(name, 36, y, paint); y += 16;
        paint.setTypeface(Typeface.DEFAULT);
        for (String text = value; !text.isEmpty(); y += 15) {
            if (y > 770) next();
            int count = Math.max(1, paint.breakText(text, true, 515, null));
            canvas.drawText(text.substring(0, count), 40, y, paint); text = text.substring(count);
        }
        y += 10;
    }

    private void signature(String name, String dataUrl) throws IOException {
        if (dataUrl.isEmpty()) return;
        // Label and image stay on one page.
        if (y > 620) next();
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(10); canvas.drawText(name, 36, y, paint); y += 15;
        byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (image == null) throw new IOException("Unterschrift ist nicht lesbar.");
        // At most 85 high and 230 wide, keeping the aspect ratio.
        float aspect = image.getWidth() / (float) Math.max(1, image.getHeight()), height = Math.min(85f, 230f / aspect);
        canvas.drawBitmap(image, null, new RectF(40, y, 40 + aspect * height, y + height), paint);
        image.recycle(); y += Math.round(height) + 22;
    }

    public static File createPdf(Context context, JSONObject record) throws Exception {
        WorkRecordExport document = new WorkRecordExport(record);
        try {
            String start = record.optString("start_time"), end = record.optString("end_time"), endDate = record.optString("end_date");
            int pause = record.optInt("break_minutes", 0), total = record.optInt("total_minutes", WorkTimeMath.calculateMinutes(start, end, pause));
            document.field("Dienstleistung", record.optString("service"));
            String object = record.optString("object_name"); if (object.isEmpty()) object = record.optString("category_name");
            document.field("Objekt", object);
            document.field("Datum", record.optString("service_date"));
            document.field("Dienstzeit", start + " – " + (endDate.isEmpty() || endDate.equals(record.optString("service_date")) ? "" : endDate + " ") + end + " Uhr");
            document.field("Pause / Gesamt", pause + " Min. / " + total / 60 + ":" + String.format(Locale.ROOT, "%02d", total % 60) + " Std.");
            document.field("Erfasst von", record.optString("created_by_name"));
            document.signature("Unterschrift Einsatzleitung", record.optString("el_signature"));
            document.signature("Unterschrift Kunde / Auftraggeber", record.optString("customer_signature"));
            document.pdf.finishPage(document.page); document.page = null;
            File directory = new File(context.getCacheDir(), "work-record-pdf");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("PDF-Verzeichnis ist nicht verfügbar.");
            File file = File.createTempFile("Arbeitsnachweis-", ".pdf", directory);
            try (FileOutputStream out = new FileOutputStream(file)) { document.pdf.writeTo(out); } catch (Exception error) { file.delete(); throw error; }
            return file;
        } finally { document.pdf.close(); }
    }

    /** Hands any PDF file to the system print dialog. */
    public static void print(Activity activity, File pdf) {
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (manager == null) { UiKit.toast(activity, "Auf diesem Gerät ist kein Druckdienst verfügbar."); return; }
        manager.print(pdf.getName(), new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
                if (cancel.isCanceled()) callback.onLayoutCancelled();
                else callback.onLayoutFinished(new PrintDocumentInfo.Builder(pdf.getName()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
                try (InputStream in = new FileInputStream(pdf); OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0 && !cancel.isCanceled(); ) out.write(buffer, 0, n);
                    if (cancel.isCanceled()) callback.onWriteCancelled(); else callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception error) { callback.onWriteFailed("PDF konnte nicht gedruckt werden."); }
            }
        }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    public static void share(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Arbeitsnachweis teilen"));
    }

    /** Removes work record and handover PDFs older than a day. Cheap, and never throws. */
    public static void purgeExpiredExports(Context context) {
        purge(new File(context.getCacheDir(), "work-record-pdf"));
        purge(new File(context.getCacheDir(), "handover-pdf"));
    }

    static void purge(File directory) {
        try {
            File[] files = directory.listFiles(); if (files == null) return;
            long now = System.currentTimeMillis();
            for (File file : files) if (file.isFile() && now - file.lastModified() > MAX_AGE) file.delete();
        } catch (Exception ignored) {}
    }
}
