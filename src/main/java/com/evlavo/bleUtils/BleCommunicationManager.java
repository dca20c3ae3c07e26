package com.evlavo.bleUtils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evlavo.interfaces.DeviceCommandCallback;
import com.evlavo.interfaces.DeviceConnectionCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * This class is its own GATT callback: connectGatt() receives `this`. Android runs one GATT
 * operation at a time, so each notification subscribe or unsubscribe is started from
 * onDescriptorWrite() of the previous one, and mCharacteristicsToRegister sets the order.
 */
public class BleCommunicationManager extends BluetoothGattCallback {

    private static final String TAG = "LVM:BleCommMgr";

    /**
     * API 18 is the first Android level with the BLE APIs.
     */
    private static final int BLE_MIN_SDK_VERSION = 18;

    // A reference to the context in use by the application.
    private WeakReference<Context> mContext;

    // A reference to the local Bluetooth adapter.
    private final BluetoothAdapter mAdapter;

    // the device we got in the constructor
    private DeviceInfo mDevice;

    // The currently connected GATT client.
    private BluetoothGatt mGatt;

    // The list of all the GATT clients created so far.
    private List<BluetoothGatt> mGattList;

    private BluetoothDevice btDevice;

    // The command characteristic that we can write to
    private BluetoothGattCharacteristic mCommandCharacteristic;

    // The response characteristic that device writes to
    private BluetoothGattCharacteristic mResponseCharacteristic;

    // The random characteristic that we need to read
    private BluetoothGattCharacteristic mRandomCharacteristic;

    // The MAC address characteristic that we need to read
    private BluetoothGattCharacteristic mMacCharacteristic;

    // The long  characteristic that we need to notification
    private BluetoothGattCharacteristic mLongEventCharacteristic;

    // flag for use in discovering services
    private boolean mConnected = false;

    // We needed this flag to know if we are trying to register for update
    // or unregister from update. Doing a write on unregister should be
    // call only onDescriptorWrite function and not overall. Otherwise
    // when register, we'll get an infinite loop of registrations
    private boolean mRegistering;

    // a stack of characteristics to register. Therefore we go over them in order.
    private Stack<BluetoothGattCharacteristic> mCharacteristicsToRegister = new Stack<BluetoothGattCharacteristic>();

    // a callback for connection events of the current device. Initialized in 'connect()'
    private WeakReference<DeviceConnectionCallback> mConnectionCallback;

    // A call back for executing BLE commands
    private WeakReference<DeviceCommandCallback> mCommandCallback;

    // For keeping the last command in order to send the response. This is set in 'sendCommand()' function.
    private byte mLastCommand;

    /**
     * 5000 ms, used for both the receive and the send timeout.
     */
    private static final int BLE_TIMEOUT_INTERVAL = 5 * 1000;

    /**
     * A one-byte value of 0x00 on the random characteristic is neither a random nor an error.
     */
    private static final int NOT_READY_RANDOM_LENGTH = 1;
    private static final int NOT_READY_RANDOM_VALUE = 0x00;

    /**
     * Holds the partly received long message. Null means the next frame is parsed as a new
     * message. It is cleared on FINISH, on ERROR, and after 5 s without frames.
     */
    private BleLongDataCommand cashedLongDataCommand;

    /**
     * The mode handed to parseNew(). It is set to SENDING by initiateSendData() and by WAIT while
     * sending, and set back to RECEIVING on FINISH, on ERROR, or on the send timeout.
     */
    private BleLongDataCommand.CmdMode isSendingDataMode;

    // A handler for the send Window
    private Handler sendDataWindowHandler;

    /**
     * Delay in ms before an ack or error frame is written back to the device.
     */
    private final static int SEND_ACKS_DELAY = 200;

    /**
     * Throws InvalidParameterException for a null argument, and IllegalStateException when there
     * is no adapter or Bluetooth is disabled.
     */
    public BleCommunicationManager(Context context, DeviceInfo device) {

        if (context == null || device == null) {
            throw new InvalidParameterException("Must have valid context and device!");
        }

        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = btManager.getAdapter();
        mDevice = device;
        mContext = new WeakReference<Context>(context);
        mGattList = new ArrayList<BluetoothGatt>();
        isSendingDataMode = BleLongDataCommand.CmdMode.RECEIVING;

        // Validate that BLE is enabled on the device.
        if (mAdapter == null || !mAdapter.isEnabled()) {
            throw new IllegalStateException("Bluetooth is off!");
        }
    }

