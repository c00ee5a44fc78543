package app.core;

import android.os.Bundle;

import androidx.fragment.app.a_2;
import androidx.fragment.app.e;
import androidx.fragment.app.s_2;

import com.wordsbyfarber.R;

import de.afarber.MainActivity;

import fragments.ConditionFragment;

/**
 * Shows a ConditionFragment in R.id.root. containerId is passed as the fragment's "condition"
 * argument and is not used as a view id here.
 */
public final class FragmentShowTask implements Runnable {
    public final MainActivity activity;
    public final int containerId;

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final int condition = this.containerId;
        final e fragment = new ConditionFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("condition", condition);
        fragment.T(bundle);
        final s_2 fragmentManager = activity.o();
        final a_2 transaction = new a_2(fragmentManager);
        transaction.d(R.id.root, fragment);
        transaction.f();
    }

    public FragmentShowTask(final MainActivity activity, final int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }
}
