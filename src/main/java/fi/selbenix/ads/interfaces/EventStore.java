package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.Event;

/**
 * The analytics event store as seen by its plugins.
 */
public interface EventStore {
    /**
     * Runs on the store's background thread with the store's current database.
     */
    interface AsyncDatabaseRunnable {
        void run(SQLiteDatabase database);
    }

    void addEvent(Event event);

    void execute(AsyncDatabaseRunnable asyncDatabaseRunnable);
}
