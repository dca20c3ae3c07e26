/*
 * Robolectric tests start a task on StartScreen and carry it through MiddleMenu's options,
 * checking each web message and the preferences and logs left behind. startCargoTask fills order
 * 42, picks a cargo kind and sends event 1. send confirms the open SendDataWindow, waits for
 * Send_OK, closes it and delivers its result so the flow goes on from the opener. approve and
 * changeStatus walk the officer-ID and work-status screens, delivering each result back to its
 * opener before the next step.
 */
package com.evlavo.netivimbt;

import static com.evlavo.netivimbt.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evlavo.netivimbt.SendData.SendDataWindow;
import com.evlavo.netivimbt.changeworkstatus.CheckStatusRelase;
import com.evlavo.netivimbt.changeworkstatus.CheckStatusSignBack;
import com.evlavo.netivimbt.changeworkstatus.ConfirmSignBack;
import com.evlavo.netivimbt.changeworkstatus.ConfirmStatusRelease;
import com.evlavo.netivimbt.changeworkstatus.EnterWorkStatus;
import com.evlavo.netivimbt.middlemenu.AskForID;
import com.evlavo.netivimbt.middlemenu.MiddleMenu;
import com.evlavo.netivimbt.transport.cargo.EnterCargoData;
import com.evlavo.netivimbt.transport.fuel.extra.EnterFuelData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Start a task on StartScreen and run it on MiddleMenu. */
@RunWith(RobolectricTestRunner.class)
public class TaskFlowTest {

    @Before
    public void setUp() {
        web();
        // Every test starts with sends that succeed and a driver set up, whose ID 123456789 later
        // appears as DriverTZ.
        knownDriver();
    }

    private static TextView field(Activity a, int line) {
        // Each form line is a layout holding its own txtInput, so the line is found first and the
        // input inside it.
        return (TextView) a.findViewById(line).findViewById(R.id.txtInput);
    }

    /** Confirms SendDataWindow, checks the stand-in took it, closes it and hands its result back. */
    private static Map<String, String> send(Activity opener) {
        SendDataWindow send = next(SendDataWindow.class);
        clickText(send, send.getString(R.string.Button_Confirm));
        await("send result", () -> send.findViewById(R.id.txtSendStatus).getVisibility() == View.VISIBLE);
        assertEquals(send.getString(R.string.Send_OK), text(send, R.id.txtSendStatus));
        clickText(send, send.getString(R.string.Button_Confirm));
        deliver(opener, send);
        return lastWebMessage();
    }

    /** Order 42 of the cargo kind given ("דלק", "מטען", "אחר"), sent; MiddleMenu opens. */
    private static MiddleMenu startCargoTask(String kind) {
        StartScreen start = open(StartScreen.class);
        field(start, R.id.line2).setText("42");
        // btnConfirm picks the cargo branch, whose kinds are then chosen by label; btnCancel picks
        // transport instead, as the passengers test shows.
        click(start, R.id.btnConfirm);
        clickText(start, kind);
        click(start, R.id.ConfirmButton);
        Map<String, String> sent = send(start);
        // Starting a task is event 1 with the order number; StartScreen finishes and MiddleMenu
        // opens.
        assertEquals("1", sent.get("EventType"));
        assertEquals("42", sent.get("WorkOrderNumber"));
        assertTrue(start.isFinishing());
        return next(MiddleMenu.class);
    }

    @Test
    public void fuelTaskStartsWithEvent1AndOpensTheTask() {
        startCargoTask("דלק");
        Map<String, String> sent = lastWebMessage();
        // Fuel maps to WorkType 1 and WorkDetails 1; the order is kept in pdac.PONum and the task
        // details text is stored.
        assertEquals("1", sent.get("WorkType"));
        assertEquals("1", sent.get("WorkDetails"));
        assertEquals("42", prefs().getString("pdac.PONum", null));
        assertEquals("סוג עבודה: תובלה - דלק", prefs().getString("pdac.Task.Details", null));
        // A fuel start logs event 4 first, where a transport start logs 5.
        assertEquals(4, Global.self.Logs.get(0).Event);
    }

