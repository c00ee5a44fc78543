/*
 * Persists server data in SQLite and announces changes through LiveData. init creates the single
 * instance. The save methods turn entities into rows and write them through one transactional
 * helper. saveGames and saveGameInfo then post to gamesSaved and gameInfo, so that observers such
 * as GameViewModel react. getGame reads one game back by gid. All four tables share one schema,
 * built from TABLES in onCreate.
 */
package de.afarber.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.lifecycle.MutableLiveData;

import entities.ChatMessage;
import entities.Game;
import entities.GameInfo;
import entities.Move;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local store of what the server sends. Each table keeps JSON rows keyed by an id (gid, or uid
 * for game_info) and an index (0 where there is one row an id); a repeated key replaces the row.
 */
public final class WordsDatabase extends SQLiteOpenHelper {
    private static final String[] TABLES = {"games", "game_info", "moves", "chat"};
    /**
     * Null until init runs; getInstance returns it as it is.
     */
    private static WordsDatabase instance;

    public final MutableLiveData<GameInfo> gameInfo = new MutableLiveData<>();
    // Posted after games are stored, so that the selected game is looked up again.
    public final MutableLiveData<Boolean> gamesSaved = new MutableLiveData<>();

    private WordsDatabase(final Context context) {
        // Schema version 1; onCreate runs only when the database file does not exist yet.
        super(context, "words.db", null, 1);
    }

    public static void init(final Context context) {
        instance = new WordsDatabase(context);
    }

    public static WordsDatabase getInstance() {
        return instance;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        for (final String table : TABLES) {
            // Table names come only from the constant array, so the concatenation takes no outside
            // input.
            db.execSQL("CREATE TABLE " + table + " (id INTEGER NOT NULL, idx INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (id, idx))");
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    private static ContentValues row(final int id, final int index, final String json) {
        final ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("idx", index);
        values.put("json", json);
        return values;
    }

    /**
     * Stores all rows in one transaction, or none.
     */
    private void save(final String table, final List<ContentValues> rows) {
        final SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (final ContentValues values : rows) {
                // CONFLICT_REPLACE makes a repeated (id, idx) overwrite the old row. An exception
                // before setTransactionSuccessful leaves the transaction unmarked, so
                // endTransaction rolls back every row written so far.
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveGames(final List<Game> games) {
        final List<ContentValues> rows = new ArrayList<>();
        for (final Game game : games) {
            // Games keep one row each, hence index 0; saving gid 4 twice leaves a single row 4/0.
            rows.add(row(game.gid, 0, game.json));
        }
        save("games", rows);
        // postValue rather than setValue, so this may run off the main thread. The value is always
        // TRUE and only signals that games changed.
        gamesSaved.postValue(Boolean.TRUE);
    }

    public void saveGame(final Game game) {
        saveGames(Collections.singletonList(game));
    }

    public void saveGameInfo(final GameInfo info) {
        save("game_info", Collections.singletonList(row(info.uid, 0, info.json)));
        gameInfo.postValue(info);
    }

    public void saveMoves(final List<Move> moves) {
        final List<ContentValues> rows = new ArrayList<>();
        for (final Move move : moves) {
            // Moves and chat use their list position as idx, so gid 7 with two moves gives rows
            // 7/0 and 7/1.
            rows.add(row(move.gid, move.index, move.json));
        }
        save("moves", rows);
    }

    public void saveChat(final List<ChatMessage> chat) {
        final List<ContentValues> rows = new ArrayList<>();
        for (final ChatMessage message : chat) {
            rows.add(row(message.gid, message.index, message.json));
        }
        save("chat", rows);
    }

    /**
     * The stored game with this gid, or null.
     */
    public Game getGame(final int gid) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT json FROM games WHERE id = ?", new String[] {String.valueOf(gid)})) {
            // Stored JSON that fails to parse, or that lacks gid, yields null just like a missing
            // row.
            return cursor.moveToFirst() ? new Game(new JSONObject(cursor.getString(0))) : null;
        } catch (JSONException ex) {
            return null;
        }
    }
}
