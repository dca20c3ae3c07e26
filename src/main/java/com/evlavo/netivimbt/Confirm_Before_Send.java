/*
 * Confirmation dialog shown before data is sent. It displays the text passed in the
 * "pdac.DATA_TO_SEND_DATA" extra and returns RESULT_OK on Confirm or 0 on Cancel to the activity
 * that started it.
 */
package com.evlavo.netivimbt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class Confirm_Before_Send extends Activity implements BasicFunctions {

    /*
    This Class is used as a confirm dialog , before sending and closing the task
     */

    TextView txtMessage;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Setting 0 first means that leaving by any route other than Confirm, such as the back
        // button, reports no confirmation.
        setResult(0,null);

        // Load layout
        setContentView(R.layout.notify_before_send_screen);
        txtMessage = findViewById(R.id.txtMessage);

        Intent curIntent = getIntent();
        String msgText = curIntent.getStringExtra("pdac.DATA_TO_SEND_DATA");
        txtMessage.setText(msgText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.self.checkLocationService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every destroy of this dialog also calls Global.self.destroyApp, as the other screens do.
        Global.self.destroyApp();
    }

    /**
     * The remaining BasicFunctions hooks do nothing here, because the dialog only needs Confirm
     * and Cancel.
     */
    @Override
    public void OpenNextWindow() {

    }

    @Override
    public void Cancel(View v) {
        setResult(0,null);
        finish();
    }

    @Override
    public void Confirm(View v) {
        setResult(RESULT_OK,null);
        finish();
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

    }

}
