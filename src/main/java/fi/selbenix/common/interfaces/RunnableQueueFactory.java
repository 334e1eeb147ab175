/*
 * Makes RunnableQueue instances: either a new queue or the queue named for the main thread.
 */
package fi.selbenix.common.interfaces;

public interface RunnableQueueFactory {
    RunnableQueue newQueue();

    RunnableQueue newMainThreadQueue();
}
