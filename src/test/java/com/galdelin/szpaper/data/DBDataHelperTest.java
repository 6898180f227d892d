/*
 * Checks the storage rules of DBDataHelper on a database filled by fetching two channels. The
 * tests cover how read-later and history entries are ordered, storing an article without a time,
 * the upgrade of a version-5 schema, note counts, and which articles survive a cache clear. Each
 * test relies on the article rows that the setup fetch leaves behind.
 */
package com.galdelin.szpaper.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.entity.Note;
import com.galdelin.szpaper.enums.ActionType;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DBDataHelperTest extends AppTestBase {

    private DBDataHelper db;

    /**
     * Fetching channels 1 and 4 stores articles such as 1001, 1004, 2001 and 2002, which the
     * attribute, note and cleanup checks refer to.
     */
    @Before
    public void fetchTwoChannels() {
        db = DBDataHelper.getInstance();
        app.getArticleList(1, "", 20, 1, false);
        app.getArticleList(4, "", 20, 1, false);
    }

    /** ReadService starts at the newest read-later entry and steps to older ones; history lists the latest read first. */
    @Test
    public void readLaterAndHistoryRunNewestFirst() {
        db.addAttribute(new Attribute(ActionType.TOREAD, 1001));
        db.addAttribute(new Attribute(ActionType.TOREAD, 2001));
        // Adding 1001 a second time makes no extra read-later entry; the walk below finds exactly
        // two.
        db.addAttribute(new Attribute(ActionType.TOREAD, 1001));
        // An id of 0 with false starts at the newest entry. An entry's id with true steps to the
        // next older one, and the walk ends with null after 1001.
        Attribute first = db.getAttribute(ActionType.TOREAD, 0L, false);
        assertEquals(2001, first.getArticle().getArticleId());
        Attribute second = db.getAttribute(ActionType.TOREAD, first.getId(), true);
        assertEquals(1001, second.getArticle().getArticleId());
        assertNull(db.getAttribute(ActionType.TOREAD, second.getId(), true));

        db.addAttribute(new Attribute(ActionType.READ, 1001));
        db.addAttribute(new Attribute(ActionType.READ, 2001));
        // Deleting 1001 and adding it again moves it ahead of 2001 in the history. Its article is
        // joined in for the title, and a save date is set.
        db.delAttribute(ActionType.READ, 1001);
        db.addAttribute(new Attribute(ActionType.READ, 1001));
        List<Attribute> history = db.getAttributes(ActionType.READ, 20, 1);
        assertEquals(2, history.size());
        assertEquals(1001, history.get(0).getArticle().getArticleId());
        assertEquals("深圳地铁新线开通运营", history.get(0).getArticle().getTitle());
        assertNotNull(history.get(0).getDate());
    }

    /** An article without a time, as a detail answer without a date gives it, is stored all the same. */
    @Test
    public void anArticleWithoutATimeIsStored() {
        Article article = new Article(9001);
        article.setTitle("无日期");
        db.addArticles(article);
        assertEquals("无日期", db.getArticle(9001).getTitle());
    }

    /** A database from before the channel's order and refresh time and the attribute table gets them on upgrade. */
    @Test
    public void anUpgradeAddsTheLaterChannelColumnsAndTheAttributeTable() {
        // An in-memory database with the version-5 channel table, which has no orderid, no
        // refresh_time and no attribute table.
        SQLiteDatabase old = SQLiteDatabase.create(null);
        old.execSQL("CREATE TABLE channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, channelId INTEGER NOT NULL DEFAULT 0,"
                + " channelName varchar, sources varchar, onlysrc INTEGER NOT NULL DEFAULT 0, isselect INTEGER NOT NULL DEFAULT 0,"
                + " isoffline INTEGER NOT NULL DEFAULT 0, progress INTEGER NOT NULL DEFAULT 0, imageUrl varchar, UNIQUE(channelId))");
        old.execSQL("INSERT INTO channel (channelId, channelName, isselect) VALUES (1, '要闻', 1)");
        new XSQLiteHelper(app).onUpgrade(old, 5, 6);
        // The query only succeeds if onUpgrade added orderid and refresh_time and kept the
        // existing row. The insert below fails unless the upgrade created the attribute table.
        Cursor ch = old.rawQuery("SELECT channelName, refresh_time FROM channel ORDER BY orderid", null);
        assertTrue(ch.moveToFirst());
        assertEquals("要闻", ch.getString(0));
        ch.close();
        old.execSQL("INSERT INTO attribute (art_id, type, savetime) VALUES (1001, 2, '2024-06-01')");
        old.close();
    }

    /** Clearing the cache keeps favourites, read-later articles and those with notes. */
    @Test
    public void notesAreCountedAndKeepTheirArticle() {
        Note note = new Note();
        note.setArticle(new Article(1001));
        note.setType(1);
        note.setContent("记一笔");
        // The same note is added twice, so the count reads 2, while getArticlesWithNoteNum lists
        // 1001 once with its time filled in.
        db.addNote(note, note);
        List<Article> noted = db.getArticlesWithNoteNum();
        assertEquals(1, noted.size());
        assertEquals(2, noted.get(0).getNoteNum());
        assertNotNull(noted.get(0).getTime());
        assertEquals("记一笔", db.getNotes(1001).get(0).getContent());

        ContentValues values = new ContentValues();
        values.put("iscollect", 1);
        app.getContentResolver().update(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, "2001"), values, null, null);
        values.clear();
        values.put("istoread", 1);
        app.getContentResolver().update(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, "2002"), values, null, null);
        // The cache clear keeps 1001 for its notes, 2001 as collected and 2002 as read-later, and
        // it removes 1004, which has none of these. getArticlesByType with type 2 then lists one
        // article.
        db.deleteNoUseArticles();
        assertNotNull(db.getArticle(1001));
        assertNotNull(db.getArticle(2001));
        assertNotNull(db.getArticle(2002));
        assertNull(db.getArticle(1004));
        assertEquals(1, db.getArticlesByType(2, 20, 1).size());
    }
}
