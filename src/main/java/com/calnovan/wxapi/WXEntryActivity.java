package com.calnovan.wxapi;

/**
 * 微信登录结果回调: 微信回到 app 时打开, 同 WXPayEntryActivity 把 SendAuth.Resp 交给 WxPayPlatform 后关闭.
 */
public class WXEntryActivity extends WXPayEntryActivity {
}
