/*
 * Stores and reads back two kinds of record in one SQLite database: games, whose table also serves
 * as play history, and clients, which load as Console objects. Rows become Game, Console or
 * GameHistory objects through load methods that read columns by name. Objects go back through save
 * methods that fill ContentValues; the Console and GameHistory versions update a row when the
 * object already has an id and insert it otherwise. open() must run before any instance method,
 * since every query goes through the database handle it sets. Most operations also have a static
 * form that takes the database as a parameter, so DatabaseHelper can call them while it is still
 * opening that database. When the schema version rises, DatabaseHelper drops and rebuilds both
 * tables and keeps their rows.
 */
package com.synotro.android.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.Time;

import java.util.LinkedList;
import java.util.UUID;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Util class to manage database access.
 * 
 * TODO This could be re-implemented to processed the raw SQL calls to
 * reduce code duplication.
 */
public class DbAdapter {
	private static final String TAG = DbAdapter.class.getName();

	/**
	 * getNewGUID puts this prefix in front of a random UUID, so every GUID it creates starts with
	 * it.
	 */
	public static final String NEW_GUID_PREFIX = "_new_";

	private DatabaseHelper mDbHelper;
	/**
	 * This stays null until open() runs, and every instance query and save goes through it.
	 */
	private SQLiteDatabase mDb;

	private Context context;

	/**
	 * Create an adapter for the given context. Call {@link #open()} before
	 * using it.
	 */
	public DbAdapter(Context context) {
		this.context = context;
	}

	/** Open access to the database (read/write). Call {@link #close()} when 
	 * the database object is no longer used.
	 * @throws SQLException if it cannot be opened. */
	public void open() throws SQLException {
		// getWritableDatabase can create the file or bring it to DATABASE_VERSION first, which
		// runs DatabaseHelper.onCreate or onUpgrade before it returns.
		mDbHelper = new DatabaseHelper(context);
		mDb = mDbHelper.getWritableDatabase();
	}

	/**
	 * Must follow open(), because mDbHelper is null until then.
	 */
	public void close() {
		mDbHelper.close();
	}

	public static String getNewGUID() {
		return NEW_GUID_PREFIX + UUID.randomUUID().toString();
	}
	
	
	
	/* HISTORY DICTIONARY */
	
	public static final String DATABASE_TABLE_GAMES = 	
				"games";
	/**
	 * The row-id, GUID, name, time and attribute column names are shared by the games and clients
	 * tables.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_GUID = "_guid";
	public static final String KEY_NAME = "_name";
	public static final String KEY_DESCRIPTION = "_description";
	public static final String KEY_CREATED = "_created";
	public static final String KEY_UPDATED = "_modified";
	public static final String KEY_URL = "_url";
	public static final String KEY_BROWSER = "_browser";
	public static final String KEY_FEATURED = "_featured";
	public static final String KEY_TYPE = "_type";
	public static final String KEY_PLAYCOUNT = "_playcount";
	public static final String KEY_ATTRIBUTES = "_attributes";
	
	
	/**
	 * The row id is bound as a text argument, and the result is true when at least one row was
	 * removed.
	 */
	public boolean deleteGame(long rowId) {
		return mDb.delete(DATABASE_TABLE_GAMES, KEY_ROWID + "= ?",
				new String[] { String.valueOf(rowId) }) > 0;
	}

