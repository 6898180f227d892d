/*
 * Acts as the app's data-access layer over one SQLite database obtained from XSQLiteHelper. It
 * stores articles, channels, sources, notes, logged actions and per-article attribute records.
 * Callers call init once with a Context and then use getInstance. Most public methods take the
 * shared handle through the reference-counted openDB, run their queries, and release it through
 * closeDB. Every write runs inside a single transaction, and many writes are upserts that try an
 * update by id and insert when no row matched. Reads turn each cursor row into an entity through
 * that entity's static parse and page with "offset,count" limits computed from a 1-based page
 * index.
 */
package com.galdelin.szpaper.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.galdelin.szpaper.data.CPConsts.ArticleCols;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.Note;
import com.galdelin.szpaper.entity.Source;
import com.galdelin.szpaper.entity.UserAction;
import com.galdelin.szpaper.enums.ActionType;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance serves every caller, and the database handle and its counter are instance fields.
 * Each method therefore pairs openDB with closeDB instead of keeping a handle of its own.
 */
public class DBDataHelper {
	/**
	 * Created once in the private constructor. Its getWritableDatabase supplies the handle that
	 * openDB hands out.
	 */
	private XSQLiteHelper dbHelper;

	/**
	 * Set when the open count goes from 0 to 1 and closed when it returns to 0. Between those
	 * points every caller of openDB receives this same object.
	 */
	private SQLiteDatabase database;

	/**
	 * Counts openDB calls not yet matched by closeDB. Both methods are synchronized, so the count
	 * change and the open or close happen together.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	private static DBDataHelper INSTANCE;

	/**
	 * Holds the Context from the first init call only, since later calls do not replace it.
	 * getInstance relies on it to rebuild INSTANCE.
	 */
	private static Context mContext;

	private DBDataHelper(Context context) {
		this.dbHelper = new XSQLiteHelper(context);
	}

	/**
	 * Synchronized on the class, so concurrent first calls still create one instance. The given
	 * context goes both into mContext (when unset) and into the new helper.
	 */
	public synchronized static DBDataHelper init(Context context) {
		if (mContext == null) {
			mContext = context;
		}
		if (INSTANCE == null) {
			INSTANCE = new DBDataHelper(context);
		}
		return INSTANCE;
	}

	/**
	 * Throws IllegalStateException unless init ran first. If INSTANCE is null, it is rebuilt with
	 * the stored context.
	 */
	public synchronized static DBDataHelper getInstance() {
		if (mContext == null) {
			throw new IllegalStateException("You should call init() before get it!");
		}
		if (INSTANCE == null) {
			init(mContext);
		}
		return INSTANCE;
	}

	private static final String TAG = "DBDataHelper";

	// 引用计数：第一次打开时获取数据库，最后一次关闭时释放
	private synchronized SQLiteDatabase openDB() {
		// Only the first opener fetches the handle. For example, a first caller moves the count to
		// 1 and opens it, and a second caller moves it to 2 and reuses it. Each openDB must be
		// matched by exactly one closeDB.
		if (mOpenCounter.incrementAndGet() == 1) {
			database = dbHelper.getWritableDatabase();
		}
		return database;
	}

	private synchronized void closeDB() {
		// Going from 2 to 1 leaves the handle open for the other user. Going from 1 to 0 closes
		// it, and the next openDB reopens it.
		if (mOpenCounter.decrementAndGet() == 0) {
			database.close();
		}
	}

