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

/**
 * First of two ID-entry screens that share one layout. The typed ID is stored in preferences and
 * the release confirmation screen opens. Result codes used across this flow: Result_Back by default, Result_Redo_Data
 * for cancel, Result_Good for confirm.
 */
public class CheckStatusRelase extends Activity implements BasicFunctions {
    TextView Input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_text_confirm);
        HideButtons();
        InitTitles();

        // Default result if the user backs out before any child screen answers.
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
        // Runs on every destroy, including the recreation Android performs on configuration
        // changes.
        Global.self.destroyApp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel (Result_Redo_Data) from the confirmation screen keeps this screen open so the ID can be
        // re-entered. Any other code is passed up and this screen closes.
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
        // Input is assigned in InitTitles, so this relies on onCreate having run InitTitles first.
        if (Global.self.CheckForValue(this, "בדיקת ת.ז", "המספר שהוכנס אינו תקין", Input.getText().toString())) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor ed = SP.edit();
            ed.putString("pdac.Officer_ID", Input.getText().toString());
            // apply() updates the in-memory preferences at once, so the next screen can read the
            // ID even before it is written to disk.
            ed.apply();
            Intent i = new Intent(CheckStatusRelase.this, ConfirmStatusRelease.class);
            startActivityForResult(i, 1001);
        }
    }

    @Override
    public void InitTitles() {
        LinearLayout lineLayout1 = findViewById(R.id.line1);
        LinearLayout lineLayout2 = findViewById(R.id.line2);

        // Only the second row takes input; the first row shows just the title.
        lineLayout1.findViewById(R.id.txtInput).setVisibility(View.GONE);

        TextView txt = lineLayout1.findViewById(R.id.txtTitle);
        txt.setText(R.string.Check_Status_Release_Title);

        txt = lineLayout2.findViewById(R.id.txtTitle);
        txt.setText(R.string.Ask_For_ID);

        Input = lineLayout2.findViewById(R.id.txtInput);
    }

    @Override
    public void HideButtons() {
        findViewById(R.id.btnCancel).setVisibility(View.GONE);
        findViewById(R.id.txtCancel).setVisibility(View.GONE);
    }
}
