/*
 * Asks for an ID on the confirmscreen layout and hands it back to the caller as an extra. Typing
 * drives the confirm button: the text watcher enables it at four characters, and the input filter
 * caps the length at nine. On confirm, Global.self.VerifyId checks the text, and a failure shows a
 * notice and keeps the screen open. Lifecycle hooks keep Global.self's active window pointing at
 * this screen while it is in front and clear it on pause and on finish.
 */
package com.evlavo.netivimbt.middlemenu;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlavo.netivimbt.BackgroundActivity;
import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.R;

/**
 * Asks for an ID of up to 9 characters. On confirm it returns Result_Good with the ID in extra "pdac.ID";
 * cancel or back leaves Result_Back.
 */
public class AskForID extends BackgroundActivity implements BasicFunctions {
    EditText idEditText;
    /**
     * Also used by the watcher's enable and disable helpers, so it must be found in onCreate
     * before the user can type.
     */
    ImageView confirmImageView;

    @Override
    public void finish() {
        // Clearing the active window before super.finish stops the global from holding this screen
        // once it leaves, whether finish comes from Confirm or from Cancel.
        Global.self.SetActiveWindowNull(this);
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Global.self.SetActiveWindowNull(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Global.self.SetActiveWindow(this);
        Global.self.checkLocationService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Global.self.g_ActiveWindow = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is registered as the active window as soon as it is created, before the
        // layout is set.
        Global.self.SetActiveWindow(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirmscreen);

        InitTitles();
        setResult(Const.Result_Back);

        idEditText = findViewById(R.id.txtInput);
        idEditText.addTextChangedListener(mTextEditorWatcher);
        // A cap of 9 blocks longer input as it is typed, and together with the four-character rule
        // valid entries run from 4 to 9 characters; for example, 123 keeps confirm off and 1234
        // turns it on.
        idEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        confirmImageView = findViewById(R.id.btnConfirm);
        // Confirm starts disabled because the field starts empty.
        disableConfirmBtn();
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
        // Empty text shows a short toast instead of returning a result, and non-empty text must
        // still pass VerifyId.
        if (idEditText.getText().toString().length() > 0) {
            if (!Global.self.VerifyId(idEditText.getText().toString())) {
                String title = this.getResources().getString(R.string.ID_CHECK_TITLE);
                String message = this.getResources().getString(R.string.ID_CHECK_MESSAGE);
                // Returns without setting a new result, so Result_Back stays in place and the
                // screen remains open for another try.
                Global.self.NotifyUser(this, title, message, -1);
                return;
            }
            Intent in = new Intent();
            in.putExtra("pdac.ID", idEditText.getText().toString());
            setResult(Const.Result_Good, in);
            finish();
        } else {
            Toast.makeText(this, "אנא הכנס ת.ז או העבר כרטיס", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void Cancel(View v) {
        // Leaves with the Result_Back set in onCreate.
        finish();
    }

    @Override
    public void OpenNextWindow() {
    }

    @Override
    public void InitTitles() {
        TextView txt = findViewById(R.id.txtConfirm);
        txt.setText("אשר");
        txt = findViewById(R.id.txtCancel);
        txt.setText("בטל");
    }

    // Confirm is enabled only once at least 4 characters were typed
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() >= 4) {
                enableConfirmBtn();
            } else {
                disableConfirmBtn();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    private void enableConfirmBtn() {
        confirmImageView.setEnabled(true);
        // Resources.getColor with a theme argument exists only from API 23 on, so older versions
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            ((TextView) findViewById(R.id.txtConfirm)).setTextColor(getResources().getColor(R.color.ButtonTextColor, null));
        } else {
            ((TextView) findViewById(R.id.txtConfirm)).setTextColor(getResources().getColor(R.color.ButtonTextColor));
        }
    }

    private void disableConfirmBtn() {
        confirmImageView.setEnabled(false);
        if (Build.VERSION.SDK_INT >= 23) {
            ((TextView) findViewById(R.id.txtConfirm)).setTextColor(getResources().getColor(R.color.ButtonTextColorDisable, null));
        } else {
            ((TextView) findViewById(R.id.txtConfirm)).setTextColor(getResources().getColor(R.color.ButtonTextColorDisable));
        }
    }

    @Override
    public void HideButtons() {
    }
}
