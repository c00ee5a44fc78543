/*
 * Keeps one WebSocket session to the game server alive and turns its messages into database writes
 * and view-model updates. Login state arrives from SharedPreferences through PrefsChangeListener.
 * Each run of ReconnectTask posts the next run 5 seconds later and opens a new socket when a login
 * is stored and no socket is connecting or open. ConnectionListener sends the stored login and the
 * FCM token on connect and routes each text message by its shape to WordsDatabase or
 * GameViewModel. Outgoing actions share the envelope built by createPayload.
 */
package app.core;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import de.afarber.database.WordsDatabase;

import entities.ChatMessage;
import entities.Game;
import entities.GameInfo;
import entities.Move;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketExtension;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import viewmodels.GameViewModel;

public final class SocketManager {
    /**
     * The task reposts itself on handler after every run, so a single post keeps the check going
     * every 5000 ms.
     */
    public final ReconnectTask reconnectTask = new ReconnectTask();
    public final ConnectionListener listener;
    public final GameViewModel viewModel;
    public final WebSocketFactory socketConfig;
    public final Handler handler;
    // Held here, since the preferences keep their listeners only weakly.
    public final PrefsChangeListener prefsChangeListener;

    public String fcmToken;
    public String loginJson;

    public String auth;
    public String sid;
    public WebSocket webSocket;
    public int social;

    /**
     * Each key is read through the listener before it is registered, because registration does not
     * report values already stored. json_login is loaded here so loginJson is ready for the first
     * reconnect check. webSocket is still null, so the token case cannot send yet.
     */
    public SocketManager(final GameViewModel gameViewModel, final Handler handler, final WebSocketFactory webSocketConfig) {
        this.listener = new ConnectionListener();
        this.viewModel = gameViewModel;
        this.socketConfig = webSocketConfig;
        this.handler = handler;
        this.prefsChangeListener = new PrefsChangeListener(this);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(gameViewModel.context);
        prefsChangeListener.onSharedPreferenceChanged(prefs, "token");
        prefsChangeListener.onSharedPreferenceChanged(prefs, "language");
        prefsChangeListener.onSharedPreferenceChanged(prefs, "json_login");
        prefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
    }

