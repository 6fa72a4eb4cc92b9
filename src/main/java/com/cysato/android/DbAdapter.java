/*
 * Stores chat messages and name-value properties in a local SQLite database with msgs and props
 * tables. An instance has to be opened before use. open() builds the helper, which creates the
 * tables and indexes on the first run and drops and recreates them when DATABASE_VERSION changes;
 * close() releases it. Static overloads take an SQLiteDatabase directly, so a caller holding its
 * own handle can save messages and properties, while the instance versions pass mDb. The get and
 * set helpers map SQL NULL and missing columns to Java null and back, and both loadMessage
 * overloads rebuild a ChatMessage from a row.
 */
package com.cysato.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Wraps the "cysato" SQLite database and its msgs and props tables. Call open() before any
 * instance method that uses mDb, and close() afterwards.
 */
public class DbAdapter {

	/**
	 * Column names shared by the table definitions, queries and ContentValues below; msgs and
	 * props both use _id, _created and _modified, the last named KEY_UPDATED here.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TYPE = "_type";
	public static final String KEY_CONTEXT = "_context";
	public static final String KEY_REMOTE_ID = "_rid";
	public static final String KEY_SENDER = "_sender";
	public static final String KEY_FROM = "_from";
	public static final String KEY_BODY = "_body";
	public static final String KEY_ATTRIBUTES = "_attributes";
	public static final String KEY_CREATED = "_created";
	public static final String KEY_QUEUED = "_queued";
	
	public static final String KEY_NAME = "_name";
	public static final String KEY_VALUE = "_value";
	public static final String KEY_UPDATED = "_modified";
	
	private static final String TAG = "com.synotro.android.controller.DbAdapter";

	private static final String DATABASE_NAME = "cysato";
	public static final String DATABASE_TABLE_MESSAGES = "msgs";
	public static final String DATABASE_TABLE_PROPS = "props";
	/**
	 * Raising this makes onUpgrade drop both tables, which discards all stored messages and
	 * properties.
	 */
	private static final int DATABASE_VERSION = 1;

	private Context context = null;
	private SQLiteDatabase mDb = null;
	private DatabaseHelper mDbHelper=null;

	/**
	 * _created is NOT NULL, which is why saveMessage and saveProperty supply it on every insert.
	 */
	private static final String CREATE_DATABASE_TABLE_MESSAGES = "create table msgs ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "_type TEXT,"
			+ "_context TEXT,"
			+ "_rid TEXT,"
			+ "_sender TEXT,"
			+ "_from TEXT,"
			+ "_body TEXT,"
			+ "_attributes TEXT,"
			+ "_created NUMERIC NOT NULL,"
			+ "_modified NUMERIC,"
			+ "_queued NUMERIC)";

	private static final String DROP_DATABASE_TABLE_MESSAGES = "DROP TABLE IF EXISTS msgs";

	private static final String CREATE_DATABASE_TABLE_PROPS = "create table props ("
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
		+ "_name TEXT,"
		+ "_value TEXT,"
		+ "_created NUMERIC NOT NULL,"
		+ "_modified NUMERIC)";
	
