/*
 * Asks the user to confirm the release step after CheckStatusRelase has stored the ID, and sets no
 * titles or hidden buttons of its own. Confirm answers Result_Good, cancel answers
 * Result_Redo_Data and back answers Result_Back, and each of these closes the screen.
 */
package com.evlavo.netivimbt.changeworkstatus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.R;

public class ConfirmStatusRelease extends Activity implements BasicFunctions {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmscreen);
        HideButtons();
        InitTitles();

        // Back press reports Result_Back, which the caller passes up and then closes.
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
        // CheckStatusRelase passes Result_Good on, and EnterWorkStatus then passes it to its own
        // caller.
        setResult(Const.Result_Good);
        finish();
    }

    @Override
    public void Cancel(View v) {
        // Result_Redo_Data is the one code that makes CheckStatusRelase stay open.
        setResult(Const.Result_Redo_Data);
        finish();
    }

    @Override
    public void OpenNextWindow() {
    }

    /**
     * InitTitles and HideButtons are empty, so the confirmscreen layout is shown as inflated.
     */
    @Override
    public void InitTitles() {
    }

    @Override
    public void HideButtons() {
    }
}
