/*
 * Operations on ad packages, each scoped by a container directory, so the same identifier can be
 * queried separately per container. SlotAdJsonProcessor uses the load, query, get, list and delete
 * calls.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.Ad;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Loading, querying and deleting ad packages per container directory.
 */
public interface AdLoading {
    void loadAd(String identifier, URL indexUrl, long indexUrlSize, File containerDir);

    boolean hasLoadedAd(String identifier, File containerDir);

    boolean isLoadingAd(String identifier, File containerDir);

    Ad getAd(String identifier, File containerDir);

    void deleteAd(String identifier, File containerDir);

    void deleteContainer(File containerDir);

    List<String> getAdIdentifiers(File containerDir);

    boolean isDownloadingSlotAds();
}
