/*
 * Mirrors three SharedPreferences keys into a SocketManager: token, language and json_login.
 * SocketManager calls it once per key when it is constructed and then registers it, so the same
 * code handles both the initial load and later edits.
 */
package app.core;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final SocketManager socketManager;

    public PrefsChangeListener(final SocketManager socketManager) {
        this.socketManager = socketManager;
    }

    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        switch (key) {
            case "token": {
                final String token = sharedPreferences.getString(key, null);
                socketManager.fcmToken = token;
                // Connected here means connecting or open; otherwise the token only waits in
                // fcmToken until onConnected sends it.
                if (SocketManager.isConnected(socketManager.webSocket)) {
                    socketManager.sendFcmToken();
                    return;
                }
                break;
            }
            case "language": {
                sharedPreferences.getString(key, null);
                break;
            }
            case "json_login": {
                final String jsonLogin = sharedPreferences.getString(key, null);
                // A removed login clears sid and auth but leaves social at its last value.
                if (jsonLogin == null) {
                    socketManager.loginJson = null;
                    socketManager.sid = null;
                    socketManager.auth = null;
                    break;
                }
                final JSONObject login = JsonUtils.parseObject(jsonLogin);
                // Removing the key fires this listener again with a null value, which clears the
                // login at the null check above.
                if (login == null) {
                    Log.w("googleEn", "removing invalid JSON login from shared prefs");
                    sharedPreferences
                        .edit()
                        .remove("json_login")
                        .apply();
                    socketManager.loginJson = null;
                    break;
                }
                // social comes from users[0].social; a missing users array, an empty array or a
                // missing field all fall back to 0.
                int social;
                try {
                    final JSONArray users = login.getJSONArray("users");
                    final JSONObject user = users.getJSONObject(0);
                    social = user.getInt("social");
                } catch (Exception ex) {
                    Log.w("googleEn", "getUserInt failed for key=social", ex);
                    social = 0;
                }
                socketManager.social = social;
                socketManager.sid = JsonUtils.getString(login, "sid");
                socketManager.auth = JsonUtils.getString(login, "auth");
                // loginJson is set last and holds the raw stored text, which the reconnect task
                // checks and onConnected sends as the login message.
                socketManager.loginJson = jsonLogin;
                break;
            }
        }
    }
}
