/*
 * Wraps a fragment swap in a Runnable so it can be posted and run later; each run builds a fresh
 * fragment with its own argument bundle and replaces whatever is in the root container.
 */
package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wordsbyfarber.R;

import de.afarber.MainActivity;

import fragments.ConditionFragment;

/**
 * Shows a ConditionFragment in R.id.root with condition as its "condition" argument.
 */
public final class FragmentShowTask implements Runnable {
    public final MainActivity activity;
    public final int condition;

    @Override
    public final void run() {
        final Fragment fragment = new ConditionFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("condition", condition);
        fragment.setArguments(bundle);
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.root, fragment);
        // commit schedules the transaction rather than running it at once, and AndroidX rejects it
        // with IllegalStateException if the activity has already saved its state.
        transaction.commit();
    }

    public FragmentShowTask(final MainActivity activity, final int condition) {
        this.activity = activity;
        this.condition = condition;
    }
}
