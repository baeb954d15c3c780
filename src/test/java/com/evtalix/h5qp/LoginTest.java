/*
 * Checks the login and WeChat answers that reach the page as nativeCallback(id, code, message,
 * data): the third-party login, the flash253 phone-state permission flow, and WeChat auth and pay.
 * Each test starts the app through started and calls the bridge with its own ids. Replies that
 * come later from separate activities, such as the WeChat entry activities built from an intent
 * shaped like WeChat's reply, must land on the id the page used.
 */
package com.evtalix.h5qp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mimerex.kdby.wxapi.WXEntryActivity;
import com.mimerex.kdby.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.evtalix.h5qp.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private HttpServer server;

    @After
    public void stop() {
        // Every test goes through started, so the server is always set here.
        server.stop(0);
    }

    private DynamicBaseWebViewActivity started(File folder) throws Exception {
        server = serve(folder);
        // The cast holds because launch builds a DynamicBaseWebViewActivity.
        DynamicBaseWebViewActivity activity = (DynamicBaseWebViewActivity) launch();
        assertTrue(loopUntil(() -> gameOpened(activity), 20000));
        return activity;
    }

    /** The page got a JS that starts with call and holds part. */
    private boolean answered(String call, String part) throws Exception {
        // Polls for up to 5 s of real time; true once any JS run so far starts with call and
        // contains part.
        return loopUntil(() -> jsRun().stream().anyMatch(js -> js.startsWith(call) && js.contains(part)), 5000);
    }

    private boolean answered(String js) throws Exception {
        // An empty part matches anything, so only the start of the JS is checked.
        return answered(js, "");
    }

    @Test
    public void thirdPartyAnswersWithTheAccountAndRefusesASecondCallWhileBusy() throws Exception {
        // Set before started, so the launched activity uses the third-party login.
        setMeta("appinfo.thirdparty", true);
        DynamicBaseWebViewActivity activity = started(new File("stubs/server"));
        callPage(activity, "UnifiedLogin", 3, "[{\"uid\":\"u1\"}]");
        // The account object sent by the page comes back as the callback's data.
        assertTrue(answered("nativeCallback(3,0,\"\",{\"uid\":\"u1\"});"));

        // Marks id 3 as pending, so the next UnifiedLogin finds the handler busy, answers code 1
        // with its busy message and keeps the pending id at 3.
        activity.m3rdParty.setCallbackId(3);
        callPage(activity, "UnifiedLogin", 4, "[{\"channel\":\"qq\"}]");
        assertTrue(answered("nativeCallback(4,1,\"当前尚有操作未完成，请稍后再试\",\"\");"));
        assertEquals(3, activity.m3rdParty.nCallbackId);
    }

    @Test
    public void flash253AsksForThePhoneStateAndAnswersThePagesIdOnceGranted() throws Exception {
        DynamicBaseWebViewActivity activity = started(serverWith("gameName", "dsby"));
        // The permission is already requested at start-up, under READ_PHONE_STATE_GPIS.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(activity.READ_PHONE_STATE_GPIS, shadowOf(activity).getLastRequestedPermission().requestCode);

        callPage(activity, "UnifiedLogin", 9, "[{\"channel\":\"flash253\"}]");
        loopUntil(() -> false, 200);
        // The flash253 login asks again under READ_PHONE_STATE_OLA, and its answer waits for the
        // permission result.
        assertEquals(activity.READ_PHONE_STATE_OLA, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The grant is recorded in the shadow and the result delivered by hand, which makes the
        // activity answer id 9 with a token.
        activity.onRequestPermissionsResult(activity.READ_PHONE_STATE_OLA,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(answered("nativeCallback(9,0,\"\",{", "\"token\":"));
    }

    private Intent fromWeChat(int command, BaseResp resp) {
        Bundle extras = new Bundle();
        // The response fields travel as extras written by the response's own toBundle.
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        return new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", command);
    }

    @Test
    public void weChatRefusedRequestsAnswerErrorsAndResponsesAnswerThePendingId() throws Exception {
        DynamicBaseWebViewActivity activity = started(new File("stubs/server"));
        callPage(activity, "UnifiedLogin", 11, "[{\"channel\":\"wx\"}]");
        // The send is refused here, so id 11 is answered -1 at once; the id stays pending, and the
        // later auth code is answered on it.
        assertTrue(answered("nativeCallback(11,-1,\"WeChat refused the request\",\"\");"));
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "auth-code";
        // Command type 1 carries the auth response to WXEntryActivity.
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(1, auth)).setup();
        assertTrue(answered("nativeCallback(11,0,\"\",\"auth-code\");"));

        callPage(activity, "WeChat", 12, "[\"Pay\",{\"prepayId\":\"p1\"}]");
        assertTrue(answered("nativeCallback(12,-1,\"WeChat refused the request\",\"\");"));
        PayResp pay = new PayResp();
        pay.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        pay.errStr = "cancelled";
        // Command type 5 carries the pay response; its errCode and errStr come back to the page as
        // code and message.
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(5, pay)).setup();
        assertTrue(answered("nativeCallback(12,-2,\"cancelled\",\"\");"));
    }
}
