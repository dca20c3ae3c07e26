/*
 * Collects an ID on the shared two_text_confirm layout, saves it under the preference key
 * pdac.Officer_ID and opens ConfirmSignBack for a result. The first line only shows a title with
 * its input hidden, and the second line's input is read when the user confirms. The result stays
 * Result_Back until ConfirmSignBack answers. After that, every code except Result_Redo_Data is
 * handed to the caller and this screen closes, so a cancel there brings the user back here to
 * re-enter the ID.
 */
package com.evlavo.netivimbt.changeworkstatus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.R;

public class CheckStatusSignBack extends Activity implements BasicFunctions {
    /**
     * Input field of the second line, assigned in InitTitles, so InitTitles must run before
     * Confirm can read it.
     */
    TextView Input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_text_confirm);
        // HideButtons and InitTitles both look up views, so they have to run after setContentView.
        HideButtons();
        InitTitles();

        // Default result, reported when the user leaves with back before confirming.
        setResult(Const.Result_Back);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel (Result_Redo_Data) from ConfirmSignBack keeps this screen open so the ID can be re-entered.
        // Any other code, including Result_Good or a back press (Result_Back), is passed up and this screen
        // closes.
        if (resultCode != Const.Result_Redo_Data) {
            this.setResult(resultCode);
            this.finish();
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
    public void Confirm(View v) {
        OpenNextWindow();
    }

    @Override
    public void Cancel(View v) {
    }

    @Override
    public void OpenNextWindow() {
        // The ID is saved and the next screen opened only when Global.self.CheckForValue returns
        // true for the typed text; otherwise this method does nothing more.
        if (Global.self.CheckForValue(this, "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd.\ufffd", "\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd", Input.getText().toString())) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor ed = SP.edit();
            ed.putString("pdac.Officer_ID", Input.getText().toString());
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new ID for ConfirmSignBack and any later reader.
            ed.apply();
            Intent i = new Intent(CheckStatusSignBack.this, ConfirmSignBack.class);
            // Request code 1001 is not checked in onActivityResult; only the result code decides
            // what happens.
            startActivityForResult(i, 1001);
        }
    }

    @Override
    public void InitTitles() {
        LinearLayout lineLayout1 = findViewById(R.id.line1);
        LinearLayout lineLayout2 = findViewById(R.id.line2);

        // The first line's input is hidden so that line serves only as a heading.
        lineLayout1.findViewById(R.id.txtInput).setVisibility(View.GONE);

        TextView txt = lineLayout1.findViewById(R.id.txtTitle);
        txt.setText(R.string.Check_Status_SignBack_Title);

        txt = lineLayout2.findViewById(R.id.txtTitle);
        txt.setText(R.string.Ask_For_ID);

        Input = lineLayout2.findViewById(R.id.txtInput);
    }

    @Override
    public void HideButtons() {
        // Only confirm stays visible, since Cancel does nothing on this screen and back is the way
        // out.
        findViewById(R.id.btnCancel).setVisibility(View.GONE);
        findViewById(R.id.txtCancel).setVisibility(View.GONE);
    }
}
