/*
 * Turns server notices into high-priority system notifications. schedule registers a periodic job
 * with NotificationJobService under a fixed id, which cancel later removes, and creates the
 * channel every notice uses. poll fetches the pending list with the stored session and posts each
 * item, while showPush posts a single push payload. Both paths check the notification permission
 * first and end in show. show turns an item's ids into extras on an AppActivity intent and posts
 * it under a per-item id.
 */
package de.tornera.mobile.v4;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationPoller {
    private static final String CHANNEL = "zeitkommando_important_v2";
    private NotificationPoller() {}

    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        ComponentName component = new ComponentName(context, NotificationJobService.class);
        // The period of 900000 ms is 15 minutes. Scheduling again with id 4201 replaces the
        // earlier job with that id instead of adding a second one. Because the job is not
        // persisted, it does not survive a reboot.
        JobInfo job = new JobInfo.Builder(4201, component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000L).setPersisted(false).build();
        scheduler.schedule(job);
        ensureChannel(context);
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Uses the same job id as schedule so that it removes exactly that job.
        if (scheduler != null) scheduler.cancel(4201);
    }

    public static boolean permissionGranted(Context context) {
        // Below API 33 notifications need no runtime permission, so the check only applies from
        // API 33 on.
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PermissionChecker.PERMISSION_GRANTED;
    }

    public static void poll(Context context, Runnable finished) {
        SessionStore sessions = new SessionStore(context);
        // Without a stored session nothing is fetched, but finished still runs so the caller is
        // not left waiting.
        if (sessions.load() == null) { if (finished != null) finished.run(); return; }
        ApiService api = new ApiService(context, sessions);
        api.get("notifications/poll", result -> {
            if (result.ok && permissionGranted(context)) {
                // Accepts the list under either key, and sees an empty list when neither holds an
                // array. The loop index becomes the fallback id offset, so items without server
                // ids still get distinct ids within one poll.
                JSONArray notifications = firstArray(result.data, "notifications", "items");
                for (int i = 0; i < notifications.length(); i++) show(context, notifications.optJSONObject(i), i);
            }
            if (finished != null) finished.run();
        });
    }

    public static void showPush(Context context, @Nullable JSONObject data) {
        if (data == null || !permissionGranted(context)) return;
        show(context, data, 0);
    }

    /**
     * Returns the first of the given keys whose value is a JSON array, in the order given. A null
     * object or no match gives an empty array, so callers never get null.
     */
    private static JSONArray firstArray(JSONObject object, String... keys) {
        if (object == null) return new JSONArray();
        for (String key : keys) {
            JSONArray array = object.optJSONArray(key);
            if (array != null) return array;
        }
        return new JSONArray();
    }

    private static void ensureChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Wichtige Zeitkommando-Hinweise", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setDescription("Nachrichten, Schichten, Dienstanweisungen, Material und Postfach");
        manager.createNotificationChannel(channel);
    }

    private static void show(Context context, @Nullable JSONObject item, int offset) {
        if (item == null) return;
        ensureChannel(context);
        // CLEAR_TOP with SINGLE_TOP brings an existing AppActivity to the front with the new
        // extras instead of stacking another copy.
        Intent open = new Intent(context, AppActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String screen = item.optString("screen", "");
        if (screen.length() > 0) open.putExtra("screen", screen);
        // A positive task id overrides any screen set above with the tasks screen.
        long taskId = TaskClientPolicy.noticeTask(item.optString("kind", ""), item.optLong("task_id"));
        if (taskId > 0) { open.putExtra("screen", "tasks"); open.putExtra("task_id", taskId); }
        String[] openKeys = new String[] {"thread_id", "shift_id", "assignment_id", "document_id", "material_request_id", "receipt_id"};
        // Each positive id is added under its own key name; zero, missing or non-numeric values
        // are skipped.
        for (String openKey : openKeys) {
            int openId = item.optInt(openKey, 0);
            if (openId > 0) open.putExtra(openKey, openId);
        }
        // The server id doubles as request code and notification id; the list offset is the fallback.
        int requestCode = offset + 42010;
        // Example: with neither notification_id nor id, item 2 of a poll gets 42012, while
        // notification_id 7 makes both codes 7. An explicit zero or negative id keeps offset +
        // 42010.
        int notificationId = item.optInt("notification_id", item.optInt("id", requestCode));
        if (notificationId > 0) requestCode = notificationId;
        // FLAG_UPDATE_CURRENT lets a repeat notice with the same code replace the extras of the
        // earlier pending intent.
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = item.optString("message", item.optString("body", "Neue Information"));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(item.optString("title", "Zeitkommando")).setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).setContentIntent(pending);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(requestCode, builder.build());
    }
}
