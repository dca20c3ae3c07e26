/*
 * Each test opens AskCarPlate, types a plate, confirms, and then checks the next screen, the
 * stored preferences, the dialog or the toast. The plate decides the service's answer: 1234567 is
 * registered with a device, 7654321 is pending, 999 is unknown, and the codes 000 and 000000
 * switch the service address.
 */
package com.evlavo.netivimbt;

import static com.evlavo.netivimbt.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.evlavo.stubs.FleetServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register the car plate. */
@RunWith(RobolectricTestRunner.class)
public class AskCarPlateTest {

    @Before
    public void setUp() {
        web();
    }

    private AskCarPlate enterPlate(String plate) {
        AskCarPlate screen = open(AskCarPlate.class);
        type(screen, R.id.txtInput, plate);
        click(screen, R.id.btnConfirm);
        return screen;
    }

    @Test
    public void registeredPlateStoresItsDeviceAndAsksForTheDriver() {
        AskCarPlate screen = enterPlate("1234567");

        next(AskDriverID.class);
        // A registered plate stores the temporary plate and its device's MAC and serial before
        // moving on.
        assertEquals("1234567", prefs().getString("pdac.tempCarPlate", null));
        assertEquals("19:23:AC:19:02:3D", prefs().getString("netivim.starlink.mac", null));
        assertEquals(4711, prefs().getInt("netivim.starlink.serial", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pendingPlateShowsTheNoticeThenGoesOn() {
        AskCarPlate screen = enterPlate("7654321");
        awaitDialog(screen.getString(R.string.not_registered_body));
        assertEquals("7654321", prefs().getString("pdac.tempCarPlate", null));

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(AskDriverID.class);
    }

    @Test
    public void knownDriverGoesToTheReport() {
        prefs().edit().putString("pdac.DriverID", "123456789").commit();
        enterPlate("1234567");
        next(ReportWindow.class);
    }

    @Test
    public void unknownPlateShowsTheWebError() {
        AskCarPlate screen = enterPlate("999");
        awaitDialog(screen.getString(R.string.web_error_no_prem));
        // An unknown plate leaves no temporary plate behind.
        assertEquals(null, prefs().getString("pdac.tempCarPlate", null));
    }

    @Test
    public void noNetworkShowsItsNotice() {
        // Port 1 on localhost normally refuses the connection, which gives the no-network notice.
        Global.g_BASE_URL = "https://localhost:1/mobileservice/mobileservice.asmx/";
        AskCarPlate screen = enterPlate("1234567");
        awaitDialog(screen.getString(R.string.web_error_no_web_no_retry));
    }

    @Test
    public void emptyFieldShowsTheToast() {
        enterPlate("");
        assertEquals("אנא הכנס לוחית רישוי", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codesSwitchTheService() {
        AskCarPlate screen = enterPlate("000");
        // "000" switches to the QA address and clears the field; "000000" switches back to the www
        // address.
        assertTrue(Global.g_BASE_URL.startsWith("https://qa."));
        assertEquals("", text(screen, R.id.txtInput));
        type(screen, R.id.txtInput, "000000");
        click(screen, R.id.btnConfirm);
        assertTrue(Global.g_BASE_URL.startsWith("https://www."));
        // Global.g_BASE_URL is static and outlives this test, so it is set back to the test
        // service's address.
        Global.g_BASE_URL = FleetServiceStub.baseUrl();
    }
}