    @Test
    public void transportTaskCarriesAtMostTwoDigitsOfPassengers() {
        StartScreen start = open(StartScreen.class);
        field(start, R.id.line2).setText("42");
        // btnCancel picks transport and shows the passenger line; typing 123 is cut to 12, which
        // is sent as WorkDetails with WorkType 2.
        click(start, R.id.btnCancel);
        assertEquals(View.VISIBLE, start.findViewById(R.id.line3).getVisibility());
        field(start, R.id.line3).setText("123");
        assertEquals("12", field(start, R.id.line3).getText().toString());
        click(start, R.id.ConfirmButton);

        Map<String, String> sent = send(start);
        assertEquals("2", sent.get("WorkType"));
        assertEquals("12", sent.get("WorkDetails"));
        assertEquals(5, Global.self.Logs.get(0).Event);
        next(MiddleMenu.class);
    }

    @Test
    public void missingOrderOrTypeShowsTheNotice() {
        StartScreen start = open(StartScreen.class);
        // With neither order nor type Confirm brings the notice; after it is dismissed, an order
        // alone with no chosen type brings it again.
        click(start, R.id.ConfirmButton);
        NotifyUserScreen notice = next(NotifyUserScreen.class);
        assertEquals(start.getString(R.string.Popup_title), text(notice, R.id.txtTitle));
        click(notice, R.id.txtConfirm);

        field(start, R.id.line2).setText("42");
        click(start, R.id.ConfirmButton);
        next(NotifyUserScreen.class);
    }

    @Test
    public void clearedDataAsksForATypeAgain() {
        StartScreen start = open(StartScreen.class);
        field(start, R.id.line2).setText("42");
        click(start, R.id.btnConfirm);
        clickText(start, "מטען");
        // Result 1026 opens AskCarPlate, and the next StartScreen has no chosen type, so an order
        // alone brings the notice.
        start.onActivityResult(0, 1026, null);
        next(AskCarPlate.class);
        close(start);

        StartScreen again = open(StartScreen.class);
        // Idling 200 ms lets work the new screen posted run before the form is filled.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        field(again, R.id.line2).setText("42");
        click(again, R.id.ConfirmButton);
        next(NotifyUserScreen.class);
    }

    @Test
    public void draftSurvivesAPauseOnce() {
        ActivityController<StartScreen> first = Robolectric.buildActivity(StartScreen.class).setup();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        field(first.get(), R.id.line2).setText("42");
        click(first.get(), R.id.btnConfirm);
        clickText(first.get(), "מטען");
        // Destroying the screen keeps its draft; drive_type is blanked here to show the next
        // StartScreen restores CARGO from the draft.
        first.pause().stop().destroy();
        prefs().edit().putString("pdac.drive_type", "").commit();

        StartScreen again = open(StartScreen.class);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("42", field(again, R.id.line2).getText().toString());
        // The expected text ends in a space, which an exact match needs.
        assertEquals("סוג עבודה: תובלה - מטען ", text(again, R.id.txtVerifyWork));
        assertEquals("CARGO", prefs().getString("pdac.drive_type", null));
        // After the draft is restored, pdac.tmpValue2 reads empty.
        assertEquals("", prefs().getString("pdac.tmpValue2", null));
    }

    @Test
    public void ongoingTaskGoesStraightToTheTask() {
        // A stored PONum alone sends StartScreen straight to MiddleMenu with extra OngingTask
        // TRUE.
        prefs().edit().putString("pdac.PONum", "42").commit();
        StartScreen start = open(StartScreen.class);
        MiddleMenu task = next(MiddleMenu.class);
        assertEquals("TRUE", task.getIntent().getStringExtra("OngingTask"));
        assertTrue(start.isFinishing());
    }

    /** The approving officer typed on AskForID, as when no card was read. */
    private static void approve(MiddleMenu task, String officer) {
        AskForID ask = next(AskForID.class);
        type(ask, R.id.txtInput, officer);
        click(ask, R.id.btnConfirm);
        // The typed ID is stored as pdac.Officer_ID only after AskForID's result reaches
        // MiddleMenu.
        deliver(task, ask);
        assertEquals(officer, prefs().getString("pdac.Officer_ID", null));
    }

