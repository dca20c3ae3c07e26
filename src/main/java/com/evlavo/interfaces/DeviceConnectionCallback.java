package com.evlavo.interfaces;

/**
 * Device connection interface, implemented to handle the state changes between the BLE lifecycle service and the app logic
 */
public interface DeviceConnectionCallback {

    /* error codes */
    int ERROR_TOO_MANY_GATT_CONNECTIONS = 257; // can't create more gatt connections
    int ERROR_ANDROID_SYSTEM = 133; // android framework error
    int ERROR_TIMEOUT = 8; // Disconnected due to timeout
    int ERROR_TIMEOUT_LMP = 22; // LMP connection timeout

    /* private error codes */
    int ERROR_DISCOVER_SERVICES = -1; // error when discovering BLE services
    int ERROR_NO_MBK_SERVICE = -2; // device does not have MBK service
    int ERROR_NO_CHARACTERISTICS = -3; // BLE random characteristic missing
    int ERROR_MONITOR_CHARACTERISTIC = -4; // cannot monitor random characteristic
    int ERROR_BAD_RANDOM = -5; // bad random number

    /**
     * Connection event callback
     *
     * @param event False for disconnected, True for connected
     */
    void onConnectionEvent(final boolean event);

    /**
     * Connection error callback
     *
     * @param num Error code
     */
    void onConnectionError(final int num);

    /**
     * Random characteristic
     *
     * @param charEvent Data read from characteristic
     */
    void onRandomReceived(final byte[] charEvent);

    /**
     * Retrieved MAC address event
     *
     * @param Mac Retrieved MAC address
     */
    void onMacAddressReceived(final String Mac);
}
