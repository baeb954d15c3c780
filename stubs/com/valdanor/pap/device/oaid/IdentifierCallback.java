// Stand-in for the PAP ad SDK's IdentifierCallback: receives the OAID once a provider has it.
package com.valdanor.pap.device.oaid;

public interface IdentifierCallback {
    void onResult(String oaid);
}
