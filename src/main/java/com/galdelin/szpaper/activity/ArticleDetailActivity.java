/*
 * Shows one news article in a WebView and handles every reader action around it: like and dislike,
 * favourites, read-later, text and voice notes, font size, reading aloud, a video download for one
 * channel, and sharing to WeChat, Weibo, QQ, Qzone and email. onCreate builds the views, the
 * pop-up menus and the download receiver, then starts GetDataTask. Its onPostExecute stores the
 * article, fills the header, injects the themed HTML and starts background runnables that refresh
 * the counts and post the results back through handler. Most handlers read the shared article
 * field, so they depend on that task having finished with a non-null result. Every share path ends
 * in shared(): some call it directly, some reach it through BaseUiListener or onResponse, and some
 * through the flags that onResume checks.
 */
package com.galdelin.szpaper.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.conf.Conf;
import com.galdelin.szpaper.data.CPConsts;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Attribute;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.Note;
import com.galdelin.szpaper.entity.UpAndDown;
import com.galdelin.szpaper.entity.UserAction;
import com.galdelin.szpaper.enums.ActionType;
import com.galdelin.szpaper.enums.ShareType;
import com.galdelin.szpaper.serv.DownloadVideoService;
import com.galdelin.szpaper.util.FirstScore;
import com.galdelin.szpaper.util.GetScore;
import com.galdelin.szpaper.util.PopShare;
import com.galdelin.szpaper.util.ReadUtil;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.galdelin.szpaper.widget.GifView;
import com.galdelin.szpaper.widget.OnPopWinItemClickListener;
import com.galdelin.szpaper.widget.PopMenu_More;
import com.galdelin.szpaper.widget.PopMenu_Share;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.ApiUtils;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.handler.ActivityHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;

