/*
 * Tests WxPayPlatform requests and the answers that reach WXPayEntryActivity and WXEntryActivity.
 * With no WeChat installed, each request only shows the 您还没有安装微信 toast. Answers are then sent
 * through the WeChat SDK's own MMessageActV2 intent, and each entry activity handles it and
 * finishes. The recorded results show that the platform keeps one callback, the one from the
 * latest request, so where a result goes depends on the order of calls. The second test checks
 * that an intent built without the SDK reaches no callback.
 */
package com.calnovan.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calnovan.payment.wxpay.WxPayPlatform;
import com.facebook.react.bridge.JavaOnlyMap;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** WeChat pay and login through WxPayPlatform and the entry activities. */
@RunWith(RobolectricTestRunner.class)
public class WxPayTest {

    private static class Recorder implements WxPayPlatform.WBWxPayCallback {
        /**
         * Pay and auth answers share one list in the order they arrive, so a test can check both
         * the order and which caller got them.
         */
        final List<BaseResp> results = new ArrayList<>();

        @Override
        public void payResult(PayResp resp) {
            results.add(resp);
        }

        @Override
        public void authResult(SendAuth.Resp sendAuthResp) {
            results.add(sendAuthResp);
        }
    }

    /** What WeChat sends back: the SDK's own message intent with the response's bundle. */
    private Intent fromWeChat(Class<? extends Activity> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The intent built without the SDK in the other test has no wx_token_key entry.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // Robolectric records the start instead of running it, so the intent is taken from the
        // application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(entry.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void requestsStopAtInstalledCheckAndResultsReachLastCallback() {
        Application app = RuntimeEnvironment.getApplication();
        WxPayPlatform platform = WxPayPlatform.getInstance(app);
        Recorder payCaller = new Recorder();
        Recorder authCaller = new Recorder();

        // With no WeChat installed this map is never sent; the request stops at the toast.
        platform.wxPay(JavaOnlyMap.of("partnerId", "1900000109", "prepayId", "wx2017", "nonceStr", "n1",
                "timeStamp", "1490000000", "package", "Sign=WXPay", "sign", "C380BEC2"), payCaller);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        // After the reset, the next check proves that sendAuth showed its own toast and is not
        // just seeing the one from the pay request.
        ShadowToast.reset();
        platform.sendAuth(authCaller);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_OK;
        pay.prepayId = "wx2017";
        pay.extData = "order-1";
        Activity payEntry = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, pay)).setup().get();
        assertTrue(payEntry.isFinishing());

        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        auth.code = "auth-code-1";
        auth.state = "rtsdypx";
        Activity authEntry = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, auth)).setup().get();
        assertTrue(authEntry.isFinishing());

        // Both results go to the callback of the last request (sendAuth); the pay caller gets none.
        assertTrue(payCaller.results.isEmpty());
        // Two results in delivery order: the pay answer at index 0, the auth answer at index 1.
        assertEquals(2, authCaller.results.size());
        PayResp gotPay = (PayResp) authCaller.results.get(0);
        assertEquals(BaseResp.ErrCode.ERR_OK, gotPay.errCode);
        assertEquals("wx2017", gotPay.prepayId);
        assertEquals("order-1", gotPay.extData);
        SendAuth.Resp gotAuth = (SendAuth.Resp) authCaller.results.get(1);
        assertEquals("auth-code-1", gotAuth.code);
        assertEquals("rtsdypx", gotAuth.state);
    }

    @Test
    public void entryIgnoresIntentNotFromWeChat() {
        Recorder caller = new Recorder();
        // sendAuth registers this caller, so any answer the entry activity accepted would land in
        // its list.
        WxPayPlatform.getInstance(RuntimeEnvironment.getApplication()).sendAuth(caller);
        PayResp pay = new PayResp();
        Bundle extras = new Bundle();
        pay.toBundle(extras);
        Intent forged = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtras(extras);
        Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, forged).setup().get();
        // The activity finishes even though it ignores the intent.
        assertTrue(entry.isFinishing());
        assertTrue(caller.results.isEmpty());
    }
}
