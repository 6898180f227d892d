/*
 * Drives the push receiver with broadcast PushMsg extras and checks, for each message type,
 * whether a dialog appears and what its buttons start. receive and press wrap each broadcast and
 * click with a main-looper idle, so the receiver and click handlers have finished before anything
 * is asserted. The first test walks types 1, 3, 4 and 5 against one front activity. The second
 * covers messages missing a needed field, an unknown type, and a paused front screen.
 */
package com.galdelin.szpaper.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.activity.AboutActivity;
import com.galdelin.szpaper.activity.ArticleDetailActivity;
import com.galdelin.szpaper.activity.WebViewActivity;
import com.galdelin.szpaper.entity.PushMsg;
import com.galdelin.szpaper.serv.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PushMsgReceiverTest extends AppTestBase {

    /**
     * Builds the intent under the action and "pushMsg" extra key used for every broadcast here;
     * fields passed as null or 0 let a test leave out whatever a type needs.
     */
    private static Intent push(int type, String title, String message, String url, long artid) {
        PushMsg msg = new PushMsg();
        msg.setType(type);
        msg.setTitle(title);
        msg.setMessage(message);
        msg.setUrl(url);
        msg.setArtid(artid);
        return new Intent("com.galdelin.szpaper.message.push").putExtra("pushMsg", msg);
    }

    /** Broadcasts the message to the running app; the dialog it shows, or null. */
    private AlertDialog receive(Intent push) {
        // Counting shown dialogs before the broadcast tells a new dialog from one left by an
        // earlier step; getLatestDialog alone would return that stale dialog when nothing new
        // appears.
        int shown = ShadowDialog.getShownDialogs().size();
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size() > shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Clicks the button, idles so its handler runs, asserts the dialog closed, and returns the
     * dialog's message text (or null) so callers can check what was shown.
     */
    private static String press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void eachTypeShowsItsDialogAndItsButtonLeadsWhereItSays() {
        // Any resumed activity serves as the front screen; its shadow records the services and
        // activities that the dialog buttons start.
        Activity front = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String apk = "http://127.0.0.1/download/szpaper.apk", page = "http://127.0.0.1/page/1004";

        // Type 1 is an update: its message is shown, and the positive button starts UpdateService
        // with the URL under update_url.
        assertEquals("新版本来了", press(receive(push(1, null, "新版本来了", apk, 0)), DialogInterface.BUTTON_POSITIVE));
        Intent update = shadowOf(front).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals(apk, update.getStringExtra("update_url"));

        // Type 3 only informs: confirming it starts no activity.
        assertEquals("今晚停刊", press(receive(push(3, "通知", "今晚停刊", null, 0)), DialogInterface.BUTTON_POSITIVE));
        assertNull(shadowOf(front).getNextStartedActivity());

        // Type 4 opens the article whose id is artid, 1001 here.
        press(receive(push(4, "头条", "地铁开通", null, 1001)), DialogInterface.BUTTON_POSITIVE);
        Intent article = shadowOf(front).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1001L, article.getLongExtra(ArticleDetailActivity.ARG_ARTICLE_ID, 0));

        // Type 5 opens url in WebViewActivity, even with no message text.
        press(receive(push(5, "专题", null, page, 0)), DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(front).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra(WebViewActivity.ARG_URL));

        // The negative button only dismisses, so nothing is started.
        press(receive(push(4, "头条", "地铁开通", null, 1001)), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(front).getNextStartedActivity());
    }

    @Test
    public void incompleteUnknownOrBackgroundMessages() {
        ActivityController<AboutActivity> front = Robolectric.buildActivity(AboutActivity.class).setup();
        // Each known type with the field it needs left out (the URL for 1 and 5, the title for 3,
        // the artid for 4) shows no dialog at all.
        assertNull(receive(push(1, null, "新版本来了", null, 0)));
        assertNull(receive(push(3, null, "今晚停刊", null, 0)));
        assertNull(receive(push(4, "头条", "地铁开通", null, 0)));
        assertNull(receive(push(5, "专题", "看看", null, 0)));

        // An unknown type still shows a dialog, but with the positive button hidden, so only
        // dismissing it is offered.
        AlertDialog unknown = receive(push(9, "?", "?", null, 0));
        assertTrue(unknown.isShowing());
        assertEquals(View.GONE, unknown.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        press(unknown, DialogInterface.BUTTON_NEGATIVE);

        // Pausing the only built activity leaves no screen in front to host a dialog.
        front.pause();
        assertNull("only the screen in front shows messages", receive(push(3, "通知", "今晚停刊", null, 0)));
    }
}
