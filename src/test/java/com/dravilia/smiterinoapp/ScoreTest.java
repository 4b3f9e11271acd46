/*
 * Tests the result screen, Score, fed by an intent whose type, time and monster extras describe
 * one attempt: 0 too early, 1 a hit, 2 too late, 3 no smite. Score stores counts, running averages
 * and the LP total in the stats preferences at once. It then counts the shown total up and fades
 * its buttons in. Games leaderboard and achievement state are read back as intents through a
 * client that is built but never connected. Robolectric gives each test empty preferences, so the
 * counts start from nothing in each test.
 */
package com.dravilia.smiterinoapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences stats = app.getSharedPreferences("stats", 0);
    /**
     * Built but not connected; used only to read Games state back.
     */
    GoogleApiClient player = new GoogleApiClient.Builder(app).build();

    @Before
    public void setUp() {
        new AdManager(app);
        RoundTest.playable(R.raw.sfx_boom);
    }

    static ActivityController<Score> scoreScreen(int type, int time, int monster) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Score.class)
                .putExtra("type", type).putExtra("time", time).putExtra("monster", monster);
        ActivityController<Score> screen = Robolectric.buildActivity(Score.class, intent).setup();
        // Idles once so work posted during creation runs; the timed count-up needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static Score score(int type, int time, int monster) {
        return scoreScreen(type, time, monster).get();
    }

    static String text(Score score, int id) {
        return ((TextView) score.findViewById(id)).getText().toString();
    }

    static int image(Score score) {
        return shadowOf(((ImageView) score.findViewById(R.id.score_img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns -1 when the achievements intent has no entry for the id, as for one that is still
     * hidden.
     */
    int achievement(int id) {
        return Games.Achievements.getAchievementsIntent(player).getIntExtra(app.getString(id), -1);
    }

    @Test
    public void resultIsShownStoredAndCountedUp() throws Exception {
        // With a prior total of 1000, the hit adds 400. It is stored as 1400 right away while the
        // screen still shows 1000.
        stats.edit().putInt("score", 1000).apply();
        ActivityController<Score> screen = scoreScreen(1, 100, 2);
        Score score = screen.get();

        assertEquals(app.getString(R.string.score_result_1), text(score, R.id.score_text));
        assertEquals("+ 100 ms", text(score, R.id.score_time));
        assertEquals(R.drawable.perfect, image(score));
        assertEquals("LP: +400", text(score, R.id.score_inc));
        assertEquals("Total LP: 1000", text(score, R.id.score_current));
        assertEquals(1, stats.getInt("perfect", 0));
        assertEquals(1400, stats.getInt("score", 0));

        assertEquals(View.INVISIBLE, score.findViewById(R.id.score_img).getVisibility());
        // After 3.5 s of looper time the image has appeared and the count-up has reached 1400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.VISIBLE, score.findViewById(R.id.score_img).getVisibility());
        assertEquals("Total LP: 1400", text(score, R.id.score_current));
        RoundTest.idleUntil(() -> score.findViewById(R.id.btn_home).getAlpha() >= 1);
        assertTrue(score.findViewById(R.id.btn_next).getAlpha() >= 1);
        assertTrue(score.findViewById(R.id.btn_home).getAlpha() >= 1);

        // Recreated, as on rotation: the same attempt from the same total, stored once.
        Score rotated = screen.recreate().get();
        assertEquals("Total LP: 1000", text(rotated, R.id.score_current));
        assertEquals(1, stats.getInt("perfect", 0));
        assertEquals(1400, stats.getInt("score", 0));
    }

    @Test
    public void hitBandsAt250And500And800() {
        // Each case is the hit time, the LP gain and the image. Up to 250 ms is perfect for +400,
        // up to 500 great for +200, up to 800 good for +100, and beyond that bad for +0.
        int[][] bands = {{250, 400, R.drawable.perfect}, {251, 200, R.drawable.great}, {500, 200, R.drawable.great},
                {501, 100, R.drawable.good}, {800, 100, R.drawable.good}, {801, 0, R.drawable.bad}};
        for (int[] band : bands) {
            Score score = score(1, band[0], 2);
            assertEquals("LP: +" + band[1], text(score, R.id.score_inc));
            assertEquals(band[2], image(score));
        }
        // The six results share this test's preferences, so the counts add up across the loop.
        assertEquals(1, stats.getInt("perfect", 0));
        assertEquals(2, stats.getInt("great", 0));
        assertEquals(2, stats.getInt("good", 0));
        assertEquals(1, stats.getInt("bad", 0));
    }

    @Test
    public void missesCostAPenaltyAndKeepRunningAverages() {
        // Three early misses averaging 200 ms come first. A fourth at 400 gives (3 × 200 + 400) /
        // 4 = 250 and costs 200 LP.
        stats.edit().putInt("score", 10000).putInt("tooEarly", 3).putFloat("tooEarlyMs", 200).apply();
        Score early = score(0, 400, 2);
        assertEquals("- 400 ms", text(early, R.id.score_time));
        assertEquals(R.drawable.miss, image(early));
        assertEquals("LP: -200", text(early, R.id.score_inc));
        assertEquals(9800, stats.getInt("score", 0));
        assertEquals(4, stats.getInt("tooEarly", 0));
        assertEquals(250f, stats.getFloat("tooEarlyMs", 0), 0.001);

        // With only 8 LP stored, the late miss shows LP: 0 rather than a penalty.
        stats.edit().putInt("score", 8).apply();
        Score late = score(2, 100, 2);
        assertEquals(app.getString(R.string.score_result_2), text(late, R.id.score_text));
        assertEquals("LP: 0", text(late, R.id.score_inc));
        assertEquals(100f, stats.getFloat("tooLateMs", 0), 0.001);
        score(3, 0, 2);
        assertEquals(1, stats.getInt("tooLate", 0));
        assertEquals(1, stats.getInt("tooLateNoSmite", 0));
    }

    @Test
    public void gamesGetTheScoreAndAchievementsWithTheChainRevealed() {
        // A hit on monster 3 is expected to post 400 to the leaderboard and to unlock the first,
        // deal and h1 to h3 achievements.
        Score hit = score(1, 1, 3);
        Intent board = Games.Leaderboards.getLeaderboardIntent(player, app.getString(R.string.leaderboard));
        assertArrayEquals(new long[]{400}, board.getLongArrayExtra("scores"));
        for (int id : new int[]{R.string.ach_first, R.string.ach_deal, R.string.ach_h1, R.string.ach_h2, R.string.ach_h3}) {
            assertEquals(Achievement.STATE_UNLOCKED, achievement(id));
        }

        // With d1 already unlocked, a miss on monster 1 unlocks feels and reveals d2, while d3
        // stays absent.
        Games.Achievements.unlock(player, app.getString(R.string.ach_d1));
        score(0, 1, 1);
        assertEquals(Achievement.STATE_UNLOCKED, achievement(R.string.ach_feels));
        assertEquals(Achievement.STATE_REVEALED, achievement(R.string.ach_d2));
        assertEquals(-1, achievement(R.string.ach_d3));
    }

    @Test
    public void nextRoundAndHomeFinishAndShowALoadedAd() throws Exception {
        // The round leaves no screen behind, so finishing Score returns to Home.
        ActivityInfo round = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0);
        // Checked first, because the test relies on finishing Score returning to Home.
        assertTrue((round.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        AdManager.getAd().loadAd(new AdRequest.Builder().build());
        Score next = score(1, 100, 2);
        next.findViewById(R.id.btn_next).performClick();
        // Next finishes and starts a new round, and the loaded ad then reads as not loaded. Home
        // does the same without starting anything.
        assertTrue(next.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertEquals(false, AdManager.getAd().isLoaded());

        AdManager.getAd().loadAd(new AdRequest.Builder().build());
        Score home = score(1, 100, 2);
        home.findViewById(R.id.btn_home).performClick();
        assertTrue(home.isFinishing());
        assertEquals(false, AdManager.getAd().isLoaded());
    }
}
