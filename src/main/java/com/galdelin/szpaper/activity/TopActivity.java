/*
 * Shows one entry, chosen by the topId intent extra, as an expandable list of article groups below
 * a header holding an image, a description and up to eight jump buttons. onCreate checks the
 * extra, initView builds the list and header, and initData wires the adapter and schedules the
 * first refresh. Each pull-down runs GetTopRunnable on a worker thread; it fetches the entry from
 * the application object and hands the list update and header fill back to the UI thread. The
 * clear path deletes stored read-type attributes off the UI thread and reports the outcome through
 * the handler.
 */
package com.galdelin.szpaper.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.adapter.HistorySimpleAdapter;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.entity.Top;
import com.galdelin.szpaper.entity.TopBean;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.szpaper.widget.XProgressDialog;
import com.galdelin.util.mylistview.PullToRefreshBase;
import com.galdelin.util.mylistview.PullToRefreshExpandableListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TopActivity extends BaseActivity implements View.OnClickListener {
    public static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Static, so every instance of this screen shares one set of display options, and each
     * initView call replaces it.
     */
    public static DisplayImageOptions options;
    private XProgressDialog dialog;

    /**
     * Pull-to-refresh wrapper; listView below is the ExpandableListView it contains, taken from
     * getRefreshableView.
     */
    private PullToRefreshExpandableListView pre_1;

    private ExpandableListView listView;
    private HistorySimpleAdapter adapter;

    /**
     * Groups currently shown. A successful fetch replaces the reference, so the expand loops must
     * read this field after the assignment to match what the adapter holds.
     */
    private List<TopBean> topBeans = new ArrayList<>();
    private String currDate;

    private int pageIndex = 1;

    int topId;
    String topName;
    View headView;

    /**
     * Each child row carries an Attribute, and its article is passed to toNewsDo. Returning true
     * marks the click as handled.
     */
    private ExpandableListView.OnChildClickListener TopBeanClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Attribute attribute = (Attribute) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
            toNewsDo(attribute.getArticle());
            return true;
        }
    };

    /**
     * Created as a field on the UI thread, so handleMessage runs there and can touch views. It
     * receives 0 for a successful delete and 1 for a failed one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // trash() creates the dialog before starting the worker, so it exists by the
                    // time either message arrives.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Clearing and then resetting the adapter empties the screen; the following
                    // expand loop then runs zero times.
                    topBeans.clear();
                    adapter.setTopBeans(topBeans);
                    for (int i = 0; i < topBeans.size(); i++) {
                        listView.expandGroup(i);
                    }
                    Util.showTextS(TopActivity.this, R.string.msg_viewhistory_trash_success, true);
                    break;
                case 1:
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Util.showTextS(TopActivity.this, R.string.msg_viewhistory_trash_fail, false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_top);
        topId = getIntent().getIntExtra("topId", 0);
        topName = getIntent().getStringExtra("topName");
        // A missing extra reads as 0, and the screen closes without building any views.
        if (topId == 0) {
            finish();
        } else {
            initView();
            initData();
        }
    }

    private void initView() {
        View v_back = findViewById(R.id.a_viewhistory_back_rl);
        ImageButton btn_back = findViewById(R.id.a_viewhistory_back);

        v_back.setOnClickListener(this);
        btn_back.setOnClickListener(this);

        TextView tv_name = findViewById(R.id.a_viewhistory_name);
        tv_name.setText(topName);

        pre_1 = findViewById(R.id.lv_1);

        listView = pre_1.getRefreshableView();

        // Images use RGB_565 and a default drawable for loading, empty and failed URIs, and they
        // are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.img_default)
                .showImageForEmptyUri(R.drawable.img_default).showImageOnFail(R.drawable.img_default).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Inflated with no parent; the header must be added before setAdapter in initData, because
        // ListView on Android before 4.4 rejects headers added after an adapter is set.
        headView = LayoutInflater.from(this).inflate(R.layout.a_top_head, null);
        listView.addHeaderView(headView);
    }

    private void initData() {
        adapter = new HistorySimpleAdapter(this, topBeans, true);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(TopBeanClickListener);
        // topBeans is still empty at this point, so this loop expands nothing until a fetch fills
        // it.
        for (int i = 0; i < topBeans.size(); i++) {
            listView.expandGroup(i);
        }
        pre_1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // A pull-down always reloads the whole entry; pageIndex goes back to 1.
                pageIndex = 1;
                ThreadUtils.execute(new GetTopRunnable());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                // Pull-up only stops the indicator; this screen has no paging.
                refreshView.onRefreshComplete();
            }
        });
        // Enters the refreshing state 500 ms after setup instead of loading in place, so the list
        // is already attached when the first load starts.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pre_1.setRefreshing();
            }
        }, 500);
    }

    /**
     * The dialog stays up until the handler dismisses it on either outcome.
     */
    private void trash() {
        dialog = new XProgressDialog(this);
        dialog.setMsg("清空中请稍候...");
        dialog.show();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                boolean flag = DBDataHelper.getInstance().deleteAttributes(ActionType.READ);
                if (flag) {
                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a_viewhistory_back_rl:
            case R.id.a_viewhistory_back:
                finish();
                break;
            case R.id.a_viewhistory_trash:
            case R.id.a_viewhistory_trash_rl:
                trash();
                break;
        }
    }

    /**
     * Loads the entry on a worker thread and switches to the UI thread for every view change. A
     * null result only ends the refresh.
     */
    private class GetTopRunnable implements Runnable {
        @Override
        public void run() {
            // Runs on the worker thread; every view change below goes through runOnUiThread.
            final Top top = ((XApp) getApplication()).getTop(topId);
            if (top != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getArticleList is called twice, and the field and the adapter each take
                        // the result of one call.
                        topBeans = top.getArticleList();
                        adapter.setTopBeans(top.getArticleList());
                        // Groups start collapsed, so each one is expanded to show its articles at
                        // once.
                        for (int i = 0; i < topBeans.size(); i++) {
                            listView.expandGroup(i);
                        }
                        pre_1.onRefreshComplete();
                        setHead(top);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pre_1.onRefreshComplete();
                    }
                });
            }
        }
    }

    /**
     * Fills the header from the fetched entry. Buttons are looked up through the activity, not
     * headView, and a button's tag is its group index, so a click expands that group. With 3
     * names, btn_1 to btn_3 show those names and btn_4 to btn_8 are hidden.
     */
    public void setHead(Top top) {
        ImageView iv_top = headView.findViewById(R.id.iv_top);
        TextView tv_des = headView.findViewById(R.id.tv_des);
        imageLoader.displayImage(top.getTitleImg(), iv_top, options);
        tv_des.setText(top.getDescr());
        for (int i = 0; i < btns.length; i++) {
            // Names beyond the eighth get no button, because the loop runs only over btns.
            if (i < top.getNames().size()) {
                Button btn = (Button) findViewById(btns[i]);
                btn.setVisibility(View.VISIBLE);
                btn.setText(top.getNames().get(i));
                btn.setTag(i);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listView.expandGroup((Integer) v.getTag());
                    }
                });
            } else {
                // INVISIBLE keeps the hidden buttons' layout space, so the visible ones do not
                // shift.
                findViewById(btns[i]).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Eight button ids; their order sets which group each button expands.
     */
    int[] btns = {R.id.btn_1, R.id.btn_2,
            R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6,
            R.id.btn_7, R.id.btn_8,
    };
}
