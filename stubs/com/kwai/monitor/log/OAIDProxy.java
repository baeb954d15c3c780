// Stand-in for the Kwai analytics SDK's OAIDProxy: the app supplies the device OAID through it.
package com.kwai.monitor.log;

public interface OAIDProxy {
    String getOAID();
}
