/*
 * Shows one channel's article list in a pull-to-refresh list, with a flipping banner of top
 * articles as the list header. On start it fills the list and banner from the local database; when
 * the page first becomes visible it asks the list to enter its refreshing state. Pulling down
 * fetches page 1 and the banner on worker threads through XApp, while pulling up fetches the next
 * page. Worker results come back as handler messages, and dealList uses the refresh flag to choose
 * between replacing the list and appending a page. The fields pageIdx, canLoadMore, refresh and
 * isRefreshing carry that state between the listener, the runnables and the handler.
 */
package com.galdelin.szpaper.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.adapter.MyBaseAdapter;
import com.galdelin.szpaper.app.BaseActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.ViewFlipperBean;
import com.galdelin.szpaper.receiver.NetstateReceiver;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.util.mylistview.PullToRefreshBase;
import com.galdelin.util.mylistview.PullToRefreshListView;
import com.galdelin.util.view.ViewFlipperView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.helper.StringUtil;

/**
 * 文章列表对应的PagerFragment
 */
@SuppressLint("ValidFragment")
public class ArticlePagerFragment extends Fragment implements View.OnClickListener, ViewFlipperView.ViewClick {
    /**
     * Set in onViewCreated; every later method that touches the list relies on onViewCreated
     * having run first.
     */
    public PullToRefreshListView prls;
    public ListView listView;
    public PullToRefreshBase.OnRefreshListener2 refreshListener;

    private static final String TAG = "ArticlePagerFragment";

    /**
     * Minute-precision stamp written as the channel's refresh_time. SimpleDateFormat is not
     * thread-safe, but here it is only reached through dealList on the main thread.
     */
    private static final SimpleDateFormat DFT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Message code that opens the pull header; refresh() sends it half a second after being
     * called.
     */
    private static final int Fresh = 9990;
    /**
     * Rows per page for both the database and the network; a page shorter than this marks the end
     * of the list.
     */
    private static final int PAGE_SIZE = 20;

    private static final int M_BOT_AUTO = 0;
    private static final int M_BOT_VISIBLE = 1;
    private static final int M_GETDATA_OK = 2;
    private static final int M_GETDATA_FAIL = 3;
    private static final int M_GETTOPDATA_OK = 4;
    private static final int M_GETTOPDATA_FAIL = 5;
    /**
     * Passed unchanged to getArticleList as its last argument.
     */
    private boolean inclusive = false;
    /**
     * When true, the next page given to dealList replaces the list instead of being appended. It
     * is set by a pull-down or by the cached load, and cleared by dealList or by a failed load.
     */
    private boolean refresh = false;
    private boolean fromDB = true;
    /**
     * Turns false once a page comes back with fewer than PAGE_SIZE rows; pull-up then only shows a
     * tip.
     */
    private boolean canLoadMore = true;
    /**
     * Set by refresh() and cleared when a load ends, so repeated visibility hints start at most
     * one delayed refresh at a time.
     */
    private boolean isRefreshing = false;
    /**
     * Highest page shown so far; it is 1 after a replace, and pull-up requests pageIdx + 1.
     */
    private int pageIdx = 1;

    private Channel channel;
    private List<Article> articles;

    /**
     * Banner articles, indexed by the position the banner reports on click.
     */
    private List<Article> tops;

    private ArticlePagerAdapter adapter;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;

    /**
     * Current banner header, kept so it can be removed before a new one is added.
     */
    ViewFlipperView vfv;

    /**
     * Stays true until a network page has arrived, so every time the page becomes visible before
     * then, setUserVisibleHint tries a refresh.
     */
    boolean first = true;
    boolean isVisibleToUser = false;

