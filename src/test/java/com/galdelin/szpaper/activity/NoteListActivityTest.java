/*
 * Robolectric tests for the note list and note detail screens. The note helper writes notes
 * straight into the DBDataHelper singleton. Each test then opens NoteListActivity through
 * ViewHistoryActivityTest.open and works only through views and adapters. The main test goes from
 * the grouped list to the detail screen, plays a voice note on ShadowMediaPlayer, and deletes
 * notes from both screens. After each step it checks both the adapters and the database.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Note;
import com.galdelin.util.mylistview.PullToRefreshExpandableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class NoteListActivityTest extends AppTestBase {

    /** A text note (type 1) or, with a file, a voice note (type 2), as ArticleDetailActivity adds them. */
    private static void note(long aid, String content, String file) {
        Note note = new Note();
        note.setArticle(new Article(aid));
        note.setContent(content);
        note.setFileName(file);
        // Only voice notes get a length, and 1500 matches the 1500 ms duration registered with
        // ShadowMediaPlayer in the test, so playback ends on that timer.
        note.setLength(file == null ? 0 : 1500);
        note.setType(file == null ? 1 : 2);
        DBDataHelper.getInstance().addNote(note);
    }

    /**
     * Gives the flat ExpandableListView position of the first child whose Article has this id,
     * counting one slot for each group header before its children. For example, with one group
     * whose children are articles 1003 and 1001, the header is 0, 1003 is 1 and 1001 is 2, so
     * asking for 1001 returns 2. It returns -1 when no child matches, and every child must be an
     * Article or the cast fails.
     */
    private static int flatPosition(ExpandableListAdapter a, long aid) {
        int flat = 0;
        for (int g = 0; g < a.getGroupCount(); g++) {
            flat++;
            for (int c = 0; c < a.getChildrenCount(g); c++, flat++) {
                if (((Article) a.getChild(g, c)).getArticleId() == aid) return flat;
            }
        }
        return -1;
    }

    @Test
    public void notesListByArticleAndTheDetailPlaysDeletesAndOpensTheArticle() throws Exception {
        app.getArticleList(-1, "", 20, 1, false);
        // ShadowMediaPlayer rejects a data source it has no MediaInfo for, so the file path gets a
        // 1500 ms entry before any note can play.
        File voice = new File(app.getCacheDir(), "1001_1.amr");
        voice.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Two notes on article 1001 and one on 1003 should give one list row per article, with
        // 1001 counting 2.
        note(1001, "地铁笔记", null);
        note(1001, null, voice.getPath());
        note(1003, "用电笔记", null);

        NoteListActivity act = ViewHistoryActivityTest.open(NoteListActivity.class, R.id.ll_note);
        ExpandableListView list = ((PullToRefreshExpandableListView) act.findViewById(R.id.lv_1)).getRefreshableView();
        ExpandableListAdapter a = list.getExpandableListAdapter();
        assertEquals(1, a.getGroupCount());
        assertEquals(2, a.getChildrenCount(0));
        int metro = flatPosition(a, 1001);
        // Child index metro - 1 works only because there is a single group, whose header takes
        // flat position 0.
        View row = a.getChildView(0, metro - 1, false, null, list);
        assertEquals("2", ((TextView) row.findViewById(R.id.tv_num)).getText().toString());

        // performItemClick on an ExpandableListView takes the flat position, not the child index.
        list.performItemClick(null, metro, 0);
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(NoteDetailActivity.class.getName(), open.getComponent().getClassName());
        NoteDetailActivity detail = Robolectric.buildActivity(NoteDetailActivity.class, open).setup().get();
        assertEquals("深圳地铁新线开通运营", ((TextView) detail.findViewById(R.id.a_notedetail_title)).getText().toString());
        ListView notes = detail.findViewById(R.id.a_notedetail_lv);
        assertEquals(2, notes.getAdapter().getCount());

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener must be in place before the click so it catches the player created for the
        // voice note.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        View play = notes.getChildAt(0).findViewById(R.id.li_notedetail_voice_rl);
        play.performClick();
        // The play row stays disabled while playing; idling 2 s passes the 1500 ms length, so
        // completion runs and enables it again.
        assertFalse(play.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(play.isEnabled());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState()); // released when done

        // Deletes the second note row, and the adapter and the database must both drop to one note
        // for 1001.
        notes.getChildAt(1).findViewById(R.id.delete).performClick();
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals(1, DBDataHelper.getInstance().getNotes(1001).size());

        detail.findViewById(R.id.a_notedetail_article_ll).performClick();
        Intent article = shadowOf(detail).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1001L, article.getLongExtra("article_id", 0));

        int power = flatPosition(a, 1003);
        // A fresh child view built with a null convertView still has its delete button wired.
        // Deleting 1003's only note leaves 1001 as the single child.
        a.getChildView(0, power - 1, false, null, list).findViewById(R.id.delete).performClick();
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(DBDataHelper.getInstance().getNotes(1003).isEmpty());
    }

    @Test
    public void withoutNotesTheEmptyViewShows() {
        // With no notes written, the empty view is the one shown.
        NoteListActivity act = ViewHistoryActivityTest.open(NoteListActivity.class, R.id.ll_note);
        assertTrue(act.findViewById(R.id.iv_empty).isShown());
    }
}
