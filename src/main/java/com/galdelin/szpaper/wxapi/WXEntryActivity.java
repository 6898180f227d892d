/*
 * Runs the WeChat SDK login and share callback screen. When started with the extra "login" set to
 * 1 it sends an auth request and closes. When the SDK later delivers a response, onResp either
 * finishes at once or, for a successful auth, starts a background thread. That thread swaps the
 * code for a token, fetches the profile and stores it in the "user_info" preferences. It then
 * hands off to LoginRunnable, which reports back through the handler's message codes 0, 1 and 3.
 */
package com.galdelin.szpaper.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galdelin.szpaper.R;
import com.galdelin.szpaper.activity.ArticleDetailActivity;
import com.galdelin.szpaper.app.XApp;
import com.galdelin.szpaper.util.FirstScore;
import com.galdelin.szpaper.util.ThreadUtils;
import com.galdelin.szpaper.util.Util;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class WXEntryActivity extends Activity implements
        IWXAPIEventHandler {

    private IWXAPI api;
    private AlertDialog dialog;
    /**
     * Brings background results back to the main thread. Code 0 closes the screen at once. Codes 1
     * and 3 wait 500 ms, then hide the waiting dialog and close. Code 1 also constructs a
     * FirstScore with this activity and 54, and code 3 shows a short failure toast. Any other code
     * is ignored.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    finish();
                    break;
                case 1:
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            new FirstScore(WXEntryActivity.this, 54, null);
                            dissmissDialog();
                            finish();
                        }
                    }, 500);
                    break;
                case 3:
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Util.showTextS(WXEntryActivity.this, "登录失败，请稍后重试！", false);
                            dissmissDialog();
                            finish();
                        }
                    }, 500);
                    break;
                default:
                    break;

            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory
                .createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
        // Responses must be handled before the login check, so a callback intent is passed to
        // onResp even when it carries no "login" extra.
        api.handleIntent(getIntent(), this);

        // A missing extra defaults to 0, so only callers that pass 1 start a new auth request. The
        // screen finishes right away, and the result arrives in a later intent.
        if(getIntent().getIntExtra("login", 0) == 1){
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "login";
            api.sendReq(req);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this callback rather than
        // the launch intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * Builds the dialog once and reuses it, so repeated auth responses show the same instance
     * instead of stacking new ones.
     */
    private void showWaitingDialog() {
        if (dialog == null) {
            dialog = new ProgressDialog(this,
                    ProgressDialog.THEME_HOLO_DARK);
            dialog.setTitle(R.string.dialog_title);
            dialog.setMessage(getString(R.string.dialog_wx_login));
        }
        dialog.show();

    }

    private void dissmissDialog() {
        // The isShowing check makes this a no-op when the dialog was never created or is already
        // hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResp(final BaseResp resp) {
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Non-auth success responses set the shared flag on ArticleDetailActivity. Because
                // every branch here returns, a successful response never reaches the final code-0
                // send below.
                switch (resp.getType()) {
                    case 1: // auth (login) response
                        showWaitingDialog();
                        new Thread() {
                            @Override
                            public void run() {
                                // Runs off the main thread because both HTTP calls block. Each
                                // step that fails sends code 0, which closes the screen without a
                                // toast.
                                SendAuth.Resp resp2 = (SendAuth.Resp) resp;
                                String code = resp2.code;
                                String getToken = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code="+code+"&grant_type=authorization_code";
                                String tokenResultStr = MyHttpRequest.doHttpGet(getToken);
                                // A blank body, or a JSON reply missing "access_token" or
                                // "openid", ends the thread with code 0 before the profile is
                                // requested.
                                if(StringUtil.isBlank(tokenResultStr))
                                    handler.sendEmptyMessage(0);
                                else{
                                    String access_token = "";
                                    String openid = "";
                                    try {
                                        JSONObject tokenjson = new JSONObject(tokenResultStr);
                                        access_token = tokenjson.getString("access_token");
                                        openid = tokenjson.getString("openid");
                                    } catch (Exception e) {
                                        handler.sendEmptyMessage(0);
                                        return;
                                    }


                                    String getUserInfoUrl = "https://api.weixin.qq.com/sns/userinfo?access_token="+ access_token +"&openid="+openid;
                                    String getUserInfoStr = MyHttpRequest.doHttpGet(getUserInfoUrl);
                                    if(StringUtil.isBlank(getUserInfoStr))
                                        handler.sendEmptyMessage(0);
                                    else{
                                        String nickname = "";
                                        String headimgurl = "";
                                        try {
                                            JSONObject getUserjson = new JSONObject(getUserInfoStr);
                                            nickname = getUserjson.getString("nickname");
                                            // The value is discarded, but a reply with no integer
                                            // "sex" field still throws here and ends the flow with
                                            // code 0, as a missing nickname or image URL would.
                                            getUserjson.getInt("sex");
                                            headimgurl = getUserjson.getString("headimgurl");
                                        } catch (Exception e) {
                                            handler.sendEmptyMessage(0);
                                            return;
                                        }

                                        // The profile is saved under both the WeChat-specific keys
                                        // and the generic user_name and user_img keys. commit
                                        // writes synchronously, which is acceptable on this worker
                                        // thread.
                                        SharedPreferences.Editor editor = getSharedPreferences("user_info", MODE_PRIVATE).edit();
                                        editor.putBoolean("user_wx", true);
                                        editor.putString("user_wx_img", headimgurl);
                                        editor.putString("user_wx_name", nickname);
                                        editor.putString("user_wx_uid", openid);
                                        editor.putString("user_name", nickname);
                                        editor.putString("user_img", headimgurl);

                                        editor.commit();

                                        // Type "5" marks this as a WeChat login. The empty expiry
                                        // and null email and password are forwarded unchanged to
                                        // XApp.login.
                                        ThreadUtils.execute(new LoginRunnable(openid, access_token, "", "5", null,
                                                null, nickname));
                                    }
                                }
                            }
                        }.start();
                        return;
                    default:
                        ArticleDetailActivity.isWx_shared = true;
                        handler.sendEmptyMessage(0);
                        return;
                }

            default:
                break;
        }

        // Reached only for non-OK error codes, such as a cancelled or denied request, and closes
        // the screen.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void onReq(BaseReq req) {
    }
    public void sTShort(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("");
    }

    /**
     * Carries the login arguments onto a pool thread and retries the server login. Its outcome
     * decides between the success message and the failure message.
     */
    class LoginRunnable implements Runnable {
        private String uid, token, expiresin, type, email, pwd, nickName;

        public LoginRunnable(String uid, String token, String expiresin, String type, String email, String pwd, String nickName) {
            this.uid = uid;
            this.token = token;
            this.expiresin = expiresin;
            this.type = type;
            this.email = email;
            this.pwd = pwd;
            this.nickName = nickName;
        }

        @Override
        public void run() {
            boolean flag = false;
            // Tries at most three times and stops at the first success. For example, if the first
            // call fails and the second succeeds, the third is never made.
            for (int i = 0; i < 3; i++) {
                flag = ((XApp) getApplication()).login(type, uid, token, expiresin, email, pwd, nickName);
                if (!flag)
                    continue;
                else {
                    SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    // type must be a numeric string, or parseInt throws. The "5" passed above is
                    // stored as login_type 5.
                    editor.putInt("login_type", Integer.parseInt(type));
                    editor.putBoolean("user_login", true);
                    editor.commit();
                    break;
                }
            }
            // flag keeps the last attempt's result, so code 3 is sent only after all three
            // attempts have failed.
            if (flag)
                handler.sendEmptyMessage(1);
            else
                handler.sendEmptyMessage(3);
        }
    }
}
