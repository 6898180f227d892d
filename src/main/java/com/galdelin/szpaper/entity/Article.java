/*
 * Holds one article's listing data and reader state, and builds it either from a database cursor
 * row or from a JSON object. The two cursor readers map columns to fields by name. Integer flag
 * columns such as isread or iscollect become booleans, true only when the value is above zero. The
 * JSON reader fills the content text and the counters but never sets the per-reader flags, so they
 * stay false. Every reader parses the date as a 14-digit year-to-second string through the shared
 * DFT format. Each reader catches any exception, logs it and still returns the article, so fields
 * set before the failure keep their values while later ones stay at defaults.
 */
package com.galdelin.szpaper.entity;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文章
 *
 */
public class Article extends Base {
    /**
     * Log tag used by all three parsers when a parse fails.
     */
    private static final String TAG = "Article";

    /**
     * Row key, and the only field the one-argument constructor sets.
     */
    private long articleId;
    private int channelId;
    private String title;
    /**
     * Parsed from the date value; stays null when that value is null or empty.
     */
    private Date time;
    private int source;
    private String sourceName;
    private String content;
    /**
     * The read, collect and toread flags are filled only by the cursor readers, from integer
     * columns.
     */
    private boolean read;
    private boolean collect;
    private boolean toread;
    /**
     * None of the parsers set this; only setNoteNum changes it from 0.
     */
    private int noteNum;
    private boolean ad;
    private String imgUrl;
    private String summary;
    private int loves;
    private int cmts;
    private String url;
    private boolean love;
    private String thumbnail;
    /**
     * Kept as the raw integer from isRecommend, unlike the flags above that are turned into
     * booleans.
     */
    private int isRecommend;
    private int topicId;
    private String topicName;
    private int hit;
    private int type;
    private String smallImg;
    /**
     * Raw integer from the ispraise column or key, while the matching hate state is held as the
     * boolean hate.
     */
    private int isPraise;
    private int praiseCount;
    private int hateCount;
    private boolean hate;
    /**
     * Fourteen digits with no separators: a four-digit year, then month, day, hour, minute and
     * second at two digits each. One static instance is shared by every Article parser.
     */
    public static final DateFormat DFT = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Package-private and false by default; parse and parse2 leave it false, so only setFromdb
     * changes it.
     */
    boolean fromdb = false;

    public int getHit() {
        return hit;
    }

