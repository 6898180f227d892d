/*
 * Exposes the article and channel SQLite tables through an Android ContentProvider. A static
 * UriMatcher turns each URI into a code, and each operation switches on that code to choose the
 * table, an extra where clause for item URIs and a default sort order. Queries go through
 * SQLiteQueryBuilder limited by a per-table projection map. Item URIs end in an articleId or
 * channelId value, not a row _id. Insert, update and delete accept only article URIs, and each
 * write notifies the ContentResolver so that cursors registered by query can requery.
 */
package com.galdelin.szpaper.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galdelin.szpaper.data.CPConsts.ArticleCols;
import com.galdelin.szpaper.data.CPConsts.ChannelCols;

import java.util.HashMap;
import java.util.List;

public class XContentProvider extends ContentProvider {

	private static final String TAG = "XContentProvider";
	private static final boolean DEBUG = true;

	private static final int ARTICLES = 1;
	private static final int ARTICLES_ID = 2;
	/**
	 * Queries on this code use the third path segment as the SQL LIMIT string.
	 */
	private static final int ARTICLES_LIMIT = 3;
	
	private static final int CHANNELS = 7;
	private static final int CHANNELS_ID = 8;

	/**
	 * Expands to "article.articleId=?". Query puts the URI's id first in the selection arguments
	 * so that this placeholder binds before any placeholder in the caller's selection.
	 */
	private static final String SQL_WHERE_ARTICLE_ID = XSQLiteHelper.Table.ARTICLE
			+ "."
			+ ArticleCols.ARTICLE_ID
			+ "=?";
	
	private static final String SQL_WHERE_CHANNEL_ID = XSQLiteHelper.Table.CHANNEL
			+ "."
			+ ChannelCols.CHANNELID
			+ "=?";

	/**
	 * Set in onCreate and nulled by shutdown, every operation dereferences it, so each one assumes
	 * onCreate has run and shutdown has not.
	 */
	private XSQLiteHelper dbHelper;

	private static final UriMatcher uriMatcher;
	static {
		// The root URI and any unregistered path return NO_MATCH, so every operation falls to its
		// default branch and throws.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(CPConsts.AUTHORITY, "articles", ARTICLES);
		uriMatcher.addURI(CPConsts.AUTHORITY, "articles/#", ARTICLES_ID);
		// The "*" matches exactly one segment of any text, so "articles/limit/20" matches, while
		// "articles/limit" alone matches no pattern.
		uriMatcher.addURI(CPConsts.AUTHORITY, "articles/limit/*", ARTICLES_LIMIT);
		uriMatcher.addURI(CPConsts.AUTHORITY, "channels", CHANNELS);
		uriMatcher.addURI(CPConsts.AUTHORITY, "channels/#", CHANNELS_ID);
	}

	// projection maps
	private static final HashMap<String, String> articelProjectionMap;
	static {
		// Every entry maps a column to itself. SQLiteQueryBuilder rejects requested columns that
		// are not keys, and a null projection selects all the mapped columns.
		articelProjectionMap = new HashMap<String, String>();
		articelProjectionMap.put(ArticleCols._ID, ArticleCols._ID);
		articelProjectionMap.put(ArticleCols.ARTICLE_ID, ArticleCols.ARTICLE_ID);
		articelProjectionMap.put(ArticleCols.TITLE, ArticleCols.TITLE);
		articelProjectionMap.put(ArticleCols.PUBTIME, ArticleCols.PUBTIME);
		articelProjectionMap.put(ArticleCols.SUMMARY, ArticleCols.SUMMARY);
		articelProjectionMap.put(ArticleCols.SOURCEID, ArticleCols.SOURCEID);
		articelProjectionMap.put(ArticleCols.SOURCENAME, ArticleCols.SOURCENAME);
		articelProjectionMap.put(ArticleCols.CHANNELID, ArticleCols.CHANNELID);
		articelProjectionMap.put(ArticleCols.RELATECHID, ArticleCols.RELATECHID);
		articelProjectionMap.put(ArticleCols.IMGURLS, ArticleCols.IMGURLS);
		articelProjectionMap.put(ArticleCols.IMGURL, ArticleCols.IMGURL);
		articelProjectionMap.put(ArticleCols.URL, ArticleCols.URL);
		articelProjectionMap.put(ArticleCols.CMT_CLOSED, ArticleCols.CMT_CLOSED);
		articelProjectionMap.put(ArticleCols.CMT_NUMBER, ArticleCols.CMT_NUMBER);
		articelProjectionMap.put(ArticleCols.LOVE_NUMBER,
				ArticleCols.LOVE_NUMBER);
		articelProjectionMap.put(ArticleCols.ISAD, ArticleCols.ISAD);
		articelProjectionMap.put(ArticleCols.ISREAD, ArticleCols.ISREAD);
		articelProjectionMap.put(ArticleCols.ISLOVE, ArticleCols.ISLOVE);
		articelProjectionMap.put(ArticleCols.ISHATE, ArticleCols.ISHATE);
		articelProjectionMap.put(ArticleCols.ISCOLLECT, ArticleCols.ISCOLLECT);
		articelProjectionMap.put(ArticleCols.ISTOREAD, ArticleCols.ISTOREAD);
		articelProjectionMap.put(ArticleCols.THUMBNAIL, ArticleCols.THUMBNAIL);
		articelProjectionMap.put(ArticleCols.TYPE, ArticleCols.TYPE);

		articelProjectionMap.put(ArticleCols.SMALLIMG, ArticleCols.SMALLIMG);
		articelProjectionMap.put(ArticleCols.TOPICNAME, ArticleCols.TOPICNAME);
		articelProjectionMap.put(ArticleCols.HIT, ArticleCols.HIT);
		articelProjectionMap.put(ArticleCols.ISRECOMMEND,
				ArticleCols.ISRECOMMEND);
		articelProjectionMap.put(ArticleCols.TOPICID, ArticleCols.TOPICID);

		articelProjectionMap.put(ArticleCols.ISPRAISE, ArticleCols.ISPRAISE);
		articelProjectionMap.put(ArticleCols.PRAISECOUNT,
				ArticleCols.PRAISECOUNT);
		articelProjectionMap.put(ArticleCols.HATECOUNT, ArticleCols.HATECOUNT);
		articelProjectionMap.put(ArticleCols.ISTOP,  ArticleCols.ISTOP);
	}

