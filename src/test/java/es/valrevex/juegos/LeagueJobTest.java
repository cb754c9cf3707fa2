/*
 * Checks league notices from the page to the notification: Page.leagueOn schedules LeagueJob, the
 * test runs the job by hand, and the notice it posts reopens the app on the leagues page when
 * tapped. The ClubServer program is started once per class over HTTPS and answers for web.example
 * with a latest value and a kind per code. Tests read the scheduled job from JobScheduler, the
 * notice from NotificationManager and the seen marker from shared preferences.
 */
package es.valrevex.juegos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LeagueJobTest {
    // Codes in stubs/club.txt, with latest 120, 240 and 360.
    private static final String PASS = "0123456789abcdef0123456789abcdef", DUEL = "fedcba9876543210fedcba9876543210",
        LIKE = "00000000000000000000000000000001";
    /**
     * Static so one server process serves every test in the class.
     */
    private static Process club;

    /** Starts the club stand-in; the test JVM's hosts file and trust store point web.example at it. */
    @BeforeClass public static void startClub() throws Exception {
        // Runs ClubServer.java as a single source file on the tests' own JVM, giving it the
        // activity file and the folder for its keys; error output is merged so one reader sees
        // everything.
        club = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ClubServer.java", "stubs/club.txt", "target/club")
            .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(club.getInputStream()));
        // Reads until the "ready" line, printed once the server is listening; a null line means
        // the process ended before that.
        for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
            if (line == null) throw new IllegalStateException("the club stand-in did not start");
        }
    }

    @AfterClass public static void stopClub() { club.destroy(); }

    private ActivityController<MainActivity> controller;
    private NotificationManager notices;

    @Before public void start() {
        // Granted before the activity starts, since onCreate runs LeagueJob.restore and the last
        // test shows restore turning notices off without this permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = App.start(null);
        notices = controller.get().getSystemService(NotificationManager.class);
    }

    /** Runs the scheduled job once, as the job scheduler would, and returns the notice it posted. */
    private Notification run() throws Exception {
        // Cleared first so the result is null unless this run posted a notice.
        notices.cancelAll();
        LeagueJob job = Robolectric.setupService(LeagueJob.class);
        // True means the job goes on working after onStartJob returns, so the test waits until it
        // reports itself finished.
        assertTrue(job.onStartJob(null));
        App.await(() -> shadowOf(job).getIsJobFinished());
        // 23022 is the id the notice is looked up under.
        return shadowOf(notices).getNotification(23022);
    }

    /**
     * 23021 is the id the job is scheduled under; null when nothing is pending.
     */
    private Object job() { return controller.get().getSystemService(JobScheduler.class).getPendingJob(23021); }

    private long last() {
        // -1 is the default here, so it shows that no marker is stored.
        return controller.get().getSharedPreferences("private_league_notices", Context.MODE_PRIVATE).getLong("last", -1);
    }

    @Test public void aNewerResultPostsANoticeThatOpensTheLeagues() throws Exception {
        assertTrue(App.page(controller.get()).leagueOn(PASS, 0));
        assertTrue(App.page(controller.get()).leagueEnabled());
        assertNotNull(job());
        Notification notice = run();
        assertEquals("Han superado tu marca", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Abre el buzón de tus ligas en Valrevex.", notice.extras.getString(Notification.EXTRA_TEXT));
        // Taps the notice by sending its saved intent to the running activity, which open loads
        // like any incoming link.
        controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals("https://web.example/ligas#avisos", App.loaded(controller.get()));
        // The marker moved to PASS's latest 120, so a second run on the same result posts nothing.
        assertEquals(120, last());
        assertNull(run());
    }

    @Test public void eachKindHasItsTitle() throws Exception {
        App.page(controller.get()).leagueOn(DUEL, 0);
        assertEquals("Tienes un nuevo pique", run().extras.getString(Notification.EXTRA_TITLE));
        // A second leagueOn with another code, without leagueOff between, is expected to watch the
        // new code.
        App.page(controller.get()).leagueOn(LIKE, 0);
        assertEquals("Han reaccionado a tu resultado", run().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void codesThatAreNot32LowercaseHexAreRefused() {
        // Uppercase hex and a 16-character code are both refused, and leagueEnabled staying false
        // shows a refused code turns nothing on.
        assertFalse(App.page(controller.get()).leagueOn("0123456789ABCDEF0123456789ABCDEF", 0));
        assertFalse(App.page(controller.get()).leagueOn("0123456789abcdef", 0));
        assertFalse(App.page(controller.get()).leagueEnabled());
    }

    @Test public void seenMovesTheMarkerOnlyForwardAndOffClearsIt() {
        MainActivity.Page page = App.page(controller.get());
        page.leagueOn(PASS, 50);
        // Starting from 50, seen(70) raises the marker and seen(40) below it is ignored, leaving
        // 70.
        page.leagueSeen(70);
        page.leagueSeen(40);
        assertEquals(70, last());
        // Off is expected to remove the marker, so last reads its default -1, and to cancel the
        // scheduled job.
        page.leagueOff();
        assertFalse(page.leagueEnabled());
        assertEquals(-1, last());
        assertNull(job());
    }

    @Test public void restoreClearsNoticesThatAreNoLongerAllowed() {
        App.page(controller.get()).leagueOn(PASS, 0);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A fresh activity runs LeagueJob.restore in onCreate with the permission now denied.
        App.start(null);
        assertEquals(-1, last());
        assertNull(job());
    }
}
