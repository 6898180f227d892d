/*
 * Runs UpdateService against the test server and checks the notification and install intent it
 * leaves behind. download starts the service with a URL built from the server's base and waits
 * until the service stops itself. Only after that do notice and the assertions read notification
 * 1112 and the started activities.
 */
package com.galdelin.szpaper.serv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;

import com.galdelin.szpaper.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class UpdateServiceTest extends AppTestBase {

    /**
     * replace swaps the /szpaper/api part of the server URL for path, which aims the download at
     * another route on the same server, such as /download/szpaper.apk.
     */
    private UpdateService download(String path) throws Exception {
        Intent intent = new Intent(app, UpdateService.class).putExtra("update_url", server.url().replace("/szpaper/api", path));
        ServiceController<UpdateService> c = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        // The service finishes asynchronously; waiting until it stops itself makes the
        // notification and started activity final before they are read.
        waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
        return c.get();
    }

    private String notice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both tests read notification id 1112, so success and failure are reported through the
        // same notification.
        Notification n = shadowOf(nm).getNotification(1112);
        return String.valueOf(shadowOf(n).getContentText());
    }

    @Test
    public void downloadsTheUpdateAndOffersItForInstalling() throws Exception {
        download("/download/szpaper.apk");
        assertEquals("下载完成，点击安装", notice());
        // The finished download also starts the installer directly, not only through the
        // notification's contentIntent.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1112).contentIntent);
        // Queries the install URI for its size column; 32 * 1024 = 32768 bytes is what this server
        // path is expected to deliver.
        Cursor apk = app.getContentResolver().query(install.getData(), null, null, null, null);
        apk.moveToFirst();
        assertEquals(32 * 1024, apk.getLong(apk.getColumnIndex(OpenableColumns.SIZE)));
        apk.close();
    }

    @Test
    public void aFailedDownloadSaysSoAndOffersNothing() throws Exception {
        // A path the server doesn't serve makes the download fail, and no installer may start.
        download("/download-missing");
        assertEquals("下载失败", notice());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
