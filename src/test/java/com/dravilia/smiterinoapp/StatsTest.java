package com.dravilia.smiterinoapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    Application app = RuntimeEnvironment.getApplication();

    static String text(Stats stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    static int width(Stats stats, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return stats.findViewById(id).getWidth();
    }

    @Test
    public void showsWhatScoreStoredWithBarsRelativeToTheLargestGrade() {
        app.getSharedPreferences("stats", 0).edit().putInt("perfect", 2).putInt("great", 1).putInt("bad", 1)
                .putInt("tooEarly", 1).putFloat("tooEarlyMs", 120.4f).putInt("tooLate", 1).putFloat("tooLateMs", 80f)
                .putInt("tooLateNoSmite", 1).apply();
        Stats stats = Robolectric.buildActivity(Stats.class).setup().windowFocusChanged(true).get();

        assertEquals("2", text(stats, R.id.stat_perfect));
        assertEquals("0", text(stats, R.id.stat_good));
        assertEquals("7", text(stats, R.id.stat_total));
        assertEquals("4 (57%)", text(stats, R.id.stat_wins));
        assertEquals("3 (42%)", text(stats, R.id.stat_losses));
        assertEquals("1 (120 ms)", text(stats, R.id.stat_tooEarly));
        assertEquals("2 (80 ms)", text(stats, R.id.stat_tooLate));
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
        assertEquals("-", text(stats, R.id.stat_wins));
        assertEquals("-", text(stats, R.id.stat_losses));
        assertEquals(0, width(stats, R.id.bar_perfect));
    }
}
