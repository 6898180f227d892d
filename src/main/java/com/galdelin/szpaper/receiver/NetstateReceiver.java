/*
 * Listens for connectivity broadcasts and works out whether mobile or Wi-Fi data is connected. It
 * stores the result in the shared NET_STATUS flag and shows a short toast describing the new
 * state.
 */
package com.galdelin.szpaper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdelin.szpaper.util.Util;

public class NetstateReceiver extends BroadcastReceiver {
	
	/**
	 * Static and mutable, so any code in the process can read the last state this receiver saw; it
	 * stays true until a broadcast reports neither network connected.
	 */
	public static boolean NET_STATUS=true;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info_m = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo info_w = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // devices without a mobile or wifi radio report no info for it
        boolean mobileConnected = info_m != null && info_m.isConnected();
        boolean wifiConnected = info_w != null && info_w.isConnected();
        if(!mobileConnected && !wifiConnected){
        	NET_STATUS=false;
        	Util.showTextS(context, "网络连接已断开", false);
        }else{
        	NET_STATUS=true;
        	if(mobileConnected){
        		Util.showTextS(context,"已连接为手机网络~", true);
        	}else if(wifiConnected){
        		Util.showTextS(context,"已连接为WIFI网络~", true);
        	}
        }
	}

}
