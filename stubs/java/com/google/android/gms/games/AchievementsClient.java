package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play Games services' AchievementsClient (not the real SDK): the screen is a plain
 * Intent; unlocks and counted steps are kept per achievement id. Step totals are unknown here, so an
 * increment unlocks nothing.
 */
public class AchievementsClient {
    /** Stand-in only: action of the achievements screen. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    /** Stand-in state for the whole process; tests may read or clear it. */
    public static final Set<String> unlocked = new HashSet<>();
    public static final Map<String, Integer> steps = new HashMap<>();

    AchievementsClient() {}

    public Task<Intent> getAchievementsIntent() {
        return Games.answer(() -> new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public Task<Void> unlockImmediate(String id) {
        return Games.answer(() -> {
            Games.checkSubmission();
            unlocked.add(id);
            return null;
        });
    }

    /** Answers whether the achievement is unlocked. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        return Games.answer(() -> {
            Games.checkSubmission();
            steps.merge(id, numSteps, Integer::sum);
            return unlocked.contains(id);
        });
    }
}
