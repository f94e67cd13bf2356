/*
 * Starts a WeChat login. login registers the app and sends a SendAuth request whose transaction
 * "wxLogin" is matched by WXEntryActivity.onResp, which forwards the returned code. isHavaWeiXin
 * reports whether the WeChat client is installed, so callers can check it before login.
 */
package com.velvefen.customer.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class wexinApi {
    private Context mContext;
    public static final String APP_ID = "YOUR_WX_APP_ID";
    private IWXAPI api;

    public wexinApi(Context context) {
        this.mContext = context;
        api = WXAPIFactory.createWXAPI(mContext, APP_ID, false);
    }


    public void login() {
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wxLogin";
        req.transaction = "wxLogin";
        api.sendReq(req);

    }


    // 判断是否安装了微信客户端
    public boolean isHavaWeiXin() {
        if (!api.isWXAppInstalled()) {
            return false;
        }
        return true;
    }
}
