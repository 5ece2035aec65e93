/*
 * Builds a rounded, bordered ImageView for a company logo that stays hidden until its image
 * arrives. create normalises the source with resolveUrl and downloads it on a shared background
 * pool. The decoded bitmap is then posted back to the view, which only becomes visible at that
 * point. sameHostAsApi and effectivePort decide whether the bearer token is sent with the request.
 */
package de.tornera.mobile.v4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CompanyLogoView {
    /**
     * Two worker threads are shared by every logo view, so at most two downloads run at once and
     * any further ones wait in the queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    private CompanyLogoView() {}

    public static ImageView create(Context context, String source, String token) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setAdjustViewBounds(true);
        view.setPadding(UiKit.dp(context, 8), UiKit.dp(context, 6), UiKit.dp(context, 8), UiKit.dp(context, 6));
        view.setBackground(UiKit.rounded(Color.WHITE, UiKit.dp(context, 12), UiKit.BORDER, UiKit.dp(context, 1)));
        // Each failure path below just returns, leaving the view GONE.
        view.setVisibility(View.GONE);
        String url = resolveUrl(source);
        if (url.isEmpty()) return view;
        IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL remote = new URL(url);
                connection = (HttpURLConnection) remote.openConnection();
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "image/*");
                connection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
                // The bearer token is only sent to the API's own host and port.
                if (!UiKit.blank(token) && sameHostAsApi(remote)) connection.setRequestProperty("Authorization", "Bearer " + token);
                int status = connection.getResponseCode();
                // Any status outside 200–299 ends the task with the view still hidden.
                if (status < 200 || status >= 300) return;
                try (InputStream input = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    if (bitmap == null) return;
                    // Decoding happens on the worker thread, and only the view update is posted to
                    // the view's message queue.
                    view.post(() -> {
                        view.setImageBitmap(bitmap);
                        view.setVisibility(View.VISIBLE);
                    });
                }
            } catch (Exception ignored) {
                // A logo that cannot be loaded simply stays hidden.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
        return view;
    }

    private static boolean sameHostAsApi(URL logoUrl) {
        try {
            URL api = new URL("https://backend.example/api/v1.php");
            return api.getHost().equalsIgnoreCase(logoUrl.getHost()) && effectivePort(api) == effectivePort(logoUrl);
        } catch (Exception error) { return false; }
    }

    private static int effectivePort(URL url) {
        int port = url.getPort();
        return port > 0 ? port : ("https".equalsIgnoreCase(url.getProtocol()) ? 443 : 80);
    }

    private static String resolveUrl(String source) {
        String value = UiKit.cleanText(source);
        if (value.isEmpty()) return "";
        try {
            String protocol = new URL(value).getProtocol();
            // An absolute URL is kept only for http or https. Any other scheme that parses, such
            // as ftp, returns "" instead of being treated as relative.
            return "https".equalsIgnoreCase(protocol) || "http".equalsIgnoreCase(protocol) ? value : "";
        } catch (Exception ignored) {}
        // Relative paths are resolved against the API's origin.
        try {
            URL api = new URL("https://backend.example/api/v1.php");
            int port = api.getPort();
            String origin = api.getProtocol() + "://" + api.getHost() + (port > 0 ? ":" + port : "");
            // Strings without a scheme fail to parse above and end up here. For example,
            // "logos/a.png" and "/logos/a.png" both become the API origin followed by
            // /logos/a.png, because the base ends in "/" and the API path is dropped.
            return new URL(new URL(origin + "/"), value).toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
