/*
 * Holds the game view: an input field for a word and a remove button whose clicks go to
 * ClickHandler. Through getWord and showMessage, a click can read the typed word and answer with a
 * snackbar, as the app test expects.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.core.ClickHandler;

import com.google.android.material.snackbar.Snackbar;
import com.wordsbyfarber.R;

public class GameFragment extends Fragment {
    private EditText word;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_game, container, false);
        word = view.findViewById(R.id.word);
        view.findViewById(R.id.remove).setOnClickListener(new ClickHandler(1, this));
        return view;
    }

    public String getWord() {
        // Valid only between onCreateView and the view's destruction; word is null before the
        // first call.
        return word.getText().toString();
    }

    public void showMessage(final String message) {
        Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG).show();
    }
}
