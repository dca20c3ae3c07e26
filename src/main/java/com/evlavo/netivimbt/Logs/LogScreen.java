/*
 * Activity that shows the entries of Global.self.Logs in a ListView through a LogsAdapter.
 * onCreate sets the layout, turns on Global.self.SyncWithDevice, resets SyncIndex to 0 and then
 * binds the list in InitTitles. The BasicFunctions button callbacks do nothing here, and
 * destroying the screen calls Global.self.destroyApp.
 */
package com.evlavo.netivimbt.Logs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.R;

public class LogScreen extends Activity implements BasicFunctions {

    ListView List;
    LogsAdapter LogAdapter;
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
    public void InitTitles() {

        List = findViewById(R.id.lstLogs);
        LogAdapter = new LogsAdapter(this,R.layout.summaryitem);


        // The entries are copied into the adapter once, at creation, so entries added to
        // Global.self.Logs later do not show until the screen is rebuilt.
        for (Data d : Global.self.Logs){
            LogAdapter.add(d);
        }

        List.setAdapter(LogAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before InitTitles, which looks up R.id.lstLogs in it.
        setContentView(R.layout.logscreen);
        HideButtons();
        Global.self.SyncWithDevice = true;
        Global.self.SyncIndex = 0;
        InitTitles();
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

    public void TestConn(View v){
    }
}
