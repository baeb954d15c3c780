/*
 * ServiceConnection for the ID service bind. When the service connects, it passes the binder and
 * the caller's callback to HuaweiIdentifierProvider, which reads the OAID from them.
 */
package com.valdanor.pap.oaid.huawei;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.valdanor.pap.device.oaid.IdentifierCallback;

/**
 * Hands the bound ID service to the provider, which reads the OAID from it.
 */
public class IdServiceConnection implements ServiceConnection {
    private HuaweiIdentifierProvider provider;
    private IdentifierCallback callback;

    public IdServiceConnection(HuaweiIdentifierProvider provider, IdentifierCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Both the binder and the callback go to handleService, so the provider can read the OAID
        // and report it.
        provider.handleService(service, callback);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
