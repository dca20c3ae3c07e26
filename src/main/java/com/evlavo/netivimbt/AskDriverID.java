package com.evlavo.netivimbt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavo.netivimbt.network.NetworkHandler;

public class AskDriverID extends Activity implements BasicFunctions {

    EditText ID;
    TextView Title;
    ImageView confirmImageView;

    //Enables the confirm button once enough characters were entered
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            //This method is called to notify you that, within s,
            //the count characters beginning at start are about to be replaced by new text with length after.
            //It is an error to attempt to make changes to s from this callback.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //This method is called to notify you that, within s,
            //The count chars beginning at start have just replaced old text that had length before.
            //It is an error to attempt to make changes to s from this callback.

            //Check length when text changes
            if (s.length() >= 4) {
                //Enable btn
                enableConfirmBtn();
            } else {//let btn disabled
                disableConfirmBtn();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            //This method is called to notify you that, somewhere within s,
            //The text has been changed.
            //It is legitimate to make further changes to s from this callback,
            //But be careful not to get yourself into an infinite loop,
            //Because any changes you make will cause this method to be called again recursively.
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.self.SetActiveWindow(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirmscreen);

        findViewById(R.id.cardStatus).setVisibility(View.GONE);

        Intent intent = getIntent();
        String isDialog = intent.getStringExtra("DAILOG");

        if(isDialog != null) {
            //Making background transparent
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        InitTitles();
        setResult(Const.Result_Back);

        //Get btn
        confirmImageView = findViewById(btnConfirm);
        disableConfirmBtn();

        // A forced update comes back to onActivityResult as NetworkHandler.New_Ver_Force.
        new NetworkHandler().RunCheck();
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

    /**
     * Shows menu as pop up window
     */
    public void ShowMenu(View v) {
        //Go to settings screen
        Intent settingsIntent = new Intent(this, HelpScreen.class);
        settingsIntent.putExtra("evlavo.netevim.DONT_SHOW_SET_ID", true);
        startActivityForResult(settingsIntent, Const.ENTER_DRIVER_ID);
    }

    @Override
    public void Cancel(View v) {
        finish();
    }

    @Override
    public void Confirm(View v) {
        // Check if id field is available for verification
        if (ID.getText().toString().length() > 0) {
            if (!Global.self.VerifyId(ID.getText().toString())) {
                String title = getResources().getString(R.string.ID_CHECK_TITLE);
                String msg = getResources().getString(R.string.ID_CHECK_MESSAGE);
                Global.self.NotifyUser(this, title, msg, -1);
            } else {
                Intent curIntent = getIntent();
                boolean alterId = curIntent.getBooleanExtra("pdac.Task.NotifyUser.Alter_Driver_ID", false);

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String carPlateInSP = sharedPrefs.getString("pdac.CarPlate", null);

                if (alterId && carPlateInSP != null) {
                    Global.self.SendData(this, ID.getText().toString(), Const.Driver_Arrived, null, 1, Const.SEND_DATA);
                } else {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString("pdac.DriverID", ID.getText().toString());
                    editor.putBoolean("pdac.didSendDriverToServer", false);
                    editor.apply();

                    //Dismiss screen
                    finish();

                    //Open next Activity
                    Intent intent = new Intent(this, ReportWindow.class);
                    //Append param so ReportWindow knows we arrived from totally new opening of app
                    intent.putExtra("CalledFromSplash", curIntent.getBooleanExtra("CalledFromSplash", false));
                    startActivity(intent);
                }
            }
        } else {
            Toast.makeText(this, "אנא הכנס ת.ז", Toast.LENGTH_SHORT).show();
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

    public void OpenNextWindow() {

    }

    @Override
    public void HideButtons() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A confirmed forced update opens the store
        if (requestCode == NetworkHandler.New_Ver_Force) {
            if (resultCode == RESULT_OK)
                new NetworkHandler().OpenMarket();
            finish();
        }
        //set the driverID in the shared preferences - in case the the patch worked
        if (requestCode == Const.SEND_DATA && resultCode == Const.Result_Good)
        {

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("pdac.DriverID", ID.getText().toString());
            editor.apply();

            Intent curIntent = getIntent();
            boolean alterId = curIntent.getBooleanExtra("pdac.Task.NotifyUser.Alter_Driver_ID", false);
            if (alterId == false)
            {

                //Dismiss screen
                finish();

                //Open next Activity
                Intent intent = new Intent(this, ReportWindow.class);
                //Append param so ReportWindow knows we arrived from totally new opening of app
                intent.putExtra("CalledFromSplash", curIntent.getBooleanExtra("CalledFromSplash", false));
                startActivity(intent);
            }
            else
            {
                setResult(Const.Result_Good);
                finish();
            }
        }
        if (resultCode == Const.FORCE_NEW_RIDE) {
            Log.d("AskDriverID", "AskDriverID FORCE_NEW_RIDE");
            Intent intent = new Intent(this, AskCarPlate.class);
            startActivity(intent);
            finish();
        }

    }

    @Override
    public void InitTitles() {
        //Set Text for button
        ((TextView) findViewById(txtConfirm)).setText("אשר");
        ((TextView) findViewById(txtCancel)).setText("בטל");

        // Set ID
        ID = findViewById(txtInput);


        ID.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        //Set this textWatcher to add event
        ID.addTextChangedListener(mTextEditorWatcher);


        // Only the screens with ShowMenu show the shared layout's menu button
        findViewById(R.id.btnMenu).setVisibility(View.VISIBLE);

        // Set Title
        Title = findViewById(R.id.txtTitle);
        Title.setText("הקלד ת.ז של נהג");
    }


    /**
     * Enables Confirm button for use
     */
    private void enableConfirmBtn() {
        confirmImageView.setEnabled(true);

        //check version to set the color of text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((TextView)findViewById(R.id.txtConfirm)).setTextColor(getResources().getColor(R.color.ButtonTextColor, null));
        } else { //deprecated
            ((TextView)findViewById(R.id.txtConfirm)).setTextColor(getResources().getColor(R.color.ButtonTextColor));
        }
    }

    /**
     * Disables Confirm button for use
     */
    private void disableConfirmBtn() {
        confirmImageView.setEnabled(false);

        //check version to set the color of text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((TextView)findViewById(R.id.txtConfirm)).setTextColor(getResources().getColor(R.color.ButtonTextColorDisable, null));
        } else { //deprecated
            ((TextView)findViewById(R.id.txtConfirm)).setTextColor(getResources().getColor(R.color.ButtonTextColorDisable));
        }
    }
}
