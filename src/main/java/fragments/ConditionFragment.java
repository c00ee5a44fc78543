/*
 * Displays an integer argument as plain text in a bare TextView built without any layout.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shows its "condition" argument.
 */
public class ConditionFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final TextView view = new TextView(inflater.getContext());
        // requireArguments throws when the fragment was created without arguments; a missing key
        // shows 0.
        view.setText(String.valueOf(requireArguments().getInt("condition")));
        return view;
    }
}
