/*
 * Keeps one pending JavaScript callback id for a plugin call, where -1 marks the slot as free, and
 * sends results back through the activity. checkCallbackId claims the slot. callSuccess, callErr
 * and sendCallback answer it and free it. Login answers at once with the map it was given.
 */
package com.evtalix.h5qp.plugin;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.evtalix.h5qp.DynamicBaseWebViewActivity;

import java.util.Map;

public class ThirdParty {
    public Application mApp;                        // 应用级 Context
    public DynamicBaseWebViewActivity mActivity;    // Activity 对象
    public Context mContext;                        // 上下文对象
    public int nCallbackId = -1;                    // JS 回调值

    // 成功自动回调
    public void callSuccess(Object out) {
        if (nCallbackId != -1) {
            mActivity.toSendJsCallback(nCallbackId, out, 0, "");
            resetCallbackId();
        }
    }

    // 加错误码的回调
    public void callErr(int nCallbackId, int errCode, String msg) {
        // An explicit id is answered without touching the stored slot. Only when -1 is passed is
        // the stored id answered and then freed.
        if (nCallbackId != -1) {
            mActivity.toSendJsCallback(nCallbackId, "", errCode, msg);
        } else if (this.nCallbackId != -1) {
            mActivity.toSendJsCallback(this.nCallbackId, "", errCode, msg);
            resetCallbackId();
        }
    }

    // 验证CallbackId变量是否忙，并设置CallbackId变量
    public boolean checkCallbackId(int nCallbackId) {
        if (this.nCallbackId != -1) {
            // Example: with 5 pending, checkCallbackId(7) sends error 1 to 7 and leaves 5 pending.
            callErr(nCallbackId, 1, "当前尚有操作未完成，请稍后再试");
            return false;
        }

        setCallbackId(nCallbackId);
        return true;
    }

    // 重置CallbackId变量
    public void resetCallbackId() {
        nCallbackId = -1;
    }

    // 设置CallbackId变量
    public void setCallbackId(int nCallbackId) {
        this.nCallbackId = nCallbackId;
    }


    // 登录: no channel SDK is part of this build, so the account data the page handed in is the answer
    public void Login(int nCallbackId, Map map) {
        if (checkCallbackId(nCallbackId)) {
            sendCallback(map, 0, "");
        }
    }

    // 发送 handlerMessage 消息, 并重置 CallbackId
    public void sendCallback(Object object, int code, String msg) {
        // what,object 对应自定义的handleMessage的 msg.what,msg.obj
        // code是错误码, 自定义msg, callbackId取自当前的nCallbackId
        Message message = new Message();
        // The object goes in obj, and the bundle keys msg, callbackId and code go along with it to
        // the activity's baseHandler.
        message.what = 17;
        message.obj = object;
        Bundle b = new Bundle();
        b.putString("msg", msg);
        b.putInt("callbackId", nCallbackId);
        b.putInt("code", code);
        message.setData(b);
        mActivity.baseHandler.sendMessage(message);
        // The reset has to come after putInt; in the other order the bundle would carry -1 instead
        // of the pending id.
        resetCallbackId();
    }
}