    @Test
    public void cargoNextDriveSendsItsPairs() {
        MiddleMenu task = startCargoTask("מטען");
        assertTrue(text(task, R.id.txtTitle), text(task, R.id.txtTitle).contains("תובלה - מטען"));
        click(task, R.id.btnOption1);
        approve(task, "55556666");

        EnterCargoData cargo = next(EnterCargoData.class);
        field(cargo, R.id.line2).setText("201");
        field(cargo, R.id.line3).setText("101");
        // The first label button adds the typed pair to the list; the second sends, taking the
        // pair still in the fields.
        clickText(cargo, "הוסף לרשימה");
        field(cargo, R.id.line2).setText("202");
        field(cargo, R.id.line3).setText("102");
        clickText(cargo, "שלח");
        deliver(task, cargo);

        Map<String, String> sent = send(task);
        assertEquals("2", sent.get("EventType"));
        assertEquals("55556666", sent.get("OfficerTZ"));
        // Pairs are joined with ';' and each puts line3 before line2: 201/101 gives "101 201",
        // 202/102 gives "102 202".
        assertEquals("101 201;102 202", sent.get("WorkInfo1"));
        assertEquals("123456789", sent.get("DriverTZ"));
    }

    @Test
    public void fuelEndDriveSendsItsFieldsAndEndsTheTask() {
        MiddleMenu task = startCargoTask("דלק");
        click(task, R.id.btnOption2);
        approve(task, "55556666");

        EnterFuelData fuel = next(EnterFuelData.class);
        // Idles before typing so the screen's posted work runs first.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        field(fuel, R.id.line2).setText("12.5");
        field(fuel, R.id.line3).setText("3");
        field(fuel, R.id.line4).setText("40");
        clickText(fuel, fuel.getString(R.string.Button_Confirm));
        deliver(task, fuel);

        Map<String, String> sent = send(task);
        // Ending the drive is event 3 with the three lines as WorkInfo1 to WorkInfo3, and
        // pdac.PONum is removed.
        assertEquals("3", sent.get("EventType"));
        assertEquals("12.5", sent.get("WorkInfo1"));
        assertEquals("3", sent.get("WorkInfo2"));
        assertEquals("40", sent.get("WorkInfo3"));
        assertNull(prefs().getString("pdac.PONum", null));

        NotifyUserScreen end = next(NotifyUserScreen.class);
        // The end notice finishes itself within five seconds of idling; delivering it makes
        // MiddleMenu finish with Result_Exit.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(end.isFinishing());
        deliver(task, end);
        assertEquals(Const.Result_Exit, shadowOf(task).getResultCode());
        assertTrue(task.isFinishing());

        startCargoTask("אחר");
        // The next task sends DEFAULT_OFFICER_ID rather than 55556666, so ending a task drops the
        // approved officer.
        assertEquals(Const.DEFAULT_OFFICER_ID, lastWebMessage().get("OfficerTZ"));
    }

    /** Work status on MiddleMenu: the option chosen, the ID typed and confirmed, then the send. */
    private static Map<String, String> changeStatus(MiddleMenu task, int option,
            Class<? extends Activity> check, Class<? extends Activity> confirm) {
        // Results go back innermost first: confirm to ID screen, ID screen to status, status to
        // task, and only then does the send open.
        click(task, R.id.btnOption3);
        EnterWorkStatus status = next(EnterWorkStatus.class);
        click(status, option);
        Activity id = next(check);
        field(id, R.id.line2).setText("77778888");
        click(id, R.id.btnConfirm);
        Activity yes = next(confirm);
        click(yes, R.id.btnConfirm);
        deliver(id, yes);
        deliver(status, id);
        deliver(task, status);
        return send(task);
    }

    @Test
    public void workStatusSendsReleaseThenSignBack() {
        MiddleMenu task = startCargoTask("אחר");
        Map<String, String> sent = changeStatus(task, R.id.btnOption1, CheckStatusRelase.class, ConfirmStatusRelease.class);
        // Release is event 4 and sign-back event 5, each with the typed 77778888 as OfficerTZ.
        assertEquals("4", sent.get("EventType"));
        assertEquals("77778888", sent.get("OfficerTZ"));
        sent = changeStatus(task, R.id.btnOption2, CheckStatusSignBack.class, ConfirmSignBack.class);
        assertEquals("5", sent.get("EventType"));
    }
}
