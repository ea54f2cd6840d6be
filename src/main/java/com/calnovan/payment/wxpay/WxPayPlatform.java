/*
 * Wraps the WeChat open SDK for login authorisation and payment. A lazily created singleton
 * registers the app once. sendAuth and wxPay each store the caller's callback in a static field,
 * check that WeChat is installed and send a request. Results arrive later through the static
 * doPayCallback and doAuthCallback, which forward to whichever callback was stored last.
 */
package com.calnovan.payment.wxpay;

import android.content.Context;

import com.facebook.react.bridge.ReadableMap;
import com.calnovan.utils.ToastUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import timber.log.Timber;

public class WxPayPlatform {
    /**
     * This field is static and shared by both flows, so a later sendAuth or wxPay replaces the
     * callback of an earlier request that is still awaiting its result.
     */
    private static WBWxPayCallback mWBWxPayCallback;
    private static WxPayPlatform sInstance;
    private IWXAPI mIwxapi;
    private Context mContext;

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static synchronized WxPayPlatform getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WxPayPlatform(context);
        }
        return sInstance;
    }

    protected WxPayPlatform(Context context) {
        mContext = context;
        mIwxapi = WXAPIFactory.createWXAPI(context, null);
        //将该app注册到微信
        mIwxapi.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * 支付结果回调
     */
    public static void doPayCallback(PayResp resp) {
        // With no callback stored yet, the response is dropped.
        if (mWBWxPayCallback != null)
            mWBWxPayCallback.payResult(resp);
    }

    /**
     * 授权结果回调
     */
    public static void doAuthCallback(SendAuth.Resp sendAuthResp) {
        if (mWBWxPayCallback != null)
            mWBWxPayCallback.authResult(sendAuthResp);
    }

    /**
     * 以微信登录的方式发送消息到微信，请求授权
     *
     * @param callback 不是直接响应微信，需要设置回调处理
     */
    public void sendAuth(WBWxPayCallback callback) {
        // The callback is stored before the install check, so it is replaced even when the request
        // is never sent.
        mWBWxPayCallback = callback;
        // 判断是否安装了微信app
        if (!mIwxapi.isWXAppInstalled()) {
            ToastUtils.show(mContext, "您还没有安装微信");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // 用于保持请求和回调的状态，授权请求或原样带回
        req.scope = "snsapi_userinfo";
        req.state = "rtsdypx";
        // Only the boolean from sendReq is logged; the authorisation result itself comes through
        // doAuthCallback.
        Timber.i("sendAuth >>> isReq = " + mIwxapi.sendReq(req));
    }

    /**
     * 微信支付下单调用
     */
    public void wxPay(ReadableMap payData, WBWxPayCallback callback) {
        mWBWxPayCallback = callback;
        if (!mIwxapi.isWXAppInstalled()) {
            ToastUtils.show(mContext, "您还没有安装微信");
            return;
        }
        // Payment also requires the installed WeChat to report an API level at or above the SDK's
        // payment minimum.
        boolean isPaySupported = mIwxapi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if (!isPaySupported) {
            ToastUtils.show(mContext, "当前微信版本不支持支付功能，请升级到最新版本。");
            return;
        }
        PayReq req = genPayReq(payData);
        if (req != null) {
            mIwxapi.sendReq(req);
        } else {
            Timber.d("wxPay >>> PayReq is null.");
        }
    }

    /**
     * 将支付信息转换为微信支付的PayReq
     *
     * @return PayReq
     */
    private PayReq genPayReq(ReadableMap payData) {
        if (payData == null) {//没有支付信息
            return null;
        }
        PayReq req = new PayReq();
        req.appId = "YOUR_WX_APP_ID";
        // Each missing key becomes an empty string rather than failing, so an incomplete map still
        // yields a request; the map key package fills packageValue.
        req.partnerId = payData.hasKey("partnerId") ? payData.getString("partnerId") : "";
        req.prepayId = payData.hasKey("prepayId") ? payData.getString("prepayId") : "";
        req.nonceStr = payData.hasKey("nonceStr") ? payData.getString("nonceStr") : "";
        req.timeStamp = payData.hasKey("timeStamp") ? payData.getString("timeStamp") : "";
        req.packageValue = payData.hasKey("package") ? payData.getString("package") : "";
        req.sign = payData.hasKey("sign") ? payData.getString("sign") : "";
        return req;
    }

    /**
     * 微信支付回调接口
     */
    public interface WBWxPayCallback {
        /**
         * 支付返回
         */
        void payResult(PayResp resp);

        /**
         * 授权登录返回
         */
        void authResult(SendAuth.Resp sendAuthResp);
    }

}
