/*
 * Shared constants that the content provider and its callers must agree on: the provider
 * authority, the article and channel collection URIs, the MIME types that getType returns, and the
 * column names and ORDER BY fragments for each table. The column strings must equal the column
 * names in XSQLiteHelper's CREATE TABLE statements, because the provider's projection maps pass
 * them through unchanged. The article and channel default sort orders are what the provider uses
 * when a caller's sort order is empty.
 */
package com.galdelin.szpaper.data;

import android.net.Uri;

public class CPConsts {

	/**
	 * Every pattern in the provider's UriMatcher is registered under this authority, so a URI with
	 * any other authority matches nothing and the provider throws IllegalArgumentException.
	 */
	public static final String AUTHORITY = "com.angelshine.provider";
	/**
	 * Insert builds its returned item URI by appending the new row's articleId to this URI.
	 * Limited queries register their cursors on this URI so that they see changes.
	 */
	public static final Uri ARTICLE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/articles");
	/**
	 * Appending a number gives the channels item URI, and the provider resolves that number
	 * against the channelId column, not _id.
	 */
	public static final Uri CHANNEL_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/channels");

	public static final String ARTICLE_CONTENT_TYPE = "vnd.android.cursor.dir/com.galdelin.szpaper-articles";
	public static final String ARTICLE_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.galdelin.szpaper-articles-item";

	public static final String CHANNEL_CONTENT_TYPE = "vnd.android.cursor.dir/com.galdelin.szpaper-channels";
	public static final String CHANNEL_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.galdelin.szpaper-channels-item";

	/**
	 * Several constant names differ from the column text: PUBTIME is "date", SOURCEID is "source",
	 * IMGURLS is "listImg" and CMT_NUMBER is "commentCount". SQL and projections must use the
	 * string value.
	 */
	public interface ArticleCols {
		public static final String _ID = "_id";
		/**
		 * This is the external article id, which is unique in the table. Item URIs and by-id
		 * query, update and delete all key on it rather than on _id.
		 */
		public static final String ARTICLE_ID = "articleId";
		public static final String TITLE = "title";
		public static final String PUBTIME = "date";
		public static final String SUMMARY = "summary";
		public static final String SOURCEID = "source";
		public static final String SOURCENAME = "sourceName";
		public static final String CHANNELID = "channelId";
		public static final String RELATECHID = "relatechid";
		public static final String IMGURLS = "listImg";
		public static final String IMGURL = "imageUrl";
		public static final String THUMBNAIL = "thumbnail";
		public static final String URL = "url";
		public static final String CONTENT = "content";
		public static final String CMT_CLOSED = "cmt_closed";
		public static final String CMT_NUMBER = "commentCount";
		public static final String LOVE_NUMBER = "love_num";
		public static final String ISAD = "isad";
		public static final String ISREAD = "isread";
		public static final String ISLOVE = "islove";
		public static final String ISHATE = "ishate";
		public static final String ISCOLLECT = "iscollect";
		public static final String ISTOREAD = "istoread";
		public static final String TYPE = "type";

		public static final String SMALLIMG = "smallImg";
		public static final String TOPICNAME = "topicName";
		public static final String HIT = "hit";
		public static final String ISRECOMMEND = "isRecommend";

		public static final String TOPICID = "topicId";

		public static final String ISPRAISE = "ispraise";
		public static final String PRAISECOUNT = "praisecount";
		public static final String HATECOUNT = "hatecount";
		public static final String ISTOP = "istop";

		/**
		 * The date column is varchar, so this orders by a localized text comparison of the stored
		 * strings, not by a numeric or date comparison.
		 */
		public static final String DEFAULT_SORT_ORDER = PUBTIME
				+ " COLLATE LOCALIZED DESC";

	}

	/**
	 * The provider matches no URI for the action, attribute, source or note tables, so none of its
	 * paths use these column sets.
	 */
	public interface ActionCols {
		public static final String _ID = "_id";
		public static final String ARTICLEID = "art_id";
		public static final String TYPE = "type";
		public static final String PARAM_INT = "param_int";
		public static final String PARAM_STR = "param_str";
		public static final String DEFAULT_SORT_ORDER = _ID
				+ " COLLATE LOCALIZED DESC";
	}

	public interface AttributeCols {
		public static final String _ID = "_id";
		public static final String ARTICLEID = "art_id";
		public static final String TYPE = "type";
		public static final String SAVETIME = "savetime";
		public static final String DEFAULT_SORT_ORDER = _ID
				+ " COLLATE LOCALIZED DESC";
	}

	/**
	 * PROGRESS exists in the channel table but is not a key in the provider's channel projection
	 * map, so a provider query cannot request it.
	 */
	public interface ChannelCols {
		public static final String _ID = "_id";
		public static final String CHANNELID = "channelId";
		public static final String ORDERID = "orderid";
		public static final String NAME = "channelName";
		public static final String SOURCES = "sources";
		public static final String ONLYSRC = "onlysrc";
		public static final String ISSELECT = "isselect";
		public static final String ISOFFLINE = "isoffline";
		public static final String PROGRESS = "progress";
		public static final String IMGURL = "imageUrl";
		public static final String REFRESH = "refresh_time";

		/**
		 * Selected channels (isselect 1) come first, and each group is in ascending orderid.
		 */
		public static final String SORT_ORDER_ORDERID = ISSELECT
				+ " DESC,orderid ASC ";
		public static final String SORT_ORDER_SELECT = ISSELECT
				+ " COLLATE LOCALIZED DESC";
		/**
		 * This expands to "orderid,channelId COLLATE LOCALIZED ASC". The collation and ASC apply
		 * only to channelId, and orderid sorts in SQLite's default ascending order.
		 */
		public static final String DEFAULT_SORT_ORDER = ORDERID
				+ ","
				+ CHANNELID
				+ " COLLATE LOCALIZED ASC";
	}

	public interface SourceCols {
		public static final String _ID = "_id";
		public static final String SOURCEID = "sourceId";
		public static final String NAME = "sourceName";
		public static final String IMGURL = "imageUrl";
		public static final String CHANNELS = "channels";
		public static final String DEFAULT_SORT_ORDER = SOURCEID
				+ " COLLATE LOCALIZED ASC";
	}

	public interface NoteCols {
		public static final String _ID = "_id";
		public static final String ARTICLEID = "art_id";
		public static final String TYPE = "type";
		public static final String CONTENT = "content";
		public static final String FILENAME = "filename";
		public static final String LENGTH = "length";
		public static final String TIME = "notetime";
		public static final String DEFAULT_SORT_ORDER = _ID
				+ " COLLATE LOCALIZED DESC";
	}
}
