/*
 * String key-value store with get, set and clear; SlotAdSelector exposes it to scripts as
 * globalParameters.
 */
package fi.selbenix.ads.interfaces;

public interface ReadWriteKeyValueStore {
    String get(String key);

    void set(String key, String value);

    void clear();
}
