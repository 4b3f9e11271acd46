/*
 * Drives the home screen under Robolectric. A screen that is created but not started keeps its
 * buttons hidden and has no Games connection. Starting it and idling the main looper connects it
 * and shows the buttons. The tests then click each button and read what the screen did from
 * Robolectric's shadows: started activities with their request codes, the latest alert dialog,
 * permission requests and the DownloadManager queue. The static helpers here are also used for the
 * shared setup steps: reaching a connected screen, reading a dialog and confirming it.
 */
package com.dravilia.smiterinoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Ids whose visibility follows the connection; the last is the container of the unnamed
     * buttons that homeButton reaches by index.
     */
    static final int[] BUTTONS = {R.id.btn_play, R.id.btn_about, R.id.btn_delete, R.id.btn_download, R.id.lay_home_buttons};

    Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start and resume; idling the main looper then delivers the posted
     * connection callback, so the buttons are already shown when this returns.
     */
    static Home connectedHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Reads the most recent dialog's message; an earlier dialog stays the latest until a new one
     * is shown, so callers read it right after the action.
     */
    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Clicks the positive button of the latest dialog and idles, so work it posts, such as a
     * follow-up dialog, runs before the next assertion.
     */
    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tests below expect index 0 to start Stats, 1 to open the leaderboard and 2 to open the
     * achievements, following the layout's child order.
     */
    static View homeButton(Activity home, int index) {
        return ((ViewGroup) home.findViewById(R.id.lay_home_buttons)).getChildAt(index);
    }

    @Test
    public void startShowsTheButtonsOnceGamesConnects() {
        // Cleared first, so the non-null check after create proves that creating Home makes the
        // ad.
        AdManager.ad = null;
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).create();
        Home home = controller.get();
        for (int id : BUTTONS) {
            assertEquals(View.INVISIBLE, home.findViewById(id).getVisibility());
        }
        assertNotNull(AdManager.getAd());
        controller.start();
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : BUTTONS) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }
        // The achievements intent carries each achievement's state as an extra keyed by its id
        // string; each of these five is expected to be revealed once connected.
        homeButton(home, 2).performClick();
        Intent achievements = shadowOf(home).getNextStartedActivityForResult().intent;
        for (int ach : new int[]{R.string.ach_first, R.string.ach_b1, R.string.ach_h1, R.string.ach_deal, R.string.ach_feels}) {
            assertEquals(Achievement.STATE_REVEALED, achievements.getIntExtra(app.getString(ach), -1));
        }
    }

    @Test
    public void signInFailureIsResolvedAndARefusalOrNoResolutionStillShowsTheButtons() {
        Home home = Robolectric.buildActivity(Home.class).create().get();
        PendingIntent signIn = PendingIntent.getActivity(app, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        // A failure that carries a resolution PendingIntent is expected to be resolved through an
        // intent sender with request code 9001, the code whose result is then fed back by hand.
        home.onConnectionFailed(new ConnectionResult(4, signIn));
        assertEquals(9001, shadowOf(home).getLastIntentSenderRequest().requestCode);

        // A cancelled resolution shows signin_error yet still reveals the buttons, so the screen
        // stays usable without Games.
        home.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.signin_error), latestMessage());
        for (int id : BUTTONS) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
        }

        Home other = Robolectric.buildActivity(Home.class).create().get();
        // With no resolution the other error text is shown, again with every button visible.
        other.onConnectionFailed(new ConnectionResult(4, null));
        assertEquals(app.getString(R.string.signin_other_error), latestMessage());
        for (int id : BUTTONS) {
            assertEquals(View.VISIBLE, other.findViewById(id).getVisibility());
        }
    }

    @Test
    public void playAndStatsStartTheirScreens() {
        Home home = connectedHome();
        home.findViewById(R.id.btn_play).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        homeButton(home, 0).performClick();
        assertEquals(Stats.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rankingAndAchievementsOpenWhenConnectedElseExplain() {
        Home home = connectedHome();
        homeButton(home, 1).performClick();
        ShadowActivity.IntentForResult ranking = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2, ranking.requestCode);
        assertEquals(app.getString(R.string.leaderboard), ranking.intent.getStringExtra("leaderboard_id"));
        homeButton(home, 2).performClick();
        assertEquals(4, shadowOf(home).getNextStartedActivityForResult().requestCode);

        // Created only and never started, so it has no connection: the two Games buttons explain
        // in a dialog and start nothing.
        Home offline = Robolectric.buildActivity(Home.class).create().get();
        homeButton(offline, 1).performClick();
        assertEquals(app.getString(R.string.diag_play_games_rank), latestMessage());
        homeButton(offline, 2).performClick();
        assertEquals(app.getString(R.string.diag_play_games_ach), latestMessage());
        assertEquals(null, shadowOf(offline).getNextStartedActivityForResult());
    }

    @Test
    public void aboutShowsLinkifiedText() {
        Home home = connectedHome();
        home.findViewById(R.id.btn_about).performClick();

        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = about.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.diag_about), message.getText().toString());
        // Exactly one URLSpan together with a LinkMovementMethod means the link in the about text
        // is both marked and tappable.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void deleteRoundsRemovesEveryRoundsFilesAfterConfirming() throws Exception {
        Home home = connectedHome();
        // With no rounds stored, confirming still reports success.
        home.findViewById(R.id.btn_delete).performClick();
        ok();
        assertEquals(app.getString(R.string.diag_delete_rounds_success), latestMessage());

        RoundTest.writeRound(app.getFilesDir(), 1);
        // Rounds 1 and 131 each hold a config and a video. After confirming, those files are gone,
        // but the round folder itself stays, as the directory check shows.
        RoundTest.writeRound(app.getFilesDir(), 131);
        home.findViewById(R.id.btn_delete).performClick();
        assertEquals(app.getString(R.string.diag_delete_rounds), latestMessage());
        ok();
        for (String file : new String[]{"1/config.json", "1/round_video.mp4", "131/config.json", "131/round_video.mp4"}) {
            assertFalse(file, new File(app.getFilesDir(), file).exists());
        }
        assertTrue(new File(app.getFilesDir(), "131").isDirectory());
        assertEquals(app.getString(R.string.diag_delete_rounds_success), latestMessage());
    }

    @Test
    public void downloadAllAsksForStorageThenEnqueues() {
        Home home = connectedHome();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the storage permission, confirming only asks for it with request code 1 and
        // enqueues nothing until the grant arrives.
        home.findViewById(R.id.btn_download).performClick();
        ok();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        home.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(app.getString(R.string.diag_download_all_start), latestMessage());

        // Once the permission is held, confirming enqueues at once, which brings the count to 2.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.btn_download).performClick();
        ok();
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertEquals(app.getString(R.string.diag_download_all_start), latestMessage());
    }

    @Test
    public void appRaterAsksEveryFifthLaunchAndRateOpensTheStorePage() {
        // The launch count lives in preferences, which Robolectric starts empty for each test, so
        // launches 1 to 10 here are the app's first ten.
        for (int launch = 1; launch <= 10; launch++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            Home home = Robolectric.buildActivity(Home.class).create().get();
            AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
            // getLatestAlertDialog keeps returning the previous dialog, so a new prompt is one
            // that differs from before. Launches 5 and 10 must prompt, and the rest must not.
            assertEquals("launch " + launch, launch % 5 == 0, rater != before && rater != null);
            if (launch == 5) {
                assertEquals(app.getString(R.string.rate_message), shadowOf(rater).getMessage().toString());
                // The positive button opens ACTION_VIEW on the market URI built from the package
                // name.
                ok();
                Intent store = shadowOf(home).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("market://details?id=com.dravilia.smiterinoapp", store.getDataString());
            }
        }
    }
}
