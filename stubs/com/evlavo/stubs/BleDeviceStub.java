package com.evlavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.evlavo.bleUtils.BleLongDataCommand;
import com.evlavo.bleUtils.BleLongMsgParser;
import com.evlavo.bleUtils.BleRequestMaker;
import com.evlavo.bleUtils.SystemUUIDs;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the car's BLE device, which these machines lack: under Robolectric it plays the
 * GATT peripheral that BleCommunicationManager connects to. It offers the SystemUUIDs service,
 * each characteristic with a 0x2902 descriptor; once the app has subscribed to the random
 * characteristic it sends a 16-byte random and its MAC. It speaks the long-data protocol through
 * the app's own bleUtils classes: it acks each frame of an incoming message, decrypts it, keeps
 * its text in received, and answers message-ack (or error, or nothing, as answer says). sendCard
 * reads an officer's card: a "502,ID" message in frames.
 *
 * <p>Robolectric's shadows call the GATT callback inside the app's call; this device posts each
 * one to the main looper instead, as Android delivers them later, and drops those of a closed
 * client.
 */
public class BleDeviceStub {

    public enum Answer {ACK, ERROR, SILENT}

    /** Subscriptions in the order written: "+uuid" to enable, "-uuid" to disable. */
    public final List<String> subscriptions = new CopyOnWriteArrayList<>();
    /** The decrypted text of every message the app sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final AtomicInteger connectAttempts = new AtomicInteger();
    public volatile Answer answer = Answer.ACK;
    /** While false, connection attempts get no answer. */
    public volatile boolean reachable = true;
    /** While true, service discovery reports a failure. */
    public volatile boolean failDiscovery;

    private final String mac;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile BluetoothGattService service;
    private BleLongDataCommand incoming;
    private final Deque<byte[]> cardFrames = new ArrayDeque<>();

    private BleDeviceStub(String mac) {
        this.mac = mac;
    }

    /**
     * Turns the host's Bluetooth on (adapter and BLE feature) and puts this device at mac.
     */
    public static BleDeviceStub install(Context context, String mac) {
        BleDeviceStub device = new BleDeviceStub(mac);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice remote = adapter.getRemoteDevice(mac);
        shadowOf(remote).setGattConnectionInterceptor(device::onNewConnection);
        return device;
    }

    private void onNewConnection(BluetoothGatt newGatt) {
        connectAttempts.incrementAndGet();
        if (!reachable) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService srv = new BluetoothGattService(SystemUUIDs.DEVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{SystemUUIDs.SEND_COMMAND_CHARACTERISTIC, SystemUUIDs.READ_RESPONSE_CHARACTERISTIC,
                SystemUUIDs.READ_RANDOM_CHARACTERISTIC, SystemUUIDs.READ_MAC_CHARACTERISTIC,
                SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
            c.addDescriptor(new BluetoothGattDescriptor(SystemUUIDs.CONFIGURATION_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            srv.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(srv);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(newGatt, appCallback));
        // Android reports the link after connectGatt has returned.
        main.post(() -> {
            gatt = newGatt;
            app = appCallback;
            service = srv;
            incoming = null;
            newGatt.connect();
        });
    }

    /** The device drops the link, as when the car is switched off. */
    public void dropLink() {
        main.post(() -> {
            BluetoothGatt g = gatt;
            gatt = null;
            app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    /** A card with this person ID is read: the device sends it in two frames or more. */
    public void sendCard(String personId) {
        byte[] data = crypt(Cipher.ENCRYPT_MODE, ("502," + personId).getBytes(StandardCharsets.US_ASCII));
        int size = data.length <= BleLongMsgParser.MAX_FRAME_DATA ? (data.length + 1) / 2 : BleLongMsgParser.MAX_FRAME_DATA;
        main.post(() -> {
            cardFrames.clear();
            for (int off = 0; off < data.length; off += size) {
                int header = off == 0 ? 3 : (off + size >= data.length ? 5 : 1);
                cardFrames.add(BleRequestMaker.makeBleLongDataCommand(
                        Arrays.copyOfRange(data, off, Math.min(data.length, off + size)), header));
            }
            notifyApp(SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC, cardFrames.poll());
        });
    }

    private static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(mode, new SecretKeySpec(BleLongDataCommand.KEY_BYTES, "AES"),
                    new IvParameterSpec(BleLongDataCommand.IV_BYTES));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs on the main looper. */
    private void notifyApp(UUID uuid, byte[] value) {
        if (gatt == null || value == null) return;
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    /** A frame that the app wrote on the long-data characteristic; runs on the main looper. */
    private void onLongFrame(byte[] frame) {
        if (Arrays.equals(frame, BleRequestMaker.makeBleLongDataCommandFrameAck())) {
            notifyApp(SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC, cardFrames.poll());
            return;
        }
        if (Arrays.equals(frame, BleRequestMaker.makeBleLongDataCommandMsgAck())
                || Arrays.equals(frame, BleRequestMaker.makeBleLongDataCommandError())) {
            cardFrames.clear();
            return;
        }
        // A first frame (header 3 or 7) starts a new message, dropping one that was cut off.
        boolean first = frame[0] == 3 || frame[0] == 7;
        incoming = incoming == null || first
                ? BleLongMsgParser.parseNew(frame, BleLongDataCommand.CmdMode.RECEIVING)
                : BleLongMsgParser.parseAdd(incoming, frame);
        BleLongDataCommand.CmdStatus status = incoming.getCommandStatus();
        byte[] reply;
        if (status == BleLongDataCommand.CmdStatus.WAIT) {
            reply = BleRequestMaker.makeBleLongDataCommandFrameAck();
        } else {
            if (status == BleLongDataCommand.CmdStatus.FINISH) {
                received.add(new String(incoming.getMsgData(), StandardCharsets.US_ASCII));
            }
            reply = status == BleLongDataCommand.CmdStatus.FINISH && answer == Answer.ACK
                    ? BleRequestMaker.makeBleLongDataCommandMsgAck()
                    : BleRequestMaker.makeBleLongDataCommandError();
            incoming = null;
        }
        if (answer != Answer.SILENT) {
            notifyApp(SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC, reply);
        }
    }

    /**
     * Stands between the shadow and the app's callback: posts each callback to the main looper,
     * drops those of a closed client, and reads what the app writes.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGatt own;
        private final BluetoothGattCallback target;

        Relay(BluetoothGatt own, BluetoothGattCallback target) {
            this.own = own;
            this.target = target;
        }

        private void post(Runnable r) {
            main.post(() -> {
                if (!shadowOf(own).isClosed()) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> target.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> target.onServicesDiscovered(g, failDiscovery ? BluetoothGatt.GATT_FAILURE : status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean enable = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            UUID uuid = d.getCharacteristic().getUuid();
            subscriptions.add((enable ? "+" : "-") + uuid);
            post(() -> target.onDescriptorWrite(g, d, status));
            if (enable && uuid.equals(SystemUUIDs.READ_RANDOM_CHARACTERISTIC)) {
                byte[] random = new byte[16];
                new java.util.Random().nextBytes(random);
                post(() -> notifyApp(SystemUUIDs.READ_RANDOM_CHARACTERISTIC, random));
                post(() -> notifyApp(SystemUUIDs.READ_MAC_CHARACTERISTIC, mac.getBytes(StandardCharsets.US_ASCII)));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            post(() -> target.onCharacteristicWrite(g, c, status));
            if (c.getUuid().equals(SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC)) {
                post(() -> onLongFrame(value));
            }
        }
    }
}
