/*
 * Receives the results the WeChat app sends back. Each intent, from creation or a later delivery
 * to this running instance, goes to the SDK's handleIntent, which calls onReq or onResp here; pay
 * responses go to WxPayPlatform.doPayCallback and login responses to doAuthCallback. Requests and
 * responses both end with finish, and an intent the SDK does not handle finishes the activity at
 * once.
 */
package com.calnovan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calnovan.payment.wxpay.WxPayPlatform;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import timber.log.Timber;

/**
 * 微信支付结果回调: 微信回到 app 时打开, 把 PayResp (登录时 SendAuth.Resp) 交给 WxPayPlatform 后关闭.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mIwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIwxapi = WXAPIFactory.createWXAPI(this, null);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest delivery instead of the one that
        // created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (!mIwxapi.handleIntent(intent, this)) {
            Timber.i("handleIntent >>> not handled");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Timber.i("onResp >>> type = " + resp.getType() + ", errCode = " + resp.errCode);
        // Any other response type is only logged before the activity finishes.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            WxPayPlatform.doPayCallback((PayResp) resp);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            WxPayPlatform.doAuthCallback((SendAuth.Resp) resp);
        }
        finish();
    }
}
