/*
 * Keeps reference-counted values in an Android LruCache keyed by string and tracks those that have
 * left the LRU but are still referenced. put and get retain the ReferenceCount they hand back.
 * When LruCache drops an entry by eviction, replacement or evictAll, entryRemoved moves it into
 * mRetainedObjects and releases the cache's hold. The ReferenceCount's onFree callback later
 * removes it from that set and passes the value to entryFreed. With the default sizeOf each entry
 * counts as 1, so the constructor's size is an entry count unless a subclass overrides sizeOf.
 */
package fi.selbenix.maggio.reader.cache;

import android.util.LruCache;

import fi.selbenix.common.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A memory cache backed by LruCache, and which evicts the least-recently-used entry when the
 * size of the set memory limit is met.
 * Entries removed from the LRU list are released and held in the mRetainedObjects set
 * until their reference count drops to zero and they are freed.
 * @param <T> The wrapped Object type.
 */
public class ReferenceCountCache<T>
{
    private final LruCache<String, ReferenceCount<T>> mCache;
    private final Set<ReferenceCount<T>> mRetainedObjects = Collections.synchronizedSet(new HashSet<ReferenceCount<T>>());

    public ReferenceCountCache(int size)
    {
        mCache = new LruCache<String, ReferenceCount<T>>(size) {

            @Override
            public void entryRemoved(boolean evicted, String key, ReferenceCount<T> oldValue, ReferenceCount<T> newValue) {
                synchronized (ReferenceCountCache.this) {
                    mRetainedObjects.add(oldValue);
                    oldValue.release();
                }
            }

            @Override
            public int sizeOf(String key, ReferenceCount<T> value)
            {
                return ReferenceCountCache.this.sizeOf(key, value);
            }
        };
    }

    private void onFree(ReferenceCount<T> referenceCount, T freeValue)
    {
        synchronized (this) {
            mRetainedObjects.remove(referenceCount);
            entryFreed(freeValue);
            Log.verbose("Retained objects after free: " + mRetainedObjects.size());
        }
    }

    public final void evictAll()
    {
        synchronized (this) {
            mCache.evictAll();
            // Runs after evictAll has moved every entry into mRetainedObjects through
            // entryRemoved, so the set ends up empty and values still referenced elsewhere are no
            // longer tracked by the cache.
            mRetainedObjects.clear();
        }
    }

    public final ReferenceCount<T> get(String key)
    {
        synchronized (this) {
            ReferenceCount<T> referenceCount = mCache.get(key);
            if (referenceCount != null) {
                referenceCount.retain();
            }
            return referenceCount;
        }
    }

    public final synchronized int hitCount()
    {
        return mCache.hitCount();
    }

    public final synchronized int maxSize()
    {
        return mCache.maxSize();
    }

    public final synchronized int missCount()
    {
        return mCache.missCount();
    }

    public final ReferenceCount<T> put(String key, T value)
    {
        synchronized (this) {
            ReferenceCount<T> referenceCount = new ReferenceCount<>(value, new ReferenceCount.ReferenceCountListener<T>() {
                @Override
                public void onFree(ReferenceCount<T> freedReferenceCount, T freeValue) {
                    ReferenceCountCache.this.onFree(freedReferenceCount, freeValue);
                }
            });

            referenceCount.retain();

            mCache.put(key, referenceCount);
            return referenceCount;
        }
    }

    public final synchronized int size()
    {
        return mCache.size();
    }

    public final synchronized Map<String, ReferenceCount<T>> snapshot()
    {
        return mCache.snapshot();
    }

    public int sizeOf(String key, ReferenceCount<T> value)
    {
        return 1;
    }

    public void entryFreed(T entry) {
    }
}
