/*
 * Fills the stats preferences by running Score screens, then opens Stats and checks its counts,
 * percentages and the widths of its grade bars. Window focus is given after setup, and widths are
 * read only after idling the main looper.
 */
package com.dravilia.smiterinoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    static String text(Stats stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    static int width(Stats stats, int id) {
        // Idles first, so the layout pass that follows sizing the bars has run before the width is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return stats.findViewById(id).getWidth();
    }

    @Test
    public void showsWhatScoreStoredWithBarsRelativeToTheLargestGrade() {
        // Each round is a type and a time. 100 and 200 ms are perfect, 300 is great and 900 is
        // bad, followed by one early miss at 120 ms and one no-smite, six rounds in all.
        int[][] rounds = {{1, 100}, {1, 200}, {1, 300}, {1, 900}, {0, 120}, {3, 0}};
        for (int[] round : rounds) {
            ScoreTest.score(round[0], round[1], 2);
        }
        Stats stats = Robolectric.buildActivity(Stats.class).setup().windowFocusChanged(true).get();

        assertEquals("2", text(stats, R.id.stat_perfect));
        assertEquals("1", text(stats, R.id.stat_great));
        assertEquals("6", text(stats, R.id.stat_total));
        // 4 wins of 6 is 66.67%, shown truncated as 66%, and 2 losses show as 33%.
        assertEquals("4 (66%)", text(stats, R.id.stat_wins));
        assertEquals("2 (33%)", text(stats, R.id.stat_losses));
        assertEquals("1 (120 ms)", text(stats, R.id.stat_tooEarly));
        assertEquals("1 (0 ms)", text(stats, R.id.stat_tooLate));
        // pos_1's width is the full bar length. Perfect, the largest grade with 2, fills it, while
        // great and bad with 1 each take half.
        int full = stats.findViewById(R.id.pos_1).getWidth();
        assertEquals(true, full > 0);
        assertEquals(full, width(stats, R.id.bar_perfect));
        assertEquals(full / 2, width(stats, R.id.bar_great));
        assertEquals(0, width(stats, R.id.bar_good));
        assertEquals(full / 2, width(stats, R.id.bar_bad));
    }

    @Test
    public void noAttemptShowsDashesAndNoBars() {
        Stats stats = Robolectric.buildActivity(Stats.class).setup().windowFocusChanged(true).get();

        assertEquals("0", text(stats, R.id.stat_total));
        // With no attempts there is no percentage to show, so dashes take its place.
        assertEquals("-", text(stats, R.id.stat_wins));
        assertEquals("-", text(stats, R.id.stat_losses));
        assertEquals(0, width(stats, R.id.bar_perfect));
    }
}
