/*
 * Runs a periodic background check for private-league activity and posts one notification when
 * something newer than the last seen marker arrives. enable saves a 32-hex reader code and a
 * marker in private preferences, creates the channel and schedules the job. onStartJob posts the
 * code to the club endpoint on a worker thread, and displayIfNew compares the returned latest
 * value with the stored marker. seen, disable and restore let the app move the marker, stop
 * everything or reschedule. The static synchronized methods and the inner block of displayIfNew
 * share the LeagueJob.class lock, so clearing or advancing the marker cannot interleave with
 * posting a notice.
 */
package es.valrevex.juegos;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class LeagueJob extends JobService {
    private static final int SERVICE_ID = 23021;
    private static final int NOTICE_ID = 23022;
    private static final String CHANNEL = "avisos-liga-1";
    /**
     * The worker that owns the current run; a thread compares itself with this field to learn
     * whether it was stopped or replaced.
     */
    private volatile Thread task;
    /**
     * The open request, kept so onStopJob can disconnect it and unblock the worker's I/O.
     */
    private volatile HttpsURLConnection active;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("private_league_notices", Context.MODE_PRIVATE);
    }

    /**
     * False when the runtime notification permission is missing on API 33+, when notifications are
     * off for the app, or when the channel is set to IMPORTANCE_NONE; a missing channel counts
     * as allowed.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled() && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    static boolean enable(Context context, String code, long first) {
        // Rejects anything but 32 lowercase hex characters, and refuses when notices could not be
        // shown.
        if (!code.matches("[a-f0-9]{32}") || !allowed(context)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Piques y adelantamientos", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Avisos de tus ligas privadas");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
        // Stores the reader code and a marker that cannot be negative; a later notice needs a
        // latest value above this marker.
        prefs(context).edit().putString("reader", code).putLong("last", Math.max(0, first)).apply();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // A job that is already pending is left as it is, so calling enable again only refreshes
        // the stored code and marker.
        if (scheduler.getPendingJob(SERVICE_ID) != null) return true;
        int result = scheduler.schedule(new JobInfo.Builder(SERVICE_ID, new ComponentName(context, LeagueJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(30 * 60 * 1000, 10 * 60 * 1000).build());
        if (result == JobScheduler.RESULT_SUCCESS) return true;
        // When scheduling fails, the saved code is wiped too, so enabled does not report a job
        // that does not exist.
        disable(context);
        return false;
    }

    static void restore(Context context) {
        String code = prefs(context).getString("reader", "");
        if (code.isEmpty()) return;
        // Re-runs enable with the stored marker, or clears everything once notices are no longer
        // allowed.
        if (allowed(context)) enable(context, code, prefs(context).getLong("last", 0));
        else disable(context);
    }

    static boolean enabled(Context context) { return !prefs(context).getString("reader", "").isEmpty() && allowed(context); }

    static synchronized void disable(Context context) {
        prefs(context).edit().clear().apply();
        context.getSystemService(JobScheduler.class).cancel(SERVICE_ID);
        context.getSystemService(NotificationManager.class).cancel(NOTICE_ID);
    }

    static synchronized void seen(Context context, long latest) {
        if (!enabled(context) || latest <= 0) return;
        // Only moves the marker forward or keeps it, and removes the posted notice. For example, a
        // stored 50 with latest 70 stores 70, while latest 40 changes nothing.
        if (prefs(context).getLong("last", 0) <= latest) {
            prefs(context).edit().putLong("last", latest).apply();
            context.getSystemService(NotificationManager.class).cancel(NOTICE_ID);
        }
    }

    private synchronized void displayIfNew(String expected, JSONObject result) {
        long latest = result.optLong("latest", 0);
        synchronized (LeagueJob.class) {
            // Skips when the code changed or was cleared since the check began, when notices are
            // blocked, or when latest is not newer; e.g. a stored 70 with latest 70 shows nothing.
            if (!expected.equals(prefs(this).getString("reader", "")) || !allowed(this) ||
                    latest <= prefs(this).getLong("last", 0)) return;
            String kind = result.optString("kind", "");
            // Unknown or missing kinds fall through to the reaction title.
            String title = "pass".equals(kind) ? "Han superado tu marca"
                : "duel".equals(kind) ? "Tienes un nuevo pique" : "Han reaccionado a tu resultado";
            // Opens the leagues page in MainActivity and reuses a running instance;
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier matching pending intent.
            PendingIntent open = PendingIntent.getActivity(this, NOTICE_ID,
                new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(LocalSite.PUBLIC_BASE + "/ligas#avisos")).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notice = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_friend).setColor(0xff7141b2).setContentTitle(title)
                .setContentText("Abre el buzón de tus ligas en Valrevex.")
                .setContentIntent(open).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
            getSystemService(NotificationManager.class).notify(NOTICE_ID, notice);
            // Advancing the marker after notify keeps the same result from being shown twice.
            prefs(this).edit().putLong("last", latest).apply();
        }
    }

    private void check(String reader) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(LocalSite.PUBLIC_BASE + "/api/club").openConnection();
        active = connection;
        try {
            connection.setConnectTimeout(8500); connection.setReadTimeout(8500);
            // Redirects are not followed, so a redirect answer fails the 200 check and ends the
            // run quietly.
            connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
            connection.setRequestMethod("POST"); connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Accept", "application/json");
            byte[] body = new JSONObject().put("action", "friendBadge").put("watch", reader).toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            if (connection.getResponseCode() != 200) return;
            ByteArrayOutputStream bits = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[512]; int read;
                while ((read = stream.read(buffer)) != -1) {
                    // A response over 2,048 bytes is abandoned without a notice.
                    if (bits.size() + read > 2048) return;
                    bits.write(buffer, 0, read);
                }
            }
            // A worker that onStopJob cleared, or that a newer run replaced, posts nothing.
            if (task == Thread.currentThread()) displayIfNew(reader, new JSONObject(bits.toString("UTF-8")));
        } finally { connection.disconnect(); active = null; }
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        String code = prefs(this).getString("reader", "");
        // Returning false tells the scheduler there is no work for this run.
        if (code.isEmpty() || !allowed(this)) return false;
        task = new Thread(() -> {
            try { check(code); } catch (Exception ignored) {} finally {
                // Only the current worker reports completion; false asks for no retry of this run.
                if (task == Thread.currentThread()) { task = null; jobFinished(parameters, false); }
            }
        }, "Valrevex-league");
        task.start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        // Clearing task first makes the worker skip displayIfNew and jobFinished; returning false
        // declines to reschedule the stopped run.
        Thread current = task; task = null;
        if (current != null) current.interrupt();
        HttpsURLConnection open = active;
        if (open != null) open.disconnect();
        return false;
    }
}
