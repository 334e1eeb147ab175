/*
 * Persists analytics events in the database from AnalyticsEventDatabaseHelper, tags each one with
 * a per-user token, and hands them out in batches as JSON for upload. Work is split across two
 * executors: database access and mUserToken stay on the background executor, while listener
 * bookkeeping and callbacks run on the main executor, and most public methods assert the thread
 * they are called on. The token is read from the token table at construction or, when absent,
 * obtained from the IAnalyticsUserTokenDownloader, whose callbacks save it, backfill rows stored
 * without a token and notify waiting listeners. An upload cycle calls getEvents, sends the JSON,
 * then passes the reported highest event number to deleteEvents.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.EventStore;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {
	/**
	 * Highest event number reported when there are no events.
	 */
	public static final int NO_EVENTS = -1;
	/**
	 * Key under which each event's row id is written; getEvents reads it back from the last event
	 * to get the batch's highest number.
	 */
	private static final String EVENT_NUMBER_KEY = "eventNumber";
	/**
	 * The most rows one getEvents batch holds; the lowest ids, which are the oldest rows, are read
	 * first.
	 */
	private static final int EVENT_LIMIT = 500;
	private final Executor mMainExecutor;
	private final Executor mBackgroundExecutor;
	private final AnalyticsEventDatabaseHelper mDatabaseHelper;
	/**
	 * Not final, because clearEventStore replaces it on the background executor with the recreated
	 * database.
	 */
	private SQLiteDatabase mDatabase;
	private final String mRichieAppIdentifier;
	// Variables set by constructor into background thread.
	private final String mClientIdentifier;
	private final String mClientVersionName;
	private final String mClientVersionNumber;
	private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
	// Variables accessed and mutated on UI thread.
	private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<>();
	// Variables mutated and accessed on the background thread.
	private String mUserToken;

	public AnalyticsEventStore(final Context context, final Executor mainExecutor, final Executor backgroundExecutor, final String richieAppIdentifier, final IAnalyticsUserTokenDownloader userTokenDownloader) {
		// Opening the database and reading the token both do disk I/O, so construction must happen
		// off the main thread.
		Assertions.assertNotMainThread();

		mDatabaseHelper = new AnalyticsEventDatabaseHelper(context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
		mDatabase = mDatabaseHelper.getWritableDatabase();
		mMainExecutor = mainExecutor;
		mBackgroundExecutor = backgroundExecutor;
		mRichieAppIdentifier = richieAppIdentifier;
		mUserTokenDownloader = userTokenDownloader;
		// Registers this store as the downloader's callback, so onReceivedToken and
		// onFailedTokenDownload below drive token saving and listener notification.
		mUserTokenDownloader.setTokenListener(this);

		// The package name, version name and version code are copied into every uploaded event. If
		// they cannot be read, construction fails with IllegalStateException.
		try {
			final PackageManager packageManager = context.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			mClientIdentifier = packageInfo.packageName;
			mClientVersionName = packageInfo.versionName;
			mClientVersionNumber = String.valueOf(packageInfo.versionCode);
		} catch (final Exception exception) {
			Log.error("Could not get package information!");
			throw new IllegalStateException(exception);
		}

		mUserToken = getUserTokenFromDatabase();

		// With no saved token, a download starts on the main executor; events added in the
		// meantime are stored with a null token and filled in later by saveUserToken.
		if (mUserToken == null) {
			fetchUserToken();
		}
	}

	/**
	 * Reads at most EVENT_LIMIT rows ordered by _ID ascending, so the array's last element has the
	 * highest id it holds. Rows whose JSON cannot be built are left out of the array.
	 */
	private JSONArray createEvents() {
		Cursor cursor = mDatabase.query(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, null, null, null, null, null, AnalyticsEventDatabaseHelper.Event._ID, String.valueOf(EVENT_LIMIT));

		JSONArray formattedEvents = new JSONArray();

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				JSONObject eventObject = getEventFromDatabase(cursor);

				if (eventObject != null) {
					formattedEvents.put(eventObject);
				}

				cursor.moveToNext();
			}
		}

		cursor.close();

		return formattedEvents;
	}

	private void fetchUserToken() {
		mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
	}

	/**
	 * Combines one row with client and app metadata. NAME is stored as JSON array text and
	 * PARAMETERS as JSON object text. If either fails to parse, the error is reported and null is
	 * returned, so createEvents drops the row.
	 */
	private JSONObject getEventFromDatabase(final Cursor cursor) {
		final long eventNumber = cursor.getLong(cursor.getColumnIndex(AnalyticsEventDatabaseHelper.Event._ID));
		final String eventName = cursor.getString(cursor.getColumnIndex(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME));
		final long eventDate = cursor.getLong(cursor.getColumnIndex(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE));
		final String eventParameters = cursor.getString(cursor.getColumnIndex(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS));
		final String token = cursor.getString(cursor.getColumnIndex(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN));

		// Every row read here is expected to carry a token; rows inserted before one existed get
		// one through the backfill in saveUserToken.
		Assertions.assertTrue(eventName != null);
		Assertions.assertTrue(token != null);

		JSONObject eventObject = new JSONObject();

		try {
			eventObject.put("clientVersionName", mClientVersionName);
			eventObject.put("clientVersionNumber", mClientVersionNumber);
			eventObject.put("clientIdentifier", mClientIdentifier);
			eventObject.put("clientTimeZoneOffset", AnalyticsEventStore.getTimeZoneOffset());
			eventObject.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
			eventObject.put("richieAppIdentifier", mRichieAppIdentifier);
			eventObject.put("richieUserToken", token);
			eventObject.put(EVENT_NUMBER_KEY, eventNumber);
			eventObject.put("richieSDKVersion", "202108010");
			eventObject.put("richieSDKPlatform", "android");
			eventObject.put("timestamp", eventDate);
			eventObject.put("name", new JSONArray(eventName));

			if (eventParameters != null) {
				eventObject.put("parameters", new JSONObject(eventParameters));
			}
		} catch (final JSONException exception) {
			Log.error(exception);
			RichieErrorReporting.INSTANCE.sendErrorReport(exception);
			eventObject = null;
		}

		return eventObject;
	}

	/**
	 * The default time zone's current offset from UTC in seconds, including daylight saving at
	 * this instant: UTC+2 gives 7200000 ms, reported as 7200.
	 */
	private static int getTimeZoneOffset() {
		TimeZone timeZone = TimeZone.getDefault();
		return timeZone.getOffset(new Date().getTime()) / 1000;
	}

	private String getUserTokenFromDatabase() {
		// Reads just the first row, since saveUserToken keeps at most one row in this table.
		Cursor cursor = mDatabase.query(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null, null, null, null, null, "1");

		String token = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN)) : null;

		cursor.close();

		return token;
	}

	/**
	 * The first token kept wins: while mUserToken is set, later tokens are ignored, until
	 * clearEventStore resets it to null.
	 */
	private void saveUserToken(final String token) {
		Assertions.assertNotMainThread();

		if (getUserToken() != null) {
			return;
		}

		// Replacing the stored token and backfilling events share one transaction, so either both
		// are written or neither is.
		mDatabase.beginTransaction();

		try {
			ContentValues values = new ContentValues();
			values.put(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN, token);
			// Deleting before inserting keeps at most one row in the token table.
			mDatabase.delete(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null);
			mDatabase.insert(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, values);

			ContentValues eventValues = new ContentValues();
			eventValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, token);
			// Gives the new token to every event row stored while no token was known.
			int updateCount = mDatabase.update(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, eventValues, AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN + " IS NULL", null);
			Log.debug("Updated row count: " + updateCount);
			mDatabase.setTransactionSuccessful();
		} catch (Exception exception) {
			Log.error(exception);
			RichieErrorReporting.INSTANCE.sendErrorReport(exception);
		} finally {
			mDatabase.endTransaction();
			// Runs in finally, so the in-memory token is set even when the transaction was rolled
			// back.
			setUserToken(token);
		}
	}

	private void setUserToken(final String userToken) {
		Assertions.assertNotMainThread();
		mUserToken = userToken;
	}

	@Override
	public void addEvent(final Event event) {
		// The row takes whatever token is current, possibly null. SQLiteDatabase.insert returns -1
		// on failure instead of throwing, and that case is reported along with the event's text.
		// The table's trigger may delete old rows after this insert.
		Assertions.assertNotMainThread();
		Log.debug("Event: " + event);
		ContentValues values = new ContentValues();
		values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME, event.nameJSON);
		values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS, event.parametersJSON);
		values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE, event.timestamp);
		values.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, getUserToken());
		long rowId = mDatabase.insert(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, null, values);
		if (rowId == -1) {
			Map<String, String> data = new HashMap<>();
			data.put("Event", event.toString());
			RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event", "Extra info", data);
		}
	}

	/**
	 * Adds event to background thread execution queue.
	 *
	 * @param event Event to be added.
	 */
	public void addEventInBackground(final Event event) {
		// Only queues the work; the insert itself happens later on the background executor.
		Assertions.assertMainThread();
		mBackgroundExecutor.execute(() -> addEvent(event));
	}

	public void clearEventStore() {
		clearEventStore(null);
	}

	public void closeDatabase() {
		if (mDatabase.isOpen()) {
			mDatabase.close();
		}
	}

	/**
	 * @param eventNumber events that have <= number than eventNumber are deleted
	 */
	public void deleteEvents(final long eventNumber) {
		Assertions.assertMainThread();
		mBackgroundExecutor.execute(() -> {
			// Deletion is inclusive: passing 42 removes every row with id up to and including 42.
			// VACUUM then rebuilds the file to give back the freed space.
			int deleteCount = mDatabase.delete(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, AnalyticsEventDatabaseHelper.Event._ID + "<= ?", new String[]{eventNumber + ""});

			Log.debug("Deleted row count: " + deleteCount);
			mDatabase.execSQL("VACUUM");
			Log.debug("Database cleanup done.");
		});
	}

	/**
	 * Interface to get an event store's database to perform database operations outside
	 * this class. Runnable will be run in the background thread.
	 *
	 * @param asyncDatabaseRunnable Runnable to be executed in the background thread.
	 */
	@Override
	public void execute(final EventStore.AsyncDatabaseRunnable asyncDatabaseRunnable) {
		// mDatabase is read when the runnable runs, not when execute is called, so it sees a
		// database that clearEventStore replaced in between.
		mBackgroundExecutor.execute(() -> asyncDatabaseRunnable.run(mDatabase));
	}

	public SQLiteDatabase getDatabase() {
		// Returns the instance held right now, which clearEventStore may later close and replace.
		return mDatabase;
	}

	/**
	 * Wraps a JSON object and the highest event number included in that JSON.
	 */
	public static class EventsResult {
		/**
		 * Object containing JSON data with events.
		 */
		public final JSONObject events;
		/**
		 * Highest event number contained in this events JSON.
		 */
		public final long highestEventNumber;

		public EventsResult(final JSONObject events, final long highestEventNumber) {
			this.events = events;
			this.highestEventNumber = highestEventNumber;
		}
	}

	public interface EventsResultListener {
		void onResult(final EventsResult eventsResult);
	}

	/**
	 * @param listener Listener will be notified with the result that is EventsResult containing
	 *                 JSONObject with events and the highest event number included in it.
	 */
	public void getEvents(final EventsResultListener listener) {
		Assertions.assertMainThread();
		mBackgroundExecutor.execute(() -> {
			final String userToken = getUserToken();

			// Without a token, no rows are read: the listener gets null events and NO_EVENTS, and
			// the case is reported.
			if (userToken == null) {
				postEventsResult(new EventsResult(null, NO_EVENTS), listener);
				RichieErrorReporting.INSTANCE.sendErrorReport("No token available when attempting to collect events.");
			} else {
				final JSONArray jsonEvents = createEvents();
				JSONObject eventsObject = new JSONObject();
				// Stays NO_EVENTS for an empty batch; passed to deleteEvents it removes nothing,
				// as AUTOINCREMENT ids start at 1.
				long highestEventNumber = NO_EVENTS;

				try {
					// Get the highest event number from the JSONArray if not empty
					if (jsonEvents.length() > 0) {
						// Rows were read in ascending id order, so the last event carries the
						// highest number: rows 3, 4 and 7 give 7.
						JSONObject lastEventObject = jsonEvents.getJSONObject(jsonEvents.length() - 1);
						highestEventNumber = lastEventObject.getLong(EVENT_NUMBER_KEY);
					}

					eventsObject.put("events", jsonEvents);
				} catch (JSONException exception) {
					Log.error(exception);
					RichieErrorReporting.INSTANCE.sendErrorReport(exception);
					// On a JSON failure, the listener receives null events together with
					// NO_EVENTS.
					eventsObject = null;
					highestEventNumber = NO_EVENTS;
				}

				postEventsResult(new EventsResult(eventsObject, highestEventNumber), listener);
			}
		});
	}

	/**
	 * Reads the token on the background executor, then answers on the main executor. Without a
	 * token, the listener is parked in mTokenListeners and a download starts, and it is called
	 * when onReceivedToken or onFailedTokenDownload fires. Because the set holds a listener once,
	 * adding it twice still notifies it once.
	 */
	public void getUserToken(final IAnalyticsUserTokenDownloader.TokenListener listener) {
		Assertions.assertMainThread();
		mBackgroundExecutor.execute(() -> {
			final String userToken = getUserToken();
			mMainExecutor.execute(() -> {
				if (userToken != null) {
					listener.onReceivedToken(userToken);
				} else {
					mTokenListeners.add(listener);
					mUserTokenDownloader.fetchUserToken();
				}
			});
		});
	}

	public void clearEventStore(final CompletionListener completionListener) {
		Assertions.assertMainThread();
		mBackgroundExecutor.execute(() -> {
			// The token is cleared before the file is recreated, so events added afterward are
			// stored without a token until onReceivedToken saves a new one.
			setUserToken(null);
			// mDatabase is reassigned on the background executor, so background tasks that run
			// after this one use the new database.
			mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
			if (completionListener != null) {
				mMainExecutor.execute(completionListener::onComplete);
			}
		});
	}

	private void notifyTokenListeners(final String token) {
		// Runs on the main executor, the only place mTokenListeners is used; clearing it afterward
		// means each parked listener hears one outcome per registration.
		for (IAnalyticsUserTokenDownloader.TokenListener listener : mTokenListeners) {
			if (token != null) {
				listener.onReceivedToken(token);
			} else {
				listener.onFailedTokenDownload();
			}
		}
		mTokenListeners.clear();
	}

	private void postEventsResult(final EventsResult eventsResult, final EventsResultListener listener) {
		mMainExecutor.execute(() -> {
			listener.onResult(eventsResult);
		});
	}

	@Override
	public void onFailedTokenDownload() {
		// A failure is not stored; it only fails the waiting listeners, and a later getUserToken
		// call starts a new download.
		mMainExecutor.execute(() -> notifyTokenListeners(null));
	}

	@Override
	public void onReceivedToken(final String token) {
		// Listeners are notified only after saveUserToken has returned on the background executor.
		mBackgroundExecutor.execute(() -> {
			saveUserToken(token);
			mMainExecutor.execute(() -> notifyTokenListeners(token));
		});
	}

	private String getUserToken() {
		// mUserToken is read only off the main thread, the same side where setUserToken writes it.
		Assertions.assertNotMainThread();

		return mUserToken;
	}

	public interface CompletionListener {
		void onComplete();
	}
}
