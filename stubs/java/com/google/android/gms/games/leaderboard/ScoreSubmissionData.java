package com.google.android.gms.games.leaderboard;

/** Stand-in for Play Games services' ScoreSubmissionData (not the real SDK): the board, the player and the submitted score (formatted as plain digits), the same for every time span. */
public class ScoreSubmissionData {
    private final String leaderboardId;
    private final String playerId;
    private final Result result;

    public ScoreSubmissionData(String leaderboardId, String playerId, long score) {
        this.leaderboardId = leaderboardId;
        this.playerId = playerId;
        this.result = new Result(String.valueOf(score));
    }

    public String getLeaderboardId() { return leaderboardId; }

    public String getPlayerId() { return playerId; }

    public Result getScoreResult(int timeSpan) { return result; }

    public static final class Result {
        public final String formattedScore;

        private Result(String formattedScore) {
            this.formattedScore = formattedScore;
        }
    }
}
