/*
 * Schedules rendering operations per issue and runs them one at a time on a background thread,
 * ordering work first by issue and then by page. Most public methods post their work to an
 * internal handler thread, and only that thread touches the queues and issue lists. Each finished
 * operation posts back to that thread to free its slot and start the next one. Download, reading
 * and mandatory-page events rebuild the issue priority list. Changes to that list reach weakly
 * held listeners on the main thread as rendering contexts beginning or ending, while visible
 * pages, orientation and view mode set the order inside the currently read issue's queue.
 */
package fi.selbenix.maggio.reader.rendering;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import static fi.selbenix.common.Assertions.assertTrue;

public class RuleEngine {

    /**
     * TOC_GRID ranks pages by their slot in the visible list, and PAGES lets a visible page and
     * its direct neighbour fall back to intra-page priority; other modes use plain nearest-page
     * distance.
     */
    public enum ViewMode {UNKNOWN, PAGES, PAGES_ZOOMED, TOC_GRID}

    /**
     * While set, startNextOperation draws only from this issue's queue, so every other issue waits
     * until it is cleared.
     */
    private String mCurrentlyReadingIssueID;

    /**
     * Pending operations keyed by issue ID; index 0 of a queue is the next to start, and a queue's
     * entry is removed once its last operation is taken.
     */
    private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues;
    /**
     * Order in which issues are tried when no issue is being read; each rebuild is compared with
     * the previous set to find issues entering or leaving the rendering context.
     */
    private LinkedHashSet<String> mIssueIDPriorityList;
    /**
     * Issues in the order their downloads began; downloadBegan moves a repeated ID to the end.
     */
    private final ArrayList<String> mDownloadingIssues;
    /**
     * Added to without a duplicate check, so an ID may appear more than once; removeIssue removes
     * every copy.
     */
    private final ArrayList<String> mIssuesWithMandatoryPagesProcessed;
    /**
     * Operations handed to the background queue and not yet finished; its size against
     * mMaxConcurrentOperations gates every new start.
     */
    private final ArrayList<Operation> mExecutingOperations;
    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are skipped
     * when notifying.
     */
    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners;

    /**
     * Owns all scheduling state; every method that asserts this thread must only be reached from a
     * task posted here.
     */
    private final Handler mInternalQueue;
    /**
     * Runs operation bodies away from the internal thread, so a long render does not hold up queue
     * updates.
     */
    private final Handler mOperationsBackgroundQueue;
    /**
     * Bound to the looper of the constructing thread; listener notifications assert the main
     * thread, so the engine has to be built there.
     */
    private final Handler mMainThreadHandler;
    private final int mMaxConcurrentOperations;

    private int[] mVisiblePages;
    private Orientation mCurrentOrientation;
    private ViewMode mViewMode;