	private static final String DROP_DATABASE_TABLE_PROPS = "DROP TABLE IF EXISTS props";
	
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context context = null;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_DATABASE_TABLE_MESSAGES);
			db.execSQL(CREATE_DATABASE_TABLE_PROPS);
			// props__name serves the name lookup in getProperty, and msgs__queued__created serves
			// fetchQueuedMessages, which filters on _queued and orders by _created.
			db.execSQL("CREATE INDEX msgs__created ON msgs(_created)");
			db.execSQL("CREATE INDEX msgs__sender ON msgs(_sender)");
			db.execSQL("CREATE INDEX props__name ON props(_name)");
			db.execSQL("CREATE INDEX msgs__queued__created ON msgs(_queued,_created)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// No migration takes place: the upgrade drops both tables and rebuilds them empty.
			db.execSQL(DROP_DATABASE_TABLE_MESSAGES);
			db.execSQL(DROP_DATABASE_TABLE_PROPS);
			onCreate(db);
		}
	}

	/**
	 * Only keeps the context; no database is touched until open().
	 */
	public DbAdapter(Context context) {
		this.context = context;
	}

	public void open() throws SQLException {
		mDbHelper = new DatabaseHelper(context);
		// May create or upgrade the database file, and throws SQLException if the file cannot be
		// opened.
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		// Closing the helper also closes the database that mDb points to, so isOpen() reports
		// false afterwards.
		mDbHelper.close();
	}
	
	/**
	 * The sort text is placed after ORDER BY exactly as given; null falls back to _created ASC,
	 * oldest first. The caller owns the returned cursor and must close it.
	 */
	public Cursor fetchAllMessages(String sort_order) {
		if (sort_order == null)
			sort_order = KEY_CREATED + " ASC";
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES+" a ORDER BY "+sort_order,null);
	}

	public int getNumberOfMessages() throws SQLException {
		// COUNT yields one row; res stays 0 only if the cursor is null or has no row.
		Cursor mCursor = mDb.rawQuery("SELECT COUNT(a." + KEY_ROWID
				+ ") FROM "+DATABASE_TABLE_MESSAGES+" a",null);
		int res = 0;
		if (mCursor != null) {
			if (mCursor.moveToFirst())
				res = mCursor.getInt(0);
			mCursor.close();
		}
		return res;
	}
	
	public boolean deleteMessage(long rowId) {
		// True when at least one row with that id was removed.
		return mDb.delete(DATABASE_TABLE_MESSAGES, KEY_ROWID
				+ "= ?", new String[] {String.valueOf(rowId)}) > 0;
	}
	
	public long saveMessage(ChatMessage message)
	{
		return saveMessage(mDb,message);
	}
	
	/**
	 * Inserts when message.id is null and writes the new row id back into the message, so a second
	 * call updates the same row; a failed insert returns -1, and that value is stored. With an id
	 * it updates that row and returns the id unchanged, even if no row matched.
	 */
	public static long saveMessage(SQLiteDatabase mDb, ChatMessage message)
	{
		ContentValues iv = new ContentValues();
		setStringOrNull(message.type,KEY_TYPE,iv);
		setStringOrNull(message.context,KEY_CONTEXT,iv);
		setStringOrNull(message.remoteId,KEY_REMOTE_ID,iv);
		setStringOrNull(message.sender,KEY_SENDER,iv);
		setStringOrNull(message.from,KEY_FROM,iv);
		setStringOrNull(message.body,KEY_BODY,iv);
		// A missing created time becomes the current time, which satisfies the NOT NULL column;
		// toMillis(true) ignores the daylight-saving flag.
		if (message.created == null)
			iv.put(KEY_CREATED,System.currentTimeMillis());
		else setLongOrNull(message.created.toMillis(true),KEY_CREATED,iv);
		if (message.updated != null)
			setLongOrNull(message.updated.toMillis(true),KEY_UPDATED,iv);
		// Absent attributes are stored as an empty JSON object, so loadMessage finds valid JSON to
		// parse.
		if (message.attributes != null)
			setStringOrNull(message.attributes.toString(),KEY_ATTRIBUTES,iv);
		else
			setStringOrNull("{}",KEY_ATTRIBUTES,iv);
		// queued is written even when null, which clears the column on update.
		setIntegerOrNull(message.queued,KEY_QUEUED,iv);
		if (message.id == null) {
			message.id=mDb.insert(DbAdapter.DATABASE_TABLE_MESSAGES,null,iv);
		}
		else
		{
			mDb.update(DbAdapter.DATABASE_TABLE_MESSAGES,iv,DbAdapter.KEY_ROWID+"= ?",new String[]{message.id.toString()});
		}
		return message.id;
	}
	
	/**
	 * getColumnIndex returns -1 for an unknown column; that case and SQL NULL both give null.
	 * getInteger, getDouble and getString follow the same pattern.
	 */
	public static Long getLong(Cursor cursor, String key)
	{
		int offset = cursor.getColumnIndex(key);
		if (offset != -1 && !cursor.isNull(offset)) {
			return cursor.getLong(offset);
		}
		return null;
	}

	public static Integer getInteger(Cursor cursor, String key)
	{
		int offset = cursor.getColumnIndex(key);
		if (offset != -1 && !cursor.isNull(offset)) {
			return cursor.getInt(offset);
		}
		return null;
	}
	
	public static Double getDouble(Cursor cursor, String key)
	{
		int offset = cursor.getColumnIndex(key);
		if (offset != -1 && !cursor.isNull(offset)) {
			return cursor.getDouble(offset);
		}
		return null;
	}
	
	public static String getString(Cursor cursor, String key)
	{
		int offset = cursor.getColumnIndex(key);
		if (offset != -1 && !cursor.isNull(offset)) {
			return cursor.getString(offset);
		}
		return null;
	}

	/**
	 * Writes an explicit NULL for a null value, so on update the column is cleared rather than
	 * left alone; the other set helpers work the same way.
	 */
	public static void setLongOrNull(Long value,String key, ContentValues cv)
	{
		if (value != null)
			cv.put(key,value);
		else cv.putNull(key);
	}
	
	public static void setIntegerOrNull(Integer value,String key, ContentValues cv)
	{
		if (value != null)
			cv.put(key,value);
		else cv.putNull(key);
	}

	public static void setStringOrNull(String value,String key, ContentValues cv)
	{
		if (value != null)
			cv.put(key,value);
		else cv.putNull(key);
	}
	
	public static void setDoubleOrNull(Double value,String key, ContentValues cv)
	{
		if (value != null)
			cv.put(key,value);
		else cv.putNull(key);
	}
	
	public long saveProperty(String name, String value)
	{
		return saveProperty(mDb,name,value);
	}
	
	/**
	 * Inserts a new row on every call, even when the name already exists, so duplicates can build
	 * up; updateProperty changes an existing row by its id. Returns the new row id, or -1 on
	 * failure.
	 */
	public static long saveProperty(SQLiteDatabase mDb, String name, String value)
	{
		ContentValues iv = new ContentValues();
		setStringOrNull(name,KEY_NAME,iv);
		setStringOrNull(value,KEY_VALUE,iv);
		iv.put(KEY_CREATED,System.currentTimeMillis());
		return mDb.insert(DbAdapter.DATABASE_TABLE_PROPS,null,iv);
	}
	
	public void updateProperty(Long id, String name, String value)
	{
		updateProperty(mDb,id,name,value);
	}
	
	/**
	 * Updates by row id, not by name, and stamps _modified with the current time; id must not be
	 * null.
	 */
	public static void updateProperty(SQLiteDatabase mDb, Long id, String name, String value)
	{
		ContentValues iv = new ContentValues();
		setStringOrNull(name,KEY_NAME,iv);
		setStringOrNull(value,KEY_VALUE,iv);
		iv.put(KEY_UPDATED,System.currentTimeMillis());
		mDb.update(DbAdapter.DATABASE_TABLE_PROPS,iv,DbAdapter.KEY_ROWID+"= ?",new String[]{id.toString()});
	}
		
	public String getProperty(String name)
	{
		String ret = null;
		// Returns the value from the first row the query yields for that name, or null when there
		// is none; with duplicate names, the query does not fix which row comes first.
		Cursor cs = mDb.rawQuery("SELECT a.* FROM "+DbAdapter.DATABASE_TABLE_PROPS+" a WHERE a."+DbAdapter.KEY_NAME+"= ?",new String[]{name});
		if (cs != null)
		{
			if (cs.moveToFirst())
				ret = DbAdapter.getString(cs,DbAdapter.KEY_VALUE);
			cs.close();
		}
		return ret;
	}
	
	public Cursor fetchQueuedMessages()
	{
		// Matches _queued against the text of ChatMessage.QUEUED, oldest first; the caller must
		// close the cursor.
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_MESSAGES+" a WHERE a."+KEY_QUEUED+" = ? ORDER BY a."+KEY_CREATED +" ASC",new String[]{ChatMessage.QUEUED.toString()});
	}
	
	/**
	 * Returns null when no row has that id. The created column is NOT NULL, so the unboxing below
	 * expects a value.
	 */
	public ChatMessage loadMessage(Long id)
	{
		ChatMessage ret = null;
		Cursor cs = mDb.rawQuery("SELECT a.* FROM "+DbAdapter.DATABASE_TABLE_MESSAGES+" a WHERE a."+DbAdapter.KEY_ROWID+"= ?",new String[]{id.toString()});
		if (cs != null)
		{
			if (cs.moveToFirst()){
				ret = new ChatMessage();
				ret.id = getLong(cs,KEY_ROWID);
				ret.type = getString(cs,KEY_TYPE);
				ret.context = getString(cs,KEY_CONTEXT);
				ret.remoteId = getString(cs,KEY_REMOTE_ID);
				ret.sender=getString(cs,KEY_SENDER);
				ret.from = getString(cs,KEY_FROM);
				ret.body = getString(cs,KEY_BODY);
				ret.created = new Time();
				ret.created.set(getLong(cs,KEY_CREATED));
				Long updated = getLong(cs,KEY_UPDATED);
				if (updated != null)
				{
					ret.updated = new Time();
					ret.updated.set(updated);
				}
				// If the attributes fail to parse or are not a JSON object, the empty object set
				// just before is kept.
				String attributes = getString(cs,KEY_ATTRIBUTES);
				ret.attributes = new JSONObject();
				try {
					ret.attributes=(JSONObject)new JSONTokener(attributes).nextValue();
				}
				catch(Exception exception){
					
				}
				ret.queued = getInteger(cs,KEY_QUEUED);
			}
			cs.close();
		}
		return ret;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must first move it to a valid position; the
	 * mapping is the same as in loadMessage(Long), but the result is never null.
	 */
	public ChatMessage loadMessage(Cursor cs)
	{
		ChatMessage ret = new ChatMessage();
		ret.id = getLong(cs,KEY_ROWID);
		ret.type = getString(cs,KEY_TYPE);
		ret.context = getString(cs,KEY_CONTEXT);
		ret.remoteId = getString(cs,KEY_REMOTE_ID);
		ret.sender=getString(cs,KEY_SENDER);
		ret.from = getString(cs,KEY_FROM);
		ret.body = getString(cs,KEY_BODY);
		ret.created = new Time();
		ret.created.set(getLong(cs,KEY_CREATED));
		Long updated = getLong(cs,KEY_UPDATED);
		if (updated != null)
		{
			ret.updated = new Time();
			ret.updated.set(updated);
		}
		String attributes = getString(cs,KEY_ATTRIBUTES);
		ret.attributes = new JSONObject();
		try {
			ret.attributes=(JSONObject)new JSONTokener(attributes).nextValue();
		}
		catch(Exception exception){
			
		}
		ret.queued = getInteger(cs,KEY_QUEUED);
		return ret;
	}
	
	public boolean isOpen()
	{
		// Only valid after open(), since mDb is assigned there.
		return mDb.isOpen();
	}
}
