package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games services' LeaderboardsClient (not the real SDK): screens are plain Intents;
 * each board keeps its best (highest) score, and a submission is answered with the submitted score,
 * the player (the account's email) and the board.
 */
public class LeaderboardsClient {
    /** Stand-in only: action of the leaderboard screens; a single board's carries EXTRA_LEADERBOARD_ID. */
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    /** Stand-in state: best score per board id for the whole process; tests may read or clear it. */
    public static final Map<String, Long> bestScores = new HashMap<>();

    private final GoogleSignInAccount account;

    LeaderboardsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Games.answer(() -> new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Games.answer(() -> new Intent(ACTION_SHOW_LEADERBOARDS).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        return Games.answer(() -> {
            Games.checkSubmission();
            bestScores.merge(leaderboardId, score, Math::max);
            return new ScoreSubmissionData(leaderboardId, account.getEmail(), score);
        });
    }
}
