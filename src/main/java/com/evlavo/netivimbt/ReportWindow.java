/*
 * Screen from which the driver reports in. SendReport moves a pending car plate into the saved
 * plate and asks Global.self.SendData to send the report, and onActivityResult reacts to the
 * result. A failed or abandoned send puts the plate back into pending, so a retry follows the same
 * path. If a PO number is already stored, the screen skips straight to StartScreen. While visible
 * it registers itself with Global.self as the active window and handles the location and bluetooth
 * permission results.
 */
package com.evlavo.netivimbt;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.TextView;

public class ReportWindow extends BackgroundActivity implements BasicFunctions{

    /**
     * Set when the help menu opens, so that its return is not taken as an abandoned send that
     * would roll back the plate.
     */
    private boolean didOpenHelpScreen = false;
    /**
     * The pending plate in pdac.tempCarPlate moves into pdac.CarPlate before sending, and
     * roolbackSavedCarPlate reverses that on failure. Without a pending plate nothing is sent and
     * AskCarPlate replaces this screen.
     */
    public void SendReport(View view){

        SharedPreferences globalPref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = globalPref.edit();

        String tempCarPlate = globalPref.getString("pdac.tempCarPlate", null);
        if(tempCarPlate != null){
            editor.putString("pdac.tempCarPlate",null);
            editor.putString("pdac.CarPlate",tempCarPlate);
            editor.apply();
        }
        else {
            Intent intent = new Intent(this, AskCarPlate.class);
            startActivity(intent);
            finish();
            return;
        }

        String globalID=globalPref.getString("pdac.DriverID",null);

        // Once the driver is on record, send event 6 directly (request SEND_DATA). Otherwise send the
        // driver first (request SEND_DRIVER_DATA); onActivityResult chains SEND_DATA after it succeeds.
        if (globalPref.getBoolean("pdac.didSendDriverToServer", false)){
            Global.self.SendData(this,globalID,Const.Report_In,null,6,Const.SEND_DATA);
        }
        else {
            Global.self.SendData(this,globalID,Const.Driver_Arrived,null,1,Const.SEND_DRIVER_DATA);
        }
    }

    @Override
    public void InitTitles() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportin_window);

        TextView cardStatus=findViewById(R.id.cardStatus);
        // The status card takes its colour and text from Global's shared state and is clipped to a
        // rectangle with a corner radius of 150 px.
        cardStatus.setBackgroundResource(Global.backgroundColor);
        cardStatus.setText(Global.cardState);

        cardStatus.setClipToOutline(true);
        cardStatus.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 150);
            }
        });

        InitTitles();

        // onRequestPermissionsResult runs managePermissions again after every permission result.
        Global.self.managePermissions(this, this);

        // A stored PO number means a task is already in progress, so StartScreen opens in place of
        // this screen.
        if(OngingTask()){
            OpenStartScreen();
            finish();
        }
    }

    private boolean OngingTask(){
        SharedPreferences globalPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        return (globalPref.getString("pdac.PONum", null) != null);
    }


    @Override
    public void Confirm(View v) {

    }

    @Override
    public void Option1(View v) {

    }

    @Override
    public void Option2(View v) {

    }

    @Override
    public void Option3(View v) {

    }

    @Override
    public void Cancel(View v) {

    }

    @Override
    public void HideButtons() {

    }

    @Override
    public void OpenNextWindow() {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        Global.self.destroyApp();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen becomes visible it registers as Global's active window and drops
        // any BLE connection.
        Global.self.SetActiveWindow(this);

        Global.self.disconnectFromBleDevice();
    }


    @Override
    protected void onResume() {
        super.onResume();

        Global.self.SetActiveWindow(this);

        Global.self.checkLocationService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering on pause means Global does not address a screen in the background;
        // onResume registers it again.
        Global.self.SetActiveWindowNull(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, and an empty array counts as a denial.
        switch (requestCode) {

            // location permission request
            case 42: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Global.self.userEnabledLocation();
                } else {
                    Global.self.userDisabledLocation(this);
                }
                break;
            }

            // bluetooth permission request
            case 51: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Global.self.userEnabledBluetooth();
                } else {
                    Global.self.userDisabledBluetooth(this);
                }
                break;
            }
        }

        Global.self.managePermissions(this, this);
    }

    public void ShowMenu(View view) {
        didOpenHelpScreen = true;
        Intent intentHelp = new Intent(this, HelpScreen.class);
        // The help screen's return comes back under the ENTER_DRIVER_ID code.
        startActivityForResult(intentHelp, Const.ENTER_DRIVER_ID);
    }

    /**
     * Clears Global.self.SendingData and forwards this screen's CalledFromSplash extra, which
     * defaults to false. Callers finish this activity themselves.
     */
    private void OpenStartScreen(){
        Intent intent = new Intent(this, StartScreen.class);
        Global.self.SendingData = false;
        intent.putExtra("CalledFromSplash", getIntent().getBooleanExtra("CalledFromSplash", false));
        startActivity(intent);
    }

    /**
     * Undoes SendReport's promotion of the plate. For example, CarPlate holding a plate and
     * tempCarPlate holding null become tempCarPlate holding the plate and CarPlate holding null,
     * so the next SendReport finds the plate pending again.
     */
    private void roolbackSavedCarPlate(){
        SharedPreferences globalPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = globalPref.edit();

        editor.putString("pdac.tempCarPlate",globalPref.getString("pdac.CarPlate",null));
        editor.putString("pdac.CarPlate",null);
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result_Bad means the send failed: the plate goes back to pending and the user sees an error.
        if(resultCode == Const.Result_Bad){
            Log.d("ReportWindow", "Sending data to server did return error.");
            roolbackSavedCarPlate();
            Global.self.ShowMessage(getString(R.string.attention_title), getString(R.string.Send_Fail), this, null);
        }
        else if(resultCode == Const.Result_Good){
            // Success for SEND_DATA (event sent) ends the flow at the start screen.
            if(requestCode == Const.SEND_DATA) {
                OpenStartScreen();
                finish();
            }
            else if(requestCode == Const.SEND_DRIVER_DATA){
                SharedPreferences globalPref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = globalPref.edit();

                String globalID=globalPref.getString("pdac.DriverID", null);

                // The flag is stored before event 6 is sent, so later reports skip the driver step
                // even if this send fails.
                editor.putBoolean("pdac.didSendDriverToServer", true);
                editor.apply();
                Global.self.SendData(this,globalID,Const.Report_In,null,6,Const.SEND_DATA);
            }
        }
        else if(resultCode == Const.FORCE_NEW_RIDE){
            // The user goes back to AskCarPlate for a fresh plate, and this screen closes.
            Log.d("ClearData", "ReportWindow Clear Data");
            Intent intent = new Intent(this, AskCarPlate.class);
            startActivity(intent);
            finish();
        }
        else {
            // Any other result, such as a cancelled send, rolls the plate back, except when the
            // help screen is the one returning. The flag is cleared either way.
            if(!didOpenHelpScreen) {
                roolbackSavedCarPlate();
            }
            didOpenHelpScreen = false;
        }
    }
}
