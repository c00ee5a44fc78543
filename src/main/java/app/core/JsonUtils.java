/*
 * Holds the websocket address read from resources, plus small JSON helpers that turn bad input
 * into null instead of exceptions. init must run before websocketUrl is read.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.wordsbyfarber.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    /**
     * Public and writable, so tests point it at their own server after init.
     */
    public static String websocketUrl;

    private JsonUtils() {
    }

    public static void init(final Context context) {
        websocketUrl = context.getString(R.string.websocket_url);
    }

    /**
     * Read from the running Application, since GameApplication asks before init.
     */
    public static boolean isDebug() {
        // Tests the debuggable flag bit of the running application's info; a nonzero result means
        // a debug build.
        return (GameApplication.instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Null when the text is no JSON object.
     */
    public static JSONObject parseObject(final String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(final JSONObject obj, final String key) {
        return obj.optString(key, null);
    }
}
