/*
 * Logs ad inventory events only between startSession and endSession, and only after
 * onEventStoreAvailable. Each event becomes one row holding its type, a JSON parameter object with
 * the session id and one key and value, and a date in seconds, inserted as a task through
 * EventStore.execute. At upload time collectEvents hands the table, its type column and the
 * category "adinventory" to NetworkEventPlugin.moveEvents. The session id and the store are
 * volatile, so they can be set on one thread and read on another.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad inventory events (display opportunities, ad appearances and disappearances) within a session
 * that runs from app foreground to background. They are kept in the ADINVENTORYEVENT table and
 * turned into analytics events ["adinventory", type] before each upload.
 */
public class AdInventoryAnalytics implements EventStorePlugin {

    public interface SessionIdGenerator {
        String generateSessionId();
    }

    public interface UuidProvider {
        String getUuid();
    }

    private static final String TABLE = AnalyticsEventDatabaseHelper.AdInventoryEvent.TABLE_NAME;

    private final SessionIdGenerator mSessionIdGenerator;
    private final Clock mClock;
    /**
     * Null outside a session; each startSession draws a fresh id from the generator.
     */
    private volatile String mSessionId;
    private volatile EventStore mEventStore;

    public AdInventoryAnalytics(SessionIdGenerator sessionIdGenerator, Clock clock) {
        mSessionIdGenerator = sessionIdGenerator;
        mClock = clock;
    }

    public void startSession() {
        mSessionId = mSessionIdGenerator.generateSessionId();
    }

    public void endSession() {
        mSessionId = null;
    }

    public void logAdDisplayOpportunityEvent(String slot) {
        log("display_opportunity", "slot", slot);
    }

    public void logAdAppearanceEvent(String adIdentifier) {
        log("appear", "adIdentifier", adIdentifier);
    }

    public void logAdDisappearanceEvent(String adIdentifier) {
        log("disappear", "adIdentifier", adIdentifier);
    }

    /**
     * Events outside a session, or before the store is open, are dropped.
     */
    private void log(final String type, String key, String value) {
        // Both fields are read once into locals, so the check and the insert use the same values
        // even if endSession runs meanwhile.
        EventStore store = mEventStore;
        String sessionId = mSessionId;
        if (store == null || sessionId == null) {
            Log.debug("No ad inventory session, dropping " + type);
            return;
        }
        final ContentValues values = new ContentValues();
        try {
            // For example, a display opportunity in slot top in session s1 stores
            // {"session":"s1","slot":"top"}.
            values.put(AnalyticsEventDatabaseHelper.AdInventoryEvent.COLUMN_PARAMETERS,
                    new JSONObject().put("session", sessionId).put(key, value).toString());
        } catch (JSONException e) {
            Log.error(e);
            return;
        }
        values.put(AnalyticsEventDatabaseHelper.AdInventoryEvent.COLUMN_EVENT_TYPE, type);
        // Milliseconds are divided down to whole seconds, for example 12345678 gives 12345.
        values.put(AnalyticsEventDatabaseHelper.AdInventoryEvent.COLUMN_DATE, mClock.currentTimeMillis() / 1000);
        // The insert is handed to the store as a task instead of being run here.
        store.execute(database -> database.insert(TABLE, null, values));
    }

    @Override
    public void onEventStoreAvailable(EventStore eventStore) {
        mEventStore = eventStore;
    }

    @Override
    public void collectEvents(SQLiteDatabase database, EventStore eventStore) {
        AppdataNetworking.NetworkEventPlugin.moveEvents(database, eventStore, TABLE,
                AnalyticsEventDatabaseHelper.AdInventoryEvent.COLUMN_EVENT_TYPE, "adinventory");
    }
}
