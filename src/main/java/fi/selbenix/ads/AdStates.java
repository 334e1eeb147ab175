package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory state of every known ad, per container, backed by AdDiskMapper. The states are
 * loaded once by startManager(); the completion runs on the loader's own thread.
 */
public class AdStates {
    private final Map<String, Map<String, Ad>> mContainers = new HashMap<>();
    private AdDiskMapper mAdDiskMapper;

    public void startManager(File baseDir, AdManager adManager, Runnable onLoaded) {
        mAdDiskMapper = new AdDiskMapper(baseDir);
        new AdStateLoader(adManager, mAdDiskMapper).loadState(baseDir, allAdContainers -> {
            synchronized (AdStates.this) {
                mContainers.clear();
                mContainers.putAll(allAdContainers);
                // Ads whose dir was gone came back DELETED; they are forgotten here.
                for (Map<String, Ad> container : mContainers.values()) {
                    container.values().removeIf(ad -> ad.getState() == Ad.State.DELETED);
                }
            }
            onLoaded.run();
        });
    }

    private static String key(File container) {
        return container.getAbsolutePath();
    }

    public synchronized List<String> getAdIdentifiers(File container) {
        Map<String, Ad> ads = mContainers.get(key(container));
        return ads == null ? new ArrayList<>() : new ArrayList<>(ads.keySet());
    }

    public synchronized Ad getAd(String identifier, File container) {
        Map<String, Ad> ads = mContainers.get(key(container));
        return ads == null ? null : ads.get(identifier);
    }

    public synchronized Ad.State getState(String identifier, File container) {
        Ad ad = getAd(identifier, container);
        return ad == null ? null : ad.getState();
    }

    public synchronized void setState(Ad.State state, String identifier, File container) {
        Ad ad = getAd(identifier, container);
        if (ad == null) {
            Log.warn("No ad '" + identifier + "' in " + container);
            return;
        }
        ad.setState(state);
    }

    /**
     * Replaces any ad with the same identifier in the same container.
     */
    public synchronized void add(Ad ad) {
        Map<String, Ad> ads = mContainers.get(key(ad.getContainerDir()));
        if (ads == null) {
            ads = new HashMap<>();
            mContainers.put(key(ad.getContainerDir()), ads);
        }
        ads.put(ad.getIdentifier(), ad);
        mAdDiskMapper.put(ad.getIdentifier(), ad.getRemoteURL().toString(), ad.getContainerDir());
    }

    public synchronized void removeAd(String identifier, File container) {
        Map<String, Ad> ads = mContainers.get(key(container));
        if (ads != null) {
            Ad ad = ads.remove(identifier);
            if (ad != null) {
                ad.setState(Ad.State.DELETED);
            }
        }
        mAdDiskMapper.remove(identifier, container);
    }

    /**
     * Forgets every ad of the container and deletes the container dir.
     */
    public void removeContainer(File container) {
        synchronized (this) {
            Map<String, Ad> ads = mContainers.remove(key(container));
            if (ads != null) {
                for (Ad ad : ads.values()) {
                    ad.setState(Ad.State.DELETED);
                }
            }
            mAdDiskMapper.remove(container);
        }
        if (container.exists() && !Helpers.deleteDirectory(container)) {
            Log.error("Could not delete container " + container);
        }
    }

    /**
     * An ad said to exist whose dir is gone goes back to NEW, so that it is loaded again.
     */
    public synchronized void verifyAllAds() {
        for (Map<String, Ad> ads : mContainers.values()) {
            for (Ad ad : ads.values()) {
                if (ad.getState() == Ad.State.EXISTS && !ad.getDir().exists()) {
                    Log.warn("Ad missing from disk: " + ad);
                    ad.setState(Ad.State.NEW);
                }
            }
        }
    }

    /**
     * Another ad (not this identifier in this container) from the same URL that is on disk or on
     * its way there by download.
     */
    public synchronized Ad getExistingAdWithUrlIgnoringDetails(URL url, String identifier, File container) {
        String urlString = url.toString();
        for (Map<String, Ad> ads : mContainers.values()) {
            for (Ad ad : ads.values()) {
                boolean same = ad.getIdentifier().equals(identifier) && ad.getContainerDir().equals(container);
                Ad.State state = ad.getState();
                if (!same && ad.getRemoteURL().toString().equals(urlString)
                        && (state == Ad.State.EXISTS || state == Ad.State.DOWNLOADING)) {
                    return ad;
                }
            }
        }
        return null;
    }
}
