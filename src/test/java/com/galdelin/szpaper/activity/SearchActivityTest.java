/*
 * Tests for SearchActivity. Before each test it opens the screen on channel 全部 and waits until the
 * hot keyword cloud has children. search types into the box and taps the search button without
 * waiting, so each test waits on the outcome. footer reads the adapter's last row, the load-more
 * footer, which is why result counts subtract one. The tests cover paging, opening a result, an
 * empty keyword reply from their own HttpServer, narrowing by channel, a failed request, and
 * leaving on an empty box.
 */
package com.galdelin.szpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.widget.DropDownListView;
import com.galdelin.szpaper.widget.KeywordsFlow;

import backend.BackendServer;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchActivityTest extends AppTestBase {

    private SearchActivity activity;
    private EditText keyword;
    private DropDownListView list;
    private KeywordsFlow flow;

    @Before
    public void open() throws Exception {
        Intent intent = new Intent(app, SearchActivity.class).putExtra(SearchActivity.ARG_CHANNELNAME, "全部");
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        keyword = activity.findViewById(R.id.a_search_keyword);
        list = activity.findViewById(R.id.a_search_list);
        flow = activity.findViewById(R.id.a_search_keywordsflow);
        // Every test starts from a filled cloud; waiting here keeps the keyword load from racing
        // the test's own steps.
        waitFor(() -> flow.getChildCount() > 0);
    }

    private void search(String text) throws Exception {
        keyword.setText(text);
        activity.findViewById(R.id.a_search_search).performClick();
    }

    private TextView footer() {
        // The footer sits at the last adapter position, after all results.
        return (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** Hot keywords (1041) fill the cloud; a search (1035) lists 20, the footer loads the rest; a result opens its article. */
    @Test
    public void searchesPagesAndOpensAResult() throws Exception {
        TextView hot = (TextView) flow.getChildAt(0);
        // Tapping a cloud word copies its text into the search box.
        hot.performClick();
        assertEquals(hot.getText().toString(), keyword.getText().toString());

        search("第一章");
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, flow.getVisibility());
        // The first page holds 20 results; the footer offers more.
        assertEquals(20, list.getAdapter().getCount() - 1);
        assertEquals("加载更多", footer().getText().toString());

        footer().performClick();
        // The second page adds 2 results, 22 in all, and the footer switches to the no-more text.
        waitFor(() -> list.getAdapter().getCount() - 1 == 22);
        assertEquals(app.getString(R.string.tip_search_nomore), footer().getText().toString());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("城市的记忆", ((TextView) row.findViewById(R.id.li_article_title)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class, shadowOf(next).getIntentClass());
        // Tapping row 0 opens ArticleDetailActivity with that result's id, 4001.
        assertEquals(4001, next.getLongExtra("article_id", -1));
    }

    /** A backend with no hot keywords leaves the cloud empty. */
    @Test
    public void noHotKeywordsLeaveTheCloudEmpty() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer none = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with an empty keywords list. The counter goes up only after the reply
        // is closed, so waiting on it means a reply was sent.
        none.createContext("/", ex -> {
            byte[] reply = "{\"header\":{\"sessionId\":\"s\"},\"body\":{\"ret\":0,\"keywords\":[]}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
            asked.incrementAndGet();
        });
        none.start();
        // Port 0 at create time let the system pick a free port, which is read back here.
        Conf.SERVER_URL = "http://127.0.0.1:" + none.getAddress().getPort() + "/";
        SearchActivity empty = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitFor(() -> asked.get() > 0);
        // Gives the client thread time to hand its result to the main looper; idle then runs it
        // before the cloud is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        none.stop(0);
        assertEquals(0, ((KeywordsFlow) empty.findViewById(R.id.a_search_keywordsflow)).getChildCount());
    }

    /**
     * A channel picked in the popup narrows the search; no result brings the cloud back; a failed
     * request says so; an empty box leaves.
     */
    @Test
    public void channelNoResultAndEmptyKeyword() throws Exception {
        Button select = activity.findViewById(R.id.a_search_select);
        select.performClick();
        ListView channels = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.l_popwin_select_list);
        // Position 1 in the popup list is 要闻, and the select button takes its name.
        channels.performItemClick(null, 1, 1);
        assertEquals("要闻", select.getText().toString());

        search("第一章");
        // The narrowed search has no results: a toast says so, the cloud comes back and the list
        // hides.
        waitFor(() -> app.getString(R.string.tip_search_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, flow.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Sends requests to another path on the same server, which the app then reports with the
        // toast 出错了！.
        Conf.SERVER_URL = server.url().replace(BackendServer.API_PATH, "/page/0");
        search("地铁");
        waitFor(() -> "出错了！".equals(ShadowToast.getTextOfLatestToast()));

        // With an empty box the search button reads as the back text, and tapping it finishes the
        // activity.
        search("");
        assertEquals(app.getString(R.string.tip_search_back),
                ((Button) activity.findViewById(R.id.a_search_search)).getText().toString());
        assertTrue(activity.isFinishing());
    }
}
