/*
 * Drives the whole app inside Robolectric against MockWebServer, which stands in for the game
 * server. Each test launches the launcher activity through RunApp.start with a login in
 * preferences and lets the server accept the websocket. It then sends frames from the peer side or
 * reads the app's frames from the received queue. Assertions go through SocketManager, the view
 * model, the SQLite tables and shadowed notifications. Teardown closes both socket ends, stops the
 * server and resets Picasso.
 */
package de.afarber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.GameApplication;
import app.core.JsonUtils;
import app.core.SocketManager;

import com.squareup.picasso.Picasso;
import com.wordsbyfarber.R;

import de.afarber.database.WordsDatabase;

import fragments.ConditionFragment;
import fragments.GameFragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import viewmodels.GameViewModel;

/**
 * The app's jobs from its manifest's Application and launcher activity, with MockWebServer as the
 * game server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A login with sid, auth and a social id of 3; the chat test expects these three fields copied
     * into every payload.
     */
    static final String LOGIN = "{\"sid\":\"s1\",\"auth\":\"a1\",\"users\":[{\"social\":3}]}";

    final MockWebServer server = new MockWebServer();
    /**
     * Frames the fake server got, filled on OkHttp's thread and drained with a timeout by next.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    volatile WebSocket peer;
    MainActivity activity;

    @Before
    public void startServer() throws IOException {
        server.start();
    }

    @After
    public void stop() throws Exception {
        // activity stays null in tests that never launch, and webSocket stays null when no login
        // was stored.
        if (activity != null && activity.socketManager.webSocket != null) {
            activity.socketManager.webSocket.disconnect();
        }
        if (peer != null) {
            peer.close(1000, null);
        }
        server.shutdown();
        clearPicasso();
    }

    /** Lets the next test's Application set its own Picasso singleton. */
    public static void clearPicasso() throws Exception {
        final Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    MainActivity launch(final String login) throws Exception {
        // Turns the server's http URL into a ws one (https into wss). It is set before launch so
        // the first connect uses it.
        JsonUtils.websocketUrl = server.url("/").toString().replaceFirst("^http", "ws");
        return activity = RunApp.start(login);
    }

    void acceptSocket() {
        // Queues one websocket upgrade; every further connection needs its own enqueue, which the
        // reconnect tests rely on.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket webSocket, final Response response) {
                peer = webSocket;
            }

            @Override
            public void onMessage(final WebSocket webSocket, final String text) {
                received.add(text);
            }
        }));
    }

    /** Launches with LOGIN and waits until the server has it. */
    MainActivity connect() throws Exception {
        acceptSocket();
        launch(LOGIN);
        // The login must be the first frame the app sends; next returns null after five seconds,
        // which fails this assertion.
        assertEquals(LOGIN, next());
        return activity;
    }

    String next() throws InterruptedException {
        return received.poll(5, TimeUnit.SECONDS);
    }

    GameViewModel viewModel() {
        return activity.socketManager.viewModel;
    }

    static void await(final BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds. Each round drains the main looper so that
        // posted LiveData values and handler tasks run.
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static List<String> rows(final String table) {
        final List<String> rows = new ArrayList<>();
        // Rows come back as id/idx, such as 7/1 for the second move of game 7, ordered so that
        // lists compare exactly.
        try (Cursor cursor = WordsDatabase.getInstance().getReadableDatabase().rawQuery("SELECT id, idx FROM " + table + " ORDER BY id, idx", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getInt(0) + "/" + cursor.getInt(1));
            }
        }
        return rows;
    }

    Fragment shownFragment() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.root);
    }

    String snackbarText() {
        shadowOf(getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void startBuildsTheSharedPartsAndTheMainScreen() throws Exception {
        final GameApplication app = GameApplication.instance;
        assertTrue(app instanceof WordsApplication);
        // The Application is expected to give the shared websocket factory a 600000 ms connection
        // timeout.
        assertEquals(600000, app.getSocketConfig().getConnectionTimeout());
        assertNotNull(app.httpClient);
        assertSame(app.picasso, Picasso.get());
        assertEquals(app.getString(R.string.websocket_url), JsonUtils.websocketUrl);
        assertNotNull(WordsDatabase.getInstance());
        launch(null);
        assertTrue(shownFragment() instanceof GameFragment);
    }

    @Test
    public void logsInFirstThenSendsTheToken() throws Exception {
        // commit rather than apply, so the token is written before the activity reads it; after
        // the login it is expected as a separate fcm frame.
        PreferenceManager.getDefaultSharedPreferences(GameApplication.instance).edit().putString("token", "t1").commit();
        connect();
        final JSONObject fcm = new JSONObject(next());
        assertEquals("fcm", fcm.getString("action"));
        assertEquals("t1", fcm.getString("fcm"));
    }

    @Test
    public void triesAgainEveryFiveSecondsWhileNotConnected() throws Exception {
        // The first attempt gets a plain 404 instead of an upgrade, so it fails; the queued
        // upgrade serves the retry.
        server.enqueue(new MockResponse().setResponseCode(404));
        acceptSocket();
        launch(LOGIN);
        await(() -> server.getRequestCount() == 1 && !SocketManager.isConnected(activity.socketManager.webSocket));
        final Object failed = activity.socketManager.webSocket;
        // 4900 ms leaves the same failed socket in place. The next 100 ms completes five seconds,
        // and the retry sends the login again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertSame(failed, activity.socketManager.webSocket);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LOGIN, next());
    }

    @Test
    public void invalidLoginIsRemovedAndNeverConnects() throws Exception {
        // Text that is no JSON object is expected to be deleted from preferences and never used.
        launch("not json");
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString("json_login", null));
        // 11 seconds covers two five-second retry periods, yet no request may reach the server.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(activity.socketManager.webSocket);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void removedLoginIsNoLongerSentNorReconnected() throws Exception {
        connect();
        // Removing the login while connected must keep it out of payloads and stop reconnects.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("json_login").commit();
        assertFalse(activity.socketManager.createPayload("chat").has("sid"));
        peer.close(1000, null);
        await(() -> !SocketManager.isConnected(activity.socketManager.webSocket));
        acceptSocket();
        // Six seconds passes one retry period; the count stays 1 because only the first connect
        // reached the server.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void changedTokenIsSentAtOnceWhileConnected() throws Exception {
        connect();
        // A token change while connected is expected to go out without waiting for a reconnect.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("token", "t2").commit();
        assertEquals("t2", new JSONObject(next()).getString("fcm"));
    }

    @Test
    public void storesGamesListsWholeOrNotAtAllAndSingleGames() throws Exception {
        connect();
        // A frame that holds an array is a games list. The second list, sent with a leading space,
        // holds a gid that is not a number, so none of its games, not even 3, may be stored.
        peer.send("[{\"gid\":1},{\"gid\":2}]");
        peer.send(" [{\"gid\":3},{\"gid\":\"bad\"}]");
        peer.send("{\"game\":{\"gid\":4}}");
        // Relies on frames being handled in order: once 4/0 exists, both lists before it are done.
        await(() -> rows("games").contains("4/0"));
        assertEquals(List.of("1/0", "2/0", "4/0"), rows("games"));
    }

    @Test
    public void playerInfoIsStoredAndShowsTheFreeCount() throws Exception {
        connect();
        // With free above 0 the player counts as known: uid and freeCount are set, the row is
        // stored as 5/0, and a snackbar shows 2 of 7.
        peer.send("{\"uid\":5,\"free\":2,\"total\":7}");
        await(() -> activity.uid == 5);
        assertEquals(2, activity.freeCount);
        assertEquals(List.of("5/0"), rows("game_info"));
        assertEquals(activity.getString(R.string.free_number_number, 2, 7), snackbarText());
    }

    @Test
    public void playerInfoWithoutFreeItemsKeepsThePendingAction() throws Exception {
        connect();
        // The click comes before any player is known, so it is parked in pendingAction.
        activity.findViewById(R.id.button).performClick();
        // A free count of 0 is expected to leave uid at 0, so the parked action neither runs nor
        // clears.
        peer.send("{\"uid\":5,\"free\":0,\"total\":7}");
        await(() -> viewModel().gameInfo.getValue() != null);
        assertNotNull(activity.pendingAction);
        assertEquals(0, activity.uid);
        assertTrue(shownFragment() instanceof GameFragment);
    }

    @Test
    public void selectedGameTagsChatPayloadMovesAndChat() throws Exception {
        connect();
        peer.send("[{\"gid\":7}]");
        // An object with only a gid selects game 7, which the list before it stored, so the view
        // model's lookup finds it.
        peer.send("{\"gid\":7}");
        await(() -> viewModel().game.getValue() != null);
        assertEquals(7, viewModel().game.getValue().gid);
        // Moves and chat carry no gid; they are expected to take the selected game's gid, 7, with
        // list positions as idx.
        peer.send("{\"moves\":[[\"a\"],[\"b\"]]}");
        peer.send("{\"chat\":[[\"hi\"]]}");
        await(() -> !rows("chat").isEmpty());
        assertEquals(List.of("7/0", "7/1"), rows("moves"));
        assertEquals(List.of("7/0"), rows("chat"));
        activity.socketManager.sendChat("hello");
        assertEquals(7, new JSONObject(next()).getInt("gid"));
    }

    @Test
    public void chatMessageIsSentOnlyFromOneTo249Characters() throws Exception {
        connect();
        // 249 characters is the upper limit expected to go out as msg.
        final String longest = "x".repeat(249);
        activity.socketManager.sendChat(longest);
        // 250 characters and the empty string still send a frame, but one without msg.
        activity.socketManager.sendChat(longest + "x");
        activity.socketManager.sendChat("");
        final JSONObject chat = new JSONObject(next());
        assertEquals("chat", chat.getString("action"));
        assertEquals(0, chat.getInt("gid"));
        assertEquals(3, chat.getInt("social"));
        assertEquals("s1", chat.getString("sid"));
        assertEquals("a1", chat.getString("auth"));
        assertEquals(longest, chat.getString("msg"));
        assertFalse(new JSONObject(next()).has("msg"));
        assertFalse(new JSONObject(next()).has("msg"));
    }

    @Test
    public void notificationsShowOnePerGameAndSkipABadGid() throws Exception {
        connect();
        for (final String[] data : new String[][] {{"12", "first"}, {"12", "second"}, {"x", "bad"}}) {
            // gid arrives as a string; 12 can be read as a number, x cannot.
            peer.send(new JSONObject().put("data", new JSONObject().put("gid", data[0]).put("body", data[1])).toString());
            // Waits until each body reaches the view model before sending the next, so the three
            // frames are handled in order.
            await(() -> viewModel().notification.getValue() != null && data[1].equals(viewModel().notification.getValue().optString("body")));
        }
        final ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        // Both bodies for 12 share notification id 12, so the second replaces the first; the bad
        // gid shows nothing.
        assertEquals(1, notifications.size());
        assertEquals("second", notifications.getNotification(12).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void mainClickShowsTheConditionOncePlayerIsKnown() throws Exception {
        connect();
        activity.findViewById(R.id.button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(shownFragment() instanceof GameFragment);
        peer.send("{\"uid\":5,\"free\":3,\"total\":7}");
        // The arriving player info runs the parked action, showing the free count 3.
        await(() -> shownFragment() instanceof ConditionFragment);
        assertEquals("3", ((TextView) shownFragment().getView()).getText().toString());
        assertNull(activity.pendingAction);
        peer.send("{\"uid\":5,\"free\":2,\"total\":7}");
        await(() -> activity.freeCount == 2);
        // Now the player is known, so the click shows the condition at once with the new count 2.
        activity.findViewById(R.id.button).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("2", ((TextView) shownFragment().getView()).getText().toString());
    }

    @Test
    public void removeWordShowsTheWord() throws Exception {
        launch(null);
        ((EditText) shownFragment().getView().findViewById(R.id.word)).setText("cat");
        shownFragment().getView().findViewById(R.id.remove).performClick();
        // The remove button is expected to read the typed word and show it through the formatted
        // string.
        assertEquals(activity.getString(R.string.remove_word_string, "cat"), snackbarText());
    }

    @Test
    public void postsFormsThroughTheSharedClient() throws Exception {
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        final Callback callback = new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                codes.add(-1);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                codes.add(response.code());
                response.close();
            }
        };
        // The first round posts a uid form body through postWithUid, the second an empty body
        // through postRequest; each needs its own queued response.
        for (final String body : new String[] {"uid=5", ""}) {
            server.enqueue(new MockResponse());
            if (body.isEmpty()) {
                GameApplication.instance.postRequest(server.url("/").toString(), callback);
            } else {
                GameApplication.instance.postWithUid(server.url("/").toString(), 5, callback);
            }
            final RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("POST", request.getMethod());
            assertEquals(body, request.getBody().readUtf8());
            // The callback runs on OkHttp's thread, so the code is passed back through a queue; -1
            // would mean a failure.
            assertEquals(200, (int) codes.poll(5, TimeUnit.SECONDS));
        }
    }
}
