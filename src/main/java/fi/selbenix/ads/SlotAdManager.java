/*
 * Keeps the current slot ad selector, which starts as a placeholder and is replaced by one parsed
 * from stored contents at startup and then by each downloaded version. Construction registers this
 * manager as the downloader's listener, watches ad load events for its own container, and loads
 * the stored selector. Each selector load restores saved state and processes the selector's ad
 * list, which queues ad downloads or enables ads. The stored path then requests a fresh download.
 * Page views and nextFlightForSlot ask the selector for ad JSON, turn it into a SlotAdFlight and
 * persist the resulting state.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ISlotAdSelectorDownloader;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.ads.interfaces.SlotAdSelectorDownloaderListener;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * This class performs the following tasks:
 *     - Participates in the loading and injection of Ads into the provided Ad selector
 *     - Manages the downloads of Ad selector updates
 *     - Notifies the receiver of the state of ad downloads
 *     - Handles processing of ads that are ready to display
 */
public class SlotAdManager implements SlotAdSelectorDownloaderListener {

    public interface Listener {
        /**
         * Called when the an Ad has been selected for the given slot.
         * Do not perform any time-intensive operations here.
         */
        void onAdAvailable(SlotAdFlight ad, String context);

        /**
         * Called when the Ad selector has been set
         */
        void onAdSelectorInjected();

        /**
         * Called when all ads are downloaded.
         * Do not perform any time-intensive operations here.
         */
        void onAllAdsComplete();
    }
    private final SlotAdFiles mSlotAdFiles;
    private final ISlotAdSelectorDownloader mAdSelectorDownloader;
    /**
     * Reassigned whenever a selector parses successfully; the PreInitSlotAdSelector set in the
     * constructor gives calls made before loading a target.
     */
    private ISlotAdSelector mSlotAdSelector;
    private final File mSlotAdContainer;
    private final AdManagerInternal mAdManagerInternal;
    private final AdLoading mAdLoading;
    private final ReadWriteKeyValueStore mGlobalParameters;
    private final Listener mListener;
    /**
     * Identifiers queued for download by processAdList. An entry is removed when that ad loads or
     * fails in this container, and emptying the set fires onAllAdsComplete.
     */
    private final Set<String> mDownloadingSlotAds = new HashSet<>();
    /**
     * Becomes true when processAdList queues a download, and false only when mDownloadingSlotAds
     * empties.
     */
    private boolean mIsDownloadingAds;

    public SlotAdManager(final SlotAdFiles slotAdFiles,
                         final ISlotAdSelectorDownloader slotAdDownloader,
                         final File slotAdContainer,
                         final AdManagerInternal manager,
                         final AdLoading adLoading,
                         final AdManagerListening adManagerListening,
                         final ReadWriteKeyValueStore globalParameters,
                         final Listener listener) {
        mAdManagerInternal = manager;
        mAdLoading = adLoading;
        mSlotAdContainer = slotAdContainer;
        mGlobalParameters = globalParameters;
        mListener = listener;
        mSlotAdFiles = slotAdFiles;
        mSlotAdSelector = new PreInitSlotAdSelector();
        mAdSelectorDownloader = slotAdDownloader;
        // Must come before loadAdSelector, which may start a download; the downloader throws
        // IllegalStateException on completion if no listener is set.
        slotAdDownloader.setListener(this);
        // Registered before the ad list is processed, so load events for ads that the list queues
        // are observed.
        addPersistentListener(slotAdContainer, adManagerListening);
        loadAdSelector();
    }

    private void addPersistentListener(final File slotAdContainer, final AdManagerListening adManagerListening) {
        adManagerListening.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File container) {
                // Events for other containers are ignored.
                if (slotAdContainer.equals(container)) {
                    // Enabling a loaded ad makes it eligible for selection, and the identifier is
                    // then cleared from the download tracking.
                    mSlotAdSelector.enableAd(identifier);
                    updateDownloadingSlotAds(identifier);
                }
            }