    public void setHit(int hit) {
        this.hit = hit;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getIsPraise() {
        return isPraise;
    }

    public void setIsPraise(int isPraise) {
        this.isPraise = isPraise;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public void setPraiseCount(int praiseCount) {
        this.praiseCount = praiseCount;
    }

    public int getHateCount() {
        return hateCount;
    }

    public void setHateCount(int hateCount) {
        this.hateCount = hateCount;
    }

    public boolean isHate() {
        return hate;
    }

    public void setHate(boolean hate) {
        this.hate = hate;
    }

    /**
     * Reads the cursor's current row without moving or closing it, so the caller must position the
     * cursor first and keeps ownership of it. A null cursor yields an article with every field at
     * its default. Column indexes are looked up by name on every call.
     */
    public static Article parse(Cursor cursor) {
        Article article = new Article();
        if (cursor != null) {
            try {
                article.setArticleId(cursor.getLong(cursor.getColumnIndex("articleId")));
                article.setChannelId(cursor.getInt(cursor.getColumnIndex("channelId")));
                article.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                // A null or empty date leaves time null instead of going to DFT.parse. A non-empty
                // string that does not match the format throws ParseException, and the catch then
                // skips source and every column after it.
                String date = cursor.getString(cursor.getColumnIndex("date"));
                if (!TextUtils.isEmpty(date))
                    article.setTime(DFT.parse(date));
                article.setSource(cursor.getInt(cursor.getColumnIndex("source")));
                article.setSourceName(cursor.getString(cursor.getColumnIndex("sourceName")));
                article.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
                article.setLoves(cursor.getInt(cursor.getColumnIndex("love_num")));
                article.setCmts(cursor.getInt(cursor.getColumnIndex("commentCount")));
                article.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                article.setImgUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                // Flag columns map 0 to false and any positive value to true; a negative value
                // also gives false.
                article.setAd(cursor.getInt(cursor.getColumnIndex("isad")) > 0);
                article.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                article.setRead(cursor.getInt(cursor.getColumnIndex("isread")) > 0);
                article.setLove(cursor.getInt(cursor.getColumnIndex("islove")) > 0);
                article.setHate(cursor.getInt(cursor.getColumnIndex("ishate")) > 0);
                article.setCollect(cursor.getInt(cursor.getColumnIndex("iscollect")) > 0);
                article.setToread(cursor.getInt(cursor.getColumnIndex("istoread")) > 0);
                article.setType(cursor.getInt(cursor.getColumnIndex("type")));
                article.setSmallImg(cursor.getString(cursor.getColumnIndex("smallImg")));
                article.setTopicName(cursor.getString(cursor.getColumnIndex("topicName")));
                article.setHit(cursor.getInt(cursor.getColumnIndex("hit")));
                article.setIsRecommend(cursor.getInt(cursor.getColumnIndex("isRecommend")));
                article.setTopicId(cursor.getInt(cursor.getColumnIndex("topicId")));
                article.setIsPraise(cursor.getInt(cursor.getColumnIndex("ispraise")));
                article.setPraiseCount(cursor.getInt(cursor.getColumnIndex("praisecount")));
                article.setHateCount(cursor.getInt(cursor.getColumnIndex("hatecount")));
            } catch (Exception e) {
                Log.e(TAG, "Parse article error:", e);
            }
        }
        return article;
    }

    /**
     * Starts at the first row and steps through every row, writing each one into the same article
     * object. When the cursor is non-null it is always closed: by finally after the loop, or by
     * the else branch when it has no rows. The caller must not use the cursor after this call. A
     * null cursor returns an article with default fields.
     */
    public static Article parse2(Cursor cursor) {
        Article article = new Article();
        if (cursor != null && cursor.moveToFirst()) {
            try {
                do {
                    article.setArticleId(cursor.getLong(cursor.getColumnIndex("articleId")));
                    article.setChannelId(cursor.getInt(cursor.getColumnIndex("channelId")));
                    article.setTitle(cursor.getString(cursor.getColumnIndex("title")));

                    // Same date rule as parse. A ParseException here also ends the loop, and
                    // finally still closes the cursor.
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    if (!TextUtils.isEmpty(date))
                        article.setTime(DFT.parse(date));
                    article.setSource(cursor.getInt(cursor.getColumnIndex("source")));
                    article.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
                    article.setSourceName(cursor.getString(cursor.getColumnIndex("sourceName")));
                    article.setLoves(cursor.getInt(cursor.getColumnIndex("love_num")));
                    article.setCmts(cursor.getInt(cursor.getColumnIndex("commentCount")));
                    article.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    article.setImgUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
                    article.setAd(cursor.getInt(cursor.getColumnIndex("isad")) > 0);
                    article.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
                    article.setRead(cursor.getInt(cursor.getColumnIndex("isread")) > 0);
                    article.setLove(cursor.getInt(cursor.getColumnIndex("islove")) > 0);
                    article.setHate(cursor.getInt(cursor.getColumnIndex("ishate")) > 0);
                    article.setCollect(cursor.getInt(cursor.getColumnIndex("iscollect")) > 0);
                    article.setToread(cursor.getInt(cursor.getColumnIndex("istoread")) > 0);
                    article.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    article.setSmallImg(cursor.getString(cursor.getColumnIndex("smallImg")));
                    article.setTopicName(cursor.getString(cursor.getColumnIndex("topicName")));
                    article.setHit(cursor.getInt(cursor.getColumnIndex("hit")));
                    article.setIsRecommend(cursor.getInt(cursor.getColumnIndex("isRecommend")));
                    article.setTopicId(cursor.getInt(cursor.getColumnIndex("topicId")));
                    article.setIsPraise(cursor.getInt(cursor.getColumnIndex("ispraise")));
                    article.setPraiseCount(cursor.getInt(cursor.getColumnIndex("praisecount")));
                    article.setHateCount(cursor.getInt(cursor.getColumnIndex("hatecount")));
                } while (cursor.moveToNext());
            } catch (Exception e) {
                Log.e(TAG, "Parse article error:", e);
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return article;
    }

    /**
     * Unlike the cursor readers, this reader sets content and never touches the ad, read, love,
     * hate, collect or toread flags. fastjson's getIntValue and getLongValue return 0 for a
     * missing key, so absent ids and counters read as 0 instead of failing.
     */
    public static Article parse(JSONObject json) {
        Article article = new Article();
        if (json != null) {
            try {
                article.setArticleId(json.getLongValue("articleId"));
                article.setTitle(json.getString("title"));

                String date = json.getString("date");
                // Only a non-empty date is parsed. A malformed one throws ParseException, leaving
                // source, channelId and every later field at their defaults.
                if (date != null && !TextUtils.isEmpty(date))
                    article.setTime(DFT.parse(date));

                article.setSource(json.getIntValue("source"));
                article.setChannelId(json.getIntValue("channelId"));
                article.setSourceName(json.getString("sourceName"));
                article.setSummary(json.getString("summary"));
                article.setLoves(json.getIntValue("love_num"));
                article.setCmts(json.getIntValue("commentCount"));
                article.setUrl(json.getString("url"));
                article.setContent(json.getString("content"));
                article.setImgUrl(json.getString("imageUrl"));
                article.setThumbnail(json.getString("thumbnail"));
                article.setSmallImg(json.getString("smallImg"));
                article.setIsRecommend(json.getIntValue("isRecommend"));
                article.setTopicId(json.getIntValue("topicId"));
                article.setTopicName(json.getString("topicName"));
                article.setType(json.getIntValue("type"));
                article.setIsPraise(json.getIntValue("ispraise"));
                article.setPraiseCount(json.getIntValue("praisecount"));
                article.setHateCount(json.getIntValue("hatecount"));
                article.setHit(json.getIntValue("hit"));
            } catch (Exception e) {
                Log.e(TAG, "Parse article error:", e);
            }
        }
        return article;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSmallImg() {
        return smallImg;
    }

    public void setSmallImg(String smallImg) {
        this.smallImg = smallImg;
    }

    public int getIsRecommend() {
        return isRecommend;
    }

    public void setIsRecommend(int isRecommend) {
        this.isRecommend = isRecommend;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getLoves() {
        return loves;
    }

    public void setLoves(int loves) {
        this.loves = loves;
    }

    public int getCmts() {
        return cmts;
    }

    public void setCmts(int cmts) {
        this.cmts = cmts;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isLove() {
        return love;
    }

    public void setLove(boolean love) {
        this.love = love;
    }

    public boolean isCollect() {
        return collect;
    }

    public void setCollect(boolean collect) {
        this.collect = collect;
    }

    public boolean isToread() {
        return toread;
    }

    public void setToread(boolean toread) {
        this.toread = toread;
    }

    public int getNoteNum() {
        return noteNum;
    }

    public void setNoteNum(int noteNum) {
        this.noteNum = noteNum;
    }

    public boolean isAd() {
        return ad;
    }

    public void setAd(boolean ad) {
        this.ad = ad;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isFromdb() {
        return fromdb;
    }

    public void setFromdb(boolean fromdb) {
        this.fromdb = fromdb;
    }

    /**
     * Leaves every field at its default: null strings and time, 0 counters, false flags.
     */
    public Article() {
    }

    /**
     * Sets only the id; for example, time stays null and every flag stays false until a setter
     * runs.
     */
    public Article(long artid) {
        this.articleId = artid;
    }
}
