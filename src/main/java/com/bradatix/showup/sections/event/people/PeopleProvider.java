package com.bradatix.showup.sections.event.people;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides access to a database of people, groups and the mapping between them.
 */
public class PeopleProvider extends ContentProvider {

    /**
     * Tag for log messages; unused.
     */
    private static final String TAG = "PeopleProvider";
    /**
     * Called only by delete() and only for rows removed from the peoples table.
     */
    private PeopleListAct.DeletePeopleListener mDeletePeopleListener = null;
    /**
     * Holds the instance created most recently; getInstance() returns null until the system has
     * created one.
     */
    private static PeopleProvider _self = null;

    /**
     * An INTEGER PRIMARY KEY column aliases the SQLite rowid, so the id returned by insert() is
     * this column's value.
     */
    public static final String FB_ID = "_id";
    public static final String USERID = "userid";
    public static final String NAME = "name";
    public static final String PICTURE = "picture";
    public static final String MYFRIEND = "myfriend";
    public static final String APPUSER = "appuser";
    public PeopleProvider() {
        _self = this;
    }

    public static PeopleProvider getInstance()
    {
    	return _self;
    }
    public void setDeletePeopleListener(PeopleListAct.DeletePeopleListener _mDeletePeopleListener)
    {
    	mDeletePeopleListener  = _mDeletePeopleListener;

    }
    /**
     * The authority for the database provider.
     */
    public static final String AUTHORITY = "com.bradatix.showup.provider";

    /**
     * URI match code for the peoples table.
     */
    private static final int NOTES = 1;

    /**
     * The content:// style URL for the top-level peoples table
     */
    public static final Uri		CONTENT_URI	= Uri.parse("content://"+AUTHORITY+"/peoples");

    /**
     * The MIME type for a content URL that can return a list of people.
     *
     * The type string is vnd.android.cursor.dir, which indicates a directory
     * (potentially large) of MIME type items.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/peoples";

    /**
     * A UriMatcher instance
     */
    private static final UriMatcher sUriMatcher;

