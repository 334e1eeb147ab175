/*
 * Supplies a new random UUID string on each call through one shared, stateless instance.
 */
package fi.selbenix.ads;

import java.util.UUID;

public final class RandomUuidProvider implements AdInventoryAnalytics.UuidProvider {
    public static final RandomUuidProvider INSTANCE = new RandomUuidProvider();

    @Override
    public final String getUuid() {
        return UUID.randomUUID().toString();
    }
}
