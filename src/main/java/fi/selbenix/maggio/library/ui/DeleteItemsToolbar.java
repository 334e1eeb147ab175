/*
 * Controls a toolbar with two containers: an inactive one holding a button that starts deletion
 * mode, and an active one with delete, select all or none, and done buttons. Tapping the start
 * button calls update(false), swaps which container is visible and notifies the listener; delete,
 * done and hiding the toolbar all end in close(), which restores the inactive container. The owner
 * reports selection changes through update and supplies behavior through the Listener, which is
 * also asked whether any items exist.
 */
package fi.selbenix.maggio.library.ui;

import android.view.View;
import android.widget.Button;

import fi.kymensanomat.android.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;

public class DeleteItemsToolbar {
    private final View mDeleteItemsToolbar;
    private final View mInactiveContainer;
    private final View mActiveContainer;

    private final Button mActivateDeleteItemsButton;
    private final Button mDeleteButton;
    private final Button mSelectButton;

    private final Listener mListener;

    /**
     * Taken once at construction and used for the localized button labels set in the constructor
     * and in update.
     */
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

    public DeleteItemsToolbar(final View deleteItemsToolbar,
                              final View inactiveContainer,
                              final View activeContainer,
                              final String activateDeleteItemsTitle,
                              final Listener listener) {
        mDeleteItemsToolbar = deleteItemsToolbar;
        mInactiveContainer = inactiveContainer;
        mActiveContainer = activeContainer;
        mListener = listener;

        // Each button is looked up in the container passed in, and a missing one fails
        // construction at once with IllegalStateException instead of later on a click.
        mActivateDeleteItemsButton = (Button) inactiveContainer
                .findViewById(R.id.m_toolbar_delete_items_button);
        if (mActivateDeleteItemsButton == null) {
            throw new IllegalStateException("deleteItemsButton cannot be null");
        }

        mDeleteButton = (Button) activeContainer
                .findViewById(R.id.m_toolbar_delete_items_delete_button);
        if (mDeleteButton == null) {
            throw new IllegalStateException("mDeleteButton cannot be null");
        }

        mSelectButton = (Button) activeContainer
                .findViewById(R.id.m_toolbar_delete_items_select_all_button);
        if (mSelectButton == null) {
            throw new IllegalStateException("mSelectButton cannot be null");
        }

        final Button doneButton = (Button) activeContainer
                .findViewById(R.id.m_toolbar_delete_items_done_button);
        if (doneButton == null) {
            throw new IllegalStateException("doneButton cannot be null");
        }

        mActivateDeleteItemsButton.setText(activateDeleteItemsTitle);
        mDeleteButton.setText(mLocaleContext.getString(R.string.ui_delete));
        mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        doneButton.setText(mLocaleContext.getString(R.string.ui_done));

        mActivateDeleteItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // Resets the toolbar for an empty selection before it is shown: delete disabled
                // and the select button labelled select all.
                update(false);
                mInactiveContainer.setVisibility(View.GONE);
                mActiveContainer.setVisibility(View.VISIBLE);

                mListener.onItemDeletionModeActivated();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // The listener hears onDeleteButton first, then close() adds onDone because the
                // active container is still visible at that point.
                mListener.onDeleteButton();
                close();
            }
        });

        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                mListener.onSelectButton();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                close();
            }
        });
    }

    /**
     * Returns the toolbar to its inactive state; visibility is read before it is changed, so
     * calling close twice fires onDone only once, and INVISIBLE counts as active because only GONE
     * is checked.
     */
    public void close() {
        // Only notify the listener when deletion mode was actually active.
        final boolean wasActive = mActiveContainer.getVisibility() != View.GONE;
        mInactiveContainer.setVisibility(View.VISIBLE);
        mActiveContainer.setVisibility(View.GONE);
        if (wasActive) {
            mListener.onDone();
        }
    }

    public int getHeight() {
        return mDeleteItemsToolbar.getHeight();
    }

    /**
     * Hides the select button entirely with GONE rather than disabling it.
     */
    public void setSelectAllEnabled(final boolean isEnabled) {
        if (isEnabled) {
            mSelectButton.setVisibility(View.VISIBLE);
        } else {
            mSelectButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hiding the toolbar also ends deletion mode through close(), so the listener may get onDone
     * here.
     */
    public void setVisible(final boolean isVisible) {
        if (isVisible) {
            mDeleteItemsToolbar.setVisibility(View.VISIBLE);
        } else {
            mDeleteItemsToolbar.setVisibility(View.GONE);
            close();
        }
    }

    /**
     * Callers run this when the selection changes; the activation button's enabled state is
     * refreshed from the listener on each call, so it follows whether the view currently has
     * items.
     */
    public void update(final boolean hasSelections) {
        mDeleteButton.setEnabled(hasSelections);
        mActivateDeleteItemsButton.setEnabled(mListener.viewContainsItems());

        // Only the label switches here; what a tap does is left to onSelectButton.
        if (hasSelections) {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_none));
        } else {
            mSelectButton.setText(mLocaleContext.getString(R.string.ui_select_all));
        }
    }

    public interface Listener {
        void onDeleteButton();
        void onSelectButton();
        void onDone();

        void onItemDeletionModeActivated();
        boolean viewContainsItems();
    }
}