	private static final HashMap<String, String> channelProjectionMap;
	static {
		channelProjectionMap = new HashMap<String, String>();
		channelProjectionMap.put(ChannelCols._ID, ChannelCols._ID);
		channelProjectionMap.put(ChannelCols.NAME, ChannelCols.NAME);
		channelProjectionMap.put(ChannelCols.SOURCES, ChannelCols.SOURCES);
		channelProjectionMap.put(ChannelCols.CHANNELID, ChannelCols.CHANNELID);
		channelProjectionMap.put(ChannelCols.IMGURL, ChannelCols.IMGURL);
		channelProjectionMap.put(ChannelCols.ISSELECT, ChannelCols.ISSELECT);
		channelProjectionMap.put(ChannelCols.ONLYSRC, ChannelCols.ONLYSRC);
		channelProjectionMap.put(ChannelCols.ISOFFLINE, ChannelCols.ISOFFLINE);
		channelProjectionMap.put(ChannelCols.ORDERID, ChannelCols.ORDERID);
		channelProjectionMap.put(ChannelCols.REFRESH, ChannelCols.REFRESH);
	}

	@Override
	public boolean onCreate() {
		// Constructing the helper does not open the file. Each operation opens it lazily through
		// getReadableDatabase or getWritableDatabase, and that call runs the helper's create or
		// upgrade first when needed.
		dbHelper = new XSQLiteHelper(getContext());
		return true;
	}

	@Override
	public void shutdown() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Unmatched URIs throw instead of returning null.
		switch (uriMatcher.match(uri)) {
		case ARTICLES:
		case ARTICLES_LIMIT:
			type = CPConsts.ARTICLE_CONTENT_TYPE;
			break;
		case ARTICLES_ID:
			type = CPConsts.ARTICLE_CONTENT_ITEM_TYPE;
			break;
		case CHANNELS:
			type = CPConsts.CHANNEL_CONTENT_TYPE;
			break;
		case CHANNELS_ID:
			type = CPConsts.CHANNEL_CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unkonwn URL " + uri);
		}

		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (DEBUG)
			Log.d(TAG, "query uri:" + uri);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The limit stays null except for limit URIs, and null adds no LIMIT clause.
		String limit = null;
		switch (uriMatcher.match(uri)) {
		case ARTICLES:
			qb.setTables(XSQLiteHelper.Table.ARTICLE);
			qb.setProjectionMap(articelProjectionMap);
			if (TextUtils.isEmpty(sortOrder))
				sortOrder = ArticleCols.DEFAULT_SORT_ORDER;
			break;
		case ARTICLES_ID:
			qb.setTables(XSQLiteHelper.Table.ARTICLE);
			// For example, "articles/42" with selection "type=?" and args {"1"} gives args
			// {"42","1"}, matching the order of the appended articleId clause and then the
			// caller's clause.
			selectionArgs = insertSelectionArg(selectionArgs,
					uri.getLastPathSegment());
			qb.appendWhere(SQL_WHERE_ARTICLE_ID);
			qb.setProjectionMap(articelProjectionMap);
			if (TextUtils.isEmpty(sortOrder))
				sortOrder = ArticleCols.DEFAULT_SORT_ORDER;
			break;
		case ARTICLES_LIMIT:
			qb.setTables(XSQLiteHelper.Table.ARTICLE);
			qb.setProjectionMap(articelProjectionMap);
			if (TextUtils.isEmpty(sortOrder))
				sortOrder = ArticleCols.DEFAULT_SORT_ORDER;
			try {
				List<String> pathSegments = uri.getPathSegments();
				// "articles/limit/20" has the segments ["articles","limit","20"], so index 2 is
				// "20". The text goes to SQLiteQueryBuilder as the LIMIT string without parsing.
				limit = pathSegments.get(2);
			} catch (Exception e) {
				Log.e(TAG, "cann't parse limit,will query with no limit.");
			}
			// Changes are notified on "articles" or on an article's own URI, never under "limit",
			// so the cursor watches "articles" and its descendants.
			uri = CPConsts.ARTICLE_CONTENT_URI;
			break;
		case CHANNELS:
			qb.setTables(XSQLiteHelper.Table.CHANNEL);
			qb.setProjectionMap(channelProjectionMap);
			if (TextUtils.isEmpty(sortOrder))
				sortOrder = ChannelCols.DEFAULT_SORT_ORDER;
			break;
		case CHANNELS_ID:
			qb.setTables(XSQLiteHelper.Table.CHANNEL);
			selectionArgs = insertSelectionArg(selectionArgs,
					uri.getLastPathSegment());
			qb.appendWhere(SQL_WHERE_CHANNEL_ID);
			qb.setProjectionMap(channelProjectionMap);
			if (TextUtils.isEmpty(sortOrder))
				sortOrder = ChannelCols.DEFAULT_SORT_ORDER;
			break;
		default:
			throw new IllegalArgumentException("Unknown query URL " + uri);
		}

