/*
 * Application subclass that sets up shared services at startup and acts as a gateway both to a
 * JSON-over-HTTP news back end and to local caches. onCreate runs init (package version, cache
 * directories, image loader, database helper, preference files, a one-time import of bundled
 * channels from XML) and then initData (the stored session and in-memory channel and source maps).
 * Each request is a map with a "header" (message code, sessionId, client version) and a "body"
 * (usually sign and userId), serialized by fastjson into one "req" form field and posted through
 * HttpUtils. checkSession has to run before a request map is built, because it signs in on demand
 * and fills the sessionId, sign and userId the maps read. The http4Arr, http4Bool, http4Body and
 * http4Json helpers sign in again and resend when the server replies ret 2, and article text is
 * cached in files named by the md5 of the article id.
 */
package com.galdelin.szpaper.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.frontia.FrontiaApplication;
import com.galdelin.szpaper.R;
import com.galdelin.szpaper.data.CPConsts;
import com.galdelin.szpaper.data.DBDataHelper;
import com.galdelin.szpaper.entity.Article;
import com.galdelin.szpaper.entity.Book;
import com.galdelin.szpaper.entity.Channel;
import com.galdelin.szpaper.entity.Comment;
import com.galdelin.szpaper.entity.InfluenceEntity;
import com.galdelin.szpaper.entity.Menu;
import com.galdelin.szpaper.entity.Notice;
import com.galdelin.szpaper.entity.RankEntity;
import com.galdelin.szpaper.entity.Scrore;
import com.galdelin.szpaper.entity.ScroreInfo;
import com.galdelin.szpaper.entity.Source;
import com.galdelin.szpaper.entity.TaskList;
import com.galdelin.szpaper.entity.Top;
import com.galdelin.szpaper.entity.UpAndDown;
import com.galdelin.szpaper.entity.UserAction;
import com.galdelin.szpaper.entity.VersionUpdate;
import com.galdelin.szpaper.util.HttpUtils;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.iflytek.speech.SpeechUtility;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.jsoup.Jsoup;
import org.xmlpull.v1.XmlPullParser;

/**
 * Instance state here is shared by every caller in the process: the session fields are read when
 * request maps are built and rewritten by sign-in, login, logout and the retry helpers. Network
 * methods block inside HttpUtils.post; addAction moves its upload onto a ThreadUtils worker.
 */
public class XApp extends FrontiaApplication {

    private static final String TAG = "XApp";
    /**
     * getNetworkType returns one of these three codes, or 0 when there is no active network or the
     * type is not classified.
     */
    public static final int NETTYPE_WIFI = 0x01;
    public static final int NETTYPE_CMWAP = 0x02;
    public static final int NETTYPE_CMNET = 0x03;

    /**
     * Caps session-expiry retries: a request is resent while its retry index is below 3, so with a
     * start index of 0 one call posts at most four times (indexes 0, 1, 2 and 3).
     */
    private static final int RETRY_NUM = 3;

    /**
     * Static defaults that stay in place when the package lookup fails; verCode is sent as
     * clientVersion in every header and as appVersion at sign-in and login.
     */
    public static String verName="0";
    public static int verCode = -1;
    private PackageInfo packageInfo;
    /**
     * Static and shared: -1 when nothing is stored, replaced by the id from sign-in or login
     * replies, and set to 0 by a confirmed logout.
     */
    public static int userId;

    private DBDataHelper dbDataHelper;

    /**
     * Becomes true once the sd/files directory has been created, so isCacheDirExist calls mkdirs
     * at most once after a successful creation.
     */
    private boolean fileExist = false;

    /**
     * sys_set holds first_init, channel_version, source_version and action_pull_time; user_info
     * holds sessionid, user_id, user_login, login_type, the third-party uids and user_ch_ver.
     */
    private SharedPreferences sp_sys;
    private SharedPreferences sp_user;

    /**
     * Empty or null means no session: checkSession signs in only in that state, and the retry
     * helpers null it to force a new sign-in.
     */
    private String sessionId;
    public static boolean isLast = false;
    /**
     * Set only from sign-in or login replies and never written to preferences. After a restart
     * with a saved sessionid, checkSession does not sign in, so request bodies carry a null sign
     * until a sign-in or login reply sets it.
     */
    private String sign;

    /**
     * Id-keyed lookups built from list_channels and list_sources in initChannelAndSources; the
     * lists keep the order the database returned.
     */
    private SparseArray<Source> arr_sources = new SparseArray<Source>();
    private SparseArray<Channel> arr_channels = new SparseArray<Channel>();
    private List<Channel> list_channels;
    private List<Source> list_sources;

    /**
     * init runs before initData because initData reads sp_user and the database, both prepared by
     * init, and the first-run channel import must be done before channels are loaded.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        init();
        initData();
    }

    /**
     * Order matters: the package version is read first so verCode is set before any header is
     * built, the database helper is initialized before checkfirstInit writes through
     * DBDataHelper.getInstance, and the preference files are opened before checkfirstInit reads
     * sp_sys.
     */
    private void init(){
        getPackageInfo();
        // 创建必要文件
        createSDFile();
        initImageLoader(getApplicationContext());
        dbDataHelper = DBDataHelper.init(XApp.this);
        ExceptionHandler.getInstance().init(this);
        SpeechUtility.getUtility(this).setAppid("YOUR_IFLYTEK_APPID");

        sp_sys = getSharedPreferences("sys_set",MODE_PRIVATE);
        sp_user = getSharedPreferences("user_info",MODE_PRIVATE);
        // 首次加载
        checkfirstInit();
    }

    /**
     * Configures the global ImageLoader once: load threads at NORM_PRIORITY - 2 (5 - 2 = 3), the
     * most recently queued image loaded first (LIFO), one decoded size per image kept in memory,
     * and disk cache names made from the md5 of the image URI.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs() // Remove for release app
                .build();
        ImageLoader.getInstance().init(config);
    }

    private void initData(){
        initSession();
        initChannelAndSources();
    }

    /**
     * Syncs the global channel and source tables first and, only on success, pulls the user's
     * subscribed channels and hands them to updateChannelsSrcs. It returns true once sysParam
     * succeeds, even when the user channel request yields null.
     */
    public boolean checkSysParam(){
        if(sysParam()){
            // set channels
            DBDataHelper.getInstance().updateChannelsSrcs(userChannelsAndSrcs());
            return true;
        }
        return false;
    }

    /**
     * The defaults "" and -1 mean nothing was saved; the first network call then signs in through
     * checkSession.
     */
    private void initSession(){
        sessionId = sp_user.getString("sessionid","");
        userId = sp_user.getInt("user_id",-1);
    }

    /**
     * Loads channels and sources from the database into the id maps. SparseArray.append is fastest
     * when ids arrive in ascending order and falls back to a normal insert otherwise, and a null
     * list leaves its map empty.
     */
    private void initChannelAndSources(){
        list_channels = DBDataHelper.getInstance().getChannelsNoLove();
        if(list_channels!=null){
            for(Channel channel : list_channels){
                arr_channels.append(channel.getId(),channel);
            }
        }
        list_sources = DBDataHelper.getInstance().getSources();
        if(list_sources!=null){
            for(Source source : list_sources){
               arr_sources.append(source.getId(),source);
            }
        }
    }

    /**
     * An id with no entry yields a new, empty Source rather than null, so callers get an object
     * with default fields for unknown ids.
     */
    public Source getSource(int sid){
        return (arr_sources==null) ? null : arr_sources.get(sid, new Source());
    }