    /**
     * Runs on the main thread. Every message that ends a load (M_GETDATA_OK or M_GETDATA_FAIL)
     * calls prls.onRefreshComplete() and clears isRefreshing and refresh, so the pull header
     * closes, refresh() can start again and the next page is appended. M_GETTOPDATA_FAIL is
     * ignored, which keeps the old banner. ViewFlipperView.toChange only calls vfv.change().
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case M_BOT_AUTO:
                case M_GETTOPDATA_FAIL:
                    break;
                case M_GETDATA_OK:
                    first = false;
                    List<Article> list = (List<Article>) msg.obj;
                    dealList(list);
                    prls.onRefreshComplete();
                    isRefreshing = false;
                    break;
                case M_GETDATA_FAIL:
                    prls.onRefreshComplete();
                    isRefreshing = false;
                    refresh = false;
                    break;
                case M_GETTOPDATA_OK:
                    addImageView((List<Article>) msg.obj);
                    break;
                case Fresh:
                    prls.setRefreshing();
                    break;
                case ViewFlipperView.toChange:
                    vfv.change();
                    break;
                default:
                    break;
            }
        }
    };

    int channelId;

    public ArticlePagerFragment() {

    }

    public List<Article> getArticles() {
        return articles;
    }

    /**
     * channelId is only read in onActivityCreated, where it is looked up in the database.
     */
    public ArticlePagerFragment(int channelId) {
        this.channelId = channelId;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.f_articlepager, null);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        prls = (PullToRefreshListView) view.findViewById(R.id.lv_1);
        listView = prls.getRefreshableView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // channel must be loaded before the listener or runnables run, since all of them read its
        // id.
        channel = DBDataHelper.getInstance().getChannel(channelId);
        initListener();

