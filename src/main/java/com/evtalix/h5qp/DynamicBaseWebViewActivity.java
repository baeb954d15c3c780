/*
 * Extends the base web activity with ad-attribution reporting and a Flash253 login path, choosing
 * behavior by the inherited adSDK value and game name. setAppConfig has to run first. It creates
 * flash253 only for the "dsby" game and initializes PAPAction (adSDK 1) or TurboAgent (adSDK 2)
 * from manifest metadata. The lifecycle, registration and payment hooks call the base behavior
 * first, then forward the event to whichever SDK adSDK selects. UnifiedLogin routes a login
 * request to the third-party handler, Flash253 or WeChat, and the permission callbacks resume
 * Flash253 work once a phone-state request resolves.
 */
package com.evtalix.h5qp;

import com.evtalix.h5qp.gtea.tools.SysTools;
import com.evtalix.h5qp.plugin.Flash253;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.valdanor.pap.action.PAPAction;
import com.valdanor.pap.action.PAPActionHelper;

import java.util.List;
import java.util.Map;

public class DynamicBaseWebViewActivity extends BaseWebViewActivity {
    /**
     * The three permission callbacks below choose the Flash253 action by these codes.
     */
    public int READ_PHONE_STATE_GPIS = 2;
    public int READ_PHONE_STATE_OLA = 3;
    public Flash253 flash253;

    @Override
    public void setAppConfig() {
        super.setAppConfig();
        // Only the "dsby" game gets a Flash253 instance; for any other game flash253 stays null,
        // and UnifiedLogin then skips the flash253 channel.
        if(gameName.equals("dsby")){//多渠道
            flash253 = new Flash253(this, this, "YOUR_FLASH253_APP_ID", "YOUR_FLASH253_APP_KEY");
        }

        if (adSDK == 1) {//拼多多

            // The metadata value is cast straight to int, so appinfo.pddid must be stored as an
            // integer in the manifest; it is turned back into a string for PAPAction.init.
            int pddId = (int) SysTools.GetMetaData("appinfo.pddid");
            String pddSecret = (String)SysTools.GetMetaData("appinfo.pddsecret");
            PAPAction.init(this, String.valueOf(pddId),pddSecret);

        }else if (adSDK == 2) {//快手应用分析

            int ksappid = (int)SysTools.GetMetaData("appinfo.ksid");
            String ksappname = (String)SysTools.GetMetaData("appinfo.ksname");

            // TurboAgent asks this proxy for the OAID, and the anonymous class reads the inherited
            // oaid field at each call, so it returns the value current at that moment rather than
            // the value at init.
            TurboAgent.init(
                TurboConfig.TurboConfigBuilder.create(this)
                        .setAppId(String.valueOf(ksappid))
                        .setAppName(ksappname)
                        .setAppChannel(channel)
                        .setOAIDProxy(new OAIDProxy() {
                            @Override
                            public String getOAID() {
                                return oaid;
                            }
                        })
                        .setEnableDebug(false).build()
            );


        }

    }

    //快手应用分析
    @Override
    protected void onResume(){
        super.onResume();
        // Resume and pause are reported only under adSDK 2, the same condition under which
        // setAppConfig initialized TurboAgent.
        if (adSDK == 2){
            TurboAgent.onPageResume(this);
        }
    }

    //快手应用分析
    @Override
    protected void onPause(){
        super.onPause();
        if (adSDK == 2){
            TurboAgent.onPagePause(this);
        }
    }

    //注册行为上报：拼多多注册，快手应用分析 App激活
    @Override
    public void usrReg(){
        super.usrReg();
        if (adSDK == 1){//拼多多
            PAPActionHelper.onEventRegister(0,true);
        }else if (adSDK == 2){//快手应用分析
            TurboAgent.onAppActive();
        }
    }

    //付费行为上报，金额单位为分
    @Override
    public void usrPay(List args){
        super.usrPay(args);

        // args must hold an Integer amount in fen as its first element; an empty list or a
        // non-Integer value throws before either SDK is called.
        int amount = (int)args.get(0);
        if (adSDK == 1){//拼多多
            // Integer division drops the remainder here: 199 fen is reported to PAPAction as 1,
            // while TurboAgent below receives 1.99 after the double cast.
            PAPActionHelper.onEventOrderWay(-1,amount / 100,true);

        }else if (adSDK == 2){//快手应用分析
            TurboAgent.onPay((double)amount / 100);

        }
    }


    @Override
    public void UnifiedLogin(int callbackId, List args) {
        // The first argument is a map whose "channel" entry picks the route; channel is read up
        // front but only consulted when m3rdParty is null.
        final Map map = (Map) args.get(0);
        final String channel = (String) map.get("channel");

        // A configured third-party handler takes precedence over every channel value; when no
        // branch matches, the method returns without using callbackId.
        if (m3rdParty != null) {//第三方--------------------------------------------------------------------
            m3rdParty.Login(callbackId,map);

            return;

        } else if (channel.equals("flash253") && flash253 != null) {//多渠道--------------------------------------------------
            flash253.login(callbackId);
            return;
        }else if (channel.equals("wx") && weChat != null) {//微信--原登录------------------------------------------------------
            WeChat("Login", callbackId, map);//微信登录验证
            return;
        }

    }

    //权限已提前授予
    @Override
    public void permissionAlreadyGranted(int requestCode) {
        // GPIS leads to getPhoneInfo and OLA to login(0), here and in the granted and denied
        // callbacks alike, so the Flash253 step proceeds whatever the permission outcome.
        super.permissionAlreadyGranted(requestCode);
        //多渠道权限
        if (requestCode == READ_PHONE_STATE_GPIS) {
            flash253.getPhoneInfo();
        } else if (requestCode == READ_PHONE_STATE_OLA) {
            flash253.login(0);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);

        //多渠道权限
        if (requestCode == READ_PHONE_STATE_GPIS) {
            flash253.getPhoneInfo();
        } else if (requestCode == READ_PHONE_STATE_OLA) {
            flash253.login(0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);

        //多渠道权限
        if (requestCode == READ_PHONE_STATE_GPIS) {
            flash253.getPhoneInfo();
        } else if (requestCode == READ_PHONE_STATE_OLA) {
            flash253.login(0);
        }
    }



}
