package oaid.aidl.huawei.identifier;

import java.util.UUID;

/**
 * Stand-in for Huawei's ID service (a device service, com.huawei.hwid): answers one OAID for this
 * device. A run or test registers it with Robolectric for the bind intent
 * com.uodis.opendevice.OPENIDS_SERVICE.
 */
public class HuaweiIdService extends IdService.IdServiceStub {
    /**
     * Random per instance; Huawei's OAID persists until reset.
     */
    private final String oaid = UUID.randomUUID().toString();

    @Override
    public String getOaid() {
        return oaid;
    }
}
