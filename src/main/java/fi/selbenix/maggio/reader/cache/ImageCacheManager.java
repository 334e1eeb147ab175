package fi.selbenix.maggio.reader.cache;

import android.util.SparseArray;

/**
 * Holds the image caches by id. Each cache gets its share of the heap when set up.
 */
public class ImageCacheManager {
    private final SparseArray<ImageCache> mCaches;

    public ImageCacheManager(int cacheCount) {
        mCaches = new SparseArray<>(cacheCount);
    }

    /**
     * fractionOfHeap 0.5 gives the cache half of Runtime.maxMemory().
     */
    public void setUpCache(int cacheID, float fractionOfHeap) {
        long bytes = (long) (Runtime.getRuntime().maxMemory() * fractionOfHeap);
        mCaches.put(cacheID, new ImageCache((int) Math.min(Integer.MAX_VALUE, bytes)));
    }

    public ImageCache getCache(int cacheID) {
        return mCaches.get(cacheID);
    }
}