            @Override
            public void onLoadFailed(String identifier, File container) {
                if (slotAdContainer.equals(container)) {
                    // A failed load still clears the identifier, so one failed ad does not hold
                    // back onAllAdsComplete.
                    updateDownloadingSlotAds(identifier);
                }
            }
        });
    }

    /**
     * Returns null if either argument is null; the flight's runnable reports a non-display back to
     * the selector for this ad and slot.
     */
    private SlotAdFlight createSlotAdFlight(final Ad ad, final String slot) {
        if (ad == null || slot == null) {
            return null;
        }

        return new SlotAdFlight(ad, slot, new Runnable() {
            @Override
            public void run() {
                onAdDidNotDisplay(ad, slot);
            }
        });
    }

    private void loadAdSelector() {
        // Null contents means no stored selector, so a download is requested at once. Otherwise
        // the stored selector is used first and the download follows.
        mSlotAdFiles.loadAdSelector((contents, etag) -> {
            if (null != contents) {
                try {
                    // A parse failure is only logged; the current selector is kept and still
                    // receives the saved state below.
                    mSlotAdSelector = new SlotAdSelector(contents, mGlobalParameters);
                } catch (Exception e) {
                    Log.error(e);
                }
                // refresh runs only after state and ad list are handled, so the stored selector is
                // usable before any network result arrives.
                loadState(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
                // Passing the stored etag lets later downloads send If-None-Match for this
                // selector.
                mAdSelectorDownloader.setEtag(etag);
            } else {
                refresh();
            }
        });
    }

    private void loadState(final Runnable stateLoaded) {
        // A null state leaves the selector's state as it is; the ad list is processed on every
        // load regardless.
        mSlotAdFiles.loadState(state -> {
            if (null != state) {
                mSlotAdSelector.setState(state);
            }
            final String adList = mSlotAdSelector.getAdList();
            if (adList != null) {
                processAdList(adList);
            }
            if (stateLoaded != null) {
                stateLoaded.run();
            }
        });
    }

    private static void postAdToListener(final SlotAdFlight ad, final String context, final Listener listener) {
        listener.onAdAvailable(ad, context);
    }

    /**
     * The processing result carries both a new state and an ad, so state is saved even when no ad
     * is produced.
     */
    private SlotAdFlight processAdJson(final String adInfo, String slot) {
        SlotAdJsonProcessor.AdProcessingResult result = SlotAdJsonProcessor.processAd(adInfo, mAdLoading, mSlotAdContainer);
        String newState = result.state;
        if (newState != null) {
            mSlotAdFiles.saveState(newState);
        }
        Ad ad = result.ad;
        if (ad != null) {
            return createSlotAdFlight(ad, slot);
        }
        return null;
    }

    private void processAdList(final String adList) {
        // Each ad in the list either starts a download, tracked until its load event arrives, or
        // is enabled in the selector right away.
        SlotAdJsonProcessor.processAdList(adList, mAdManagerInternal, mAdLoading, mSlotAdContainer, new SlotAdJsonProcessor.ProcessAdListCallback() {
            @Override
            public void onDownloadAd(String identifier) {
                mDownloadingSlotAds.add(identifier);
                mIsDownloadingAds = true;
            }

            @Override
            public void onEnableAd(String identifier) {
                mSlotAdSelector.enableAd(identifier);
            }
        });
        // Fires after every list processing, whether or not any ads were queued or enabled.
        mListener.onAdSelectorInjected();
    }

    private void saveState() {
        String state = mSlotAdSelector.getState();
        if (state != null) {
            mSlotAdFiles.saveState(state);
        }
    }

    private void updateDownloadingSlotAds(final String identifier) {
        // Unknown identifiers are ignored. For example, with {a, b} queued, loading a leaves {b};
        // a failure for b empties the set, clears the flag and fires onAllAdsComplete once.
        if (mDownloadingSlotAds.contains(identifier)) {
            mDownloadingSlotAds.remove(identifier);
            if (mDownloadingSlotAds.size() == 0) {
                mIsDownloadingAds = false;
                mListener.onAllAdsComplete();
            }
        }
    }

    public boolean isDownloadingAds() {
        return mIsDownloadingAds;
    }

    /**
     * Returns null when the selector has nothing for the slot or processing yields no ad.
     */
    public SlotAdFlight nextFlightForSlot(final String slot) {
        String adInfo = mSlotAdSelector.getAd(slot);
        if (adInfo != null) {
            return processAdJson(adInfo, slot);
        }
        return null;
    }

    public void onAdDidDisplay(final Ad ad, final String slot) {
        mSlotAdSelector.adDidDisplay(ad.getIdentifier(), slot);
        // Only a display persists selector state; a non-display does not.
        saveState();
    }

    public void onAdDidNotDisplay(final Ad ad, final String slot) {
        // Also reached through the runnable of each flight made by createSlotAdFlight.
        mSlotAdSelector.adDidNotDisplay(ad.getIdentifier(), slot);
    }

    @Override
    public void onAdSelectorDownloaded(final String adSelector, final String etag) {
        // The raw text and etag are saved before parsing, so unparsable content is still stored.
        mSlotAdFiles.saveAdSelector(adSelector, etag);

        ISlotAdSelector newSelector = null;
        try {
            newSelector = new SlotAdSelector(adSelector, mGlobalParameters);
        } catch (Exception e) {
            Log.error(e);
        }

        // The old selector is released only when the new one parsed; on failure the old one keeps
        // serving.
        if (newSelector != null) {
            mSlotAdSelector.release();
            mSlotAdSelector = newSelector;
        }
        // No follow-up runnable, so reloading state here does not trigger another download.
        loadState(null);
    }

    /**
     * Posts the processed flight, which may be null, when the selector has an ad. Without an ad,
     * null is posted only if a context exists or alwaysReturn is set; otherwise the listener is
     * not called.
     */
    public void pageViewDidOccur(final String slot, final String context, boolean alwaysReturn) {
        String adInfo = mSlotAdSelector.getAd(slot);
        if (null != adInfo) {
            SlotAdFlight ad = processAdJson(adInfo,slot);
            postAdToListener(ad,context,mListener);
        } else if (null != context || alwaysReturn) {
            postAdToListener(null,context,mListener);
        }
    }

    public void refresh() {
        // The downloader ignores this while a download is already in flight.
        mAdSelectorDownloader.download();
    }
}
