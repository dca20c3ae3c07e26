package com.evlavo.netivimbt;

import static com.evlavo.netivimbt.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import com.evlavo.bleUtils.SystemUUIDs;
import com.evlavo.netivimbt.Logs.LogScreen;
import com.evlavo.netivimbt.SendData.SendDataWindow;
import com.evlavo.netivimbt.utils.BleSendHelperReset;
import com.evlavo.stubs.BleDeviceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The BLE connection, a card read and sending over BLE. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

    private BleDeviceStub device;

    /** The plate registered on AskCarPlate (its device's MAC and serial), then ReportWindow's permission flow. */
    @Before
    public void connect() {
        web();
        device = BleDeviceStub.install(RuntimeEnvironment.getApplication(), "19:23:AC:19:02:3D");
        AskCarPlate plate = open(AskCarPlate.class);
        type(plate, R.id.txtInput, "1234567");
        click(plate, R.id.btnConfirm);
        next(AskDriverID.class);
        prefs().edit().putString("pdac.DriverID", "123456789").commit();

        ReportWindow report = open(ReportWindow.class);
        assertEquals(report.getString(R.string.bluetooth_permission_msg), dialogMessage());
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        String[] asked = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        report.onRequestPermissionsResult(51, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        await("BLE connection", () -> Global.isBleConnected() && device.subscriptions.size() == 4);
        await("MAC from the device", () -> ShadowLog.getLogsForTag("BLE").stream()
                .anyMatch(l -> l.msg.equals("MAC received:19:23:AC:19:02:3D")));
    }

    /** Leaves no retry, link or send of this test to act in the next one. */
    @After
    public void quiet() {
        Global.self.stopBleRetryTimer();
        if (Global.self.g_mBleManager != null) Global.self.g_mBleManager.forceDisconnect();
        BleSendHelperReset.reset();
    }

    private static String on(String sign, java.util.UUID uuid) {
        return sign + uuid;
    }

    @Test
    public void connectsSubscribesInOrderAndComesBackAfterADrop() {
        assertEquals(Arrays.asList(on("+", SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC),
                on("+", SystemUUIDs.READ_MAC_CHARACTERISTIC), on("+", SystemUUIDs.READ_RESPONSE_CHARACTERISTIC),
                on("+", SystemUUIDs.READ_RANDOM_CHARACTERISTIC)), device.subscriptions);

        device.reachable = false;
        int attempts = device.connectAttempts.get();
        device.dropLink();
        await("retries every 3 s", () -> !Global.isBleConnected() && device.connectAttempts.get() >= attempts + 2);
        device.reachable = true;
        await("link back", Global::isBleConnected);
    }

    @Test
    public void failedDiscoveryReleasesTheLinkForTheNextAttempt() {
        device.failDiscovery = true;
        int attempts = device.connectAttempts.get();
        device.dropLink();
        await("another attempt after the failure", () -> device.connectAttempts.get() >= attempts + 2);
        device.failDiscovery = false;
        await("link back", Global::isBleConnected);
    }

    @Test
    public void retriesWithoutADeviceRunAsOneLoop() throws InterruptedException {
        Global.setStarlinkSerial(-1);
        Global.self.disconnectFromBleDevice();
        Global.self.attemptBleConnection();
        Global.self.attemptBleConnection();
        idle();
        ShadowLog.clear();
        Thread.sleep(4500);
        assertEquals(1, ShadowLog.getLogsForTag("BLE").stream()
                .filter(l -> l.msg.equals("attemptBleConnection - couldn't find MAC and/or serial")).count());
    }

    @Test
    public void aRejectedPlateLetsTheNextPlateConnectToItsOwnDevice() {
        BleDeviceStub other = BleDeviceStub.install(RuntimeEnvironment.getApplication(), "A1:B2:C3:D4:E5:F6");
        prefs().edit().putString("pdac.CarPlate", "1234567").commit();
        Global.self.onServerCommResult(0, "<PSLCarDeviceInfoNew>\n\t<Result>error code= 404</Result>\n</PSLCarDeviceInfoNew>");
        AskCarPlate plate = next(AskCarPlate.class);
        type(plate, R.id.txtInput, "5555555");
        click(plate, R.id.btnConfirm);
        await("plate checked", plate::isFinishing);
        Global.self.attemptBleConnection();
        await("the new plate's device", () -> other.connectAttempts.get() > 0);
    }

    @Test
    public void tooManyClientsErrorStartsANewConnection() {
        int attempts = device.connectAttempts.get();
        Global.self.onConnectionError(257);
        assertEquals(attempts + 1, device.connectAttempts.get());
        await("connected again", Global::isBleConnected);
        assertEquals(on("+", SystemUUIDs.READ_RANDOM_CHARACTERISTIC), device.subscriptions.get(device.subscriptions.size() - 1));
    }

    @Test
    public void reportWindowUnsubscribesInOrder() {
        device.subscriptions.clear();
        open(ReportWindow.class);
        await("unsubscribed", () -> device.subscriptions.size() == 4);
        assertEquals(Arrays.asList(on("-", SystemUUIDs.LONG_EVENT_NOTIFICATION_CHARACTERISTIC),
                on("-", SystemUUIDs.READ_MAC_CHARACTERISTIC), on("-", SystemUUIDs.READ_RANDOM_CHARACTERISTIC),
                on("-", SystemUUIDs.READ_RESPONSE_CHARACTERISTIC)), device.subscriptions);
        assertEquals(false, Global.isBleConnected());
        await("connected again", Global::isBleConnected);
    }

    @Test
    public void cardReadVerifiesTheOfficerAndSendsEvent5OverBle() {
        prefs().edit().putString("pdac.CarPlate", "1234567").commit();
        StartScreen start = open(StartScreen.class);
        device.sendCard("303030303");
        await("verified card", () -> prefs().getBoolean("pdac.isVerified", false));
        assertEquals("303030303", prefs().getString("pdac.Officer_ID", null));
        assertEquals(start.getString(R.string.Card_Status_Verified), text(start, R.id.cardStatus));

        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        SendDataWindow send = next(SendDataWindow.class);
        assertEquals(null, send.findViewById(R.id.txtSendStatus));
        await("event 5 at the device", () -> !device.received.isEmpty());
        assertEquals("501,\u0001303030303,0,,5,,,,123456789", device.received.get(0));
        await("send closes", send::isFinishing);
    }

    private SendDataWindow sendReport() {
        prefs().edit().putString("pdac.CarPlate", "1234567").putString("pdac.PONum", "42")
                .putString("pdac.drive_type", "CARGO").commit();
        Activity host = open(LogScreen.class);
        Global.self.SendData(host, "111222333", "2", "101 201;102 202,,,", 2, Const.SEND_DATA_CARGO_NEXT_DRIVE);
        SendDataWindow send = next(SendDataWindow.class);
        clickText(send, send.getString(R.string.Button_Confirm));
        return send;
    }

    private static void awaitSendOk(SendDataWindow send) {
        await("send result", () -> send.findViewById(R.id.txtSendStatus).getVisibility() == View.VISIBLE);
        assertEquals(send.getString(R.string.Send_OK), text(send, R.id.txtSendStatus));
    }

    @Test
    public void sendGoesOverBleInEncryptedFrames() {
        SendDataWindow send = sendReport();
        awaitSendOk(send);
        assertEquals("501,\u0001111222333,42,1,2,2,101 201;102 202,,,123456789", device.received.get(0));
        assertTrue(web().messages.isEmpty());
    }

    @Test
    public void deviceErrorFallsBackToTheWeb() {
        device.answer = BleDeviceStub.Answer.ERROR;
        awaitSendOk(sendReport());
        assertEquals("101 201;102 202", lastWebMessage().get("WorkInfo1"));
    }

    @Test
    public void silentDeviceFallsBackToTheWebAfterFiveSeconds() {
        device.answer = BleDeviceStub.Answer.SILENT;
        long start = System.currentTimeMillis();
        awaitSendOk(sendReport());
        assertTrue(System.currentTimeMillis() - start >= 5000);
        assertEquals("2", lastWebMessage().get("EventType"));

        device.answer = BleDeviceStub.Answer.ACK;
        awaitSendOk(sendReport());
        assertEquals(1, device.received.size());
    }
}
