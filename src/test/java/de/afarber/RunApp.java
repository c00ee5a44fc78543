/*
 * Starts the app the way the launcher would and, from run, reports its state after a fixed stretch
 * of main-looper time. start is shared with AppTest: it writes the login, resolves the launcher
 * activity from the manifest, and drives it to the resumed state. run then prints visible texts,
 * per-table row counts and notification texts before drawing the decor view into a PNG.
 */
package de.afarber;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.afarber.database.WordsDatabase;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command, not a test: Robolectric plays the Android host. It writes -Dlogin
 * into the default preferences as json_login (this app has no login screen), launches the
 * manifest's launcher activity through the manifest's Application, runs the main looper for
 * -Dseconds, then prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    public static MainActivity start(final String login) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // commit is synchronous, so the login is stored before the activity starts and reads it.
        if (login != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("json_login", login).commit();
        }
        final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry, so the cast to MainActivity
        // fails if another activity is the launcher.
        final Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, post-create, resume and visible, so the socket task is
        // already posted on return.
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        final MainActivity activity = start(System.getProperty("login"));
        // seconds defaults to 60; with -Dseconds=5 the loop runs about 50 times.
        final long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper's clock by 100 ms and sleeps 100 ms of real time,
            // giving network threads time to deliver frames.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        final View window = activity.getWindow().getDecorView();
        printTexts(window);
        for (final String table : new String[] {"games", "game_info", "moves", "chat"}) {
            System.out.println("stored " + table + ": " + DatabaseUtils.queryNumEntries(WordsDatabase.getInstance().getReadableDatabase(), table));
        }
        for (final Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The decor view has a size after setup's layout pass; native graphics mode makes the
        // drawing produce real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(final View view) {
        // isShown skips texts whose view or any parent is hidden.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("shown: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
