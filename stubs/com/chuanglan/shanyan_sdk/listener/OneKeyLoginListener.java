// Stand-in for the Shanyan one-key login SDK's OneKeyLoginListener: receives the one-key login result.
package com.chuanglan.shanyan_sdk.listener;

public interface OneKeyLoginListener {
    void getOneKeyLoginStatus(int code, String result);
}
