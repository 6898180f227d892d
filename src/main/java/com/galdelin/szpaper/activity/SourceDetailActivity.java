/*
 * Lists the articles of one source within a channel, fetching pages of 20 on a background
 * AsyncTask. onCreate and onScroll both call loadPage, whose loading and noMore flags let only one
 * request run at a time and stop once a short page arrives. onPostExecute runs on the main thread,
 * clears loading, advances pageIdx and appends the rows to the adapter. The message view is the
 * list's empty view, so its text shows only while no rows are loaded.
 */
package com.galdelin.szpaper.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.adapter.ArticleAdapter;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.entity.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles of one channel and source ("channel_id", "source_id", with "channel_name" and
 * "source_name" for the title), page by page as the list is scrolled to its end. A row opens
 * its article.
 */
public class SourceDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private static final int PAGE_SIZE = 20;

    private int channelId;
    private int sourceId;
    /**
     * Count of pages loaded so far; each request asks for pageIdx + 1, so pages are numbered from
     * 1.
     */
    private int pageIdx = 0;
    private boolean loading = false;
    private boolean noMore = false;

    private ArticleAdapter adapter;
    private TextView tv_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_sourcedetail);
        Intent intent = getIntent();
        // A missing extra gives id 0.
        channelId = intent.getIntExtra("channel_id", 0);
        sourceId = intent.getIntExtra("source_id", 0);
        String channelName = intent.getStringExtra(ArticleDetailActivity.ARG_CHANNEL_NAME);
        String sourceName = intent.getStringExtra("source_name");
        ((TextView) findViewById(R.id.a_srcdetail_title)).setText(TextUtils.isEmpty(channelName)
                ? sourceName : channelName + "·" + sourceName);
        findViewById(R.id.a_srcdetail_back).setOnClickListener(this);
        tv_msg = (TextView) findViewById(R.id.a_srcdetail_msg);
        ListView listView = (ListView) findViewById(R.id.a_srcdetail_list);
        adapter = new ArticleAdapter(this, (XApp) getApplication(), new ArrayList<Article>());
        listView.setAdapter(adapter);
        listView.setEmptyView(tv_msg);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        loadPage();
    }

    private void loadPage() {
        // Blocks a second request while one is running, since onScroll fires repeatedly near the
        // end of the list, and stops requests once the last page is in.
        if (loading || noMore) {
            return;
        }
        loading = true;
        new GetDataTask().execute(pageIdx + 1);
    }

    @Override
    public void onClick(View v) {
        // Only the back view is given this listener, so any click here finishes the screen.
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        toNewsDo((Article) parent.getItemAtPosition(position));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last row is visible. The totalItemCount check keeps an empty list from
        // requesting, so the first page is loaded only by onCreate.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadPage();
        }
    }

    class GetDataTask extends AsyncTask<Integer, Integer, List<Article>> {

        @Override
        protected List<Article> doInBackground(Integer... params) {
            // Runs off the main thread; a null result is taken as a failure.
            return ((XApp) getApplication()).getArticleList(channelId, sourceId, PAGE_SIZE, params[0]);
        }

        @Override
        protected void onPostExecute(List<Article> result) {
            // Cleared on both outcomes so that a later scroll can retry. On failure pageIdx stays
            // the same, so the retry asks for the same page.
            loading = false;
            if (result == null) {
                tv_msg.setText("加载失败");
                return;
            }
            pageIdx++;
            // A page shorter than PAGE_SIZE ends paging: 20 rows leave it open, while 13 rows
            // close it.
            noMore = result.size() < PAGE_SIZE;
            adapter.addArticleFoot(result);
            adapter.notifyDataSetChanged();
            // Replaces the initial or failure text; the view only shows it while the list is still
            // empty, that is, when the server returned no articles.
            tv_msg.setText("暂无文章");
        }
    }
}
