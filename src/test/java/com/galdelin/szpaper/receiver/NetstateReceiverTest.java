/*
 * Checks that the network receiver keeps connectivity in its static NET_STATUS flag and toasts
 * each change. It also checks that turning MainActivity's pager while offline shows the offline
 * toast. Connectivity comes back on at the end.
 */
package com.galdelin.szpaper.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galdelin.szpaper.AppTestBase;
import com.galdelin.szpaper.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NetstateReceiverTest extends AppTestBase {

    /**
     * Sets the network state through the base class, broadcasts the connectivity change, then
     * idles the main looper so the receiver has run before the caller asserts.
     */
    private void netChanges(boolean on) {
        setNetwork(on);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void netBack() {
        // NET_STATUS is static and outlives each test, so a test that ends offline would leave it
        // false for whatever runs next in the same JVM.
        NetstateReceiver.NET_STATUS = true;
    }

    @Test
    public void theAppSeesTheNetworkGoAndComeBack() {
        netChanges(false);
        assertFalse(NetstateReceiver.NET_STATUS);
        assertEquals("网络连接已断开", ShadowToast.getTextOfLatestToast());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getViewPager().setCurrentItem(1);
        assertEquals("网络不给力，请检查网络设置", ShadowToast.getTextOfLatestToast());

        netChanges(true);
        assertTrue(NetstateReceiver.NET_STATUS);
        assertEquals("已连接为WIFI网络~", ShadowToast.getTextOfLatestToast());
    }
}
