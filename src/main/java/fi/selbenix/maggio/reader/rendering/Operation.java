/*
 * Defines a cancellable unit of background work that reports to a listener. run() skips work that
 * is already cancelled, calls the subclass's doOperation, and turns any Throwable into an error
 * result. It then checks for cancellation again and passes either the result or the error to the
 * listener. Subclasses supply the issue, page, orientation and priority that identify the work. A
 * listener must be set before a run that is not cancelled, because run calls it without a null
 * check.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

public abstract class Operation implements Runnable {

    /**
     * Volatile so that a cancel() from another thread is seen by the checks in run().
     */
    private volatile boolean mIsCancelled;
    private Listener         mListener;
    private boolean          mIsRequired;
    private Object           mUserInfo;

    public Operation(final boolean isRequired) {
        mIsRequired = isRequired;
    }

    public void cancel() {
        mIsCancelled = true;
    }

    public abstract OperationResults doOperation();

    public abstract Issue getIssue();

    public abstract String getIssueID();

    public abstract int getIntraPagePriority();

    public abstract Orientation getOrientation();

    public abstract Page getPage();

    public abstract int getPageIndex();

    public Object getUserInfo() {
        return mUserInfo;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public boolean isRequired() {
        return mIsRequired;
    }

    @Override
    public void run() {
        // A cancel made before execution starts avoids both the work and any callback.
        if (isCancelled()) {
            return;
        }

        OperationResults operationResults;
        try {
            operationResults = doOperation();
        } catch (final Throwable t) {
            // Catches Errors as well as Exceptions and wraps them, so the listener always receives
            // an Exception.
            operationResults = new OperationResults(new Exception(t));
        }

        // A cancel that arrives while doOperation is running discards the outcome, and neither
        // callback fires.
        if (isCancelled()) {
            return;
        }

        // Success is decided only by a null error, so a null result with no error still counts as
        // finished.
        if (operationResults.error == null) {
            mListener.operationDidFinish(this, operationResults.result);
        } else {
            Log.error("Operation '" + this + "' failed.", operationResults.error);
            mListener.operationDidFailWithError(this, operationResults.error);
        }
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    public void setUserInfo(final Object object) {
        mUserInfo = object;
    }

    @Override
    public String toString() {
        String orientation;
        if (getOrientation() == Orientation.PORTRAIT) {
            orientation = "Portrait";
        } else if (getOrientation() == Orientation.LANDSCAPE) {
            orientation = "Landscape";
        } else {
            orientation = "<invalid>";
        }
        // Subclasses append fields by inserting just before the closing " }", so this ending
        // format must stay as it is.
        return super.toString() + "{ issueID=" + getIssueID() + ", pageIndex=" + getPageIndex() + ", orientation=" + orientation + ", isCancelled=" + mIsCancelled + " }";
    }

    public static class OperationResults {

        /**
         * Each constructor sets exactly one of the two fields and leaves the other null.
         */
        public Exception error;
        public Object result;

        public OperationResults(final Exception error) {
            this.error = error;
        }

        public OperationResults(final Object result) {
            this.result = result;
        }

    }

    public interface Listener {

        void operationDidFailWithError(Operation operation, Exception error);

        void operationDidFinish(Operation operation, Object result);
    }

}
