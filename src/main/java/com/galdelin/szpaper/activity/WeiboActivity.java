/*
 * Receives the Weibo app's share reply. It registers the API, passes its launching intent to
 * responseListener, sets isWbShared on errCode 0 and then finishes.
 */
package com.galdelin.szpaper.activity;

import android.os.Bundle;

import com.galdelin.szpaper.app.BaseFragmentActivity;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;

public class WeiboActivity extends BaseFragmentActivity implements IWeiboHandler.Response{
	/**
	 * Read and cleared by WebViewActivity.onResume.
	 */
	public static boolean isWbShared = false;
	IWeiboAPI weiboapi;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		weiboapi = WeiboSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		weiboapi.registerApp();
		weiboapi.responseListener(getIntent(), this);
	}
	@Override
	public void onResponse(BaseResponse baseResp) {
		// 分享成功
		if (baseResp != null && baseResp.errCode == 0) {
			isWbShared = true;
		}
		finish();
	}
}
