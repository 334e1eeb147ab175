package fi.selbenix.ads.interfaces;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;

/**
 * The appdata server's download queue, which also makes its downloads.
 */
public interface IAppdataNetworking extends IUrlDownloadQueue, UrlDownloadFactory {
    EventStorePlugin getEventStorePlugin();
}
