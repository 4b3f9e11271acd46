// Stand-in for Google Play Games' leaderboards, which can't be had here: keeps the scores
// submitted per leaderboard id, and the leaderboard screen's Intent carries them.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    private final Map<String, ArrayList<Long>> scores = new HashMap<>();

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        scores.computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
    }

    public synchronized Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        ArrayList<Long> submitted = scores.getOrDefault(leaderboardId, new ArrayList<>());
        long[] extra = new long[submitted.size()];
        for (int i = 0; i < extra.length; i++) {
            extra[i] = submitted.get(i);
        }
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("leaderboard_id", leaderboardId).putExtra("scores", extra);
    }
}
