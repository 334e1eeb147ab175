/*
 * Runs Runnables through an Android Handler, and the same class also acts as the factory that
 * builds such queues. An instance made with the plain constructor has no Handler, so its post
 * methods throw. Only queues returned by newQueue or newMainThreadQueue can accept work.
 */
package fi.selbenix.common.async;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.interfaces.RunnableQueueFactory;

public class RunnableHandlerQueue implements RunnableQueue, RunnableQueueFactory {

    private Handler mHandler;

    @Override
    public void post(Runnable runnable) {
        if (mHandler == null) {
            throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
        }
        mHandler.post(runnable);
    }

    @Override
    public void postDelayed(long delayMillis, Runnable runnable) {
        if (mHandler == null) {
            throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
        }
        // Handler takes the runnable first and the delay second, the opposite of this interface's
        // order.
        mHandler.postDelayed(runnable, delayMillis);
    }

    @Override
    public RunnableQueue newQueue() {
        RunnableHandlerQueue queue = new RunnableHandlerQueue();
        // The no-argument Handler binds to the calling thread's Looper, so newQueue must be called
        // on a thread that has one; runnables then run on that thread.
        queue.mHandler = new Handler();
        return queue;
    }

    @Override
    public RunnableQueue newMainThreadQueue() {
        RunnableHandlerQueue queue = new RunnableHandlerQueue();
        // Bound to the main Looper, so posted runnables run on the main thread whichever thread
        // posts them.
        queue.mHandler = new Handler(Looper.getMainLooper());
        return queue;
    }
}
