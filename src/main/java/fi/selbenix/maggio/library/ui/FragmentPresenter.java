/*
 * present replaces whatever is in the container with the fragment, remembers it and shows the
 * container. dismiss removes the remembered fragment and hides the container. Both skip the
 * fragment transaction once the manager's state is saved, because committing then would throw.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.privacypolicy.CmpPresentationHelper;

/**
 * Shows one modal fragment at a time over the main screen, in the modal container; the container
 * is visible only while a fragment is shown.
 */
public class FragmentPresenter implements CmpPresentationHelper {
    private final @IdRes int mContainerId;
    private final ViewGroup mModalContainer;
    private final FragmentManager mFragmentManager;
    @Nullable
    private Fragment mPresented;

    public FragmentPresenter(@IdRes int containerId, @NonNull ViewGroup modalContainer, @NonNull FragmentManager fragmentManager) {
        mContainerId = containerId;
        mModalContainer = modalContainer;
        mFragmentManager = fragmentManager;
    }

    @NonNull
    public android.content.Context getContext() {
        return mModalContainer.getContext();
    }

    /**
     * True from present until dismiss.
     */
    public boolean isPresenting() {
        return mPresented != null;
    }

    public void present(@NonNull Fragment fragment) {
        if (mFragmentManager.isStateSaved()) {
            // Nothing changes here, so the previous fragment and the container's visibility stay
            // as they were.
            return;
        }
        mFragmentManager.beginTransaction().replace(mContainerId, fragment).commit();
        mPresented = fragment;
        mModalContainer.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        if (mPresented != null && !mFragmentManager.isStateSaved()) {
            mFragmentManager.beginTransaction().remove(mPresented).commit();
        }
        // Cleared and hidden even when the removal was skipped, so isPresenting turns false while
        // the fragment stays added to the manager.
        mPresented = null;
        mModalContainer.setVisibility(View.GONE);
    }
}
