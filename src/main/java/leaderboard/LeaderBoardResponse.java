/*
 * Users returned for a leaderboard; the constructor leaves the list null.
 */
package leaderboard;

import java.util.List;

import app.model.User;

public class LeaderBoardResponse {
    public final List<User> list;

    public LeaderBoardResponse() {
        this.list = null;
    }
}
