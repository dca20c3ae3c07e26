package com.evlavo.bleUtils;

/**
 * The car's BLE device as the app knows it: its MAC address ("AA:BB:CC:DD:EE:FF"). The name
 * argument is optional display text that no connection step reads (Global passes null).
 */
public class DeviceInfo {

    private final String mMac;

    public DeviceInfo(String mac, String name) {
        mMac = mac;
    }

    public String getMac() {
        return mMac;
    }
}
