// Stand-in for Google Play Games' achievements, which can't be had here: keeps each id's state in
// memory, for the player of each app. No step totals are known here, so an increment unlocks.
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Lists only the ids that were revealed, unlocked or incremented in this app, unlike the service,
 * which lists every achievement the game defines.
 */
public class Achievements {
    private final Map<Context, Map<String, Integer>> players = new WeakHashMap<>();

    public interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    private Map<String, Integer> states(GoogleApiClient client) {
        return players.computeIfAbsent(client.getContext(), context -> new LinkedHashMap<>());
    }

    public synchronized void reveal(GoogleApiClient client, String id) {
        if (states(client).getOrDefault(id, Achievement.STATE_HIDDEN) == Achievement.STATE_HIDDEN) {
            states(client).put(id, Achievement.STATE_REVEALED);
        }
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        states(client).put(id, Achievement.STATE_UNLOCKED);
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        unlock(client, id);
    }

    /**
     * forceReload is ignored here, and nothing is fetched.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final List<Achievement> loaded = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : states(client).entrySet()) {
            loaded.add(new Achievement(entry.getKey(), entry.getValue()));
        }
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            @Override
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(loaded);
            }
        });
    }

    public synchronized Intent getAchievementsIntent(GoogleApiClient client) {
        Intent intent = new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        for (Map.Entry<String, Integer> entry : states(client).entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        return intent;
    }
}
