package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

/**
 * A source of analytics events with its own table in the event database. The uploader attaches
 * each plugin to the store once the store exists, and before every upload asks it to move its rows
 * into the store as events.
 */
public interface EventStorePlugin {
    /**
     * Called on the store's background thread once the store is open.
     */
    void onEventStoreAvailable(EventStore eventStore);

    /**
     * Called on the store's background thread before a batch is collected.
     */
    void collectEvents(SQLiteDatabase database, EventStore eventStore);
}
