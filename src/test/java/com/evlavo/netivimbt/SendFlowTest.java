/*
 * Robolectric tests drive SendDataWindow from several openers: the driver-ID screen, the report
 * screen, task screens that call Global.self.SendData directly, and the plate prompt. Each test
 * opens an activity, steps through the screens with the Harness helpers and confirms the send. It
 * then checks the fields the web layer got through lastWebMessage, the preferences left behind,
 * and the result code or intent handed back. Some tests repoint Global.g_BASE_URL so the send
 * fails, then check the error dialog, the retry path or the rollback of the plate.
 */
package com.evlavo.netivimbt;

import static com.evlavo.netivimbt.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.evlavo.netivimbt.Logs.LogScreen;
import com.evlavo.netivimbt.SendData.SendDataWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** Driver ID, report in, sending an event and its log. */
@RunWith(RobolectricTestRunner.class)
public class SendFlowTest {

    @Before
    public void setUp() {
        // Runs before every test; otherErrorOffersARetry calls it again after breaking the URL and
        // its retry then reaches Send_OK, so each test starts with sends that succeed.
        web();
    }

    /**
     * The first Confirm starts the send, and the wait polls until the status line turns visible
     * because the result comes later; the screen stays open, so callers press Confirm a second
     * time to close it before delivering its result.
     */
    private static void sendAndAwaitOk(SendDataWindow send) {
        clickText(send, send.getString(R.string.Button_Confirm));
        await("send result", () -> send.findViewById(R.id.txtSendStatus).getVisibility() == View.VISIBLE);
        assertEquals(send.getString(R.string.Send_OK), text(send, R.id.txtSendStatus));
    }

    @Test
    public void driverIdConfirmsFromFourCharactersAndOpensTheReport() {
        // Three characters leave Confirm disabled and four enable it; ten typed characters are cut
        // to nine, so the field keeps 123456789.
        prefs().edit().putString("pdac.tempCarPlate", "1234567").commit();
        AskDriverID screen = open(AskDriverID.class);
        View confirm = screen.findViewById(R.id.btnConfirm);
        type(screen, R.id.txtInput, "123");
        assertFalse(confirm.isEnabled());
        type(screen, R.id.txtInput, "1234");
        assertTrue(confirm.isEnabled());
        type(screen, R.id.txtInput, "1234567890");
        assertEquals("123456789", text(screen, R.id.txtInput));

        // The default true passed to getBoolean makes the check fail if the flag is missing, so it
        // must be stored as false.
        click(screen, R.id.btnConfirm);
        assertEquals("123456789", prefs().getString("pdac.DriverID", null));
        assertFalse(prefs().getBoolean("pdac.didSendDriverToServer", true));
        next(ReportWindow.class);
    }

    @Test
    public void driverIdFromTheSettingsIsSentFirst() {
        // Opened from the help screen, AskDriverID sends the new ID first: during the send the
        // stored ID still reads 123456789, and it becomes 55554444 only once the closed send's
        // result is delivered.
        knownDriver();
        HelpScreen help = open(HelpScreen.class);
        click(help, R.id.DriverID);
        AskDriverID ask = next(AskDriverID.class);
        type(ask, R.id.txtInput, "55554444");
        click(ask, R.id.btnConfirm);

        SendDataWindow send = next(SendDataWindow.class);
        sendAndAwaitOk(send);
        Map<String, String> sent = lastWebMessage();
        // Event type 0 carries the driver ID in DriverTZ.
        assertEquals("0", sent.get("EventType"));
        assertEquals("55554444", sent.get("DriverTZ"));
        assertEquals("123456789", prefs().getString("pdac.DriverID", null));

        clickText(send, send.getString(R.string.Button_Confirm));
        deliver(ask, send);
        assertEquals("55554444", prefs().getString("pdac.DriverID", null));
        // The ID screen ends with result code 8890 after the send result reaches it.
        assertEquals(8890, shadowOf(ask).getResultCode());
    }

    @Test
    public void reportSendsDriverThenReportThenOpensTheTask() {
        prefs().edit().putString("pdac.tempCarPlate", "1234567").putString("pdac.DriverID", "123456789").commit();
        ReportWindow report = open(ReportWindow.class);
        // Pressing send moves the pending plate from tempCarPlate into CarPlate before any send
        // opens.
        clickText(report, "שלח דיווח התייצבות");
        assertEquals("1234567", prefs().getString("pdac.CarPlate", null));

        // With didSendDriverToServer unset the driver ID goes first as event 0; delivering that
        // result sets the flag and opens a second send.
        SendDataWindow driver = next(SendDataWindow.class);
        sendAndAwaitOk(driver);
        assertEquals("0", lastWebMessage().get("EventType"));
        clickText(driver, driver.getString(R.string.Button_Confirm));
        deliver(report, driver);
        assertTrue(prefs().getBoolean("pdac.didSendDriverToServer", false));

        // The second send is the report itself, event 6 with plate and driver ID; delivering it
        // opens StartScreen and finishes the report screen.
        SendDataWindow sendReport = next(SendDataWindow.class);
        sendAndAwaitOk(sendReport);
        Map<String, String> sent = lastWebMessage();
        assertEquals("6", sent.get("EventType"));
        assertEquals("1234567", sent.get("Plate"));
        assertEquals("123456789", sent.get("DriverTZ"));
        clickText(sendReport, sendReport.getString(R.string.Button_Confirm));
        deliver(report, sendReport);
        next(StartScreen.class);
        assertTrue(report.isFinishing());
    }

