/*
 * Builds a round navy avatar that shows a person's initials. When a user id, company and token are
 * all given, it swaps in the person's profile picture, cut to a circle. create draws the initials
 * at once and hands the view to load. load downloads the image on a shared pool of worker threads,
 * decodes it, passes it through circleCrop and posts the bitmap back to the view. Any failed step
 * ends the task quietly, so the initials stay as they are.
 */
package de.tornera.mobile.v4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AvatarView {
    /**
     * Shared by every avatar, so at most three image downloads run at the same time and the rest
     * wait in the pool's queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(3);

    private AvatarView() {
    }

    /**
     * Returns the initials view at once. The image request starts only when userId is positive and
     * company and token are not blank, so the four-argument overload, which passes 0, never loads
     * a picture.
     */
    public static TextView create(Context context, String name, String company, String token, int userId) {
        TextView avatar = UiKit.text(context, initials(name), 16, Color.WHITE, true);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(UiKit.rounded(UiKit.NAVY, UiKit.dp(context, 28), UiKit.NAVY, 0));
        if (userId > 0 && !UiKit.blank(company) && !UiKit.blank(token)) {
            load(avatar, company, token, userId);
        }
        return avatar;
    }

    public static TextView create(Context context, String name, String company, String token) {
        return create(context, name, company, token, 0);
    }

    /**
     * Takes the first letter of the first and of the last word. For example "anna maria schulz"
     * splits into three parts and gives "A" + "S" = "AS", while "anna" alone gives "A". An empty
     * cleaned name gives "ZK".
     */
    public static String initials(String name) {
        String clean = UiKit.cleanText(name);
        if (clean.isEmpty()) return "ZK";
        String[] parts = clean.split("\\s+");
        String first = parts[0].isEmpty() ? "" : parts[0].substring(0, 1);
        String second = parts.length > 1 && !parts[parts.length - 1].isEmpty() ? parts[parts.length - 1].substring(0, 1) : "";
        return (first + second).toUpperCase();
    }

    /**
     * The company is URL-encoded as UTF-8. If encoding fails, the result is an empty string, which
     * makes new URL in load throw, so that attempt ends inside its catch.
     */
    private static String profileUrl(String company, int userId) {
        try {
            return "https://timeclock.example/api/v1.php"
                    + "?r=profile-image&company="
                    + URLEncoder.encode(company, "UTF-8")
                    + "&user_id="
                    + userId;
        } catch (Exception exception) {
            return "";
        }
    }

    private static void load(TextView view, String company, String token, int userId) {
        IO.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(profileUrl(company, userId)).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "image/*");
                connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("User-Agent", AppConfig.USER_AGENT);
                // Any status outside 200–299 ends the task and leaves the initials in place.
                if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return;
                try (InputStream stream = connection.getInputStream()) {
                    Bitmap source = BitmapFactory.decodeStream(stream);
                    // decodeStream returns null when the bytes are not an image it can decode.
                    if (source == null) return;
                    Bitmap circle = circleCrop(source);
                    if (source != circle) source.recycle();
                    // The bitmap is built off the main thread, but views may only be changed on
                    // their own thread, so the update goes through post. Clearing the text keeps
                    // the initials from being drawn over the photo.
                    view.post(() -> {
                        view.setText("");
                        view.setBackground(new BitmapDrawable(view.getResources(), circle));
                    });
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Crops the centre square and paints it through a circular shader. For example, a 300×200
     * image gives side 200 and x offset (300−200)/2 = 50, y offset 0. The circle then has radius
     * 100. Pixels outside it stay transparent because the output is ARGB_8888.
     */
    private static Bitmap circleCrop(Bitmap source) {
        int side = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = side / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        // The intermediate square is freed only when createBitmap made a separate bitmap; the
        // finished output no longer needs it after drawCircle.
        if (squared != source) squared.recycle();
        return output;
    }
}