    /**
     * 创建本地文件的存储目录
     */
    private void createSDFile() {
        // Both sd/files and sd/audios are created under the external cache directory; fileExist is
        // set only after both steps, so an exception leaves it false and isCacheDirExist will try
        // mkdirs again later.
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            // 有SD卡，加载SD卡目录
            try {
                File sdRoot = getExternalCacheDir();
                File dir = new File(sdRoot, "sd/files");
                if(!dir.exists()){
                    dir.mkdirs();
                }
                File voiceDir = new File(sdRoot, "sd/audios");
                if(!voiceDir.exists()){
                    voiceDir.mkdirs();
                }
                fileExist = true;
            } catch (Exception e) {
                Log.e(TAG, "Create files in sdcard failed.",e);
            }
        }
    }

    /**
     * The device id is used as sn for type-0 sign-in and is sent as sn in every login request.
     */
    private String getImei(){
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * 检测网络是否可用
     * @return
     */
    public boolean isNetworkConnected() {
        // A network that is still connecting counts as connected, so a true result does not
        // guarantee that the following request succeeds.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();

    }
    /**
     * Mobile networks are split by their extra info (the access point name): "CMNET" in any case
     * gives NETTYPE_CMNET (3), any other non-empty value gives NETTYPE_CMWAP (2), and empty extra
     * info leaves 0. Wi-Fi gives 1; other types and no network give 0.
     */
    public int getNetworkType() {
        int netType = 0;
        ConnectivityManager  connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_MOBILE) {
            String extraInfo = networkInfo.getExtraInfo();
            if(!TextUtils.isEmpty(extraInfo)){
                if (extraInfo.toLowerCase().equals("cmnet")) {
                    netType = NETTYPE_CMNET;
                } else {
                    netType = NETTYPE_CMWAP;
                }
            }
        } else if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = NETTYPE_WIFI;
        }
        return netType;
    }

    /**
     * 是否有SD卡
     * @return
     */
    public boolean isSdCardExists() {
        // Same mount test as createSDFile, isCacheDirExist and getAudioPath, so all of them pick
        // the same storage at a given moment.
        return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

     /**
     * 获取语音存放的路径
     * @return
     */
    public String getAudioPath(){
        // The two branches differ in form: the internal cache path has no trailing separator,
        // while the external one ends in ".../sd/audios/", so a caller appending a file name has
        // to account for both.
        return !Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)
                ? getCacheDir().getAbsolutePath()
                : getExternalCacheDir()+ File.separator + "sd/audios" + File.separator;
    }

    /**
     * The flag defaults to false, so a fresh install or cleared data triggers the bundled import.
     */
    private void checkfirstInit() {
        // 首次加载检测 已加载XML数据
        if(!sp_sys.getBoolean("first_init",false)){
            doFirstInit();
        }
    }

    /**
     * 首次加载 把本地频道配置内容写入数据库
     */
    private void doFirstInit() {
        // The flag is committed after readChannelFile whatever its outcome, because read errors
        // are caught inside; a failed import is therefore not attempted again on later starts.
        readChannelFile();
        SharedPreferences.Editor editor = sp_sys.edit();
        editor.putBoolean("first_init",true);
        editor.commit();
    }

    /**
     * Reads the bundled channels.xml from assets and bulk-inserts the parsed channels; a null or
     * empty parse result writes nothing, and the stream is closed in finally whether or not
     * parsing succeeded.
     */
    private void readChannelFile() {
        InputStream in = null;
        try {
            in = getAssets().open("channels.xml");
            List<Channel> chs = getChannelsFromXml(in);
            if(chs!=null && !chs.isEmpty()){
                Channel[] chhs = new Channel[chs.size()];
                DBDataHelper.getInstance().addChannels(chs.toArray(chhs));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(in!=null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * Same flow as readChannelFile for sources.xml, feeding addSources.
     */
    private void readSourceFile() {
        InputStream in = null;
        try {
            in = getAssets().open("sources.xml");
            List<Source> srcs = getSourcesFromXml(in);
            if(srcs!=null && !srcs.isEmpty()){
                Source[] srcArr = new Source[srcs.size()];
                DBDataHelper.getInstance().addSources(srcs.toArray(srcArr));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(in!=null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
        }
    }

    /**
     * 解析频道xml配置文件
     * @param in
     * @return
     */
    private List<Channel> getChannelsFromXml(InputStream in){
        // Pull-parses elements shaped like <channel
        // id><name/><img/><select/><offline/><orderid/></channel>. The list is created on
        // START_DOCUMENT, each channel start tag opens a Channel, child tags fill it, and the
        // channel end tag appends it and clears the current channel.
        List<Channel> chs = null;
        Channel ch = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while(XmlPullParser.END_DOCUMENT != eventType){
                String name = parser.getName();
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        chs = new ArrayList<Channel>();
                        break;
                    case XmlPullParser.START_TAG:
                        if("channel".equals(name)){
                            ch = new Channel();
                            // The id comes from the first attribute whatever its name. A
                            // non-numeric value throws NumberFormatException, which the catch
                            // below swallows, so the channels parsed up to that point are
                            // returned.
                            ch.setId(Integer.valueOf(parser.getAttributeValue(0)));
                        }
                        // Child tags seen while no channel is open are skipped, so a <name>
                        // outside any <channel> is ignored.
                        if(ch==null) break;
                        if("name".equals(name)){
                            // nextText leaves the parser on the child's end tag; the parser.next()
                            // at the bottom of the loop then moves past it.
                            ch.setName(parser.nextText());
                        }else if("img".equals(name)){
                            ch.setImg(parser.nextText());
                        }else if("select".equals(name)){
                            // Boolean.valueOf gives true only for "true" in any letter case; "1",
                            // "yes" or an empty text give false.
                            ch.setSelect(Boolean.valueOf(parser.nextText()));
                        }else if("offline".equals(name)){
                            ch.setOffline(Boolean.valueOf(parser.nextText()));
                        }else if("orderid".equals(name)){
                            ch.setOrderid(Integer.valueOf(parser.nextText()));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A channel end tag always follows its start tag, so ch is the channel
                        // being built; chs exists because START_DOCUMENT is the first event.
                        if("channel".equals(parser.getName())){
                            chs.add(ch);
                            ch = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns null only when the parser fails before the START_DOCUMENT event is handled;
        // later failures return a partial list.
        return chs;
    }

    /**
     * 解析
     * @param in
     * @return
     */
    private List<Source> getSourcesFromXml(InputStream in){
        // Same scheme as getChannelsFromXml for <source> elements; the <channels> text is stored
        // as one raw string without being split.
        List<Source> srcs = null;
        Source source = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while(XmlPullParser.END_DOCUMENT != eventType){
                String name = parser.getName();
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        srcs = new ArrayList<Source>();
                        break;
                    case XmlPullParser.START_TAG:
                        if("source".equals(name)){
                            source = new Source();
                            source.setId(Integer.valueOf(parser.getAttributeValue(0)));
                        }
                        if(source==null) break;
                        if("name".equals(name)){
                            source.setName(parser.nextText());
                        }else if("channels".equals(name)){
                            source.setChannels(parser.nextText());
                        }else if("img".equals(name)){
                            source.setImg(parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if("source".equals(parser.getName())){
                            srcs.add(source);
                            source = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return srcs;
    }

    /**
     * 包信息，主要用于获取版本号-versionCode
     * @return
     */
    public PackageInfo getPackageInfo(){
        // The result is cached on first call, so the static verCode and verName are set at most
        // once per process.
        if (this.packageInfo != null) {
            return this.packageInfo;
        }
        try {
            this.packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            verCode = packageInfo.versionCode;
            verName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
            Log.e(TAG, "getPackageInfo() error.", e);
        }
        // When the lookup fails, an empty PackageInfo is cached and returned; later calls get that
        // empty object without retrying, and verCode stays -1.
        if (this.packageInfo == null) {
            this.packageInfo = new PackageInfo();
        }
        return this.packageInfo;
    }

    /**
     * Returns the mount state; when mounted and the directory has not been made yet, it creates
     * sd/files and marks fileExist.
     */
    private boolean isCacheDirExist(){
        if(!isSdCardExists()){
            return false;
        }
        if(!fileExist){
            File sdRoot = getExternalCacheDir();
            File dir = new File(sdRoot, "sd/files");
            if(!dir.exists()) dir.mkdirs();
            fileExist = true;
        }
        return true;
    }

    private boolean isFileExist(String filename){
        File f = new File(filename);
        return f.exists();
    }
    /**
     * Checks the app's internal files directory (getFileStreamPath), the location openFileOutput
     * writes to.
     */
    private boolean isExistDataCache(String cachefile) {
        boolean exist = false;
        File data = getFileStreamPath(cachefile);
        if (data.exists())
            exist = true;
        return exist;
    }

    /**
     * Writes to sd/files on external storage when mounted, otherwise to internal storage under the
     * given name, replacing any earlier file. Any exception yields false; the catch around each
     * close also absorbs the case where a stream was never opened.
     */
    public boolean saveObject(Serializable ser, String file) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            if(isCacheDirExist()){
                File sdRoot = getExternalCacheDir();
                String path = sdRoot.getAbsolutePath() + File.separator + "sd/files" + File.separator + file;
                fos = new FileOutputStream(path);
            }else{
                fos = openFileOutput(file, MODE_PRIVATE);
            }
            oos = new ObjectOutputStream(fos);
            oos.writeObject(ser);
            oos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                oos.close();
            } catch (Exception e) {}
            try {
                fos.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Looks up the file only in the location matching the current mount state. Every line gets a
     * trailing newline, so stored "a\nb" comes back as "a\nb\n". Reading and saveContent both use
     * the platform default charset.
     */
    public String readContent(String file) {
        FileInputStream is = null;
        InputStreamReader in = null;
        BufferedReader br = null;
        String line;
        try {
            if(isCacheDirExist()){
                File sdRoot = getExternalCacheDir();
                String path = sdRoot.getAbsolutePath() + File.separator + "sd/files" + File.separator + file;
                File f = new File(path);
                // A missing external file returns null at once; a copy written to internal storage
                // while no card was mounted is not consulted here.
                if(!f.exists()) return null;
                is = new FileInputStream(f);
            }else{
                if (!isExistDataCache(file))
                    return null;
                is = openFileInput(file);
            }
            in = new InputStreamReader(is);
            br = new BufferedReader(in);
            StringBuffer sb = new StringBuffer();
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } catch (FileNotFoundException fe) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            try {
                br.close();
            } catch (Exception e) {
            }
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes text with the platform default charset to the same location rule as saveObject;
     * returns false on any exception, including a null storage directory.
     */
    public boolean saveContent(String content, String file) {
        FileOutputStream fos = null;
        OutputStreamWriter in= null;
        try {
            if(isCacheDirExist()){
                File sdRoot = getExternalCacheDir();
                String path = sdRoot.getAbsolutePath() + File.separator + "sd/files" + File.separator + file;
                fos = new FileOutputStream(path);
            }else{
                fos = openFileOutput(file, MODE_PRIVATE);
            }
            in = new OutputStreamWriter(fos);
            in.write(content);
            in.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Mirrors saveObject. cacheFile records which file was opened so that an
     * InvalidClassException, raised when stored bytes no longer match the class definition,
     * deletes the file and the next save starts afresh.
     */
    public Serializable readObject(String file) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        File cacheFile = null;

        try {
            if(isCacheDirExist()){
                File sdRoot = getExternalCacheDir();
                String path = sdRoot.getAbsolutePath() + File.separator + "sd/files" + File.separator + file;
                File f = new File(path);
                if(!f.exists()) return null;
                cacheFile = f;
                fis = new FileInputStream(f);
            }else{
                if (!isExistDataCache(file))
                    return null;
                cacheFile = getFileStreamPath(file);
                fis = openFileInput(file);
            }
            ois = new ObjectInputStream(fis);

            // A missing file or any read failure returns null, so callers must treat null as no
            // cache.
            return (Serializable) ois.readObject();
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
            // 反序列化失败 - 删除缓存文件
            if (e instanceof InvalidClassException && cacheFile != null) {
                cacheFile.delete();
            }
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return null;
    }
    
    
    /*----------从网侧获取数据Start----------*/
    public List<Channel> getChannels(){
        List<Channel> chs = new ArrayList<Channel>();
        return chs;
    }

    /**
     * Returns the raw reply string with no ret check or retry. A sourceId of null or the text
     * "null" (any case) is sent as "".
     */
    private String getArticles4Http(int chid, String sourceId, int size, int pageIdx, boolean inclusive ){
        if(!checkSession()) return null;
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("channelId",chid);
        body.put("sourceId",(sourceId==null||"null".equalsIgnoreCase(sourceId)) ? "" : sourceId);
        // The inclusive flag is sent only for a real channel and source: chid 5 with sourceId "12"
        // and inclusive true sends "inclusive": -1, with false it sends 1, and chid -1 or sourceId
        // "-1" omits the field.
        if(chid!=-1 && !TextUtils.isEmpty(sourceId) && !"-1".equals(sourceId)){
            body.put("inclusive",inclusive ? -1 : 1);
        }
        // Paging is normalized: size 0 or below becomes 20 and pageIdx below 1 becomes 1.
        body.put("pageSize",(size<=0) ? 20 : size);
        body.put("pageIndex",(pageIdx>=1) ? pageIdx : 1);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1021);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);

        String resstr = http(req);
        return resstr;
    }


    /**
     * Uses message code 1027, the same code as map_getAds, but adds paging; size 0 or below
     * becomes 20 and pageIdx below 1 becomes 1.
     */
    private Map<String,Object> map_getAdvertImage(int chid, int size, int pageIdx){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("channelId",chid);
        body.put("pageSize",(size<=0) ? 20 : size);
        body.put("pageIndex",(pageIdx<1) ? 1 : pageIdx);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1027);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }
       /**
        * Same fields and normalization as getArticles4Http, except that only a Java null sourceId
        * becomes ""; the text "null" is sent as given.
        */
       private Map<String,Object> map_getArticles(int chid, String sourceId, int size, int pageIdx ,boolean inclusive){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("channelId",chid);
        body.put("sourceId",(sourceId==null) ? "" : sourceId);
        if(chid!=-1 && !TextUtils.isEmpty(sourceId) && !"-1".equals(sourceId)){
            body.put("inclusive",inclusive ? -1 : 1);
        }
        body.put("pageSize",(size<=0) ? 20 : size);
        body.put("pageIndex",(pageIdx>=1) ? pageIdx : 1);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1021);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     *
     * @param chid
     * @param sourceId
     * @param size
     * @param pageIdx
     * @param inclusive true:包含；false:排除
     * @return
     */
    public List<Article> getArticleList(int chid, String sourceId, int size, int pageIdx, boolean inclusive) {
        // Each parsed article is tagged with the requested channel id and the batch is stored
        // through addArticles. Null means the request failed, while an empty JSON array gives an
        // empty list that is still passed to addArticles.
        JSONArray arr = getArticles(chid,sourceId,size,pageIdx,inclusive);
        if(arr!=null){
            Article article;
            List<Article> list = new ArrayList<Article>();
            for(int i=0;i<arr.size();i++){
                article = Article.parse(arr.getJSONObject(i));
                article.setChannelId(chid);
                list.add(article);
            }
            DBDataHelper.getInstance().addArticles(list);
            return list;
        }
        return null;
    }

    /**
     * Parses the advert image list into articles tagged with the channel and stores them as that
     * channel's top items; null when the request failed.
     */
    public List<Article> getAdvertImageList (int chid , int size , int pageIdx){
        JSONArray arr = getAdvertImage(chid,size,pageIdx);
        if(arr!=null){
            Article article;
            List<Article> list = new ArrayList<Article>();
            for(int i=0;i<arr.size();i++){
                article = Article.parse(arr.getJSONObject(i));
                article.setChannelId(chid);
                list.add(article);
            }
            DBDataHelper.getInstance().addArticleTops(list,chid);
            return list;
        }
        return null;
    }
    /**
     * 获取广告图片的url
     * @return
     */
    public String getAd_img(){
        // Posts without calling checkSession, so it uses whatever session and sign are already
        // held. No reply gives "", otherwise the body's imageUrl field is returned.
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        Map<String,Object> header = getHeader(1185);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        String res = http(req);
        if(res == null){
            return "";
        }else{
            return JSON.parseObject(res).getJSONObject("body").getString("imageUrl");
        }
    }
    /**
     * Returns null when no session can be obtained or the post returns nothing. The post goes
     * through http, so a ret 2 reply is not retried and is handed to UpAndDown.parse as it came.
     */
    public UpAndDown getUpAndDown(long articleId){
        UpAndDown down = null;
        if (checkSession()){
            // [sign,userId,articleId]
            Map<String,Object> body = new HashMap<String,Object>();
            body.put("sign",sign);
            body.put("userId",userId);
            body.put("articleId", articleId);

            Map<String,Object> header = getHeader(1043);
            Map<String,Object> req = new HashMap<String,Object>();
            req.put("body",body);
            req.put("header",header);
            String res = http(req);
            if(res != null){
                JSONObject bodyJson = JSON.parseObject(res).getJSONObject("body");
                down = UpAndDown.parse(bodyJson);
            }
        }
        return down;
    }

    /**
     * Static copy of the last score info that getScoreInfo parsed; it is replaced on each
     * successful call and left as is when a call fails.
     */
    public static ScroreInfo scroreInfo_temp;
    /**
     * Builds the result from the reply body of message 1209; a null reply, including a failed
     * session, returns null and leaves scroreInfo_temp unchanged.
     */
    public ScroreInfo getScoreInfo(){
        ScroreInfo scroreInfo;
        String res = getScoreInfoDate();
        if(res == null){
            return null;
        }else{
            JSONObject body = JSON.parseObject(res).getJSONObject("body");
            scroreInfo = ScroreInfo.parse(body);
            scroreInfo_temp = scroreInfo;
        }
        return scroreInfo;
    }

    private Map<String,Object> map_getScoreInfo (){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1209);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Body for message 1207: the article id, the score type and the user.
     */
    private  Map<String,Object> map_getScore(long aid,int scoreType){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("articleId",aid);
        body.put("scoreType",scoreType);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1207);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }
    /**
     * The parameters come in the order (scoreType, aid) while map_getScore takes (aid, scoreType);
     * the call below swaps them to match. A null reply returns null.
     */
    public Scrore toScore( int scoreType , long aid){
        Scrore scrore;
        if(checkSession()){
            Map<String,Object> req = map_getScore(aid,scoreType);
            if(req!=null){
                String res = http(req);
                if(res==null){
                    return null;
                } else{
                    JSONObject body = JSON.parseObject(res).getJSONObject("body");
                    scrore = Scrore.parse(body);
                    return scrore;
                }
            }
        }
        return null;
    }
    private  Map<String,Object> map_getScore_u (){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1205);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Message 1205; the server's "taskList" array is returned through the retry helper, or null on
     * session failure, non-zero ret or a missing key.
     */
    public JSONArray getTaskListArr(){
        if(!checkSession()) return null;
        return http4Arr(map_getScore_u(),"taskList");
    }

    /**
     * Parses every task entry; null signals failure, and an empty array yields an empty list.
     */
    public List<TaskList> getTaskList(){
        JSONArray arr = getTaskListArr();
        if(arr==null){
            return null;
        }else {
            TaskList task;
            List<TaskList> list = new ArrayList<TaskList>();
            for(int i=0;i<arr.size();i++){
                task = TaskList.parse(arr.getJSONObject(i));
                list.add(task);
            }
            return list;
        }
    }

    /**
     * Session check comes first because map_getAdvertImage reads sessionId and sign while it
     * builds the request.
     */
    public JSONArray getAdvertImage(int chid, int size, int pageIdx){
        if(!checkSession()) return null;
        return http4Arr(map_getAdvertImage(chid,size,pageIdx), "imageList");
    }

    /**
     * Returns the raw reply string for message 1209 without a ret check; getScoreInfo parses it.
     */
    public String getScoreInfoDate(){
        if(!checkSession()) return null;
        return http(map_getScoreInfo());
    }

    /**
     * checkSession must run before map_getArticles is evaluated, since the map copies sessionId,
     * sign and userId at build time; the retry helper later patches only sessionId and userId.
     */
    public JSONArray getArticles(int chid, String sourceId, int size, int pageIdx, boolean inclusive ){
        if(!checkSession()) return null;
        return http4Arr(map_getArticles(chid,sourceId,size,pageIdx,inclusive), "articleList");
    }

    /**
     * Variant that always excludes (inclusive false), does not tag articles with the channel id
     * and does not store them in the database.
     */
    public List<Article> getArticleList(int chid, String sourceId, int size, int pageIdx) {
        JSONArray arr = getArticles(chid,sourceId,size,pageIdx,false);
        if(arr==null){
            return null;
        }else {
            Article article;
            List<Article> list = new ArrayList<Article>();
            for(int i=0;i<arr.size();i++){
                article = Article.parse(arr.getJSONObject(i));
                list.add(article);
            }
            return list;
        }
    }

    /**
     * Variant for a numeric source that always sends inclusive true and tags each article with
     * channel and source before storing. A call whose second argument is an int resolves to this
     * overload rather than the String one.
     */
    public List<Article> getArticleList(int chid, int sourceId, int size, int pageIdx) {
        JSONArray arr = getArticles(chid,String.valueOf(sourceId),size,pageIdx,true);
        if(arr!=null){
            Article article;
            List<Article> list = new ArrayList<Article>();
            for(int i=0;i<arr.size();i++){
                article = Article.parse(arr.getJSONObject(i));
                article.setChannelId(chid);
                article.setSource(sourceId);
                list.add(article);
            }
            DBDataHelper.getInstance().addArticles(list);
            return list;
        }
        return null;
    }

    /**
     * type must be a decimal integer string, or Integer.parseInt throws NumberFormatException
     * before any request is made. The body also sends the device id as sn and the current userId
     * from the earlier sign-in.
     */
    public String login4Http(String type,String uid,String token, String expiresin, String email, String pwd, String nickName){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("sn",getImei());
        body.put("appVersion",verCode);
        
        // 登录类型
        body.put("type",Integer.parseInt(type));
        body.put("uid",uid);
        body.put("token","");
        body.put("expiresin",expiresin);
        body.put("email",email);
        body.put("pwd",pwd);
        body.put("userId",userId);
        body.put("nickName", nickName);
        
        Map<String,Object> header = getHeader(1003);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return http(req);
    }

    /**
     * 用户登录
     * @param type 类型（0=sn、1=微博、3=QQ、5=微信 等）
     * @param uid
     * @param token
     * @param expiresin
     * @param email
     * @param pwd
     * @param nickName
     * @return
     */
    public boolean login(String type,String uid,String token, String expiresin, String email, String pwd,String nickName){
        // checkSession runs first so the login request carries a session and sign from the device
        // sign-in.
        if(!checkSession()) return false;

        String res = login4Http(type, uid, token, expiresin, email, pwd,nickName);
        if(res == null) return false;
        JSONObject json = JSONObject.parseObject(res);
        JSONObject body = json.getJSONObject("body");
        // A non-zero ret returns false before anything is stored, leaving the session, user id and
        // sign as they were.
        if(body.getIntValue("ret")!=0) return false;

        // The session from the reply header replaces the current one and is persisted so it
        // survives a restart.
        if(json.containsKey("header")){
            sessionId = json.getJSONObject("header").getString("sessionId");
            SharedPreferences.Editor editor = sp_user.edit();
            editor.putString("sessionid", sessionId);
            editor.commit();
        }
        if(!json.containsKey("body")) return false;
        body = json.getJSONObject("body");
        // The user id and login mark go to preferences, but the new sign is kept only in memory.
        userId = body.getIntValue("userId");
        SharedPreferences.Editor editor = sp_user.edit();
        editor.putBoolean("user_login", true);
        editor.putInt("user_id", userId);
        editor.commit();
        sign = body.getString("sign");
        return true;
    }


   /**
    * Signs in and returns the raw reply; checkSession parses it. A fixed literal is sent as sign,
    * so this works before any sign has been received.
    */
   public String signIn() {
       Map<String, Object> body = new HashMap<String, Object>();

       //客户端标识作为  入参 传给 服务器
       body.put("sign", "123456");
       // 用户登录类型（0=sn、1=微博、3=QQ、5=微信）
       int type = sp_user.getInt("login_type", 0);
       String sn = "";
       switch (type) {
           case 0:
               sn = getImei();
               break;
           case 1:
               sn = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_weibo_uid", "");
               break;
           case 3:
               sn = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_qq_uid", "");
               break;
           case 5:
               sn = getSharedPreferences("user_info", MODE_PRIVATE).getString("user_wx_uid", "");
               break;
       }
       // Example: login_type 3 with no user_qq_uid stored gives an empty sn, so the request is
       // sent as type 0 with the device id.
       if (TextUtils.isEmpty(sn)) {     //防止配置文件信息丢失
           type = 0;
           sn = getImei();
       }
       body.put("sn", sn);
       body.put("type", type);
       body.put("appVersion", verCode);

       Map<String, Object> header = getHeader(1001);
       Map<String, Object> req = new HashMap<String, Object>();
       req.put("body", body);
       req.put("header", header);

       // Posted directly rather than through the retry helpers, whose ret 2 branch calls
       // checkSession and so signIn again.
       String resstr = HttpUtils.post(new BasicNameValuePair("req", JSON.toJSONString(req)));

       return resstr;
   }

    /**
     * synchronized so that concurrent callers trigger one sign-in; later callers find sessionId
     * set and return true without contacting the server. A reply lacking a header leaves sessionId
     * empty and returns false, though userId and sign may still have been updated from the body.
     */
    public synchronized boolean checkSession(){
        if(TextUtils.isEmpty(sessionId)){
            String resStr = signIn();
            if(resStr==null) return false;
            JSONObject json = JSONObject.parseObject(resStr);
            if(json==null) return false;
            SharedPreferences.Editor editor = sp_user.edit();
            if(json.containsKey("header")){
                sessionId = json.getJSONObject("header").getString("sessionId");
                editor.putString("sessionid",sessionId);
            }
            if(json.containsKey("body")){
                JSONObject body = json.getJSONObject("body");
                userId = body.getIntValue("userId");
                editor.putInt("user_id",userId);
                sign = body.getString("sign");
            }
            editor.commit();
            return !TextUtils.isEmpty(sessionId);
        }
        return true;
    }

    /**
     * 检查文章的阅读状态
     * @param artid
     * @return
     */
    public boolean getArticleReadStatus(long artid) {
        // Queries the article row by id through the content provider and reads the read flag from
        // what Article.parse2 builds from the cursor.
        Uri uri = Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(artid));
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        Article article = Article.parse2(cursor);
        return article.isRead();
    }

    /**
     * 检查文章的赞一个的状态
     * @param artid
     * @return
     */
    public boolean getArticleUpStatus(long artid) {
        // Same lookup as getArticleReadStatus, reading the love flag.
        Uri uri = Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(artid));
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        Article article = Article.parse2(cursor);
        return article.isLove();
    }

    /**
     * 检查文章的踩一个的状态
     * @param artid
     * @return
     */
    public boolean getArticleDownStatus(long artid) {
        // Same lookup as getArticleReadStatus, reading the hate flag.
        Uri uri = Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(artid));
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        Article article = Article.parse2(cursor);
        return article.isHate();
    }

    /**
     * Resolves an article from the content provider, then the database, then the network. A local
     * hit gets its text from the md5-named cache file and is marked fromdb; the network fetch
     * stores the article and the styled text and marks it not from the database.
     */
    public Article getArticle(long artid){
        Uri uri = Uri.withAppendedPath(CPConsts.ARTICLE_CONTENT_URI, String.valueOf(artid));
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        Article article = Article.parse2(cursor);
        // An article id of 0 counts as not found, so an empty row from the provider also falls
        // through to the database lookup.
        if (null == article || article.getArticleId() == 0) {
            article = DBDataHelper.getInstance().getArticle(artid);
        }
        String content = null;
        String key = null;
        if (null != article && article.getArticleId() != 0) {
            // The cache key is the md5 of the decimal id string, the same key getArticleTxtContent
            // and getArticleTxtContent1 read and write.
            key = Util.md5(String.valueOf(artid));
            content = readContent(key);
            article.setContent(content);
            article.setFromdb(true);
        }
        // The network is used only when no cached content exists. The fetched text is cached
        // under the md5 of the article id, whether or not the article was found locally.
        if (isNetworkConnected() && TextUtils.isEmpty(content)) {
            // A failed sign-in returns null even when a local article without content was found.
            if(!checkSession()) return null;
            //获取文章的文字内容
            JSONArray arr = http4Arr(map_getArticleCotent(String.valueOf(artid), -1), "articleDetailList");
            if (null != arr && arr.size() >= 1) {
                JSONObject con  = arr.getJSONObject(0);
                Article article2 = Article.parse(con);
                // Flags that exist only locally (channel, to-read, collect and small image) are
                // copied onto the fetched article so that writing it back does not reset them.
                if (null != article) {
                    article2.setChannelId(article.getChannelId());
                    article2.setToread(article.isToread());
                    article2.setCollect(article.isCollect());
                    article2.setSmallImg(article.getSmallImg());
                }
                //把文字内容更新到文章表
                DBDataHelper.getInstance().addArticles(article2);
                article = article2;
                content = article.getContent();
                if(!TextUtils.isEmpty(content)){
                    // The prefix scales images and videos to the screen width; this styled text is
                    // both returned and cached, so a later cached read already carries it.
                    String img = "<style>img,video{width:100% !important;height:auto !important;}</style>";
                    content = img + content;
                    article.setContent(content);
                    saveContent(content, Util.md5(String.valueOf(artid)));
                }
                article.setFromdb(false);
            }
        }
        return article;
    }

    /**
     * Returns plain text for reading. In-memory HTML comes first, then the md5-keyed cache, then
     * the network; Jsoup's text() flattens the markup and decodes entities such as &amp; to &.
     */
    public String getArticleTxtContent(Article article) {
        String content = null;
        if(null != article){
            if (!TextUtils.isEmpty(article.getContent())) {
                content = article.getContent();
                return Jsoup.parse(content).text();
            }else {
                String key = Util.md5(String.valueOf(article.getArticleId()));
                content = readContent(key);
                if (isNetworkConnected() && TextUtils.isEmpty(content)) {
                    //获取文章的文字内容
                    if(!checkSession()) return null;
                    // The article's channel id is passed, and map_getArticleCotent sends any value
                    // below -1 as -1.
                    JSONArray arr = http4Arr(map_getArticleCotent(String.valueOf(article.getArticleId()), article.getChannelId()), "articleDetailList");
                    if (null == arr || arr.size() < 1) return null;
                    JSONObject con  = arr.getJSONObject(0);
                    Article article1 = Article.parse(con);
                    content = article1.getContent();
                    if(!TextUtils.isEmpty(content)){
                        // This prefix styles images only, unlike the image-and-video prefix in
                        // getArticle; whichever method fetches first decides which prefix the
                        // shared cache file holds. The prefix is saved but not put into the
                        // returned text.
                        String img = "<style>img{width:100% !important;height:auto !important;}</style>";
                        String savecontent = img + content;
                        article1.setContent(content);
                        saveContent(savecontent, key);
                    }
                }
                // Content is null here when there is no cache and either no network or no server
                // result; the caller (ReadService) then gets null and stops.
                return content == null ? null : Jsoup.parse(content).text();
            }
        }
        return content;
    }

    /**
     * Same lookup order as getArticleTxtContent, but the markup is removed with regular
     * expressions: script blocks, then style blocks (including the cached style prefix), then
     * every remaining tag. For example "<style>img{}</style><p>A &amp; B</p>" becomes "A &amp; B";
     * entities are not decoded.
     */
    public String getArticleTxtContent1(Article article) {
        String content = null;
        if(null != article){
            if (!TextUtils.isEmpty(article.getContent())) {
                content = article.getContent();
                return content.replaceAll("<script[^>]*?>[\\s\\S]*?<\\/script>", "")
                        .replaceAll("<style[^>]*?>[\\s\\S]*?<\\/style>", "")
                        .replaceAll("<[^>]*>", "");
            }else {
                String key = Util.md5(String.valueOf(article.getArticleId()));
                content = readContent(key);
                if (isNetworkConnected() && TextUtils.isEmpty(content)) {
                    //获取文章的文字内容
                    String res = getArticleCotent(String.valueOf(article.getArticleId()));
                    if (null != res) {
                        JSONObject json = JSON.parseObject(res);
                        JSONObject body = json.getJSONObject("body");
                        if(body==null) return null;
                        JSONArray arr = body.getJSONArray("articleDetailList");
                        if(arr==null || arr.size()<1) return null;
                        JSONObject con  = arr.getJSONObject(0);
                        Article article1 = Article.parse(con);
                        content = article1.getContent();
                        if(!TextUtils.isEmpty(content)){
                            String img = "<style>img{width:100% !important;height:auto !important;}</style>";
                            String savecontent = img + content;
                            article1.setContent(content);
                            saveContent(savecontent, key);
                        }
                    }
                }
                // Same stripping as above. content is null here when no cache exists and the
                // network gave nothing, and null is returned.
                return content == null ? null : content.replaceAll("<script[^>]*?>[\\s\\S]*?<\\/script>", "")
                        .replaceAll("<style[^>]*?>[\\s\\S]*?<\\/style>", "")
                        .replaceAll("<[^>]*>", "");
            }
        }
        return content;
    }

    /**
     * 根据文章id获取文章的文字内容
     * @return
     *
     */
    public String getArticleCotent(String artid){
        // Message 1023 with no channel field; returns the raw reply string, or null when no
        // session can be obtained.
        if(!checkSession()) return null;
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("articleId",artid);

        Map<String,Object> header = getHeader(1023);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);

        String resStr = HttpUtils.post(new BasicNameValuePair("req",JSON.toJSONString(req)));

        return resStr;
    }
    /**
     * Detail request under message 1023; the channel goes under the key "channel", and anything
     * below -1 is sent as -1 (for example chid -5 sends -1, chid 3 sends 3).
     */
    public Map<String, Object> map_getArticleCotent(String artid, int chid) {
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("articleId",artid);
        body.put("channel", (chid < -1) ? -1 : chid);
        Map<String,Object> header = getHeader(1023);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * [评论 获取文章评论列表]
     * @param artid
     * @return
     */
    private String getCommentListFromNet(long artid, int size, int pageIdx) {
        if(!checkSession()) return null;
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("articleId",artid);
        body.put("pageSize",(size<=0) ? 20 : size);
        body.put("pageIndex",(pageIdx<=0) ? 1 : pageIdx);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1105);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);

        String resStr = HttpUtils.post(new BasicNameValuePair("req",JSON.toJSONString(req)));

        return resStr;
    }

    /**
     * Fetches up to three related articles from page 1 and reduces each to a map holding only
     * articleId and title. A negative article id, failed session or failed request returns null.
     */
    public List<Map<String, Object>> getRelate(long artid , int chid , int srcid){
        if(artid < 0) return null;
        if(!checkSession()) return null;
        JSONArray arr = http4Arr(map_getRelate4Http(artid,chid,srcid,3,1), "articleList");
        if(arr==null) return null;
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        JSONObject js;
        for(int i=0;i<arr.size();i++){
            js = arr.getJSONObject(i);
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("articleId",js.getLong("articleId"));
            map.put("title",js.getString("title"));
            list.add(map);
        }
        return list;
    }

    /**
     * Body for message 1025; size 0 or below becomes 3 and pageIdx 0 or below becomes 1.
     */
    private Map<String,Object> map_getRelate4Http(long artid , int chid , int srcid,int size,int pageIdx){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("articleId",artid);
        body.put("channelId",chid);
        body.put("sourceId",srcid);
        body.put("pageSize",(size<=0) ? 3 : size);
        body.put("pageIndex",(pageIdx<=0) ? 1 : pageIdx);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1025);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Same request as map_getRelate4Http but posted without the retry helper, returning the raw
     * reply.
     */
    private String getRelate4Http(long artid , int chid , int srcid,int size,int pageIdx){
        if(!checkSession()) return null;
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("articleId",artid);
        body.put("channelId",chid);
        body.put("sourceId",srcid);
        body.put("pageSize",(size<=0) ? 3 : size);
        body.put("pageIndex",(pageIdx<=0) ? 1 : pageIdx);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1025);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return http(req);
    }

    /**
     * Reads sessionId at the moment it is called, so a header built before checkSession can carry
     * an empty session; the retry helpers patch this map's sessionId in place when they sign in
     * again.
     */
    public Map<String,Object> getHeader(int code){
        Map<String,Object> header = new HashMap<String,Object>();
        header.put("msgCode",code);
        header.put("sessionId",sessionId);
        // 客户端版本号
        header.put("clientVersion",verCode);
        return header;
    }

    /**
     * 发送请求，返回响应的json字符串
     */
    private String http(Map<String,Object> req){
        return HttpUtils.post(new BasicNameValuePair("req", JSON.toJSONString(req)));
    }

    /**
     * Returns body[key] as an object for ret 0; ret 1 and unknown codes give null. For ret 2 the
     * session is dropped and rebuilt and the same map is resent with the retry index raised by
     * one, and the case then falls into the break below.
     */
    private JSONObject http4Json(Map<String,Object> req,String key, int idx){
        JSONObject object = null;
        String res = HttpUtils.post(new BasicNameValuePair("req", JSON.toJSONString(req)));
        if(res!=null){
            JSONObject body = JSON.parseObject(res).getJSONObject("body");
            if(body!=null){
                switch (body.getIntValue("ret")){
                    case 0:
                        object = body.getJSONObject(key);
                        break;
                    case 2:
                        if(idx<RETRY_NUM){
                            if(idx<0){
                                idx =0;
                            }
                            sessionId =null;
                            if(checkSession()) {
                                // Patches the caller's map in place: only sessionId in the header
                                // and userId in the body are replaced, while the body's sign keeps
                                // the value it was built with.
                                Map<String,Object> m_header = (Map<String,Object>) req.get("header");
                                Map<String, Object> m_body = (Map<String, Object>) req.get("body");
                                m_header.put("sessionId", sessionId);
                                m_body.put("userId", userId);
                                object = http4Json(req,key,idx + 1);
                            }
                        }
                    case 1:
                    default:
                        break;
                }
            }
        }
        return object;
    }

    /**
     * Entry point that starts the retry index at 0, allowing up to three resends after ret 2
     * replies.
     */
    private JSONArray http4Arr(Map<String,Object> req,String key){
        return http4Arr(req,key,0);
    }
    /**
     * Same ret handling as http4Json, returning body[key] as an array; a missing key gives null,
     * as does a ret 2 after the retry limit or a failed re-sign-in. Each serialized request with a
     * reply is logged at error level under "httpdata".
     */
    private JSONArray http4Arr(Map<String,Object> req,String key, int idx){
        JSONArray array = null;
        String res = HttpUtils.post(new BasicNameValuePair("req", JSON.toJSONString(req)));
        if(res!=null){
            Log.e("httpdata","req:"+ JSON.toJSONString(req));
            JSONObject body = JSON.parseObject(res).getJSONObject("body");
            if(body!=null){
                switch (body.getIntValue("ret")){
                    case 0:
                        array = body.getJSONArray(key);
                        break;
                    case 2:
                        if(idx<RETRY_NUM){
                            if(idx<0){
                                idx =0;
                            }
                            sessionId =null;
                            if(checkSession()) {
                                Map<String,Object> m_header = (Map<String,Object>) req.get("header");
                                Map<String,Object> m_body = (Map<String,Object>) req.get("body");
                                m_header.put("sessionId",sessionId);
                                m_body.put("userId",userId);
                                array = http4Arr(req,key,idx + 1);
                            }
                        }
                    case 1:
                    default:
                        break;
                }
            }
        }
        return array;
    }

    private boolean http4Bool(Map<String,Object> req){
        return http4Bool(req,0);
    }
    /**
     * True only for ret 0, whose case falls into case 1's break. For ret 2 the resend's result is
     * returned directly; once the limit is reached, or re-sign-in fails, the case falls into
     * default and false is returned.
     */
    private boolean http4Bool(Map<String,Object> req, int idx){
        boolean rflag = false;
        String res = HttpUtils.post(new BasicNameValuePair("req", JSON.toJSONString(req)));
        if(res!=null){
            JSONObject body = JSON.parseObject(res).getJSONObject("body");
            if(body!=null){
                switch (body.getIntValue("ret")){
                    case 0:
                        rflag = true;
                    case 1:
                        break;
                    case 2:
                        if(idx<RETRY_NUM){
                            if(idx<0){
                                idx =0;
                            }
                            sessionId =null;
                            if(checkSession()){
                                Map<String,Object> m_header = (Map<String,Object>) req.get("header");
                                Map<String,Object> m_body = (Map<String,Object>) req.get("body");
                                m_header.put("sessionId",sessionId);
                                m_body.put("userId",userId);
                                return http4Bool(req,idx+1);
                            }
                        }
                    default:
                        break;
                }
            }
        }
        return rflag;
    }

    private JSONObject http4Body(Map<String,Object> req){
        return http4Body(req,0);
    }
    /**
     * Returns the whole reply body for ret 0 and null for ret 1, unknown codes, an exhausted retry
     * or a failed re-sign-in; for ret 2 within the limit the resend's result replaces it.
     */
    private JSONObject http4Body(Map<String,Object> req, int idx){
        JSONObject body = null;
        String res = HttpUtils.post(new BasicNameValuePair("req", JSON.toJSONString(req)));
        if(res!=null){
            Log.e("httpdata","req:"+ JSON.toJSONString(req));
            body = JSON.parseObject(res).getJSONObject("body");
            if(body!=null){
                switch (body.getIntValue("ret")){
                    case 0:
                        break;
                    case 1:
                        body = null;
                        break;
                    case 2:
                        if(idx<RETRY_NUM){
                            if(idx<0){
                                idx =0;
                            }
                            sessionId =null;
                            if(checkSession()) {
                                Map<String,Object> m_header = (Map<String,Object>) req.get("header");
                                Map<String,Object> m_body = (Map<String,Object>) req.get("body");
                                m_header.put("sessionId",sessionId);
                                m_body.put("userId",userId);
                                body = http4Body(req,idx + 1);
                            }else{
                                body = null;
                            }
                        }else{
                            body = null;
                        }
                        break;
                    default:
                        body = null;
                        break;
                }
            }
        }
        return body;
    }

    /**
     * Distinguishes absent from empty: a key holding an empty string yields an empty array, a
     * missing key or missing body yields null, and an empty reply or key also yields null.
     */
    private JSONArray getJsonArray(String res, String arrKey){
        JSONArray array = null;
        if(!TextUtils.isEmpty(res) && !TextUtils.isEmpty(arrKey)){
            JSONObject body = JSON.parseObject(res).getJSONObject("body");
            if(body!=null && body.containsKey(arrKey)){
                array = TextUtils.isEmpty(body.getString(arrKey)) ? new JSONArray() : body.getJSONArray(arrKey);
            }
        }
        return array;
    }

    /**
     * Raw-string version of the message 1107 comment-list request; size 0 or below becomes 20 and
     * pageIdx below 1 becomes 1.
     */
    private String getArticlesCommentsListFromNet(int size, int pageIdx){
        if(!checkSession()) return null;
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("pageSize",(size<=0) ? 20 : size);
        body.put("pageIndex",(pageIdx<1) ? 1 : pageIdx);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1107);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return http(req);
    }

    private Map<String,Object> map_getArticlesCommentsListFromNet(int size, int pageIdx){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("pageSize",(size<=0) ? 20 : size);
        body.put("pageIndex",(pageIdx<1) ? 1 : pageIdx);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1107);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Reads the "commentList" of message 1107 as notices; entries that Notice.parse turns into
     * null are skipped. Null means session or request failure, and an empty list means no entries.
     */
    public List<Notice> getNotices(int size, int pageIdx){
        List<Notice> notices = null;
        if(checkSession()){
            JSONArray arr = http4Arr(map_getArticlesCommentsListFromNet(size,pageIdx),"commentList");
            if(arr!=null){
                notices = new ArrayList<Notice>();
                Notice notice;
                for(int i=0;i<arr.size();i++){
                    notice = Notice.parse(arr.getJSONObject(i));
                    if(notice!=null) notices.add(notice);
                }
            }
        }
        return notices;
    }

    private Map<String,Object> map_getCommentListFromNet(long artid, int size, int pageIdx){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("articleId",artid);
        body.put("pageSize",(size<=0) ? 20 : size);
        body.put("pageIndex",(pageIdx<=0) ? 1 : pageIdx);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1105);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * The parameters come as (artid, pageIdx, size) while the map builder takes (artid, size,
     * pageIdx). Entries that Comment.parse turns into null are dropped, and a failed request
     * returns null, not the empty list created beforehand.
     */
    public List<Comment> getComments(long artid, int pageIdx, int size){
        if(artid < 0) return null;
        if(!checkSession()) return null;
        List<Comment> list = new ArrayList<Comment>();
        JSONArray arr = http4Arr(map_getCommentListFromNet(artid,size,pageIdx),"commentList");
        if(arr==null) return null;
        Comment comment;
        for(int i=0;i<arr.size();i++){
            comment = Comment.parse(arr.getJSONObject(i));
            if(comment!=null) list.add(comment);
        }
        return list;
    }

    /**
     * Posts through the retry helper, but the success flag is discarded, so the caller cannot tell
     * whether the comment was stored.
     */
    public void addComment(String comment, long artid){
        if(checkSession()){
            http4Bool(map_addComment(comment,artid));
        }
    }

    /**
     * Body for message 1103: article id, comment text and user.
     */
    public Map<String,Object> map_addComment(String comment, long artid){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("articleId",artid);
        body.put("comment",comment);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1103);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Same request as addComment, posted once without the retry helper and with the reply ignored.
     */
    public void addComment1(String comment, long artid){
        if(checkSession()){
            Map<String,Object> body = new HashMap<String,Object>();
            body.put("sign",sign);
            body.put("articleId",artid);
            body.put("comment",comment);
            body.put("userId",userId);
            Map<String,Object> header = getHeader(1103);
            Map<String,Object> req = new HashMap<String,Object>();
            req.put("body",body);
            req.put("header",header);
            HttpUtils.post(new BasicNameValuePair("req",JSON.toJSONString(req)));
        }
    }

    /**
     * Uses message code 1027, like map_getAdvertImage, but sends no paging fields.
     */
    public Map<String,Object> map_getAds(int chid){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("channelId",chid);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1027);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    public JSONArray getAds(int chid){
        if(!checkSession()) return null;
        return http4Arr(map_getAds(chid),"imageList");
    }

    /**
     * Same request as getAds, returning the raw reply without ret handling.
     */
    public String getAds1(int chid){
        if(!checkSession()) return null;
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("channelId",chid);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1027);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return HttpUtils.post(new BasicNameValuePair("req",JSON.toJSONString(req)));
    }

    /**
     * The feedback text goes under the key "comment", as in the comment requests, with message
     * code 1109.
     */
    private Map<String,Object> map_feedback4Http(String content){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("comment",content);     //反馈内容
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1109);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Raw-string version of feedback; the reply is not checked for ret.
     */
    public String feedback4Http(String content){
        if(!checkSession()) return null;
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("comment",content);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1109);
        Map<String,Object> req = new HashMap<String,Object>();
        req.put("body",body);
        req.put("header",header);
        return http(req);
    }

    /**
     * True only when the server answers ret 0, with session-expiry retries handled by http4Bool.
     */
    public boolean feedback(String content){
        if(!checkSession()) return false;
        
        return http4Bool(map_feedback4Http(content));
    }

    /**
     * Versions below 1 are sent as the string "-1", others as numbers: chVer 0 sends "-1" and
     * chVer 42 sends 42, which asks the server for everything or only for changes since that
     * version.
     */
    private Map<String,Object> map_sysParam4Http(long chVer,long srcVer){
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("sign",sign);
        body.put("channelVersion",(chVer<1)? "-1" : chVer);
        body.put("sourceVersion",(srcVer<1)? "-1" : srcVer);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1061);
        Map<String,Object> req = new HashMap<String, Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * On ret 0 the reply is applied through doSysParamUpdate and true is returned without
     * consulting that method's result. Ret 2 goes through the same drop-session-and-resend path as
     * the other helpers, and ret 1 or any other code returns false.
     */
    private boolean sysParam4Bool(Map<String,Object> req, int idx){
        boolean rflag = false;
        String res = HttpUtils.post(new BasicNameValuePair("req", JSON.toJSONString(req)));
        if(res!=null){
            JSONObject body = JSON.parseObject(res).getJSONObject("body");
            if(body!=null){
                switch (body.getIntValue("ret")){
                    case 0:
                        doSysParamUpdate(body);
                        rflag = true;
                        break;
                    case 2:
                        if(idx<RETRY_NUM){
                            if(idx<0){
                                idx =0;
                            }
                            sessionId =null;
                            if(checkSession()) {
                                Map<String,Object> m_header = (Map<String,Object>) req.get("header");
                                Map<String, Object> m_body = (Map<String, Object>) req.get("body");
                                m_header.put("sessionId", sessionId);
                                m_body.put("userId", userId);
                                rflag = sysParam4Bool(req,idx + 1);
                            }
                        }
                        break;
                    case 1:
                    default:
                        rflag = false;
                        break;
                }
            }
        }
        return rflag;
    }

    /**
     * Applies the channel and source lists from a system-parameter reply. With no stored version
     * (-1) a non-empty list replaces the table entirely; otherwise the list and the comma-style
     * deletion string are merged by dealChannels or dealSources. The version is stored only when a
     * non-empty list was applied.
     */
    private boolean doSysParamUpdate(JSONObject body) {
        long chVer = body.getLong("channelVersion");
        long srcVer = body.getLong("sourceVersion");
        JSONArray chs = body.getJSONArray("channelsList");
        JSONArray srcs = body.getJSONArray("sourceList");
        String chs_del = body.getString("channelsDelList");
        String srcs_del = body.getString("sourceDelList");
        JSONObject json;
        Channel ch;
        Source src;
        long old_chver = sp_sys.getLong("channel_version",-1);
        long old_srcver = sp_sys.getLong("source_version",-1);
        boolean chflag = false;
        SharedPreferences.Editor editor = sp_sys.edit();
        // A null channel list leaves chflag false, so the method returns false even when sources
        // were applied.
        if(chs!=null){
            List<Channel> list = new ArrayList<>();
            for(int i=0;i<chs.size();i++){
                json = chs.getJSONObject(i);
                ch = Channel.parse(json);
                if(ch!=null) list.add(ch);
            }
            // An empty parsed list counts as success but changes nothing in the database and does
            // not record the new version.
            if(list.isEmpty()){
                chflag = true;
            }else {
                // Example: on first sync the stored version is -1, and a reply with 12 channels at
                // version 7 clears the table, inserts the 12 and, if the insert succeeds, stores
                // channel_version 7; the next request then sends 7.
                if (-1 == old_chver) {
                    // Insertion happens only when the delete succeeded; if it fails, chflag stays
                    // false and the version is not saved, so the next request asks for a full list
                    // again.
                    if(DBDataHelper.getInstance().delChannels()){
                        Channel[] chhs = new Channel[list.size()];
                        chflag = DBDataHelper.getInstance().addChannels(list.toArray(chhs));
                    }
                } else {
                    chflag = DBDataHelper.getInstance().dealChannels(chs_del,list);
                }
            }
            if(chflag && list!=null && !list.isEmpty()) editor.putLong("channel_version",chVer);
        }
        boolean srcflag = false;
        if(srcs!=null){
            List<Source> list = new ArrayList<>();
            for(int i=0;i<srcs.size();i++){
                json = srcs.getJSONObject(i);
                src = Source.parse(json);
                if(src!=null) list.add(src);
            }
            if(list.isEmpty()){
                srcflag = true;
            }else {
                if (-1 == old_srcver) {
                    if(DBDataHelper.getInstance().delSources()){
                        Source[] srcArr = new Source[list.size()];
                        srcflag = DBDataHelper.getInstance().addSources(list.toArray(srcArr));
                    }
                } else {
                    srcflag = DBDataHelper.getInstance().dealSources(srcs_del, list);
                }
            }
            if(srcflag && list!=null && !list.isEmpty()) editor.putLong("source_version",srcVer);
        }
        // One commit covers both versions, so a version applied in this call is saved even if the
        // other list failed.
        editor.commit();
        return chflag && srcflag;
    }

    /**
     * 获取系统参数
     * @return
     */
    public boolean sysParam(){
        // Sends the stored channel and source versions, both -1 before the first sync;
        // checkSession runs first because the request map reads the session at build time.
        long chVer = sp_sys.getLong("channel_version",-1);
        long srcVer = sp_sys.getLong("source_version",-1);
        return checkSession() && sysParam4Bool(map_sysParam4Http(chVer,srcVer),0);
    }

    /**
     * Returns null for a null or empty list. Only selected channels are sent, each with its
     * selected-source string, order and an inclusive flag encoded as 1 for source-only and 0
     * otherwise; this differs from the -1/1 encoding in the article requests.
     */
    private Map<String,Object> map_updateChannelsAndSrcs(List<Channel> channels){
        if(channels==null || channels.isEmpty()) return null;
        List<Map<String,Object>> list = new ArrayList<>();
        Channel channel;
        for(int i=0;i<channels.size();i++){
            channel = channels.get(i);
            if(channel.isSelect()){
                Map<String,Object> ch = new HashMap<>();
                ch.put("channelId",channel.getId());
                ch.put("sourceId",channel.getSelectSrcsStr());
                ch.put("orderid",channel.getOrderid());
                ch.put("inclusive",channel.isOnlySrc() ? 1 : 0);
                list.add(ch);
            }
        }
        Map<String,Object> body = new HashMap<String, Object>();
        body.put("sign", sign);
        body.put("channelList", list);
        body.put("userId", userId);
        Map<String,Object> header = getHeader(1065);
        Map<String,Object> req = new HashMap<String, Object>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * False when no session can be obtained or the list is null or empty, since no request map is
     * built.
     */
    public boolean updateChannelsAndSrcs(List<Channel> channels){
        if(checkSession()){
            Map<String,Object> req = map_updateChannelsAndSrcs(channels);
            if(req!=null){
                return http4Bool(req);
            }
        }
        return false;
    }





    /**
     * Body for message 1141: os is sent as 1 together with the installed version code.
     */
    public Map<String,Object> map_checkVersion4Http(){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("os",1);
        body.put("version",verCode);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1141);
        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }


    /**
     * Raw-string form of the version check, with no ret handling.
     */
    public String checkVersion4Http(){
        return (!checkSession()) ? null : http(map_checkVersion4Http());
    }

    /**
     * http4Body returns null on failure, and that null is passed to VersionUpdate.parse as is.
     */
    public VersionUpdate checkVersion(){
        if(!checkSession()) return null;
        JSONObject body = http4Body(map_checkVersion4Http());
        VersionUpdate update = VersionUpdate.parse(body);
        return update;
    }

    /**
     * 登出
     * @return
     */
    public Map<String,Object> map_logout4Http(){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        Map<String,Object> header = getHeader(1007);
        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Raw-string logout that leaves the local session and stored login state untouched.
     */
    public String logout4Http(){
        if(!checkSession()) return null;
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1007);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return http(req);
    }

    /**
     * 登出
     * @return
     */
    public boolean logout(){
        if(!checkSession()) return false;
        
        boolean flag = http4Bool(map_logout4Http());
        // Local session and user id are cleared only when the server confirms, with the stored
        // sessionid and login mark, so a restart does not bring the session back.
        if(flag){
            sessionId = "";
            userId = 0;
            sp_user.edit().remove("sessionid").putBoolean("user_login", false).commit();
        }
        return flag;
    }








    /**
     * Body for message 1033 with the current sign and user.
     */
    private Map<String,Object> map_personInfo(){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1033);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Copies fans, influence and ranking from the reply body; fastjson's getIntValue gives 0 for a
     * missing field. Null means session or request failure.
     */
    public Map<String,Object> personInfo(){
        if(!checkSession()) return null;
        Map<String,Object> map = null;
        JSONObject body = http4Body(map_personInfo());
        if(body!=null && body.getIntValue("ret")==0){
            map = new HashMap<>();
            map.put("fans",body.getIntValue("fans"));
            map.put("influence",body.getIntValue("influence"));
            map.put("ranking",body.getIntValue("ranking"));
        }
        return map;
    }




    /**
     * Body for message 1037; pageSize 0 or below becomes 20, pageIdx below 1 becomes 1 and sort
     * below 1 becomes 1.
     */
    private Map<String,Object> map_fansArticles(int pageIdx,int pageSize,int sort){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("pageSize",(pageSize<=0) ? 20 : pageSize);
        body.put("pageIndex",(pageIdx<1) ? 1 : pageIdx);
        body.put("sort",(sort>=1) ? sort : 1);

        Map<String,Object> header = getHeader(1037);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Always requests sort 1 and parses each "articleList" entry into an Article; null on failure.
     */
    public List<Article> getFansArticles(int pageIdx,int pageSize){
        if(!checkSession()) return null;
        List<Article> list = null;
        JSONArray arr = http4Arr(map_fansArticles(pageIdx,pageSize,1),"articleList");
        if(arr!=null){
            list = new ArrayList<>();
            Article article;
            for(int i=0;i<arr.size();i++){
                article = Article.parse(arr.getJSONObject(i));
                list.add(article);
            }
        }
        return list;
    }




    /**
     * Body for message 1039 with the same paging and sort rules as map_fansArticles.
     */
    private Map<String,Object> map_influenceArticles(int pageIdx,int pageSize,int sort){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("pageSize",(pageSize<=0) ? 20 : pageSize);
        body.put("pageIndex",(pageIdx<1) ? 1 : pageIdx);
        body.put("sort",(sort>=1) ? sort : 1);

        Map<String,Object> header = getHeader(1039);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Always requests sort 1 and parses each "articleList" entry into an InfluenceEntity; null on
     * failure.
     */
    public List<InfluenceEntity> getInfluenceArticles(int pageIdx,int pageSize){
        if(!checkSession()) return null;
        List<InfluenceEntity> list = null;
        JSONArray arr = http4Arr(map_influenceArticles(pageIdx,pageSize,1),"articleList");
        if(arr!=null){
            list = new ArrayList<>();
            InfluenceEntity article;
            for(int i=0;i<arr.size();i++){
                article = InfluenceEntity.parse(arr.getJSONObject(i));
                list.add(article);
            }
        }
        return list;
    }




    /**
     * The sort argument is sent under the key "ranking", with values below 1 sent as 1; pageSize 0
     * or below becomes 20 and pageIdx below 1 becomes 1.
     */
    private Map<String,Object> map_rank(int pageIdx,int pageSize,int sort){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("pageSize",(pageSize<=0) ? 20 : pageSize);
        body.put("pageIndex",(pageIdx<1) ? 1 : pageIdx);
        body.put("ranking",(sort>=1) ? sort : 1);

        Map<String,Object> header = getHeader(1113);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Reads the "rankings" array into RankEntity objects; null on session or request failure.
     */
    public List<RankEntity> getRank(int pageIdx,int pageSize,int rank){
        if(!checkSession()) return null;
        List<RankEntity> list = null;
        JSONArray arr = http4Arr(map_rank(pageIdx,pageSize,rank),"rankings");
        if(arr!=null){
            list = new ArrayList<>();
            RankEntity entry;
            for(int i=0;i<arr.size();i++){
                entry = RankEntity.parse(arr.getJSONObject(i));
                list.add(entry);
            }
        }
        return list;
    }



    /**
     * Keywords are split on whitespace runs into an array: "a  b" gives ["a","b"], while a leading
     * space gives an empty first element, as String.split keeps leading empty strings. A null
     * keywords string throws NullPointerException. chid below -1 is sent as -1.
     */
    private Map<String,Object> map_search(int pageIdx,int pageSize,int chid,String keywords){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("pageSize",(pageSize<=0) ? 20 : pageSize);
        body.put("pageIndex",(pageIdx<1) ? 1 : pageIdx);
        body.put("channelId",(chid<-1) ? -1 : chid);
        body.put("keywords",keywords.split("\\s+"));

        Map<String,Object> header = getHeader(1035);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Message 1035; reads "articleList" into articles, returning null on failure and an empty list
     * for no matches.
     */
    public List<Article> search(int pageIdx,int pageSize,int chid,String keywords){
        if(!checkSession()) return null;
        List<Article> list = null;
        JSONArray arr = http4Arr(map_search(pageIdx,pageSize,chid,keywords),"articleList");
        if(arr!=null){
            list = new ArrayList<>();
            Article article;
            for(int i=0;i<arr.size();i++){
                article = Article.parse(arr.getJSONObject(i));
                list.add(article);
            }
        }
        return list;
    }




    /**
     * Body for message 1041; pageSize 0 or below becomes 20, pageIdx below 1 becomes 1 and chid
     * below -1 is sent as -1.
     */
    private Map<String,Object> map_getKeywords(int pageIdx,int pageSize,int chid){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("pageSize",(pageSize<=0) ? 20 : pageSize);
        body.put("pageIndex",(pageIdx<1) ? 1 : pageIdx);
        body.put("channelId",(chid<-1) ? -1 : chid);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1041);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Always asks for all channels (-1) and copies each "keywords" entry as a string; null on
     * failure.
     */
    public String[] getKeywords(int pageIdx,int pageSize){
        if(!checkSession()) return null;
        String[] list = null;
        JSONArray arr = http4Arr(map_getKeywords(pageIdx,pageSize,-1),"keywords");
        if(arr!=null){
            list = new String[arr.size()];
            for(int i=0;i<arr.size();i++){
                list[i] = arr.getString(i);
            }
        }
        return list;
    }



    /**
     * traceArticles is sent as an array holding the single article id, and the type is passed
     * through unchanged.
     */
    private Map<String,Object> map_trackArticle(long aid,int type){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("traceArticles",new long[]{aid});
        body.put("type",type);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1111);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Always sends type 1; false when no session can be obtained or the server does not reply ret
     * 0.
     */
    public boolean trackArticle(long aid){
        return !checkSession() ? false : http4Bool(map_trackArticle(aid,1));
    }



    /**
     * Sends the user-channel version last stored under user_ch_ver, "-1" when none; the body key
     * is "channleVersion" and is spelled the same when read from the reply.
     */
    private Map<String,Object> map_userChannelsAndSrcs(){
        String ver = sp_user.getString("user_ch_ver","-1");
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("channleVersion",ver);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1063);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * Fetches the user's channel list for message 1063, marks every entry selected and returns it;
     * null when the session, the request or the "channelsList" array is missing.
     */
    public List<Channel> userChannelsAndSrcs(){
        if(!checkSession()) return null;
        List<Channel> channels = null;
        JSONObject body = http4Body(map_userChannelsAndSrcs());
        if(body!=null && body.getIntValue("ret")==0){
            JSONArray arr = body.getJSONArray("channelsList");
            if(arr!=null){
                // The new version is committed before the entries are parsed, so the next request
                // sends it even if this list is not applied elsewhere.
                sp_user.edit().putString("user_ch_ver",body.getString("channleVersion")).commit();
                channels = new ArrayList<>();
                Channel channel;
                for(int i=0;i<arr.size();i++){
                    channel = Channel.parse(arr.getJSONObject(i));
                    channel.setSelect(true);
                    channels.add(channel);
                }
            }
        }
        return channels;
    }




    /**
     * channels must be non-null, since the loop dereferences it; only selected channels are sent,
     * each reduced to its id.
     */
    private Map<String,Object> map_inituser(List<Channel> channels,String name){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        List<Map<String,Object>> list = new ArrayList<>();
        Map<String,Object> map;
        for(Channel channel : channels){
            if(channel.isSelect()){
                map = new HashMap<>();
                map.put("channelId",channel.getId());
                list.add(map);
            }
        }
        body.put("channelList",list);
        // The nickname is sent only when it is non-empty and differs from the app's default user
        // name string.
        if(!TextUtils.isEmpty(name) && !getString(R.string.username_default).equals(name)){
            body.put("nickName",name);
        }
        Map<String,Object> header = getHeader(1173);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    public boolean initUser(List<Channel> channels,String name){
        if(!checkSession()) return false;
        return http4Bool(map_inituser(channels, name));
    }



    /**
     * The caller chooses the body key, and the article id is sent under it as a decimal string;
     * message 1101 is the same code map_userAction uses for batched actions.
     */
    private Map<String,Object> map_getUserAction(long aid,String name){
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put(name,""+aid);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1101);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        return req;
    }

    /**
     * toread&collect
     * @param aid
     * @return
     */
    public boolean getUserAction(long aid,String name){
        boolean flag = false;
        if(checkSession()){
            Map<String,Object> req = map_getUserAction(aid,name);
            if(req!=null) flag = http4Bool(req);
        }
        return flag;
    }

    /**
     * Every action is stored locally first; the return value is always true and does not reflect
     * the upload.
     */
    public boolean addAction(UserAction action) {
        dbDataHelper.addAction(action);
        long lasttime = sp_sys.getLong("action_pull_time",0);
        // 满10条或距上次上传超过30分钟时上传
        if(dbDataHelper.getActionCount() >= 10 || System.currentTimeMillis() - lasttime > 30*60*1000){
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG,"start useraction to readle.");
                    if(checkSession()){
                        Map<String,Object> req = map_userAction(dbDataHelper.getActions());
                        if(req!=null){
                            // Queued actions are deleted and the upload time recorded only after a
                            // ret 0 reply; on failure they stay queued for the next trigger.
                            if(http4Bool(req)){
                                dbDataHelper.deleteAllActions();
                                sp_sys.edit().putLong("action_pull_time",System.currentTimeMillis()).commit();
                                Log.d(TAG,"finish useraction to readle.");
                            }
                        }
                    }
                }
            });
        }
        return true;
    }


    /**
     * Groups queued actions by type into comma-separated article-id strings, while shares become
     * one entry per article. Null or empty input returns null so callers skip the request; action
     * types without a case here are left out.
     */
    public Map<String,Object> map_userAction(List<UserAction> actions){
        if(actions!=null && !actions.isEmpty()){
            StringBuffer sb_read = new StringBuffer();
            StringBuffer sb_love = new StringBuffer();
            StringBuffer sb_hate = new StringBuffer();
            Map<Long,String> map_share = new HashMap<>();
            StringBuffer sb_toread = new StringBuffer();
            StringBuffer sb_collect = new StringBuffer();
            for(UserAction action : actions){
                switch (action.getType()) {
                    case READ:
                        sb_read.append(action.getAid()).append(",");
                        break;
                    case LOVE:
                        sb_love.append(action.getAid()).append(",");
                        break;
                    case TOREAD:
                        sb_toread.append(action.getAid()).append(",");
                        break;
                    case SHARE:
                        // Share types for one article are joined: article 9 shared with type 2 and
                        // then type 4 becomes {"articleId":"9","shareType":"2,4"}.
                        if(!map_share.containsKey(action.getAid())){
                            map_share.put(action.getAid(),"" + action.getShareType().getId());
                        }else{
                            map_share.put(action.getAid(), map_share.get(action.getAid()) + "," + action.getShareType().getId());
                        }
                        break;
                    case COLLECT:
                        sb_collect.append(action.getAid()).append(",");
                        break;
                    case HATE:
                        sb_hate.append(action.getAid()).append(",");
                        break;
                }
            }
            Map<String,Object> body = new HashMap<>();
            body.put("sign",sign);
            body.put("userId",userId);
            // Each id was appended with a trailing comma, which substring removes: READ actions
            // for 5 and 7 give "5,7". A type with no actions leaves its key out of the body.
            if(sb_read.length()>0) body.put("readArticles",sb_read.substring(0,sb_read.length()-1));
            if(sb_love.length()>0) body.put("loveArticles",sb_love.substring(0,sb_love.length()-1));
            if(sb_toread.length()>0) body.put("toreadArticles",sb_toread.substring(0,sb_toread.length()-1));
            if(sb_collect.length()>0) body.put("collectArticles",sb_collect.substring(0,sb_collect.length()-1));
            if(sb_hate.length()>0) body.put("hateArticles",sb_hate.substring(0,sb_hate.length()-1));
            if(!map_share.isEmpty()){
                List<Map<String,String>> list = new ArrayList<>();
                for(Map.Entry<Long,String> en : map_share.entrySet()){
                    Map<String,String> m_p = new HashMap<>();
                    m_p.put("articleId",""+en.getKey());
                    m_p.put("shareType",en.getValue());
                    list.add(m_p);
                }
                body.put("shareArticles",list);
            }
            Map<String,Object> header = getHeader(1101);
            Map<String,Object> req = new HashMap<>();
            req.put("body",body);
            req.put("header",header);
            return req;
        }
        return null;
    }



    /**
     * Message 1219; the whole reply body is passed to Menu.parse, and null means session or
     * request failure.
     */
    public Menu getMenu() {
        if(!checkSession()) return null;
        Menu menu = null;
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);

        Map<String,Object> header = getHeader(1219);

        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        JSONObject res = http4Body(req);
        if(res!=null) menu = Menu.parse(res);
        return menu;
    }
    /**
     *  专题首页
     * 1223
     * @param channelId
     * @param size
     * @param pageIdx
     * @return
     */
    public Book recommendList(int channelId, int size, int pageIdx) {
        if(!checkSession()) return null;
        Book book = null;
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("channelId",channelId);
        body.put("pageSize",size);
        body.put("pageIndex",pageIdx);
        Map<String,Object> header = getHeader(1223);
        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        JSONObject res = http4Body(req);
        if(res!=null) book = Book.parse(res);
        return book;
    }

    /**
     * 专题分类首页
     * 1221
     * @param channelId
     * @param size
     * @param pageIdx
     * @return
     */
    public Top classifyList(int channelId, int size, int pageIdx) {
        if(!checkSession()) return null;
        Top top = null;
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("channelId",channelId);
        body.put("pageSize",size);
        body.put("pageIndex",pageIdx);
        Map<String,Object> header = getHeader(1221);
        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        JSONObject res = http4Body(req);
        if(res!=null) top = Top.parse(res);
        return top;
    }
    /**
     * 专题首页
     * 1301
     * @param topicId
     * @return
     */
    public Top getTop(int topicId){
        if(!checkSession()) return null;
        Top top = null;
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("topicId",topicId);
        Map<String,Object> header = getHeader(1301);
        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        JSONObject res = http4Body(req);
        if(res!=null) top = Top.parse(res);
        return top;
    }
    /**
     * 点击统计
     * 1217
     */
    public void updateHit(int type,long articleId){
        if(!checkSession()) return;
        Map<String,Object> body = new HashMap<>();
        body.put("sign",sign);
        body.put("userId",userId);
        body.put("type",type);
        body.put("articleId",articleId);
        Map<String,Object> header = getHeader(1217);
        Map<String,Object> req = new HashMap<>();
        req.put("body",body);
        req.put("header",header);
        http4Body(req);
    }

}
