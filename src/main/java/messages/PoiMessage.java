package messages;

import app.model.User;

/**
 * A user's message about a POI, shown by PoiMessagesAdapter.
 */
public class PoiMessage {
    public final User user;
    public final String message;
    // epoch ms
    public final long createTS;

    public PoiMessage(User user, String message, long createTS) {
        this.user = user;
        this.message = message;
        this.createTS = createTS;
    }
}
