package fi.selbenix.maggio.reader.cache;

/**
 * Counts the holders of a cached value. The listener hears once, when the count drops to zero.
 */
public class ReferenceCount<T> {
    public interface ReferenceCountListener<T> {
        void onFree(ReferenceCount<T> referenceCount, T freeValue);
    }

    private final T mValue;
    private final ReferenceCountListener<T> mListener;
    private int mCount;

    public ReferenceCount(T value, ReferenceCountListener<T> listener) {
        mValue = value;
        mListener = listener;
    }

    public T get() {
        return mValue;
    }

    public synchronized void retain() {
        mCount++;
    }

    public void release() {
        boolean freed;
        synchronized (this) {
            mCount--;
            freed = (mCount == 0);
        }
        if (freed && mListener != null) {
            mListener.onFree(this, mValue);
        }
    }
}
