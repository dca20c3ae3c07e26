package com.evlavo.bleUtils;

/**
 * The car's BLE device as the app knows it: its MAC address ("AA:BB:CC:DD:EE:FF") and an
 * optional display name.
 */
public class DeviceInfo {

    private final String mMac;
    private final String mName;

    public DeviceInfo(String mac, String name) {
        mMac = mac;
        mName = name;
    }

    public String getMac() {
        return mMac;
    }
}
