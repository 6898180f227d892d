/*
 * Checks the article URIs of the content provider. An insert returns a single-item URI that works
 * for query and delete, and an insert notifies observers of cursors opened on the limit/20 list
 * URI.
 */
package com.galdelin.szpaper.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.data.CPConsts.ArticleCols;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class XContentProviderTest extends AppTestBase {

    /**
     * Inserts through the ContentResolver with only the article id and title set, and returns the
     * URI the provider hands back.
     */
    private Uri insert(long articleId, String title) {
        ContentValues values = new ContentValues();
        values.put(ArticleCols.ARTICLE_ID, articleId);
        values.put(ArticleCols.TITLE, title);
        return app.getContentResolver().insert(CPConsts.ARTICLE_CONTENT_URI, values);
    }

    /** The URI an insert returns is the new article's, for query, update and delete. */
    @Test
    public void theInsertedArticlesUriNamesIt() {
        ContentResolver cr = app.getContentResolver();
        Uri item = insert(9001, "新文章");
        Cursor c = cr.query(item, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("新文章", c.getString(c.getColumnIndex(ArticleCols.TITLE)));
        c.close();
        // A delete through the same URI removes exactly one row.
        assertEquals(1, cr.delete(item, null, null));
    }

    /** A cursor on the limited list opened before an insert hears of it. */
    @Test
    public void theLimitedListHearsOfAnInsertedArticle() {
        Cursor limited = app.getContentResolver().query(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, "limit/20"),
                null, null, null, null);
        AtomicBoolean changed = new AtomicBoolean();
        limited.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        });
        insert(9001, "新文章");
        // The main looper is idled so that any notification posted to it is delivered before the
        // flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed.get());
        limited.close();
    }
}
