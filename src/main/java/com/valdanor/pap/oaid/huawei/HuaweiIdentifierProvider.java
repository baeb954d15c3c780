/*
 * Gets the OAID by binding to a service in another package and reading it through that service's
 * binder interface. fetch starts the bind. handleService turns a received binder into the
 * interface, stores the OAID in the shared oaid field, notifies the callback and marks the attempt
 * handled. getOaid returns whatever was last stored.
 */
package com.valdanor.pap.oaid.huawei;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valdanor.pap.device.oaid.BaseIdentifierProvider;
import com.valdanor.pap.device.oaid.IdentifierCallback;
import com.valdanor.pap.util.Logger;

import oaid.aidl.huawei.identifier.IdService;

public class HuaweiIdentifierProvider extends BaseIdentifierProvider {
    void handleService(IBinder service, IdentifierCallback callback) {
        try {
            oaid = IdService.IdServiceStub.asInterface(service).getOaid();
            // A null callback is allowed; the value is still stored and logged.
            if (callback != null) {
                callback.onResult(oaid);
            }
            Logger.info("Identifier", oaid);
        } catch (Throwable e) {
            Logger.error("Identifier", e.getMessage());
        }
        // This is set even after a failure, where the callback was skipped, so handled marks a
        // finished attempt and does not mean an OAID was stored.
        handled = true;
    }

    // The OAID is delivered asynchronously through the service connection.
    private void bindIdentifierService(Context context, IdentifierCallback callback) {
        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
        intent.setPackage("com.huawei.hwid");
        try {
            // If binding throws or is refused, the callback is never called.
            context.bindService(intent, new IdServiceConnection(this, callback), Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.error("Identifier", e.getMessage());
        }
    }

    @Override
    public String getOaid() {
        return oaid;
    }

    @Override
    public void fetch(IdentifierCallback callback) {
        bindIdentifierService(context, callback);
    }
}