		// No GROUP BY or HAVING is ever applied.
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder, limit);
		// For item queries the cursor watches the item URI itself. For limit queries it watches
		// the "articles" URI set above.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Returns a new array whose first slot is arg, because the appended id clause's placeholder
	 * precedes the caller's placeholders. For example, null gives {arg}, and {"a","b"} gives
	 * {arg,"a","b"}.
	 */
	private String[] insertSelectionArg(String[] selectionArgs, String arg) {
		String[] newSelectionArgs;
		if (selectionArgs == null) {
			newSelectionArgs = new String[] { arg };
		} else {
			int newLength = selectionArgs.length + 1;
			newSelectionArgs = new String[newLength];
			newSelectionArgs[0] = arg;
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1,
					selectionArgs.length);
		}
		return newSelectionArgs;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (DEBUG)
			Log.d(TAG, "insert uri:" + uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case ARTICLES:
			// SQLiteDatabase.insert returns -1 on failure, including a clash with
			// UNIQUE(articleId), and that case reaches the SQLException below.
			long rowId = db.insert(XSQLiteHelper.Table.ARTICLE, null, values);
			if (rowId > 0) {
				// Item URIs are matched against articleId, so the new row's articleId names it.
				Uri newuri = ContentUris.withAppendedId(
						CPConsts.ARTICLE_CONTENT_URI, DatabaseUtils.longForQuery(db,
								"SELECT " + ArticleCols.ARTICLE_ID + " FROM " + XSQLiteHelper.Table.ARTICLE
										+ " WHERE _id=?", new String[] { String.valueOf(rowId) }));
				// Notifying the item URI also reaches cursors registered on "articles", since
				// these registrations cover descendant URIs.
				getContext().getContentResolver().notifyChange(newuri, null);
				return newuri;
			}
			throw new SQLException("Failed to insert row into " + uri);
		default:
			throw new IllegalArgumentException("Unknown insert URL " + uri);
		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (DEBUG)
			Log.d(TAG, "delete uri:" + uri);
		// Only article URIs can be deleted. A channel URI throws.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String finalWhere;
		switch (uriMatcher.match(uri)) {
		case ARTICLES:
			// A null selection makes SQLiteDatabase.delete remove every article row.
			count = db.delete(XSQLiteHelper.Table.ARTICLE, selection,
					selectionArgs);
			break;
		case ARTICLES_ID:
			finalWhere = concatenateWhere(
					ArticleCols.ARTICLE_ID + " = " + ContentUris.parseId(uri),
					selection);
			count = db.delete(XSQLiteHelper.Table.ARTICLE, finalWhere,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown delete URL " + uri);
		}
		// Notifies even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Wraps each part in parentheses so that an OR inside either part cannot escape the AND. When
	 * both parts are empty it returns b, and the write then has no where clause and affects every
	 * row.
	 */
	public String concatenateWhere(String a, String b) {
		if (TextUtils.isEmpty(a)) {
			return b;
		}
		if (TextUtils.isEmpty(b)) {
			return a;
		}

		return "(" + a + ") AND (" + b + ")";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (DEBUG)
			Log.d(TAG, "update uri:" + uri);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		String finalWhere;
		switch (uriMatcher.match(uri)) {
		case ARTICLES:
			// Like delete, a null selection updates every article row.
			count = db.update(XSQLiteHelper.Table.ARTICLE, values, selection,
					selectionArgs);
			break;
		case ARTICLES_ID:
			finalWhere = concatenateWhere(
					ArticleCols.ARTICLE_ID + " = " + ContentUris.parseId(uri),
					selection);
			count = db.update(XSQLiteHelper.Table.ARTICLE, values, finalWhere,
					selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown update URL " + uri);
		}

		// The notification fires on the URI as given. For an item URI, only observers of that item
		// or its ancestors are told.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