    public RuleEngine() {
        mRenderingLifecycleListeners = new ArrayList<>();
        mOperationPriorityQueues = new HashMap<>();
        mIssueIDPriorityList = new LinkedHashSet<>();
        mDownloadingIssues = new ArrayList<>();
        mIssuesWithMandatoryPagesProcessed = new ArrayList<>();
        mExecutingOperations = new ArrayList<>();

        HandlerThread mInternalQueueThread = new HandlerThread(toString() + ".internal");
        mInternalQueueThread.start();
        mInternalQueue = new Handler(mInternalQueueThread.getLooper());

        HandlerThread mOperationsBackgroundQueueThread = new HandlerThread(toString() + ".operations");
        mOperationsBackgroundQueueThread.start();
        mOperationsBackgroundQueue = new Handler(mOperationsBackgroundQueueThread.getLooper());
        mMainThreadHandler = new Handler();
        // With 1, startNextOperation returns early whenever any operation is executing.
        mMaxConcurrentOperations = 1;
        mViewMode = ViewMode.UNKNOWN;

        // setThreadPriority without a thread ID applies to the calling thread, so each queue
        // lowers its own priority from a task running on it.
        mInternalQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));

        mOperationsBackgroundQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
    }

    /**
     * Negative, zero or positive as a is below, equal to or above b, used as a comparator result.
     */
    private static int compare(int a, int b) {
        return a - b;
    }

    /**
     * Appends to the issue's queue, creating it if absent, and re-sorts that queue by the rule for
     * its issue. A new operation may start at once if nothing is executing.
     */
    private void addOperationInternal(Operation operation) {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        String mIssueName = operation.getIssueID();
        ArrayList<Operation> priorityQueue = mOperationPriorityQueues.get(mIssueName);
        if (priorityQueue == null) {
            priorityQueue = new ArrayList<>();
            mOperationPriorityQueues.put(mIssueName, priorityQueue);
        }
        priorityQueue.add(operation);
        if (mIssueName.equals(mCurrentlyReadingIssueID)) {
            reprioritizeOperationsForCurrentlyReadingIssue();
        } else {
            reprioritizeOperationsForProcessingOrPreparingIssue(mIssueName);
        }
        startNextOperation();
    }

    /**
     * Issues that left the context are reported before those that joined it.
     */
    private void notifyLifecycleListeners(LinkedHashSet<String> newIssueIDsInPartialContext, LinkedHashSet<String> endedIssueIDsInPartialContext) {
        for (String issueIDInPartialContext : endedIssueIDsInPartialContext) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueIDInPartialContext);
        }
        for (String newIssueIDInPartialContext : newIssueIDsInPartialContext) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(newIssueIDInPartialContext);
        }
    }

    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(final String issueID) {
        Assertions.assertMainThread();
        // Iterates a copy so a listener may add or remove listeners from inside its callback
        // without breaking the loop over the shared list.
        for (WeakReference<IssueRenderingLifecycleListener> reference : new ArrayList<>(mRenderingLifecycleListeners)) {
            IssueRenderingLifecycleListener listener = reference.get();
            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    private void notifyLifecycleListenersRenderingContextDidEndForIssue(final String issueID) {
        Assertions.assertMainThread();
        for (WeakReference<IssueRenderingLifecycleListener> reference : new ArrayList<>(mRenderingLifecycleListeners)) {
            IssueRenderingLifecycleListener listener = reference.get();
            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }

    /**
     * Cancels only still-queued operations; one already executing is not cancelled here and
     * finishes normally. Clearing the mandatory mark makes the issue count as unprocessed again
     * later.
     */
    private void removeIssue(String issueID) {
        ArrayList<Operation> priorityQueue = mOperationPriorityQueues.get(issueID);
        if (priorityQueue != null) {
            for (Operation operation : priorityQueue) {
                operation.cancel();
            }
        }
        mOperationPriorityQueues.remove(issueID);
        mIssuesWithMandatoryPagesProcessed.removeAll(Collections.singleton(issueID));
    }

    /**
     * Builds the order: the reading issue, then downloading issues whose mandatory pages are not
     * yet processed, then the remaining downloading issues, each group in download order.
     */
    private void reprioritizeIssues() {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        LinkedHashSet<String> tempIds = new LinkedHashSet<>();

        if (mCurrentlyReadingIssueID != null) {
            tempIds.add(mCurrentlyReadingIssueID);
        }
        // Prioritize issues that have not yet been processed up to mandatory page limit.
        for (String downloadingIssueID : mDownloadingIssues) {
            if (!mIssuesWithMandatoryPagesProcessed.contains(downloadingIssueID)) {
                tempIds.add(downloadingIssueID);
            }
        }
        // A LinkedHashSet keeps an ID at its first position, so this only appends the processed
        // ones. Example: reading R, downloading [A, B] with A processed gives [R, B, A].
        tempIds.addAll(mDownloadingIssues);

        // Find updated issues that are currently in partial processing context
        LinkedHashSet<String> newIssueIDsInPartialContext = new LinkedHashSet<>(tempIds);
        // Example: old list [R, A] and new list [R, B, A] give new {B} and ended {} here, so only
        // a begin for B is posted.
        newIssueIDsInPartialContext.removeAll(mIssueIDPriorityList);

        // Find ended issues that were in partial processing context
        LinkedHashSet<String> endedIssueIDsInPartialContext = new LinkedHashSet<>(mIssueIDPriorityList);
        endedIssueIDsInPartialContext.removeAll(tempIds);

        if (newIssueIDsInPartialContext.size() > 0 || endedIssueIDsInPartialContext.size() > 0) {
            // Both sets are fresh locals that this thread does not touch after posting, so the
            // main thread reads them alone.
            mMainThreadHandler.post(() -> notifyLifecycleListeners(newIssueIDsInPartialContext, endedIssueIDsInPartialContext));
        }

        // Replaced rather than edited, so the next rebuild can diff against this set.
        mIssueIDPriorityList = tempIds;
    }

    private void reprioritizeOperationsForCurrentlyReadingIssue() {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());
        ArrayList<Operation> queue = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);
        // With no queue entries or no visible pages yet, the queue keeps its insertion order.
        if (queue != null && queue.size() != 0 && mVisiblePages != null && mVisiblePages.length != 0) {
            Function<Integer> pageDistanceFunction;
            if (mViewMode == ViewMode.TOC_GRID) {
                pageDistanceFunction = new Function<Integer>() {
                    @Override
                    public Integer function(Integer pageIndex) {
                        int index = -1;
                        for (int i = 0; i < mVisiblePages.length; i++) {
                            if (pageIndex == mVisiblePages[i]) {
                                index = i;
                                break;
                            }
                        }
                        // Visible pages rank by their slot; others come after all of them by page
                        // index. Example: visible [10, 11, 12] ranks page 11 as 1 and page 3 as 3
                        // + 3 = 6.
                        return (index != -1) ? index : mVisiblePages.length + pageIndex;
                    }
                };
            } else { // Prioritize by nearest page
                pageDistanceFunction = new Function<Integer>() {
                    @Override
                    public Integer function(Integer pageIndex1) {
                        // Distance to the nearest visible page, 0 if visible. Example: visible [4,
                        // 5] ranks page 8 as min(4, 3) = 3.
                        int smallestDiff = Integer.MAX_VALUE;
                        int compareValue;
                        for (int pageIndex2 : mVisiblePages) {
                            if (pageIndex1.intValue() == pageIndex2) {
                                return 0; // Page is currently visible.
                            } else {
                                compareValue = Math.abs(pageIndex2 - pageIndex1);
                                if (compareValue < smallestDiff) {
                                    smallestDiff = compareValue;
                                }
                            }
                        }
                        return smallestDiff;
                    }
                };
            }

            Collections.sort(queue, (o1, o2) -> {
                // The spread flag reads o1's issue and is set when either page has an ad ID; it
                // turns off the orientation rule and pairs the two orientations of one page.
                boolean bothPagesUseSpreadLayout = o1.getIssue().usesSpreadLayout()
                        && (o1.getPage().getAdID() != null
                        || o2.getPage().getAdID() != null);
                if (o1.getOrientation() != o2.getOrientation() && !bothPagesUseSpreadLayout) { // Prioritize current interface orientation.
                    // The operation matching mCurrentOrientation sorts first.
                    if (o1.getOrientation() != mCurrentOrientation) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else if (bothPagesUseSpreadLayout && o1.getPageIndex() == o2.getPageIndex()) { // Within the same spread page, landscape operations come first.
                    if (o1.getOrientation() == o2.getOrientation()) {
                        return 0;
                    } else if (o1.getOrientation() == Orientation.LANDSCAPE) {
                        return -1;
                    } else {
                        return 1;
                    }
                } else {
                    int o1PageDistance = pageDistanceFunction.function(o1.getPageIndex());
                    int o2PageDistance = pageDistanceFunction.function(o2.getPageIndex());
                    // Otherwise the smaller page distance wins, with intra-page priority breaking
                    // ties.
                    int diff = compare(o1PageDistance, o2PageDistance);

                    boolean pagesViewMode = mViewMode == ViewMode.PAGES;
                    // In PAGES mode, a visible page (distance 0) and a page at distance 1 are
                    // ranked by intra-page priority instead. Example: visible {4}, ops on pages 4
                    // and 5 give diff -1, but the lower intra-page priority goes first.
                    boolean differentPagesButAdjacentNum = (pagesViewMode) && o1.getPageIndex() != o2.getPageIndex() && Math.abs(o1PageDistance - o2PageDistance) == 1 && (o1PageDistance == 0 || o2PageDistance == 0);

                    if (diff != 0 && (!pagesViewMode || !differentPagesButAdjacentNum)) {
                        return diff;
                    }
                    int o1IntraPagePriority = o1.getIntraPagePriority();
                    int o2IntraPagePriority = o2.getIntraPagePriority();
                    // Lower intra-page priority values sort first.
                    diff = compare(o1IntraPagePriority, o2IntraPagePriority);
                    return diff;
                }
            });
        }
    }

    /**
     * Orders a non-read issue's queue by page index from page 0 upwards. The function returns the
     * index unchanged for 0 and its absolute value otherwise, so page 0 renders first.
     */
    private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID) {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        ArrayList<Operation> operationPriorityQueue = mOperationPriorityQueues.get(issueID);
        if (operationPriorityQueue != null && operationPriorityQueue.size() != 0) {
            Function<Integer> integerFunction = new Function<Integer>() {
                @Override
                public Integer function(Integer pageIndex) {
                    return (pageIndex == 0) ? pageIndex : Math.abs(0 - pageIndex);
                }
            };
            Collections.sort(operationPriorityQueue, (op1, op2) -> compare(integerFunction.function(op1.getPageIndex()), integerFunction.function(op2.getPageIndex())));
        }
    }

    /**
     * Starts at most one operation per call; when no issue is being read, it takes the first issue
     * in the priority list that actually starts one.
     */
    private void startNextOperation() {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());
        if (mExecutingOperations.size() >= mMaxConcurrentOperations) {
            return;
        }
        if (mCurrentlyReadingIssueID != null) { // Priority queue
            startNextOperationForIssue(mCurrentlyReadingIssueID);
        } else { // Issues in priority list
            for (String issueID : mIssueIDPriorityList) {
                if (startNextOperationForIssue(issueID)) {
                    break;
                }
            }
        }
    }

    /**
     * Drops cancelled heads until one starts or the queue empties. Returns false when only
     * cancelled operations remained, so the caller moves on to the next issue.
     */
    private boolean startNextOperationForIssue(String issueID) {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());
        ArrayList<Operation> priorityQueue = mOperationPriorityQueues.get(issueID);
        if (priorityQueue != null && priorityQueue.size() != 0) {
            boolean started = false;
            int executingBefore = mExecutingOperations.size();
            while (!started) {
                started = tryStartingNextOperation(issueID);
            }
            return mExecutingOperations.size() > executingBefore;
        }
        return false;
    }

    /**
     * The body is skipped if cancelled by the time it runs, and exceptions are only logged.
     * Completion is posted back to the internal thread in every case, so the slot is freed even
     * after failure or cancellation.
     */
    private void startOperation(final Operation operation) {
        mOperationsBackgroundQueue.post(() -> {
            try {
                if (!operation.isCancelled()) {
                    operation.run();
                }
            } catch (Exception e) {
                Log.error("Operation failed", e);
            }
            mInternalQueue.post(() -> {
                mExecutingOperations.remove(operation);
                startNextOperation();
            });
        });
    }

    /**
     * Returns true when an operation started or nothing was left, and false when a cancelled head
     * was dropped, which makes the caller try again.
     */
    private boolean tryStartingNextOperation(String issueID) {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());
        ArrayList<Operation> priorityQueue = mOperationPriorityQueues.get(issueID);
        if (priorityQueue != null && priorityQueue.size() != 0) {
            Operation operation = priorityQueue.get(0);
            priorityQueue.remove(0);
            if (!operation.isCancelled()) {
                mExecutingOperations.add(operation);
                if (priorityQueue.size() == 0) {
                    mOperationPriorityQueues.remove(issueID);
                }
                startOperation(operation);
                return true;
            } else {
                return false;
            }
        }
        return true; // Nothing left to start; stops the caller's loop.
    }

    /**
     * Callable from any thread; the work runs on the internal thread in posting order.
     */
    public void addOperation(final Operation operation) {
        mInternalQueue.post(() -> addOperationInternal(operation));
    }

    public void addRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();
        mRenderingLifecycleListeners.add(new WeakReference<IssueRenderingLifecycleListener>(listener));
    }

    /**
     * Removing first moves a repeated ID to the end of the download order; this only rebuilds the
     * issue order and starts nothing.
     */
    public void downloadBegan(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            mDownloadingIssues.remove(issueID);
            mDownloadingIssues.add(issueID);
            reprioritizeIssues();
        });
    }

    /**
     * The issue's queued operations are cancelled and dropped unless it is the reading issue,
     * whose queue stays. Operations are then restarted because the issue order may have changed.
     */
    public void downloadDidEnd(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            mDownloadingIssues.remove(issueID);
            if (mCurrentlyReadingIssueID == null || !mCurrentlyReadingIssueID.equals(issueID)) {
                removeIssue(issueID);
            }
            reprioritizeIssues();
            startNextOperation();
        });
    }

    /**
     * Moves the issue behind downloading issues whose mandatory pages are still pending.
     */
    public void mandatoryPagesProcessed(final String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            mIssuesWithMandatoryPagesProcessed.add(issueID);
            reprioritizeIssues();
        });
    }

    /**
     * Reports a begin straight to listeners, apart from the priority-list diff; nothing here sends
     * a matching end.
     */
    public void processingBegan(final String issueID) {
        mMainThreadHandler.post(() -> notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID));
    }

    /**
     * Matches by identity, then clears and removes only the first matching reference.
     */
    public void removeRenderingLifecycleListener(IssueRenderingLifecycleListener listener) {
        Assertions.assertMainThread();

        WeakReference<IssueRenderingLifecycleListener> reference = null;

        for (WeakReference<IssueRenderingLifecycleListener> listenerRef : mRenderingLifecycleListeners) {
            if (listener == listenerRef.get()) {
                reference = listenerRef;
                break;
            }
        }

        if (reference != null) {
            reference.clear();
            mRenderingLifecycleListeners.remove(reference);
        }
    }

    /**
     * Re-sorts only on a real change and does not start operations.
     */
    public void setCurrentOrientation(final Orientation currentOrientation) {
        mInternalQueue.post(() -> {
            Log.info("orientation '" + currentOrientation + "'.");
            if (mCurrentOrientation != currentOrientation) {
                mCurrentOrientation = currentOrientation;
                reprioritizeOperationsForCurrentlyReadingIssue();
            }
        });
    }

    /**
     * A non-null ID is marked as mandatory-processed and given an empty queue if it had none. On
     * null, the previous reading issue's queue is dropped unless it is still downloading. The ID
     * is assigned before the rebuilds because both read it.
     */
    public void setCurrentlyReadingIssue(final String issueID) {
        mInternalQueue.post(() -> {
            ArrayList<Operation> priorityQueue;
            Log.info("issueID '" + issueID + "'.");

            if (issueID != null) {
                mIssuesWithMandatoryPagesProcessed.add(issueID);
                priorityQueue = mOperationPriorityQueues.get(issueID);
                if (priorityQueue == null) {
                    priorityQueue = new ArrayList<>();
                    mOperationPriorityQueues.put(issueID, priorityQueue);
                }
            } else {
                if (mCurrentlyReadingIssueID != null && !mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                    removeIssue(mCurrentlyReadingIssueID);
                }
            }
            mCurrentlyReadingIssueID = issueID;
            reprioritizeIssues();
            reprioritizeOperationsForCurrentlyReadingIssue();
            startNextOperation();
        });
    }

    /**
     * Unlike the other setters, stored directly on the calling thread; it takes effect at the next
     * re-sort, which this call does not trigger.
     */
    public void setViewMode(final ViewMode viewMode) {
        mViewMode = viewMode;
    }

    public void setVisiblePages(int[] visiblePages) {
        // Cloned on the caller's thread so later changes to the caller's array do not reach the
        // queued task, which requires a reading issue to be set by the time it runs.
        final int[] copyVisiblePages = visiblePages.clone();
        mInternalQueue.post(() -> {
            assertTrue(mCurrentlyReadingIssueID != null);

            StringBuilder stringBuilder = new StringBuilder("[ ");
            for (int i = 0; i < copyVisiblePages.length; i++) {
                if (i > 0) {
                    stringBuilder.append(", ");
                }
                stringBuilder.append(copyVisiblePages[i]);
            }
            stringBuilder.append(" ]");

            Log.info("setVisiblePages '" + stringBuilder + "'.");
            mVisiblePages = copyVisiblePages;
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }

    /**
     * The private constructor leaves only code inside RuleEngine able to subclass it; here it maps
     * a page index to a distance.
     */
    public abstract static class Function<T> {
        private Function() {}

        public abstract T function(T value);
    }
}