    /**
     * The table that holds the people
     */
    private static final String NOTES_TABLE_NAME = "peoples";

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * The peoples, group_info and group_map tables all live in this one file.
         */
        private static final String DATABASE_NAME					= "fb.db";
        /**
         * Raising this number runs onUpgrade(), which discards every row in all three tables.
         */
        private static final int	DATABASE_VERSION				= 1;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All three tables are created together, because the helper is shared by every URI
            // this provider matches.
            db.execSQL("CREATE TABLE " + NOTES_TABLE_NAME + " (_id INTEGER PRIMARY KEY,"
                    + "userid VARCHAR(255)," +
                    "name VARCHAR(255)," +
                    "picture VARCHAR(255)," +
                    "myfriend INTEGER," +
                    "appuser INTEGER " +
                    ");");
            db.execSQL(GroupProvider.SQL_CREATE);
            db.execSQL(GroupMapProvider.SQL_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No data is migrated: all three tables are dropped and then recreated empty.
            db.execSQL("DROP TABLE IF EXISTS "+ NOTES_TABLE_NAME + ";");
    		db.execSQL("DROP TABLE IF EXISTS "+ GroupProvider.TABLE_NAME + ";");
    		db.execSQL("DROP TABLE IF EXISTS "+ GroupMapProvider.TABLE_NAME + ";");
            onCreate(db);
        }
    }

    // Holds the database object
    private DatabaseHelper dbHelper;

    /**
     * For the peoples table the listener receives the text after the last '=' in the where clause.
     * For example, "_id=123" gives "123". A null where clause, or an exception thrown by the
     * listener, leads to a call with null.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // The three authorities are identical, so only the table-name path segment selects the
        // table.
        switch (sUriMatcher.match(uri)) {
            case NOTES:
                count = db.delete(NOTES_TABLE_NAME, where, whereArgs);
                if(mDeletePeopleListener != null)
                {
                	try
                	{
                		String fbid = where.substring(where.lastIndexOf("=")+1);
                		mDeletePeopleListener.onPoepleDelete(fbid);
                	}catch(Exception e)
                	{
                		mDeletePeopleListener.onPoepleDelete(null);
                	}
                }
                break;
        	case GroupProvider.NOTES: //刪除群組
        		count = db.delete(GroupProvider.TABLE_NAME, where, whereArgs);
        		break;
        	case GroupMapProvider.NOTES: //刪除映射
        		count = db.delete(GroupMapProvider.TABLE_NAME, where, whereArgs);
        		break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies registered observers that row(s) were deleted
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Only table-level URIs are registered, so a URI with an appended row id, such as the one
     * insert() returns, throws here.
     */
    @Override
    public String getType(Uri uri) {
        /**
         * Chooses the MIME type based on the incoming URI pattern
         */
        switch (sUriMatcher.match(uri)) {

            case NOTES:
                return CONTENT_TYPE;
           	case GroupProvider.NOTES:
           		return GroupProvider.CONTENT_TYPE;
           	case GroupMapProvider.NOTES:
           		return GroupMapProvider.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        ContentValues values;

        // Because the incoming ContentValues may be null, a new one must be
        // defined
        if (initialValues != null) {
            // Copied so the caller's ContentValues are never modified.
            values = new ContentValues(initialValues);
        } else
            values = new ContentValues();

        // Gets the database
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long rowId;


        switch (sUriMatcher.match(uri)) {

            case NOTES:


                rowId = db.insert(NOTES_TABLE_NAME, null, values);

                // SQLiteDatabase.insert returns -1 on failure; any id above zero counts as
                // success.
                if (rowId > 0) {
                    // The per-row URI is a child of the table URI, so cursors that query()
                    // registered on the table URI also see this change.
                    Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(noteUri, null);
                    return noteUri;
                }
                // If the insert didn't succeed, then the rowID is <= 0. Throws an
                // exception.
                break;

        	case GroupProvider.NOTES:
        		rowId = db.insert(GroupProvider.TABLE_NAME, null, values);
                if (rowId > 0) {
                    Uri noteUri = ContentUris.withAppendedId(GroupProvider.Group.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(noteUri, null);

                    return noteUri;
                }
        		break;
        	case GroupMapProvider.NOTES:
        		rowId = db.insert(GroupMapProvider.TABLE_NAME, null, values);
                if (rowId > 0) {
                    Uri noteUri = ContentUris.withAppendedId(GroupMapProvider.GroupMap.CONTENT_URI, rowId);
                    getContext().getContentResolver().notifyChange(noteUri, null);

                    return noteUri;
                }
        		break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached only when a matched insert returned a row id of zero or less.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Returning true says the provider loaded; database errors surface later, on first access.
     */
    @Override
    public boolean onCreate() {

        // Creates a new helper object. Note that the database itself isn't opened until
        // something tries to access it, and it's only created if it doesn't already exist.

        dbHelper = new DatabaseHelper(getContext());

        // Assumes that any failures will be reported by a thrown exception.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // Constructs a new query builder and sets its table name
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {

            case NOTES:
                qb.setTables(NOTES_TABLE_NAME);
                break;
            	case GroupProvider.NOTES:
            		qb.setTables(GroupProvider.TABLE_NAME);
            		break;
            	case GroupMapProvider.NOTES:
            		qb.setTables(GroupMapProvider.TABLE_NAME);
            		break;
        		default:
                    // If the URI doesn't match any of the known patterns, throw an exception.
                    throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Opened only after the URI matched, so an unknown URI throws before the database is
        // touched.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        /*
         * Get the database and run the query
         */

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // Observers are notified even when no row changed.
        switch (sUriMatcher.match(uri)) {

            case NOTES:
                count = db.update(NOTES_TABLE_NAME, values, where, whereArgs);
                break;
            case GroupProvider.NOTES: //更新群組
            	count = db.update(GroupProvider.TABLE_NAME, values, where, whereArgs);
            	break;
            case GroupMapProvider.NOTES: //更新映射
            	count = db.update(GroupMapProvider.TABLE_NAME, values, where, whereArgs);
            	break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * A block that instantiates and sets static objects
     */
    static {

        /*
         * Creates and initializes the URI matcher
         */
        // Create a new instance
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Add a pattern that routes URIs terminated with "peoples" to a NOTES operation
        sUriMatcher.addURI(AUTHORITY,NOTES_TABLE_NAME, NOTES);

        // Match codes 1, 2 and 3 must stay distinct, because all three tables share this matcher.
        sUriMatcher.addURI(GroupProvider.AUTHORITY, GroupProvider.TABLE_NAME,GroupProvider.NOTES);
        sUriMatcher.addURI(GroupMapProvider.AUTHORITY, GroupMapProvider.TABLE_NAME,GroupMapProvider.NOTES);
    }
    /**
     * Holds constants only. Its rows are read and written through PeopleProvider.
     */
    public static class GroupProvider	{
		public static final String AUTHORITY = "com.bradatix.showup.provider";
		/**
		 * URI match code for the group_info table.
		 */
		public static final int NOTES = 2;
		/**
		* The MIME type for a content URL that can return a list of groups.
		*
		* The type string is vnd.android.cursor.dir, which indicates a directory
		* (potentially large) of MIME type items.
		*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/group_info";
		public static final String TABLE_NAME   = "group_info";
		/**
		 * AUTOINCREMENT keeps deleted group ids from being reused.
		 */
		public static final String SQL_CREATE   = "CREATE TABLE " +
				TABLE_NAME + " ( " +
				Group._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				Group.GROUP_NAME + " TEXT )";
		/**
		* Columns of the group_info table
		*/
		public static final class Group implements BaseColumns {
			public static final String GROUP_NAME    = "group_name";
			/**
			* The content:// style URL for this table
			*/
			public static final Uri CONTENT_URI = Uri.parse(
			String.format("content://%s/%s",
			AUTHORITY, TABLE_NAME));
		
		}
	}
	/**
	 * Holds constants only. Its rows are read and written through PeopleProvider.
	 */
	public static class GroupMapProvider	{
		public static final String AUTHORITY = "com.bradatix.showup.provider";
		/**
		 * URI match code for the group_map table.
		 */
		public static final int NOTES = 3;
		/**
		* The MIME type for a content URL that can return a list of group mappings.
		*
		* The type string is vnd.android.cursor.dir, which indicates a directory
		* (potentially large) of MIME type items.
		*/
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/group_map";
		public static final String TABLE_NAME   = "group_map";
		/**
		 * Only the two columns are declared, with no key or constraint, so the same group/person
		 * pair can be inserted more than once.
		 */
		public static final String SQL_CREATE   = "CREATE TABLE " +
				TABLE_NAME + " (" +
				GroupMap.GROUP_ID + " INTEGER , " +
				GroupMap.PEOPELE_ID + " INTEGER )";
		/**
		* Columns of the group_map table
		*/
		public static final class GroupMap implements BaseColumns {
			public static final String GROUP_ID    = "group_id";
			public static final String PEOPELE_ID    = "people_id";
			/**
			* The content:// style URL for this table
			*/
			public static final Uri CONTENT_URI = Uri.parse(
					String.format("content://%s/%s",
					AUTHORITY, TABLE_NAME));		
		}
	}


}
