/*
 * Holds one chat entry of a game as its JSON text, with its position index.
 */
package entities;

import org.json.JSONArray;

public final class ChatMessage {
    public final int index;
    public final int gid;
    public final String json;

    public ChatMessage(final int index, final int gid, final JSONArray data) {
        this.index = index;
        this.gid = gid;
        this.json = data.toString();
    }
}
