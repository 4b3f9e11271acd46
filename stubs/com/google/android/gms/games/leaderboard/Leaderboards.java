// Stand-in for Google Play Games' leaderboards, which can't be had here: keeps the scores that the
// player of each app submitted per leaderboard id, and the leaderboard screen's Intent carries them.
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class Leaderboards {
    private final Map<Context, Map<String, ArrayList<Long>>> players = new WeakHashMap<>();

    private Map<String, ArrayList<Long>> scores(GoogleApiClient client) {
        return players.computeIfAbsent(client.getContext(), context -> new HashMap<>());
    }

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        scores(client).computeIfAbsent(leaderboardId, id -> new ArrayList<>()).add(score);
    }

    public synchronized Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        ArrayList<Long> submitted = scores(client).getOrDefault(leaderboardId, new ArrayList<>());
        long[] extra = new long[submitted.size()];
        for (int i = 0; i < extra.length; i++) {
            extra[i] = submitted.get(i);
        }
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                .putExtra("leaderboard_id", leaderboardId).putExtra("scores", extra);
    }
}
