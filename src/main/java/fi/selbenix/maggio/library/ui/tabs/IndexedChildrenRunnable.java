package fi.selbenix.maggio.library.ui.tabs;

import android.view.ViewGroup;

import fi.selbenix.common.Mutable;

/* Runs the wrapped callback for each child of a group, passing a running index kept in the mutable. */
public final class IndexedChildrenRunnable implements SlidingTabLayout.ViewGroupRunnable {
    public final SlidingTabLayout.ViewIndexRunnable runnable;
    public final Mutable mutable;

    /**
     * The index continues from whatever the mutable holds, so running over several groups with one
     * mutable numbers their children in a single sequence. The mutable must hold an Integer.
     */
    @Override
    public final void run(ViewGroup viewGroup) {
        SlidingTabLayout.ViewIndexRunnable runnable = this.runnable;
        Mutable mutable = this.mutable;
        for (int i2 = 0; i2 < viewGroup.getChildCount(); i2++) {
            runnable.run(viewGroup.getChildAt(i2), (Integer)mutable.getValue());
            mutable.setValue(Integer.valueOf(((Integer)mutable.getValue()).intValue() + 1));
        }
    }

    public IndexedChildrenRunnable(SlidingTabLayout.ViewIndexRunnable runnable, Mutable mutable) {
        this.runnable = runnable;
        this.mutable = mutable;
    }
}
