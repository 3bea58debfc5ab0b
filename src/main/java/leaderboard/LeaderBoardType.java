package leaderboard;

/**
 * The leaderboard's tabs; the name is sent to the server.
 */
public enum LeaderBoardType {
    MY_TOP,
    TOP,
    MY_COUNTRY_TOP
}
