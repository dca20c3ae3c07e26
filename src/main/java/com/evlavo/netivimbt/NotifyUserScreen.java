/*
 * Dialog-style activity that shows a title and message from its intent and records itself in
 * Global.self.g_NotifyUserScreen until finish clears the reference. Other code can replace the
 * text by sending a Message carrying the same keys to messageHandler. Confirm closes the screen
 * with RESULT_OK. When RequestCode is END_PRGORAM, countDown ticks once a second, shows the
 * remaining count on the confirm label and confirms by itself at zero. Back instead leaves the
 * default RESULT_CANCELED.
 */
package com.evlavo.netivimbt;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class NotifyUserScreen extends Activity {
    TextView txtTitle;
    TextView txtMessage;
    TextView txtConfirm;
    int counter = 5;

    @Override
    public void finish() {
        super.finish();
        Global.self.g_NotifyUserScreen = null;
    }

    /**
     * Because dispatchMessage is overridden, every message sent here updates the text whatever its
     * what value is. It runs on the main looper, so other threads can use it to change the views,
     * but only after onCreate has assigned them.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(android.os.Message msg)
        {
            String title = msg.getData().getString(Const.NotifyTitle);
            String message = msg.getData().getString(Const.NotifyMessage);

            if (title == null)
                title = "";

            if (message == null)
                message = "";

            txtTitle.setText(title);
            txtMessage.setText(message);
        };
    };



    Handler countDown = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(android.os.Message msg)
        {
            // Removing pending ticks first keeps a single chain of delayed messages, even if a
            // tick was queued twice.
            countDown.removeMessages(0);
            counter--;
            if (counter > 0){
                updateCount();
                countDown.sendEmptyMessageDelayed(0, 1000);
            }else{
                countDown.removeMessages(0);
                setResult(RESULT_OK);
                finish();
            }

        };
    };

    /**
     * Called in onCreate with counter at 5, so it drops counter to 4 and takes the else branch,
     * which stops a tap outside the window from closing the screen.
     */
    private void CloseHandleForNewPhones(){
        if (--counter < 1) {
            countDown.removeMessages(0);
            setResult(RESULT_OK);
            finish();
        }else{
            setFinishOnTouchOutside(false);
        }
    }

    private void updateCount(){
        String txt = getString(R.string.Button_Confirm);
        // With counter 4 the label reads "<confirm> (4)". Ticks then show 3, 2 and 1, and the next
        // tick reaches 0 and finishes, about four seconds after start.
        txtConfirm.setText(txt + " ("+ counter +")");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Global.self.g_NotifyUserScreen = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        CloseHandleForNewPhones();

        setContentView(R.layout.notify_user_screen);

        txtTitle = findViewById(R.id.txtTitle);
        txtMessage  = findViewById(R.id.txtMessage);
        txtConfirm = findViewById(R.id.txtConfirm);

        String Title = getIntent().getStringExtra(Const.NotifyTitle);
        String Message = getIntent().getStringExtra(Const.NotifyMessage);

        int code = getIntent().getIntExtra(Const.RequestCode, 0);
        if(code == Const.END_PRGORAM){
            updateCount();
            countDown.sendEmptyMessageDelayed(0,1000);
        }


        if (Title == null)
            Title = "";

        if (Message == null)
            Message = "";

        txtTitle.setText(Title);
        txtMessage.setText(Message);
        // The result is set to canceled first, so closing by any path other than Confirm or the
        // countdown reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.self.checkLocationService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A countdown closed by Back leaves no tick to finish it again.
        countDown.removeMessages(0);
    }

        public void Confirm(View v){
        // Stopping the countdown before finish prevents a queued tick from calling finish a second
        // time.
        countDown.removeMessages(0);
        setResult(RESULT_OK);
        finish();
    }
}
