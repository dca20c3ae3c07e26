/*
 * Lets the user enter car ID and load number pairs, shows them in a list through CargoDataAdapter,
 * and returns them as one string to the calling activity. A half-typed form survives a pause
 * because onPause writes the two fields and the list to shared preferences. About 100 ms after
 * onStart, MessageHandler reads those keys, clears them and puts the values back on screen. A
 * closing screen or a Back press skips the save, and finish() clears the keys.
 */
package com.evlavo.netivimbt.transport.cargo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.HelpScreen;
import com.evlavo.netivimbt.R;

public class EnterCargoData extends Activity implements BasicFunctions {

  TextView          Car_Id;
  TextView          Car_Load;

  LinearLayout      Car_Id_Line;
  LinearLayout      Car_Load_Line;
  ListView          Cargo_Summary;

  boolean           EndRide          = false;

  CargoDataAdapter  ListData;

  /**
   * Clearing here means a later launch of this screen does not restore a draft from this one.
   */
  @Override
  public void finish() {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
    editor.putString("pdac.tmpValue1", "");
    editor.putString("pdac.tmpValue2", "");
    editor.putString("pdac.tmpValue3", "");
    editor.putString("pdac.tmpValue4", "");
    editor.putString("pdac.tmpValue5", "");
    editor.putString("pdac.tmpValue6", "");
    editor.putString("pdac.tmpValue7", "");
    editor.apply();

    super.finish();
  }

  boolean SkipSave = false;

  /**
   * A Back press sets SkipSave before the pause, so onPause skips the save. Any other key resets
   * the flag.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    SkipSave = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      SkipSave = true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Only values 1-3 hold data. Values 4-7 are always written empty. A closing screen writes
    // nothing, so the keys that finish() cleared stay empty.
    if (SkipSave == false && !isFinishing()) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

      editor.putString("pdac.tmpValue1", Car_Id.getText().toString());
      editor.putString("pdac.tmpValue2", Car_Load.getText().toString());

      if (ListData != null) {
        String summary = ListData.GetData();
        if (summary != null) {
          editor.putString("pdac.tmpValue3", summary);
        }
      }
      editor.putString("pdac.tmpValue4", "");
      editor.putString("pdac.tmpValue5", "");
      editor.putString("pdac.tmpValue6", "");
      editor.putString("pdac.tmpValue7", "");

      editor.apply();
    }

    Global.self.SetActiveWindowNull(this);
  }

  /**
   * The restore is posted with a delay rather than run here, so InitTitles has already set up the
   * views it fills.
   */
  @Override
  protected void onStart() {
    super.onStart();
    MessageHandler.sendEmptyMessageDelayed(0, 100);
    Global.self.SetActiveWindow(this);
  }

