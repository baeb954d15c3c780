/*
 * Connects a one-key phone-number login SDK to the web view activity. The constructor initializes
 * OneKeyLoginManager. When init reports status 1022, it prefetches phone info if READ_PHONE_STATE
 * is granted, and otherwise asks the activity for that permission. login opens the SDK's auth page
 * and sends the outcome to the page through Call3rdSuccess or Call3rdError. Without the
 * permission, login requests it instead and keeps the caller's id in loginCallbackId for the
 * retry.
 */
package com.evtalix.h5qp.plugin;

import android.Manifest;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.evtalix.h5qp.DynamicBaseWebViewActivity;

import pub.devrel.easypermissions.EasyPermissions;

public class Flash253 {
    private DynamicBaseWebViewActivity mActivity;
    /**
     * Page callback id waiting for a login, where 0 means none is stored; it stays set while the
     * permission is being requested.
     */
    private int loginCallbackId = 0;

    public Flash253(DynamicBaseWebViewActivity mActivity, Context mContext, String appId, String appKey) {
        this.mActivity = mActivity;
        OneKeyLoginManager
            .getInstance()
            .init(mContext, appId, appKey, new InitListener() {
            @Override
            public void getInitStatus(int code, String result) {
                // Only status 1022 leads to any action, and every other init result is ignored.
                if (code == 1022) {
                    if (EasyPermissions.hasPermissions(Flash253.this.mActivity, Manifest.permission.READ_PHONE_STATE)) {
                        getPhoneInfo();
                    } else {
                        // This request is tagged READ_PHONE_STATE_GPIS, which keeps it apart from
                        // the READ_PHONE_STATE_OLA tag that login uses.
                        Flash253.this.mActivity.checkPermission("需要读取设备标识的权限，以防止账号丢失", Flash253.this.mActivity.READ_PHONE_STATE_GPIS, new String[]{Manifest.permission.READ_PHONE_STATE});
                    }
                }
            }
        });
    }

    public void getPhoneInfo() {
        OneKeyLoginManager
            .getInstance()
            .getPhoneInfo(new GetPhoneInfoListener() {
                @Override
                public void getPhoneInfoStatus(int code, String result) {
                }
            });
    }

    public void setAuthThemeConfig() {
        OneKeyLoginManager.getInstance().setAuthThemeConfig();
    }

    public void login(final int callbackId) {
        // A zero id keeps the id already stored. Example: login(7) without the permission stores
        // 7, and a later login(0) still answers 7.
        if (callbackId != 0) {
            loginCallbackId = callbackId;
        }
        if (EasyPermissions.hasPermissions(mActivity, Manifest.permission.READ_PHONE_STATE)) {
            setAuthThemeConfig();
            // Both listeners report to the stored loginCallbackId, so the login that runs after a
            // permission grant (login(0)) answers the page's id; code 1000 means success in each.
            // A failure to open the auth page is reported with error 1, and a failed login with
            // error 2.
            final int storedId = loginCallbackId;
            OneKeyLoginManager.getInstance().openLoginAuth(true, new OpenLoginAuthListener() {
                @Override   //检查结果回调
                public void getOpenLoginAuthStatus(final int code, String msg) {
                    if (code != 1000) {
                        mActivity.Call3rdError(storedId, "flash253", 1, msg);
                    }
                }
            }, new OneKeyLoginListener() {
                @Override   //登录授权结果回调
                public void getOneKeyLoginStatus(int code, String result) {
                    if (code == 1000) {
                        // The SDK's result string is parsed as JSON and handed to the page as the
                        // success payload.
                        JSONObject out = JSONObject.parseObject(result);
                        mActivity.Call3rdSuccess(storedId, "flash253", out);
                    } else {
                        mActivity.Call3rdError(storedId, "flash253", 2, result);
                    }
                }
            });
            // The id is cleared only after storedId has captured it, so the next login has to
            // supply its own id.
            loginCallbackId = 0;
        } else {
            // loginCallbackId is left set here so the caller's id survives until the permission
            // result arrives.
            mActivity.checkPermission("需要读取设备标识的权限，以防止账号丢失", mActivity.READ_PHONE_STATE_OLA, new String[]{Manifest.permission.READ_PHONE_STATE});
        }
    }
}
