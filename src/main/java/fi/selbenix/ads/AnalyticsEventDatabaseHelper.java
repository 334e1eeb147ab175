/*
 * Defines and maintains the on-device SQLite schema for analytics: an events table, a token table,
 * a network-event table and an ad-inventory-event table, each capped in size by an insert trigger.
 * onCreate builds the full current schema, while onUpgrade adds only the tables that a file with a
 * lower stored version lacks, so both paths end in the same layout. The database file name comes
 * from a FilenameProvider, and the default one prefixes the app identifier, which deleteDatabase
 * reuses to find the file. recreateDatabase closes and deletes the open file, so the next
 * getWritableDatabase call runs onCreate on an empty database.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.File;

public class AnalyticsEventDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The default provider prefixes this with the app identifier and a dot, so identifier "x"
	 * gives "x.richie-events.db".
	 */
	public static final String BASE_DATABASE_FILENAME = "richie-events.db";

	public static class Event implements BaseColumns {
		public static final String TABLE_NAME = "EVENTS";

		public static final String COLUMN_NAME = "NAME";
		public static final String COLUMN_PARAMETERS = "PARAMETERS";
		public static final String COLUMN_DATE = "DATE";
		/**
		 * Declared without NOT NULL, unlike NAME and DATE, so an event row can be stored while no
		 * token is known.
		 */
		public static final String COLUMN_TOKEN = "TOKEN";
	}

	public static class Token implements BaseColumns {
		public static final String TABLE_NAME = "TOKENSTORE";

		public static final String COLUMN_TOKEN = "TOKEN";
	}

	public static class NetworkEvent implements BaseColumns {
		public static final String TABLE_NAME = "NETWORKEVENT";

		public static final String COLUMN_NAME = "NAME";
		public static final String COLUMN_DATE = "DATE";
		public static final String COLUMN_PARAMETERS = "PARAMETERS";
	}

	public static class AdInventoryEvent implements BaseColumns {
		public static final String TABLE_NAME = "ADINVENTORYEVENT";

		public static final String COLUMN_EVENT_TYPE = "EVENTTYPE";
		public static final String COLUMN_DATE = "DATE";
		public static final String COLUMN_PARAMETERS = "PARAMETERS";
	}

	/**
	 * Supplies the file name passed to SQLiteOpenHelper, and the constructor reads it only once.
	 */
	public interface FilenameProvider {
		public String getFilename();
	}

	/**
	 * Each step adds tables, as onUpgrade shows: version 2 adds NETWORKEVENT and version 3 adds
	 * ADINVENTORYEVENT. Opening an existing file with a lower version than CURRENT makes
	 * SQLiteOpenHelper call onUpgrade.
	 */
	public interface Versions {
		int LAUNCH = 1;
		int NETWORK_EVENTS = 2;
		int AD_INVENTORY = 3;

		int CURRENT = AD_INVENTORY;
	}

	public static FilenameProvider getDefaultFilenameProvider(final String appIdentifier) {
		return new FilenameProvider() {
			@Override
			public String getFilename() {
				return appIdentifier + "." + BASE_DATABASE_FILENAME;
			}
		};
	}

	private static void createBaseTables(final SQLiteDatabase db) {
		String eventsTableCommand = "CREATE TABLE " + Event.TABLE_NAME + " ("
				+ Event._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Event.COLUMN_NAME + " TEXT NOT NULL,"
				+ Event.COLUMN_DATE + " TIMESTAMP NOT NULL,"
				+ Event.COLUMN_PARAMETERS + " TEXT,"
				+ Event.COLUMN_TOKEN + " TEXT"
				+ ")";
		db.execSQL(eventsTableCommand);

		String tokenTableCommand = "CREATE TABLE " + Token.TABLE_NAME + " ("
				+ Token.COLUMN_TOKEN + " TEXT PRIMARY KEY NOT NULL"
				+ ")";
		db.execSQL(tokenTableCommand);
		createEventLimitTrigger(db, "events_limit", Event.TABLE_NAME, Event._ID);
	}

	private static void createNetworkEventsTable(final SQLiteDatabase db) {
		String networkEventsTableCommand = "CREATE TABLE " + NetworkEvent.TABLE_NAME + " ("
				+ NetworkEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ NetworkEvent.COLUMN_NAME + " TEXT NOT NULL,"
				+ NetworkEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
				+ NetworkEvent.COLUMN_PARAMETERS + " TEXT"
				+ ")";
		db.execSQL(networkEventsTableCommand);
		createEventLimitTrigger(db, "network_events_limit", NetworkEvent.TABLE_NAME, NetworkEvent._ID);
	}

	private static void createAdInventoryEventsTable(final SQLiteDatabase db) {
		String adInventoryTableCommand = "CREATE TABLE " + AdInventoryEvent.TABLE_NAME + " ("
				+ AdInventoryEvent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ AdInventoryEvent.COLUMN_EVENT_TYPE + " TEXT NOT NULL,"
				+ AdInventoryEvent.COLUMN_DATE + " TIMESTAMP NOT NULL,"
				+ AdInventoryEvent.COLUMN_PARAMETERS + " TEXT NOT NULL"
				+ ")";
		db.execSQL(adInventoryTableCommand);
		createEventLimitTrigger(db, "ad_inventory_events_limit", AdInventoryEvent.TABLE_NAME, AdInventoryEvent._ID);
	}

	/**
	 * After every insert, deletes each row whose id is at least 10000 below the largest id, so
	 * only the newest 10000 ids survive. For example, once the max id reaches 10500, rows with id
	 * <= 500 are removed, leaving ids 501 to 10500. AUTOINCREMENT ids are not reused, so the
	 * window keeps moving forward even after rows are deleted elsewhere.
	 */
	private static void createEventLimitTrigger(final SQLiteDatabase db, final String triggerName, final String tableName, final String idColumn) {
		String trigger = "create trigger " + triggerName +  " after insert on " + tableName
				+ " begin delete from " + tableName + " where " + idColumn + " <= (select max("
				+ idColumn + ") from " + tableName + ") - 10000; end;";
		db.execSQL(trigger);
	}

	public AnalyticsEventDatabaseHelper(final Context context, final FilenameProvider filenameProvider) {
		// A null factory gives default cursors, and passing CURRENT decides whether onCreate,
		// onUpgrade or onDowngrade runs on open.
		super(context, filenameProvider.getFilename(), null, Versions.CURRENT);
	}

	/**
	 * Only finds a file named by the default provider for this identifier, and returns the boolean
	 * from Context.deleteDatabase, which is false when nothing was deleted.
	 */
	public static boolean deleteDatabase(final Context context, final String appIdentifier) {
		return context.deleteDatabase(getDefaultFilenameProvider(appIdentifier).getFilename());
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// A fresh file gets every table at once, in the same state that the full upgrade chain
		// from version 1 produces.
		createBaseTables(db);
		createNetworkEventsTable(db);
		createAdInventoryEventsTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
		Log.debug("upgrading event database from: " + oldVersion + " to " + newVersion);

		// Adds tables step by step from the stored version: a version 1 file gets both
		// NETWORKEVENT and ADINVENTORYEVENT, and a version 2 file gets only ADINVENTORYEVENT.
		// Existing EVENTS and TOKENSTORE rows are kept.
		if (oldVersion < Versions.AD_INVENTORY) {
			if (oldVersion < Versions.NETWORK_EVENTS) {
				createNetworkEventsTable(sqLiteDatabase);
			}
			if (oldVersion < Versions.AD_INVENTORY) {
				createAdInventoryEventsTable(sqLiteDatabase);
			}
		}
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db, final int oldVersion, int newVersion) {
		// A file with a version above CURRENT cannot be opened, and this exception surfaces from
		// getWritableDatabase.
		throw new IllegalStateException("Downgrades are not supported. Use AdManager.reset() if you need to downgrade.");
	}

	public SQLiteDatabase recreateDatabase(final SQLiteDatabase database) {
		// The file is closed before it is deleted, and SQLiteDatabase.deleteDatabase also removes
		// the journal and WAL side files.
		database.close();
		SQLiteDatabase.deleteDatabase(new File(database.getPath()));
		// With the file gone, the helper opens a new file and runs onCreate, so the returned
		// instance has empty tables. Callers must swap their reference away from the old, closed
		// instance.
		final SQLiteDatabase newDatabase = getWritableDatabase();
		Assertions.assertTrue(database != newDatabase);
		return newDatabase;
	}
}
