/*
 * Bridges page calls to WeChat login and pay through the open SDK. login or pay builds a request,
 * and send stores the callback id and submits it; the SDK later delivers the result through
 * handleIntent to onResp, which answers that id. Only one request is tracked: a second one sent
 * before the first answer replaces the stored id.
 */
package com.evtalix.h5qp.plugin;

import android.content.Intent;

import com.evtalix.h5qp.BaseWebViewActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * WeChat login and pay over the open SDK; the answer reaches the page's pending callback id.
 */
public class WeChat implements IWXAPIEventHandler {
    private BaseWebViewActivity mActivity;
    private IWXAPI api;
    private String appId;
    /**
     * The single pending callback id; 0 until the first request.
     */
    private int callbackId = 0;

    public WeChat(BaseWebViewActivity mActivity, String appId) {
        this.mActivity = mActivity;
        this.appId = appId;
        api = WXAPIFactory.createWXAPI(mActivity, appId, true);
        api.registerApp(appId);
    }

    public void login(int callbackId) {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // state carries the callback id as text and comes back in the auth response.
        req.state = String.valueOf(callbackId);
        send(callbackId, req);
    }

    public void pay(int callbackId, Map map) {
        PayReq req = new PayReq();
        req.appId = appId;
        // Each value must be a String in the page's JSON object, or the cast throws; a missing key
        // gives null.
        req.partnerId = (String) map.get("partnerId");
        req.prepayId = (String) map.get("prepayId");
        req.packageValue = (String) map.get("packageValue");
        req.nonceStr = (String) map.get("nonceStr");
        req.timeStamp = (String) map.get("timeStamp");
        req.sign = (String) map.get("sign");
        send(callbackId, req);
    }

    private void send(int callbackId, BaseReq req) {
        this.callbackId = callbackId;
        // If sendReq returns false, the page is answered at once with code -1.
        if (!api.sendReq(req)) {
            mActivity.Call3rdError(callbackId, "wechat", -1, "WeChat refused the request");
        }
    }

    public void handleIntent(Intent intent) {
        // The SDK parses the returned intent and calls onReq or onResp on this object.
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Any non-OK code, such as a user cancel, goes to the page as an error with the SDK's code
        // and text.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            mActivity.Call3rdError(callbackId, "wechat", resp.errCode, resp.errStr);
        } else if (resp instanceof SendAuth.Resp) {
            // A login success returns the auth code string.
            mActivity.Call3rdSuccess(callbackId, "wechat", ((SendAuth.Resp) resp).code);
        } else {
            // Other successes, such as pay, return errCode, which is ERR_OK here.
            mActivity.Call3rdSuccess(callbackId, "wechat", resp.errCode);
        }
    }
}
