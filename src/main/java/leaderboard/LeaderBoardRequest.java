/*
 * One slice of a leaderboard: the board type, a start position and the portion size.
 */
package leaderboard;

public class LeaderBoardRequest {
    public final LeaderBoardType lbType;
    public final int from;
    public final int portion;

    public LeaderBoardRequest(LeaderBoardType lbType, int from, int portion) {
        this.lbType = lbType;
        this.from = from;
        this.portion = portion;
    }
}
