/*
 * Exposes connection, notification and game state to the activity and SocketManager, sharing the
 * database's gameInfo LiveData rather than copying it. The selected game follows both the chosen
 * gid and every save of games, and it stays observed for the model's whole life.
 */
package viewmodels;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import de.afarber.database.WordsDatabase;

import entities.Game;
import entities.GameInfo;

import org.json.JSONObject;

public final class GameViewModel extends AndroidViewModel {
    public final Context context;
    public final MutableLiveData<Integer> gid = new MutableLiveData<>();
    public final MutableLiveData<JSONObject> notification = new MutableLiveData<>();
    public final MutableLiveData<Boolean> connecting = new MutableLiveData<>();
    public final LiveData<GameInfo> gameInfo;
    // The stored game with the selected gid, looked up again when either changes.
    public final MediatorLiveData<Game> game = new MediatorLiveData<>();
    // Keeps game up to date while no view observes it, since SocketManager reads its value.
    private final Observer<Game> keepActive = value -> { };

    public GameViewModel(final Application application) {
        super(application);
        context = application;
        final WordsDatabase db = WordsDatabase.getInstance();
        gameInfo = db.gameInfo;
        // Runs on a change to either source. With gid unset the game is null; otherwise it is a
        // fresh database read, so gid 7 yields null until a game 7 is stored.
        final Observer<Object> lookup = changed -> game.setValue(gid.getValue() == null ? null : db.getGame(gid.getValue()));
        game.addSource(gid, lookup);
        game.addSource(db.gamesSaved, lookup);
        game.observeForever(keepActive);
    }

    @Override
    protected void onCleared() {
        // Without this, the forever observer would outlive the model.
        game.removeObserver(keepActive);
    }
}
