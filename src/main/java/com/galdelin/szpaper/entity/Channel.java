/*
 * Describes one channel and its selection, offline and ordering settings, built from a database
 * row or from a JSON object. The cursor reader copies every stored column, including progress,
 * refresh time and the raw sources string. The JSON reader fills only id, name, image, order,
 * selection and the sources string, and keeps defaults for the rest. Neither reader fills the two
 * Source lists; they start empty and change only through their setters or addSource.
 */
package com.galdelin.szpaper.entity;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 频道
 *
 */
public class Channel {
    private int id;
    private String name;
    private String img;
    private boolean select = false;
    private boolean offline = false;
    private boolean onlySrc = false;
    private int progress = 0;
    private String refreshTime;
    /**
     * Defaults to 999. The JSON reader keeps that value when orderid is missing or not positive.
     */
    private int orderid = 999;
    /**
     * Raw sources text, stored unparsed; it stays null when the JSON source value is empty.
     */
    private String selectSrcsStr;

    /**
     * Starts as an empty list rather than null, so callers can read it before any setter runs.
     */
    private List<Source> selectSrcs = new ArrayList<Source>();

    /**
     * Grows through addSource, or is replaced wholesale by setSources.
     */
    private List<Source> sources = new ArrayList<Source>();

    /**
     * Reads the cursor's current row without moving or closing it. The isselect, isoffline and
     * onlysrc columns become true only when above zero. Unlike the JSON reader, it copies orderid
     * even when it is 0.
     */
    public static Channel parse(Cursor cursor) {
        Channel ch = new Channel();
        ch.setId(cursor.getInt(cursor.getColumnIndex("channelId")));
        ch.setName(cursor.getString(cursor.getColumnIndex("channelName")));
        ch.setImg(cursor.getString(cursor.getColumnIndex("imageUrl")));
        ch.setSelect(cursor.getInt(cursor.getColumnIndex("isselect")) > 0);
        ch.setOffline(cursor.getInt(cursor.getColumnIndex("isoffline")) > 0);
        ch.setOnlySrc(cursor.getInt(cursor.getColumnIndex("onlysrc")) > 0);
        ch.setSelectSrcsStr(cursor.getString(cursor.getColumnIndex("sources")));
        ch.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
        ch.setOrderid(cursor.getInt(cursor.getColumnIndex("orderid")));
        ch.setRefreshTime(cursor.getString(cursor.getColumnIndex("refresh_time")));
        return ch;
    }

    /**
     * Returns null for a null json; progress, offline, onlySrc and refreshTime keep their
     * defaults.
     */
    public static Channel parse(JSONObject json) {
        Channel ch = null;
        if (json != null) {
            ch = new Channel();
            ch.setId(json.getIntValue("channelId"));
            ch.setName(json.getString("channelName"));
            ch.setImg(json.getString("imageUrl"));
            // Example: an absent key reads as 0, and 0 or -1 leaves orderid at 999, while a value
            // of 3 sets it to 3.
            int orderid = json.getIntValue("orderid");
            if (orderid > 0) {
                ch.setOrderid(orderid);
            }
            ch.setSelect(json.getBooleanValue("isselect"));
            // The JSON key is source, singular, while the database column is sources. An empty or
            // absent value leaves selectSrcsStr null.
            String sources = json.getString("source");
            if (!TextUtils.isEmpty(sources)) {
                ch.setSelectSrcsStr(sources);
            }
        }
        return ch;
    }

    public String getSelectSrcsStr() {
        return selectSrcsStr;
    }

    public void setSelectSrcsStr(String selectSrcsStr) {
        this.selectSrcsStr = selectSrcsStr;
    }

    public List<Source> getSources() {
        return sources;
    }

    public void setSources(List<Source> sources) {
        this.sources = sources;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public List<Source> getSelectSrcs() {
        return selectSrcs;
    }

    public void setSelectSrcs(List<Source> selectSrcs) {
        this.selectSrcs = selectSrcs;
    }

    public boolean isSelect() {
        return select;
    }

    public boolean isOnlySrc() {
        return onlySrc;
    }

    public void setOnlySrc(boolean onlySrc) {
        this.onlySrc = onlySrc;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Appends to whatever list sources currently refers to, keeping duplicates.
     */
    public void addSource(Source source) {
        sources.add(source);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getOrderid() {
        return orderid;
    }

    public void setOrderid(int orderid) {
        this.orderid = orderid;
    }

    public String getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(String refreshTime) {
        this.refreshTime = refreshTime;
    }

}
