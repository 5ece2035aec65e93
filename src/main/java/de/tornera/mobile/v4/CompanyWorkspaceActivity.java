/*
 * Shows the company portal in a locked-down WebView that stays tied to the session loaded at
 * creation. A one-second main-thread poll compares the stored session with that snapshot, as do
 * navigation, printing, file picking and each download step, and any mismatch closes the screen.
 * Every navigation and download URL must pass CompanyWorkspacePolicy.allowed. Downloads run on a
 * background thread with manual redirects, and the result is offered through a FileProvider share
 * chooser. onDestroy wipes cookies, web storage, cache and history.
 */
package de.tornera.mobile.v4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintManager;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public final class CompanyWorkspaceActivity extends Activity {
  /**
   * Request code that lets onActivityResult tell the file chooser result apart from other results.
   */
  private static final int PICK_FILE = 4411;
  /**
   * picker holds the one pending WebView file-chooser callback, which must be answered exactly
   * once, with null when nothing is picked. closed is volatile because the download thread reads
   * it through current().
   */
  private SessionStore store; private SessionStore.Session session; private WebView web; private ValueCallback<Uri[]> picker; private final Handler handler = new Handler(Looper.getMainLooper()); private volatile boolean closed;
  /**
   * Reschedules itself every second while the session is unchanged and ends the loop by finishing
   * the activity. onDestroy removes it.
   */
  private final Runnable checkSession = new Runnable() { @Override public void run() { if (!current()) { finish(); return; } handler.postDelayed(this, 1000); } };
  /**
   * True only while the activity is alive and the stored company, access and refresh values still
   * equal the snapshot. It is also called from the download thread.
   */
  private boolean current() { return !closed && !isFinishing() && !isDestroyed() && CompanyWorkspacePolicy.sameSession(session, store.load()); }
  @Override public void onCreate(Bundle state) {
    super.onCreate(state); store = new SessionStore(this); session = store.load();
    // With no stored session or an empty access token, nothing is shown.
    if (session == null || session.access.isEmpty()) { finish(); return; }
    // FLAG_SECURE keeps portal content out of screenshots and off non-secure displays.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    LinearLayout shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL);
    LinearLayout bar = UiKit.row(this);
    Button back = UiKit.secondary(this, "Zurück zur App"); back.setOnClickListener(v -> finish());
    Button print = UiKit.secondary(this, "Drucken / PDF"); print.setOnClickListener(v -> { if (current()) { PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE); pm.print("Zeitkommando", web.createPrintDocumentAdapter("Zeitkommando"), null); } });
    bar.addView(back,new LinearLayout.LayoutParams(0,UiKit.dp(this,48),1)); bar.addView(print,new LinearLayout.LayoutParams(0,UiKit.dp(this,48),1)); shell.addView(bar);
    shell.addView(UiKit.muted(this, "Alle Funktionen · Anmeldung und 2FA im Firmenportal erforderlich."));
    // File and content access, mixed content, caching and extra windows are all disabled, and
    // third-party cookies are refused for this WebView.
    web = new WebView(this); web.setSaveEnabled(false); WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setCacheMode(WebSettings.LOAD_NO_CACHE); settings.setSupportMultipleWindows(false); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return deny(request.getUrl().toString()); }
      @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView view, String url) { return deny(url); }
      // A certificate error cancels the load instead of proceeding.
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); UiKit.toast(CompanyWorkspaceActivity.this,"Die sichere Verbindung konnte nicht geprüft werden."); }
      // Returning true blocks the load and false lets the WebView continue. A stale session closes
      // the screen instead of only blocking.
      private boolean deny(String url) { if (!current()) { finish(); return true; } if (CompanyWorkspacePolicy.allowed(url)) return false; UiKit.toast(CompanyWorkspaceActivity.this,"Dieser Link gehört nicht zum Firmen-Arbeitsbereich."); return true; }
    });
    // An older pending callback is answered with null before it is replaced. If no app can handle
    // the intent, the new callback is released at once.
    web.setWebChromeClient(new WebChromeClient() { @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) { if (!current()) { callback.onReceiveValue(null); return true; } if (picker != null) picker.onReceiveValue(null); picker = callback; Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE); try { startActivityForResult(intent,PICK_FILE); } catch (Exception e) { picker.onReceiveValue(null); picker=null; } return true; } });
    web.setDownloadListener((url,agent,disposition,mime,length) -> download(url));
    shell.addView(web,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(shell);
    // The start page loads only in the completion callback, after old cookies are gone, and is
    // skipped if the session changed in the meantime.
    CookieManager.getInstance().removeAllCookies(ok -> { if (current()) web.loadUrl(CompanyWorkspacePolicy.START); });
    handler.post(checkSession);
  }
  /**
   * picker is cleared before delivery so a new chooser cannot be overwritten. A stale session
   * delivers null instead of the picked files.
   */
  @Override protected void onActivityResult(int code,int result,Intent data){ super.onActivityResult(code,result,data); if (code!=PICK_FILE||picker==null) return; ValueCallback<Uri[]> target=picker; picker=null; target.onReceiveValue(current()?WebChromeClient.FileChooserParams.parseResult(result,data):null); }
  private void download(String url) {
    if (!current() || !CompanyWorkspacePolicy.allowed(url)) return;
    // The WebView cookie is read on the calling thread and sent explicitly as a header on each
    // request, redirect hops included.
    String cookie = CookieManager.getInstance().getCookie(url);
    new Thread(() -> {
      File output = null; try { URL current = new URL(url); HttpURLConnection connection = null;
        // Redirects are followed manually so every hop stays on the same host and passes the policy.
        for (int redirects = 0; redirects < 6; redirects++) {
          // Each hop rechecks the session and the policy. After six redirects in a row, connection
          // is null and the check below fails.
          if (!current() || !CompanyWorkspacePolicy.allowed(current.toString())) throw new IllegalStateException();
          connection = (HttpURLConnection) current.openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(30000); if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie); int code = connection.getResponseCode();
          // Location is resolved against the current URL, so "/files/7" stays on the same host. A
          // different host aborts the download.
          if (code < 300 || code >= 400) break; String location = connection.getHeaderField("Location"); connection.disconnect(); if (location == null) throw new IllegalStateException(); URL next = new URL(current, location); if (!next.getHost().equalsIgnoreCase(current.getHost())) throw new IllegalStateException(); current = next; connection = null; }
        // Only a 200 is accepted. Parameters are stripped, so "application/pdf; charset=binary"
        // becomes "application/pdf", and HTML or a missing type aborts.
        if (connection == null || connection.getResponseCode() != 200) throw new IllegalStateException(); String type = connection.getContentType(); if (type == null) type = ""; else type = type.split(";")[0].trim(); if (type.equals("text/html") || type.isEmpty()) throw new IllegalStateException();
        // Types are matched by substring: "text/csv" gives .csv, an "…spreadsheetml.sheet" type
        // gives .xlsx, and anything unmatched gives .bin.
        String extension = type.equals("application/pdf") ? ".pdf" : type.contains("csv") ? ".csv" : type.contains("spreadsheet") ? ".xlsx" : type.contains("zip") ? ".zip" : ".bin";
        // A random UUID name in a cache subfolder keeps concurrent downloads from colliding.
        File folder = new File(getCacheDir(),"workspace-downloads"); if (!folder.exists() && !folder.mkdirs()) throw new IllegalStateException(); output = new File(folder,"Zeitkommando-"+UUID.randomUUID()+extension);
        // Aborts past 256 MiB (268,435,456 bytes) or when the session changes mid-stream. The
        // partial file is deleted in the outer catch.
        try (InputStream input=connection.getInputStream(); OutputStream stream=new FileOutputStream(output)) { byte[] buffer=new byte[16384]; long total=0; int read; while ((read=input.read(buffer))!=-1) { total+=read; if (total>256L*1024*1024 || !current()) throw new IllegalStateException(); stream.write(buffer,0,read); } } finally { connection.disconnect(); }
        // Rechecks the session on the UI thread before sharing a read-granted content URI. If the
        // file is not shared, it is deleted.
        final File ready=output; final String shareType=type; runOnUiThread(() -> { if (!current()) { ready.delete(); return; } Uri uri=FileProvider.getUriForFile(this,getPackageName()+".fileprovider",ready); Intent share=new Intent(Intent.ACTION_SEND).setType(shareType).putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); try { startActivity(Intent.createChooser(share,"Datei speichern oder öffnen")); } catch (Exception e) { ready.delete(); UiKit.toast(this,"Keine passende Anwendung verfügbar."); } });
      } catch (Exception e) { if (output!=null) output.delete(); runOnUiThread(() -> { if (current()) UiKit.toast(this,"Die Datei konnte nicht sicher geladen werden. Bitte erneut anmelden und versuchen."); }); }
    },"Zeitkommando-Webdownload").start();
  }
  /**
   * Back steps through web history only while the session is current and otherwise leaves the
   * screen.
   */
  @Override public void onBackPressed(){ if (current() && web!=null && web.canGoBack()) web.goBack(); else finish(); }
  /**
   * closed is set first so the poll, the download thread and late callbacks all see a dead
   * session. The pending chooser is answered, then the WebView is blanked and destroyed, and
   * cookies and web storage are wiped.
   */
  @Override protected void onDestroy(){ closed=true; handler.removeCallbacks(checkSession); if(picker!=null){picker.onReceiveValue(null);picker=null;} if(web!=null){web.stopLoading(); web.loadUrl("about:blank"); web.clearHistory(); web.clearCache(true); web.destroy();} CookieManager.getInstance().removeAllCookies(null); WebStorage.getInstance().deleteAllData(); super.onDestroy(); }
}
