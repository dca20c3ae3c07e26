/*
 * Asks the driver for a car plate and checks it with the server before moving on. Confirm starts a
 * CheckNetivimSupportTask, and its reply comes back in onServerCommResult. A valid reply stores
 * the plate, MAC and serial in shared preferences, and in Global when found.
 * handleUserEnteredCarPlate then either finishes, when the screen was opened as a send prompt, or
 * opens the driver-ID or report screen. When the plate is not yet registered, a message is shown
 * and popupHandler resumes the same flow.
 */
package com.evlavo.netivimbt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavo.netivimbt.network.CheckNetivimSupportParser;
import com.evlavo.netivimbt.network.CheckNetivimSupportTask;
import com.evlavo.netivimbt.network.ServerCommResultCallback;

public class AskCarPlate extends Activity implements BasicFunctions, ServerCommResultCallback {

    EditText ID;
    TextView Title;
    ImageView cancelBtnImage;
    ImageView confirmBtnImage;
    ProgressBar progBar;

    //region ===== NOTIFICATION HANDLERS =====
    //Handler for handling notifications to user
    Handler popupHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            // ShowMessage gets this handler only for the not-registered message, so a Result_Back
            // here continues the flow that a registered plate starts directly.
            if (msg.what == Const.Result_Back) {
                handleUserEnteredCarPlate();
            }
        }
    };

    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.self.SetActiveWindow(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.confirmscreen);
        findViewById(R.id.cardStatus).setVisibility(View.GONE);
        // initViews must run before the server reply arrives, because onServerCommResult uses
        // progBar and the buttons; InitTitles assigns ID, which Confirm reads.
        initViews();
        InitTitles();
        // Until a valid server reply replaces it with RESULT_OK, a caller sees Result_Back.
        setResult(Const.Result_Back);

        Global.self.stopBleRetryTimer();
    }

    private void initViews() {
        progBar = findViewById(R.id.prgSendToServerConfirm);

        LinearLayout confirmBtnLayout = findViewById(R.id.confirm_cancel_buttons_layout);

        //Init btns
        cancelBtnImage = confirmBtnLayout.findViewById(R.id.btnCancel);
        confirmBtnImage = confirmBtnLayout.findViewById(R.id.btnConfirm);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Global.self.checkLocationService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Global.self.destroyApp();
    }

    public void ShowMenu(View v) {
        Intent settingsIntent = new Intent(this, HelpScreen.class);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String driverIdFromServer = sharedPrefs.getString("pdac.DriverID", null);

        // With no stored driver ID, the help screen is asked to hide its set-ID option.
        if (null == driverIdFromServer)
            settingsIntent.putExtra("evlavo.netevim.DONT_SHOW_SET_ID", true);

        startActivityForResult(settingsIntent, Const.ENTER_DRIVER_ID);
    }

    @Override
    public void OpenNextWindow() {
    }

    @Override
    public void Cancel(View v) {
        finish();
    }

    @Override
    public void Confirm(View v) {
        // Check if id field is available for verification
        if (ID.getText().toString().length() > 0) {
            // Two fixed inputs switch the server base URL instead of checking a plate: "000"
            // selects test and "000000" selects production. Both clear the field and send nothing.
            if (ID.getText().toString().equals("000")) {
                Global.self.changeBaseURLToTest();
                ID.setText("");
            } else if (ID.getText().toString().equals("000000")) {
                Global.self.changeBaseURLToProduction();
                ID.setText("");
            }
            else {
                progBar.setVisibility(View.VISIBLE);
                // Input stays disabled until onServerCommResult re-enables it, so a second request
                // can't start while one is pending.
                disableViews();
                CheckNetivimSupportTask checkNetTask = new CheckNetivimSupportTask(ID.getText().toString(), this);
                checkNetTask.execute();
            }
        } else {
            Toast.makeText(this, "אנא הכנס לוחית רישוי", Toast.LENGTH_SHORT).show();
        }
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
    public void HideButtons() {
    }

    @Override
    public void InitTitles() {
        //Set Text for button
        ((TextView) findViewById(txtConfirm)).setText("אשר");
        ((TextView) findViewById(txtCancel)).setText("בטל");

        // Set ID
        ID = findViewById(txtInput);


        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String carPlate = sharedPrefs.getString("pdac.CarPlate", null);
        // The field is prefilled with the plate stored by an earlier send prompt.
        if (carPlate != null)
            ID.setText(carPlate);

        // Only the screens with ShowMenu show the shared layout's menu button
        findViewById(R.id.btnMenu).setVisibility(View.VISIBLE);

        // Set Title
        Title = findViewById(R.id.txtTitle);
        Title.setText("הקלד לוחית רישוי ברכב בו אתה נוהג/ת");
    }

    private void enableViews() {
        ID.setEnabled(true);
        cancelBtnImage.setEnabled(true);
        confirmBtnImage.setEnabled(true);
    }

    private void disableViews() {
        ID.setEnabled(false);
        cancelBtnImage.setEnabled(false);
        confirmBtnImage.setEnabled(false);
    }

    @Override
    public void onServerCommResult(int result, String response) {
        Log.d("AskCarPlate", "onServerCommResult: ");
        // Views are restored for every result code; only 0 and 1 lead to a message or further
        // steps.
        progBar.setVisibility(View.GONE); //hide progress bar
        enableViews();

        if (result == 0) {
            CheckNetivimSupportParser checkNetPar = new CheckNetivimSupportParser(response);
            if (checkNetPar.isMsgValid()) {
                // get if car plate is registered
                boolean isStillNotRegistered = checkNetPar.isStillNotRegistered();

                String macFound = ""; //init with empty string
                // When the plate is not registered, these defaults are still saved, overwriting
                // any earlier MAC and serial.
                int serialFound = -1; //-1 value is not initialized
                if(isStillNotRegistered){
                    //clear timers
                    Global.self.clearBleRetryTimer();

                    //display "not registered" message to user
                    Global.self.ShowMessage(getString(R.string.attention_title), getString(R.string.not_registered_body), this, popupHandler);
                } else {
                    macFound = checkNetPar.getmMacFound();
                    serialFound = checkNetPar.getmSerialFound();
                    Global.setStarlinkMac(macFound);
                    Global.setStarlinkSerial(serialFound);
                }

                //save received values to shared preference
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // A send's prompt (Global.AskCarPlate) sets the plate that its resend goes out with.
                editor.putString(isSendPrompt() ? "pdac.CarPlate" : "pdac.tempCarPlate", ID.getText().toString());
                editor.putBoolean("netivim.asked.driver.global", false);
                editor.putString("netivim.starlink.mac", macFound);
                editor.putInt("netivim.starlink.serial", serialFound);
                editor.apply();

                // RESULT_OK is set for any valid reply, registered or not.
                setResult(RESULT_OK);

                // A plate that is not registered waits for the message's Result_Back through
                // popupHandler instead.
                if(!isStillNotRegistered){
                    handleUserEnteredCarPlate();
                }
            } else {
                Global.self.ShowMessage(getString(R.string.web_error_title), getString(R.string.web_error_no_prem), this, null);
            }
        } else if (result == 1) {
            Global.self.ShowMessage(getString(R.string.attention_title), getString(R.string.web_error_no_web_no_retry), this, null);
        }
    }



    private boolean isSendPrompt() {
        // Any non-null value of the "DAILOG" extra marks the screen as a prompt.
        return getIntent().getStringExtra("DAILOG") != null;
    }

    /** Handle result from web after car plate is sent */
    private void handleUserEnteredCarPlate() {
        if (isSendPrompt()) {
            finish();
            return;
        }
        //Open next screen for either entering Driver ID or opening report
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String driverIdFromServer = sharedPrefs.getString("pdac.DriverID", null);

        // With no stored driver ID, the driver must enter one next; otherwise the report screen
        // opens.
        if (null == driverIdFromServer) {
            Intent intent = new Intent(this, AskDriverID.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, ReportWindow.class);
            startActivity(intent);
        }
        // Finishing removes this screen, so going back from the next one does not return here.
        finish();
    }
}
