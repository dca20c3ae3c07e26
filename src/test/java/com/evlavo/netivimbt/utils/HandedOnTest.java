/*
 * Robolectric tests cover the location service, the app version check and the re-check of whether
 * the stored plate may transmit. A location permission granted to ReportWindow starts
 * LocationChecker, whose last known location then fills Latitude and Longitude in sends. A newer
 * server version makes AskDriverID show a notice and open the store page. CheckCanTransmit(true)
 * before StartScreen leads to a dialog or a new plate prompt, depending on the server's answer.
 */
package com.evlavo.netivimbt.utils;

import static com.evlavo.netivimbt.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.evlavo.netivimbt.AskCarPlate;
import com.evlavo.netivimbt.AskDriverID;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.NotifyUserScreen;
import com.evlavo.netivimbt.R;
import com.evlavo.netivimbt.ReportWindow;
import com.evlavo.netivimbt.SendData.SendDataWindow;
import com.evlavo.netivimbt.StartScreen;
import com.evlavo.netivimbt.Logs.LogScreen;
import com.evlavo.netivimbt.network.NetworkHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The location service, the version check and the support re-check. */
@RunWith(RobolectricTestRunner.class)
public class HandedOnTest {

    @Before
    public void setUp() {
        web();
    }

    @Test
    public void grantedLocationStartsTheServiceAndItsLocationGoesIntoSends() {
        knownDriver();
        ActivityController<ReportWindow> report = Robolectric.buildActivity(ReportWindow.class).setup();
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The permission is granted in the shadow before the callback, and the started service is
        // looked for only after a pause and resume.
        report.get().onRequestPermissionsResult(42, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        report.pause().resume();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationChecker.class.getName(), started.getComponent().getClassName());
        // Built from the started intent and given a start command, the service has its
        // notification channel, runs in the foreground and is held by Global.self.locChecker.
        LocationChecker service = Robolectric.buildService(LocationChecker.class, started).create().startCommand(0, 1).get();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(LocationChecker.NOTIFICATION_CHANNEL_ID));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertSame(service, Global.self.locChecker.get());
        assertNull(service.getLastLoc());

        // Without a location Latitude is 00; with one, both coordinates get six decimals, so
        // 32.0853 goes out as 32.085300.
        assertEquals("00", sendAndGetWebMessage().get("Latitude"));
        Location known = new Location("fused");
        known.setLatitude(32.0853);
        known.setLongitude(34.781768);
        service.lastKnownLocation = known;
        java.util.Map<String, String> sent = sendAndGetWebMessage();
        assertEquals("32.085300", sent.get("Latitude"));
        assertEquals("34.781768", sent.get("Longitude"));
    }

    private static java.util.Map<String, String> sendAndGetWebMessage() {
        web();
        Activity host = open(LogScreen.class);
        // Event 6 with kind 1005 is sent after one Confirm, and awaitWebMessage waits for its
        // message.
        Global.self.SendData(host, "123456789", "6", null, 6, 1005);
        SendDataWindow send = next(SendDataWindow.class);
        clickText(send, send.getString(R.string.Button_Confirm));
        return awaitWebMessage();
    }

    @Test
    public void newVersionClosesTheDriverScreenAfterItsNotice() {
        // Version 2.0.0 is set for this test only; the finally block restores 1.4.10v, which other
        // tests see.
        web().data.setProperty("version", "2.0.0");
        try {
            AskDriverID ask = open(AskDriverID.class);
            NotifyUserScreen notice = next(NotifyUserScreen.class);
            assertEquals("גירסא לא עדכנית", text(notice, R.id.txtTitle));
            click(notice, R.id.txtConfirm);
            deliver(ask, notice);
            assertTrue(ask.isFinishing());
            android.content.Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The store page is opened for this app's package.
            assertEquals("market://details?id=com.evlavo.netivimbt", store.getDataString());
        } finally {
            web().data.setProperty("version", "1.4.10v");
        }
    }

    @Test
    public void sameVersionShowsNothing() throws InterruptedException {
        AskDriverID ask = open(AskDriverID.class);
        // Real time passes while idling for 1.5 s, so a late version answer would show before the
        // checks.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(!ask.isFinishing());
    }

    @Test
    public void openMarketViewsThisApp() {
        new NetworkHandler().OpenMarket();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.evlavo.netivimbt", market.getDataString());
    }

    private StartScreen recheck(String plate) {
        knownDriver();
        prefs().edit().putString("pdac.CarPlate", plate).commit();
        // The re-check is requested before StartScreen opens, and the screen shows its outcome.
        Global.self.CheckCanTransmit(true);
        return open(StartScreen.class);
    }

    @Test
    public void recheckOfAPendingPlateShowsTheNotice() {
        StartScreen screen = recheck("7654321");
        // Plate 7654321 brings the not-registered dialog and stays stored.
        awaitDialog(screen.getString(R.string.not_registered_body));
        assertEquals("7654321", prefs().getString("pdac.CarPlate", null));
    }

    @Test
    public void recheckOfAnUnknownPlateForgetsItAndAsksAgain() {
        // Plate 999 makes the re-check drop the plate, MAC and serial, ask for a plate again and
        // show the no_prem message.
        prefs().edit().putString("netivim.starlink.mac", "19:23:AC:19:02:3D").putInt("netivim.starlink.serial", 4711).commit();
        StartScreen screen = recheck("999");
        next(AskCarPlate.class);
        assertNull(prefs().getString("pdac.CarPlate", null));
        assertNull(prefs().getString("netivim.starlink.mac", null));
        assertEquals(-1, prefs().getInt("netivim.starlink.serial", -1));
        assertEquals(screen.getString(R.string.web_error_no_prem), dialogMessage());
    }

    @Test
    public void recheckWithoutNetworkShowsItsNotice() {
        // An unreachable server brings the network message that offers no retry.
        Global.g_BASE_URL = "https://localhost:1/mobileservice/mobileservice.asmx/";
        StartScreen screen = recheck("1234567");
        awaitDialog(screen.getString(R.string.web_error_no_web_no_retry));
    }
}
