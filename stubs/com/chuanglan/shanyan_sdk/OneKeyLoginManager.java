// Stand-in for the Shanyan one-key login SDK's OneKeyLoginManager: answers on the main looper
// with fixed codes and a random token instead of contacting the login service.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;

import java.util.UUID;

public class OneKeyLoginManager {
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String appId;

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Context and appKey are ignored and the listener always gets success, so init never fails in
     * this stub, unlike the real SDK.
     */
    public void init(Context context, String appId, String appKey, final InitListener listener) {
        this.appId = appId;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.getInitStatus(1022, "init success");
            }
        });
    }

    public void getPhoneInfo(final GetPhoneInfoListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.getPhoneInfoStatus(1022, "prefetch success");
            }
        });
    }

    public void setAuthThemeConfig() {
        // No login page is shown, so there is no theme to set.
    }

    public void openLoginAuth(boolean finishOnSuccess, final OpenLoginAuthListener authListener,
                              final OneKeyLoginListener loginListener) {
        // The token is a fresh random UUID with the appId from init, which is null if init never
        // ran; the real SDK's token comes from the login service.
        final JSONObject result = new JSONObject();
        result.put("token", UUID.randomUUID().toString());
        result.put("appId", appId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                authListener.getOpenLoginAuthStatus(1000, "open auth page success");
                loginListener.getOneKeyLoginStatus(1000, result.toJSONString());
            }
        });
    }
}