	// 将逗号分隔的ID串拆分为参数数组
	private static String[] splitIds(String ids) {
		List<String> list = new ArrayList<String>();
		// A null or empty string yields an empty array.
		if (!TextUtils.isEmpty(ids)) {
			for (String part : ids.split(",")) {
				String p = part.trim();
				// Blank parts are dropped, so " 3, ,5," gives ["3","5"].
				if (p.length() > 0) {
					list.add(p);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	// 生成指定数量的占位符，如 ?,?,?
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		// A count of 3 gives "?,?,?", and a count of 0 gives an empty string. Callers bind the
		// array from splitIds against this list, so both must have the same length.
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.toString();
	}

	/**
	 * 把新来的文章更新到文章表中
	 *
	 * @param articles
	 */
	public void addArticles(Article... articles) {
		// A null array returns without opening the database. An empty array still opens it and
		// commits nothing.
		if (articles == null) {
			return;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			for (Article article : articles) {
				ContentValues value = new ContentValues();
				value.put("articleId", article.getArticleId());
				value.put("channelId", article.getChannelId());
				value.put("title", article.getTitle());
				// A null time is stored as the current moment. It is formatted with Article.DFT,
				// which getArticlesWithNoteNum and getAttributes use to parse it back.
				value.put("date", Article.DFT.format(article.getTime() == null ? new Date() : article.getTime()));
				value.put("summary", article.getSummary());
				value.put("url", article.getUrl());
				value.put("source", article.getSource());
				value.put("sourceName", article.getSourceName());
				value.put("love_num", article.getLoves());
				value.put("commentCount", article.getCmts());
				value.put("thumbnail", article.getThumbnail());
				value.put("type", article.getType());
				value.put("ispraise", article.getIsPraise());
				value.put("praisecount", article.getPraiseCount());
				value.put("hatecount", article.getHateCount());
				// Upsert keyed by articleId: update the matching row, and insert only when no row
				// changed. Columns not put here, such as iscollect or istoread, keep their values
				// on update.
				int num = db.update("article", value, "articleId=?", new String[]{String.valueOf(article.getArticleId())});
				if (num < 1) {
					// "summary" is the column SQLite may set to null when the values are empty.
					// That cannot happen here, because articleId is always put.
					db.insert("article", "summary", value);
				}
			}
			// Reached only when every row succeeded. Any exception skips it, so endTransaction
			// rolls back the whole batch, and the exception is then dropped.
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 把新来的文章更新到文章表中
	 *
	 * @param articles
	 */
	public void addArticles(List<Article> articles) {
		// Unlike the varargs form, an empty list returns before the database is opened.
		if (articles == null || articles.isEmpty()) {
			return;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Walks the list from last to first, so newly inserted rows get larger _id values
			// toward the head of the list. For [A,B,C], C is inserted first and A gets the largest
			// _id. Reads ordered by _id DESC therefore return A,B,C, but only for inserted rows,
			// because updated rows keep their old _id.
			for (int i = articles.size() - 1; i >= 0; i--) {
				Article article = articles.get(i);
				ContentValues value = new ContentValues();
				value.put("articleId", article.getArticleId());
				value.put("channelId", article.getChannelId());
				value.put("title", article.getTitle());
				value.put("date", Article.DFT.format(article.getTime() == null ? new Date() : article.getTime()));
				value.put("summary", article.getSummary());
				value.put("source", article.getSource());
				value.put("url", article.getUrl());
				value.put("sourceName", article.getSourceName());
				value.put("love_num", article.getLoves());
				value.put("commentCount", article.getCmts());
				value.put("thumbnail", article.getThumbnail());
				value.put("imageUrl", article.getImgUrl());
				value.put("type", article.getType());
				value.put("smallImg", article.getSmallImg());
				value.put("topicName", article.getTopicName());
				value.put("hit", article.getHit());
				value.put("topicId", article.getTopicId());
				value.put("isRecommend", article.getIsRecommend());
				value.put("ispraise", article.getIsPraise());
				value.put("praisecount", article.getPraiseCount());
				value.put("hatecount", article.getHateCount());
				// Because istop is written on update too, any existing row with this articleId
				// becomes a non-banner row.
				value.put("istop", 0);
				int num = db.update("article", value, "articleId=?", new String[]{String.valueOf(article.getArticleId())});
				if (num < 1) {
					db.insert("article", "summary", value);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}


	/**
	 * 删除指定频道下的文章，并存入置顶文章
	 *
	 * @param topArticles
	 * @param cid
	 */
	public void addArticleTops(List<Article> topArticles, int cid) {
		// A null list returns early, but an empty list still runs the delete and so clears the
		// channel's banner rows.
		if (topArticles == null) {
			return;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so a failure leaves the channel's
			// old banner rows in place. Only the banner rows go: the list's rows keep their read
			// and favourite flags.
			db.delete("article", "channelId=? and istop=1", new String[]{String.valueOf(cid)});
			// Uses the same reverse order as addArticles(List), so reads by _id DESC return the
			// banners in list order.
			for (int i = topArticles.size() - 1; i >= 0; i--) {
				Article article = topArticles.get(i);
				ContentValues value = new ContentValues();
				value.put("articleId", article.getArticleId());
				value.put("channelId", article.getChannelId());
				value.put("title", article.getTitle());
				value.put("date", Article.DFT.format(article.getTime() == null ? new Date() : article.getTime()));
				value.put("summary", article.getSummary());
				value.put("source", article.getSource());
				value.put("url", article.getUrl());
				value.put("sourceName", article.getSourceName());
				value.put("love_num", article.getLoves());
				value.put("commentCount", article.getCmts());
				value.put("thumbnail", article.getThumbnail());
				value.put("type", article.getType());
				value.put("imageUrl", article.getImgUrl());
				value.put("smallImg", article.getSmallImg());
				value.put("topicName", article.getTopicName());
				value.put("hit", article.getHit());
				value.put("isRecommend", article.getIsRecommend());
				value.put("topicId", article.getTopicId());
				value.put("ispraise", article.getIsPraise());
				value.put("praisecount", article.getPraiseCount());
				value.put("hatecount", article.getHateCount());
				value.put("istop", 1);
				// Plain insert with no update step; an article the list already holds keeps its row.
				db.insert("article", "summary", value);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("");
		} finally {
			db.endTransaction();
		}
		closeDB();
	}


	/**
	 * 删除用户行为数据
	 *
	 * @param action
	 */
	public void deleteAction(UserAction action) {
		if (action == null) {
			return;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Works on the attribute table, not the action table, and matches rows by article id
			// and the action type's id. These are the same rows delAttribute removes.
			db.delete("attribute", "art_id=? and type =? ", new String[]{String.valueOf(action.getAid()), String.valueOf(action.getType().getId())});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 通过文章id删除对应文章
	 *
	 * @param artId
	 */
	public void deleteArticle(long artId) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Removes every row with this articleId, whether it is a banner, list or ad row.
			db.delete("article", "articleId=?", new String[]{String.valueOf(artId)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("");
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 删除非收藏或稍后读并且没有笔记的文章
	 *
	 * @return
	 */
	public boolean deleteNoUseArticles() {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Keeps any article that is collected, marked to read later, or referenced by at least
			// one note. Everything else is deleted.
			String sql = "delete from article where iscollect=0 and istoread=0 and not exists(select DISTINCT art_id from note where note.art_id==article.articleId)";
			db.execSQL(sql);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Returning from the catch still runs the finally block, so the transaction rolls
			// back, closeDB runs, and the caller gets false.
			return false;
		} finally {
			db.endTransaction();
			closeDB();
		}
		return true;
	}

	/**
	 * 更新频道内容
	 *
	 * @param channel
	 * @param vals
	 */
	public void updateChannel(Channel channel, ContentValues vals) {
		if (channel != null) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				// The caller's values are written as given. If no row has this channelId, nothing
				// is inserted.
				db.update("channel", vals, "channelId=?", new String[]{String.valueOf(channel.getId())});
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}
			closeDB();
		}
	}

	/**
	 * 更新频道内容
	 *
	 * @param chs
	 */
	public void updateChannels(Channel... chs) {
		if (chs == null || chs.length <= 0) {
			return;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			for (Channel ch : chs) {
				ContentValues vals = new ContentValues();
				// Only the sources column changes, and it is set to the channel's selected-source
				// string.
				vals.put("sources", ch.getSelectSrcsStr());
				db.update("channel", vals, "channelId=?", new String[]{String.valueOf(ch.getId())});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 更新频道选中状态
	 *
	 * @param selectChs
	 */
	public void updateChannelsSelect(String selectChs) {
		// A null or empty string returns early, so no channel is selected or unselected.
		if (TextUtils.isEmpty(selectChs)) {
			return;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// For example, "2,5" gives ids ["2","5"] and marks "?,?". Both updates use the same
			// marks, so the same argument array binds to each.
			String[] selectIds = splitIds(selectChs);
			String marks = placeholders(selectIds.length);
			ContentValues vals = new ContentValues();
			vals.put("isselect", 1);
			db.update("channel", vals, "channelId in (" + marks + ")", selectIds);
			ContentValues vals1 = new ContentValues();
			vals1.put("isselect", 0);
			// Rows with channelId 0 or below are never unselected here. This matches the
			// channelId>0 filter of the NoLove readers and delChannels.
			db.update("channel", vals1, "channelId>0 and channelId not in (" + marks + ")", selectIds);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 处理删除和新增和更新频道数据
	 *
	 * @param delchs
	 * @param updatechs
	 * @return
	 */
	public boolean dealChannels(String delchs, List<Channel> updatechs) {
		// The delete and the upserts share one transaction, so a failure in either rolls back both
		// and the method returns false.
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			if (!TextUtils.isEmpty(delchs)) {
				String[] delIds = splitIds(delchs);
				db.delete("channel","channelId in (" + placeholders(delIds.length) + ") ", delIds);
			}
			if(updatechs != null && updatechs.size() > 0){
				for (Channel ch : updatechs) {
					ContentValues vals = new ContentValues();
					vals.put("channelName", ch.getName());
					vals.put("imageUrl", ch.getImg());
					vals.put("orderid", ch.getOrderid());
					// Upsert keyed by channelId that writes only name, image and order. On update,
					// the isselect, sources, onlysrc and isoffline columns keep their stored
					// values.
					int ret = db.update("channel", vals, "channelId=? ", new String[]{String.valueOf(ch.getId())});
					if(ret <= 0){
						// channelId is added only for the insert, since the update already matches
						// it in the where clause.
						vals.put("channelId", ch.getId());
						db.insert("channel", "imageUrl", vals);
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			closeDB();
		}
		return true;
	}

	/**
	 * 处理删除和新增和更新频道数据
	 *
	 * @param delchs
	 * @param updatechs
	 * @return
	 */
	public boolean dealChannels(List<Channel> delchs, List<Channel> updatechs) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			if (delchs != null && delchs.size() > 0) {
				// Ids are joined with commas and the last comma is dropped. For example, ids 3 and
				// 7 give "3,7," and then "3,7". The non-empty check guarantees there is a comma to
				// drop.
				StringBuffer ids = new StringBuffer();
				for (Channel ch : delchs) {
					ids.append(ch.getId()).append(",");
				}
				String delchsId = ids.substring(0, ids.length() - 1);
				db.delete("channel","channelId in (" + delchsId + ") ", null);
			}
			if(updatechs != null && updatechs.size() > 0){
				for (Channel ch : updatechs) {
					ContentValues vals = new ContentValues();
					vals.put("channelName", ch.getName());
					vals.put("imageUrl", ch.getImg());
					vals.put("orderid", ch.getOrderid());
					int ret = db.update("channel", vals, "channelId=? ", new String[]{String.valueOf(ch.getId())});
					if(ret <= 0){
						vals.put("channelId", ch.getId());
						db.insert("channel", "imageUrl", vals);
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			closeDB();
		}
		return true;
	}

	public boolean delChannels(){
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Channels with id 0 or below survive, matching the other channelId>0 filters.
			db.delete("channel", "channelId>0", null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			closeDB();
		}
		return true;
	}

	public boolean delSources(){
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// A null where clause removes every source row.
			db.delete("source", null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			closeDB();
		}
		return true;
	}

	/**
	 * 处理删除和新增和更新来源数据
	 *
	 * @param delsrcs
	 * @param updatesrcs
	 * @return
	 */
	public boolean dealSources(String delsrcs, List<Source> updatesrcs) {
		// Mirrors dealChannels(String, List) on the source table, keyed by sourceId. An update
		// changes only name, image and the channel list.
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			if (!TextUtils.isEmpty(delsrcs)) {
				String[] delIds = splitIds(delsrcs);
				db.delete("source","sourceId in (" + placeholders(delIds.length) + ") ", delIds);
			}
			if(updatesrcs != null && updatesrcs.size() > 0){
				for (Source src : updatesrcs) {
					ContentValues vals = new ContentValues();
					vals.put("sourceName", src.getName());
					vals.put("imageUrl", src.getImg());
					vals.put("channels", src.getChannels());
					int ret = db.update("source", vals, "sourceId=? ", new String[]{String.valueOf(src.getId())});
					if(ret <= 0){
						vals.put("sourceId", src.getId());
						db.insert("source", "imageUrl", vals);
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			closeDB();
		}
		return true;
	}

	/**
	 * 处理删除和新增和更新来源数据
	 *
	 * @param delsrcs
	 * @param updatesrcs
	 * @return
	 */
	public boolean dealSources(List<Source> delsrcs, List<Source> updatesrcs) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			if (delsrcs != null && delsrcs.size() > 0) {
				// Builds the id list the same way as dealChannels(List, List); for example,
				// sources 4 and 9 give "4,9".
				StringBuffer ids = new StringBuffer();
				for (Source src : delsrcs) {
					ids.append(src.getId()).append(",");
				}
				String delsrcsId = ids.substring(0, ids.length() - 1);
				db.delete("source","sourceId in (" + delsrcsId + ") ", null);
			}
			if(updatesrcs != null && updatesrcs.size() > 0){
				for (Source src : updatesrcs) {
					ContentValues vals = new ContentValues();
					vals.put("sourceName", src.getName());
					vals.put("imageUrl", src.getImg());
					vals.put("channels", src.getChannels());
					int ret = db.update("source", vals, "sourceId=? ", new String[]{String.valueOf(src.getId())});
					if(ret <= 0){
						vals.put("sourceId", src.getId());
						db.insert("source", "imageUrl", vals);
					}
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			closeDB();
		}
		return true;
	}

	public void updateChannelsSrcs(List<Channel> chs) {
		if (chs == null || chs.isEmpty()) {
			return;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			for (Channel ch : chs) {
				ContentValues vals = new ContentValues();
				// isselect is written only for ids above zero. Channel 0 keeps its selection while
				// its sources and order are still updated.
				if (ch.getId() > 0) {
					vals.put("isselect", ch.isSelect() ? 1 : 0);
				}
				vals.put("sources", ch.getSelectSrcsStr());
				vals.put("orderid", ch.getOrderid());
				db.update("channel", vals, "channelId=?", new String[]{String.valueOf(ch.getId())});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 将频道设为选中/未选中
	 *
	 * @param ch
	 * @param select
	 */
	public void updateChannelSelect(Channel ch, boolean select) {
		if (ch != null) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				ContentValues vals = new ContentValues();
				vals.put("isselect", select ? 1 : 0);
				// Changes only the isselect flag and leaves order and sources untouched. A missing
				// channel id updates nothing.
				db.update("channel", vals, "channelId=?", new String[]{String.valueOf(ch.getId())});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			closeDB();
		}
	}

	/**
	 * 将频道转换为只显示选中的来源/都显示
	 *
	 * @param ch
	 * @param srconly
	 */
	public void updateChannelSrcOnly(Channel ch, boolean srconly) {
		if (ch != null) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				ContentValues vals = new ContentValues();
				// Stored as 1 or 0.
				vals.put("onlysrc", srconly ? 1 : 0);
				db.update("channel", vals, "channelId=?", new String[]{String.valueOf(ch.getId())});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			closeDB();
		}
	}

	/**
	 * 将频道转换为离线/非离线
	 *
	 * @param ch
	 * @param offline
	 */
	public void updateChannelOffline(Channel ch, boolean offline) {
		if (ch != null) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				ContentValues vals = new ContentValues();
				vals.put("isoffline", offline ? 1 : 0);
				db.update("channel", vals, "channelId=?", new String[]{String.valueOf(ch.getId())});
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			closeDB();
		}
	}

	/**
	 * 将频道转换为离线/非离线
	 *
	 * @param chs
	 * @param offline
	 */
	public void updateChannelOffline(List<Channel> chs, boolean offline) {
		// A null list returns early. An empty list opens the database, updates nothing and
		// commits.
		if (chs != null) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				for (Channel ch : chs) {
					ContentValues vals = new ContentValues();
					vals.put("isoffline", offline ? 1 : 0);
					db.update("channel", vals, "channelId=?", new String[]{String.valueOf(ch.getId())});
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			closeDB();
		}
	}

	/**
	 * 存储指定一批来源
	 *
	 * @return
	 */
	public boolean addSources(Source... srcs) {
		// Returns false without opening the database when the array is null.
		if (srcs == null) {
			return false;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			for (Source src : srcs) {
				ContentValues value = new ContentValues();
				value.put("sourceId", src.getId());
				value.put("sourceName", src.getName());
				value.put("imageUrl", src.getImg());
				value.put("channels", src.getChannels());
				// Plain insert with no update step. SQLiteDatabase.insert reports a failed row by
				// returning -1 rather than throwing, so the loop carries on with the next source.
				db.insert("source", null, value);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Returning here still ends the transaction in finally, which rolls the batch back.
			return false;
		} finally {
			db.endTransaction();
		}
		closeDB();
		return true;
	}

	/**
	 * 存储指定一批频道
	 *
	 * @return
	 */
	public boolean addChannels(Channel... chs) {
		if (chs == null) {
			return false;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			for (Channel ch : chs) {
				ContentValues value = new ContentValues();
				value.put("channelId", ch.getId());
				value.put("channelName", ch.getName());
				value.put("imageUrl", ch.getImg());
				value.put("isselect", ch.isSelect() ? 1 : 0);
				value.put("isoffline", ch.isOffline() ? 1 : 0);
				value.put("orderid", ch.getOrderid());
				// Plain insert, like addSources. The sources, onlysrc and progress columns are not
				// set here.
				db.insert("channel", "imageUrl", value);
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
		}
		closeDB();
		return true;
	}

	/**
	 * 获取所有频道
	 *
	 * @return
	 */
	public List<Channel> getChannels() {
		List<Channel> chs = new ArrayList<>();
		SQLiteDatabase db = openDB();
		// Selected channels come first, then each group is ordered by orderid.
		Cursor cur = db.query("channel", null, null, null, null, null,
				"isselect DESC,orderid ASC ");
		// An empty table yields an empty list.
		if (cur.moveToFirst()) {
			do {
				Channel ch = Channel.parse(cur);
				chs.add(ch);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return chs;
	}

	/**
	 * 获取所有频道除去爱看(channelId大于0的频道)
	 *
	 * @return
	 */
	public List<Channel> getChannelsNoLove() {
		List<Channel> chs = new ArrayList<>();
		SQLiteDatabase db = openDB();
		// Same ordering as getChannels, but channels with id 0 or below are left out.
		Cursor cur = db.query("channel", null, "channelId>0", null, null, null,
				"isselect DESC,orderid ASC ");
		if (cur.moveToFirst()) {
			do {
				Channel ch = Channel.parse(cur);
				chs.add(ch);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return chs;
	}

	/**
	 * 获取指定频道
	 *
	 * @param chid
	 * @return
	 */
	public Channel getChannel(int chid) {
		Channel chl = null;
		SQLiteDatabase db = openDB();
		Cursor cur = db.query("channel", null, "channelId=?",
				new String[]{String.valueOf(chid)}, null, null,
				"isselect COLLATE LOCALIZED DESC");
		// If several rows matched, the last one read wins. No match returns null.
		if (cur.moveToFirst()) {
			do {
				chl = Channel.parse(cur);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return chl;
	}

	/**
	 * 获取所有来源
	 *
	 * @return
	 */
	public List<Source> getSources() {
		List<Source> srcs = new ArrayList<>();
		SQLiteDatabase db = openDB();
		Cursor cur = db.query("source", null, null, null, null, null,
				"sourceId COLLATE LOCALIZED ASC");
		if (cur.moveToFirst()) {
			do {
				Source src = Source.parse(cur);
				srcs.add(src);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return srcs;
	}

	/**
	 * 获取所有频道的游标
	 *
	 * @return
	 */
	public Cursor getChannelsCursor() {
		// Neither closes the cursor nor calls closeDB. The caller owns the returned cursor, and
		// the open count raised here stays raised.
		SQLiteDatabase db = openDB();
		Cursor cur = db.query("channel", null, null, null, null, null,
				"orderid,channelId COLLATE LOCALIZED ASC");
		return cur;
	}

	/**
	 * 获取所有选中的频道
	 *
	 * @return
	 */
	public List<Channel> getSelectChannels() {
		List<Channel> chs = new ArrayList<>();
		SQLiteDatabase db = openDB();
		// Unlike getChannels, this filters to selected rows and orders by orderid, then channelId.
		Cursor cur = db.query("channel", null, "isselect=?",
				new String[]{"1"}, null, null,
				"orderid,channelId COLLATE LOCALIZED ASC");
		if (cur.moveToFirst()) {
			do {
				Channel ch = Channel.parse(cur);
				chs.add(ch);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return chs;
	}

	/**
	 * 获取所有选中的频道除去爱看(channelId大于0的频道)
	 *
	 * @return
	 */
	public List<Channel> getSelectChannelsNoLove() {
		List<Channel> chs = new ArrayList<>();
		SQLiteDatabase db = openDB();
		Cursor cur = db.query("channel", null, "isselect=? and channelId>0",
				new String[]{"1"}, null, null,
				"orderid,channelId COLLATE LOCALIZED ASC");
		if (cur.moveToFirst()) {
			do {
				Channel ch = Channel.parse(cur);
				chs.add(ch);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return chs;
	}

	/**
	 * 获取选中的离线频道
	 *
	 * @return
	 */
	public List<Channel> getOfflineChannels() {
		List<Channel> chs = new ArrayList<>();
		SQLiteDatabase db = openDB();
		// Returns only channels that are both selected and marked offline.
		Cursor cur = db.query("channel", null, "isselect=? and isoffline=?",
				new String[]{"1", "1"}, null, null,
				"orderid,channelId COLLATE LOCALIZED ASC");
		if (cur.moveToFirst()) {
			do {
				Channel ch = Channel.parse(cur);
				chs.add(ch);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return chs;
	}

	/**
	 * 复位所有离线频道进度
	 */
	public void resetOfflineChannelProgress() {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			ContentValues value = new ContentValues();
			value.put("progress", 0);
			// Uses the same filter as getOfflineChannels, so only the channels that list returns
			// are reset to 0.
			db.update("channel", value, "isselect=? and isoffline=?",
					new String[]{"1", "1"});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 更新指定离线频道进度
	 *
	 * @param chid
	 * @param progress
	 */
	public void updateOfflineChannelProgress(int chid, int progress) {
		// Values outside 0..100 are ignored without error. For example, 101 changes nothing, while
		// 0 and 100 are written.
		if (progress < 0 || progress > 100) {
			return;
		}
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			ContentValues value = new ContentValues();
			value.put("progress", progress);
			db.update("channel", value, "channelId=?",
					new String[]{String.valueOf(chid)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 获取所有选中频道的ID
	 *
	 * @return
	 */
	public List<Integer> getSelectChannelIds() {
		List<Integer> chs = new ArrayList<>();
		SQLiteDatabase db = openDB();
		// Reads only the channelId column. The order matches getSelectChannels, so positions line
		// up with that list.
		Cursor cur = db.query("channel", new String[]{"channelId"},
				"isselect=?", new String[]{"1"}, null, null,
				"orderid,channelId COLLATE LOCALIZED ASC");
		if (cur.moveToFirst()) {
			do {
				int chid = cur.getInt(cur.getColumnIndex("channelId"));
				chs.add(chid);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return chs;
	}


	/**
	 * 获取指定频道下的所有来源
	 *
	 * @param chid
	 * @return
	 */
	public List<Source> getSources(int chid) {
		List<Source> list = new ArrayList<Source>();
		SQLiteDatabase db = openDB();
		// Wrapping the stored list in commas makes LIKE match whole ids only. For chid 3, "13,3"
		// becomes ",13,3," and matches "%,3,%", but "13,23" becomes ",13,23," and does not.
		Cursor cur = db.query("source", null, "(','||channels||',') LIKE ? ",
				new String[]{"%," + chid + ",%"}, null, null,
				"sourceId COLLATE LOCALIZED ASC");
		if (cur.moveToFirst()) {
			do {
				Source src = Source.parse(cur);
				list.add(src);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return list;
	}

	/**
	 * 获取指定频道下的文章(置顶或非置顶)
	 *
	 * @param chid
	 * @param pageSize
	 * @param pageIdx  分页的页数索引从1开始
	 * @return
	 */
	public List<Article> getArticles(int chid, int pageSize, int pageIdx, int istop) {
		// Page indexes below 1 are treated as page 1.
		if (pageIdx < 1) {
			pageIdx = 1;
		}
		List<Article> list = new ArrayList<Article>();
		SQLiteDatabase db = openDB();
		Cursor cur = db.query("article", null, "channelId=? and isad=0 and istop=? ",
				new String[]{String.valueOf(chid), String.valueOf(istop)}, null, null,
				"_id DESC", (pageIdx - 1) * pageSize + "," + pageSize);
		if (cur.moveToFirst()) {
			do {
				Article article = Article.parse(cur);
				list.add(article);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return list;
	}

	/**
	 * 获取指定频道下的文章
	 *
	 * @param chid
	 * @param pageSize
	 * @param pageIdx    分页的页数索引从1开始
	 * @param onlysource 是否只过滤来源
	 * @param ch
	 * @return
	 */
	public List<Article> getArticles(int chid, int pageSize, int pageIdx,
	                                 boolean onlysource, Channel ch) {
		if (pageIdx < 1) {
			pageIdx = 1;
		}
		List<Article> list = new ArrayList<Article>();
		SQLiteDatabase db = openDB();
		String where1 = "";
		String[] args1;
		if (onlysource) {
			// ch must be non-null when onlysource is true, because its selected-source string
			// supplies the ids.
			String[] srcIds = splitIds(ch.getSelectSrcsStr());
			where1 += "channelId=? and source in (" + placeholders(srcIds.length) + ")";
			// The channel id comes first, then the source ids. For example, chid 4 with sources
			// "7,9" gives "channelId=? and source in (?,?)" with args ["4","7","9"].
			args1 = new String[srcIds.length + 1];
			args1[0] = String.valueOf(chid);
			System.arraycopy(srcIds, 0, args1, 1, srcIds.length);
		} else {
			where1 += "channelId=?";
			args1 = new String[]{String.valueOf(chid)};
		}
		// There is no istop filter here, so banner rows appear alongside list rows. Ordering is by
		// the stored date text, newest first.
		Cursor cur = db.query("article", null, where1 + " and " + ArticleCols.ISAD + "=0 ", args1, null,
				null, "date COLLATE LOCALIZED DESC",
				(pageIdx - 1) * pageSize + "," + pageSize);
		if (cur.moveToFirst()) {
			do {
				Article article = Article.parse(cur);
				list.add(article);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return list;
	}

	/**
	 * 通过文章id获取文章
	 *
	 * @param aid
	 * @return
	 */
	public Article getArticle(long aid) {
		Article article = null;
		SQLiteDatabase db = openDB();
		Cursor cur = db.query("article", null, "articleId=? and isad=0 ",
				new String[]{String.valueOf(aid)}, null, null, null, null);
		// Only the first row is used. Ad rows and missing ids give null.
		if (cur.moveToFirst()) {
			article = Article.parse(cur);
		}
		cur.close();
		closeDB();
		return article;
	}

	/**
	 * 获取文章(未浏览、收藏、爱看)
	 *
	 * @param type     1为未浏览，2为收藏，3为爱看。
	 * @param pageSize
	 * @param pageIdx  分页的页数索引从1开始
	 * @return
	 */
	public List<Article> getArticlesByType(int type, int pageSize, int pageIdx) {
		if (pageIdx < 1) {
			pageIdx = 1;
		}
		List<Article> list = new ArrayList<Article>();
		SQLiteDatabase db = openDB();
		String where1 = "";
		String[] args1 = {"1"};
		// Maps the type code to a flag column, each matched against "1". Any other code throws
		// IllegalArgumentException.
		switch (type) {
			case 1:
				where1 = ArticleCols.ISTOREAD + "=?";
				break;
			case 2:
				where1 = ArticleCols.ISCOLLECT + "=?";
				break;
			case 3:
				where1 = ArticleCols.ISLOVE + "=?";
				break;
			default:
				throw new IllegalArgumentException("error type code:" + type);
		}
		Cursor cur = db.query("article", null, where1 + " and " + ArticleCols.ISAD + "=0 ", args1, null,
				null, "date COLLATE LOCALIZED DESC",
				(pageIdx - 1) * pageSize + "," + pageSize);
		if (cur.moveToFirst()) {
			do {
				Article article = Article.parse(cur);
				list.add(article);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return list;
	}


	/**
	 * 获取指定频道下的广告
	 *
	 * @param chid
	 * @return
	 */
	public List<Article> getAds(int chid) {
		List<Article> ads = new ArrayList<Article>();
		SQLiteDatabase db = openDB();
		// Has no limit, so every ad row for the channel is returned, newest date first.
		Cursor cur = db.query("article", null, "channelId=? and isad=1 ",
				new String[]{String.valueOf(chid)}, null, null,
				"date COLLATE LOCALIZED DESC", null);
		if (cur.moveToFirst()) {
			do {
				Article article = Article.parse(cur);
				ads.add(article);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return ads;
	}

	/**
	 * 删除指定频道下的广告
	 *
	 * @param chid
	 */
	public void deleteAds(int chid) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Removes only ad rows and leaves the channel's other articles in place.
			db.delete("article", "channelId=? and isad=1 ",
					new String[]{String.valueOf(chid)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}


	/**
	 * 新增笔记
	 *
	 * @param notes
	 */
	public void addNote(Note... notes) {
		if (notes != null) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				for (Note note : notes) {
					ContentValues value = new ContentValues();
					// Each note's article must be non-null, since its id is read. notetime is the
					// moment of insertion, not a value taken from the note.
					value.put("art_id", note.getArticle().getArticleId());
					value.put("type", note.getType());
					value.put("content", note.getContent());
					value.put("filename", note.getFileName());
					value.put("length", note.getLength());
					value.put("notetime", Note.SDF.format(new Date()));
					db.insert("note", "content", value);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}
			closeDB();
		}
	}

	/**
	 * 获取指定文章或所有笔记，降序排列
	 *
	 * @param aid
	 * @return
	 */
	public List<Note> getNotes(long aid) {
		List<Note> list = new ArrayList<Note>();
		SQLiteDatabase db = openDB();
		String where = null;
		String[] arg = null;
		// An aid of 0 or below leaves the where clause null and returns every note. In either
		// case, the newest inserted note comes first.
		if (aid > 0) {
			where = "art_id=?";
			arg = new String[]{String.valueOf(aid)};
		}
		Cursor cur = db.query("note", null, where, arg, null, null,
				"_id COLLATE LOCALIZED DESC", null);
		if (cur.moveToFirst()) {
			do {
				Note note = Note.parse(cur);
				list.add(note);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return list;
	}

	/**
	 * 删除笔记
	 *
	 * @param id
	 */
	public void deleteNote(long id) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Deletes by the note's own row id, not by article.
			db.delete("note", "_id=?", new String[]{String.valueOf(id)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 删除笔记
	 *
	 * @param note
	 */
	public void deleteNote(Note note) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			db.delete("note", "_id=?",
					new String[]{String.valueOf(note.getId())});
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}

		closeDB();
		// 类型2的笔记带有文件，一并删除
		if (2 == note.getType()
				&& !TextUtils.isEmpty(note.getFileName())) {
			// The file name is used directly as a path. The file is removed after the row delete
			// has finished and the database has been released.
			File f = new File(note.getFileName());
			if (f.exists()) {
				f.delete();
			}
		}
	}

	/**
	 * 通过文章id删除笔记
	 *
	 * @param artId
	 */
	public void deleteNoteArt(Long artId) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Removes the note rows only. No note files are deleted here.
			db.delete("note", "art_id=?", new String[]{String.valueOf(artId)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}


	/**
	 * 获取有笔记的文章及其笔记数量
	 *
	 * @return
	 */
	public List<Article> getArticlesWithNoteNum() {
		List<Article> list = new ArrayList<Article>();
		SQLiteDatabase db = openDB();
		// The inner query groups notes by article and counts them. notetime comes from one of the
		// group's rows. The join drops notes whose article row is absent.
		String sql = "select a.articleId,a.title,a.date,n.num,n.notetime from article as a,(select art_id,notetime,count(art_id) as num from note group by art_id) as n where a.articleId=n.art_id";
		Cursor cur = db.rawQuery(sql, null);
		if (cur.moveToFirst()) {
			do {
				Article article = new Article();
				article.setArticleId(cur.getLong(cur
						.getColumnIndex("articleId")));
				article.setTitle(cur.getString(cur
						.getColumnIndex("title")));
				article.setNoteNum(cur.getInt(cur.getColumnIndex("num")));
				try {
					article.setTime(Article.DFT.parse(cur.getString(cur
							.getColumnIndex("notetime"))));
				} catch (ParseException e) {
					// A parse failure leaves the time unset, but the article is still added.
					e.printStackTrace();
				}
				list.add(article);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return list;
	}


	/**
	 * 添加日志
	 *
	 * @param actions
	 */
	public void addAction(UserAction... actions) {
		if (actions != null) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				for (UserAction action : actions) {
					ContentValues value = new ContentValues();
					value.put("art_id", action.getAid());
					ActionType actionType = action.getType();
					// param_int is set only for SHARE (the share type's id) and READTIME (the
					// time). Other types leave it out.
					value.put("type", action.getType().getId());
					if(ActionType.SHARE == actionType){
						value.put("param_int", action.getShareType().getId());
					}else if(ActionType.READTIME == actionType){
						value.put("param_int", action.getTime());
					}
					// "param_str" is the column SQLite may set to null if the values were empty,
					// which cannot happen here since art_id is always put.
					db.insert("action", "param_str", value);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
			closeDB();
		}
	}


	/**
	 * 获取日志数量
	 *
	 * @return
	 */
	public long getActionCount() {
		SQLiteDatabase db = openDB();
		String sql = "select count(*) from action";
		Cursor cur = db.rawQuery(sql, null);
		// count(*) always yields one row, so this works on an empty table and returns 0.
		cur.moveToFirst();
		long count = cur.getLong(0);
		cur.close();
		closeDB();
		return count;
	}

	/**
	 * 获取所有日志
	 *
	 * @return
	 */
	public synchronized List<UserAction> getActions() {
		List<UserAction> actions = new ArrayList<UserAction>();
		SQLiteDatabase db = openDB();
		// There is no ORDER BY, so row order is whatever SQLite returns.
		Cursor cur = db.query("action", null, null, null, null, null, null);
		if (cur.moveToFirst()) {
			do {
				UserAction act = UserAction.parse(cur);
				actions.add(act);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return actions;
	}

	/**
	 * 删除所有日志
	 *
	 */
	public void deleteAllActions() {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// A null where clause clears the whole action table.
			db.delete("action", null, null);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		closeDB();
	}


	/**
	 * 新增阅读/稍后读/收藏
	 *
	 * @param attrs
	 */
	public void addAttribute(Attribute... attrs) {
		if (attrs != null) {
			SQLiteDatabase db = openDB();
			db.beginTransaction();
			try {
				for (Attribute attr : attrs) {
					ContentValues value = new ContentValues();
					value.put("art_id", attr.getArticle().getArticleId());
					value.put("type", attr.getType().getId());
					// savetime defaults to now, formatted with Attribute.SDF, which getAttributes
					// uses to parse it.
					value.put("savetime", Attribute.SDF.format(attr.getDate() == null ? new Date() : attr.getDate()));
					db.insert("attribute", null, value);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// Logs the failure. The transaction then rolls back in finally, undoing the batch.
				Log.e(TAG, "attribute:" + attrs + "has already insert.", e);
			} finally {
				db.endTransaction();
				// Unlike most writers, closeDB runs in finally here.
				closeDB();
			}
		}
	}

	/**
	 * 删除文章的指定类型记录
	 *
	 * @param type
	 * @param aid
	 */
	public void delAttribute(ActionType type, long aid) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {

			// Matches the same rows as deleteAction.
			db.delete("attribute", "art_id=? and type=?",
					new String[]{String.valueOf(aid),
							String.valueOf(type.getId())});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		closeDB();
	}

	/**
	 * 判断文章是否存在某行为记录
	 *
	 * @param type
	 * @param aid
	 * @return
	 */
	public boolean getStatus(ActionType type, long aid) {
		boolean exist = false;
		SQLiteDatabase db = openDB();
		Cursor cur = db.query("attribute", null, "art_id=? and type=?",
				new String[]{String.valueOf(aid),
						String.valueOf(type.getId())}, null, null, null);
		// The result is true as soon as one matching row exists.
		if (cur.moveToFirst()) {
			exist = true;
		}
		cur.close();
		closeDB();
		return exist;
	}

	/**
	 * 获取所有阅读/稍后读/收藏,递减排序
	 *
	 * @param type     类型
	 * @param pageSize
	 * @param pageIdx  分页的页数索引从1开始
	 * @return
	 */
	public List<Attribute> getAttributes(ActionType type, int pageSize,
	                                     int pageIdx) {
		if (pageIdx < 1) {
			pageIdx = 1;
		}
		List<Attribute> atts = new ArrayList<Attribute>();
		SQLiteDatabase db = openDB();
		// Paging applies to the attribute rows before the join. For example, page 2 with size 10
		// gives "limit 10,10". A page can hold fewer than pageSize results when some of those rows
		// have no matching article.
		String sql = "select a.articleId,a.title,a.date,a.sourceName,n.* from article as a,"
				+ "(select _id,art_id,savetime from attribute where type="
				+ "?"
				+ " order by _id COLLATE LOCALIZED DESC limit "
				+ (pageIdx - 1)
				* pageSize
				+ "," + pageSize
				+ ") as n where a.articleId=n.art_id";
		Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(type.getId())});
		if (cur.moveToFirst()) {
			do {
				Attribute attr = new Attribute();
				Article art = new Article();
				art.setArticleId(cur.getLong(cur
						.getColumnIndex("articleId")));
				art.setTitle(cur.getString(cur
						.getColumnIndex("title")));
				art.setSourceName(cur.getString(cur
						.getColumnIndex("sourceName")));
				String dateStr = cur.getString(cur.getColumnIndex("date"));
				// A null or empty date leaves the article time unset instead of attempting a
				// parse.
				if (!TextUtils.isEmpty(dateStr)) {
					try {
						art.setTime(Article.DFT.parse(dateStr));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				attr.setArticle(art);
				attr.setType(type);
				attr.setId(cur.getLong(cur.getColumnIndex("_id")));
				try {
					attr.setDate(Attribute.SDF.parse(cur.getString(cur.getColumnIndex("savetime"))));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				atts.add(attr);
			} while (cur.moveToNext());
		}
		cur.close();
		closeDB();
		return atts;
	}

	/**
	 * With next=true, returns the attribute of this type with the largest _id below id. With
	 * next=false, the one with the smallest _id above id, or the newest for id 0. Returns null
	 * when none exists or its article is missing.
	 */
	public Attribute getAttribute(ActionType type, long id, boolean next) {
		Attribute attr = null;
		SQLiteDatabase db = openDB();
		StringBuffer sql = new StringBuffer("select a.articleId,a.title,a.channelId,a.sourceName,n.* from article as a,"
				+ "(select _id,art_id from attribute where type=?"
				+ " and _id");
		// Trace of the query built here. next=true with id 50 gives "_id<? order by _id DESC limit
		// 1". next=false with id 0 gives "_id>? ... DESC". next=false with id 50 gives "_id>? ...
		// ASC".
		if (next) {
			sql.append("<");
		} else {
			sql.append(">");
		}
		sql.append(next || id == 0 ? "? order by _id COLLATE LOCALIZED DESC" : "? order by _id COLLATE LOCALIZED ASC");
		sql.append(" limit 1) as n where a.articleId=n.art_id");

		Cursor cur = db.rawQuery(sql.toString(), new String[]{String.valueOf(type.getId()), String.valueOf(id)});
		if (cur.moveToFirst()) {
			attr = new Attribute();
			Article art = new Article();
			art.setArticleId(cur.getLong(cur
					.getColumnIndex("articleId")));
			art.setTitle(cur.getString(cur
					.getColumnIndex("title")));
			art.setSourceName(cur.getString(cur
					.getColumnIndex("sourceName")));
			art.setChannelId(cur.getInt(cur
					.getColumnIndex("channelId")));
			attr.setArticle(art);
			attr.setType(type);
			attr.setId(cur.getLong(cur.getColumnIndex("_id")));
		}
		cur.close();
		closeDB();

		return attr;
	}

	/**
	 * 删除所有指定类型的阅读/收藏/稍后读记录
	 *
	 * @param type
	 * @return
	 */
	public boolean deleteAttributes(ActionType type) {
		SQLiteDatabase db = openDB();
		db.beginTransaction();
		try {
			// Removes every record of this type. An exception makes the method return false after
			// rolling back.
			db.delete("attribute", "type=?",
					new String[]{String.valueOf(type.getId())});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return false;
		} finally {
			db.endTransaction();
			closeDB();
		}
		return true;
	}
}
