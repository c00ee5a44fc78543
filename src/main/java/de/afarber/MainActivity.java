/*
 * Hosts the main screen. It builds the game view model, starts a SocketManager on a main-thread
 * handler, and feeds the view model's player info and notifications to ObserverHandler instances.
 * The main button goes through ClickHandler to handleClick, which either shows the condition
 * screen at once or parks it in pendingAction until ObserverHandler sees a player. The reconnect
 * task is posted in onCreate and removed in onDestroy, so those two steps must stay paired.
 */
package de.afarber;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ViewModelProvider;

import app.core.AppBridge;
import app.core.ClickHandler;
import app.core.FragmentShowTask;
import app.core.ObserverHandler;
import app.core.SocketManager;

import com.wordsbyfarber.R;

import fragments.GameFragment;

import viewmodels.GameViewModel;

public class MainActivity extends AppCompatActivity {
    private static final String CHANNEL = "games";

    /**
     * Stays 0 until a player is known; handleClick treats any value above 0 as known.
     */
    public int uid;
    public int freeCount;
    public View rootView;
    // Run by ObserverHandler once a player is known.
    public Runnable pendingAction;
    public SocketManager socketManager;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        rootView = findViewById(R.id.root);
        // AndroidViewModelFactory is needed because GameViewModel's constructor takes the
        // Application.
        final GameViewModel viewModel = new ViewModelProvider(this, new ViewModelProvider.AndroidViewModelFactory(getApplication())).get(GameViewModel.class);
        socketManager = new SocketManager(viewModel, new Handler(Looper.getMainLooper()), ((AppBridge) getApplication()).getSocketConfig());
        // Posting instead of running defers the first connect attempt until after onCreate
        // returns, on the main looper.
        socketManager.handler.post(socketManager.reconnectTask);
        viewModel.gameInfo.observe(this, new ObserverHandler(this, 0));
        viewModel.notification.observe(this, new ObserverHandler(this, 1));
        findViewById(R.id.button).setOnClickListener(new ClickHandler(0, this));
        // Only on a fresh start; after recreation the fragment manager restores the shown fragment
        // itself, and replacing it would duplicate work.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.root, new GameFragment()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending reconnect so the handler holds no task for a destroyed activity.
        socketManager.handler.removeCallbacks(socketManager.reconnectTask);
        super.onDestroy();
    }

    /**
     * Shows the condition screen with the free count, at once when a player is known, else once
     * the player info arrives.
     */
    public void handleClick() {
        final Runnable show = () -> new FragmentShowTask(this, freeCount).run();
        if (uid > 0) {
            show.run();
        } else {
            pendingAction = show;
        }
    }

    /**
     * One notification a game: a newer one for the same gid replaces it.
     */
    public void showNotification(final String body, final int gid) {
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(gid, new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(body)
            .build());
    }
}
