/*
 * Menu of three choices on the enter_multi_choice layout: the first opens CheckStatusRelase, the
 * second opens CheckStatusSignBack and the third closes the menu. Whatever result the opened ID
 * screen returns becomes this screen's result, and this screen then finishes. One pass through
 * either flow therefore always ends back at this menu's caller.
 */
package com.evlavo.netivimbt.changeworkstatus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.R;

public class EnterWorkStatus extends Activity implements BasicFunctions {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_multi_choice);
        HideButtons();
        InitTitles();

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
        // Neither the request code nor the result code is filtered, so even a Result_Back from a
        // child closes this menu and is reported upward.
        setResult(resultCode);

        this.finish();
    }

    @Override
    public void Option1(View v) {
        Intent i = new Intent(EnterWorkStatus.this, CheckStatusRelase.class);
        startActivityForResult(i, 1001);
    }

    @Override
    public void Option2(View v) {
        Intent i = new Intent(EnterWorkStatus.this, CheckStatusSignBack.class);
        startActivityForResult(i, 1001);
    }

    @Override
    public void Option3(View v) {
        // Leaves with result Result_Back set in onCreate.
        this.finish();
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

    @Override
    public void InitTitles() {
        // The layout's text input is hidden; only the option buttons are used.
        findViewById(R.id.txtInput).setVisibility(View.GONE);
    }

    @Override
    public void HideButtons() {
    }
}