    // A socket counts as connected while it is connecting or open
    public static boolean isConnected(WebSocket webSocket) {
        if (webSocket != null) {
            final WebSocketState state = webSocket.getState();
            if (state != WebSocketState.CONNECTING) {
                if (state != WebSocketState.OPEN) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The envelope carries gid from the view model's current game (0 when there is none), plus
     * social, sid and auth; org.json removes a key whose value is null, so a missing sid or auth
     * is left out rather than sent as null.
     */
    public final JSONObject createPayload(final String action) throws JSONException, NullPointerException {
        final Game game = viewModel.game.getValue();
        int gid = game == null ? 0 : game.gid;
        final JSONObject payload = new JSONObject();
        payload.put("action", action);
        payload.put("gid", gid);
        payload.put("social", social);
        payload.put("sid", sid);
        payload.put("auth", auth);
        return payload;
    }

    public final void sendChat(final String msg) {
        try {
            final JSONObject payload = createPayload("chat");
            // A message that is empty, or 250 characters or longer, is not attached, and the chat
            // action is still sent without msg.
            if (!TextUtils.isEmpty(msg) && msg.length() < 250) {
                payload.put("msg", msg);
            }
            // Before the first socket exists webSocket is null, and the resulting exception is
            // only logged, like any other send failure.
            webSocket.sendText(payload.toString());
        } catch (Exception ex) {
            Log.w("googleEn", "sendChat failed", ex);
        }
    }

    public final void sendFcmToken() {
        try {
            final JSONObject payload = createPayload("fcm");
            payload.put("fcm", fcmToken);
            Log.d("googleEn", "sendToken");
            webSocket.sendText(payload.toString());
        } catch (Exception ex) {
            Log.w("googleEn", "sendToken failed", ex);
        }
    }

    private final class ReconnectTask implements Runnable {
        @Override
        public final void run() {
            // Acts only when a login is stored and no socket is connecting or open; a socket that
            // closed or failed to connect is replaced by a new one.
            if (!TextUtils.isEmpty(loginJson) && !isConnected(webSocket)) {
                try {
                    webSocket = socketConfig.createSocket(JsonUtils.websocketUrl);
                    final WebSocketExtension extension = WebSocketExtension.parse("permessage-deflate");
                    if (extension != null) {
                        webSocket.addExtension(extension);
                    }
                    if (listener != null) {
                        webSocket.addListener(listener);
                    }
                    webSocket.setPingInterval(180000L);
                    // connectAsynchronously returns at once; the outcome arrives later through the
                    // ConnectionListener callbacks.
                    webSocket.connectAsynchronously();
                    // connecting stays true until the next text message sets it false.
                    viewModel.connecting.postValue(Boolean.TRUE);
                } catch (Exception e) {
                    Log.w("googleEn", "Can not create Websocket", e);
                }
            }
            // Posted on both paths, including after an exception, so a failed attempt only delays
            // the next one by 5000 ms.
            handler.postDelayed(reconnectTask, 5000L);
        }
    }

    private final class ConnectionListener extends WebSocketAdapter {
        @Override
        public final void onConnected(final WebSocket websocket, final Map<String, List<String>> headers)
            throws Exception {
            Log.d("googleEn", "onConnected: " + headers);
            try {
                Log.d("googleEn", "sendLogin");
                // The raw stored login JSON is sent unchanged as the first frame; the FCM token
                // follows only when one is known.
                webSocket.sendText(loginJson);
            } catch (Exception ex) {
                Log.w("googleEn", "sendLogin failed", ex);
            }
            if (!TextUtils.isEmpty(fcmToken)) {
                sendFcmToken();
            }
        }

        @Override
        public final void onDisconnected(
            final WebSocket webSocket,
            final WebSocketFrame serverCloseFrame,
            final WebSocketFrame clientCloseFrame,
            final boolean closedByServer
        )
            throws Exception {
                Log.d("googleEn", "onDisconnected: " + closedByServer);
                // Detaching the listener stops this dead socket from reporting further; when a
                // login is stored, the next reconnect run creates a new socket and attaches the
                // listener to it.
                webSocket.removeListener(listener);
        }

        @Override
        public final void onConnectError(final WebSocket webSocket, final WebSocketException error)
            throws Exception {
                Log.w("googleEn", "onConnectError", error);
                webSocket.removeListener(listener);
        }

        @Override
        public final void onTextMessage(final WebSocket webSocket, final String text) throws Exception {
            Log.d("googleEn", "onTextMessage: " + text);
            final String fixedJson = text.trim();
            // Any message, whatever its kind, marks the connection as no longer connecting.
            viewModel.connecting.postValue(Boolean.FALSE);
            // A trimmed message that starts with [ is a list of games; anything else must parse as
            // an object, or the JSONException leaves this callback.
            if (fixedJson.startsWith("[")) {
                handleGames(new JSONArray(fixedJson));
            } else {
                final JSONObject obj = new JSONObject(fixedJson);
                // Branches are checked in order and only the first match runs, and optInt gives 0
                // for a missing key. So {"uid":5,"gid":7} is saved only as GameInfo, and {"gid":7}
                // only posts 7 to viewModel.gid.
                int uid = obj.optInt("uid");
                int gid = obj.optInt("gid");
                if (uid > 0) {
                    final GameInfo gameInfo = new GameInfo(obj);
                    WordsDatabase.getInstance().saveGameInfo(gameInfo);
                } else if (gid > 0) {
                    viewModel.gid.postValue(gid);
                } else if (obj.has("words")) {
                    Log.e("googleEn", "words should not be sent to mobile app: " + obj);
                } else if (obj.has("game")) {
                    final Game game = new Game(obj.getJSONObject("game"));
                    WordsDatabase.getInstance().saveGame(game);
                } else if (obj.has("data")) {
                    final JSONObject data = obj.getJSONObject("data");
                    viewModel.notification.postValue(data);
                } else if (obj.has("moves")) {
                    handleMoves(obj.getJSONArray("moves"));
                } else if (obj.has("chat")) {
                    handleChat(obj.getJSONArray("chat"));
                }
            }
        }

        /**
         * Every Game is built before the save, so one malformed entry aborts the batch and nothing
         * from it is saved.
         */
        private void handleGames(final JSONArray gamesArray) {
            Log.d("googleEn", "handleGames: " + gamesArray);
            try {
                final ArrayList<Game> games = new ArrayList<Game>();
                for (int i = 0; i < gamesArray.length(); ++i) {
                    final JSONObject obj = gamesArray.getJSONObject(i);
                    final Game game = new Game(obj);
                    games.add(game);
                }
                WordsDatabase.getInstance().saveGames(games);
            } catch (JSONException ex) {
                Log.w("googleEn", "parsing games failed", ex);
            }
        }

        private void handleMoves(final JSONArray movesArray) {
            Log.d("googleEn", "handleMoves: " + movesArray);
            try {
                // Moves are tagged with the game id last posted to viewModel.gid (0 if none) and
                // with their index in the array as position.
                final int gid = (viewModel.gid.getValue() == null) ? 0 : viewModel.gid.getValue();
                final ArrayList<Move> moves = new ArrayList<Move>();
                for (int i = 0; i < movesArray.length(); ++i) {
                    final JSONArray data = movesArray.getJSONArray(i);
                    final Move move = new Move(i, gid, data);
                    moves.add(move);
                }
                // An empty moves array writes nothing; a malformed entry aborts the whole batch
                // before the save.
                if (!moves.isEmpty()) {
                    WordsDatabase.getInstance().saveMoves(moves);
                }
            } catch (JSONException ex) {
                Log.w("googleEn", "parsing moves failed", ex);
            }
        }

        private void handleChat(final JSONArray chatArray) {
            Log.d("googleEn", "handleChat: " + chatArray);
            try {
                // Same scheme as handleMoves: each chat entry is an array tagged with its index
                // and the current gid, and one bad entry discards the batch.
                final int gid = (viewModel.gid.getValue() == null) ? 0 : viewModel.gid.getValue();
                final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
                for (int i = 0; i < chatArray.length(); ++i) {
                    final JSONArray data = chatArray.getJSONArray(i);
                    final ChatMessage chatMessage = new ChatMessage(i, gid, data);
                    messages.add(chatMessage);
                }
                if (!messages.isEmpty()) {

                    WordsDatabase.getInstance().saveChat(messages);
                }
            } catch (JSONException ex) {
                Log.w("googleEn", "parsing chat failed", ex);
            }
        }
    }
}