  /**
   * dispatchMessage is overridden, so every message, whatever its content, runs the restore. The
   * keys are cleared before RestoreValue, so each saved draft is restored once.
   */
  Handler MessageHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void dispatchMessage(Message msg) {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

      String tmpData1 = sp.getString("pdac.tmpValue1", "");
      String tmpData2 = sp.getString("pdac.tmpValue2", "");
      String tmpData3 = sp.getString("pdac.tmpValue3", "");
      String tmpData4 = sp.getString("pdac.tmpValue4", "");
      String tmpData5 = sp.getString("pdac.tmpValue5", "");
      String tmpData6 = sp.getString("pdac.tmpValue6", "");
      String tmpData7 = sp.getString("pdac.tmpValue7", "");

      SharedPreferences.Editor editor = sp.edit();

      editor.putString("pdac.tmpValue1", "");
      editor.putString("pdac.tmpValue2", "");
      editor.putString("pdac.tmpValue3", "");
      editor.putString("pdac.tmpValue4", "");
      editor.putString("pdac.tmpValue5", "");
      editor.putString("pdac.tmpValue6", "");
      editor.putString("pdac.tmpValue7", "");

      editor.apply();

      RestoreValue(tmpData1, tmpData2, tmpData3, tmpData4, tmpData5, tmpData6, tmpData7);
    };
  };

  /**
   * The list is rebuilt only when a summary was saved. Its new adapter replaces any list built by
   * FillData, whose entries the saved summary already holds.
   */
  private void RestoreValue(String Value1, String Value2, String Summary, String Value4, String Value5,
      String Value6, String Value7) {
    Car_Id.setText(Value1);
    Car_Load.setText(Value2);

    if (Summary.length() > 0) {
      ListData = new CargoDataAdapter(this, R.layout.summaryitem);
      ListData.CreateFromString(Summary);
      Cargo_Summary.setAdapter(ListData);
    }
  }

  /**
   * Заполнение таблицы, которая предназначена для пользовательского ввода
   */
  private void FillGrid(String FieldName, String fieldvalue) {
    // FieldName holds the load number and FieldValue the car ID, matching the argument order used
    // by EnterToGrid.
    Data data = new Data();
    data.FieldName = FieldName;
    data.FieldValue = fieldvalue;

    // The adapter is created on the first entry, so ListData stays null until something is added.
    if (ListData == null) {
      ListData = new CargoDataAdapter(this, R.layout.summaryitem);
      Cargo_Summary.setAdapter(ListData);
    }

    ListData.add(data);
  }

  /**
   * Does nothing unless both fields are filled. The fields are cleared after the pair is added.
   */
  public void EnterToGrid(View v) {
    if (Car_Id.getText().length() > 0 && Car_Load.getText().length() > 0) {
      FillGrid(Car_Load.getText().toString(), Car_Id.getText().toString());

      Car_Id.setText("");
      Car_Load.setText("");
    }
  }

  public void TransmitData(View v) {
    // Fails only when exactly one field is filled. Both empty, or both filled, goes on to return
    // the data. A full pair that was not yet added is appended by CreateReturnData.
    if ((Car_Id.getText().length() == 0 && Car_Load.getText().length() > 0)
        || (Car_Id.getText().length() > 0 && Car_Load.getText().length() == 0)) {

      String title = getString(R.string.Cargo_Error_Title);
      String message = getString(R.string.Cargo_Error_Message);
      Global.self.NotifyUser(this, title, message, -1);
      return;
    }

    Intent result = new Intent();
    result.putExtra("pdac.DATA_TO_SEND_DATA", CreateReturnData());
    setResult(Const.Result_Good, result);
    finish();
  }

  /**
   * Builds entries as "load id" separated by ";" and always ends with ",,,". For example, a list
   * entry 12/34 plus fields load 7 and ID 55 gives "12 34;7 55,,,". With nothing entered, the
   * result is just ",,,".
   */
  public String CreateReturnData() {
    String returnData = "";
    if (ListData!=null) {
      returnData = ListData.GetData();
    }

    if (Car_Id.getText().length() > 0 && Car_Load.getText().length() > 0) {
      if (returnData.length() > 0) {
        returnData += ";";
      }
      returnData += Car_Load.getText().toString() + " " + Car_Id.getText().toString();
    }
    
    returnData += ",,,";

    return returnData;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Global.self.SetActiveWindow(this);

    // If the extra is missing, it defaults to true, so the end-of-ride title is shown.
    EndRide = getIntent().getBooleanExtra("pdac.EndDrive", true);
    setContentView(R.layout.transport_cargo_extradata);
    HideButtons();
    InitTitles();

    FillData();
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

  private void FillData() {

    String CargoData = getIntent().getStringExtra("pdac.DATA_TO_SEND_DATA");
    if (CargoData != null) {
      // Each run of six comma-separated digit groups is replaced by its sixth group. For example,
      // "1,2,3,4,5,6" becomes "6".
      String re = "([0-9]*),([0-9]*),([0-9]*),([0-9]*),([0-9]*),([0-9]*)";
      String tmp = CargoData.replaceAll(re, "$6");
      String[] splitData = tmp.split(";");

      for (String tripline : splitData) {
        // Each ";"-separated entry must contain a space, since param[1] is read. The first token
        // becomes the load number and the second the car ID.
        String[] param = tripline.split(" ");
        FillGrid(param[0], param[1]);
      }
    }
  }

  @Override
  public void InitTitles() {
    Car_Id_Line = findViewById(R.id.line2);
    Car_Load_Line = findViewById(R.id.line3);
    Cargo_Summary = findViewById(R.id.lstCargoData);

    // Both inputs use the same view ID, so each one is looked up inside its own line layout.
    Car_Id = Car_Id_Line.findViewById(R.id.txtInput);
    Car_Load = Car_Load_Line.findViewById(R.id.txtInput);

    TextView tv = Car_Id_Line.findViewById(R.id.txtTitle);
    tv.setText(R.string.Enter_cargo_CarID);

    tv = Car_Load_Line.findViewById(R.id.txtTitle);
    tv.setText(R.string.Enter_cargo_LoadNumber);

    if (EndRide == false) {
      tv = findViewById(R.id.txtTitle);
      tv.setText("\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd");
    }
    else {
      tv = findViewById(R.id.txtTitle);
      tv.setText("\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd");
    }
  }

  @Override
  public void HideButtons() {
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
  }

  @Override
  public void Cancel(View v) {
  }

  @Override
  public void OpenNextWindow() {
  }

  public void ShowMenu(View v) {
    Intent open_Help = new Intent(this, HelpScreen.class);
    startActivityForResult(open_Help, 4097);
  }

  /**
   * Whatever the help screen returns is passed back as this screen's result, and this screen
   * closes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    setResult(resultCode);
    finish();
    super.onActivityResult(requestCode, resultCode, data);
  }
}