    /**
     * Connects to the device
     *
     * This should be called only when we init. Meaning before we start read, write etc.
     *
     * @param callback - The callback will will provide connection events notification.
     */
    public boolean connect(DeviceConnectionCallback callback) {

        // Makes onDescriptorWrite() treat successful writes as steps of the register chain.
        mRegistering = true;

        mLastCommand = 0;

        if (callback == null) {
            throw new InvalidParameterException("Must have valid callback");
        }

        // Returns false without doing anything while already connected or connecting.
        if (!mConnected) {

            if (mAdapter == null || !mAdapter.isEnabled()) {
                return false;
            }

            mConnectionCallback = new WeakReference<DeviceConnectionCallback>(callback);

            // Connect to the device
            try {
                // getRemoteDevice() throws IllegalArgumentException for a malformed MAC string.
                btDevice = mAdapter.getRemoteDevice(mDevice.getMac());
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "Error: "+ iae.toString());
                return false;
            }

            if (ActivityCompat.checkSelfPermission(mContext.get(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            // autoConnect is false, so this is a direct connection attempt. Every client created
            // is kept in mGattList so that killAllBleClients() can close them all.
            mGatt = btDevice.connectGatt(mContext.get(), false, this);
            if (mGatt != null) {
                mGattList.add(mGatt);
            }
            Log.d(TAG, "Have GATT = " + Boolean.toString(mGatt != null));

            // Failed to get GATT
            if (mGatt == null) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Disconnects from the device
     */
    public void disconnect() {
        if (mConnected) {

            // Disconnection is done only once!
            mConnected = false;

            // With mRegistering false, each successful onDescriptorWrite() pops the next entry
            // instead of subscribing it. The pushes below pop as long event (if present), MAC,
            // random, response. The chain ends when unregisterForUpdates() queues the last
            // descriptor write and calls forceDisconnect().
            mRegistering = false;

            // characteristics to unregister on the way to disconnection
            mCharacteristicsToRegister.push(mResponseCharacteristic);
            mCharacteristicsToRegister.push(mRandomCharacteristic);
            mCharacteristicsToRegister.push(mMacCharacteristic);
            if (mLongEventCharacteristic != null) {
                mCharacteristicsToRegister.push(mLongEventCharacteristic);
            }

            // should start chain reaction back to disconnected
            unregisterForUpdates(mGatt);
        }
    }

    /**
     * The handler receives these message codes: 8894 for WAIT while sending, 8890 for FINISH while
     * sending, 8893 for ERROR while sending or a failed long write, and 8895 for the send timeout.
     * They are posted from GATT or timer threads and run on the handler's own Looper.
     */
    public void setSendDataWindowHandler(Handler sendDataWindowHandler) {
        this.sendDataWindowHandler = sendDataWindowHandler;
    }


    public void removeSendDataWindowHandler() {
        this.sendDataWindowHandler = null;
    }

    /**
     * Sets the device's callback
     *
     * @param cb - The caller must provide callback. This callback will be used for
     *           confirming that the command has been executed on the device.
     */
    public void setCommandCallback(DeviceCommandCallback cb) {
        mCommandCallback = (cb == null) ? null : new WeakReference<DeviceCommandCallback>(cb);
    }

    /**
     * Android BLE API Callbacks
     */

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        // Only the client in mGatt drives state and callbacks. Events from any other client, such
        // as one replaced by a later connect(), just close that client.
        Log.d(TAG, "Connection state was changed -> Status: " + status + " newState = " + newState);

        // check if we really have to do run the flow
        if (mGatt == gatt) {
            // get current connection callback
            DeviceConnectionCallback callback = mConnectionCallback.get();

            // Any non-success status closes the client and passes the raw status to
            // onConnectionError().
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    // Lost connection - Notify caller
                    case BluetoothProfile.STATE_DISCONNECTED:
                        mConnected = false;
                        killBleClient(gatt);
                        if (callback != null) {
                            callback.onConnectionEvent(false);
                        }
                        break;

                    // Connected - start looking for services
                    case BluetoothProfile.STATE_CONNECTED:
                        // Set before discovery so a second connect() returns false while this one
                        // is in progress.
                        mConnected = true;
                        try {
                            // short pause before discovering services
                            Thread.sleep(600);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Start looking for the device services
                        if (ActivityCompat.checkSelfPermission(mContext.get(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        if (!gatt.discoverServices()) {
                            mConnected = false;
                            killBleClient(gatt);
                            if (callback != null) {
                                callback.onConnectionError(-1);
                            }
                        }
                        break;

                    // Any other state - release the client
                    default:
                        // Connecting and disconnecting states close the client without notifying
                        // the callback.
                        mConnected = false;
                        killBleClient(gatt);
                        break;
                }
            } else {
                // there was an error
                mConnected = false;
                killBleClient(gatt);
                if (callback != null) {
                    callback.onConnectionError(status);
                }
            }
        } else {
            Log.d(TAG,"Connection state was changed but GATT didn't matched the last one the application created");
            killBleClient(gatt);
        }
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        // Get current connection callback
        DeviceConnectionCallback callback = mConnectionCallback.get();

        // If a service has been discovered
        if ( status == BluetoothGatt.GATT_SUCCESS ) {

            Log.d(TAG, "A service was discovered.");

            // Get device service
            BluetoothGattService srv = gatt.getService(SystemUUIDs.DEVICE);
            // Error codes reported from discovery: -2 means the service is missing, -3 means a
            // required characteristic is missing. The long event characteristic is optional and
            // may stay null.
            if (srv == null) {
                mConnected = false;
                killBleClient(gatt);
                if (callback != null) {
                    callback.onConnectionError(-2);
                }
                return;
            }

            // get the characteristics
            mCommandCharacteristic = srv.getCharacteristic(SystemUUIDs.SEND_COMMAND_CHARACTERISTIC);
            mResponseCharacteristic = srv.getCharacteristic(SystemUUIDs.READ_RESPONSE_CHARACTERISTIC);
            mRandomCharacteristic = srv.getCharacteristic(SystemUUIDs.READ_RANDOM_CHARACTERISTIC);
            mMacCharacteristic = srv.getCharacteristic(SystemUUIDs.READ_MAC_CHARACTERISTIC);
            mLongEventCharacteristic = srv.getCharacteristic(SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC);

            // Verify that we have everything we need
            if (mCommandCharacteristic == null || mResponseCharacteristic == null ||
                    mRandomCharacteristic == null || mMacCharacteristic == null) {
                mConnected = false;
                killBleClient(gatt);
                if (callback != null) {
                    callback.onConnectionError(-3);
                }
                return;
            }

            // lets register for notification
            mCharacteristicsToRegister.clear();
            // A stack pops in reverse order. With all four pushed, the descriptor writes go long
            // event, MAC, response, random. Random is popped last, and registerForUpdates()
            // reports onConnectionEvent(true) on that pop, so the connection is reported only when
            // the final subscription starts, before its descriptor write is confirmed.
            mCharacteristicsToRegister.push(mRandomCharacteristic);
            mCharacteristicsToRegister.push(mResponseCharacteristic);
            mCharacteristicsToRegister.push(mMacCharacteristic);
            if (mLongEventCharacteristic != null) {
                mCharacteristicsToRegister.push(mLongEventCharacteristic);
            }

            // register for updates
            registerForUpdates(gatt);

        } else {
            // A failed discovery releases the client and reports -1, as when discoverServices()
            // itself fails.
            mConnected = false;
            killBleClient(gatt);
            if (callback != null) {
                callback.onConnectionError(-1);
            }
        }
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        try {
            UUID cUUID = characteristic.getUuid();
            byte[] cVal = characteristic.getValue();

            DeviceCommandCallback commCallback = null;

            Log.d(TAG, "Characteristic change " + cUUID.toString());
            if (SystemUUIDs.READ_RESPONSE_CHARACTERISTIC.equals(cUUID)) {
                if (mLastCommand == 0) {
                    mLastCommand = 3;
                }

                // get the device command call back; a one-byte value is the result, any other an error
                commCallback = mCommandCallback.get();
                if (commCallback != null) {
                    if (cVal != null && cVal.length == DeviceCommandCallback.COMMAND_RESULT_LENGTH) {
                        commCallback.onCommandResult(cVal[0] != 0);
                    } else {
                        commCallback.onCommandError();
                    }
                }

                mLastCommand = 0;

            } else if (SystemUUIDs.READ_RANDOM_CHARACTERISTIC.equals(cUUID)) {

                // get the connection callback
                DeviceConnectionCallback connCallback = mConnectionCallback.get();
                // Only a 16-byte value counts as the random. A single 0x00 byte means "not ready
                // yet" and is ignored until the next value arrives. Any other value reports -5:
                // for example [0x01], or 8 bytes.
                if (cVal.length == 16) {
                    mConnected = true;
                    // callback should be executed the moment the random is read
                    connCallback.onRandomReceived(cVal);
                } else if (cVal.length != NOT_READY_RANDOM_LENGTH || cVal[0] != NOT_READY_RANDOM_VALUE) {
                    // something at the device is wrong, we can't communicate reliably
                    connCallback.onConnectionError(-5);
                }

            } else if (SystemUUIDs.READ_MAC_CHARACTERISTIC.equals(cUUID)) {
                // get the MAC

                // get the connection callback
                DeviceConnectionCallback connCallback = mConnectionCallback.get();
                // getStringValue(0) decodes the whole value from offset 0 as a string.
                String macAddress = characteristic.getStringValue(0);
                if (connCallback != null) {
                    connCallback.onMacAddressReceived(macAddress);
                }
            } else if (SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC.equals(cUUID)) {
                // long data frame

                Log.d("BLE LONG EVENT", "Long Data Received = " + LogUtils.stringByteArray(cVal));
                // Empty frames are ignored and do not restart the timeout. With no cached message,
                // the frame starts a new one in the current isSendingDataMode. Otherwise it is
                // appended to the cached one.
                if (cVal.length > 0) {
                    if (cashedLongDataCommand == null) {
                        BleLongDataCommand rxCommand = BleLongMsgParser.parseNew(cVal, isSendingDataMode);
                        handleReceivedLongCommand(rxCommand);
                    } else {
                        BleLongDataCommand rxCommand = BleLongMsgParser.parseAdd(cashedLongDataCommand, cVal);
                        handleReceivedLongCommand(rxCommand);

                    }
                    // make timeout timer.
                    makeReceiveTimeoutTimer();
                }
            }
        } catch (NullPointerException e) {
            // a callback may be null here
            Log.d(TAG, "onCharacteristicChanged: NullPointerException");
        }

    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "Characteristic " + characteristic.getUuid() + " write.");
        // Only failed writes are acted on. A failure on the long event characteristic sends
        // what=8893 to the send-window handler, the same code as a device ERROR while sending.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            try {
                UUID cUUID = characteristic.getUuid();
                DeviceCommandCallback cCb = (mCommandCallback == null) ? null : mCommandCallback.get();
                if (SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC.equals(cUUID)) {
                    if (sendDataWindowHandler != null) {
                        Message msg = sendDataWindowHandler.obtainMessage();
                        msg.what = 8893;
                        sendDataWindowHandler.sendMessage(msg);
                    }
                }
            } catch (NullPointerException e) {
                return;

            }
        }
    }

    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.d(TAG,"Characteristic " + characteristic.getUuid() + " read.");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            UUID cUUID = characteristic.getUuid();
            byte[] cVal = characteristic.getValue();

            if (SystemUUIDs.READ_RANDOM_CHARACTERISTIC.equals(cUUID)) {

                // get the connection callback
                DeviceConnectionCallback connCallback = mConnectionCallback.get();
                // Same rules as for notifications: 16 bytes is accepted, [0x00] is ignored,
                // anything else reports -5.
                if (cVal.length == 16) {
                    mConnected = true;
                    if (connCallback != null) {
                        // callback should be executed the moment the random is read
                        connCallback.onRandomReceived(cVal);
                    }
                } else if (cVal.length != NOT_READY_RANDOM_LENGTH || cVal[0] != NOT_READY_RANDOM_VALUE) {
                    // something at the device is wrong, we can't communicate reliably
                    if (connCallback != null) {
                        connCallback.onConnectionError(-5);
                    }
                }

            } else if (SystemUUIDs.READ_MAC_CHARACTERISTIC.equals(cUUID)) {
                // get the MAC

                // get the connection callback
                DeviceConnectionCallback connCallback = mConnectionCallback.get();
                String macAddress = characteristic.getStringValue(0);
                if (connCallback != null) {
                    connCallback.onMacAddressReceived(macAddress);
                }
            }
        }
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(TAG, "Descriptor " + descriptor.getUuid() + " write.");

        // get the connection callback - it is use only in the "registering" case below
        DeviceConnectionCallback connCallback = mConnectionCallback.get();
        try {
            // Descriptor write can either be for:
            // 1) Register
            // 2) Unregister

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Register chain: when the stack is empty after a success, all subscriptions are
                // done and nothing more is issued.
                if (mRegistering) {
                    // register for the next characteristic in the stack
                    if (!mCharacteristicsToRegister.isEmpty()) {
                        registerForUpdates(gatt);
                    }
                } else {
                    // unregister from the next characteristic in the stack
                    if (!mCharacteristicsToRegister.isEmpty()) {
                        // Unregister chain: an empty stack here means every unsubscribe has
                        // completed, so the client is disconnected and closed.
                        unregisterForUpdates(gatt);
                    } else {
                        // disconnect are done
                        // release the client
                        if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        mGatt.disconnect();
                        mGatt.close();
                    }
                }
            } else {
                // A failed write while registering reports -4. A failed write while unregistering
                // closes the client anyway.
                if (mRegistering) {
                    // we failed to register for updates
                    Log.d(TAG, "Failed write (Registering) in descriptor: " + descriptor.getUuid());
                    if (connCallback != null) {
                        connCallback.onConnectionError(-4);
                    }
                } else {
                    // we failed to unregister from updates, best bet is just release as much as we can
                    Log.d(TAG, "Failed write (Unregister) in descriptor: " + descriptor.getUuid());
                    mGatt.disconnect();
                    mGatt.close();
                }
            }

        } catch (NullPointerException e) {

        }
    }


