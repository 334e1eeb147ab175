package fi.selbenix.maggio.library.ui.tabs;

import android.view.ViewGroup;

import fi.selbenix.common.Mutable;

/* Adds the group's child count to the total kept in the mutable. */
public final class ChildCountRunnable implements SlidingTabLayout.ViewGroupRunnable {
    public final Mutable mutable;

    /**
     * When shared across several groups, the mutable ends up holding the total child count. It
     * must start as an Integer, for example 0.
     */
    @Override
    public final void run(ViewGroup viewGroup) {
        Mutable mutable = this.mutable;
        mutable.setValue(Integer.valueOf(((Integer)mutable.getValue()).intValue() + viewGroup.getChildCount()));
    }

    public ChildCountRunnable(Mutable mutable) {
        this.mutable = mutable;
    }
}
