/*
 * Reads an HTML file and checks that it starts with a doctype. It then shows the file in a WebView
 * inside a dialog, and the positive button hands a wrapping print adapter to the system print
 * manager with A4 paper. Two one-element flag arrays, shared by the dismiss listener and the
 * adapter's onFinish, decide who destroys the WebView: dismissal destroys it unless a job is
 * running, and onFinish destroys it if the dialog was already dismissed. The file is deleted after
 * a failed doctype check or on dismissal.
 */
package de.tornera.mobile.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** Displays the server-authored print document and starts the native Android print pipeline. */
public final class TimesheetPrintPreview {
    private TimesheetPrintPreview() {
    }

    @SuppressWarnings("deprecation")
    public static void show(Activity activity, File htmlFile, String title) {
        String html;
        try {
            // Any read failure, including a missing file, shows a message and returns before any
            // view is created, leaving the file in place.
            html = new String(Files.readAllBytes(htmlFile.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            UiKit.toast(activity, "Druckdokument konnte nicht gelesen werden.");
            return;
        }
        // Leading whitespace and letter case are ignored, so "  <!DOCTYPE HTML>" passes.
        if (!html.trim().toLowerCase(Locale.ROOT).startsWith("<!doctype html>")) {
            UiKit.toast(activity, "Die Druckvorlage benötigt das aktuelle Serverupdate.");
            //noinspection ResultOfMethodCallIgnored
            htmlFile.delete();
            return;
        }

        WebView web = new WebView(activity);
        // Script, file and content access and network loads are turned off, so only the inline
        // HTML is rendered.
        web.getSettings().setJavaScriptEnabled(false);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setBlockNetworkLoads(true);

        // One-element arrays let the lambdas and anonymous classes below change these flags.
        final boolean[] printing = {false};
        final boolean[] dismissed = {false};
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(web)
            .setPositiveButton("PDF / Drucken", null)
            .setNegativeButton("Schließen", null)
            .create();

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The print button stays disabled until loading finishes; the isShowing check
                // skips this once the dialog is gone.
                if (dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true blocks every navigation away from the loaded document.
                return true;
            }
        });
        dialog.setOnDismissListener(d -> {
            dismissed[0] = true;
            //noinspection ResultOfMethodCallIgnored
            htmlFile.delete();
            // A running print job still needs the WebView; it is destroyed in onFinish then.
            if (!printing[0]) web.destroy();
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            // The height is 88% of the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.88d));
        }
        // Buttons are reachable only after show(). A listener set directly on the button does not
        // dismiss the dialog, so it stays open while printing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            PrintManager manager = (PrintManager) activity.getSystemService(Activity.PRINT_SERVICE);
            if (manager == null) {
                UiKit.toast(activity, "Auf diesem Gerät ist kein Druckdienst verfügbar.");
                return;
            }
            // The flag is set before the job starts, so a dismissal during printing leaves the
            // WebView alive.
            printing[0] = true;
            // Disabled so that no second job starts while this one runs.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            PrintDocumentAdapter delegate = web.createPrintDocumentAdapter(title);
            // Forwards every callback unchanged to the WebView's adapter and adds cleanup after
            // the job ends.
            PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                @Override
                public void onStart() {
                    delegate.onStart();
                }

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                     CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                    delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                    delegate.onWrite(pages, destination, cancellationSignal, callback);
                }

                @Override
                public void onFinish() {
                    delegate.onFinish();
                    printing[0] = false;
                    // Either destroys the WebView that the dismiss listener spared, or re-enables
                    // the button for another job.
                    if (dismissed[0]) {
                        web.destroy();
                    } else {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            };
            PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
            manager.print(title, adapter, attributes);
        });
        // Loading starts only after all listeners are set and the dialog is shown, so
        // onPageFinished finds the dialog showing.
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }
}
