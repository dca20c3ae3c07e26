/*
 * Runs the drive and work-status actions of a running task as a chain of child activities. An
 * option button sets the EndDrive field and goes either straight on or through AskForID, then
 * ContinueDrive picks a data screen or sends at once by the stored drive type. Each child's answer
 * returns to onActivityResult under its request code, which carries the chain on: a stored officer
 * leads to ContinueDrive, collected data leads to SendDrive, and a good end-drive send leads to
 * EndTask. The EndDrive field and the shared preferences are the state that lasts between these
 * round trips, and Global.self carries out every send.
 */
package com.evlavo.netivimbt.middlemenu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evlavo.netivimbt.AskCarPlate;
import com.evlavo.netivimbt.BackgroundActivity;
import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.HelpScreen;
import com.evlavo.netivimbt.R;
import com.evlavo.netivimbt.changeworkstatus.EnterWorkStatus;
import com.evlavo.netivimbt.transport.cargo.EnterCargoData;
import com.evlavo.netivimbt.transport.fuel.extra.EnterFuelData;

/**
 * The screen of a running task: next drive, end drive and change of work status. Fuel and cargo
 * drives collect their data first; an end drive that was sent closes the task.
 */
public class MiddleMenu extends BackgroundActivity implements BasicFunctions {

    /**
     * True while the drive being approved is the task's last one.
     */
    boolean EndDrive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_multi_choice);

        // The card line shows whatever card state and colour Global holds when the screen is
        // created.
        TextView cardStatus = findViewById(R.id.cardStatus);
        cardStatus.setVisibility(View.VISIBLE);
        cardStatus.setBackgroundResource(Global.backgroundColor);
        cardStatus.setText(Global.cardState);

        HideButtons();
        InitTitles();
        // Paired with SetActiveWindowNull in onPause, and set again in onResume, so this screen is
        // registered with Global only between resume and pause.
        Global.self.SetActiveWindow(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.self.SetActiveWindow(this);
        Global.self.checkLocationService();
        // The last event changes with every send.
        InitTitles();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.self.SetActiveWindowNull(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy of this screen, including the finish() calls in onActivityResult.
        Global.self.destroyApp();
    }

    @Override
    public void HideButtons() {
        findViewById(R.id.txtInput).setVisibility(View.GONE);
        findViewById(R.id.btnMenu).setVisibility(View.VISIBLE);
    }

    @Override
    public void InitTitles() {
        // With no task details stored, the title starts with an empty string and shows only the
        // last event.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ((TextView) findViewById(txtTitle)).setText(prefs.getString(Const.TaskDetails, "")
                + "\nאירוע אחרון: " + Global.self.GetLastEvent());
        ((TextView) findViewById(TxtOpt1)).setText(R.string.Event_Code_NewDrive);
        ((TextView) findViewById(TxtOpt2)).setText(R.string.Event_Code_EndDrive);
        ((TextView) findViewById(TxtOpt3)).setText("שינוי סטטוס עבודה");
    }

    public void ShowMenu(View v) {
        startActivityForResult(new Intent(this, HelpScreen.class), Const.ENTER_DRIVER_ID);
    }

    @Override
    public void Option1(View v) {
        StartDrive(false);
    }

    @Override
    public void Option2(View v) {
        StartDrive(true);
    }

    @Override
    public void Option3(View v) {
        // A Result_Good from EnterWorkStatus comes back under ACTION_SignOut, where the pause or
        // resume is sent.
        startActivityForResult(new Intent(this, EnterWorkStatus.class), Const.ACTION_SignOut);
    }

    /**
     * A verified card already gives the approving officer; otherwise AskForID asks for one.
     */
    private void StartDrive(boolean endDrive) {
        // This must be set first: the request codes, the action in SendDrive and the branches in
        // onActivityResult all read the field, not a parameter.
        EndDrive = endDrive;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With a verified card no officer ID is asked for; the stored Officer_ID is used as it is.
        if (prefs.getBoolean(Const.isVerified, false)) {
            ContinueDrive();
        } else {
            // Both request codes reach the same case in onActivityResult, so the EndDrive field,
            // not the code, decides which drive is sent.
            startActivityForResult(new Intent(this, AskForID.class),
                    EndDrive ? Const.ACTION_EndRide : Const.ACTION_NewRide);
        }
    }

    /**
     * Fuel and cargo open their data screen first; transport and other send at once.
     */
    private void ContinueDrive() {
        // A missing drive type gives "", which falls through to the "other" branch.
        String driveType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString(Const.DRIVE_TYPE, "");
        Intent i = null;
        int requestCode = 0;
        // Example: drive type "CARGO" with EndDrive true opens EnterCargoData under
        // SAVE_CARGO_DATA_END_DRIVE, and its good result is then sent under
        // SEND_DATA_CARGO_END_DRIVE.
        if (driveType.equals("GAS")) {
            i = new Intent(this, EnterFuelData.class);
            requestCode = EndDrive ? Const.SAVE_FUEL_DATA_END_DRIVE : Const.SAVE_FUEL_DATA_NEXT_DRIVE;
        } else if (driveType.equals("CARGO")) {
            i = new Intent(this, EnterCargoData.class);
            requestCode = EndDrive ? Const.SAVE_CARGO_DATA_END_DRIVE : Const.SAVE_CARGO_DATA_NEXT_DRIVE;
        } else if (driveType.equals("TRANSPORT")) {
            SendDrive(null, EndDrive ? Const.SEND_DATA_TRANSPORT_END_DRIVE : Const.SEND_DATA_TRANSPORT_NEXT_DRIVE);
        } else {
            SendDrive(null, EndDrive ? Const.SEND_DATA_OTHER_END_DRIVE : Const.SEND_DATA_OTHER_NEXT_DRIVE);
        }
        if (i != null) {
            i.putExtra(Const.EndDrive, EndDrive);
            startActivityForResult(i, requestCode);
        }
    }

    private void SendDrive(String data, int requestCode) {
        // The action string is passed both as text and parsed as an int, so End_Drive and
        // Start_NextDrive must hold decimal digits or Integer.parseInt throws.
        String action = EndDrive ? Const.End_Drive : Const.Start_NextDrive;
        Global.self.SendData(this, OfficerId(), action, data, Integer.parseInt(action), requestCode);
    }

    private String OfficerId() {
        // Gives "" when no officer is stored.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString(Const.Officer_ID, "");
    }

    /**
     * The task is over: its keys go, so StartScreen starts a new one, and the countdown notice
     * closes this screen. The officer stays as the app keeps it: the verified card's or the default.
     */
    private void EndTask() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The officer is chosen before anything is cleared: a verified card keeps its stored ID,
        // and any other case falls back to DEFAULT_OFFICER_ID.
        String officer = prefs.getBoolean(Const.isVerified, false) ? OfficerId() : Const.DEFAULT_OFFICER_ID;
        Global.self.ClearDta();
        prefs.edit().putString(Const.Officer_ID, officer)
                .remove(Const.PONum).remove(Const.TaskDetails).remove(Const.Charge).apply();
        Global.self.NotifyUser(this, "סיום משימה", "המשימה הסתיימה", Const.END_PRGORAM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked before the switch, so a FORCE_NEW_RIDE from any child overrides every request
        // code and restarts the flow at AskCarPlate.
        if (resultCode == Const.FORCE_NEW_RIDE) {
            startActivity(new Intent(this, AskCarPlate.class));
            finish();
            return;
        }

        switch (requestCode) {
            case Const.ACTION_NewRide:
            case Const.ACTION_EndRide:
                if (resultCode == Const.Result_Good) {
                    // With a good result this reads data without a null check. The ID is stored
                    // first, so that SendDrive, through OfficerId, sends the officer just entered.
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                            .putString(Const.Officer_ID, data.getStringExtra(Const.ASK_ID)).apply();
                    ContinueDrive();
                }
                break;
            case Const.SAVE_FUEL_DATA_NEXT_DRIVE:
            case Const.SAVE_FUEL_DATA_END_DRIVE:
                // EnterFuelData sets Result_Good before it checks, so a back press brings no data.
                if (resultCode == Const.Result_Good && data != null)
                    SendDrive(data.getStringExtra(Const.DATA_TAG),
                            EndDrive ? Const.SEND_DATA_FUEL_END_DRIVE : Const.SEND_DATA_FUEL_NEXT_DRIVE);
                break;
            case Const.SAVE_CARGO_DATA_NEXT_DRIVE:
            case Const.SAVE_CARGO_DATA_END_DRIVE:
                // Handled as the fuel case above: without data or a good result nothing is sent.
                if (resultCode == Const.Result_Good && data != null)
                    SendDrive(data.getStringExtra(Const.DATA_TAG),
                            EndDrive ? Const.SEND_DATA_CARGO_END_DRIVE : Const.SEND_DATA_CARGO_NEXT_DRIVE);
                break;
            case Const.ACTION_SignOut:
                if (resultCode == Const.Result_Good) {
                    // Example: if the last event is the sign-out event, the worker is taken as
                    // released, so Resume_Task is sent under SEND_DATA_SIGNIN; any other last
                    // event sends Pause_Task under SEND_DATA_SIGNOUT.
                    boolean released = Global.self.GetLastEvent().equals(getString(R.string.Event_Code_SingOut));
                    String action = released ? Const.Resume_Task : Const.Pause_Task;
                    Global.self.SendData(this, OfficerId(), action, null, Integer.parseInt(action),
                            released ? Const.SEND_DATA_SIGNIN : Const.SEND_DATA_SIGNOUT);
                }
                break;
            case Const.SEND_DATA_FUEL_END_DRIVE:
            case Const.SEND_DATA_CARGO_END_DRIVE:
            case Const.SEND_DATA_TRANSPORT_END_DRIVE:
            case Const.SEND_DATA_OTHER_END_DRIVE:
                // Only a good end-drive send ends the task. A failed one leaves the task and its
                // keys in place.
                if (resultCode == Const.Result_Good)
                    EndTask();
                break;
            case Const.END_PRGORAM:
                // Result_Exit passes the exit on to the activity that started this screen.
                setResult(Const.Result_Exit);
                finish();
                break;
        }
    }

    @Override
    public void Confirm(View v) {
    }

    @Override
    public void Cancel(View v) {
    }

    @Override
    public void OpenNextWindow() {
    }
}
