package fi.selbenix.ads.interfaces;

public interface Clock {
    /**
     * Milliseconds since the epoch.
     */
    long currentTimeMillis();
}