    @Test
    public void reportWithNoPendingPlateOnlyAsksForIt() {
        knownDriver();
        // With no tempCarPlate the report screen only opens AskCarPlate and finishes; the null
        // check confirms no second activity was started.
        ReportWindow report = open(ReportWindow.class);
        clickText(report, "שלח דיווח התייצבות");
        next(AskCarPlate.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(report.isFinishing());
    }

    @Test
    public void failedReportRollsThePlateBack() {
        // didSendDriverToServer true skips the driver send, so the first SendDataWindow is the
        // report.
        prefs().edit().putString("pdac.tempCarPlate", "1234567").putString("pdac.DriverID", "123456789")
                .putBoolean("pdac.didSendDriverToServer", true).commit();
        ReportWindow report = open(ReportWindow.class);
        clickText(report, "שלח דיווח התייצבות");
        // Repointed after the report click and before Confirm, so only the send's own request
        // fails and shows the no-web dialog.
        Global.g_BASE_URL = "https://localhost:1/mobileservice/mobileservice.asmx/";
        SendDataWindow send = next(SendDataWindow.class);
        clickText(send, send.getString(R.string.Button_Confirm));
        awaitDialog(send.getString(R.string.web_error_no_web));
        // The negative button declines the retry, leaving the status at Send_Fail.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(send.getString(R.string.Send_Fail), text(send, R.id.txtSendStatus));

        clickText(send, send.getString(R.string.Button_Confirm));
        deliver(report, send);
        // A failed report rolls the plate back: CarPlate is removed, tempCarPlate keeps 1234567,
        // and the report screen shows Send_Fail in a dialog.
        assertNull(prefs().getString("pdac.CarPlate", null));
        assertEquals("1234567", prefs().getString("pdac.tempCarPlate", null));
        assertEquals(report.getString(R.string.Send_Fail), dialogMessage());
    }

    /** A send from a screen of the task, through Global.SendData as the screens call it. */
    private SendDataWindow sendFromTask(String plate) {
        // Order 42 and drive type GAS are stored before LogScreen hosts the call; SendData gets
        // officer 111222333, event 2 and the fuel next-drive kind, which the screen shows as
        // mission and action.
        knownDriver();
        prefs().edit().putString("pdac.CarPlate", plate).putString("pdac.PONum", "42")
                .putString("pdac.drive_type", "GAS").commit();
        Activity host = open(LogScreen.class);
        Global.self.SendData(host, "111222333", "2", null, 2, Const.SEND_DATA_FUEL_NEXT_DRIVE);
        return next(SendDataWindow.class);
    }

    @Test
    public void sendShowsItsFieldsSendsAndIsLogged() {
        SendDataWindow send = sendFromTask("1234567");
        assertEquals("111222333", text(send, R.id.txtID));
        assertEquals("42", text(send, R.id.txtPA));
        assertEquals("הובלת דלק", text(send, R.id.txtMission));
        assertEquals("אישור נסיעה ליעד הבא", text(send, R.id.txtAction));
        assertEquals("123456789", text(send, R.id.txtDriver));

        sendAndAwaitOk(send);
        Map<String, String> sent = lastWebMessage();
        // GAS gives WorkType and WorkDetails 1 as in the fuel task start, and with no known
        // location Latitude goes out as 00.
        assertEquals("111222333", sent.get("OfficerTZ"));
        assertEquals("42", sent.get("WorkOrderNumber"));
        assertEquals("1", sent.get("WorkType"));
        assertEquals("1", sent.get("WorkDetails"));
        assertEquals("2", sent.get("EventType"));
        assertEquals("00", sent.get("Latitude"));
        // Result code 8890 is set on success while the screen is still open.
        assertEquals(8890, shadowOf(send).getResultCode());

        LogScreen logs = open(LogScreen.class);
        ListView list = logs.findViewById(R.id.lstLogs);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2", ((android.widget.TextView) row.findViewById(R.id.txtFieldName)).getText().toString());
        // The row's name is the event type and its value the sent fields joined by commas:
        // officer, order, work type, work details, event, three empty fields, driver.
        assertEquals("111222333,42,1,1,2,,,,123456789",
                ((android.widget.TextView) row.findViewById(R.id.txtFieldValue)).getText().toString());
        // The timestamp has minute precision, as yyyy-MM-dd HH:mm.
        assertTrue(((android.widget.TextView) row.findViewById(R.id.txtTimeStamp)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void emptyTrailingFieldsAreShownAndSent() {
        knownDriver();
        // An empty stored driver ID still yields a DriverTZ key with an empty value, not a missing
        // key, and an empty field on screen.
        prefs().edit().putString("pdac.DriverID", "").putString("pdac.PONum", "42").putString("pdac.drive_type", "GAS").commit();
        Global.self.SendData(open(LogScreen.class), "111222333", "2", null, 2, Const.SEND_DATA_FUEL_NEXT_DRIVE);
        SendDataWindow send = next(SendDataWindow.class);
        assertEquals("", text(send, R.id.txtDriver));
        sendAndAwaitOk(send);
        assertEquals("", lastWebMessage().get("DriverTZ"));
    }

    /**
     * Returns with the error dialog still showing, so a caller can press its buttons.
     */
    private SendDataWindow assertWebError(String plate, int message) {
        SendDataWindow send = sendFromTask(plate);
        clickText(send, send.getString(R.string.Button_Confirm));
        awaitDialog(send.getString(message));
        return send;
    }

    @Test
    public void unknownPlateShowsItsDialog() {
        // Plate 999 draws the unknown-vehicle message rather than a retry offer.
        assertWebError("999", R.string.web_error_no_veich);
    }

    @Test
    public void plateWithoutUnitsShowsItsDialog() {
        assertWebError("5555555", R.string.web_error_no_prem);
    }

    @Test
    public void otherErrorOffersARetry() {
        // Only the network error offers a retry: web() is restored while the dialog is up, and the
        // positive button resends event 2 until Send_OK.
        Global.g_BASE_URL = "https://localhost:1/mobileservice/mobileservice.asmx/";
        SendDataWindow send = assertWebError("1234567", R.string.web_error_no_web);
        web();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("retried send", () -> send.findViewById(R.id.txtSendStatus).getVisibility() == View.VISIBLE);
        assertEquals(send.getString(R.string.Send_OK), text(send, R.id.txtSendStatus));
        assertEquals("2", lastWebMessage().get("EventType"));
    }

    @Test
    public void sendWithoutPlateAsksForOne() {
        Activity host = open(LogScreen.class);
        // No plate is stored and no driver is set up, so Confirm opens AskCarPlate instead of
        // sending.
        Global.self.SendData(host, "123456789", "0", null, 10, 10);
        SendDataWindow send = next(SendDataWindow.class);
        clickText(send, send.getString(R.string.Button_Confirm));
        AskCarPlate ask = next(AskCarPlate.class);
        type(ask, R.id.txtInput, "1234567");
        click(ask, R.id.btnConfirm);
        // Checking 1234567 stores a MAC for it and finishes AskCarPlate without starting anything
        // else.
        await("plate checked", ask::isFinishing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("19:23:AC:19:02:3D", prefs().getString("netivim.starlink.mac", null));
        // Delivering the plate result back to the waiting send makes it send again, now with Plate
        // 1234567.
        deliver(send, ask);
        await("resend", () -> send.findViewById(R.id.txtSendStatus).getVisibility() == View.VISIBLE);
        assertEquals(send.getString(R.string.Send_OK), text(send, R.id.txtSendStatus));
        assertEquals("1234567", lastWebMessage().get("Plate"));
    }

    @Test
    public void officerIdGoesToTheWebWithoutAScreen() {
        knownDriver();
        prefs().edit().putString("pdac.PONum", "42").putString("pdac.drive_type", "GAS").commit();
        Activity host = open(LogScreen.class);
        // For SEND_OFFICER_ID the screen shows no fields (txtID is absent), sends without a
        // Confirm click and finishes by itself.
        Global.self.SendData(host, "303030303", "5", null, 11, Const.SEND_OFFICER_ID);
        SendDataWindow send = next(SendDataWindow.class);
        assertNull(send.findViewById(R.id.txtID));
        assertEquals("303030303", awaitWebMessage().get("OfficerTZ"));
        assertEquals("5", lastWebMessage().get("EventType"));
        await("send closes", send::isFinishing);
    }

    @Test
    public void cancelHandsTheDataBack() {
        SendDataWindow send = sendFromTask("1234567");
        // Cancel ends with RESULT_CANCELED and returns under pdac.DATA_TO_SEND_DATA the same
        // comma-joined string the log row shows.
        clickText(send, send.getString(R.string.Button_Cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
        assertEquals("111222333,42,1,1,2,,,,123456789",
                shadowOf(send).getResultIntent().getStringExtra("pdac.DATA_TO_SEND_DATA"));
        assertTrue(send.isFinishing());
    }
}
