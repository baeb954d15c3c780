// Stand-in for the PAP ad SDK's BaseIdentifierProvider: base for vendor OAID providers.
package com.valdanor.pap.device.oaid;

import android.content.Context;

public abstract class BaseIdentifierProvider {
    protected Context context;
    protected String oaid;
    protected boolean handled;

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract String getOaid();

    public abstract void fetch(IdentifierCallback callback);
}
