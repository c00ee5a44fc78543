package app.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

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
        final Fragment fragment = new ConditionFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt("condition", condition);
        fragment.setArguments(bundle);
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.root, fragment);
        transaction.commit();
    }

    public FragmentShowTask(final MainActivity activity, final int containerId) {
        this.activity = activity;
        this.containerId = containerId;
    }
}
