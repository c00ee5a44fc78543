/*
 * LiveData observer for MainActivity whose eventType decides how the changed value is read: 0
 * expects a GameInfo, any other value a JSONObject notification carrying gid and body.
 */
package app.core;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.Snackbar;
import com.wordsbyfarber.R;

import de.afarber.MainActivity;

import entities.GameInfo;

import org.json.JSONObject;

public final class ObserverHandler implements Observer {
    public final int eventType;
    public final MainActivity mainActivity;

    public ObserverHandler(final MainActivity mainActivity, final int eventType) {
        this.eventType = eventType;
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onChanged(final Object o) {
        switch (this.eventType) {
            case 0: {
                final GameInfo gameInfo = (GameInfo) o;
                // A null GameInfo, or one whose uid or freeCount is 0 or less, changes nothing.
                // Otherwise, for example with freeCount 3 and freeTotal 10, the activity stores
                // uid and 3 and shows a snackbar with 3 and 10. Any pending action then runs once
                // and is cleared.
                if (gameInfo != null && gameInfo.uid > 0 && gameInfo.freeCount > 0) {
                    mainActivity.uid = gameInfo.uid;
                    mainActivity.freeCount = gameInfo.freeCount;
                    Snackbar.make(mainActivity.rootView, mainActivity.getResources().getString(R.string.free_number_number, gameInfo.freeCount, gameInfo.freeTotal), Snackbar.LENGTH_LONG).show();
                    final Runnable pendingAction = mainActivity.pendingAction;
                    if (pendingAction != null) {
                        pendingAction.run();
                        mainActivity.pendingAction = null;
                    }
                    break;
                }
                break;
            }
            default: {
                final JSONObject jsonObject = (JSONObject) o;
                try {
                    // getString coerces a numeric gid to text, so 12 and "12" both parse; a
                    // missing key or non-numeric text ends in the catch and no notification is
                    // shown.
                    final int gid = Integer.parseInt(jsonObject.getString("gid"));
                    mainActivity.showNotification(jsonObject.getString("body"), gid);
                } catch (Exception ex) {
                    Log.w("googleEn", "parsing notification failed", ex);
                }
                break;
            }
        }
    }
}
