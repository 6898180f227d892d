/*
 * Defines and maintains the SQLite schema read by the content provider. SQLiteOpenHelper opens
 * "Readle.db" and calls onCreate for a new file, or onUpgrade when the stored version is below
 * DB_VERSION, inside a transaction. onCreate runs six CREATE TABLE statements. onUpgrade rebuilds
 * the article table and adds any channel columns or attribute table that the existing file lacks.
 * Column names here must match the CPConsts constants that the provider uses.
 */
package com.galdelin.szpaper.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class XSQLiteHelper extends SQLiteOpenHelper {

	public interface Table {
		public static final String ARTICLE = "article";
		public static final String CHANNEL = "channel";
		public static final String SOURCE = "source";
		public static final String NOTE = "note";
		public static final String ACTION = "action";
		public static final String ATTRIBUTE = "attribute";
		public static final String IMGAD = "imgad";
	}

	private static final String DB_PATH = "Readle.db";
	private static final String DB_NAME = "Readle.db";
	/**
	 * Raising this number runs onUpgrade on existing databases, and onUpgrade discards every
	 * stored article.
	 */
	private static final int DB_VERSION = 6;

	/**
	 * UNIQUE(articleId) means that a second row with the same articleId fails to insert, and
	 * because the default is 0, at most one row can omit it.
	 */
	private static final String SQL_C_ARTICLE = "CREATE TABLE article ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "articleId INTEGER NOT NULL DEFAULT 0,"
			+ "title varchar,"
			+ "date varchar,"
			+ "summary varchar,"
			+ "source INTEGER NOT NULL DEFAULT 0,"
			+ "sourceName varchar,"
			+ "channelId INTEGER NOT NULL DEFAULT 0,"
			+ "relatechid INTEGER,"
			+ "url varchar,"
			+ "listImg varchar,"
			+ "imageUrl varchar,"
			+ "thumbnail varchar,"
			+ "smallImg varchar,"
			+ "topicName varchar,"
			+ "hit INTEGER NOT NULL DEFAULT 0,"
			+ "isRecommend INTEGER NOT NULL DEFAULT 0,"
			+ "topicId INTEGER NOT NULL DEFAULT 0,"
			+ "ispraise INTEGER NOT NULL DEFAULT 0,"
			+ "praisecount INTEGER NOT NULL DEFAULT 0,"
			+ "hatecount INTEGER NOT NULL DEFAULT 0,"
			+ "type INTEGER NOT NULL DEFAULT 0,"
			+ "istop INTEGER NOT NULL DEFAULT 0,"
			+ "cmt_closed INTEGER NOT NULL DEFAULT 0,"
			+ "commentCount INTEGER NOT NULL DEFAULT 0,"
			+ "love_num INTEGER NOT NULL DEFAULT 0,"
			+ "isad INTEGER NOT NULL DEFAULT 0,"
			+ "isread INTEGER NOT NULL DEFAULT 0,"
			+ "islove INTEGER NOT NULL DEFAULT 0,"
			+ "ishate INTEGER NOT NULL DEFAULT 0,"
			+ "iscollect INTEGER NOT NULL DEFAULT 0,"
			+ "istoread INTEGER NOT NULL DEFAULT 0," 
			+ "UNIQUE(articleId))";

	/**
	 * Each channelId may appear once. orderid is nullable, so channels without it sort by SQLite's
	 * NULL ordering.
	 */
	private static final String SQL_C_CHANNEL = "CREATE TABLE channel ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "channelId INTEGER NOT NULL DEFAULT 0,"
			+ "orderid INTEGER,"
			+ "channelName varchar,"
			+ "sources varchar,"
			+ "refresh_time varchar,"
			+ "onlysrc INTEGER NOT NULL DEFAULT 0,"
			+ "isselect INTEGER NOT NULL DEFAULT 0,"
			+ "isoffline INTEGER NOT NULL DEFAULT 0,"
			+ "progress INTEGER NOT NULL DEFAULT 0,"
			+ "imageUrl varchar," + "UNIQUE(channelId))";

	private static final String SQL_C_SOURCE = "CREATE TABLE source ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "sourceId INTEGER NOT NULL DEFAULT 0," + "sourceName varchar,"
			+ "channels varchar," + "imageUrl varchar,"
			+ "UNIQUE(sourceId)"
			+ ")";

	private static final String SQL_C_NOTE = "CREATE TABLE note ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "art_id INTEGER NOT NULL DEFAULT 0,"
			+ "type INTEGER NOT NULL DEFAULT 1," + "content varchar,"
			+ "filename varchar," + "length INTEGER DEFAULT 0,"
			+ "notetime varchar," + "UNIQUE(_id)" + ")";

	private static final String SQL_C_ACTION = "CREATE TABLE action ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "art_id INTEGER NOT NULL DEFAULT 0,"
			+ "type INTEGER NOT NULL DEFAULT 1," + "param_int INTEGER ,"
			+ "param_str varchar," + "UNIQUE(_id)" + ")";
	/**
	 * The named constraint allows one row per (art_id, type) pair.
	 */
	private static final String SQL_C_ATTRIBUTE = "CREATE TABLE attribute ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "art_id INTEGER NOT NULL DEFAULT 0,"
			+ "type INTEGER NOT NULL DEFAULT 1," + "savetime varchar ,"
			+ "CONSTRAINT attr_idx UNIQUE (art_id,type)" + ")";

	private static final String SQL_D_ARTICLE = "DROP TABLE IF EXISTS article;";
	private static final String SQL_D_CHANNEL = "DROP TABLE IF EXISTS channel;";
	private static final String SQL_D_SOURCE = "DROP TABLE IF EXISTS source;";
	private static final String SQL_D_NOTE = "DROP TABLE IF EXISTS note;";
	private static final String SQL_D_ACTION = "DROP TABLE IF EXISTS action;";
	private static final String SQL_D_IMGAD = "DROP TABLE IF EXISTS imgad;";

	/**
	 * These add columns that the current channel and article CREATE statements already contain.
	 * onUpgrade uses the channel ones only for a channel table that lacks them, and the existing
	 * rows get NULL in the new column.
	 */
	private static final String SQL_A_CHANNEL_1_1_0 = "ALTER TABLE channel ADD orderid INTEGER;";
	private static final String SQL_A_ARTICLE_1_2_0 = "ALTER TABLE article ADD thumbnail varchar;";
	private static final String SQL_A_CHANNEL_1_2_0 = "ALTER TABLE channel ADD refresh_time varchar;";

	public XSQLiteHelper(Context context) {
		// DB_PATH is used as the database name, so the file is resolved inside the app's database
		// directory.
		super(context, DB_PATH, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_C_ARTICLE);
		db.execSQL(SQL_C_CHANNEL);
		db.execSQL(SQL_C_SOURCE);
		db.execSQL(SQL_C_NOTE);
		db.execSQL(SQL_C_ACTION);
		db.execSQL(SQL_C_ATTRIBUTE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every version change drops and recreates the article table, so all stored articles are
		// lost. The other tables keep their rows; the channel columns and the attribute table that
		// later versions added are added when missing.
		db.execSQL(SQL_D_ARTICLE);
		// The switch has only a default branch, so every oldVersion takes the same path.
		switch (oldVersion) {
		default:
			db.execSQL(SQL_C_ARTICLE);
			// LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
			// getColumnIndex returns -1 exactly for columns the table lacks.
			Cursor channel = db.rawQuery("SELECT * FROM channel LIMIT 0", null);
			if (channel.getColumnIndex("orderid") < 0) {
				db.execSQL(SQL_A_CHANNEL_1_1_0);
			}
			if (channel.getColumnIndex("refresh_time") < 0) {
				db.execSQL(SQL_A_CHANNEL_1_2_0);
			}
			// Closed before the next statement, so the cursor is not left open.
			channel.close();
			// IF NOT EXISTS makes this a no-op when the attribute table already exists, and
			// creates it when upgrading a file that has none.
			db.execSQL(SQL_C_ATTRIBUTE.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS"));
		}
	}

}
