/*
 * Keeps a game's gid and full JSON text; construction fails when gid cannot be read as an int.
 */
package entities;

import org.json.JSONException;
import org.json.JSONObject;

public final class Game {
    public final int gid;
    public final String json;

    /**
     * Throws when gid is missing or no number.
     */
    public Game(final JSONObject obj) throws JSONException {
        gid = obj.getInt("gid");
        json = obj.toString();
    }
}
