/*
 * Activity that receives WeChat SDK callbacks. onCreate and onNewIntent pass the incoming intent
 * to the IWXAPI, which calls onResp. A response tagged "wxLogin" carries an authorization code
 * that goes to MainNoX5Activity on Android 8.0 and later or to MainX5Activity below that, and then
 * the activity finishes. A "wxShare" response only finishes it.
 */
package com.velvefen.customer.wxapi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;
import com.velvefen.customer.utils.CommonUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {
    public static BaseResp mResp;
    private String Appid = "YOUR_WX_APP_ID";
    private IWXAPI api;
    private static String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Appid, false);
        api.registerApp(Appid);
        api.handleIntent(getIntent(), this);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles responses that arrive while this instance is still alive, which onCreate alone
        // would miss.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Putting the constant first means a null transaction fails the check without throwing.
        // The cast relies on this tag only being used by SendAuth requests, as wexinApi.login sets
        // it.
        if ("wxLogin".equals(baseResp.transaction)) {
            SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
            CommonUtils.tag("onResp", authResp.errStr);
            CommonUtils.tag("onRespErrCode", String.valueOf(authResp.errCode));
            String code = authResp.code;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MainNoX5Activity.getCode(code);
            } else {
                MainX5Activity.getCode(code);
            }
            finish();
        }

        if (baseResp.transaction != null && baseResp.transaction.equals("wxShare")) {
            finish();
        }
    }
}
