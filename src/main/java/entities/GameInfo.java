/*
 * Pulls the player id and free counts from a JSON object; optInt gives 0 for any absent or
 * unreadable field.
 */
package entities;

import org.json.JSONObject;

public final class GameInfo {
    public final int uid;
    public final int freeCount;
    public final int freeTotal;
    public final String json;

    public GameInfo(final JSONObject obj) {
        uid = obj.optInt("uid");
        freeCount = obj.optInt("free");
        freeTotal = obj.optInt("total");
        json = obj.toString();
    }
}
