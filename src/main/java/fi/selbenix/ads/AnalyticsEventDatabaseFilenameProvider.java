/*
 * Builds the analytics event database filename by joining the given prefix, a dot and a fixed
 * suffix.
 */
package fi.selbenix.ads;

public final class AnalyticsEventDatabaseFilenameProvider implements AnalyticsEventDatabaseHelper.FilenameProvider {
    private final String filenamePrefix;
    @Override
    public final String getFilename() {
        // Plain string concatenation, so a null prefix gives "null." followed by the suffix.
        return filenamePrefix + "." + "richie-events.db";
    }

    public AnalyticsEventDatabaseFilenameProvider(String filenamePrefix) {
        this.filenamePrefix = filenamePrefix;
    }
}