        // articles may still be null here; dealList later creates the list and passes it to the
        // adapter with setList.
        adapter = new ArticlePagerAdapter(getActivity(), articles);
        listView.setAdapter(adapter);
        handler.sendEmptyMessage(M_BOT_AUTO);// 底部自动状态
        // 从数据库读取文章
        List<Article> list = DBDataHelper.getInstance().getArticles(channel.getId(), PAGE_SIZE, pageIdx, 0);
        fromDB = list != null && list.size() > 0;
        // Only a non-empty cached list sets refresh, so the cached rows replace the list rather
        // than extend it. The banner is then read with the last argument 1 instead of 0.
        if (list != null && !list.isEmpty()) {
            refresh = true;
            dealList(list);
            addImageView(DBDataHelper.getInstance().getArticles(channel.getId(), PAGE_SIZE, pageIdx, 1));
        }
        // Thumbnail options for the rows: the default image stands in while loading, for an empty
        // URL and on failure, and RGB_565 uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_default)
                .showImageForEmptyUri(R.drawable.img_default).showImageOnFail(R.drawable.img_default)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser && first) {
            refresh();
        }
    }

    public void initListener() {
        refreshListener = new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                try {
                    //1.先判断网络
                    if (!NetstateReceiver.NET_STATUS) {
                        Util.showTestNoNet(getActivity());
                        refreshView.post(new Runnable() {
                            @Override
                            public void run() {
                                prls.onRefreshComplete();
                                isRefreshing = false;
                            }
                        });
                    } else {
                        // Makes the coming page 1 replace the list. The list and banner loads run
                        // in parallel, and their messages may arrive in either order.
                        refresh = true;
                        Log.e("loadaa", ":" + channel.getSelectSrcsStr());
                        //2.更新列表
                        ThreadUtils.execute(new GetDataRunnable(1));
                        //3.更新顶部广告
                        ThreadUtils.execute(new GetTopRunnable());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                try {
                    if (!NetstateReceiver.NET_STATUS) {
                        Util.showTestNoNet(getActivity());
                        refreshView.post(new Runnable() {
                            @Override
                            public void run() {
                                prls.onRefreshComplete();
                            }
                        });
                    } else {
                        // canLoadMore reflects the size of the last page that dealList handled.
                        if (!canLoadMore) {
                            Util.showTextS(getActivity(), R.string.tip_search_nomore, false);
                            refreshView.post(new Runnable() {
                                @Override
                                public void run() {
                                    prls.onRefreshComplete();
                                }
                            });
                        } else {
                            // refresh stays false on this path, so dealList appends the result and
                            // advances pageIdx. For example, with pageIdx 1 this fetches page 2,
                            // and pageIdx then becomes 2.
                            ThreadUtils.execute(new GetDataRunnable(pageIdx + 1));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        prls.setOnRefreshListener(refreshListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // getView reads the read status and the day/night mode on every call, so redrawing here
        // picks up articles opened and mode changes made while the user was away.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    /**
     * Sleeps half a second on a new thread, then posts Fresh to the handler so the list is only
     * touched on the main thread.
     */
    private void refresh() {
        if (!isRefreshing) {
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = Fresh;
                    msg.sendToTarget();
                }
            }.start();

            // Set at once on the calling thread, not after the delay, so a second call during
            // those 500 ms does nothing.
            isRefreshing = true;
        }
    }

    /**
     * Example: with refresh false and pageIdx 1, a page of 20 rows is appended, pageIdx becomes 2
     * and canLoadMore stays true. A following page of 12 rows is appended, pageIdx becomes 3 and
     * canLoadMore turns false. With refresh true, the rows replace the list, the channel's refresh
     * time is stamped and pageIdx resets to 1.
     */
    private void dealList(List<Article> list) {
        fromDB = false;
        if (articles == null) {
            articles = new ArrayList<Article>();
        }

        if (list.size() < PAGE_SIZE) {
            canLoadMore = false;
        } else {
            canLoadMore = true;
        }

        if (refresh) {
            articles.clear();
            articles.addAll(list);
            adapter.setList(articles);
            doRefreshChannel();
            refresh = false;
            pageIdx = 1;
        } else {
            articles.addAll(list);
            adapter.setList(articles);
            pageIdx++;
        }
    }

    /**
     * Writes the time both to the database row and to the in-memory channel, so the two agree.
     */
    private void doRefreshChannel() {
        String refreshtime = DFT.format(new Date());
        ContentValues values = new ContentValues();
        values.put("refresh_time", refreshtime);
        DBDataHelper.getInstance().updateChannel(channel, values);
        channel.setRefreshTime(refreshtime);
    }

    // 为listView设置滚动的图片集
    public void addImageView(List<Article> ads) {
        // A banner that arrives after the fragment has left its activity has nowhere to show.
        if (getActivity() == null) return;
        // An empty ads list resets tops and takes the old banner away with it.
        tops = new ArrayList<Article>();
        if (ads.size() > 0) {
            tops = ads;
            if (vfv != null) {
                // The old banner comes out first, so the list never holds two banner headers.
                listView.removeHeaderView(vfv);
            }
            List<ViewFlipperBean> viewFlipperBeans = new ArrayList<ViewFlipperBean>();
            for (int i = 0; i < tops.size(); i++) {
                viewFlipperBeans.add(new ViewFlipperBean(tops.get(i).getImgUrl(), tops.get(i).getTitle()));
            }
            vfv = new ViewFlipperView(getActivity(), viewFlipperBeans, this);
            // Header height is fixed at 210 dp, converted to pixels for this screen.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    Util.dpToPx(getResources(), 210));
            vfv.setLayoutParams(layoutParams);
            listView.addHeaderView(vfv);
            // Setting the adapter again after a header change makes the list wrap it with the
            // current header set.
            listView.setAdapter(adapter);
        } else {
            removeImageView();
        }
    }

    public void removeImageView() {
        if (vfv != null) {
            listView.removeHeaderView(vfv);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onClick(int position) {
        // position comes from the banner; the size check keeps a stale position from reading past
        // a newer, shorter tops list.
        if (tops.size() > position) {
            ((BaseActivity) getActivity()).toNewsDo(tops.get(position));
        }
    }

    private class ArticlePagerAdapter extends MyBaseAdapter {

        public ArticlePagerAdapter(Context context, List list) {
            super(context, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated for every position, so each field below is set on every
            // call.
            final Article item = (Article) list.get(position);
            convertView = LayoutInflater.from(context).inflate(R.layout.art_list_item, null);
            // 新文章列表的样式
            if (!StringUtil.isBlank(item.getSmallImg())) {
                imageLoader.displayImage(item.getSmallImg(), (ImageView) convertView.findViewById(R.id.iv_img),
                        options);
                convertView.findViewById(R.id.iv_img).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.iv_img).setVisibility(View.GONE);
            }
            // INVISIBLE keeps the label's space in the row, unlike the GONE used for the image.
            if (item.getIsRecommend() == 0) {
                convertView.findViewById(R.id.tv_re).setVisibility(View.INVISIBLE);
            } else {
                convertView.findViewById(R.id.tv_re).setVisibility(View.VISIBLE);
            }
            // 专题、视频
            TextView tv_type = (TextView) convertView.findViewById(R.id.tv_type);
            // The theme mode is read per row from the user_guide preferences; 1 picks the night
            // colours, and any other value picks the day ones.
            SharedPreferences sp = context.getSharedPreferences("user_guide", Context.MODE_PRIVATE);
            int mode = sp.getInt("sp_t_mode", 0);
            // Type 2 is labelled 专题 and type 3 视频; any other type hides the label.
            if (item.getType() == 2) {
                tv_type.setVisibility(View.VISIBLE);
                tv_type.setText("专题");
                if (mode == 1) {
                    tv_type.setBackgroundColor(context.getResources().getColor(R.color.zt_night));
                } else {
                    tv_type.setBackgroundColor(context.getResources().getColor(R.color.zt_day));
                }
            } else if (item.getType() == 3) {
                tv_type.setVisibility(View.VISIBLE);
                tv_type.setText("视频");
                if (mode == 1) {
                    tv_type.setBackgroundColor(context.getResources().getColor(R.color.live_night));
                } else {
                    tv_type.setBackgroundColor(context.getResources().getColor(R.color.live_day));
                }
            } else {
                tv_type.setVisibility(View.GONE);
            }

            // 正常类型
            builtNormalItem(convertView, item, mode);

            return convertView;
        }

        // 生成正常替换条目
        private void builtNormalItem(View convertView, final Article item, int mode) {
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            // Titles of articles that XApp reports as read take the read colour, whatever the
            // mode.
            XApp app = (XApp) getActivity().getApplication();
            if (app.getArticleReadStatus(item.getArticleId())) {
                tv_title.setTextColor(context.getResources().getColor(R.color.text_title_read));
            } else {
                if (mode == 1) {
                    tv_title.setTextColor(context.getResources().getColor(R.color.title_night));
                } else {
                    tv_title.setTextColor(context.getResources().getColor(R.color.title_day));
                }
            }
            tv_title.setText(item.getTitle());
            ((TextView) convertView.findViewById(R.id.tv_info)).setText(item.getSourceName());
            TextView tv_hit = (TextView) convertView.findViewById(R.id.tv_hit);
            // A hit count of 0 hides the counter; for example, 35 shows as 阅读 35.
            if (item.getHit() == 0) {
                tv_hit.setVisibility(View.GONE);
            } else {
                tv_hit.setVisibility(View.VISIBLE);
                tv_hit.setText("阅读 " + item.getHit());
            }
            // The whole row opens the article through the hosting BaseActivity.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) context).toNewsDo(item);
                }
            });
        }
    }

    private class GetTopRunnable implements Runnable {

        @Override
        public void run() {
            // Runs on a worker thread; null means failure, while an empty list still counts as
            // success. getActivity() is null once the fragment has detached, and then nothing loads.
            Activity activity = getActivity();
            if (activity == null) return;
            List<Article> articles = ((XApp) activity.getApplication()).getAdvertImageList(channel.getId(), PAGE_SIZE,
                    1);
            if (articles == null) {
                handler.obtainMessage(M_GETTOPDATA_FAIL).sendToTarget();
            } else {
                handler.obtainMessage(M_GETTOPDATA_OK, articles).sendToTarget();
            }
        }
    }

    private class GetDataRunnable implements Runnable {

        /**
         * The page is captured when the task is built, so a later change to pageIdx does not
         * change what this run fetches.
         */
        private int mPageIdx;

        public GetDataRunnable(int pageIdx) {
            this.mPageIdx = pageIdx;
        }

        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity == null) return;
            List<Article> articles = ((XApp) activity.getApplication()).getArticleList(channel.getId(),
                    channel.getSelectSrcsStr(), PAGE_SIZE, mPageIdx, inclusive);
            // null means failure. An empty list is passed on as success, and dealList then treats
            // it as a short page that ends paging.
            if (articles == null) {
                handler.obtainMessage(M_GETDATA_FAIL).sendToTarget();
            } else {
                handler.obtainMessage(M_GETDATA_OK, articles).sendToTarget();
            }
        }

    }
}
