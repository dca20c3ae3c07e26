package com.evlavo.bleUtils;

import java.util.UUID;

/**
 * The GATT service of the car's device and its characteristics. Each characteristic that the app
 * subscribes to carries the standard client characteristic configuration descriptor (0x2902).
 */
public class SystemUUIDs {

    public static final UUID DEVICE = UUID.fromString("5e1a0000-7c3b-4f6e-9a4d-3b2c1d0e8f71");

    public static final UUID SEND_COMMAND_CHARACTERISTIC = UUID.fromString("5e1a0001-7c3b-4f6e-9a4d-3b2c1d0e8f71");
    public static final UUID READ_RESPONSE_CHARACTERISTIC = UUID.fromString("5e1a0002-7c3b-4f6e-9a4d-3b2c1d0e8f71");
    public static final UUID READ_RANDOM_CHARACTERISTIC = UUID.fromString("5e1a0003-7c3b-4f6e-9a4d-3b2c1d0e8f71");
    public static final UUID READ_MAC_CHARACTERISTIC = UUID.fromString("5e1a0004-7c3b-4f6e-9a4d-3b2c1d0e8f71");
    // Carries the long-data protocol in both directions (see BleLongMsgParser).
    public static final UUID LONG_EVENT_NOTIFICATION_CHARACTERISTIC = UUID.fromString("5e1a0005-7c3b-4f6e-9a4d-3b2c1d0e8f71");

    public static final UUID CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
