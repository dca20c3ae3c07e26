/*
 * Activity base that listens for a private broadcast carrying an ID read over BLE. It registers
 * the receiver in onCreate and unregisters it in onDestroy. When a received ID passes
 * Global.self.VerifyId, it is saved as the officer ID and marked verified. The verified card
 * status is then stored in Global and shown in the cardStatus view, and two seconds later it is
 * sent to the server. The cardStatus view must be in the content view when a broadcast arrives.
 */
package com.evlavo.netivimbt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class BackgroundActivity extends Activity {

    /**
     * Null means no receiver is registered; RegisterReciver and UnRegisterReciver keep this in
     * step with the registration.
     */
    private BroadcastReceiver receiver = null;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RegisterReciver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        UnRegisterReciver();
    }

    public void RegisterReciver() {
        IntentFilter intentFilter = new IntentFilter(Const.BROADCAST_FROM_BLE);
        // The guard stops a second call from registering another receiver.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String extraData = intent.getStringExtra("evlavo.netevim.BROADCAST_FROM_BLE_EXTRA_DATA");
                    // Null, empty and "0" values are ignored before verification.
                    if (extraData != null && !extraData.isEmpty() && !extraData.equals("0")) {
                        //Step 1
                        if (Global.self.VerifyId(extraData)) {
                            //Step 2
                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString("pdac.Officer_ID", extraData);
                            editor.putBoolean("pdac.isVerified", true);
                            editor.apply();

                            //show verified card status
                            Global.backgroundColor = R.color.VerifiedColor;
                            Global.cardState = getString(R.string.Card_Status_Verified);
                            TextView txt = findViewById(R.id.cardStatus);
                            txt.setBackgroundResource(Global.backgroundColor );
                            txt.setText(Global.cardState);

                            //Step 3 - Send data to server

                            Handler handler = new Handler();
                            // The Handler uses the looper of the thread running onReceive, so
                            // SendData runs on that thread 2000 ms later.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Global.self.SendData(BackgroundActivity.this,extraData,"5",null, 11, Const.SEND_OFFICER_ID);
                                }
                            }, 2000);

                         }
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other
                // apps.
                registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, intentFilter);
            }
        }
    }

    public void UnRegisterReciver() {
         if (receiver != null) {
            unregisterReceiver(receiver);
            // Resetting to null lets RegisterReciver register again later.
            receiver = null;
        }
    }

}