	/**
	 * The caller owns the returned cursor and must close it, which holds for every fetch method
	 * here.
	 */
	public Cursor fetchGame(long rowId) {
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_GAMES 
				+ " a WHERE a." + KEY_ROWID + " = ?",
				new String[] { String.valueOf(rowId) });
	}
	
	/**
	 * Looks up the game by GUID, not by row id, and returns null when no row matches or its name
	 * is NULL.
	 */
	public String getGameName(String id) throws SQLException {
		String res = null;
		Cursor mCursor =
			mDb.rawQuery("SELECT a." + KEY_NAME + " FROM " + DATABASE_TABLE_GAMES 
					+ " a WHERE a." + KEY_GUID + "=?", 
			new String[] { id });
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				res = mCursor.getString(0);
			}
			mCursor.close();
		}
		return res;
	}
	
	/**
	 * COUNT always returns one row, so an empty table gives 0 here rather than an empty cursor.
	 */
	public int getNumberOfGames() throws SQLException {
		int res = 0;
		// Get a count of all of the records in the table.
		Cursor mCursor =
			mDb.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_GAMES  
					+ " a", null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				res = mCursor.getInt(0);
			}
			mCursor.close();
		}
		return res;
	}
	
	/**
	 * Return a Cursor over the list of all games in the database
	 * 
	 * @return Cursor over all games
	 */
	public Cursor fetchGames(String orderBy) {
		// orderBy goes into the SQL as raw text, so it must be a whole ORDER BY expression such as
		// KEY_NAME + " DESC".
		orderBy = (orderBy == null) ? KEY_NAME + " ASC" : orderBy;
	
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_GAMES 
				+ " a ORDER BY " + orderBy, null);
		
	}
	
	/**
	 * Reads the row the cursor is currently on, so the caller must position the cursor first, for
	 * example with moveToFirst().
	 */
	public static Game loadGame(Cursor c) {
		Game g = new Game();
		g.id = getLong(c, KEY_ROWID);
		g.guid = getString(c, KEY_GUID);
		g.created = new Time();
		g.created.set(getLong(c, KEY_CREATED));
		g.updated = new Time();
		g.updated.set(getLong(c, KEY_UPDATED));
		g.name = getString(c, KEY_NAME);
		g.description = getString(c, KEY_DESCRIPTION);
		g.url = getString(c, KEY_URL);
		g.browser = getString(c, KEY_BROWSER);
		// The flag is stored as text, so "true" gives true, while NULL or any other text gives
		// false.
		g.featured = Boolean.parseBoolean(getString(c, KEY_FEATURED));
		g.type = getString(c, KEY_TYPE);
		// A NULL attributes column becomes an empty JSONObject, so callers can put keys without
		// checking for null.
		String attrib = getString(c, KEY_ATTRIBUTES);
		if(attrib != null) {
			g.attributes = (JSONObject) JSONValue.parse(attrib);
		}
		else {
			g.attributes = new JSONObject();
		}
		
		return g;
	}
	
	public long saveGame(Game g) {
		return saveGame(mDb, g);
	}

	/**
	 * Always inserts a new row, even when g.id is set, and starts its play count at 0. It returns
	 * the new row id, or -1 when the insert fails.
	 */
	public static long saveGame(SQLiteDatabase mDb, Game g) {
		ContentValues iv = new ContentValues();
		
		setStringOrNull(g.guid, KEY_GUID, iv);
		// Times are stored as epoch milliseconds, and the load methods turn them back into Time
		// objects with Time.set(long).
		iv.put(KEY_CREATED, g.created.toMillis(true));
		iv.put(KEY_UPDATED, g.updated.toMillis(true));
		setStringOrNull(g.name, KEY_NAME, iv);
		setStringOrNull(g.description, KEY_DESCRIPTION, iv);
		setStringOrNull(g.url, KEY_URL, iv);
		setStringOrNull(g.browser, KEY_BROWSER, iv);
		// String.valueOf of a boolean is never null, so this column is always "true" or "false"
		// and never NULL.
		setStringOrNull(String.valueOf(g.featured), KEY_FEATURED, iv);
		setStringOrNull(g.type, KEY_TYPE, iv);
		setStringOrNull(g.attributes.toJSONString(), KEY_ATTRIBUTES, iv);
		iv.put(KEY_PLAYCOUNT, 0);
		
		return mDb.insert(DATABASE_TABLE_GAMES, null, iv);
	}
	
	/**
	 * A column missing from the cursor (index -1) and a SQL NULL both give null. For example, a
	 * cursor without _modified returns null instead of throwing.
	 */
	public static Long getLong(Cursor c, String key) {
		int offset = c.getColumnIndex(key);
		return (offset != -1) && !c.isNull(offset)
				? c.getLong(offset)
				: null;
	}
	
	public static Integer getInteger(Cursor c, String key) {
		int offset = c.getColumnIndex(key);
		return (offset != -1) && !c.isNull(offset)
				? c.getInt(offset)
				: null;
	}
	
	public static Double getDouble(Cursor c, String key) {
		int offset = c.getColumnIndex(key);
		return (offset != -1) && !c.isNull(offset)
				? c.getDouble(offset)
				: null;
	}
	
	public static String getString(Cursor c, String key) {
		int offset = c.getColumnIndex(key);
		return (offset != -1) && !c.isNull(offset)
				? c.getString(offset)
				: null;
	}
	
	/**
	 * An explicit NULL is written for null values, so an update clears the column instead of
	 * leaving it as it was.
	 */
	public static void setLongOrNull(Long value, String key, ContentValues cv) {
		if(value != null) {
			cv.put(key, value);
		}
		else {
			cv.putNull(key);
		}
	}
	
	public static void setIntegerOrNull(Integer value, String key, ContentValues cv) {
		if(value != null) {
			cv.put(key, value);
		}
		else {
			cv.putNull(key);
		}
	}
	
	public static void setStringOrNull(String value, String key, ContentValues cv) {
		if(value != null) {
			cv.put(key, value);
		}
		else {
			cv.putNull(key);
		}
	}
	
	public static void setDoubleOrNull(Double value, String key, ContentValues cv) {
		if(value != null) {
			cv.put(key, value);
		}
		else {
			cv.putNull(key);
		}
	}
	
	/* END HISTORY DICTIONARY */


	private static final String CREATE_DATABASE_TABLE_GAMES = 
			"create table "
			+ DATABASE_TABLE_GAMES + " ("
			+	KEY_ROWID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+	KEY_GUID 		+ " TEXT,"
			+	KEY_NAME 		+ " TEXT,"
			+	KEY_DESCRIPTION + " TEXT,"
			+	KEY_URL 		+ " TEXT,"
			+	KEY_BROWSER 	+ " TEXT,"
			+	KEY_TYPE 		+ " TEXT,"
			+	KEY_FEATURED 	+ " TEXT,"
			+	KEY_ATTRIBUTES 	+ " TEXT,"
			+	KEY_CREATED 	+ " NUMERIC NOT NULL,"
			+	KEY_UPDATED		+ " NUMERIC,"
			+	KEY_PLAYCOUNT 	+ " NUMERIC"
			+ ")";
	
	private static final String DROP_DATABASE_TABLE_GAMES =
			"DROP TABLE IF EXISTS " + DATABASE_TABLE_GAMES;
	
	/* CLIENTS DICTIONARY */
	
	/**
	 * <pre>
	CREATE TABLE clients (
		_id								INTEGER PRIMARY KEY AUTOINCREMENT,
		_guid				TEXT,
		_name				TEXT,
		_known				TEXT,
		_created			NUMERIC NOT NULL,		
		_modified			NUMERIC,
		_lastlogin			NUMERIC,
		_version			NUMERIC,
		_attributes			TEXT
	);
	 * </pre>
	 */
	
	public static final String DATABASE_TABLE_CLIENTS = 	
				"clients";

	/**
	 * Columns used only by the clients table.
	 */
	public static final String KEY_TIMESTAMP = "_timestamp";
	public static final String KEY_KNOWN = "_known";
	/**
	 * The column is named _lastlogin, and rows with NULL here are left out of fetchLatestConsole
	 * and getNumberOfConnectedConsoles.
	 */
	public static final String KEY_LASTCONNECTED = "_lastlogin";
	public static final String KEY_VERSION = "_version";
	
	/**
	 * Deletes by row id; the String overload further down deletes by GUID.
	 */
	public boolean deleteConsole(long rowId) {
		return mDb.delete(DATABASE_TABLE_CLIENTS, KEY_ROWID + "= ?",
				new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor fetchConsole(long rowId) {
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_CLIENTS 
				+ " a WHERE a." + KEY_ROWID + " = ?",
				new String[] { String.valueOf(rowId) });
	}
	
	/**
	 * The schema does not make names unique, so this cursor can hold several rows, and
	 * loadConsoleByName keeps only the first.
	 */
	public Cursor fetchConsoleByName(String name) {
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_CLIENTS 
				+ " a WHERE a." + KEY_NAME + " = ?",
				new String[] { name });
	}
	
	/**
	 * Sorts descending on the last-connection time and keeps one row, so the cursor is empty when
	 * no console has a time set.
	 */
	public Cursor fetchLatestConsole() {
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_CLIENTS 
				+ " a WHERE a." + KEY_LASTCONNECTED + " IS NOT NULL ORDER BY " + KEY_LASTCONNECTED + " DESC LIMIT 1", null);
	}
	
	public Cursor fetchConsoleByGuid(String guid) {
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_CLIENTS 
				+ " a WHERE a." + KEY_GUID + " = ?",
				new String[] { guid });
	}
	
	public int getNumberOfConsoles() throws SQLException {
		int res = 0;
		// Get a count of all of the records in the table.
		Cursor mCursor =
			mDb.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_CLIENTS  + " a", null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				res = mCursor.getInt(0);
			}
			mCursor.close();
		}
		return res;
	}
	
	public int getNumberOfConnectedConsoles() throws SQLException {
		int res = 0;
		// Get a count of the records that have a last login time.
		Cursor mCursor =
			mDb.rawQuery("SELECT COUNT(a." + KEY_ROWID + ") FROM " + DATABASE_TABLE_CLIENTS  
					+ " a WHERE a." + KEY_LASTCONNECTED + " IS NOT NULL", null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				res = mCursor.getInt(0);
			}
			mCursor.close();
		}
		return res;
	}
	
	/**
	 * Return a Cursor over the list of all consoles in the database
	 * 
	 * @return Cursor over all consoles
	 */
	public static Cursor fetchConsoles(SQLiteDatabase mDb, String orderBy) {
		orderBy = (orderBy == null) ? KEY_NAME + " ASC" : orderBy;
	
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_CLIENTS 
				+ " a ORDER BY " + orderBy, null);
		
	}
	
	/**
	 * Return a Cursor over the list of all consoles in the database
	 * 
	 * @return Cursor over all consoles
	 */
	public Cursor fetchConsoles(String orderBy) {
		return fetchConsoles(mDb, orderBy);
	}
	
	/**
	 * Returns null when nothing matches, and closes the cursor in both cases; the other
	 * loadConsole methods follow the same pattern.
	 */
	public Console loadConsoleByName(String name) {
		Console ret = null;
		Cursor cs = fetchConsoleByName(name);
		if(cs != null) {
			if(cs.moveToFirst()) {
				ret = loadConsole(cs);
			}
			cs.close();
		}
		return ret;
	}
	
	public Console loadConsoleByGuid(String guid) {
		Console ret = null;
		Cursor cs = fetchConsoleByGuid(guid);
		if(cs != null) {
			if(cs.moveToFirst()) {
				ret = loadConsole(cs);
			}
			cs.close();
		}
		return ret;
	}
	
	public Console loadConsoleById(long id) {
		Console ret = null;
		Cursor cs = fetchConsole(id);
		if(cs != null) {
			if(cs.moveToFirst()) {
				ret = loadConsole(cs);
			}
			cs.close();
		}
		return ret;
	}
	
	public Console loadLatestConsole() {
		Console ret = null;
		Cursor cs = fetchLatestConsole();
		if(cs != null) {
			if(cs.moveToFirst()) {
				ret = loadConsole(cs);
			}
			cs.close();
		}
		return ret;
	}
	
	/**
	 * minversion and maxversion are kept inside the attributes JSON and not in their own columns.
	 * If the JSON holds {"minversion":2}, c.minversion becomes 2, and a missing key leaves the
	 * field at its default.
	 */
	public static Console loadConsole(Cursor cs) {
		Console c = new Console();
		c.id = getLong(cs, KEY_ROWID);
		c.guid = getString(cs, KEY_GUID);
		c.name = getString(cs, KEY_NAME);
		c.known = Boolean.parseBoolean(getString(cs, KEY_KNOWN));
		c.created = new Time();
		c.created.set(getLong(cs, KEY_CREATED));
		Long l = getLong(cs, KEY_UPDATED);
		if(l != null) {
			c.updated = new Time();
			c.updated.set(l);
		}
		l = getLong(cs, KEY_LASTCONNECTED);
		if(l != null) {
			c.lastconnected = new Time();
			c.lastconnected.set(l);
		}
		// A NULL _version column reads as 3.
		Integer vers = getInteger(cs, KEY_VERSION);
		if(vers != null) {
			c.version = vers;
		}
		else {
			c.version = 3;
		}
		String attrib = getString(cs, KEY_ATTRIBUTES);
		if(attrib != null) {
			c.attributes = (JSONObject) JSONValue.parse(attrib);
		}
		else {
			c.attributes = new JSONObject();
		}
		if(c.attributes.containsKey("minversion")) {
			// toString() then parseInt accepts whatever numeric type the JSON parser produced for
			// the value.
			c.minversion = Integer.parseInt(c.attributes.get("minversion").toString());
		}
		if(c.attributes.containsKey("maxversion")) {
			c.maxversion = Integer.parseInt(c.attributes.get("maxversion").toString());
		}
		
		return c;
	}
	
	public long saveConsole(Console g) {
		return saveConsole(mDb, g);
	}

	/**
	 * Static so onUpgrade can restore rows through it. updated and lastconnected are only put when
	 * they are non-null, so an update keeps the stored values and an insert leaves those columns
	 * NULL.
	 */
	public static long saveConsole(SQLiteDatabase mDb, Console g) {
		ContentValues iv = new ContentValues();
		
		setStringOrNull(g.guid, KEY_GUID, iv);
		iv.put(KEY_CREATED, g.created.toMillis(true));
		if(g.updated != null) {
			iv.put(KEY_UPDATED, g.updated.toMillis(true));
		}
		if(g.lastconnected != null) {
			iv.put(KEY_LASTCONNECTED, g.lastconnected.toMillis(true));
		}
		setStringOrNull(String.valueOf(g.known), KEY_KNOWN, iv);
		setStringOrNull(g.name, KEY_NAME, iv);
		setIntegerOrNull(g.version, KEY_VERSION, iv);
		if(g.attributes == null) {
			g.attributes = new JSONObject();
		}
		// These writes change the caller's attributes object, so after any save it holds both
		// version keys, which loadConsole reads back.
		g.attributes.put("minversion", new Integer(g.minversion));
		g.attributes.put("maxversion", new Integer(g.maxversion));
		if(g.attributes != null) {
			setStringOrNull(g.attributes.toJSONString(), KEY_ATTRIBUTES, iv);
		}
		
		// Never change the ID though
		if(g.id != null) {
			mDb.update(DATABASE_TABLE_CLIENTS, iv, KEY_ROWID + " = ?", new String[] { String.valueOf(g.id) });
		}
		else {
			// The new row id is written back into g, so saving the same object again updates that
			// row instead of inserting another.
			g.id = mDb.insert(DATABASE_TABLE_CLIENTS, null, iv);
		}
		// On the update path this is the caller's id, not a count of changed rows.
		return g.id;
	}
	
	/**
	 * Deletes every client row with this GUID, unlike deleteConsole(long), which goes by row id.
	 */
	public boolean deleteConsole(String id) {
		return mDb.delete(DATABASE_TABLE_CLIENTS, KEY_GUID + "= ?",
				new String[] { id }) > 0;
	}
	

	/* END CLIENTS DICTIONARY */

	private static final String CREATE_DATABASE_TABLE_CLIENTS = 
			"create table "
			+ DATABASE_TABLE_CLIENTS + " ("
			+	KEY_ROWID 		+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+	KEY_GUID 		+ " TEXT,"
			+	KEY_NAME 		+ " TEXT,"
			+	KEY_KNOWN		+ " TEXT,"
			+	KEY_CREATED 	+ " NUMERIC NOT NULL,"
			+	KEY_UPDATED		+ " NUMERIC,"
			+	KEY_LASTCONNECTED + " NUMERIC,"
			+	KEY_VERSION		+ " NUMERIC,"
			+ KEY_ATTRIBUTES    + " TEXT"
			+ ")";
	
	private static final String DROP_DATABASE_TABLE_CLIENTS =
			"DROP TABLE IF EXISTS " + DATABASE_TABLE_CLIENTS;
	
	// GAME HISTORY DICTIONARY
	public static GameHistory loadGameHistory(Cursor cs) {
		GameHistory c = new GameHistory();
		c.id = getLong(cs, KEY_ROWID);
		c.guid = getString(cs, KEY_GUID);
		c.name = getString(cs, KEY_NAME);
		c.created = new Time();
		c.created.set(getLong(cs, KEY_CREATED));
		c.url = getString(cs, KEY_URL);
		c.type = getString(cs, KEY_TYPE);
		c.description = getString(cs, KEY_DESCRIPTION);
		c.browser = getString(cs, KEY_BROWSER);
		c.featured = Boolean.valueOf(getString(cs, KEY_FEATURED));
		String attrib = getString(cs, KEY_ATTRIBUTES);
		if(attrib != null) {
			c.attributes = (JSONObject) JSONValue.parse(attrib);
		}
		else {
			c.attributes = new JSONObject();
		}
		Long l = getLong(cs, KEY_UPDATED);
		if(l != null) {
			c.updated = new Time();
			c.updated.set(l);
		}
		// Null when the play count column is NULL.
		c.playcount = getInteger(cs, KEY_PLAYCOUNT);
		
		return c;
	}
	
	public long saveGameHistory(GameHistory g) {
		return saveGameHistory(mDb, g);
	}
	
	/**
	 * Unlike saveGame, this updates an existing row when g.id is set and writes the play count
	 * from the object instead of resetting it.
	 */
	public static long saveGameHistory(SQLiteDatabase mDb, GameHistory g) {
		ContentValues iv = new ContentValues();
		
		setStringOrNull(g.guid, KEY_GUID, iv);
		iv.put(KEY_CREATED, g.created.toMillis(true));
		if(g.updated != null) {
			iv.put(KEY_UPDATED, g.updated.toMillis(true));
		}
		setStringOrNull(g.name, KEY_NAME, iv);
		setStringOrNull(g.url, KEY_URL, iv);
		setStringOrNull(g.type, KEY_TYPE, iv);
		setStringOrNull(g.description, KEY_DESCRIPTION, iv);
		setStringOrNull(g.browser, KEY_BROWSER, iv);
		setStringOrNull(String.valueOf(g.featured), KEY_FEATURED, iv);
		setStringOrNull(g.attributes.toJSONString(), KEY_ATTRIBUTES, iv);
		setIntegerOrNull(g.playcount, KEY_PLAYCOUNT, iv);
		
		// Never change the ID though
		if(g.id != null) {
			mDb.update(DATABASE_TABLE_GAMES, iv, KEY_ROWID + " = ?", new String[] { String.valueOf(g.id) });
		}
		else {
			g.id = mDb.insert(DATABASE_TABLE_GAMES, null, iv);
		}
		return g.id;
		
	}
	
	/**
	 * Same query as fetchGames, in a static form for onUpgrade.
	 */
	public static Cursor fetchGameHistory(SQLiteDatabase mDb, String orderBy) {
		orderBy = (orderBy == null) ? KEY_NAME + " ASC" : orderBy;
		
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_GAMES 
				+ " a ORDER BY " + orderBy, null);
		
	}
	
	public Cursor fetchGameHistory(String orderBy) {
		return fetchGameHistory(mDb, orderBy);
	}
	
	public Cursor fetchGameHistoryByGuid(String guid) {
		return mDb.rawQuery("SELECT a.* FROM " + DATABASE_TABLE_GAMES 
				+ " a WHERE a." + KEY_GUID + " = ?",
				new String[] { guid });
	}
	
	/**
	 * Returns null when no history row has this GUID; updateHistory uses that to decide whether to
	 * build a new record.
	 */
	public GameHistory loadGameHistoryByGuid(String guid) {
		GameHistory ret = null;
		Cursor cs = fetchGameHistoryByGuid(guid);
		if(cs != null) {
			if(cs.moveToFirst()) {
				ret = loadGameHistory(cs);
			}
			cs.close();
		}
		return ret;
	}
	
	/**
	 * Upserts a history row keyed by the JSON "id". The keys id, name, url, type and featured must
	 * be present, because get(...).toString() throws NullPointerException when one is missing.
	 */
	public void updateHistory(JSONObject game) {
		GameHistory ret = loadGameHistoryByGuid(game.get("id").toString());
		if(ret == null) {
			ret = new GameHistory();
			ret.guid = game.get("id").toString();
			ret.created = new Time();
			ret.created.set(System.currentTimeMillis());
		}
		ret.name = game.get("name").toString();
		ret.url = game.get("url").toString();
		ret.type = game.get("type").toString();
		// Optional keys only overwrite when they are present, so a description or browser saved
		// earlier is kept when the new JSON leaves it out.
		Object value = game.get("description");
		if(value != null) {
			ret.description = value.toString();
		}
		value = game.get("browser");
		if(value != null) {
			ret.browser = value.toString();
		}
		ret.featured = Boolean.valueOf(game.get("featured").toString());
		
		if(ret.attributes == null) {
			ret.attributes = new JSONObject();
		}
		// Attribute keys are merged into the existing JSON object, so keys this method does not
		// set stay as they were.
		value = game.get("categories");
		if(value != null) {
			ret.attributes.put("categories", value);
		}
		value = game.get("controller");
		if(value != null) {
			ret.attributes.put("controller", value);
		}
		// A new record has no updated time yet, and the Time object must exist before the set call
		// further down.
		if(ret.updated == null) {
			ret.updated = new Time();
		}
		value = game.get("source");
		if(value != null) {
			ret.attributes.put("source", value);
		}
		value = game.get("skipdetail");
		if(value != null) {
			ret.attributes.put("skipdetail", value);
		}
		value = game.get("implementation");
		if(value != null) {
			ret.attributes.put("implementation", value);
		}
		ret.updated.set(System.currentTimeMillis());
		// Both new and existing records get one added here before the save, which takes the update
		// or insert path depending on whether a row was found.
		ret.playcount++;
		saveGameHistory(ret);
		
	}
	
	/**
	 * Adds one to the count inside SQL and sets the updated time to now for every row with this
	 * GUID. It inserts nothing when no row matches, and a NULL count stays NULL because 1+NULL is
	 * NULL in SQL.
	 */
	public void updatePlayCount(String guid) {
		mDb.execSQL("UPDATE " + DATABASE_TABLE_GAMES + " SET "
				+ KEY_PLAYCOUNT +" = 1+" + KEY_PLAYCOUNT + ", "
				+ KEY_UPDATED + " = ? WHERE "
				+ KEY_GUID + " = ?",
				new String[] { String.valueOf(System.currentTimeMillis()), guid });
	}
	
	/**
	 * Deletes from the same games table as deleteGame.
	 */
	public boolean deleteGameHistory(long rowId) {
		return mDb.delete(DATABASE_TABLE_GAMES, KEY_ROWID + "= ?",
				new String[] { String.valueOf(rowId) }) > 0;
	}
	
	//Launcher history
	public void updateHistory(String host, String name, String guid, String url,
			String product, String platform, String client) {
		// Launcher history uses the same upsert as the JSON overload, but type is always "custom",
		// featured is always false, the client goes in the browser column, and host, product and
		// platform go into the attributes.
		GameHistory ret = loadGameHistoryByGuid(guid);
		if(ret == null) {
			ret = new GameHistory();
			ret.guid = guid;
			ret.created = new Time();
			ret.created.set(System.currentTimeMillis());
		}
		ret.name = name;
		ret.url = url;
		ret.type = "custom";
		ret.featured = false;
		ret.browser = client;
		if(ret.attributes == null) {
			ret.attributes = new JSONObject();
		}
		if(ret.updated == null) {
			ret.updated = new Time();
		}
		ret.attributes.put("product", product);
		ret.attributes.put("platform", platform);
		ret.attributes.put("host", host);
		ret.updated.set(System.currentTimeMillis());
		ret.playcount++;
		saveGameHistory(ret);
	}

	/**
	 * Database file name and schema version.
	 */
	private static final String DATABASE_NAME = 
			"data";	
	/**
	 * Raising this number makes the next open() run onUpgrade on an existing database file.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * Used only to open the database and to create or migrate its tables; the adapter keeps no
	 * other link to it.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private Context context;
		
		DatabaseHelper(Context context) {
			// A null cursor factory makes SQLiteOpenHelper use its default cursors.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		/**
		 * Runs only when the database file does not exist yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_DATABASE_TABLE_GAMES);
			db.execSQL(CREATE_DATABASE_TABLE_CLIENTS);
		}

		/**
		 * Runs for any version increase without looking at oldVersion or newVersion. It has to use
		 * the static overloads because mDb is not set until getWritableDatabase, which is running
		 * at this point, returns.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// The tables are rebuilt from scratch; the existing consoles
			// and history are kept and written back afterwards.
			
			// SO FIRST WE BACK UP THE DATABASE CONTENT
			
			// Backup consoles
			LinkedList<Console> consoles = new LinkedList<Console>();
			Console c = null;
			// The rows are read before anything is dropped, since dropping the tables loses their
			// contents.
			Cursor s = fetchConsoles(db, KEY_NAME + " ASC");
			if(s != null) {
				if(s.moveToFirst()) {
					do {
						// The load methods read columns by name, and a column missing from the old
						// schema reads as null.
						c = loadConsole(s);
						consoles.add(c);
					} while(s.moveToNext());
				}
				s.close();
			}
			
			// Backup history
			LinkedList<GameHistory> history = new LinkedList<GameHistory>();
			GameHistory h = null;
			s = fetchGameHistory(db, KEY_NAME + " ASC");
			if(s != null) {
				if(s.moveToFirst()) {
					do {
						h = loadGameHistory(s);
						history.add(h);
					} while(s.moveToNext());
				}
				s.close();
			}
			
			
			// Drop tables and recreate
			db.execSQL(DROP_DATABASE_TABLE_CLIENTS);
			db.execSQL(DROP_DATABASE_TABLE_GAMES);
			
			// Both tables are rebuilt with the current schema definitions.
			db.execSQL(CREATE_DATABASE_TABLE_GAMES);
			db.execSQL(CREATE_DATABASE_TABLE_CLIENTS);
			
			// Restore database with existing objects
			if(!consoles.isEmpty()) {
				for(Console cc : consoles) {
					// Clearing the id makes saveConsole insert the row, because the rebuilt table
					// is empty. Rows get new ids in name order instead of their old ones.
					cc.id = null;
					saveConsole(db, cc);
				}
			}
			
			if(!history.isEmpty()) {
				for(GameHistory hh : history) {
					hh.id = null;
					// Restoring through saveGameHistory keeps each play count, whereas saveGame
					// would reset it to 0.
					saveGameHistory(db, hh);
				}
			}
			
		}
	}
}
