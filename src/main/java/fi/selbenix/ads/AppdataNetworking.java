/*
 * Download queue for the appdata server whose factory methods attach a network-metrics listener to
 * every download they create. When a tracked download finishes, the plugin writes one row per
 * request into the network event table through the event store. The row holds host, path, method,
 * status, duration and byte counts as JSON. When the event store later collects events, these rows
 * become ["network", name] events and are deleted. Rows are written only after
 * onEventStoreAvailable has handed the plugin a store.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.NetworkMetrics;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.okhttp3.Request;

import java.io.File;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The download queue for the appdata server. Its downloads report what they did (URL, method,
 * status, time, bytes) to the network event plugin, which keeps them in the NETWORKEVENT table
 * for the analytics upload.
 */
public class AppdataNetworking extends URLDownloadQueue implements IAppdataNetworking {

    /**
     * One plugin per queue: it is both the metrics sink of every download made here and the
     * EventStorePlugin handed out by getEventStorePlugin.
     */
    private final NetworkEventPlugin mEventStorePlugin = new NetworkEventPlugin();

    public AppdataNetworking(Application application) {
        super("fi.selbenix.ads.AppdataNetworking", application);
    }

    @Override
    public URLDownload downloadToFile(@NonNull URL url, @NonNull File destinationFile) {
        return mEventStorePlugin.track(new URLDownload(url, destinationFile));
    }

    @Override
    public URLDownload downloadToMemory(@NonNull URL url) {
        return mEventStorePlugin.track(new URLDownload(url));
    }

    @Override
    public UrlDownloadFactory getUrlDownloadFactory() {
        // Returning the queue itself means downloads that other classes create through the factory
        // go through downloadToFile or downloadToMemory and so are tracked.
        return this;
    }

    @Override
    public EventStorePlugin getEventStorePlugin() {
        return mEventStorePlugin;
    }

    static class NetworkEventPlugin implements EventStorePlugin, NetworkMetrics {
        private static final String TABLE = AnalyticsEventDatabaseHelper.NetworkEvent.TABLE_NAME;
        /**
         * Volatile because onEventStoreAvailable sets it and onFinished may read it on a different
         * thread.
         */
        private volatile EventStore mEventStore;

        URLDownload track(URLDownload download) {
            download.setNetworkMetrics(this);
            return download;
        }

        /**
         * Adds nothing to outgoing requests; the plugin only records finished ones.
         */
        @Override
        public void configureRequest(Request.Builder builder) {
        }

        @Override
        public void onFinished(URL url, String method, int status, Map<String, String> requestHeaders,
                               Map<String, String> responseHeaders, long durationMs, long bytesSent, long bytesReceived) {
            EventStore store = mEventStore;
            // Requests that finish before any store is available are dropped, not buffered.
            if (store == null) {
                return;
            }
            final ContentValues values = new ContentValues();
            try {
                values.put(AnalyticsEventDatabaseHelper.NetworkEvent.COLUMN_PARAMETERS, new JSONObject()
                        .put("host", url.getHost()).put("path", url.getPath()).put("method", method)
                        .put("status", status).put("duration", durationMs)
                        .put("bytesSent", bytesSent).put("bytesReceived", bytesReceived).toString());
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
            values.put(AnalyticsEventDatabaseHelper.NetworkEvent.COLUMN_NAME, "request");
            // Stored in whole seconds, e.g. 12,345,678 ms becomes 12,345.
            values.put(AnalyticsEventDatabaseHelper.NetworkEvent.COLUMN_DATE, System.currentTimeMillis() / 1000);
            // The insert goes through the store's execute, so the store decides which database and
            // thread run it.
            store.execute(database -> database.insert(TABLE, null, values));
        }

        @Override
        public void onEventStoreAvailable(EventStore eventStore) {
            mEventStore = eventStore;
        }

        @Override
        public void collectEvents(SQLiteDatabase database, EventStore eventStore) {
            // Each stored row comes out as an event named ["network", "request"].
            moveEvents(database, eventStore, TABLE, AnalyticsEventDatabaseHelper.NetworkEvent.COLUMN_NAME, "network");
        }

        /**
         * Hands the rows of a plugin's table to the event store as events named [group, name], then
         * deletes the rows handed on. The table has _ID, the name column, PARAMETERS and DATE.
         */
        static void moveEvents(SQLiteDatabase database, EventStore eventStore, String table, String nameColumn, String group) {
            // -1 means no row was read, so an empty table deletes nothing.
            long highest = -1;
            // Rows are read in ascending _ID order, so the last one read holds the highest id.
            Cursor cursor = database.query(table, null, null, null, null, null, BaseColumns._ID);
            try {
                while (cursor.moveToNext()) {
                    highest = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(nameColumn));
                    String parameters = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.NetworkEvent.COLUMN_PARAMETERS));
                    long date = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.NetworkEvent.COLUMN_DATE));
                    eventStore.addEvent(new Event(new JSONArray().put(group).put(name).toString(), parameters, date));
                }
            } finally {
                cursor.close();
            }
            if (highest >= 0) {
                // Deletes up to the highest id read. E.g. after reading ids 3, 4 and 7, rows with
                // _ID <= 7 go, while a row inserted after the query with a larger id stays for the
                // next collection.
                database.delete(table, BaseColumns._ID + " <= ?", new String[]{String.valueOf(highest)});
            }
        }
    }
}
