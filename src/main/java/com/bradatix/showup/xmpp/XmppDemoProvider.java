/*
 * Serves five SQLite tables in one database through a single content authority, so callers can
 * read and write event info, chat messages, pending updates, notifications and XMPP log lines by
 * URI. The static UriMatcher turns each incoming URI into a code. Every CRUD method switches on
 * that code to pick the table, then calls notifyChange on that table's CONTENT_URI so observers
 * can requery. The nested provider classes hold each table's name, CREATE statement and column
 * constants. The open helper runs those statements when the database is first created and alters
 * or rebuilds the tables on upgrade.
 */
package com.bradatix.showup.xmpp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bradatix.showup.xmpp.XmppDemoProvider.ChatMessageProvider.ChatMessage;
import com.bradatix.showup.xmpp.XmppDemoProvider.EventInfoProvider.EventInfo;
import com.bradatix.showup.xmpp.XmppDemoProvider.NotificationProvider.Notification;
import com.bradatix.showup.xmpp.XmppDemoProvider.UpdateWaitingProvider.UpdateWaiting;
import com.bradatix.showup.xmpp.XmppDemoProvider.XmppLogProvider.XmppLog;
import com.zensis.Logger;

import roboguice.content.RoboContentProvider;

public class XmppDemoProvider extends RoboContentProvider {
	/**
	 * Set in onCreate and used by every CRUD method to reach the shared database.
	 */
	private SQLiteOpenHelper mOpenHelper;
	private Logger logger = Logger.getLogger(XmppDemoProvider.class);
    /**
     * Maps URIs under EventInfoProvider.AUTHORITY to the codes below. An unmatched URI gives
     * UriMatcher.NO_MATCH (-1), which matches no case in any switch here: getType, insert and
     * query then return null, and delete and update return -1.
     */
    public static final UriMatcher _URIMatcher;
	private static final String DBNAME = "mydb";

    /**
     * Each switch in the CRUD methods keys on these codes, so a new table needs a new code, an
     * addURI call and a case in each method that should support it.
     */
    private static final int EVENT_INFOS=1;
    private static final int EVENT_CHATS=2;
    private static final int EVENT_CHATS_ALL=3;
    private static final int UPDATE_WAITING=4;
    private static final int NOTIFICATION=5;
    private static final int XMPP_LOG=6;
    
	static {   
        _URIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        String table = String.format("%s", EventInfoProvider.TABLE_NAME);
        String all = String.format("%s", ChatMessageProvider.TABLE_NAME);
        // The wildcard matches one extra path segment, so event_chat/abc gives EVENT_CHATS while
        // the bare event_chat gives EVENT_CHATS_ALL. Query and update read that segment back with
        // getLastPathSegment.
        String itemAll = String.format("%s/*", ChatMessageProvider.TABLE_NAME);

        _URIMatcher.addURI(EventInfoProvider.AUTHORITY,  table, EVENT_INFOS);
        _URIMatcher.addURI(EventInfoProvider.AUTHORITY,  itemAll, EVENT_CHATS);
        _URIMatcher.addURI(EventInfoProvider.AUTHORITY,  all, EVENT_CHATS_ALL);
        
        String tableUpdateWaiting = String.format("%s", UpdateWaitingProvider.TABLE_NAME);
        String tableNotification = String.format("%s", NotificationProvider.TABLE_NAME);
        String tableXmpp = String.format("%s", XmppLogProvider.TABLE_NAME);
        
        _URIMatcher.addURI(EventInfoProvider.AUTHORITY,  tableUpdateWaiting, UPDATE_WAITING);
        _URIMatcher.addURI(EventInfoProvider.AUTHORITY,  tableNotification, NOTIFICATION);
        _URIMatcher.addURI(EventInfoProvider.AUTHORITY,  tableXmpp, XMPP_LOG);
    }
	
