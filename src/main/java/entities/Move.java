/*
 * Holds one move of a game as JSON text, with its index within that game's move list.
 */
package entities;

import org.json.JSONArray;

public final class Move {
    public final int index;
    public final int gid;
    public final String json;

    public Move(final int index, final int gid, final JSONArray data) {
        this.index = index;
        this.gid = gid;
        this.json = data.toString();
    }
}
