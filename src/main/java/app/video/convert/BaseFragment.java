/*
 * Base class that screens extend. It fixes the order in which view setup runs, so toolbar code
 * always sees an existing view before content wiring starts. The shared fields containerId and
 * addToBackStack steer both navigation helpers, so a subclass changes them once to affect every
 * later add or replace. findView works only between onCreateView and view destruction.
 */
package app.video.convert;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import amazigh.lockscreen.zipper.R;

/**
 * Base of the app's screens: inflates getLayoutRes(), then calls setupToolbar() and onViewReady()
 * once the view exists. addFragment/replaceFragment go through the activity's fragment manager.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Default container for subclasses to pass to addFragment or replaceFragment. The helpers
     * themselves use their containerId parameter, not this field.
     */
    protected int containerId = R.id.view_container;
    /**
     * When true, each add or replace is recorded, so Back or popBackStack undoes exactly that
     * transaction.
     */
    protected boolean addToBackStack = true;

    protected abstract int getLayoutRes();

    /**
     * Subclasses set up getToolbar() here and call super first.
     */
    public void setupToolbar() {
    }

    /**
     * Called after setupToolbar(), when findView works.
     */
    public void onViewReady() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        onViewReady();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int id) {
        // The cast is unchecked: asking for the wrong view type fails with ClassCastException at
        // the caller's assignment. requireView throws before the view exists or after it is
        // destroyed.
        return (T) requireView().findViewById(id);
    }

    /**
     * The layout's androidx Toolbar (id toolbar), or null when the layout has none.
     */
    public Toolbar getToolbar() {
        return findView(R.id.toolbar);
    }

    /**
     * Adds f on top of what the container holds, so the current screen stays underneath.
     */
    public void addFragment(BaseFragment f, int containerId) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(containerId, f);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Unlike addFragment, this removes the fragments already in the container before adding f, so
     * the previous screen's view is gone.
     */
    public void replaceFragment(BaseFragment f, int containerId) {
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(containerId, f);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
}
