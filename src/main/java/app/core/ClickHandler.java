/*
 * Routes a view click by eventType: 0 calls handleClick on a MainActivity target, and any other
 * value shows a GameFragment message built from the remove-word string and the fragment's current
 * word.
 */
package app.core;

import android.view.View;

import com.wordsbyfarber.R;

import de.afarber.MainActivity;

import fragments.GameFragment;

public final class ClickHandler implements View.OnClickListener {
    public final int eventType;
    public final Object target;

    public ClickHandler(final int eventType, final Object target) {
        this.eventType = eventType;
        this.target = target;
    }

    @Override
    public final void onClick(final View v) {
        switch (this.eventType) {
            // target must be a MainActivity here, or the cast fails with ClassCastException at
            // click time.
            case 0: {
                final MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.handleClick();
                break;
            }
            default: {
                final GameFragment gameFragment = (GameFragment) this.target;
                gameFragment.showMessage(gameFragment.getString(R.string.remove_word_string, gameFragment.getWord()));
                break;
            }
        }
    }
}