	@Override
	public boolean onCreate() {
		// The version 9 passed here is compared with the stored version. A new database runs
		// onCreate and an older one runs onUpgrade. Nothing is opened at this point: the helper
		// opens the database on the first getWritableDatabase or getReadableDatabase call.
		mOpenHelper = new SQLiteOpenHelper(getContext(), DBNAME, null, 9) {
			
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Creates all five tables from the nested SQL_CREATE strings. The event_info
				// statement already includes updated_at, so a new database needs no upgrade step.
				db.execSQL(EventInfoProvider.SQL_CREATE);
				db.execSQL(ChatMessageProvider.SQL_CREATE);
				db.execSQL(UpdateWaitingProvider.SQL_CREATE);
				db.execSQL(NotificationProvider.SQL_CREATE);
				db.execSQL(XmppLogProvider.SQL_CREATE);
			}
		
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion,
					int newVersion) {
			    // When the target version is 9, this adds updated_at to event_info and copies each
			    // row's created_at into it, so existing rows are kept and start with their
			    // creation value.
			    if(newVersion == 9)
			    {
			        db.execSQL("ALTER TABLE " + EventInfoProvider.TABLE_NAME + " ADD COLUMN " + EventInfo.UPDATED_AT + " TEXT;");
			        db.execSQL("UPDATE " + EventInfoProvider.TABLE_NAME + " SET " + EventInfo.UPDATED_AT + " = " + EventInfo.CREATED_AT + ";");
			    }
			    else
			    {
    				// Any other target version drops every table and rebuilds it through onCreate,
    				// which discards all stored rows.
    				db.execSQL(String.format("DROP TABLE IF EXISTS %s", EventInfoProvider.TABLE_NAME));
    				db.execSQL(String.format("DROP TABLE IF EXISTS %s", ChatMessageProvider.TABLE_NAME));
    				db.execSQL(String.format("DROP TABLE IF EXISTS %s", UpdateWaitingProvider.TABLE_NAME));
    				db.execSQL(String.format("DROP TABLE IF EXISTS %s", NotificationProvider.TABLE_NAME));
    				db.execSQL(String.format("DROP TABLE IF EXISTS %s", XmppLogProvider.TABLE_NAME));
    				this.onCreate(db);
			    }
			}
		};
    	// The helper was just constructed, so this reports true. Problems opening the database
    	// only show up later, in the CRUD calls.
    	return mOpenHelper != null;
	}
	
	@Override
	public String getType(Uri uri) {
	    // Every matched code returns a vnd.android.cursor.dir type, including EVENT_CHATS, whose
	    // URI names one event's chats.
	    int match = _URIMatcher.match(uri);
        switch (match){
        case EVENT_INFOS:
            return "vnd.android.cursor.dir/event_info";
        case EVENT_CHATS:
            return "vnd.android.cursor.dir/event_chat";
        case EVENT_CHATS_ALL:
            return "vnd.android.cursor.dir/event_chat_all";
        case UPDATE_WAITING:
            return "vnd.android.cursor.dir/update_waiting";
        case NOTIFICATION:
            return "vnd.android.cursor.dir/notification";
        case XMPP_LOG:
            return "vnd.android.cursor.dir/xmppLog";
        default:
           return null;
        }
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// deleted stays -1 for any URI without a case here, including event_chat/<segment>, so
		// callers can tell an unmatched URI from a real count of 0.
		int deleted = -1;
		
		int match = _URIMatcher.match(uri);
		
		switch(match){
		case EVENT_INFOS:
			// As with SQLiteDatabase.delete, a null selection removes every row in the table, and
			// the number of rows removed is returned.
			deleted = db.delete(EventInfoProvider.TABLE_NAME,
			        selection,
			        selectionArgs);
			// Observers of the table URI are told after the delete, even when no row was removed.
			this.getContext().getContentResolver().notifyChange(EventInfo.CONTENT_URI, null);
			break;
		case EVENT_CHATS_ALL:
		    deleted = db.delete(ChatMessageProvider.TABLE_NAME, selection, selectionArgs);
		    this.getContext().getContentResolver().notifyChange(ChatMessage.CONTENT_URI, null);
			break;
		case UPDATE_WAITING:
		    deleted = db.delete(UpdateWaitingProvider.TABLE_NAME, selection, selectionArgs);
            this.getContext().getContentResolver().notifyChange(UpdateWaiting.CONTENT_URI, null);
			break;
		case NOTIFICATION:
            deleted = db.delete(NotificationProvider.TABLE_NAME, selection, selectionArgs);
            this.getContext().getContentResolver().notifyChange(Notification.CONTENT_URI, null);
            break;
		case XMPP_LOG:
            deleted = db.delete(XmppLogProvider.TABLE_NAME, selection, selectionArgs);
            this.getContext().getContentResolver().notifyChange(XmppLog.CONTENT_URI, null);
            break;
		}
		return deleted;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// values.toString() throws NullPointerException when values is null, before any database
		// work is done.
		logger.v(uri.toString());
		logger.v(values.toString());
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// record stays -1 when the URI has no case here, such as the bare event_chat path
		// (EVENT_CHATS_ALL). The method then returns null and notifies no one.
		long record = -1;
		Uri result = null;
		int match = _URIMatcher.match(uri);

		switch (match){
		case EVENT_INFOS:
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
			record = db.insert(EventInfoProvider.TABLE_NAME,
			        "",
			        values);
			break;
		case EVENT_CHATS:
			// Chat rows are inserted only through event_chat/<segment>, and the segment is not
			// stored. A row whose message_id already exists breaks the UNIQUE constraint, so
			// insert returns -1.
			record = db.insert(ChatMessageProvider.TABLE_NAME,
			        "",
			        values);
			break;
		case UPDATE_WAITING:
		    record = db.insert(UpdateWaitingProvider.TABLE_NAME, "", values);
			break;
		case NOTIFICATION:
		    record = db.insert(NotificationProvider.TABLE_NAME, "", values);
			break;
		case XMPP_LOG:
		    record = db.insert(XmppLogProvider.TABLE_NAME, "", values);
		    break;
		}
		
		// Only a positive row id builds a result URI and sends a notification. For row id 7 in
		// event_info, the result is the event_info CONTENT_URI with /7 appended.
		if (record > 0){
		
		    switch (match) {
		    case EVENT_INFOS:
		        result  = ContentUris
                        .appendId(EventInfo.CONTENT_URI.buildUpon(), record)
                        .build();
	            this.getContext().getContentResolver().notifyChange(EventInfo.CONTENT_URI, null);
		        break;
		    case EVENT_CHATS:
		        // The chat result is built under the table URI, not under the event_chat/<segment>
		        // URI the caller passed in.
		        result  = ContentUris
		                .appendId(ChatMessage.CONTENT_URI.buildUpon(), record)
		                .build();
		        this.getContext().getContentResolver().notifyChange(ChatMessage.CONTENT_URI, null);
		        break;
		    case UPDATE_WAITING:
		        result  = ContentUris
                .appendId(UpdateWaiting.CONTENT_URI.buildUpon(), record)
                .build();
		        this.getContext().getContentResolver().notifyChange(UpdateWaiting.CONTENT_URI, null);
		        break;
		    case NOTIFICATION:
                result  = ContentUris
                .appendId(Notification.CONTENT_URI.buildUpon(), record)
                .build();
	             this.getContext().getContentResolver().notifyChange(Notification.CONTENT_URI, null);
                break;
		    case XMPP_LOG:
		        result  = ContentUris
                .appendId(XmppLog.CONTENT_URI.buildUpon(), record)
                .build();
	             this.getContext().getContentResolver().notifyChange(XmppLog.CONTENT_URI, null);
                break;
		    }
		}

		return result;

	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	        String[] selectionArgs, String sortOrder) {
		
		// cursor stays null for unmatched URIs.
		Cursor cursor = null;
		int match = _URIMatcher.match(uri);
		switch (match){
		case EVENT_INFOS:
			// getReadableDatabase is called for each query, but after the first call the helper
			// hands back its already open database.
			cursor = mOpenHelper.getReadableDatabase()
			.query(EventInfoProvider.TABLE_NAME, 
					projection, 
					selection, 
					selectionArgs, 
					null, 
					null, 
					sortOrder);
			break;
		case EVENT_CHATS:
			// For event_chat/<segment>, the caller's selection and selectionArgs are ignored and
			// the segment is bound as event_id. For example, event_chat/abc returns the chats of
			// event abc, ordered by sortOrder.
			final String where = String.format("%s = ?", ChatMessage.EVENT_ID);
			String segment = uri.getLastPathSegment();
			cursor = mOpenHelper.getReadableDatabase()
			.query(ChatMessageProvider.TABLE_NAME, 
					projection, 
					where, 
					new String[]{ segment }, 
					null, 
					null, 
					sortOrder);

			break;
		case EVENT_CHATS_ALL:
			cursor = mOpenHelper.getReadableDatabase()
			.query(ChatMessageProvider.TABLE_NAME, 
					projection, 
					selection, 
					selectionArgs, 
					null, 
					null, 
					sortOrder);
			break;
		case UPDATE_WAITING:
		    cursor = mOpenHelper.getReadableDatabase()
            .query(UpdateWaitingProvider.TABLE_NAME, 
                    projection, 
                    selection, 
                    selectionArgs, 
                    null, 
                    null, 
                    sortOrder);
			break;
		case NOTIFICATION:
            cursor = mOpenHelper.getReadableDatabase()
            .query(NotificationProvider.TABLE_NAME, 
                    projection, 
                    selection, 
                    selectionArgs, 
                    null, 
                    null, 
                    sortOrder);
			break;
        case XMPP_LOG:
            cursor = mOpenHelper.getReadableDatabase()
            .query(XmppLogProvider.TABLE_NAME, 
                    projection, 
                    selection, 
                    selectionArgs, 
                    null, 
                    null, 
                    sortOrder);
            break;
		}
		
		return cursor;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,
	        String[] selectionArgs) {
		// values.toString() here also throws when values is null.
		logger.v("query uri:"+uri.toString());
		logger.v(values.toString());
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int update = -1;
		
		int match = _URIMatcher.match(uri);
		logger.v("query  match:"+match);
		
		switch (match){
		case EVENT_INFOS:
		    // If the caller sets no updated_at, insertUpdatedAt is called with the same selection
		    // and arguments before the row update runs.
		    if (!values.containsKey(EventInfo.UPDATED_AT)) {
		        insertUpdatedAt(db, selection, selectionArgs);
		    }
			update = db.update(EventInfoProvider.TABLE_NAME,
			        values,
			        selection,
			        selectionArgs);
			this.getContext().getContentResolver().notifyChange(EventInfo.CONTENT_URI, null);
			break;
		case EVENT_CHATS:
			// Here the segment is the chat row's _id, while query uses the same URI shape to
			// filter by event_id. So event_chat/12 updates the row whose _id is 12, and
			// notifications still go to the table URI.
			final String where = String.format("%s = ?", ChatMessage._ID);
			final String id = uri.getLastPathSegment();
			
			update = db.update(ChatMessageProvider.TABLE_NAME, 
					values, 
					where, 
					new String[] { id });
			
			this.getContext().getContentResolver().notifyChange(ChatMessage.CONTENT_URI, null);
			break;
		case EVENT_CHATS_ALL:
			// A null selection updates every chat row.
			update = db.update(ChatMessageProvider.TABLE_NAME, 
					values, 
					selection,
					selectionArgs);
			
			this.getContext().getContentResolver().notifyChange(ChatMessage.CONTENT_URI, null);
			break;
		case UPDATE_WAITING:
            update = db.update(UpdateWaitingProvider.TABLE_NAME, 
                    values, 
                    selection,
                    selectionArgs);
            
            this.getContext().getContentResolver().notifyChange(UpdateWaiting.CONTENT_URI, null);
            break;
		case NOTIFICATION:
            update = db.update(NotificationProvider.TABLE_NAME, 
                    values, 
                    selection,
                    selectionArgs);
            
            this.getContext().getContentResolver().notifyChange(Notification.CONTENT_URI, null);
            break;
        case XMPP_LOG:
            update = db.update(XmppLogProvider.TABLE_NAME, 
                    values, 
                    selection,
                    selectionArgs);
            
            this.getContext().getContentResolver().notifyChange(XmppLog.CONTENT_URI, null);
            break;
		}
		
		
		// -1 means the URI matched no case. Otherwise this is the number of rows changed, which
		// can be 0.
		return update;
	}

    private void insertUpdatedAt(SQLiteDatabase db, String selection, String[] selectionArgs) {
    }
		
	public static class EventInfoProvider{
		
		public static final String AUTHORITY = "com.bradatix.showuptest.provider";
		public static final String TABLE_NAME = "event_info";
		/**
		 * Column order here sets the order of a SELECT * result. updated_at comes last, which is
		 * also where the version 9 ALTER TABLE appends it, so new and upgraded databases have the
		 * same layout.
		 */
		public static final String SQL_CREATE = "CREATE TABLE " + TABLE_NAME + " ( "
				+ EventInfo._ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ EventInfo.EVENT_ID + " TEXT, "
				+ EventInfo.ALL_DAY + " INTEGER, "
				+ EventInfo.TIMESLOT + " TEXT, "
				+ EventInfo.SORTING + " INTEGER, "
				+ EventInfo.VENUE + " TEXT, "
				+ EventInfo.UNREAD_COUNT + " INTEGER, "
				+ EventInfo.CREATED_AT + " TEXT, "
				+ EventInfo.TITLE + " TEXT, "
				+ EventInfo.CHAT_TIME + " TEXT, "
				+ EventInfo.UNREAD_TIME + " TEXT ,"
				+ EventInfo.THUMBNAIL_URL + " TEXT, "
				+ EventInfo.INFO_JSON + " TEXT, "
				+ EventInfo.PEOPLE_JSON + " TEXT, "
				+ EventInfo.POLL_JSON + " TEXT, "
				+ EventInfo.UPDATED_AT + " TEXT)";
				
		/**
		 * _ID is inherited from BaseColumns and is the autoincrement key declared in SQL_CREATE.
		 */
		public static final class EventInfo implements BaseColumns{
			public static final String EVENT_ID = "event_id";
			public static final String ALL_DAY = "all_day";
			public static final String TIMESLOT = "timeslot";
			public static final String VENUE = "venue";
			public static final String UNREAD_COUNT = "unread_count";
			public static final String CREATED_AT = "created_at";
			public static final String TITLE = "title";
			public static final String CHAT_TIME = "chat_time";
			public static final String UNREAD_TIME = "unread_time";
			public static final String SORTING = "sorting";
			public static final String THUMBNAIL_URL = "thumbnail_url";
			public static final String INFO_JSON = "info_json";
			public static final String PEOPLE_JSON = "people_json";
			public static final String POLL_JSON = "poll_json";			
			public static final String UPDATED_AT = "updated_at";
			/**
			 * Resolves to the event_info path that the matcher maps to EVENT_INFOS. Inserts append
			 * the new row id to it.
			 */
			public static final Uri CONTENT_URI = Uri
					.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
		}
	}
	
	public static class ChatMessageProvider{
		
		public static final String AUTHORITY = "com.bradatix.showuptest.provider";
		public static final String TABLE_NAME = "event_chat";
		/**
		 * UNIQUE(message_id) makes a second insert of the same message id fail. Rows with a null
		 * message_id are not blocked, because SQLite treats nulls as distinct in unique
		 * constraints.
		 */
		public static final String SQL_CREATE = "CREATE TABLE "+ TABLE_NAME +" ( "
				+ ChatMessage._ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ ChatMessage.EVENT_ID + " TEXT, "
				+ ChatMessage.MESSAGE_ID + " TEXT, "
				+ ChatMessage.CREATED_AT + " TEXT, "
				+ ChatMessage.FROM + " TEXT, "
				+ ChatMessage.FBID + " TEXT, "
				+ ChatMessage.JSON + " TEXT, "
				+ ChatMessage.BODY + " TEXT, "
				+ ChatMessage.STATUS + " TEXT, "
				+ ChatMessage.LAT + " TEXT, "
				+ ChatMessage.LON + " TEXT, "
				+ ChatMessage.ACTION + " TEXT, "
				+ ChatMessage.THUMBNAIL + " TEXT, "
				+ ChatMessage.IMAGE + " TEXT, "
				+ ChatMessage.TYPE + " TEXT, "
				+ "UNIQUE(" + ChatMessage.MESSAGE_ID + ") )";

		public static final class ChatMessage implements BaseColumns{

			public static final String MESSAGE_ID = "message_id";
			public static final String EVENT_ID = "event_id";
			public static final String CREATED_AT = "created_at";
			/**
			 * The column is stored as fromppl. Callers must use this constant, since from is an
			 * SQL keyword and cannot name a column unquoted.
			 */
			public static final String FROM = "fromppl";
			public static final String FBID = "fbid";
			public static final String JSON = "json";
			public static final String BODY = "body";
			public static final String STATUS = "status";
			public static final String LAT = "lat";
			public static final String LON = "lon";
			public static final String ACTION = "action";
			public static final String THUMBNAIL = "thumbnail";
			public static final String IMAGE = "image";
			public static final String TYPE = "type";
			
			/**
			 * Used both as the base URI for inserted chat rows and as the notification target for
			 * every chat change, including per-row updates.
			 */
			public static final Uri CONTENT_URI = Uri
					.parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
			
		}
	}
	
	public static class UpdateWaitingProvider{
        public static final String AUTHORITY = "com.bradatix.showuptest.provider";
        public static final String TABLE_NAME = "update_waiting";
        public static final String SQL_CREATE = "CREATE TABLE "+ TABLE_NAME +" ( "
                + UpdateWaiting._ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UpdateWaiting.EVENT_ID + " TEXT, "
                + UpdateWaiting.PART + " TEXT, "
                + UpdateWaiting.TIME + " TEXT"
                + ")";
        
        public static final class UpdateWaiting implements BaseColumns{
            public static final String EVENT_ID = "event_id";
            public static final String PART = "part";
            public static final String TIME = "time";
            
            public static final Uri CONTENT_URI = Uri
                    .parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
		}
        
	}
	
	public static class NotificationProvider{
        public static final String AUTHORITY = "com.bradatix.showuptest.provider";
        public static final String TABLE_NAME = "notification";
        public static final String SQL_CREATE = "CREATE TABLE "+ TABLE_NAME +" ( "
                + Notification._ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Notification.INDEX + " TEXT, "
                + Notification.NOTIFICATION_FORMAT + " TEXT,  "
                + Notification.EVENT_ID + " TEXT, "
                + Notification.TITLE + " TEXT, "
                + Notification.THUMBNAIL_URL + " TEXT, "
                + Notification.TIMESTAMP + " TEXT, "
                + Notification.PEOPLE + " TEXT, "
                + Notification.ACTION + " TEXT, "
                + Notification.READ + " INTEGER, "
                + Notification.NEW_TITLE + " TEXT"
                +" )";
        public static final class Notification implements BaseColumns{
            /**
             * Holds the same column name as the inherited _ID, so either constant addresses the
             * primary key.
             */
            public static final String ID = "_id";
            public static final String INDEX = "_index";
            public static final String NOTIFICATION_FORMAT = "notification_format";
            public static final String EVENT_ID = "event_id";
            public static final String TITLE = "title";
            public static final String THUMBNAIL_URL = "thumbnail_url";
            public static final String TIMESTAMP = "timestamp";
            public static final String PEOPLE = "people";
            public static final String ACTION = "action";
            /**
             * read is declared INTEGER, unlike the text columns around it, so comparisons such as
             * read = 0 work numerically.
             */
            public static final String READ = "read";
            public static final String NEW_TITLE = "new_title";
            
            public static final Uri CONTENT_URI = Uri
                    .parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
        }
    }
	
	public static class XmppLogProvider{
        public static final String AUTHORITY = "com.bradatix.showuptest.provider";
        /**
         * URI paths are matched case-sensitively, so the matcher and CONTENT_URI both rely on this
         * exact mixed-case spelling.
         */
        public static final String TABLE_NAME = "xmppLog";
        public static final String SQL_CREATE = "CREATE TABLE "+ TABLE_NAME +" ( "
                + XmppLog._ID +" INTEGER PRIMARY KEY AUTOINCREMENT, "
                + XmppLog.MESSAGE + " TEXT, "
                + XmppLog.CREATED_AT + " TEXT"
                +")";
        public static final class XmppLog implements BaseColumns{
            public static final String MESSAGE = "message";
            public static final String CREATED_AT = "created_at";
            
            public static final Uri CONTENT_URI = Uri
                    .parse(String.format("content://%s/%s", AUTHORITY, TABLE_NAME));
        }
    }
                
}
