// Stand-in for the Android system that hosts the app: it starts the backend stand-in, then runs the
// app under Robolectric from its launcher as Android would and prints the screen in front after
// each step. It does the host's part only: the app's own code decides every screen.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.BackendServer;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.sdk.openapi.WXWebApi;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Run with {@code mvn -q test -Dtest=AppHost -Dhost.do="step; step; ..."}. Steps, each followed
 * by the printed screen:
 * <pre>
 *   wait SECONDS                 let the app run
 *   tap ID|TEXT                  a finger taps the view with that id name or visible text
 *   type ID TEXT                 enter text into an EditText
 *   swipe left|right|up|down [ID] drag a finger across the view (the window in front by default)
 *   back                         the back key
 *   net on|off                   the network comes or goes (CONNECTIVITY_CHANGE)
 *   broadcast ACTION [k=v ...]   a broadcast from outside, e.g. a push message; k:CLASS={json}
 *                                puts a Serializable object of that class
 *   launch                       close the app's screens and start it again from the launcher
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private int toasts;

    @Test
    public void run() throws Exception {
        BackendServer server = BackendServer.start(Integer.getInteger("host.port", 0));
        System.setProperty("szpaper.server", server.url());
        for (String scheme : new String[] {"http", "https"}) { // nothing leaves this machine: other hosts
            System.setProperty(scheme + ".proxyHost", "127.0.0.1"); // go through a proxy that isn't there
            System.setProperty(scheme + ".proxyPort", "9");
        }
        WXWebApi.start(); // but WeChat's sign-in web API, which answers from its stand-in
        say("backend stand-in at " + server.url());
        try {
            // Frames come as the clock runs, as on a device; endless animations then don't hold the host up.
            ShadowChoreographer.setPaused(true);
            app = RuntimeEnvironment.getApplication();
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
            net(true);
            launch();
            show();
            for (String step : System.getProperty("host.do", "wait 5").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                say("> " + step);
                perform(step.split("\\s+"));
                show();
            }
        } finally {
            server.stop();
        }
    }

    private void perform(String[] s) throws Exception {
        switch (s[0]) {
            case "wait": run(Math.round(Double.parseDouble(s[1]) * 1000)); return;
            case "tap": tap(join(s, 1)); break;
            case "type": ((EditText) find(s[1])).setText(join(s, 2)); break;
            case "swipe": swipe(s[1], s.length > 2 ? find(s[2]) : top()); break;
            case "back": key(KeyEvent.KEYCODE_BACK); break;
            case "net": net("on".equals(s[1])); break;
            case "broadcast": broadcast(s); break;
            case "launch": closeAll(); launch(); return;
            default: throw new IllegalArgumentException("unknown step: " + s[0]);
        }
        run(1500);
    }

    private void launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        startActivity(intent);
        run(1000);
    }

    /** Lets the app run for about ms: background threads in real time, the main looper in step. */
    private void run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            draw();
            dispatch();
        }
    }

    /** The display draws a frame of each window in front: scrolls and flings move on as views draw. */
    private void draw() {
        for (View root : windows()) {
            View r = root.getRootView();
            if (r.getWidth() > 0 && r.getHeight() > 0) {
                r.draw(new Canvas(Bitmap.createBitmap(r.getWidth(), r.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Does what the system does with what the app asked for: screens, services, finishing. */
    private void dispatch() {
        Intent intent;
        // Every started screen is pushed on the stack: launch modes and flags such as
        // FLAG_ACTIVITY_CLEAR_TOP are not applied, unlike Android, which honors them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> sc = services.get(name(intent));
            if (sc == null) {
                Class<? extends Service> cls = appClass(intent, Service.class);
                if (cls == null) continue;
                sc = Robolectric.buildService(cls, intent).create();
                services.put(name(intent), sc);
            }
            // The start id is the count of running services, not a fresh id for every start as
            // Android gives, so stopSelf(startId) can see a repeated id here.
            sc.withIntent(intent).startCommand(0, services.size());
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(name(intent));
            if (sc != null) sc.destroy();
        }
        services.values().removeIf(sc -> shadowOf(sc.get()).isStoppedBySelf() && sc.destroy() != null);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                stack.remove(i);
                boolean top = i == stack.size();
                c.pause().stop().destroy();
                if (top && !stack.isEmpty()) front(stack.get(stack.size() - 1));
            }
        }
    }

    private void startActivity(Intent intent) {
        Class<? extends Activity> cls = appClass(intent, Activity.class);
        if (cls == null) return;
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        pagesLoad(c.get().getWindow().getDecorView());
        if (!stack.isEmpty()) stack.get(stack.size() - 1).stop();
        stack.add(c);
    }

    /** The device loads the pages that a new screen asked for: its web views finish loading. */
    private static void pagesLoad(View v) {
        // Only onPageFinished is called, and only on web views that are already loading; Android
        // calls onPageStarted first.
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null && shadowOf((WebView) v).getWebViewClient() != null) {
            shadowOf((WebView) v).getWebViewClient().onPageFinished((WebView) v, shadowOf((WebView) v).getLastLoadedUrl());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) pagesLoad(((ViewGroup) v).getChildAt(i));
    }

    private void front(ActivityController<? extends Activity> c) {
        c.restart().resume().visible();
    }

    /** As the system closes an app's screens: each is finished and destroyed, and none below it resumes. */
    private void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).get().finish();
            stack.get(i).close();
        }
        stack.clear();
    }

    private <T> Class<? extends T> appClass(Intent intent, Class<T> type) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            List<?> found = type == Activity.class
                    ? app.getPackageManager().queryIntentActivities(intent, 0)
                    : app.getPackageManager().queryIntentServices(intent, 0);
            if (found.isEmpty()) {
                say("[host] nothing on this device handles " + intent);
                return null;
            }
            // The first match is taken; with several matching activities Android asks the user to
            // choose, unless one is the default.
            android.content.pm.ResolveInfo ri = (android.content.pm.ResolveInfo) found.get(0);
            cn = type == Activity.class
                    ? new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)
                    : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        try {
            return Class.forName(cn.getClassName()).asSubclass(type);
        } catch (ClassNotFoundException e) {
            say("[host] no such component " + cn.getClassName());
            return null;
        }
    }

    private static String name(Intent intent) {
        return intent.getComponent() == null ? String.valueOf(intent.getAction()) : intent.getComponent().getClassName();
    }

    private Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /** A finger's tap at the middle of the view's shown part, through its window. */
    private void tap(String what) {
        View v = find(what);
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        touch(v.getRootView(), r.exactCenterX(), r.exactCenterY(), 0, 0);
    }

    /** The key goes to the window in front. */
    private void key(int code) {
        View w = top();
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The window in front: a popup or dialog, else the screen. */
    private View top() {
        List<View> roots = windows();
        return roots.get(roots.size() - 1).getRootView();
    }

    /** A finger drag across the middle of the view, in small steps. */
    private void swipe(String dir, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float w = v.getWidth(), h = v.getHeight();
        float x0 = at[0] + w / 2, y0 = at[1] + h / 2, dx = 0, dy = 0;
        switch (dir) {
            case "left": x0 = at[0] + w * 0.9f; dx = -w * 0.8f; break;
            case "right": x0 = at[0] + w * 0.1f; dx = w * 0.8f; break;
            case "up": y0 = at[1] + h * 0.9f; dy = -h * 0.8f; break;
            default: y0 = at[1] + h * 0.1f; dy = h * 0.8f; break;
        }
        touch(v.getRootView(), x0, y0, dx, dy);
    }

    /** Down at x0,y0, moves by dx,dy in small steps, then up: a tap when both are 0. */
    private void touch(View root, float x0, float y0, float dx, float dy) {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as a finger's touch does on a device
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        int steps = dx == 0 && dy == 0 ? 1 : 10;
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + dx * i / steps, y0 + dy * i / steps, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0));
    }

    /** The device has Wi-Fi and a mobile radio; only Wi-Fi ever connects. */
    private void net(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(on ? wifi : null); // null clears every radio's info: set them after it
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void broadcast(String[] s) throws ClassNotFoundException {
        Intent intent = new Intent(s[1]);
        for (int i = 2; i < s.length; i++) {
            String[] kv = s[i].split("=", 2);
            int typed = kv[0].indexOf(':'); // key:CLASS={json} puts an object of the app's CLASS
            if (typed < 0) intent.putExtra(kv[0], kv[1]);
            else intent.putExtra(kv[0].substring(0, typed), (Serializable) JSON.parseObject(kv[1], Class.forName(kv[0].substring(typed + 1))));
        }
        app.sendBroadcast(intent);
    }

    /** The shown view whose id name or text is what; dialogs and popups in front are searched first. */
    private View find(String what) {
        List<View> roots = windows();
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), id, what);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view shows " + what);
    }

    private static View find(View v, int id, String text) {
        if (!onScreen(v)) return null;
        if (id != 0 ? v.getId() == id : v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), id, text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Shown and not wholly outside its window, e.g. a pager's page beside the one in view. */
    private static boolean onScreen(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    /** The front screen's window, then its shown dialog and popup, in stacking order. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (stack.isEmpty()) return roots;
        roots.add(front().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && ours(d.getContext())) roots.add(d.getWindow().getDecorView());
        }
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        if (pw != null && pw.isShowing() && pw.getContentView() != null && ours(pw.getContentView().getContext())) {
            roots.add(pw.getContentView());
        }
        return roots;
    }

    /** Whether a window of this context is in front: the system takes a closed screen's windows away with it. */
    private boolean ours(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return !(c instanceof Activity) || c == front();
    }

    /** Prints the name of the screen in front and the text it shows. */
    private void show() {
        if (stack.isEmpty()) {
            say("== (no screen: the app has closed)");
            return;
        }
        say("== " + front().getClass().getSimpleName());
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) say("  -- on top:");
            StringBuilder sb = new StringBuilder();
            texts(roots.get(i), sb);
            say(sb.toString());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            say("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void texts(View v, StringBuilder sb) {
        // A web view's size is its renderer's part, which the host doesn't have: shown is enough.
        if (v instanceof WebView ? !v.isShown() : !onScreen(v)) return;
        if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            sb.append("  | [page ").append(((ViewPager) v).getCurrentItem() + 1).append(" of ")
                    .append(((ViewPager) v).getAdapter().getCount()).append("]\n");
        }
        if (v instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            String page = shadowOf((WebView) v).getLastLoadedUrl();
            if (data != null && page == null) page = data.data.replaceAll("(?s)<style.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            if (page != null) sb.append("  | [web] ").append(page.length() > 160 ? page.substring(0, 160) + "..." : page).append('\n');
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) sb.append("  | ").append(t.toString().trim().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    private static String join(String[] s, int from) {
        return String.join(" ", java.util.Arrays.copyOfRange(s, from, s.length));
    }

    private static void say(String s) {
        if (s.endsWith("\n")) s = s.substring(0, s.length() - 1);
        if (!s.isEmpty()) System.out.println(s);
    }
}
