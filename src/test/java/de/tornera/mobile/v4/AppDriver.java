package de.tornera.mobile.v4;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.PlatformStub;

/** Runs the real AppActivity in Robolectric against the platform stand-in and drives it like a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    public static final String EMPLOYEE = "mitarbeiter@demo.example", ADMIN = "admin@demo.example";
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    private Path dataFile, logFile;

    public interface Edit { void apply(JSONObject data) throws Exception; }

    @Before public void startStandIn() throws Exception {
        TestKeyStore.install();
        // FileProvider keeps the folders of the first test that shared a file; each test has its own cache folder.
        Field sharedFolders = FileProvider.class.getDeclaredField("sCache");
        sharedFolders.setAccessible(true);
        ((Map<?, ?>) sharedFolders.get(null)).clear();
        String name = getClass().getSimpleName();
        dataFile = Path.of("target", "stub", name + "-data.json");
        logFile = Path.of("target", "stub", name + "-" + System.nanoTime() + ".log");
        Files.createDirectories(dataFile.getParent());
        data(sample -> { });
        PlatformStub.start(dataFile, logFile);
    }

    @After public void closeApp() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Writes the sample data file with an edit; the stand-in reads it on each request. */
    protected void data(Edit edit) throws Exception {
        JSONObject sample = new JSONObject(Files.readString(Path.of("stubs", "data.json")));
        JSONObject files = sample.getJSONObject("files");
        for (Iterator<String> keys = files.keys(); keys.hasNext(); ) {
            JSONObject file = files.getJSONObject(keys.next());
            file.put("path", Path.of("stubs").toAbsolutePath().resolve(file.getString("path")).toString());
        }
        edit.apply(sample);
        Files.writeString(dataFile, sample.toString());
    }

    protected static void route(JSONObject data, String route, Object value) throws Exception {
        data.getJSONObject("routes").put(route, value);
    }

    protected AppActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app and signs in through the login screen; the admin also passes the second factor. */
    protected AppActivity signIn(String email, String password) {
        launch();
        waitFor("Anmelden");
        type("Firmencode", "DEMO");
        type("E-Mail", email);
        type("Passwort", password);
        click("Anmelden");
        if (ADMIN.equals(email)) {
            waitFor("Zweiter Faktor");
            type("Code aus der Authenticator-App", "123456");
            click("Bestätigen");
        }
        waitUntil(() -> "home".equals(activity.router().current()), "home after sign-in");
        return activity;
    }

    protected AppActivity signInAsEmployee() { return signIn(EMPLOYEE, "geheim123"); }

    protected AppActivity signInAsAdmin() { return signIn(ADMIN, "admin123"); }

    /** Opens a screen as the app does and waits until its loading has settled. */
    protected void open(String key) {
        activity.open(key);
        settle();
    }

    /** Runs the main looper and lets the clock and background requests move on. */
    protected void settle() {
        for (int i = 0; i < 20; i++) step();
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        try {
            Thread.sleep(25);
        } catch (InterruptedException ignored) {
        }
    }

    protected void waitUntil(BooleanSupplier condition, String what) {
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) return;
            step();
        }
        fail("Timed out waiting for " + what + "; screen: " + screenText() + "; toast: " + toast());
    }

    /** Waits until the text shows on the screen or in an open dialog. */
    protected void waitFor(String text) {
        waitUntil(() -> screenText().contains(text), "'" + text + "'");
    }

    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static void collect(View view, List<View> out) {
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Visible views, those of an open dialog first. */
    protected List<View> views() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) collect(root, views);
        return views;
    }

    protected String screenText() {
        StringBuilder text = new StringBuilder();
        for (View view : views()) {
            if (view instanceof TextView) text.append(((TextView) view).getText()).append(" | ");
            if (view instanceof TextView && ((TextView) view).getHint() != null && view instanceof EditText)
                text.append('[').append(((TextView) view).getHint()).append("] | ");
        }
        return text.toString();
    }

    /** Clicks the first visible view whose text is exactly label (a dialog's buttons included). */
    protected void click(String label) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                View button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.isShown() && label.contentEquals(((TextView) button).getText())) {
                    button.performClick();
                    settle();
                    return;
                }
            }
        }
        for (View view : views()) {
            if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
                assertTrue("'" + label + "' is disabled", view.isEnabled());
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
                settle();
                return;
            }
        }
        fail("No '" + label + "' on screen: " + screenText());
    }

    /** Waits for a list dialog and picks its entry at the position; returns the entry's label. */
    protected String pick(int position) {
        waitUntil(() -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null, "list dialog");
        ListView list = ((AlertDialog) dialog()).getListView();
        String label = String.valueOf(list.getAdapter().getItem(position));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
        return label;
    }

    /** Taps the index-th visible text, or the card around it when the text itself takes no clicks. */
    protected void tap(String text, int index) {
        for (View view : views()) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && index-- == 0) {
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
                settle();
                return;
            }
        }
        fail("Nothing to tap at '" + text + "': " + screenText());
    }

    protected void tap(String text) { tap(text, 0); }

    /** Grants the location permission and turns GPS on; returns the location manager to report fixes. */
    protected LocationManager gps() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = activity.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }

    /** A GPS fix taken just now. */
    protected static Location fix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Clicks a view with exactly that text in a dialog that is no longer the latest one. */
    protected static void clickIn(Dialog dialog, String label) {
        ArrayList<View> views = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
        views.stream().filter(view -> label.contentEquals(((TextView) view).getText())).findFirst().get().performClick();
    }

    /** Opens a signature pad from a form, draws a stroke on it and takes the signature. */
    protected void sign(Dialog form, String open, String take) {
        clickIn(form, open);
        settle();
        drawSignature();
        click(take);
    }

    /** Draws a stroke on the first visible signature pad. */
    protected void drawSignature() {
        View pad = views().stream().filter(SignatureView.class::isInstance).findFirst()
                .orElseThrow(() -> new AssertionError("No signature pad: " + screenText()));
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20 + 40 * action, 30 + 10 * action, 0));
    }

    /** Types into the first visible input whose hint is exactly hint. */
    protected EditText type(String hint, String text) {
        for (View view : views()) {
            if (view instanceof EditText && ((EditText) view).getHint() != null && hint.contentEquals(((EditText) view).getHint())) {
                ((EditText) view).setText(text);
                return (EditText) view;
            }
        }
        fail("No input '" + hint + "' on screen: " + screenText());
        return null;
    }

    protected static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }

    protected void waitForToast(String text) {
        waitUntil(() -> toast().contains(text), "toast '" + text + "'");
    }

    /** The requests the stand-in logged for a route, oldest first. */
    protected List<JSONObject> requests(String method, String route) {
        List<JSONObject> found = new ArrayList<>();
        try {
            for (String line : PlatformStub.log().split("\n")) {
                if (line.isBlank()) continue;
                JSONObject entry = new JSONObject(line);
                if (method.equals(entry.optString("method")) && route.equals(entry.optString("route"))) found.add(entry);
            }
        } catch (Exception unreadable) {
            throw new AssertionError(unreadable);
        }
        return found;
    }

    /** Waits for a POST of the route and returns the last one's body (or fields for an upload). */
    protected JSONObject posted(String route) {
        waitUntil(() -> !requests("POST", route).isEmpty(), "POST " + route);
        List<JSONObject> found = requests("POST", route);
        JSONObject last = found.get(found.size() - 1);
        return last.has("body") ? last.optJSONObject("body") : last;
    }
}
