/*
 * Tests the round screen, MainActivity, under Robolectric. A round is a numbered folder holding
 * config.json and round_video.mp4. It is either written into the files folder by writeRound or
 * fetched from a local RoundsServer that the app reaches as its HTTP proxy. Each test calls round,
 * which sets the round number before setup. The test then clicks start, seeks the video and
 * touches the screen. scoreStarted waits for the Score intent, whose type, time and monster extras
 * encode the result. idleUntil lets background downloads finish while the main looper runs their
 * callbacks.
 */
package com.dravilia.smiterinoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import roundsserver.RoundsServer;

@RunWith(RobolectricTestRunner.class)
public class RoundTest {
    /**
     * Every field is a JSON string except the pixel arrays. timemin and timemax bound the hit
     * window. The time, pixX and pixY arrays hold matching points, and the test expects the smite
     * at 1200 ms to be placed from the 900 ms entry, 300 by 200.
     */
    static final String CONFIG = "{\"smitedamage\": \"1200\", \"timemin\": \"1000.4\", \"timemax\": \"1500.6\", \"monster\": \"2\","
            + " \"time\": [\"0\", \"900\", \"1300\"], \"pixX\": [0, 300, 310], \"pixY\": [0, 200, 210]}";

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new AdManager(app);
        playable(R.raw.sfx_smite, R.raw.sfx_positive);
    }

    /** Lets Robolectric's MediaPlayer.create open these raw sounds. */
    static void playable(int... sounds) {
        for (int sound : sounds) {
            // MediaInfo gives each sound a 150 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dravilia.smiterinoapp/" + sound),
                    new ShadowMediaPlayer.MediaInfo(150, 0));
        }
    }

    /** Runs the main looper, while background threads work, until done holds or 5 s have passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 passes of about 10 ms give the 5 s cap. On timeout it returns quietly, so callers
        // assert the condition again afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        // The download test sends HTTP through a proxy on a server it then stops; clearing these
        // keeps later tests off that port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void writeRound(File folder, int n) throws Exception {
        // The folder is named by the round number. The eight-byte video is only checked for
        // existence or played by its path here.
        new File(folder, "" + n).mkdirs();
        Files.write(new File(folder, n + "/config.json").toPath(), CONFIG.getBytes("UTF-8"));
        Files.write(new File(folder, n + "/round_video.mp4").toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
    }

    static MainActivity round(int n) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // get builds the activity before create, so the number set here is the one onCreate sees.
        controller.get().roundNum = n;
        return controller.setup().get();
    }

    /** Idles the main looper until the round's fade-out has started Score, and returns its Intent. */
    static Intent scoreStarted(MainActivity activity) throws InterruptedException {
        // peek leaves the intent queued while polling, and the get that follows takes it.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void touch(View view) {
        // A single ACTION_DOWN at 0,0 counts as the smite; in these tests both the smite button
        // and the video react to it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void roundOnDiskIsMadeReadyAndEverySecondRoundLoadsAnAd() throws Exception {
        writeRound(app.getFilesDir(), 7);
        MainActivity activity = round(7);

        assertEquals("1200", ((TextView) activity.findViewById(R.id.txt_smitedamage)).getText().toString());
        assertEquals(app.getFilesDir() + "/7/round_video.mp4", shadowOf((VideoView) activity.findViewById(R.id.video_main)).getVideoPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start).getVisibility());
        // minTime keeps the fraction of timemin, and timeArray is expected to hold two entries
        // although the config lists three times.
        assertEquals(1000.4f, activity.minTime, 0);
        assertEquals(2, activity.timeArray.size());
        // The first round leaves the ad unloaded, and the second loads it.
        assertEquals(false, AdManager.getAd().isLoaded());
        round(7);
        assertEquals(true, AdManager.getAd().isLoaded());
    }

    @Test
    public void roundNotOnDiskIsDownloadedFromTheRoundsServer() throws Exception {
        File served = Files.createTempDirectory("rounds").toFile();
        writeRound(new File(served, "app2"), 9);
        // Port 0 takes any free port. The proxy settings send the app's HTTP requests to it, and
        // it serves the served folder, where the round sits under app2.
        HttpServer server = RoundsServer.start(served, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            MainActivity activity = round(9);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            idleUntil(() -> activity.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start).getVisibility());
            assertEquals(CONFIG, new String(Files.readAllBytes(new File(app.getFilesDir(), "9/config.json").toPath()), "UTF-8"));
            assertTrue(new File(app.getFilesDir(), "9/round_video.mp4").exists());

            // Round 10 is not on the server, so its download fails and the toast begins with the
            // download error text.
            round(10);
            idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.diag_download_error)));

            // A video cut off midway is not kept as the round's video.
            writeRound(new File(served, "app2"), 13);
            // This more specific context takes the request instead of the folder's. Length 0
            // announces a chunked body, which here breaks off after 5000 bytes.
            server.createContext("/app2/13/round_video.mp4", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[5000]);
                exchange.getResponseBody().flush();
                throw new IOException("cut off");
            });
            int toasts = ShadowToast.shownToastCount();
            round(13);
            // Exactly one toast is expected for the failed download.
            idleUntil(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertFalse(new File(app.getFilesDir(), "13/round_video.mp4").exists());

            // Cancelling the progress dialog still lets the wake lock go.
            CountDownLatch cancelled = new CountDownLatch(1);
            // The handler holds the request open until the dialog is cancelled, so the wake lock
            // is checked while the download is still in flight. The 404 then ends the download.
            server.createContext("/app2/12/", exchange -> {
                try {
                    cancelled.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            round(12);
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            ShadowDialog.getLatestDialog().cancel();
            cancelled.countDown();
            idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void noNetworkShowsTheErrorWhoseOkFinishes() {
        // With no active network, the round shows the download error dialog at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = round(11);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.diag_download_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startPlaysTheRoundAndASmiteInTimeScoresWithTheAnimation() throws Exception {
        writeRound(app.getFilesDir(), 7);
        MainActivity activity = round(7);
        activity.findViewById(R.id.btn_start).performClick();

        VideoView video = activity.findViewById(R.id.video_main);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_smite).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_smitedamage).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.black_mask).getVisibility());

        // 1200 ms lies inside the window from 1000.4 to 1500.6, 200 ms past its start, as the time
        // extra shows.
        video.seekTo(1200);
        touch(activity.findViewById(R.id.btn_smite));
        View smite = activity.findViewById(R.id.smite_view);
        assertEquals(View.VISIBLE, smite.getVisibility());
        // Video coordinates are scaled from a height of 480, and the smite view is offset by 50
        // and 100 scaled pixels. A 960-pixel-high video gives scale 2, so x is 600 - 100 = 500 and
        // y is 400 - 200 = 200.
        float scale = video.getHeight() / 480f;
        assertEquals(Math.round(300 * scale - 50 * scale), smite.getX(), 0);
        assertEquals(Math.round(200 * scale - 100 * scale), smite.getY(), 0);

        Intent score = scoreStarted(activity);
        assertEquals(Score.class.getName(), score.getComponent().getClassName());
        assertEquals(1, score.getIntExtra("type", -1));
        assertEquals(200, score.getIntExtra("time", -1));
        assertEquals(2, score.getIntExtra("monster", -1));
    }

    @Test
    public void smiteBandsAndTheirTimeDifferences() throws Exception {
        writeRound(app.getFilesDir(), 7);
        // Each case is the seek time, the expected type and the expected time. 400 and 1000 are
        // early by 601 and 1 ms, 1001 and 1500 hit 1 and 500 ms in, and 1501 and 1900 are late by
        // 1 and 400 ms. Only the late cases leave the smite view hidden.
        int[][] cases = {{400, 0, 601}, {1000, 0, 1}, {1001, 1, 1}, {1500, 1, 500}, {1501, 2, 1}, {1900, 2, 400}};
        for (int[] c : cases) {
            MainActivity activity = round(7);
            activity.findViewById(R.id.btn_start).performClick();
            ((VideoView) activity.findViewById(R.id.video_main)).seekTo(c[0]);
            touch(activity.findViewById(R.id.video_main));
            Intent score = scoreStarted(activity);
            assertEquals("type at " + c[0], c[1], score.getIntExtra("type", -1));
            assertEquals("time at " + c[0], c[2], score.getIntExtra("time", -1));
            assertEquals(c[1] == 2 ? View.INVISIBLE : View.VISIBLE, activity.findViewById(R.id.smite_view).getVisibility());
        }
    }

    @Test
    public void videoEndingWithoutASmiteScoresTypeThree() throws Exception {
        writeRound(app.getFilesDir(), 7);
        MainActivity activity = round(7);
        activity.findViewById(R.id.btn_start).performClick();
        // Calls the completion listener directly, as when the video ends with no smite.
        shadowOf((VideoView) activity.findViewById(R.id.video_main)).getOnCompletionListener().onCompletion(null);

        assertEquals(3, scoreStarted(activity).getIntExtra("type", -1));
    }
}
