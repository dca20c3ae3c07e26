/*
 * Shows a send confirmation for a comma-separated record taken from the launching intent, then
 * delivers it over BLE or falls back to a web upload. A caller can launch it in one of two modes.
 * When "SEND_OFFICER_ID" is true it shows no UI, sends at once and finishes on the first response
 * message. Otherwise AskForConfirm fills a confirmation screen, Confirm starts StartSendingData,
 * and the handlers bleResponse, webResponse and webError then move between the BLE, plate-prompt
 * and web paths. They share the Prog, CustomButton and SendStatus views and write the outcome into
 * the activity result.
 */
package com.evlavo.netivimbt.SendData;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evlavo.bleUtils.BleCommunicationManager;
import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.Logs.Data;
import com.evlavo.netivimbt.R;
import com.evlavo.netivimbt.utils.BleSendHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SendDataWindow extends Activity implements BasicFunctions
{

	/**
	 * Screen state: 0 while the confirmation screen is showing, and 1 once Confirm has started the
	 * send, after which both Confirm and Cancel only close the window.
	 */
	int			Mode		       = 0;

	byte[]		bytesToSendViaBle;
	byte[]		leftBytesToSendViaBle;

	/**
	 * Receives the web upload outcome from SendDataViaWeb. A failure opens a dialog whose answer
	 * arrives on webError, and a success shows the result screen.
	 */
	Handler		webResponse			= new Handler(Looper.getMainLooper()) {


		@Override
		public void dispatchMessage(Message msg)
		{
			// In the no-UI mode any message, whatever its code, ends the activity, so none of the
			// view handling below runs.
			Boolean NoUiSend = getIntent().getBooleanExtra("SEND_OFFICER_ID", false);
			if (NoUiSend) {
				finish();
			} else {

				String Result = "";
				if (msg.what == Const.Result_Bad)
				{
					Result = (String) msg.obj;
					// A failure message with no text object is dropped and no dialog or status is
					// shown.
					if (Result == null)
						return;
					Log.d("SendDataViaWeb", "send BAD res =" + Result);
					// The error text is matched by substring. The two known server messages get a
					// single-button dialog, and any other error gets a yes/no dialog so the user
					// can retry.
					if (Result.contains("vehicle doesnt have units with netivim permission"))
						Global.self.ShowMessage(getString(R.string.web_error_title), getString(R.string.web_error_no_prem), SendDataWindow.this,
								webError);
					else if (Result.contains("Failed to find plate"))
						Global.self.ShowMessage(getString(R.string.web_error_title), getString(R.string.web_error_no_veich), SendDataWindow.this, webError);
					else
						Global.self.ShowMessageYesNo(getString(R.string.web_error_title), getString(R.string.web_error_no_web), SendDataWindow.this, webError);
				}
				if (msg.what == Const.Result_Good)
				{
					Prog.setVisibility(View.GONE);
					findViewById(R.id.txtTitle).setVisibility(View.GONE);
					CustomButton.setVisibility(View.VISIBLE);

					Result = (String) msg.obj;
					if (Result != null)
						Log.d("SendDataViaWeb", "send OK res =" + Result);
					// Marks the acknowledgement globally. The activity result is already
					// Result_Good by default, so setting it again only reaffirms it.
					Global.self.ItoneSentAck = true;
					setResult(Const.Result_Good);
					SendStatus.setText(getString(R.string.Send_OK));
					SendStatus.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	Handler		webError			= new Handler(Looper.getMainLooper()) {


		@Override
		public void dispatchMessage(Message msg)
		{
			// webError handles the dialog outcomes: Result_Good retries the web send (asking for a plate
			// first if none is stored), Result_Bad shows failure, and Result_Back asks for the plate again.
			if (msg.what == Const.Result_Good)
				verifyCanSendToWeb();

			if (msg.what == Const.Result_Bad)
			{
				Prog.setVisibility(View.GONE);
				findViewById(R.id.txtTitle).setVisibility(View.GONE);
				CustomButton.setVisibility(View.VISIBLE);
				setResult(Const.Result_Bad);
				SendStatus.setText(getString(R.string.Send_Fail));
				SendStatus.setVisibility(View.VISIBLE);
			}
			if (msg.what == Const.Result_Back)
			{
				Global.self.AskCarPlate(SendDataWindow.this, Const.GET_CAR_PLATE);
			}
		}
	};

	/**
	 * Receives progress and outcome messages from BleSendHelper for the BLE path. Codes other than
	 * the four handled ones are ignored.
	 */
	Handler		bleResponse			= new Handler(Looper.getMainLooper()) {


		@Override
		public void dispatchMessage(Message msg)
		{
			// As in webResponse, the no-UI mode finishes on any message, so Continue_Send_data
			// never reaches the helper in that mode.
			Boolean NoUiSend = getIntent().getBooleanExtra("SEND_OFFICER_ID", false);
			if (NoUiSend) {
				finish();

			} else {
				Log.d("BLE BleCommMgr", "bleResponse");
				String Result = "";

				// Result_Bad and BLE_TIMEOUT are both BLE failures. They fall back to the web path, which asks
				// for a car plate first if none is stored.
				if (msg.what == Const.Result_Bad
						|| msg.what == Const.BLE_TIMEOUT) {

					Log.d("BLE BleCommMgr", "Error when trying to send data via BLE");
					verifyCanSendToWeb();

				} else {
					// Continue_Send_data does not finish the send. It only asks the helper to continue, and a
					// later message reports the outcome.
					if (msg.what == Const.Continue_Send_data) {
						Log.d("BLE BleCommMgr", "Continue_Send_data");
						BleSendHelper.getInstance().continueSendData();
					}

					// Same success UI as webResponse, shown when the whole BLE transfer has
					// completed.
					if (msg.what == Const.Result_Good) {
						Log.d("BLE BleCommMgr", "Result_Good");
						Prog.setVisibility(View.GONE);
						findViewById(R.id.txtTitle).setVisibility(View.GONE);
						CustomButton.setVisibility(View.VISIBLE);

						Result = (String) msg.obj;
						if (Result != null)
							Log.d("SendDataViaWeb", "send OK res =" + Result);
						Global.self.ItoneSentAck = true;
						setResult(Const.Result_Good);
						SendStatus.setText(getString(R.string.Send_OK));
						SendStatus.setVisibility(View.VISIBLE);
					}
				}
			}

		}

	};


	/**
	 * Swallows the back key so the window can only be left through Cancel or Confirm, and a
	 * running send is not abandoned halfway.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Appends a log entry built from the intent extras, with the event code defaulting to 0 and
	 * the timestamp to the minute. GotAck is set to true when the send starts, before any response
	 * arrives, and only the UI path calls this.
	 */
	private void WriteToLog(Intent SendData)
	{
		String DataToSend = SendData.getStringExtra("pdac.DATA_TO_SEND_DATA");
		int EventCode = SendData.getIntExtra("pdac.DATA_TO_SEND_EVENT", 0);

		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

		Data newData = new Data();
		newData.Event = EventCode;
		newData.Value = DataToSend;
		newData.TimeStamp = sdf.format(d);
		newData.GotAck = true;
		Global.self.Logs.add(newData);

	}

	/** Clears the in-progress flag once the expected send time has passed. */
	Handler MessageHandler2	        = new Handler(Looper.getMainLooper()) {

		@Override
		public void dispatchMessage(Message msg)
		{
			Log.d("Debug1", "SendInProgress = false");
			SendInProgress = false;
		}
	};

	private void		CloseHandleForNewPhones()
	{
		setFinishOnTouchOutside(false);
	}

	/**
	 * Set true when the UI send starts and cleared by MessageHandler2 after a delay that grows
	 * with the data length.
	 */
	boolean	     SendInProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Boolean NoUiSend = getIntent().getBooleanExtra("SEND_OFFICER_ID", false);
		if (NoUiSend) {
			// The translucent theme has to be set before super.onCreate to take effect, so the
			// no-UI mode shows no visible window.
			setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			super.onCreate(savedInstanceState);
			sendDataWithoutUI();

        } else {
			super.onCreate(savedInstanceState);

			// requestWindowFeature must run before any setContentView, and AskForConfirm below is
			// the first one to set content.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			/**
			 * Do not close the window when touching outside of it.
			 */
			CloseHandleForNewPhones();
			AskForConfirm();
			HideButtons();
			InitTitles();
		}
	}

	@Override
	public void InitTitles()
	{}

	@Override
	public void HideButtons()
	{}

	RelativeLayout	CustomButton;
	TextView		SendStatus;

	/**
	 * Runs on every resume, including the return from the car plate prompt.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Global.self.checkLocationService();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Only shows the confirmation layout and fills it. Nothing is sent until Confirm is pressed.
	 */
	private void AskForConfirm()
	{
		String DataToSend = getIntent().getStringExtra("pdac.DATA_TO_SEND_DATA");

		setContentView(R.layout.notify_before_send_screen2);
		ParseDataToMsg2(DataToSend);
	}

	private void ParseDataToMsg2(String DataToSend) {
		Log.d("Debug1","ParseDataToMsg2 DataToSend = "+DataToSend);
		// Field layout read here: 0 goes to txtID, 1 to txtPA, 2 is the mission type, 3 the
		// mission detail, 4 the action code and 8 the driver. Trailing empty fields are kept.
		String[] array = DataToSend.split(",", -1);

		// An empty first field or the literal "999999999" hides the ID row instead of showing it.
		if (array[0].length() > 0 && !array[0].equals("999999999"))
		{
			TextView ID = findViewById(R.id.txtID);
			ID.setKeepScreenOn(true);
			ID.setText(array[0]);
		}
		else
		{
			TableRow row = findViewById(R.id.tblID);
			row.setKeepScreenOn(true);
			row.setVisibility(View.GONE);
		}
		// Only the first field is handled for a single-field string. Inside this block indexes up
		// to 8 are read.
		if (array.length > 1)
		{
			if (array[1].length() > 0)
			{
				TextView PA = findViewById(R.id.txtPA);
				PA.setText(array[1]);
			}
			else
			{
				TableRow row = findViewById(R.id.tblPA);
				row.setVisibility(View.GONE);
			}

			// Mission type 1 picks one of three fixed labels from field 3, and type 2 shows a
			// label followed by field 3 as-is. For example "…,2,7,…" displays the type-2 label
			// followed by " 7". Any other type hides the mission row, and an unmatched detail code
			// under type 1 leaves the layout's text.
			if (array[2].equals("1"))
			{
				TextView Mission = findViewById(R.id.txtMission);
				if (array[3].equals("1")) {
					Mission.setText("הובלת דלק");
				}
				if (array[3].equals("2")) {
					Mission.setText("הובלת מטען");
				}
				if (array[3].equals("3")) {
					Mission.setText("הובלת אחר");
				}
			}
			else if (array[2].equals("2"))
			{
				TextView Mission = findViewById(R.id.txtMission);
				Mission.setText("הסעות " + array[3]);
			}
			else
			{
				TableRow row = findViewById(R.id.tblMisson);
				row.setVisibility(View.GONE);
			}

			// Action codes 0 to 6 each map to a fixed label, with 0 and 6 shown differently. An
			// unmatched non-empty code keeps the layout's default text, and an empty code hides
			// the row.
			if (array[4].length() > 0)
			{
				TextView Action = findViewById(R.id.txtAction);
				if (array[4].equals("1")) {
					Action.setText("כניסה למערכת");
				}
				if (array[4].equals("2")) {
					Action.setText("אישור נסיעה ליעד הבא");
				}
				if (array[4].equals("3")) {
					Action.setText("אישור סיום נסיעה");
				}
				if (array[4].equals("4")) {
					Action.setText("אישור שחרור ביניים");
				}
				if (array[4].equals("5")) {
					Action.setText("אישור התייצבות ביניים");
				}
				if (array[4].equals("0")) {
					Action.setText("התייצבות נהג ברכב");
				}
				if (array[4].equals("6")) {
					Action.setText("התייצבות");
				}
			}
			else
			{
				TableRow Title2 = findViewById(R.id.tblAction);
				Title2.setVisibility(View.GONE);
			}

			// An empty driver field leaves the layout text rather than hiding the row.
			if (array[8].length() > 0)
			{
				TextView Driver = findViewById(R.id.txtDriver);
				Driver.setText(array[8]);
			}
		}
	}

	/**
	 * Builds a multi-line text with one label line per field. The ID and PA lines are skipped only
	 * when the field is exactly a single space, so an empty field still prints its label. The
	 * action line is always written, even with an unmatched code, and codes 0 and 6 share one
	 * label here.
	 */
	private String ParseDataToMsg(String DataToSend)
	{
		String[] array = DataToSend.split(",", -1);
		StringBuilder Msg = new StringBuilder("");

		if (!array[0].equals(" "))
		{
			Msg.append("ת.ז מאשר:");
			Msg.append(array[0]);
			Msg.append("\n");
		}
		if (!array[1].equals(" "))
		{
			Msg.append("פ.ע:");
			Msg.append(array[1]);
			Msg.append("\n");
		}

		if (array[2].equals("1"))
		{
			Msg.append("משימה:");
			if (array[3].equals("1"))
				Msg.append("הובלת דלק");
			if (array[3].equals("2"))
				Msg.append("הובלת מטען");
			if (array[3].equals("3"))
				Msg.append("הובלת אחר");
			Msg.append("\n");
		}
		else if (array[2].equals("2"))
		{
			Msg.append("משימה:");
			Msg.append("הסעות " + array[3]);
			Msg.append("\n");
		}


		Msg.append("פעולה:");
		if (array[4].equals("1"))
			Msg.append("כניסה למערכת");
		if (array[4].equals("2"))
			Msg.append("אישור נסיעה ליעד הבא");
		if (array[4].equals("3"))
			Msg.append("אישור סיום נסיעה");
		if (array[4].equals("4"))
			Msg.append("אישור שחרור ביניים");
		if (array[4].equals("5"))
			Msg.append("אישור התייצבות ביניים");
		if (array[4].equals("0")|| array[4].equals("6"))
			Msg.append("התייצבות נהג");

		Msg.append("\n");
		// The driver line is always the last and has no trailing newline.
		Msg.append("ת.ז נהג:");
		Msg.append(array[8]);


		return Msg.toString();
	}

	/**
	 * No-UI send: the intent data goes to BLE when a connection and manager exist, and otherwise
	 * straight to the web upload without the stored-plate check that verifyCanSendToWeb does.
	 */
	private void sendDataWithoutUI()
	{
		String DataToSend = getIntent().getStringExtra("pdac.DATA_TO_SEND_DATA");
		Boolean addChar = getIntent().getBooleanExtra("pdac.ADD_START_CHAR", false);

		// Delay is 100 ms per character, so a 30-character record clears the flag after 3000 ms,
		// the same as the fallback used when there is no data.
		if (DataToSend != null)
			MessageHandler2.sendEmptyMessageDelayed(0, DataToSend.length() * 10 * 10);
		else
			MessageHandler2.sendEmptyMessageDelayed(0, 3000);

		// All three conditions must hold for BLE. Any one missing falls back to the web.
		if (BleCommunicationManager.isBleAvailable(this) && Global.isBleConnected() && Global.self.g_mBleManager != null) {
			BleSendHelper.getInstance().startSendingData(false, addChar, DataToSend, bleResponse);
		} else {
			SendDataViaWeb();
		}
	}

	/**
	 * Switches to the progress layout before anything else, because the views looked up below and
	 * later by the handlers only exist in that layout.
	 */
	private void StartSendingData()
	{
		setContentView(R.layout.senddatascreen);
		Prog = findViewById(R.id.prgSendToServer);
		SendInProgress = true;
		String DataToSend = getIntent().getStringExtra("pdac.DATA_TO_SEND_DATA");
		Boolean addChar = getIntent().getBooleanExtra("pdac.ADD_START_CHAR", false);

		Log.d("Debug1", "DataToSend = "+DataToSend);
		if (DataToSend != null)
			MessageHandler2.sendEmptyMessageDelayed(0, DataToSend.length() * 10 * 10);
		else
			MessageHandler2.sendEmptyMessageDelayed(0, 3000);

		// Result_Good is the default result. Only the failure paths later overwrite it with Result_Bad.
		setResult(Const.Result_Good);

		// These views are set only here, so the handlers and onActivityResult use them only after
		// this method has run.
		CustomButton = findViewById(R.id.cstSendGood);
		SendStatus = findViewById(R.id.txtSendStatus);

		/**
		 * Write to the log.
		 */
		WriteToLog(getIntent());


		if (BleCommunicationManager.isBleAvailable(this) && Global.isBleConnected() && Global.self.g_mBleManager != null) {
			BleSendHelper.getInstance().startSendingData(false, addChar, DataToSend, bleResponse);
		} else {
			// No BLE connection, fall back to the web
			verifyCanSendToWeb();
		}
	}

	/**
	 * Reached on first send without BLE, after a BLE failure, and when the user retries from the
	 * web error dialog.
	 */
	private void verifyCanSendToWeb() {
		SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String CarPlate = prfs.getString("pdac.CarPlate", null);
		// With no stored plate the user is asked for one. Request GET_CAR_PLATE is answered in
		// onActivityResult.
		if (CarPlate == null) {
			Global.self.AskCarPlate(SendDataWindow.this, Const.GET_CAR_PLATE);
		} else {
			((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.Try_Send_Web));
			SendDataViaWeb();
		}
	}

	/**
	 * The comma split here only feeds the log lines and drops trailing empty fields. The upload
	 * itself is done by the SendDataViaWeb task.
	 */
	private void SendDataViaWeb()
	{
		// Reads the global DataBundle rather than the intent extra, so the logged parts can differ
		// from what the confirmation screen showed.
		String[] Parts = Global.self.DataBundle.Data.split(",");
		int i = 0;
		while (i < Parts.length ) {
			Log.d("SendDataViaWeb", "Parts[" + i + "] = " + Parts[i]);
			i++;
		}

		SendDataViaWeb sender = new SendDataViaWeb();
		// The web result comes back on webResponse, with Result_Good for success and Result_Bad for failure.
		sender.init(this, webResponse);
		sender.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the plate prompt's result is handled. Any result other than RESULT_OK shows the
		// same failure screen as webError's Result_Bad.
		if (requestCode == Const.GET_CAR_PLATE)
		{
			if (resultCode == RESULT_OK)
			{
				// Carplate updated, send data
				SendDataViaWeb();
			}
			else
			{
				Prog.setVisibility(View.GONE);
				findViewById(R.id.txtTitle).setVisibility(View.GONE);
				CustomButton.setVisibility(View.VISIBLE);
				setResult(Const.Result_Bad);
				SendStatus.setText(getString(R.string.Send_Fail));
				SendStatus.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void Option1(View V)
	{}

	@Override
	public void Option2(View V)
	{}

	@Override
	public void Option3(View V)
	{}

	/** Get feedback from user */
	@Override
	public void Cancel(View V)
	{
		// Before the send starts, cancelling returns RESULT_CANCELED with the original data in the
		// result intent. After it starts, the result set by the send path is kept.
		if (Mode == 0)
		{ // Don't start sending, go back to activity
			String DataToSend = getIntent().getStringExtra("pdac.DATA_TO_SEND_DATA");

			Intent EditIntent = new Intent();
			EditIntent.putExtra("pdac.DATA_TO_SEND_DATA", DataToSend);
			setResult(RESULT_CANCELED, EditIntent);
			finish();
		}
		else
		{
			finish();
		}
	}

	/** Get feedback from user */
	@Override
	public void Confirm(View v)
	{
		// The first press starts the send and switches to Mode 1, so a later press closes the
		// window and returns whatever result the send path set.
		if (Mode == 0)
		{ // Start sending data
			StartSendingData();
			Mode = 1;
		}
		else
		{
			finish();
		}
	}


	@Override
	public void finish()
	{
		super.finish();
	}

	ProgressBar Prog;
	@Override
	public void OpenNextWindow()
	{}



}
