/*
 * Drives whole screens through Robolectric with the Harness helpers: launching through Splash with
 * and without a start link, entering and returning fuel and cargo data, the work-status release
 * flow, the approver-ID screen, resetting stored data from the settings page and opening its
 * links, and the notice screen. Each screen is either opened directly or taken from the
 * started-activity queue, clicked by id or by visible label, then checked by its result code and
 * extras, the stored preferences, or the next screen it starts.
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
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlavo.netivimbt.Logs.LogScreen;
import com.evlavo.netivimbt.changeworkstatus.CheckStatusRelase;
import com.evlavo.netivimbt.changeworkstatus.ConfirmStatusRelease;
import com.evlavo.netivimbt.changeworkstatus.EnterWorkStatus;
import com.evlavo.netivimbt.middlemenu.AskForID;
import com.evlavo.netivimbt.transport.cargo.EnterCargoData;
import com.evlavo.netivimbt.transport.fuel.extra.EnterFuelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Launch, data entry, work status, approver ID, settings, logs and notices. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Runs before each test, so Global.g_BASE_URL points at the web stub and no messages from
        // an earlier test remain.
        web();
    }

    private static TextView field(Activity a, int line) {
        // Each numbered line is an included row whose input carries the shared id txtInput, so the
        // row is found first and then the input inside it.
        return (TextView) a.findViewById(line).findViewById(R.id.txtInput);
    }

    private static void passTime(long ms) {
        // Moves the main looper's clock forward by ms, running any delayed work that falls due
        // within that time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Splash hands over only after a delay, so 3000 ms pass before the started screen is taken and
     * checked against expected.
     */
    private static <T extends Activity> void launch(Intent intent, Class<T> expected) {
        Robolectric.buildActivity(Splash.class, intent).setup();
        passTime(3000);
        next(expected);
    }

    @Test
    public void launchRoutesByWhatIsStored() {
        // With nothing stored, launch goes to AskCarPlate; with a plate alone it goes to
        // AskDriverID; with a plate and an ID but no pdac.didSendDriverToServer flag it goes back
        // to AskCarPlate.
        launch(new Intent(Intent.ACTION_MAIN), AskCarPlate.class);
        prefs().edit().putString("pdac.CarPlate", "1234567").commit();
        launch(new Intent(Intent.ACTION_MAIN), AskDriverID.class);
        prefs().edit().putString("pdac.DriverID", "123456789").commit();
        launch(new Intent(Intent.ACTION_MAIN), AskCarPlate.class);
    }

    @Test
    public void startLinkFillsTheOrderNumber() {
        knownDriver();
        // Even for a known driver, the link launch goes to AskCarPlate; the workId it carries
        // shows in StartScreen's line2 200 ms after opening.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("netivimbt://start?workId=42")), AskCarPlate.class);
        StartScreen start = open(StartScreen.class);
        passTime(200);
        assertEquals("42", field(start, R.id.line2).getText().toString());
        // pdac.PONumFromUrl is gone once StartScreen has read it, so the number is used only once.
        assertNull(prefs().getString("pdac.PONumFromUrl", null));

        // 12345678901 is beyond int range yet shows in full, so the workId is kept as text.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("netivimbt://start?workId=12345678901")), AskCarPlate.class);
        StartScreen longer = open(StartScreen.class);
        passTime(200);
        assertEquals("12345678901", field(longer, R.id.line2).getText().toString());
    }

    private static NotifyUserScreen notice(Activity a, int requestCode) {
        NotifyUserScreen n = next(NotifyUserScreen.class);
        // A missing RequestCode extra reads as 0, so the expected -1 must have been set
        // explicitly.
        assertEquals(requestCode, n.getIntent().getIntExtra(Const.RequestCode, 0));
        return n;
    }

    @Test
    public void fuelDataIsHandedBackAndChecked() {
        EnterFuelData fuel = open(EnterFuelData.class);
        passTime(200);
        field(fuel, R.id.line2).setText("12.5");
        field(fuel, R.id.line3).setText("3");
        clickText(fuel, fuel.getString(R.string.Button_Confirm));
        // With line4 empty the check fails: a notice under request code -1 carries the fuel error
        // title, and confirming it leaves the form open.
        NotifyUserScreen error = notice(fuel, -1);
        assertEquals(fuel.getString(R.string.Fuel_Error_Title), text(error, R.id.txtTitle));
        click(error, R.id.txtConfirm);
        assertFalse(fuel.isFinishing());

        field(fuel, R.id.line4).setText("40");
        clickText(fuel, fuel.getString(R.string.Button_Confirm));
        // With all three fields filled, the result is 8890 and the values are joined with a comma
        // after each: 12.5,3,40,.
        assertEquals(8890, shadowOf(fuel).getResultCode());
        assertEquals("12.5,3,40,", shadowOf(fuel).getResultIntent().getStringExtra("pdac.DATA_TO_SEND_DATA"));

        close(fuel);
        EnterFuelData next = open(EnterFuelData.class);
        passTime(200);
        // After sending and closing, a new form starts empty, so the draft is dropped with the
        // send.
        assertEquals("", field(next, R.id.line2).getText().toString());

        // An incoming 12.5,,, fills line2 from its first field and leaves line3 empty.
        EnterFuelData returned = open(EnterFuelData.class, new Intent(fuel, EnterFuelData.class).putExtra("pdac.DATA_TO_SEND_DATA", "12.5,,,"));
        passTime(200);
        assertEquals("12.5", field(returned, R.id.line2).getText().toString());
        assertEquals("", field(returned, R.id.line3).getText().toString());
    }

    @Test
    public void fuelDraftSurvivesAPause() {
        ActivityController<EnterFuelData> first = Robolectric.buildActivity(EnterFuelData.class).setup();
        passTime(200);
        field(first.get(), R.id.line2).setText("12.5");
        // Pausing and stopping without sending keeps 12.5 for the next instance.
        first.pause().stop();
        EnterFuelData again = open(EnterFuelData.class);
        passTime(200);
        assertEquals("12.5", field(again, R.id.line2).getText().toString());
    }

    @Test
    public void cargoPairsAreHandedBackAndChecked() {
        EnterCargoData cargo = open(EnterCargoData.class);
        passTime(200);
        field(cargo, R.id.line2).setText("201");
        clickText(cargo, "שלח");
        // A number in line2 without its partner in line3 fails the check.
        NotifyUserScreen error = notice(cargo, -1);
        assertEquals(cargo.getString(R.string.Cargo_Error_Title), text(error, R.id.txtTitle));
        click(error, R.id.txtConfirm);

        field(cargo, R.id.line3).setText("101");
        // Adding the pair clears line2 and puts one row in the list.
        clickText(cargo, "הוסף לרשימה");
        assertEquals("", field(cargo, R.id.line2).getText().toString());
        assertEquals(1, ((ListView) cargo.findViewById(R.id.lstCargoData)).getAdapter().getCount());
        clickText(cargo, "שלח");
        assertEquals(8890, shadowOf(cargo).getResultCode());
        // Each pair is sent as line3, a space, then line2, followed by ,,, which gives 101 201,,,.
        assertEquals("101 201,,,", shadowOf(cargo).getResultIntent().getStringExtra("pdac.DATA_TO_SEND_DATA"));

        close(cargo);
        EnterCargoData next = open(EnterCargoData.class);
        passTime(200);
        // After a send, a new screen has no adapter at all, not an empty one.
        assertNull(((ListView) next.findViewById(R.id.lstCargoData)).getAdapter());
    }

    @Test
    public void cargoDraftSurvivesAPause() {
        ActivityController<EnterCargoData> first = Robolectric.buildActivity(EnterCargoData.class).setup();
        passTime(200);
        field(first.get(), R.id.line2).setText("201");
        field(first.get(), R.id.line3).setText("101");
        clickText(first.get(), "הוסף לרשימה");
        field(first.get(), R.id.line2).setText("202");
        // The screen is paused with one pair listed and a half-entered 202 in line2.
        first.pause().stop();
        EnterCargoData again = open(EnterCargoData.class);
        passTime(200);
        // The new instance restores both the listed pair and the pending 202, and sending still
        // needs line3.
        assertEquals("202", field(again, R.id.line2).getText().toString());
        clickText(again, "שלח");
        NotifyUserScreen error = notice(again, -1);
        click(error, R.id.txtConfirm);
        field(again, R.id.line3).setText("102");
        clickText(again, "שלח");
        // Pairs are joined by a semicolon, giving 101 201;102 202,,,.
        assertEquals("101 201;102 202,,,", shadowOf(again).getResultIntent().getStringExtra("pdac.DATA_TO_SEND_DATA"));
    }

    @Test
    public void workStatusIdIsCheckedAndConfirmed() {
        EnterWorkStatus status = open(EnterWorkStatus.class);
        // Option 1 opens CheckStatusRelase, and confirming with no ID there gives a notice titled
        // בדיקת ת.ז.
        click(status, R.id.btnOption1);
        CheckStatusRelase release = next(CheckStatusRelase.class);
        click(release, R.id.btnConfirm);
        assertEquals("בדיקת ת.ז", text(notice(release, -1), R.id.txtTitle));

        field(release, R.id.line2).setText("77778888");
        click(release, R.id.btnConfirm);
        // The entered ID is stored as pdac.Officer_ID before ConfirmStatusRelease starts.
        assertEquals("77778888", prefs().getString("pdac.Officer_ID", null));
        ConfirmStatusRelease cancel = next(ConfirmStatusRelease.class);
        click(cancel, R.id.btnCancel);
        deliver(release, cancel);
        // Cancelling the confirmation returns to the ID screen, which stays open.
        assertFalse(release.isFinishing());

        click(release, R.id.btnConfirm);
        ConfirmStatusRelease confirm = next(ConfirmStatusRelease.class);
        // The confirmation hides its menu button; confirming passes a result to CheckStatusRelase
        // and on to EnterWorkStatus, which ends with 8890.
        assertEquals(View.GONE, confirm.findViewById(R.id.btnMenu).getVisibility());
        click(confirm, R.id.btnConfirm);
        deliver(release, confirm);
        deliver(status, release);
        assertEquals(8890, shadowOf(status).getResultCode());
    }

    @Test
    public void workStatusExitLeaves8889() {
        EnterWorkStatus status = open(EnterWorkStatus.class);
        // Option 3 finishes the screen at once with 8889.
        click(status, R.id.btnOption3);
        assertTrue(status.isFinishing());
        assertEquals(8889, shadowOf(status).getResultCode());
    }

    @Test
    public void approverIdTakesFourToNineCharacters() {
        AskForID ask = open(AskForID.class);
        View confirm = ask.findViewById(R.id.btnConfirm);
        // Empty input shows a toast, and three characters keep confirm disabled.
        click(ask, R.id.btnConfirm);
        assertEquals("אנא הכנס ת.ז או העבר כרטיס", ShadowToast.getTextOfLatestToast());
        type(ask, R.id.txtInput, "123");
        assertFalse(confirm.isEnabled());
        // Ten characters enable confirm, yet the returned pdac.ID is only the first nine,
        // 123456789.
        type(ask, R.id.txtInput, "1234567890");
        assertTrue(confirm.isEnabled());
        click(ask, R.id.btnConfirm);
        assertEquals(8890, shadowOf(ask).getResultCode());
        assertEquals("123456789", shadowOf(ask).getResultIntent().getStringExtra("pdac.ID"));

        AskForID cancelled = open(AskForID.class);
        // Cancel ends with 8889.
        click(cancelled, R.id.btnCancel);
        assertEquals(8889, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void resetClearsTheIdentityAndAsksForAPlate() {
        knownDriver();
        // Identity, verification flag and link MAC are all stored, so the reset has something to
        // wipe.
        prefs().edit().putBoolean("pdac.isVerified", true).putString("netivim.starlink.mac", "19:23:AC:19:02:3D").commit();
        ReportWindow report = open(ReportWindow.class);
        clickText(report, "תפריט");
        HelpScreen help = next(HelpScreen.class);
        clickText(help, "מחיקת כל הנתונים");
        assertEquals(help.getString(R.string.are_you_sure_delete_data_body), dialogMessage());
        // Confirming the dialog performs the reset, and idle lets its work run.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Plate, ID and MAC are removed, so each reads as null.
        assertNull(prefs().getString("pdac.CarPlate", null));
        assertNull(prefs().getString("pdac.DriverID", null));
        assertNull(prefs().getString("netivim.starlink.mac", null));
        // getBoolean with a default of true returns false, so isVerified is written as false
        // rather than removed.
        assertFalse(prefs().getBoolean("pdac.isVerified", true));
        // The officer ID is set back to Const.DEFAULT_OFFICER_ID rather than removed.
        assertEquals(Const.DEFAULT_OFFICER_ID, prefs().getString("pdac.Officer_ID", null));
        assertEquals(help.getString(R.string.Card_Status_Not_Verified), Global.cardState);
        // HelpScreen ends with FORCE_NEW_RIDE, and handing that result to ReportWindow starts
        // AskCarPlate.
        assertEquals(Const.FORCE_NEW_RIDE, shadowOf(help).getResultCode());
        deliver(report, help);
        next(AskCarPlate.class);
    }

    @Test
    public void settingsOpenLogsAndHelpPages() {
        HelpScreen help = open(HelpScreen.class);
        clickText(help, "יומן אירועים");
        next(LogScreen.class);
        for (String page : new String[]{"מדריך הסעים", "מדריך תובלה", "סרטוני הדרכה"}) {
            clickText(help, page);
            // clickText already idles, so each browser intent is read straight from the queue
            // without awaiting.
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Each of the three pages opens an http URL through ACTION_VIEW.
            assertTrue(view.getDataString().startsWith("http://"));
        }
    }

    @Test
    public void noticeShowsUpdatesAndCountsDown() {
        Activity host = open(LogScreen.class);
        Global.self.NotifyUser(host, "כותרת", "הודעה", -1);
        NotifyUserScreen notice = next(NotifyUserScreen.class);
        assertEquals("כותרת", text(notice, R.id.txtTitle));
        // A second NotifyUser while the notice is up updates the open screen's message, and no new
        // screen is taken.
        Global.self.NotifyUser(host, "כותרת 2", "הודעה 2", -1);
        idle();
        assertEquals("הודעה 2", text(notice, R.id.txtMessage));
        click(notice, R.id.txtConfirm);
        assertEquals(Activity.RESULT_OK, shadowOf(notice).getResultCode());

        // END_PRGORAM makes the confirm label count down from 4, one step per second.
        Global.self.NotifyUser(host, "סיום", "", Const.END_PRGORAM);
        NotifyUserScreen countdown = next(NotifyUserScreen.class);
        assertEquals(countdown.getString(R.string.Button_Confirm) + " (4)", text(countdown, R.id.txtConfirm));
        passTime(1000);
        assertEquals(countdown.getString(R.string.Button_Confirm) + " (3)", text(countdown, R.id.txtConfirm));
        // After four seconds in all, the notice finishes by itself with RESULT_OK.
        passTime(3000);
        assertTrue(countdown.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(countdown).getResultCode());
    }
}
