package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Provides the manifest of a download, possibly after downloading it.
 */
public interface ManifestProvider
{
    interface Completion
    {
        /**
         * @param manifest null when success is false
         */
        void onComplete(Manifest manifest, boolean success);
    }

    void start(Completion completion);

    void cancel();
}
