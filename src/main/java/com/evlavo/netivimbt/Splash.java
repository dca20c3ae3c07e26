/*
 * Splash activity that clears temporary data and stores any workId query parameter from a
 * launching URI. After a 3-second delay it picks the next screen from saved preferences. With no
 * saved car plate it opens AskCarPlate, with a plate but no driver ID it opens AskDriverID, and
 * with both it opens AskCarPlate. It then finishes itself.
 */
package com.evlavo.netivimbt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

public class Splash extends Activity {

    boolean fromGlobal;

    /**
     * The handler is created on the main thread and runs after the delay posted in onCreate; only
     * message code 0 navigates.
     */
    Handler messageHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {

            if(msg.what == 0){

                SharedPreferences globalPref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                String carPlate=globalPref.getString("pdac.CarPlate",null);
                String globalID=globalPref.getString("pdac.DriverID",null);

                fromGlobal = globalPref.getBoolean("netivim.asked.driver.global", false);
                // When netivim.asked.driver.global is set, it is reset with a synchronous commit
                // and AskCarPlate starts with FLAG_ACTIVITY_NEW_TASK; otherwise AskCarPlate opens
                // normally.
                if (carPlate == null){
                    if(!fromGlobal) {
                        Intent intent = new Intent(Splash.this, AskCarPlate.class);
                        startActivity(intent);
                    }
                    else {
                        SharedPreferences.Editor edit=globalPref.edit();
                        edit.putBoolean("netivim.asked.driver.global", false);
                        edit.commit();
                        Intent intent = new Intent(Splash.this, AskCarPlate.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                else
                {
                    if (globalID == null) {
                        Intent intent = new Intent(Splash.this, AskDriverID.class);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(Splash.this, AskCarPlate.class);
                        startActivity(intent);
                    }
                }
                // Finishing in every branch keeps the splash out of the back stack.
                Splash.this.finish();
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.spalsh);

        Global.self.ClearTmpData();

        // Navigation waits 3000 ms, so the splash stays on screen for three seconds before the
        // handler runs.
        messageHandler.sendEmptyMessageDelayed(0, 3000);

        Global.self.ProtocolToUse = 0;

        Uri intentData = getIntent().getData();

        // Only a launch that carries a data URI writes pdac.PONumFromUrl. A URI without workId
        // stores null, which removes the key.
        if (intentData != null) {
            String PONumFromUrl = intentData.getQueryParameter("workId");

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("pdac.PONumFromUrl", PONumFromUrl);
            editor.apply();
        }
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
}
