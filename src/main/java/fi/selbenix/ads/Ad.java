/*
 * Holds one ad package's identifier, source URL, container and owning manager, and derives every
 * disk location from the container and identifier. The lifecycle state is volatile, so a state set
 * on one thread is seen by readers on others; the byte size is a plain field.
 */
package fi.selbenix.ads;

import java.io.File;
import java.net.URL;

/**
 * One ad package: its identifier, where it comes from and which container directory holds it.
 */
public class Ad {
    public enum State {
        NEW, DOWNLOADING, COPYING, EXISTS, DELETED
    }

    /** The page an ad package opens with. */
    private static final String INDEX_FILE_NAME = "index.html";
    private static final String TEMP_DIR_NAME = ".temp";

    private final String mIdentifier;
    private final URL mRemoteUrl;
    private final File mContainerDir;
    private final AdManager mAdManager;
    private volatile State mState = State.NEW;
    private long mByteSize;

    public Ad(String identifier, URL remoteUrl, File containerDir, AdManager adManager) {
        mIdentifier = identifier;
        mRemoteUrl = remoteUrl;
        mContainerDir = containerDir;
        mAdManager = adManager;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public File getContainerDir() {
        return mContainerDir;
    }

    public URL getRemoteURL() {
        return mRemoteUrl;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public long getByteSize() {
        return mByteSize;
    }

    public void setByteSize(long byteSize) {
        mByteSize = byteSize;
    }

    AdManager getAdManager() {
        return mAdManager;
    }

    public File getDir() {
        // For example, container /data/ads and identifier abc give /data/ads/abc.
        return new File(mContainerDir, mIdentifier);
    }

    /**
     * Downloads and unzips happen here, beside the container, so the finished dir can be renamed
     * into the container.
     */
    public File getTempDir() {
        // For example, container /data/ads and identifier abc give /data/ads/.temp/abc.
        return new File(new File(mContainerDir, TEMP_DIR_NAME), mIdentifier);
    }

    public File getLocalIndex() {
        return new File(getDir(), INDEX_FILE_NAME);
    }

    public boolean isOrWillBeAvailableOnDisk() {
        // The volatile state is read once into a local, so all three comparisons test the same
        // value.
        State state = mState;
        // DOWNLOADING and COPYING count because the package is on its way; NEW and DELETED do not.
        return state == State.EXISTS || state == State.DOWNLOADING || state == State.COPYING;
    }

    @Override
    public String toString() {
        return "Ad{" + mIdentifier + ", " + mRemoteUrl + ", " + mContainerDir + ", " + mState + "}";
    }
}
