package fi.selbenix.maggio.library.ui.tabs;

import android.view.ViewGroup;

import fi.selbenix.common.Mutable;

/* Runs the wrapped callback for each child of a group, passing a running index kept in the mutable. */
public final class IndexedChildrenRunnable implements SlidingTabLayout.ViewGroupRunnable {
    public final SlidingTabLayout.ViewIndexRunnable runnable;
    public final Mutable<Integer> mutable;

    /**
     * The index continues from whatever the mutable holds, so running over several groups with one
     * mutable numbers their children in a single sequence. The mutable must hold an Integer.
     */
    @Override
    public final void run(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            runnable.run(viewGroup.getChildAt(i), mutable.getValue());
            mutable.setValue(mutable.getValue() + 1);
        }
    }

    public IndexedChildrenRunnable(SlidingTabLayout.ViewIndexRunnable runnable, Mutable<Integer> mutable) {
        this.runnable = runnable;
        this.mutable = mutable;
    }
}
