package es.valrevex.juegos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host here, Robolectric, as Android would: opens -Dlink (the start page by
 * default) and prints what the WebView loaded and what its client served for it, and for the link
 * itself where the app opened the start page instead. With -Dcode and
 * the club stand-in running, it turns league notices on and runs the scheduled job once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        ActivityController<MainActivity> controller = App.start(System.getProperty("link"));
        String url = App.loaded(controller.get());
        WebResourceResponse served = App.serve(controller.get(), url, true, "GET");
        System.out.println("loaded " + url + "\nserved " + served.getStatusCode() + " " + served.getMimeType());
        new BufferedReader(new InputStreamReader(served.getData())).lines()
            .filter(line -> line.contains("<html")).forEach(line -> System.out.println("       " + line));
        String link = System.getProperty("link");
        if (link != null && !link.equals(url)) System.out.println("the link itself is served " + App.serve(controller.get(), link, true, "GET").getStatusCode());

        String code = System.getProperty("code");
        if (code == null) return;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        System.out.println("notices on: " + App.page(controller.get()).leagueOn(code, 0));
        LeagueJob job = Robolectric.setupService(LeagueJob.class);
        if (job.onStartJob(null)) App.await(() -> shadowOf(job).getIsJobFinished());
        Notification notice = shadowOf(controller.get().getSystemService(NotificationManager.class)).getNotification(23022);
        if (notice == null) { System.out.println("no notice"); return; }
        System.out.println("notice " + notice.extras.getString(Notification.EXTRA_TITLE) + " / "
            + notice.extras.getString(Notification.EXTRA_TEXT) + " -> " + shadowOf(notice.contentIntent).getSavedIntent().getData());
    }
}
