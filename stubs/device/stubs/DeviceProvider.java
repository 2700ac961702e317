/*
 * STAND-IN for the device's contacts and call-log providers, which Robolectric does not have.
 *
 * One SQLite database answers the URIs that the app queries and inserts into: the
 * ContactsContract contacts and phones, the old Contacts.People, and CallLog.Calls. Each query
 * runs the caller's own projection, selection, arguments and sort order on its table or view.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Backs the contacts, phones, people and call-log URIs with one in-memory SQLite database, in
 * which contacts and people are views over the phones table. A URI that matches none of them gives
 * null from query and insert and 0 from update and delete.
 */
public class DeviceProvider extends ContentProvider {
	public static final String[] AUTHORITIES = { "com.android.contacts", "call_log", "contacts" };

	private static final String[] TABLES = { "contacts", "phones", "people", "calls" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("com.android.contacts", "contacts", 0);
		MATCHER.addURI("com.android.contacts", "data/phones", 1);
		MATCHER.addURI("contacts", "people", 2);
		MATCHER.addURI("call_log", "calls", 3);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT, data1 TEXT, starred INTEGER DEFAULT 0)");
		db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, MAX(starred) AS starred, 1 AS has_phone_number FROM phones GROUP BY contact_id");
		db.execSQL("CREATE VIEW people AS SELECT _id, display_name AS name, data1 AS number, starred FROM phones");
		db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, type INTEGER, date INTEGER, duration INTEGER, numberlabel TEXT)");
		return true;
	}

	private String table(Uri uri) {
		int match = MATCHER.match(uri);
		return match == UriMatcher.NO_MATCH ? null : TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		if (table == null) return null;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table);
		return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table == null) return null;
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return table(uri) == null ? 0 : db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return table(uri) == null ? 0 : db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// This stub always returns null, whereas the device's providers report a MIME type for
		// each of these URIs.
		return null;
	}
}