/*********
 *   END OF CALLBACK OVERIDES
 *
 ********/


    /**
     * Internal Helpers
     */

    /**
     * This function will handle the actual "register"
     * It assumes that we are in the register callback chain.
     *
     * @param gatt - just a parameter (it seemed quicker this way)
     */
    private void registerForUpdates(BluetoothGatt gatt) {

        // The stack must not be empty: pop() throws EmptyStackException. onServicesDiscovered()
        // pushes at least three entries, and onDescriptorWrite() checks for empty before calling.
        DeviceConnectionCallback connCallback = mConnectionCallback.get();
        // Get next characteristic
        BluetoothGattCharacteristic c = mCharacteristicsToRegister.pop();
        Log.d(TAG, "Register " + c.getUuid() + " for updates.");
        if (c.getUuid().compareTo(SystemUUIDs.READ_RANDOM_CHARACTERISTIC) == 0) {
            connCallback.onConnectionEvent(true);
        }

        try {
            // permissions are demanded in the upper layer
            if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // register for update
            if (!gatt.setCharacteristicNotification(c, true)) {
                // failed for some reason disconnect
                mConnected = false;
                killBleClient(gatt);

                Log.d(TAG,"Could not set characteristic notification to true");
                if (connCallback != null) {
                    connCallback.onConnectionError(-4);
                }

                return;
            }
            // setCharacteristicNotification() only enables delivery on the phone. The peripheral
            // starts sending only after ENABLE_NOTIFICATION_VALUE is written to the configuration
            // descriptor.
            BluetoothGattDescriptor d = c.getDescriptor(SystemUUIDs.CONFIGURATION_DESCRIPTOR);
            if (d == null || !d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                // failed to enable notification - disconnect
                mConnected = false;
                killBleClient(gatt);

                Log.d(TAG, "Did not get descriptor " + ((d == null) ? "is null" : "NOT NULL"));
                if (connCallback != null) {
                    connCallback.onConnectionError(-4);
                }
            } else {
                // writeDescriptor() returns false when the write can't be queued. Any failure in
                // this method closes the client and reports -4.
                if (!gatt.writeDescriptor(d)) {
                    // failed to write descriptor - disconnect
                    mConnected = false;
                    killBleClient(gatt);

                    if (connCallback != null) {
                        connCallback.onConnectionError(-4);
                    }
                    Log.d(TAG, "Error write descriptor");
                }
            }

        } catch (NullPointerException e) {

        }
    }

    /**
     * This function will handle the actual "unregister"
     * It assumes that we are in the unregister callback chain.
     *
     * @param gatt - just a parameter (it seemed quicker this way)
     */
    private void unregisterForUpdates(BluetoothGatt gatt) {

        // Get next characteristic
        BluetoothGattCharacteristic c = mCharacteristicsToRegister.pop();

        // The pop above throws EmptyStackException on an empty stack. A failure in this method,
        // such as a characteristic that discovery never set, ends the unregister chain and
        // releases the client.
        try {
            if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Log.d(TAG, "Unregister " + c.getUuid() + " for updates.");
            if (!gatt.setCharacteristicNotification(c, false)) {
                Log.d(TAG,"Could not set characteristic notification to false");
                forceDisconnect();
                return;
            }
            BluetoothGattDescriptor d = c.getDescriptor(SystemUUIDs.CONFIGURATION_DESCRIPTOR);
            if (d == null || !d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                Log.d(TAG, "Did not get descriptor " + ((d == null) ? "is null" : "NOT NULL"));
                forceDisconnect();
            } else {
                if (!gatt.writeDescriptor(d)) {
                    Log.d(TAG, "Error write descriptor");
                    forceDisconnect();
                    return;
                }

                // The stack empties right after the last write is queued, so the client is closed
                // without waiting for that write's onDescriptorWrite().
                if (mCharacteristicsToRegister.isEmpty()) {
                    forceDisconnect();
                }

            }

        } catch (NullPointerException e) {
            forceDisconnect();
        }
    }

    /**
     * Send command to device
     *
     * @param cmd - Command code
     * @param cmdData - data buffer
     * @return - true if write of the command succeeded
     */
    public boolean sendCommand(byte cmd, byte[] cmdData) {

        if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Write command if we have it
        if (mGatt != null && mCommandCharacteristic != null) {
            Log.d(TAG, "Send command to device.");
            mLastCommand = cmd;
            // Short-circuit: the write is not attempted if setValue() fails. True means the write
            // was queued. Its completion is reported in onCharacteristicWrite().
            return mCommandCharacteristic.setValue(cmdData) &&
                    mGatt.writeCharacteristic(mCommandCharacteristic);
        }

        return false;
    }


    /**
     * Clears the device GATT cache by calling the hidden refresh() method
     * of the GATT client through reflection. It may not work on all devices.
     *
     * @return - false if GATT does not support the hidden method or any other error occurs,
     *           true if invocation was successful.
     */
    public boolean clearBleCache() {

        // refresh() is a hidden BluetoothGatt method reached by reflection, so its presence and
        // accessibility depend on the Android version.
        if (mGatt == null) {
            return false;
        }

        Method refresh;
        try {
            refresh = mGatt.getClass().getMethod("refresh");
        } catch (NoSuchMethodException nsme) {
            Log.e(TAG, "No refresh method in current GATT implementation");
            return false;
        } catch (SecurityException ase) {
            Log.e(TAG, "Can't access GATT refresh method: "+ ase.toString());
            return false;
        }

        try {
            refresh.invoke(mGatt);
        } catch (Exception e) {
            Log.e(TAG, "Error invoking GATT refresh method: " + e.toString());
            return false;
        }

        return true;
    }

    /**
     * Indicates if BLE is supported on the current device
     * and version of Android.
     *
     * @return - true if BLE is supported
     */
    public static boolean isBleAvailable(Context ctx) {

        // Below API 18 the answer is false, whatever the hardware.
        if (Build.VERSION.SDK_INT >= BLE_MIN_SDK_VERSION) {
            return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }

        return false;
    }

    /**
     * Forces disconnection from currently connected device.
     *
     * If initiated from normal connect() disconnect() should be used instead.
     *
     */
    public void forceDisconnect() {
        // Without the permission nothing happens, and mConnected keeps its value.
        if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
        Log.d(TAG, "Force disconnected from device.");
        // force clear connected states
        mConnected = false;
    }

    /**
     * Disconnects and closes a specific BLE client
     *
     * @param gatt - The specific gatt
     */
    private void killBleClient(BluetoothGatt gatt) {
        // close() releases the client, but it stays in mGattList until killAllBleClients().
        if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Disconnects and closes ALL the BLE clients that
     * we have pending
     */
    public void killAllBleClients() {
        // This includes the current mGatt.
        for (BluetoothGatt g : mGattList) {
            killBleClient(g);
        }
        mGattList.clear();
    }

    private void handleReceivedLongCommand(BleLongDataCommand rxCommand) {
        Log.d(TAG, "handleReceivedLongCommand: ");
        // A null command or any other status is ignored, and the cached message is left unchanged.
        if (rxCommand != null) {
            switch (rxCommand.getCommandStatus()) {
                case WAIT:
                    handleLongCommandWAIT(rxCommand);
                    break;

                case FINISH:
                    handleLongCommandFINISH(rxCommand);
                    break;

                case ERROR:
                    handleLongCommandERROR(rxCommand);
                    break;
            }
        }
    }

    private void handleLongCommandWAIT(BleLongDataCommand rxCommand) {
        switch (rxCommand.getCommandMode()) {
            case RECEIVING:
                // A partial message is kept for parseAdd() and the frame is acknowledged.
                cashedLongDataCommand = rxCommand;
                sendFrameAckToDevice();
                break;

            case SENDING:
                // The device is ready to take data: the cache is dropped and 8894 is sent.
                isSendingDataMode = BleLongDataCommand.CmdMode.SENDING;
                cashedLongDataCommand = null;
                if (sendDataWindowHandler != null) {
                    Message msg = sendDataWindowHandler.obtainMessage();
                    msg.what = 8894;
                    sendDataWindowHandler.sendMessage(msg);
                }
                break;
        }
    }

    private void handleLongCommandFINISH(BleLongDataCommand rxCommand) {
        switch (rxCommand.getCommandMode()) {
            case RECEIVING:
                sendMsgAckToDevice();
                // This broadcasts the cached command, not rxCommand, so a FINISH while receiving
                // expects an earlier WAIT frame to have stored it.
                Log.d(TAG, "handleReceivedLongCommand: " + LogUtils.stringByteArray(cashedLongDataCommand.getMsgData()));
                sendCardDataBroadcast(cashedLongDataCommand);
                cashedLongDataCommand = null;
                break;

            case SENDING:
                isSendingDataMode = BleLongDataCommand.CmdMode.RECEIVING;
                cashedLongDataCommand = null;
                if (sendDataWindowHandler != null) {
                    Message msg = sendDataWindowHandler.obtainMessage();
                    msg.what = 8890;
                    sendDataWindowHandler.sendMessage(msg);
                }
                break;
        }
    }

    private void handleLongCommandERROR(BleLongDataCommand rxCommand) {
        switch (rxCommand.getCommandMode()) {
            case RECEIVING:
                sendErrorToDevice();
                // The error frame is sent back, and a partial message, if any, is still broadcast.
                if (cashedLongDataCommand != null)
                    sendCardDataBroadcast(cashedLongDataCommand);
                cashedLongDataCommand = null;
                break;

            case SENDING:
                isSendingDataMode = BleLongDataCommand.CmdMode.RECEIVING;
                cashedLongDataCommand = null;
                if (sendDataWindowHandler != null) {
                    Message msg = sendDataWindowHandler.obtainMessage();
                    msg.what = 8893;
                    sendDataWindowHandler.sendMessage(msg);
                }
                break;
        }
    }

    /**
     * Acks are posted to the main Looper and written 200 ms later from that thread, not from the
     * GATT callback. The log tag uses non-breaking spaces, so it differs from the plain "BLE LONG
     * EVENT" tag.
     */
    private void sendFrameAckToDevice() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("BLE\u00a0LONG\u00a0EVENT", "sendFrameAckToDevice: " + sendLongCommand(BleRequestMaker.makeBleLongDataCommandFrameAck()));
            }
        }, SEND_ACKS_DELAY);
    }

    private void sendMsgAckToDevice() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("BLE\u00a0LONG\u00a0EVENT", "sendMsgAckToDevice: " + sendLongCommand(BleRequestMaker.makeBleLongDataCommandMsgAck()));
            }
        }, SEND_ACKS_DELAY);
    }

    private void sendErrorToDevice() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("BLE\u00a0LONG\u00a0EVENT", "sendErrorToDevice: " + sendLongCommand(BleRequestMaker.makeBleLongDataCommandError()));
            }
        }, SEND_ACKS_DELAY);
    }

    /**
     * The mode is set before writing so the device's reply is parsed as SENDING. The send timeout
     * is started even if the write fails.
     */
    public void initiateSendData(byte[] initiateSendData) {
        isSendingDataMode = BleLongDataCommand.CmdMode.SENDING;
        boolean isSuccess = sendLongCommand(initiateSendData);
        Log.d("BLE\u00a0LONG\u00a0EVENT", "initiateSendData: " + isSuccess);
        makeSendTimeoutTimer();
    }

    /**
     * Send long data command to device
     *
     * @param cmdData - data buffer
     * @return - true if write of the command succeeded
     */
    private boolean sendLongCommand(byte[] cmdData) {

        // Returns false when the device has no long event characteristic.
        if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Write command if we have it
        if (mGatt != null && mLongEventCharacteristic != null) {

            Log.d(TAG, "Send command to device.");
            Log.d("BLE LONG EVENT", "Long Data Sending = " + LogUtils.stringByteArray(cmdData));
            return mLongEventCharacteristic.setValue(cmdData) &&
                    mGatt.writeCharacteristic(mLongEventCharacteristic);
        }

        return false;
    }

    /**
     * setPackage() limits delivery to receivers in this app's package. The extra carries
     * getCardPersonId().
     */
    private void sendCardDataBroadcast(BleLongDataCommand command) {
        Intent intent = new Intent("evlavo.netevim.BROADCAST_FROM_BLE");
        intent.setPackage(mContext.get().getPackageName());
        intent.putExtra("evlavo.netevim.BROADCAST_FROM_BLE_EXTRA_DATA", command.getCardPersonId());
        if(mContext != null)
            mContext.get().sendBroadcast(intent);
    }

    /**
     * One timer is shared by sending and receiving. Starting either timeout cancels the other, so
     * any incoming long frame replaces a pending send timeout.
     */
    private Timer mBleTimeoutTimer;

    private void makeReceiveTimeoutTimer() {
        if (mBleTimeoutTimer != null) {
            mBleTimeoutTimer.cancel();
        }
        mBleTimeoutTimer = new Timer();
        mBleTimeoutTimer.schedule(new BleReceiveTimeoutTask(), BLE_TIMEOUT_INTERVAL);
    }

    private void makeSendTimeoutTimer() {
        if (mBleTimeoutTimer != null) {
            mBleTimeoutTimer.cancel();
        }
        mBleTimeoutTimer = new Timer();
        mBleTimeoutTimer.schedule(new BleSendTimeoutTask(), BLE_TIMEOUT_INTERVAL);
    }

    /**
     * Drops the partial message after 5 s of silence, so the next frame starts a new message.
     */
    private class BleReceiveTimeoutTask extends TimerTask {
        @Override
        public void run() {
            cashedLongDataCommand = null;
        }
    }

    /**
     * Returns to RECEIVING and sends 8895 if no other timer replaced this one within 5 s.
     */
    private class BleSendTimeoutTask extends TimerTask {
        @Override
        public void run() {
            isSendingDataMode = BleLongDataCommand.CmdMode.RECEIVING;
            if (sendDataWindowHandler != null && sendDataWindowHandler != null) {
                Message msg = sendDataWindowHandler.obtainMessage();
                msg.what = 8895;
                sendDataWindowHandler.sendMessage(msg);
            }
        }
    }
}