public class ArticleDetailActivity extends WeiboActivity implements View.OnClickListener, OnPopWinItemClickListener,
        View.OnTouchListener, ReadUtil.NextLinstener, IWeiboHandler.Response {

    /**
     * Message codes for handler. Both do the same thing: they hide the stop button and show the
     * play button again.
     */
    private static final int M_FINISH_SPEECH_A = 3;
    private static final int M_FINISH_SPEECH_X = 4;

    private static final String TAG = "ArticleDetailActivity";
    /**
     * Intent extra key for the article id. onCreate reads it with -1 as the default, and that id
     * keys every database, provider and network call in this class.
     */
    public static final String ARG_ARTICLE_ID = "article_id";

    /**
     * Extra key for the channel name. toSrcDetail always sends it with an empty value.
     */
    public static final String ARG_CHANNEL_NAME = "channel_name";
    /**
     * Extra key for the ad flag. When it is true, a different score code is sent, the source label
     * falls back to a fixed text, and the article is never marked as read.
     */
    public static final String ARG_ISAD = "isad";
    private FrameLayout fl_root;
    private View v_view;
    private ImageButton btn_videoppaly;
    private Button btn_seeArticle;
    private ImageButton btn_back, btn_stop, btn_note_add, btn_more, btn_note2voice;
    /**
     * Public and static, so code outside this instance can raise it. onResume gives the share
     * reward when it is set and then clears it.
     */
    public static boolean isWx_shared = false;

    @Override
    protected void onResume() {
        // The reward is given once on return. Both flags are cleared even when neither was set, so
        // a single raise never pays out twice.
        super.onResume();
        // a share finished in WeChat or Weibo is rewarded once we come back
        if (isWx_shared || isWbShared)
            shared();
        isWx_shared = false;
        isWbShared = false;
    }

    /**
     * Sends a score request with code 3 for this article, a FirstScore with code 52, and a hit
     * update of type 1 through GetShareRunnable. It reads article, so it must only run after
     * GetDataTask has loaded one.
     */
    private void shared() {
        ThreadUtils.execute(new GetScore(ArticleDetailActivity.this, 3, article.getArticleId()));
        new FirstScore(ArticleDetailActivity.this, 52, null);
        ThreadUtils.execute(new GetShareRunnable());
    }

    private ImageButton btn_play;

    private ImageButton btn_share;

    private ToggleButton btn_fav;

    private GifView progressBar;

    private TextView tv_msg;

    private View artContainer;

    private View artFoot;

    private TextView tv_title;

    private TextView tv_time;

    private TextView tv_from;

    private View background;

    private PopMenu_More popwin_more;

    private PopMenu_Share popwin_share;

    private View noteView;

    private View setView;

    private View voiceView;

    private WebView webView;

    private ContentResolver cr;

    private TextView tv_hit;

    private SharedPreferences sp_user;

    private SeekBar sBar;

    private ProgressBar pb_download;

    /**
     * The current WebView text size. The seek bar changes it at once, and saveTextSize stores it
     * on the 1 to 5 scale when the activity pauses.
     */
    private WebSettings.TextSize textSize = WebSettings.TextSize.NORMAL;

    private int pageIdx = 1;

    private int pageLimit = 10;

    /**
     * Drives read-aloud. It is built in initData with the play and stop buttons, and it reports
     * back to this activity through toNext.
     */
    ReadUtil readUtil;

    private XApp app;

    /**
     * Shared loader instance. The share methods call it synchronously on worker threads to fetch
     * thumbnails.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Built at the end of onCreate and read only by the share methods, which can only run after
     * the screen is shown.
     */
    private DisplayImageOptions options;

    private Article article;

    private EditText et_note;

    private TextView tv_notetxtlen;

    private TextView tv_count;

    /**
     * A new recorder is created for each press on the voice button in onTouch and released when
     * the finger lifts.
     */
    private MediaRecorder recorder;

    /**
     * Directory prefix from XApp. Voice note file names are built by appending to it.
     */
    private String audioPath;

    /**
     * Path of the voice file being recorded. addVoiceNote stores it, or onTouch deletes the file
     * when the recording is too short.
     */
    private String fileName;

    private TextView tv_play;

    private TextView tv_up;

    private TextView tv_down;

    /**
     * The "user_set" preferences, which hold the text size. initView reads them and saveTextSize
     * writes them.
     */
    private SharedPreferences sp;

    /**
     * The full-screen view handed over by XChromClient. It is non-null only while that view is in
     * place, and back() checks it first.
     */
    private View v_artd = null;

    private WebChromeClient chromeClient;

    /**
     * The callback from onShowCustomView. It must be called when the full-screen view is taken
     * down.
     */
    private WebChromeClient.CustomViewCallback mCallback;

    private Tencent tencent;

    private IWeiboAPI weiboapi;

    private IWXAPI wxapi;

    /**
     * Time the recording started, in milliseconds. onTouch subtracts it from the release time to
     * get the note length.
     */
    private long starttime;

    /**
     * Public page link built from artId in onCreate. Every share method sends this link.
     */
    private String shareUrl;

    /**
     * Created during construction on the main thread, so posted runnables run there. GetUpRunnable
     * relies on this to touch views from a worker thread.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case M_FINISH_SPEECH_A:

                    btn_stop.setVisibility(View.GONE);
                    btn_play.setVisibility(View.VISIBLE);
                    break;

                case M_FINISH_SPEECH_X:

                    btn_stop.setVisibility(View.GONE);
                    btn_play.setVisibility(View.VISIBLE);

                    break;

            }

        }

    };

    /**
     * Stays -1 when the launching intent has no id extra.
     */
    private long artId = -1;

    private boolean ad = false;

    /**
     * Set in onPostExecute when the article's channel is the world cup channel. It is volatile
     * because it is written and read across threads, and it makes the stop button cancel the video
     * download instead of speech.
     */
    private volatile boolean worldcup = false;

    /**
     * Source of the first video found in the article content. It is sent to DownloadVideoService.
     */
    private String videoSrc;

    /**
     * Local path where the downloaded video is expected: external cache dir, then sd/videos, then
     * the file name taken from videoSrc.
     */
    private String videoPath;

    private WebSettings webSettings;


    /**
     * Finds and wires every view, sets up the WebView, and loads an empty themed page. It runs
     * before initData, which needs btn_play and btn_stop to exist.
     */
    @SuppressLint("JavascriptInterface")
    private void initView() {
        fl_root = (FrameLayout) findViewById(R.id.a_artdetail_root);
        v_view = findViewById(R.id.a_artdetail_view);
        btn_videoppaly = (ImageButton) findViewById(R.id.a_artdetail_video_play);
        btn_videoppaly.setOnClickListener(this);
        btn_seeArticle = (Button) findViewById(R.id.a_artdetail_seearticle);
        btn_seeArticle.setOnClickListener(this);
        btn_play = (ImageButton) findViewById(R.id.a_artdetail_play);
        btn_stop = (ImageButton) findViewById(R.id.a_artdetail_stop);
        tv_play = (TextView) findViewById(R.id.tv_artdetail_play);
        sBar = (SeekBar) findViewById(R.id.sb_font);

        loadingView = findViewById(R.id.f_artdetail_loading);
        progressBar = (GifView) findViewById(R.id.f_artdetail_progress);
        tv_msg = (TextView) findViewById(R.id.f_artdetail_msg);
        artContainer = findViewById(R.id.f_artdetail_container);
        tv_from = (TextView) findViewById(R.id.f_artdetail_from);
        tv_hit = (TextView) findViewById(R.id.tv_hit);
        tv_time = (TextView) findViewById(R.id.f_artdetail_time);
        tv_title = (TextView) findViewById(R.id.f_artdetail_title);
        artFoot = findViewById(R.id.f_artdetail_foot);
        background = findViewById(R.id.f_artdetail_bg);
        noteView = findViewById(R.id.f_artdetail_noteView);
        setView = findViewById(R.id.f_artdetail_setView);
        voiceView = findViewById(R.id.f_artdetail_voiceView);
        tv_from.setOnClickListener(this);
        background.setOnClickListener(this);
        setView.setOnClickListener(this);
        noteView.setOnClickListener(this);
        voiceView.setOnClickListener(this);
        btn_play.setOnClickListener(this);
        btn_stop.setOnClickListener(this);
        btn_back = (ImageButton) findViewById(R.id.f_artdetail_back);
        btn_fav = (ToggleButton) findViewById(R.id.f_artdetail_fav);
        btn_share = (ImageButton) findViewById(R.id.f_artdetail_share);
        btn_more = (ImageButton) findViewById(R.id.f_artdetail_more);
        btn_back.setOnClickListener(this);
        btn_fav.setOnClickListener(this);
        btn_share.setOnClickListener(this);
        btn_more.setOnClickListener(this);
        btn_note_add = (ImageButton) findViewById(R.id.f_artdetail_note_add);
        // Stays disabled until XTextWatcher sees text within the allowed length.
        btn_note_add.setEnabled(false);
        et_note = (EditText) findViewById(R.id.f_artdetail_note_et);
        // Two watchers are attached to the note field: this one switches the buttons and shows the
        // remaining length, and the one further down shows the count out of 200.
        et_note.addTextChangedListener(new XTextWatcher());
        tv_notetxtlen = (TextView) findViewById(R.id.f_artdetail_note_txtlen);
        tv_count = (TextView) findViewById(R.id.tv_count);
        btn_note_add.setOnClickListener(this);
        btn_note2voice = (ImageButton) findViewById(R.id.f_artdetail_note2voice);
        btn_note2voice.setOnClickListener(this);
        ImageButton btn_voice2note = (ImageButton) findViewById(R.id.f_artdetail_voice2note);
        btn_voice2note.setOnClickListener(this);
        Button btn_voice = (Button) findViewById(R.id.f_artdetail_voice);
        btn_voice.setOnTouchListener(this);
        View rl_back = findViewById(R.id.f_artdetail_back_rl);
        View rl_fav = findViewById(R.id.f_artdetail_fav_rl);
        View rl_share = findViewById(R.id.f_artdetail_share_rl);
        View rl_more = findViewById(R.id.f_artdetail_more_rl);
        rl_back.setOnClickListener(this);
        rl_fav.setOnClickListener(this);
        rl_share.setOnClickListener(this);
        rl_more.setOnClickListener(this);
        tv_up = (TextView) findViewById(R.id.tv_artdetail_up);
        tv_down = (TextView) findViewById(R.id.tv_artdetail_down);
        webView = (WebView) findViewById(R.id.f_artdetail_webview);
        // Colour 0 is fully transparent, so the theme colour shows through the page.
        webView.setBackgroundColor(0);
        chromeClient = new XChromClient();

        sp = getSharedPreferences("user_set", MODE_PRIVATE);
        // The stored value is on a 1 to 5 scale, while the seek bar runs from 0 to 4, so the bar
        // gets the stored value minus one. The default 3 gives NORMAL with the bar at 2.
        textSize = getTextSize(sp.getInt("textsize", 3));
        sBar.setProgress(sp.getInt("textsize", 3) - 1);
        webSettings = webView.getSettings();

        webSettings.setSupportZoom(false);

        // The article HTML is loaded as data with no base URL, and these settings let any scripts
        // and storage in it work.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(chromeClient);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setTextSize(textSize);
        // A second preference file, "user_guide", whose sp_t_mode picks the theme: 0 for light
        // colours, anything else for dark. This local variable hides the sp field only inside this
        // method.
        SharedPreferences sp = getSharedPreferences("user_guide", MODE_PRIVATE);
        int mode = sp.getInt("sp_t_mode", 0);
        String color;
        String bgcolor;
        if (mode == 0) {
            color = "#434444";
            bgcolor = "#f0f0f0";
        } else {
            color = "#9d9d9d";
            bgcolor = "#171b1e";
        }

        // An empty body in the theme colours is loaded first, so the WebView shows the right
        // background before GetDataTask replaces it with the article.
        String c1 = "<body bgcolor=" + bgcolor + ">" + "<font color=" + color
                + ">";
        String c2 = "</font></body>";
        webView.loadDataWithBaseURL(null, c1 + c2, "text/html",
                "utf-8", null);

        pb_download = (ProgressBar) findViewById(R.id.a_artdetail_progressbar);
        sBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Turns the bar position back into the stored 1 to 5 scale. For example, position
                // 4 gives 5, which is LARGEST. The change applies at once and is saved only in
                // onPause.
                int size = progress + 1;

                switch (size) {
                    case 1:

                        textSize = WebSettings.TextSize.SMALLEST;

                        break;

                    case 2:

                        textSize = WebSettings.TextSize.SMALLER;

                        break;
                    case 3:

                        textSize = WebSettings.TextSize.NORMAL;

                        break;
                    case 4:

                        textSize = WebSettings.TextSize.LARGER;

                        break;

                    case 5:

                        textSize = WebSettings.TextSize.LARGEST;

                        break;

                }

                webSettings.setTextSize(textSize);
            }
        });

        et_note.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the current length against a fixed 200. For example, 37 characters show
                // "37/200". This text does not read the note_txtlen resource that XTextWatcher
                // uses.
                tv_count.setText(et_note.getText().toString().length() + "/200");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Sets up read-aloud, app-level paths, the content resolver and the download receiver.
     * onCreate uses app right after this call, so it must run before the first addAction.
     */
    private void initData() {
        readUtil = new ReadUtil(btn_play, btn_stop, this, this);
        app = (XApp) getApplication();
        audioPath = app.getAudioPath();
        cr = getContentResolver();
        sp_user = getSharedPreferences("user_info", MODE_PRIVATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdelin.szpaper.dlvideo.update");
        intentFilter.addAction("com.galdelin.szpaper.dlvideo.finish");
        intentFilter.addAction("com.galdelin.szpaper.dlvideo.error");
        // Listens only for the three download actions and only from inside the app. registe
        // records the registration, so onDestroy unregisters only what was registered.
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        registe = true;
    }

    /**
     * Maps the stored 1 to 5 scale to WebView sizes. Any other value, such as a corrupted
     * preference, falls back to NORMAL.
     */
    private WebSettings.TextSize getTextSize(int flag) {
        WebSettings.TextSize size;
        switch (flag) {
            case 1:
                size = WebSettings.TextSize.SMALLEST;
                break;
            case 2:
                size = WebSettings.TextSize.SMALLER;
                break;
            case 3:
                size = WebSettings.TextSize.NORMAL;
                break;
            case 4:
                size = WebSettings.TextSize.LARGER;
                break;
            case 5:
                size = WebSettings.TextSize.LARGEST;
                break;
            default:
                size = WebSettings.TextSize.NORMAL;
                break;
        }
        return size;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the size on every pause, so changes made with the seek bar survive even if the
        // activity is killed later.
        saveTextSize();
    }

    /**
     * The inverse of getTextSize: it writes 1 to 5 for the current size, and commit writes
     * synchronously before onPause returns.
     */
    private void saveTextSize() {
        SharedPreferences.Editor editor = sp.edit();
        switch (textSize) {
            case LARGER:
                editor.putInt("textsize", 4);
                break;
            case LARGEST:
                editor.putInt("textsize", 5);
                break;
            case NORMAL:
                editor.putInt("textsize", 3);
                break;
            case SMALLER:
                editor.putInt("textsize", 2);
                break;
            case SMALLEST:
                editor.putInt("textsize", 1);
                break;
            default:
                editor.putInt("textsize", 3);
                break;
        }
        editor.commit();
    }

    /**
     * The order matters. The share SDK objects come first, then the views, menus and data, because
     * app is set in initData and used just below. After that the id is read, the share link is
     * built and the load starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_articledetail);

        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        weiboapi = WeiboSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        weiboapi.registerApp();
        // Passes the launching intent to the Weibo API, so a Weibo result that arrives as that
        // intent reaches onResponse.
        weiboapi.responseListener(getIntent(), this);
        initView();
        initPopWin();
        initData();
        Intent intent = getIntent();
        artId = intent.getLongExtra(ARG_ARTICLE_ID, -1);
        ad = intent.getBooleanExtra(ARG_ISAD, false);
        app.addAction(new UserAction(ActionType.READ, artId));
        // Built from the raw id. If the extra was missing, the link contains -1.
        shareUrl = "http://data.newsapp.example/news/" + artId + ".jhtml";
        // Runs the load on a background thread. Until it finishes, article is null and the content
        // container stays hidden.
        new GetDataTask().execute();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.launcher) // resource
                // or
                // drawable
                .showImageForEmptyUri(R.drawable.launcher) // resource or drawable
                .showImageOnFail(R.drawable.launcher) // resource or drawable
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Both menus take this activity as their click listener, so their items come back to the
     * overridden methods such as fav, note and the share_ methods.
     */
    private void initPopWin() {
        popwin_more = new PopMenu_More(this, this);
        popwin_share = new PopMenu_Share(this, this);
    }

    /**
     * Hides the view only if it is visible, with no animation. back() uses it to close one panel
     * per press.
     */
    private void dismissView(View view) {
        if (isViewShow(view))
            view.setVisibility(View.GONE);
    }

    /**
     * Makes the view visible and plays the popwin_in animation on it.
     */
    private void showView(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.popwin_in);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    private boolean isCmtViewShow() {
        return false;
    }

    private boolean isViewShow(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Redraws the like count and icon from the stored LOVE status. Once liked, the click listener
     * is removed so the same article cannot be liked again, and a count of 0 is shown as 1 because
     * the local like is already recorded.
     */
    public void changeUp() {
        tv_up.setText(" " + article.getPraiseCount());
        DBDataHelper helper = DBDataHelper.getInstance();
        Drawable icon = null;
        if (helper.getStatus(ActionType.LOVE, article.getArticleId())) {
            icon = getResources().getDrawable(R.drawable.article_btn_like_press);
            tv_up.setOnClickListener(null);
            if (article.getPraiseCount() == 0)
                tv_up.setText("1");
        } else {
            icon = getResources().getDrawable(R.drawable.article_btn_like_normal);
            tv_up.setOnClickListener(ArticleDetailActivity.this);
        }
        // setCompoundDrawables draws the drawable with the bounds it already has, so they are set
        // to its minimum size first.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());

        tv_up.setCompoundDrawables(icon, null, null, null);

        tv_up.setCompoundDrawablePadding(10);
    }

    /**
     * The dislike version of changeUp: it reads the HATE status, removes the click listener once
     * disliked, and shows at least 1.
     */
    public void changeDown() {
        tv_down.setText(" " + article.getHateCount());
        DBDataHelper helper = DBDataHelper.getInstance();
        Drawable icon;
        if (helper.getStatus(ActionType.HATE, article.getArticleId())) {
            icon = getResources().getDrawable(R.drawable.article_btn_unlike_press);
            tv_down.setOnClickListener(null);
            if (article.getHateCount() == 0)
                tv_down.setText("1");
        } else {
            icon = getResources().getDrawable(R.drawable.article_btn_unlike_normal);
            tv_down.setOnClickListener(ArticleDetailActivity.this);
        }
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());

        tv_down.setCompoundDrawables(icon, null, null, null);

        tv_down.setCompoundDrawablePadding(10);
    }

    private View loadingView;

    /**
     * Acts only when the container's visibility differs from the requested state. Showing hides
     * the progress view and shows the container and footer, and hiding does the reverse. When
     * animate is false, pending animations are cleared instead.
     */
    private void setContentShown(boolean shown, boolean animate) {

        if ((artContainer.getVisibility() == View.VISIBLE) != shown) {
            if (shown) {

                if (animate) {

                    progressBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

                    artContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));

                } else {

                    progressBar.clearAnimation();

                    artContainer.clearAnimation();

                }

                progressBar.setVisibility(View.GONE);

                artContainer.setVisibility(View.VISIBLE);

                artFoot.setVisibility(View.VISIBLE);

            } else {

                if (animate) {

                    progressBar.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));

                    artContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

                } else {

                    progressBar.clearAnimation();

                    artContainer.clearAnimation();

                }

                progressBar.setVisibility(View.VISIBLE);

                artContainer.setVisibility(View.GONE);

                artFoot.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Each press closes one layer, in this order: the full-screen video, the settings panel, the
     * voice panel, the note panel. Only when none is open does the activity finish.
     */
    private void back() {
        if (v_artd != null)
            chromeClient.onHideCustomView();
        else if (isCmtViewShow()) {
            // ignore
        } else if (isViewShow(setView)) {
            dismissView(setView);
        } else if (isViewShow(voiceView))
            dismissView(voiceView);
        else if (isViewShow(noteView))
            dismissView(noteView);
        else
            finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Saves the note field as a note of type 1, where voice notes use type 2. The length limit is
     * enforced only by the add button's enabled state, which XTextWatcher sets.
     */
    private void addNote() {
        String content = et_note.getText().toString();

        Note note = new Note();
        note.setArticle(article);
        note.setContent(content);
        note.setType(1);
        DBDataHelper.getInstance().addNote(note);
        Util.showTextS(this, "添加笔记成功！", true);
        noteView.setVisibility(View.GONE);
        et_note.setText("");
        // Score code 9 is sent for the article after the note is saved.
        ThreadUtils.execute(new GetScore(this, 9, article.getArticleId()));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the note field's window token to close the keyboard, which otherwise stays up after
        // the panel is hidden.
        imm.hideSoftInputFromWindow(et_note.getWindowToken(), 0);
    }

    /**
     * Opens the article's source listing, passing its channel id, source id and source name.
     */
    private void toSrcDetail() {

        Intent intent = new Intent(this, SourceDetailActivity.class);

        intent.putExtra("channel_id", article.getChannelId());

        intent.putExtra(ARG_CHANNEL_NAME, "");

        intent.putExtra("source_id", article.getSource());

        intent.putExtra("source_name", article.getSourceName());

        startActivity(intent);

    }

    /**
     * If the download service is already running, it only shows a message. Otherwise it starts
     * DownloadVideoService with videoSrc and shows the stop button. Progress then arrives through
     * mReceiver.
     */
    private void doDownloadVideo() {
        if (Util.isServiceStart(this, DownloadVideoService.class)) {
            Util.showTextS(this, "当前已有下载任务，请稍后。", true);
        } else if (Util.isServiceStart(this, DownloadVideoService.class)) {
            Util.showTextS(this, "视频下载已启动。", true);
            btn_stop.setVisibility(View.VISIBLE);
            btn_play.setVisibility(View.GONE);
        } else {
            Util.showTextS(this, "启动视频下载", true);
            Intent intent = new Intent(this, DownloadVideoService.class);
            intent.putExtra("downloadurl", videoSrc);
            startService(intent);
            btn_stop.setVisibility(View.VISIBLE);
            btn_play.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the download service is running. When it is, it stops the service and
     * hides both buttons.
     */
    private void stopDownloadVideo() {
        if (Util.isServiceStart(this, DownloadVideoService.class)) {
            Intent intent = new Intent(this, DownloadVideoService.class);
            stopService(intent);
            Util.showTextS(this, "视频下载已停止。", true);
            btn_stop.setVisibility(View.GONE);
            btn_play.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the screen to landscape and parses videoPath.
     */
    private void playVideo() {

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Uri uri = Uri.parse(videoPath);
    }

    /**
     * Opens the article's original URL in WebViewActivity. onPostExecute hides this button when
     * the article has no URL.
     */
    private void seeArticle() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.ARG_URL, article.getUrl());
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // One handler for all click listeners set up in initView, chosen by view id.
        switch (v.getId()) {

            case R.id.a_artdetail_ctrl:

                // The combined control acts as whichever of play and stop is visible, by calling
                // onClick again with that button.
                if (btn_play.getVisibility() == View.VISIBLE) {
                    onClick(btn_play);
                } else {
                    onClick(btn_stop);
                }
                break;

            case R.id.a_artdetail_play:
                String content = article.getContent();
                // Jsoup turns the article HTML into plain text, so the reader is not given markup.
                String cont = Jsoup.parse(content).text();
                // When the speech app package is not found, the buttons are reset to the play
                // state before toPlay runs.
                if (!Util.isAppInstall2(this, "com.iflytek.speechcloud")) {
                    btn_play.setVisibility(View.VISIBLE);
                    btn_stop.setVisibility(View.GONE);
                    tv_play.setText(R.string.play);
                }
                readUtil.toPlay(cont);
                tv_play.setText(R.string.pause);
                ThreadUtils.execute(new GetScore(this, 7, article.getArticleId()));
                break;

            case R.id.a_artdetail_stop:
                // For world cup articles, stop cancels the video download. For all others it stops
                // speech.
                if (worldcup) {
                    stopDownloadVideo();
                } else {
                    readUtil.toStop();
                }
                tv_play.setText(R.string.play);
                break;
            case R.id.a_artdetail_video_play:
                playVideo();
                break;
            case R.id.a_artdetail_seearticle:
                seeArticle();
                break;
            case R.id.f_artdetail_from:
                toSrcDetail();
                break;

            case R.id.tv_artdetail_up:

                dolove();
                break;

            case R.id.tv_artdetail_down:

                dohate();
                break;

            // There is no break here, so a click on the background also saves the note, the same
            // as the add button.
            case R.id.f_artdetail_bg:

            case R.id.f_artdetail_note_add:

                addNote();
                break;

            case R.id.f_artdetail_back_rl:

            case R.id.f_artdetail_back:

                back();
                break;

            case R.id.f_artdetail_fav_rl:

                // the row around the toggle flips it by hand
                btn_fav.setChecked(!btn_fav.isChecked() ? true : false);
                if (isCmtViewShow()) {
                    // ignore
                } else {
                    visibleAll();
                    fav(btn_fav.isChecked());
                }
                break;
            case R.id.f_artdetail_fav:
                // Clicking the toggle itself has already flipped it, so only the new state is
                // applied.
                fav(btn_fav.isChecked());
                break;

            case R.id.f_artdetail_share_rl:
            case R.id.f_artdetail_share:
                if (!isCmtViewShow()) {
                    visibleAll();
                    popwin_share.show(artFoot);
                }
                break;

            case R.id.f_artdetail_more_rl:
            case R.id.f_artdetail_more:

                if (isCmtViewShow()) {
                    // ignore
                } else {
                    visibleAll();
                    popwin_more.show(artFoot);
                }
                break;

            case R.id.f_artdetail_noteView:

                noteView.setVisibility(View.GONE);
                break;

            // Swaps the text note panel for the voice panel. voice2note below swaps them back.
            case R.id.f_artdetail_note2voice:

                noteView.setVisibility(View.GONE);
                voiceView.setVisibility(View.VISIBLE);

                break;

            case R.id.f_artdetail_voiceView:
                voiceView.setVisibility(View.GONE);
                break;


            case R.id.f_artdetail_voice2note:
                voiceView.setVisibility(View.GONE);
                noteView.setVisibility(View.VISIBLE);
                break;

            case R.id.f_artdetail_setView:

                setView.setVisibility(View.GONE);

                break;

        }
    }

    private boolean videoDownload = false;

    private boolean registe = false;

    private void dotrack() {
        Log.e(TAG, "dotrack");
        ThreadUtils.execute(new Runnable() {
            public void run() {
                app.trackArticle(artId);
            }
        });

    }

    /**
     * Like and dislike rule each other out: if either is already recorded for this article,
     * nothing changes. Otherwise the local count goes up by one, the LOVE attribute is stored,
     * ToLove reports it, and changeUp redraws the label.
     */
    private void dolove() {
        DBDataHelper helper = DBDataHelper.getInstance();
        if (helper.getStatus(ActionType.LOVE, artId)) {
            Util.showTextS(this, "已经赞过!", false);
        } else {
            if (helper.getStatus(ActionType.HATE, artId)) {
                Util.showTextS(this, "已经踩过!", false);
            } else {
                article.setPraiseCount(article.getPraiseCount() + 1);
                helper.addAttribute(new Attribute(ActionType.LOVE, artId));
                new ToLove().execute(0L);
                changeUp();
            }
        }
    }

    /**
     * Same rules as dolove, but for dislike: it stores HATE, runs ToHate and redraws through
     * changeDown.
     */
    private void dohate() {
        DBDataHelper helper = DBDataHelper.getInstance();
        if (helper.getStatus(ActionType.LOVE, artId)) {
            Util.showTextS(this, "已经赞过!", false);
        } else {
            if (helper.getStatus(ActionType.HATE, artId)) {
                Util.showTextS(this, "已经踩过!", false);
            } else {
                article.setHateCount(article.getHateCount() + 1);
                helper.addAttribute(new Attribute(ActionType.HATE, artId));
                new ToHate().execute(0L);
                changeDown();
            }
        }
    }

    /**
     * Writes iscollect (1 or 0) to the provider row at ARTICLE_CONTENT_URI/artId and mirrors it in
     * the attribute table. Only adding a favourite records a user action and sends score code 5.
     * Both directions close the more menu.
     */
    @Override
    public void fav(boolean isfav) {
        ContentValues values = new ContentValues();
        values.put("iscollect", isfav ? 1 : 0);
        cr.update(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(artId)), values, null, null);
        DBDataHelper helper = DBDataHelper.getInstance();
        if (isfav) {
            Util.showTextS(this, "收藏新闻成功!", true);
            app.addAction(new UserAction(ActionType.COLLECT, artId));
            helper.addAttribute(new Attribute(ActionType.COLLECT, artId));
            ThreadUtils.execute(new GetScore(this, 5, article.getArticleId()));
        } else {
            Util.showTextS(this, "取消收藏成功!", true);
            helper.delAttribute(ActionType.COLLECT, artId);
        }
        popwin_more.dismiss();
    }

    /**
     * Same pattern as fav, on the istoread column and the TOREAD attribute. It shows a message but
     * does not close the menu.
     */
    @Override
    public void toRead(boolean isread) {
        ContentValues values = new ContentValues();
        values.put("istoread", isread ? 1 : 0);
        cr.update(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(artId)), values, null, null);
        DBDataHelper helper = DBDataHelper.getInstance();
        if (isread) {
            app.addAction(new UserAction(ActionType.TOREAD, artId));
            helper.addAttribute(new Attribute(ActionType.TOREAD, artId));
            Util.showTextS(this, R.string.user_later, true);
        } else {
            helper.delAttribute(ActionType.TOREAD, artId);
            Util.showTextS(this, R.string.user_later_cancel, true);
        }
    }

    @Override
    public void note() {

        // Opens the text note panel. onTouch and back() handle what follows.
        noteView.setVisibility(View.VISIBLE);

    }

    @Override
    public void fontSet() {

        setView.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the background only while the note panel is showing.
     */
    @Override
    public void dismiss() {
        if (noteView.getVisibility() == View.VISIBLE) {
            background.setVisibility(View.GONE);
        }
    }

    /**
     * Shares to the WeChat timeline. The API object is created and registered once, on first use.
     * The share is refused if WeChat is missing or below
     * WebViewActivity.TIMELINE_SUPPORTED_VERSION.
     */
    @Override
    public void share_wxall() {

        if (wxapi == null) {
            wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
            wxapi.registerApp("YOUR_WX_APP_ID");
        }

        if (!wxapi.isWXAppInstalled()) {
            Util.showTextS(this, R.string.tip_wx_uninstall, false);
        } else if (wxapi.getWXAppSupportAPI() < WebViewActivity.TIMELINE_SUPPORTED_VERSION) {
            Util.showTextS(this, R.string.tip_wx_unsupport, false);
        } else {
            // The thumbnail is fetched off the UI thread, and the message is sent once it is there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WXWebpageObject webpageObject = new WXWebpageObject();
                    webpageObject.webpageUrl = shareUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpageObject);
                    msg.title = article.getTitle();
                    msg.description = getString(R.string.tip_wx_desc);
                    // loadImageSync blocks until the image is fetched, which is why this runs on a
                    // new thread. When it returns null, the launcher icon is used.
                    Bitmap thumb = imageLoader.loadImageSync(article.getSmallImg(), options);
                    if (thumb == null) {
                        thumb = BitmapFactory.decodeResource(getResources(), R.drawable.launcher);
                    }
                    msg.thumbData = Util.bmpToByteArray(thumb, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    wxapi.sendReq(req);
                    // The user action is recorded as soon as the request is sent. The reward is
                    // not given here: onResume gives it when isWx_shared has been raised.
                    app.addAction(new UserAction(ActionType.SHARE, artId, ShareType.WXALL));
                }
            }).start();
        }

    }

    /**
     * Builds a WeChat transaction id from the type followed by the current millisecond count. A
     * null type gives just the millisecond count.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Sends the share to a single WeChat chat. Unlike the timeline share, it does not check the
     * WeChat API level.
     */
    @Override
    public void share_wxfriend() {

        if (wxapi == null) {
            wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
            wxapi.registerApp("YOUR_WX_APP_ID");
        }

        if (!wxapi.isWXAppInstalled()) {
            Util.showTextS(this, R.string.tip_wx_uninstall, false);
        } else {
            // The thumbnail is fetched off the UI thread, and the message is sent once it is there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WXWebpageObject webpageObject = new WXWebpageObject();
                    webpageObject.webpageUrl = shareUrl;
                    WXMediaMessage msg = new WXMediaMessage(webpageObject);
                    msg.title = article.getTitle();
                    msg.description = getString(R.string.tip_wx_desc);

                    // The thumbnail is decoded to a target size of 80 by 50.
                    ImageSize targetSize = new ImageSize(80, 50);

                    Bitmap thumb = imageLoader.loadImageSync(article.getSmallImg(), targetSize, options);
                    if (thumb == null) {
                        thumb = BitmapFactory.decodeResource(getResources(), R.drawable.launcher);
                    }
                    msg.thumbData = Util.bmpToByteArray(thumb, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransaction("webpage");
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    wxapi.sendReq(req);
                    app.addAction(new UserAction(ActionType.SHARE, artId, ShareType.WXONE));
                }
            }).start();
        }

    }

    /**
     * Renders the WebView's whole content into an ARGB_8888 bitmap the size of the captured
     * picture.
     */
    private Bitmap captureWebView() {
        Picture picture = webView.capturePicture();
        Bitmap bmp = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        picture.draw(canvas);

        return bmp;
    }

    /**
     * Shares to Weibo. The API object is created if it is missing. The share is refused if Weibo
     * is not installed or not supported. The action is recorded before the message is sent.
     */
    @Override
    public void share_sina() {
        if (weiboapi == null) {
            weiboapi = WeiboSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
            weiboapi.registerApp();
            weiboapi.responseListener(getIntent(), this);
        }

        ApiUtils.WeiboInfo info = ApiUtils.queryWeiboInfo(this);
        if (info == null || !weiboapi.isWeiboAppInstalled()) {
            Util.showTextS(this, R.string.tip_weibo_uninstall, false);
        } else if (!weiboapi.isWeiboAppSupportAPI()) {
            Util.showTextS(this, R.string.tip_weibo_unsupport, false);
        } else {
            app.addAction(new UserAction(ActionType.SHARE, artId, ShareType.WEIBO));
            // Clients at API level 10351 or above take the multi-message with an image, built on a
            // worker thread because of the image load. Older clients get a webpage-only message
            // sent from this thread.
            if (weiboapi.getWeiboAppSupportAPI() >= 10351) {
                // Its thumbnail is fetched off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendMultiMsg(info);
                    }
                }).start();
            } else {
                sendSingleMsg(info);
            }
        }

    }

    /**
     * Builds a message with three parts: a webpage object with the launcher icon as its thumbnail,
     * a text object with the title, and an image object with the article thumbnail.
     */
    private void sendMultiMsg(ApiUtils.WeiboInfo info) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); // 初始化微博的分享消息。
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = com.sina.weibo.sdk.utils.Util.generateId();
        mediaObject.title = article.getTitle();
        mediaObject.description = getString(R.string.tip_wx_desc);

        Bitmap thumb = imageLoader.loadImageSync(article.getSmallImg(), options);
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.launcher);
        }

        mediaObject.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.launcher));
        mediaObject.actionUrl = shareUrl;
        weiboMessage.mediaObject = mediaObject;

        TextObject textObject = new TextObject();
        textObject.text = article.getTitle();
        weiboMessage.textObject = textObject;

        ImageObject imageObject = new ImageObject();

        // thumb is the fetched image, or the launcher icon when the fetch returned null.
        imageObject.imageData = Util.bmpToByteArray(thumb, true);

        weiboMessage.imageObject = imageObject;
        // 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest req = new SendMultiMessageToWeiboRequest();
        req.multiMessage = weiboMessage;
        req.transaction = String.valueOf(System.currentTimeMillis()); // 用transaction唯一标识一个请求
        weiboapi.sendRequest(this, req);
    }

    /**
     * Sends only a webpage object. It is packed into a Bundle and sent straight to the Weibo
     * package found by queryWeiboInfo.
     */
    private void sendSingleMsg(ApiUtils.WeiboInfo info) {

        WeiboMessage weiboMessage = new WeiboMessage();
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = com.sina.weibo.sdk.utils.Util.generateId();
        mediaObject.title = article.getTitle();
        mediaObject.description = getString(R.string.tip_wx_desc);

        mediaObject.actionUrl = shareUrl;
        mediaObject.defaultText = "";
        weiboMessage.mediaObject = mediaObject;
        SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
        req.message = weiboMessage;
        req.transaction = String.valueOf(System.currentTimeMillis());
        Bundle data = new Bundle();
        req.toBundle(data);
        ActivityHandler.sendToWeibo(ArticleDetailActivity.this, info.packageName, "YOUR_WEIBO_APP_KEY", data);
    }

    /**
     * Shares to QQ with req_type 1. The image URL is added only when the article has a non-blank
     * small image. BaseUiListener gives the reward when QQ reports completion.
     */
    @Override
    public void share_qq() {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", article.getTitle());
        params.putString("summary", getString(R.string.tip_wx_desc));
        params.putString("targetUrl", shareUrl);
        if (!StringUtil.isBlank(article.getSmallImg()))
            params.putString("imageUrl", article.getSmallImg());
        params.putString("appName", "NewsApp");
        new Thread(new Runnable() {

            @Override
            public void run() {
                tencent.shareToQQ(ArticleDetailActivity.this, params, new BaseUiListener());
                app.addAction(new UserAction(ActionType.SHARE, artId, ShareType.QQ));
            }
        }).start();

    }

    /**
     * Like share_qq, but Qzone takes the image as a list. The list is empty when the article has
     * no image.
     */
    @Override
    public void share_qqzone() {
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", article.getTitle());
        params.putString("summary", getString(R.string.tip_wx_desc));
        params.putString("targetUrl", shareUrl);
        ArrayList<String> imageUrls = new ArrayList<String>();
        if (!StringUtil.isBlank(article.getSmallImg()))
            imageUrls.add(article.getSmallImg());
        params.putStringArrayList("imageUrl", imageUrls);
        new Thread(new Runnable() {

            @Override
            public void run() {
                tencent.shareToQzone(ArticleDetailActivity.this, params, new BaseUiListener());
                app.addAction(new UserAction(ActionType.SHARE, artId, ShareType.QZONE));
            }
        }).start();
    }

    /**
     * Opens a chooser for a plain-text email with the title and link. The reward is given as soon
     * as the chooser is started, without knowing whether anything was sent.
     */
    @Override
    public void share_email() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        startActivity(Intent.createChooser(intent, "请选择邮件发送软件"));
        app.addAction(new UserAction(ActionType.SHARE, artId, ShareType.EMAIL));
        shared();
    }

    /**
     * Press-and-hold recording for the voice button: pressing starts an AMR recording and lifting
     * stops it. It returns false, so the button still gets the touch for its own pressed state.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int viewid = v.getId();

        if (R.id.f_artdetail_voice == viewid) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                ((Button) findViewById(R.id.f_artdetail_voice)).setText(R.string.tip_note_speak_on);

                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                starttime = System.currentTimeMillis();
                // For example, audioPath "/a/", article 12 and a start time of 5000 give
                // "/a/12_5000.amr". The start time keeps names apart across several notes on one
                // article.
                fileName = audioPath + article.getArticleId() + "_" + starttime + ".amr";
                recorder.setOutputFile(fileName);
                try {
                    recorder.prepare();
                    recorder.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                ((Button) findViewById(R.id.f_artdetail_voice)).setText(R.string.tip_note_speak);

                try {
                    // stop throws a RuntimeException when nothing usable was recorded. Resetting
                    // starttime then makes the length about 0, so the file goes down the too-short
                    // path.
                    recorder.stop();
                } catch (RuntimeException e) {
                    // Nothing was recorded, as on a very short press: it is discarded below.
                    starttime = System.currentTimeMillis();
                }
                recorder.release();
                long length = System.currentTimeMillis() - starttime;
                // Recordings under 1000 ms are deleted with a message. Longer ones are saved as
                // voice notes, and all panels are closed.
                if (length < 1000) {
                    Util.showTextS(this, "语音太短。", false);
                    File file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    addVoiceNote(length);
                    visibleAll();
                }
            }
        }
        return false;
    }

    /**
     * Saves a voice note of type 2 with the recorded file path and its length in milliseconds.
     */
    private void addVoiceNote(long length) {
        Note note = new Note();
        note.setArticle(article);
        note.setFileName(fileName);
        note.setLength(length);
        note.setType(2);
        DBDataHelper.getInstance().addNote(note);
        Util.showTextS(this, "添加语音笔记成功！", true);
    }

    /**
     * Releases the reader, unregisters the receiver only if registe shows it was registered, and
     * destroys the WebView after removing its child views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        readUtil.toDestory();
        if (registe) {
            unregisterReceiver(mReceiver);
        }
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    public void toNext() {
        readUtil.toStop();
    }

    /**
     * Keeps the note's add and voice buttons in line with the text. Non-empty text shows the add
     * button, and empty text shows the voice button instead.
     */
    class XTextWatcher implements TextWatcher {

        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the latest text, so afterTextChanged reads the same sequence the change
            // reported.
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (temp.length() > 0) {
                btn_note_add.setVisibility(View.VISIBLE);
                btn_note2voice.setVisibility(View.GONE);
            } else {
                btn_note_add.setVisibility(View.GONE);
                btn_note2voice.setVisibility(View.VISIBLE);
            }

            // Remaining length is the note_txtlen resource minus the text length. With a limit of
            // 10 and 12 characters typed, it shows -2 and disables add. An empty field shows no
            // number.
            int len = getResources().getInteger(R.integer.note_txtlen) - temp.length();

            if (len < 0) {

                btn_note_add.setEnabled(false);

                tv_notetxtlen.setText(String.valueOf(len));

            } else {
                btn_note_add.setEnabled(true);
                if (temp.length() == 0)
                    tv_notetxtlen.setText("");
                else
                    tv_notetxtlen.setText(String.valueOf(len));
            }
        }
    }

    /**
     * Reports a like to the app on a background thread through getUserAction with "loveArticles".
     * Afterwards it sends score code 4, whatever the result was.
     */
    class ToLove extends AsyncTask<Long, Integer, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Long... params) {
            return ((XApp) getApplication()).getUserAction(
                    article.getArticleId(), "loveArticles");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ThreadUtils.execute(new GetScore(ArticleDetailActivity.this, 4, article.getArticleId()));
        }

    }

    /**
     * The dislike report, using "hateArticles". It sends no score afterwards.
     */
    class ToHate extends AsyncTask<Long, Integer, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Long... params) {
            return ((XApp) getApplication()).getUserAction(
                    article.getArticleId(), "hateArticles");
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

    }

    /**
     * Loads the article off the main thread and then builds the whole screen from it on the main
     * thread.
     */
    class GetDataTask extends AsyncTask<Long, Integer, Article> {

        @Override
        protected void onPreExecute() {

            // Hides the container and shows the progress view, with no animation, while loading.
            setContentShown(false, false);

        }

        @Override
        protected Article doInBackground(Long... params) {

            // Fetches the article by artId through XApp. A missing article comes back as null,
            // which onPostExecute handles.
            return ((XApp) getApplication()).getArticle(artId);

        }

        @Override
        protected void onPostExecute(final Article result) {
            article = result;
            // No article under this id, or it could not be loaded: the message shows, as for an
            // empty content below.
            if (result == null) {
                progressBar.setVisibility(View.GONE);
                tv_msg.setVisibility(View.VISIBLE);
                return;
            }
            // The score code depends on the ad flag: 6 for ads and 2 otherwise.
            if (!ad) {
                ThreadUtils.execute(new GetScore(ArticleDetailActivity.this, 2, article.getArticleId()));
            } else {
                ThreadUtils.execute(new GetScore(ArticleDetailActivity.this, 6, article.getArticleId()));
            }

            if (!TextUtils.isEmpty(result.getTitle())) {
                tv_title.setText(result.getTitle());
            }

            // When there is no source name, ads get a fixed label, and other articles keep the
            // layout's text.
            if (!TextUtils.isEmpty(result.getSourceName())) {
                tv_from.setText(result.getSourceName());
            } else if (ad) {
                tv_from.setText("精品推荐");
            }
            if (result.getTime() != null)
                tv_time.setText(Util.dealTime(ArticleDetailActivity.this, result.getTime()));

            // The original-article button appears only when there is a URL to open.
            if (TextUtils.isEmpty(result.getUrl())) {
                btn_seeArticle.setVisibility(View.GONE);
            } else {
                btn_seeArticle.setVisibility(View.VISIBLE);
            }


            String content = result.getContent();

            if (TextUtils.isEmpty(content)) {
                progressBar.setVisibility(View.GONE);
                tv_msg.setVisibility(View.VISIBLE);
                artContainer.setVisibility(View.GONE);
                artFoot.setVisibility(View.GONE);
            } else {
                DBDataHelper helper = DBDataHelper.getInstance();
                Channel channel = helper.getChannel(article.getChannelId());
                // world cup articles carry a video instead of being read aloud
                if (channel != null && getString(R.string.worldcup).equalsIgnoreCase(channel.getName())) {
                    worldcup = true;
                    List<String> videos = new ArrayList<String>();
                    // Every match of Conf.PATTERN_VIDEO adds its group 2 to the list. Only the
                    // first one is used.
                    Matcher matcher = Conf.PATTERN_VIDEO.matcher(content);
                    while (matcher.find()) {
                        videos.add(matcher.group(2));
                    }
                    if (!videos.isEmpty()) {
                        videoSrc = videos.get(0);
                        File sdpapth = getExternalCacheDir();
                        sdpapth = new File(sdpapth, "sd/videos");
                        File file = new File(sdpapth, Util.getFileNameWithType(videoSrc));
                        videoPath = file.getAbsolutePath();
                        // If the file is already cached, both buttons are hidden. If a download is
                        // running, only stop is shown. Otherwise the download starts at once.
                        if (file.exists()) {
                            btn_stop.setVisibility(View.GONE);
                            btn_play.setVisibility(View.GONE);
                        } else if (Util.isServiceStart(ArticleDetailActivity.this, DownloadVideoService.class)) {
                            btn_play.setVisibility(View.GONE);
                            btn_stop.setVisibility(View.VISIBLE);
                        } else {
                            btn_stop.setVisibility(View.GONE);
                            btn_play.setVisibility(View.GONE);
                            doDownloadVideo();
                        }
                    } else {
                        btn_play.setVisibility(View.GONE);
                        btn_stop.setVisibility(View.GONE);
                    }
                } else
                    btn_play.setVisibility(View.VISIBLE);
                SharedPreferences sp = getSharedPreferences("user_guide",
                        MODE_PRIVATE);
                int mode = sp.getInt("sp_t_mode", 0);
                String color;
                String bgcolor;
                if (mode == 0) {
                    color = "#434444";
                    bgcolor = "#f0f0f0";
                } else {
                    color = "#9d9d9d";
                    bgcolor = "#171b1e";
                }

                // The content is wrapped in the theme colours with a 17px font and a line height
                // of 1.529.
                String c1 = "<body bgcolor=" + bgcolor + ">"
                        + "<font style='color:" + color
                        + ";line-height:1.529; font-size:17px'>";
                String c2 = "</font></body>";
                webView.loadDataWithBaseURL(null, c1 + content + c2,
                        "text/html", "utf-8", null);
                // The WebView becomes visible 500 ms after the page load is queued. The content
                // container is shown straight away.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                    }
                }, 500);
                setContentShown(true, false);

            }

            // Certain channel ids set a fixed channel label. Other ids leave the label as it is.
            switch (article.getChannelId()) {

                case 63:
                    ((TextView) findViewById(R.id.f_artdetail_chanle)).setText("深都·最新闻");
                    break;

                case 64:
                    ((TextView) findViewById(R.id.f_artdetail_chanle)).setText("深都·八站台");
                    break;

                case 65:
                    ((TextView) findViewById(R.id.f_artdetail_chanle)).setText("深都·娱乐圈");
                    break;

                case 69:
                    ((TextView) findViewById(R.id.f_artdetail_chanle)).setText("深都·生活派");
                    break;

                case 86:
                    ((TextView) findViewById(R.id.f_artdetail_chanle)).setText("深都·深圳通");
                    break;

            }
            tv_hit.setText(article.getHit() + "人阅读");
            changeUp();
            changeDown();
            // Refreshes the like, dislike and hit counts from the network. A hit is also reported
            // when the article came from the local database.
            ThreadUtils.execute(new GetUpRunnable());
            if (article.isFromdb()) {
                ThreadUtils.execute(new GetClickRunnable());
            }

            // Restores the menu and favourite states from the attribute table, so the controls
            // match earlier actions on this article.
            if (DBDataHelper.getInstance().getStatus(ActionType.TOREAD, artId)) {
                popwin_more.setIsCollect();
            }

            if (DBDataHelper.getInstance().getStatus(ActionType.COLLECT, artId)) {
                btn_fav.setChecked(true);
            }
            // Non-ad articles not yet read are marked read in the provider. The existing READ
            // attribute is deleted before a new one is added.
            if (!ad && !result.isRead()) {
                ContentValues values = new ContentValues();
                values.put("isread", 1);
                cr.update(Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(artId)), values, null,
                        null);
                DBDataHelper.getInstance().delAttribute(ActionType.READ, artId);
                DBDataHelper.getInstance().addAttribute(new Attribute(ActionType.READ, artId));
            }
            // Two PopShare prompts in a row: code 52 appears 500 ms after loading, and code 53
            // appears 500 ms after the first one is dismissed.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    new PopShare(ArticleDetailActivity.this, 52, new PopShare.OnDissmissListener() {

                        @Override
                        public void onDissmiss() {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    new PopShare(ArticleDetailActivity.this, 53, null);
                                }
                            }, 500);
                        }
                    });
                }
            }, 500);
        }
    }

    /**
     * Reports hit type 0 for the article. It runs through ThreadUtils, off the main thread.
     */
    private class GetClickRunnable implements Runnable {

        public void run() {

            ((XApp) getApplication()).updateHit(0, artId);

        }

    }

    /**
     * Reports hit type 1 for the article. shared() runs it after each reward.
     */
    private class GetShareRunnable implements Runnable {

        public void run() {

            ((XApp) getApplication()).updateHit(1, artId);

        }

    }

    /**
     * Fetches the latest counts off the main thread. When they arrive, it stores them in article,
     * saves the article locally, and posts the label refresh to handler. A null result changes
     * nothing.
     */
    private class GetUpRunnable implements Runnable {

        public void run() {

            UpAndDown upAndDown = ((XApp) getApplication()).getUpAndDown(artId);
            if (upAndDown != null) {
                article.setPraiseCount(upAndDown.getPraiseCount());
                article.setHateCount(upAndDown.getHateCount());
                article.setHit(upAndDown.getHit());
                DBDataHelper.getInstance().addArticles(article);
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        changeUp();
                        changeDown();
                        tv_hit.setText(article.getHit() + "人阅读");
                    }
                });
            }

        }

    }

    public class ReadleJS {

        @JavascriptInterface
        public void play(String url) {
            Util.showTextS(ArticleDetailActivity.this, "play!", true);
            playVideo();
        }

        @JavascriptInterface
        public void test() {
            Util.showTextS(ArticleDetailActivity.this, "test!", true);
        }

    }

    /**
     * Lets HTML5 video go full screen by swapping the normal content in fl_root for the player's
     * view.
     */
    class XChromClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second request while a view is already shown is turned down at once through its
            // callback, so only one view replaces the content.
            if (v_artd != null) {
                callback.onCustomViewHidden();
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                fl_root.removeView(v_view);
                fl_root.addView(view);
                v_artd = view;
                mCallback = callback;
            }
        }

        @Override
        public void onHideCustomView() {
            // Puts the normal content back, tells the player its view is gone, and returns to
            // portrait. back() calls this directly while v_artd is set.
            if (v_artd != null) {
                fl_root.removeView(v_artd);
                v_artd = null;
                fl_root.addView(v_view);
                mCallback.onCustomViewHidden();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Hides the note, voice and settings panels. It is called before menus open and after actions
     * complete.
     */
    public void visibleAll() {
        findViewById(R.id.f_artdetail_noteView).setVisibility(View.GONE);
        findViewById(R.id.f_artdetail_voiceView).setVisibility(View.GONE);
        findViewById(R.id.f_artdetail_setView).setVisibility(View.GONE);
    }


    /**
     * QQ share result listener. Only onComplete gives the reward, and cancel and error are only
     * logged.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            Log.e("HttpUtils", "onComplete");
            shared();
        }

        @Override
        public void onCancel() {
            Log.e("HttpUtils", "onCancel");
        }

        @Override
        public void onError(UiError e) {
            Log.e("HttpUtils", "onError");
        }
    }

    /**
     * Follows DownloadVideoService broadcasts. Update shows the bar and sets its progress from the
     * "progress" extra, which defaults to 0. Finish and error both hide the bar and the buttons,
     * and only finish shows a message.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galdelin.szpaper.dlvideo.update".equals(action)) {
                if (pb_download.getVisibility() == View.GONE)
                    pb_download.setVisibility(View.VISIBLE);
                int progress = intent.getIntExtra("progress", 0);
                pb_download.setProgress(progress);
            } else if ("com.galdelin.szpaper.dlvideo.finish".equals(action)) {
                pb_download.setVisibility(View.GONE);
                Util.showTextS(ArticleDetailActivity.this, "视频下载完成！", true);
                btn_play.setVisibility(View.GONE);
                btn_stop.setVisibility(View.GONE);
            } else if ("com.galdelin.szpaper.dlvideo.error".equals(action)) {
                pb_download.setVisibility(View.GONE);
                btn_play.setVisibility(View.GONE);
                btn_stop.setVisibility(View.GONE);
            }
        }

    };

    @Override
    public void onResponse(BaseResponse baseResp) {
        // 0 = ok, 1 = cancelled, 2 = failed
        switch (baseResp.errCode) {
            case 0:
                Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                // Only a successful Weibo share gives the reward.
                shared();
                break;
            case 1:
                Toast.makeText(this, "取消分享", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this,
                        baseResp.errMsg + "分享失败！", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the Tencent SDK, which turns them into calls on the
        // BaseUiListener given to shareToQQ or shareToQzone.
        if (tencent != null)
            tencent.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo can return its result in a new intent to this activity. Handing it to the API
        // leads to onResponse.
        weiboapi.responseListener(intent, this);
    }
}
