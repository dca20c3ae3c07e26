/*
 * Application-wide singleton holding state that the app's screens share: the stored car plate and
 * device identity, the current activity, dialogs, progress display and the BLE link to the stored
 * device. onCreate sets the static self, loads the stored serial and MAC, and arms the retry flag.
 * managePermissions checks location and Bluetooth permissions and, once they are granted and
 * Bluetooth is on, calls attemptBleConnection, which reschedules ReconnectTask on a Timer until
 * onConnectionEvent reports a link. SendData builds a comma-separated record, copies it into
 * DataBundle and opens SendDataWindow when CheckCanTransmit finds a car plate. A server support
 * check requested through CheckCanTransmit(true) runs on a later SetActiveWindow and reports to
 * onServerCommResult.
 */
package com.evlavo.netivimbt;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evlavo.bleUtils.BleCommunicationManager;
import com.evlavo.bleUtils.DeviceInfo;
import com.evlavo.bleUtils.LogUtils;
import com.evlavo.interfaces.DeviceCommandCallback;
import com.evlavo.interfaces.DeviceConnectionCallback;
import com.evlavo.netivimbt.Logs.Data;
import com.evlavo.netivimbt.SendData.SendDataWindow;
import com.evlavo.netivimbt.handlers.PermissionsHandler;
import com.evlavo.netivimbt.network.CheckNetivimSupportParser;
import com.evlavo.netivimbt.network.CheckNetivimSupportTask;
import com.evlavo.netivimbt.network.ServerCommResultCallback;
import com.evlavo.netivimbt.utils.LocationChecker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementing both BLE callback interfaces and the server result callback lets
 * BleCommunicationManager and CheckNetivimSupportTask report straight back to this instance, so
 * connection state and retry decisions stay in one place.
 */
public class Global extends Application implements DeviceConnectionCallback, DeviceCommandCallback,
    ServerCommResultCallback {

  // Used to format a MAC address with colons, e.g. "19:23:AC:19:02:3D".
  private static final char MAC_SEPARATOR = ':';
  /**
   * Six pairs of two characters give 12 hex characters, and five separators bring that to 17, the
   * length setStarlinkMac uses to tell whether colons are already present.
   */
  private static final int MAC_BYTE_COUNT = 6;
  private static final int MAC_BYTE_CHARS = 2;

  // Time delay between attempts to connect to last known BLE device.
  private static final int BLE_RETRY_INTERVAL = 3000;

  /**
   * Stays VerifiedColor unless onCreate finds pdac.isVerified false and switches it to
   * NotVerifiedColor.
   */
  public static int backgroundColor = R.color.VerifiedColor;
  /**
   * Filled in onCreate from string resources, matching the verified state read there.
   */
  public static String cardState;

  public int ProtocolToUse = 0;

  public boolean SendingData = false;
  public boolean ItoneSentAck = false;
  /**
   * Set after message 2 hides a dialog, so later message 1 requests show nothing until message 3
   * clears it.
   */
  private boolean IgnoreProgressBar = false;

  public BleCommunicationManager g_mBleManager;

  public static String g_BASE_URL = "https://www.fleet-service.example/mobileservice/mobileservice.asmx/";

  /**
   * Static link flag written by onConnectionEvent, onConnectionError and disconnectFromBleDevice;
   * ReconnectTask retries only while it is false.
   */
  private static boolean mBleAvailabe;

  /**
   * Set and cleared together with ActiveWindow; while it is null, ShowMessageFromGlobal shows
   * nothing and SetActiveWindow may start a pending support check.
   */
  public Context g_ActiveWindow;
  /**
   * setStarlinkMac stores this in uppercase with colons, but onCreate takes whatever string
   * preferences hold.
   */
  private static String mStarlinkMac;

  /**
   * -1 (the onCreate default) or any value of 0 or below means no device, and attemptBleConnection
   * then only reschedules.
   */
  private static int mStarlinkSerial;
  /**
   * Holds the one pending reconnect; every path that makes a new Timer runs after
   * clearBleRetryTimer has cancelled the old one.
   */
  private Timer mBleRetryTimer;

  /**
   * Assigned in onCreate, so static callers and the methods here that go through self need
   * onCreate to have run.
   */
  public static Global self;

  /**
   * Copy of the last record given to SendDataWindow, written before the decision to launch it.
   */
  public SendBundle DataBundle = new SendBundle();

  int IDArray[] = new int[9];

  /**
   * The action passed to the last SendData call, turned into readable text by GetLastEvent.
   */
  private String LastSentAction = "";

  public boolean SyncWithDevice = false;
  public int SyncIndex = 0;

  /**
   * Set by CheckCanTransmit(true) and used up by the next SetActiveWindow call made while no
   * window is registered.
   */
  private boolean needToCheckNetivimSupport = false;
  private boolean didEnableLocation = false;
  private boolean didEnableBluetooth = false;
  /**
   * First denial shows the disclosure screen and sets these; later denials ask for the permission
   * directly.
   */
  private boolean alreadyAskedForLocation = false;
  private boolean alreadyAskedForBluetooth = false;

  public ArrayList<Data> Logs = new ArrayList<>();

  public NotifyUserScreen g_NotifyUserScreen = null;
  ProgressDialog ProgressWindow = null;

  public Activity ActiveWindow = null;
  private Intent locationIntent;
  public WeakReference<LocationChecker> locChecker;

  /**
   * Counter kept in 0..999 by IncreaseMessageNumber.
   */
  public int MessageNumnber;

  /**
   * A stored car plate is the precondition. Without one, netivim.asked.driver.global is written
   * synchronously with commit and false is returned. With ChkWeb true only a flag is set; the
   * server call itself waits for SetActiveWindow.
   */
  public boolean CheckCanTransmit(boolean ChkWeb) {
    if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        .getString("pdac.CarPlate", null) == null) {
      Editor ed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
      ed.putBoolean("netivim.asked.driver.global", true);
      ed.commit();
      return false;
    }
    if (ChkWeb) needToCheckNetivimSupport = true;
    return true;
  }

  /**
   * The support check runs at most once per request and only when no window was registered. It
   * reads the plate fresh from preferences at that moment and reports to onServerCommResult
   * through this instance.
   */
  public void SetActiveWindow(Activity act) {
    if (g_ActiveWindow == null && needToCheckNetivimSupport) {
      needToCheckNetivimSupport = false;
      String carPlate =
          PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
              .getString("pdac.CarPlate", null);
      new CheckNetivimSupportTask(carPlate, this).execute();
    }
    self.ActiveWindow = act;
    g_ActiveWindow = act;
  }

  /**
   * Both references are cleared whatever activity is passed.
   */
  public void SetActiveWindowNull(Activity act) {
    self.ActiveWindow = null;
    g_ActiveWindow = null;
  }

  /**
   * Wraps after 999, e.g. 999 becomes 1000 and is reset to 0.
   */
  public void IncreaseMessageNumber() {
    MessageNumnber++;
    if (MessageNumnber > 999) MessageNumnber = 0;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    self = this;
    MessageNumnber = 0;

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    Editor ed = prefs.edit();

    // Initialize default values
    boolean isVerified = prefs.getBoolean("pdac.isVerified", false);
    if (!isVerified) {
      backgroundColor = R.color.NotVerifiedColor;
      cardState = getString(R.string.Card_Status_Not_Verified);
      ed.putString("pdac.Officer_ID", "999999999");
      ed.apply();
    } else {
      cardState = getString(R.string.Card_Status_Verified);
    }

    // With the defaults (-1 and null), attemptBleConnection finds no device and only schedules
    // retries.
    mStarlinkSerial = prefs.getInt("netivim.starlink.serial", -1);
    mStarlinkMac = prefs.getString("netivim.starlink.mac", null);

    // Arming the flag first lets the first attemptBleConnection keep retrying until a connection
    // event clears it.
    mRetryBleConnect.set(true);
  }

  /**
   * Location is checked first; the Bluetooth check may start a BLE connection at once.
   */
  public void managePermissions(Context context, Activity activity) {
    checkIfLocationEnabled(context, activity);
    checkIfBluetoothEnabled(context, activity);
  }

  /**
   * A granted permission only sets didEnableLocation; checkLocationService is what starts the
   * service.
   */
  private void checkIfLocationEnabled(Context context, Activity activity) {
    int locPerm = ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION);
    if (locPerm != PackageManager.PERMISSION_GRANTED) {
      if (alreadyAskedForLocation) {
        PermissionsHandler.askLocationPerm(activity);
      } else {
        alreadyAskedForLocation = true;
        PermissionsHandler.showLocationPermissionDisclosure(activity);
      }
    } else {
      didEnableLocation = true;
    }
  }

  /**
   * From API 31 both CONNECT and SCAN must be granted. Earlier versions have no runtime Bluetooth
   * permission, so the flag is set at once. In both cases a connection is tried only when
   * isBleAvailable reports Bluetooth on.
   */
  private void checkIfBluetoothEnabled(Context context, Activity activity) {
    // is Bluetooth enabled?
    Boolean bluetoothIsOn = BleCommunicationManager.isBleAvailable(this);

    // Android SDK API 31 or above
    if (Build.VERSION.SDK_INT >= 31) {
      int connectPerm = checkSelfPermission(BLUETOOTH_CONNECT);
      int scanPerm = checkSelfPermission(BLUETOOTH_SCAN);

      if (connectPerm == PackageManager.PERMISSION_GRANTED
          && scanPerm == PackageManager.PERMISSION_GRANTED) {
        didEnableBluetooth = true;

        if (bluetoothIsOn) attemptBleConnection();
      } else {
        if (alreadyAskedForBluetooth) {
          PermissionsHandler.askBluetoothPerm(activity);
        } else {
          alreadyAskedForBluetooth = true;
          PermissionsHandler.showBluetoothPermissionDisclosure(activity);
        }
      }
    } else {
      didEnableBluetooth = true;

      if (bluetoothIsOn) attemptBleConnection();
    }
  }

  /**
   * Starts LocationChecker only after location is granted and only when it isn't already running;
   * from API 26 a background start must go through startForegroundService.
   */
  public void checkLocationService() {
    if (didEnableLocation) {
      if (!isMyServiceRunning(LocationChecker.class)) {
        locationIntent = new Intent(this, LocationChecker.class);

        if (Build.VERSION.SDK_INT >= 26) {
          this.startForegroundService(locationIntent);
        } else {
          this.startService(locationIntent);
        }
      }
    }
  }

  /**
   * Matches the service by class name against the system's list of running services.
   */
  private boolean isMyServiceRunning(Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service :
        manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

  public void userEnabledLocation() {
    didEnableLocation = true;
  }

  public void userDisabledLocation(Activity activity) {
    didEnableLocation = false;
    PermissionsHandler.askLocationPerm(activity);
  }

  /**
   * Connects only when there is no link and no retry is pending, so a second retry loop is not
   * started.
   */
  public void userEnabledBluetooth() {
    didEnableBluetooth = true;

    if (!mBleAvailabe && mBleRetryTimer == null) attemptBleConnection();
  }

  /**
   * Below API 31 only the flag is cleared, since there is no runtime permission to ask for.
   */
  public void userDisabledBluetooth(Activity activity) {
    didEnableBluetooth = false;

    if (Build.VERSION.SDK_INT >= 31) {
      PermissionsHandler.askBluetoothPerm(activity);
    }
  }

  public void onLowMemory() {
    super.onLowMemory();
    if (isMyServiceRunning(LocationChecker.class)) {
      // Only a service started through this instance is stopped, since locationIntent is set only by
      // checkLocationService.
      if (locationIntent != null) {
        this.stopService(locationIntent);
        locationIntent = null;
      }
    }
  }

  /**
   * Same cleanup as onLowMemory: only a service started through locationIntent is stopped.
   */
  public void destroyApp() {
    if (isMyServiceRunning(LocationChecker.class)) {
      if (locationIntent != null) {
        this.stopService(locationIntent);
        locationIntent = null;
      }
    }
  }

  /**
   * Main-looper handler for screen changes and the progress dialog: what 0 swaps msg.obj's
   * activity for StartScreen, 1 shows the dialog, 2 hides it and 3 allows it to be shown again.
   * The checks run after super.dispatchMessage, so they apply to every message sent here.
   */
  public Handler messageLHandler =
      new Handler(Looper.getMainLooper()) {
        public void dispatchMessage(Message msg) {
          super.dispatchMessage(msg);

          if (msg.what == 0) {
            // msg.obj must be an Activity for what 0.
            Activity activity = (Activity) msg.obj;
            messageLHandler.removeMessages(0);

            Intent intent = new Intent(activity, StartScreen.class);
            activity.startActivity(intent);
            activity.finish();
          }

          if (msg.what == 1) {
            // Dropping queued show and hide messages keeps a stale one from undoing this one.
            messageLHandler.removeMessages(2);
            messageLHandler.removeMessages(1);

            if (ProgressWindow != null && ProgressWindow.isShowing()) return;

            // The dialog needs an activity context, so with no active window the request is only
            // logged.
            if (self.ActiveWindow != null && IgnoreProgressBar == false) {
              Log.d("PROGRESS_DBG", "Show progess 2 Cont = " + self.ActiveWindow);
              ProgressWindow = new ProgressDialog(self.ActiveWindow);

              ProgressWindow.setTitle(R.string.Read_Card_Title);
              ProgressWindow.setMessage(getString(R.string.Read_Card_Msg));
              ProgressWindow.show();
            } else {
              Log.d("PROGRESS_DBG","Show progess 3 Cont = " + self.ActiveWindow + " IgnoreProgressBar = " + IgnoreProgressBar);
            }
          }

          if (msg.what == 2) {
            messageLHandler.removeMessages(2);
            messageLHandler.removeMessages(1);

            Log.d("PROGRESS_DBG", "Hide progess Cont = " + self.ActiveWindow);
            if (ProgressWindow != null && ProgressWindow.isShowing()) {
              ProgressWindow.dismiss();
              ProgressWindow = null;
              // The flag is set only when a dialog was really showing.
              IgnoreProgressBar = true;
            }
          }

          if (msg.what == 3) {
            IgnoreProgressBar = false;
          }
        }
      };

  /**
   * Shared by the three Show methods, so one dialog is on screen at a time.
   */
  AlertDialog msgDialog = null;

  /**
   * Only one dialog is kept: a previous one is dismissed first. Yes sends Result_Good and No sends Result_Bad
   * to hnd, which must not be null.
   */
  public void ShowMessageYesNo(
      final String st, final String msg, final Activity act, final Handler hnd) {

    if (msgDialog != null) {
      msgDialog.dismiss();
    }

    AlertDialog.Builder b = new AlertDialog.Builder(act);
    b.setTitle(st);
    b.setMessage(msg);
    b.setPositiveButton(
        getString(R.string.dlg_confirm_yes),
        (dialogInterface, i) -> {
          hnd.sendEmptyMessage(Const.Result_Good);
          dialogInterface.dismiss();
        });
    b.setNegativeButton(
        getString(R.string.dlg_confirm_no),
        (dialogInterface, i) -> {
          hnd.sendEmptyMessage(Const.Result_Bad);
          dialogInterface.dismiss();
        });
    b.setCancelable(false);

    msgDialog = b.create();
    msgDialog.show();
  }

  /**
   * Accept sends Result_Back to hnd when one is given; a null hnd just closes the dialog.
   */
  public void ShowMessage(final String st, final String msg, final Activity act, final Handler hnd) {

    if (msgDialog != null) {
      msgDialog.dismiss();
    }

    AlertDialog.Builder b = new AlertDialog.Builder(act);
    b.setTitle(st);
    b.setMessage(msg);
    b.setPositiveButton(
        getString(R.string.dlg_confirm_accept),
        (dialogInterface, i) -> {
          if (hnd != null) {
            hnd.sendEmptyMessage(Const.Result_Back);
          }
          dialogInterface.dismiss();
        });
    b.setCancelable(false);

    msgDialog = b.create();
    msgDialog.show();
  }

  /**
   * The old dialog is dismissed even when there is no window, and then nothing new is shown.
   */
  public void ShowMessageFromGlobal(final String st, final String msg) {
    if (msgDialog != null) {
      msgDialog.dismiss();
    }
    if (g_ActiveWindow == null) {
      return;
    }
    AlertDialog.Builder b = new AlertDialog.Builder(g_ActiveWindow);
    b.setTitle(st);
    b.setMessage(msg);
    b.setPositiveButton(
        getString(R.string.dlg_confirm_accept), (dialogInterface, i) -> dialogInterface.dismiss());
    b.setCancelable(false);

    msgDialog = b.create();
    msgDialog.show();
  }

  /**
   * The result comes back to act's onActivityResult with retCode.
   */
  public void AskCarPlate(Activity act, int retCode) {
    Intent CarPlate = new Intent(act, AskCarPlate.class);
    CarPlate.putExtra("DAILOG", "YES");
    act.startActivityForResult(CarPlate, retCode);
  }

  /**
   * When NotifyUserScreen is open, its handler gets the new title and text and requestCode is not
   * passed. Otherwise the screen is launched; with a null act it starts from the application
   * context, which needs FLAG_ACTIVITY_NEW_TASK, and no result is returned.
   */
  public synchronized void NotifyUser(
      Activity act, String title, String content, int requestCode) {

    if (g_NotifyUserScreen != null) {

      Message msg = g_NotifyUserScreen.messageHandler.obtainMessage();

      Bundle Data = new Bundle();
      Data.putString("pdac.Task.NotifyUser.Title", title);
      Data.putString("pdac.Task.NotifyUser.Message", content);

      msg.setData(Data);
      msg.sendToTarget();
    } else {
      Intent myIntent = new Intent(this, NotifyUserScreen.class);
      myIntent.putExtra("pdac.Task.NotifyUser.Title", title);
      myIntent.putExtra("pdac.Task.NotifyUser.Message", content);
      myIntent.putExtra("pdac.Task.NotifyUser.RequestCode", requestCode);

      if (act == null) {

        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
      } else {
        act.startActivityForResult(myIntent, requestCode);
      }
    }
  }

  /**
   * Null or empty ChkData shows the notice with request code -1 and returns false; "abc" returns
   * true with no notice.
   */
  public boolean CheckForValue(Activity act, String title, String content, String ChkData) {
    if (ChkData != null && ChkData.length() > 0) return true;
    NotifyUser(act, title, content, -1);
    return false;
  }

  /**
   * The temporary values are set to empty strings rather than removed, and commit writes them
   * synchronously.
   */
  public void ClearTmpData() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    Editor ed = prefs.edit();

    ed.putString("pdac.tmpValue1", "");
    ed.putString("pdac.tmpValue2", "");
    ed.putString("pdac.tmpValue3", "");
    ed.putString("pdac.tmpValue5", "");
    ed.putString("pdac.tmpValue6", "");
    ed.putString("pdac.tmpValue7", "");
    ed.commit();
  }

  public void ClearDta() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    Editor ed = prefs.edit();

    ed.putString("pdac.drive_type", "");
    ed.putString("pdac.Officer_ID", "");
    ed.putString("pdac.PONum", "");
    ed.putString("pdac.Charge", "");
    ed.putString("pdac.NoOfCycles", "");
    ed.putString("pdac.AmountOfPerformed", "");
    ed.putString("pdac.RelatedVehicleLicenseNO", "");
    ed.putString("pdac.SendData", "");

    ed.commit();
  }

  /**
   * Maps action codes "0" to "5" to event strings; any other code, including the initial empty
   * value, gives "".
   */
  public String GetLastEvent() {
    String lastEvent = "";
    if (LastSentAction.equals("0")) lastEvent = getResources().getString(R.string.Event_Code_Driver);
    if (LastSentAction.equals("1")) lastEvent = getResources().getString(R.string.Event_Code_Log_To_System);
    if (LastSentAction.equals("2")) lastEvent = getResources().getString(R.string.Event_Code_NewDrive);
    if (LastSentAction.equals("3")) lastEvent = getResources().getString(R.string.Event_Code_EndDrive);
    if (LastSentAction.equals("4")) lastEvent = getResources().getString(R.string.Event_Code_SingOut);
    if (LastSentAction.equals("5")) lastEvent = getResources().getString(R.string.Event_Code_SignIn);

    return lastEvent;
  }

  /**
   * Builds one of two record formats and launches SendDataWindow for a result. Driver_Arrived and
   * Report_In give ",,,," + action + ",,,," + Data. Any other action gives Data, PONum, drive type
   * fields, action, address and DriverID, joined by commas.
   */
  public void SendData(
      Activity act,
      String Data,
      String action,
      String address,
      int OpenID,
      int RequestCode) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    String DriverID = prefs.getString("pdac.DriverID", "");
    String PONum = prefs.getString("pdac.PONum", "0");
    String Charge = prefs.getString("pdac.Charge", "");
    String DriveType = prefs.getString("pdac.drive_type", "");

    LastSentAction = action;

    if (action.equals(Const.Driver_Arrived) || action.equals(Const.Report_In)) {
      Intent intent = new Intent(this, SendDataWindow.class);
      Bundle b = new Bundle();

      b.putInt("pdac.DATA_TO_SEND_EVENT", OpenID);
      // E.g. action "A" with Data "X" gives ",,,,A,,,,X".
      String DataToSend = ",,,," + action + ",,,," + Data;
      b.putString("pdac.DATA_TO_SEND_DATA", DataToSend);
      b.putBoolean("pdac.SIGNIN_EVENT", (action.equals(Const.Report_In) ? true : false));
      b.putBoolean("pdac.ADD_START_CHAR", true);
      if (RequestCode == Const.SEND_OFFICER_ID) {
        b.putBoolean("SEND_OFFICER_ID", true);
      }

      intent.putExtras(b);

      self.DataBundle.Data = DataToSend;
      self.DataBundle.EventNumber = OpenID;
      self.DataBundle.SendCode = RequestCode;
      self.DataBundle.signInEvent = (action.equals(Const.Report_In) ? true : false);

      // The pair OpenID 10 and RequestCode 10 skips CheckCanTransmit, so it launches even with no
      // car plate.
      if (OpenID == 10 && RequestCode == 10)
        act.startActivityForResult(intent, RequestCode);
      else {
        if (self.CheckCanTransmit(false)) act.startActivityForResult(intent, RequestCode);
      }

      return;
    }

    // An empty Data or action sends nothing and leaves DataBundle unchanged, although
    // LastSentAction is already updated.
    if (Data.length() == 0 || action.length() == 0) return;

    // E.g. Data "D", PONum "7", TRANSPORT with Charge "50", action "3", null address and DriverID
    // "12" give "D,7,2,50,3,,,,12". An unmatched drive type adds no fields: "D,7,,3,,,,12".
    StringBuilder value = new StringBuilder();
    value.append(Data + "," + PONum + ",");

    if (DriveType.equals("GAS")) value.append("1,1");

    if (DriveType.equals("CARGO")) value.append("1,2");

    if (DriveType.equals("OTHER")) value.append("1,3");

    if (DriveType.equals("TRANSPORT")) value.append("2," + Charge);

    value.append("," + action + ",");

    // A null address becomes three empty fields.
    if (address != null) {
      value.append(address);
    } else {
      value.append(",,,");
    }

    value.append(DriverID);

    Intent intent = new Intent(this, SendDataWindow.class);
    Bundle b = new Bundle();

    b.putInt("pdac.DATA_TO_SEND_EVENT", OpenID);
    String DataToSend = value.toString();
    b.putString("pdac.DATA_TO_SEND_DATA", DataToSend);
    b.putBoolean("pdac.SIGNIN_EVENT", false);
    b.putBoolean("pdac.ADD_START_CHAR", true);
    // Request code SEND_OFFICER_ID asks SendDataWindow to also send the officer ID.
    if (RequestCode == Const.SEND_OFFICER_ID) {
      b.putBoolean("SEND_OFFICER_ID", true);
    }

    intent.putExtras(b);

    // DataBundle is updated before CheckCanTransmit, so it changes even when the launch is
    // refused.
    self.DataBundle.Data = DataToSend;
    self.DataBundle.EventNumber = OpenID;
    self.DataBundle.SendCode = RequestCode;
    self.DataBundle.signInEvent = false;


    Log.d("send_dbg", "DataToSend = " + DataToSend);
    if (self.CheckCanTransmit(false)) act.startActivityForResult(intent, RequestCode);
  }

  /**
   * Runs only while a car plate is stored. With result 0, a valid reply for an unregistered plate
   * shows a notice and cancels the pending retry, but leaves the retry flag set. An invalid reply
   * wipes the plate and device data and reopens AskCarPlate. Result 1 shows a no-network notice;
   * other results do nothing.
   */
  @Override
  public void onServerCommResult(int result, String response) {
    Log.d("Global", "onServerCommResult: ");
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    String carPlate = prefs.getString("pdac.CarPlate", null);
    if (carPlate == null) return;

    if (result == 0) {

      CheckNetivimSupportParser parser = new CheckNetivimSupportParser(response);
      if (parser.isMsgValid()) {
        if (parser.isStillNotRegistered()) {
          // Show alert dialog. Body -> not_registered_body
          ShowMessageFromGlobal(getString(R.string.attention_title), getString(R.string.not_registered_body));
          // Stop the BLE retry timer, if already active.
          clearBleRetryTimer();
        }
      } else {
        ShowMessageFromGlobal(getString(R.string.web_error_title), getString(R.string.web_error_no_prem));
        // delete all NETIVIM data from prefs
        Editor ed = prefs.edit();
        ed.remove("netivim.starlink.mac");
        ed.remove("netivim.starlink.serial");
        ed.putBoolean("netivim.asked.driver.global", true);
        ed.remove("pdac.CarPlate");
        ed.commit();


        // With the static copies reset too, attemptBleConnection treats the device as missing.
        mStarlinkSerial = -1;
        mStarlinkMac = null;

        // The manager is dropped with the MAC it was made for, so the next plate's device gets
        // its own.
        if (g_mBleManager != null) {
          g_mBleManager.forceDisconnect();
          g_mBleManager = null;
        }

        // Move to "Ask CarPlate" screen
        Intent intent2 = new Intent(this, AskCarPlate.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);
      }
    } else if (result == 1) {
      ShowMessageFromGlobal(getString(R.string.attention_title), getString(R.string.web_error_no_web_no_retry));
    }
  }

  public static void setStarlinkSerial(int sn) {
    mStarlinkSerial = sn;
  }

  /**
   * Uppercases the MAC and adds colons to any string shorter than 17, e.g. "1923ac19023d" becomes
   * "19:23:AC:19:02:3D". The value is not saved to preferences here.
   */
  public static void setStarlinkMac(String mac) {
    if (mac == null) return;
    mac = mac.toUpperCase(Locale.ENGLISH);

    if (mac.length() < 17) {
      mStarlinkMac = addColons(mac);
    } else {
      mStarlinkMac = mac;
    }
  }

  /**
   * Splits the first 12 characters into six pairs, so shorter input throws
   * StringIndexOutOfBoundsException.
   */
  private static String addColons(String mac) {
    StringBuilder newMac = new StringBuilder();
    for (int i = 0; i < MAC_BYTE_COUNT; i++) {
      newMac.append(mac.substring(i * MAC_BYTE_CHARS, (i * MAC_BYTE_CHARS) + MAC_BYTE_CHARS));

      if (i != (MAC_BYTE_COUNT - 1)) {
        newMac.append(MAC_SEPARATOR);
      }
    }
    return newMac.toString();
  }

  /////////////////////////////////////////////////////////////////////////////
  ///////////////////////// BLE CONNECTION STUFF //////////////////////////////
  /////////////////////////////////////////////////////////////////////////////
  private AtomicBoolean mRetryBleConnect = new AtomicBoolean();


  /**
   * A missing serial (<= 0, including the -1 default) or MAC aborts the attempt. While
   * mRetryBleConnect is set, every path schedules another attempt BLE_RETRY_INTERVAL (3000 ms)
   * later, even after a connect call that did not throw, and drops the one pending before, so a
   * single retry loop runs. The loop ends only when the flag is cleared. Synchronized because the
   * retry timer's thread calls it too.
   */
  public synchronized void attemptBleConnection() {
    if (mStarlinkSerial <= 0 || mStarlinkMac == null || mStarlinkMac.isEmpty()) {
      Log.d("BLE", "attemptBleConnection - couldn't find MAC and/or serial");
      if (mRetryBleConnect.get()) {
        clearBleRetryTimer();
        mBleRetryTimer = new Timer();
        mBleRetryTimer.schedule(new ReconnectTask(), BLE_RETRY_INTERVAL);
      }
      return;
    }

    Log.d("BLE", "attemptBleConnection ! ");
    clearBleRetryTimer();
    try {
      if (g_mBleManager == null) {
        g_mBleManager =
                new BleCommunicationManager(getBaseContext(), new DeviceInfo(mStarlinkMac, null));
      }
      g_mBleManager.connect(this);
    } catch (Exception e) {
      if (mRetryBleConnect.get()) {
        mBleRetryTimer = new Timer();
        mBleRetryTimer.schedule(new ReconnectTask(), BLE_RETRY_INTERVAL);
      }
      return;
    }
    if (mRetryBleConnect.get()) {
      mBleRetryTimer = new Timer();
      mBleRetryTimer.schedule(new ReconnectTask(), BLE_RETRY_INTERVAL);
    }
  }

  /**
   * Runs on the Timer's thread. If a link came up in the meantime it does nothing and schedules
   * nothing, which ends the loop.
   */
  private class ReconnectTask extends TimerTask {
    @Override
    public void run() {
      if (!mBleAvailabe) {
        attemptBleConnection();
      }
    }
  }

  /**
   * Cancels the pending retry but leaves mRetryBleConnect as it is, so later attempts still
   * reschedule.
   */
  public void clearBleRetryTimer() {
    if (mBleRetryTimer != null) {
      mBleRetryTimer.cancel();
      mBleRetryTimer.purge();
      mBleRetryTimer = null;
    }
  }

  /**
   * Also clears the retry flag, but only when a timer was pending.
   */
  public void stopBleRetryTimer() {
    if (mBleRetryTimer != null) {
      mBleRetryTimer.cancel();
      mBleRetryTimer.purge();
      mBleRetryTimer = null;
      mRetryBleConnect.set(false);
    }
  }

  // this is BLE event code.
  @Override
  public void onConnectionEvent(boolean isConnected) {
    mBleAvailabe = isConnected;
    if (mBleAvailabe) {
      mRetryBleConnect.set(false);
      Log.d("BLE", "BLE connected to device.");
    } else {
      mRetryBleConnect.set(true);

      attemptBleConnection();
      Log.d("BLE", "BLE not connected to device.");
    }
  }

  @Override
  public void onConnectionError(int errorCode) {
    // When a link was up, disconnectFromBleDevice also schedules a reconnect after one interval.
    if (mBleAvailabe) {
      disconnectFromBleDevice();
    }
    mBleAvailabe = false;

    String errorDesc;

    switch (errorCode) {
      case -5:
        errorDesc = "\u05ea\u05e7\u05dc\u05d4 \u05d1\u05e7\u05d1\u05dc\u05ea \u05de\u05e1\u05e4\u05e8 \u05d0\u05e7\u05e8\u05d0\u05d9.";
        break;

      case -4:
        errorDesc = "\u05ea\u05e7\u05dc\u05d4: \u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05e0\u05d8\u05e8 \u05e9\u05d9\u05e0\u05d5\u05d9\u05d9\u05dd.";
        break;

      case -3:
        errorDesc = "\u05ea\u05e7\u05dc\u05d4: \u05dc\u05d0 \u05e0\u05de\u05e6\u05d0\u05d5 \u05e7\u05e8\u05e7\u05d8\u05e8\u05d9\u05e1\u05d8\u05d9\u05e7\u05d5\u05ea.";
        break;

      case -2:
        errorDesc = "\u05ea\u05e7\u05dc\u05d4: \u05d4\u05d9\u05d7\u05d9\u05d3\u05d4 \u05dc\u05d0 \u05ea\u05d5\u05de\u05db\u05ea \u05d1\u05d9\u05d9\u05e9\u05d5\u05dd \u05d6\u05d4.";
        break;

      case -1:
        errorDesc = "\u05ea\u05e7\u05dc\u05d4 \u05d1\u05e1\u05e8\u05d9\u05e7\u05ea \u05e9\u05d9\u05e8\u05d5\u05ea\u05d9 BLE.";
        break;

      case 8:
        if (g_mBleManager != null) {
          g_mBleManager.forceDisconnect();
        }
        errorDesc = "8 Timeout!";
        break;

      case 22:
        if (g_mBleManager != null) {
          g_mBleManager.forceDisconnect();
        }
        errorDesc = "22 Timeout!";
        break;

      case 133:
        if (g_mBleManager != null) {
          g_mBleManager.killAllBleClients();
          g_mBleManager.clearBleCache();
        }
        errorDesc = "ERROR 133!";
        break;

      case 257:
        if (g_mBleManager != null) {
          clearBleRetryTimer();
          g_mBleManager.killAllBleClients();
          attemptBleConnection();
        }
        errorDesc = "ERROR 257!";
        break;

      default:
        errorDesc = "\u05ea\u05e7\u05dc\u05d4 \u05dc\u05d0 \u05de\u05d6\u05d5\u05d4\u05d4 \u05d1\u05ea\u05e7\u05e9\u05d5\u05e8\u05ea BLE.";
    }
    Log.d("BLE onConnectionError", errorDesc);
  }

  @Override
  public void onRandomReceived(byte[] random) {
    Log.d("BLE", "Random UUID received.");
    LogUtils.logByteArray("onRandomReceived", random);
  }

  @Override
  public void onMacAddressReceived(String mac) {
    Log.d("BLE", "MAC received:" + mac);
  }

  /**
   * Does nothing without a manager, so no reconnect is scheduled in that case.
   */
  public void disconnectFromBleDevice() {
    if (g_mBleManager != null) {
      g_mBleManager.disconnect();
      mBleAvailabe = false;
      mRetryBleConnect.set(true);
      // The reconnect waits one retry interval: connecting at once would turn the unsubscribe
      // chain that disconnect() started into a subscribe chain on the old client.
      clearBleRetryTimer();
      mBleRetryTimer = new Timer();
      mBleRetryTimer.schedule(new ReconnectTask(), BLE_RETRY_INTERVAL);
    }
  }

  @Override
  public void onCommandResult(boolean success) {
    Log.d("Global", "onCommandResult: ");
  }

  @Override
  public void onCommandError() {
    Log.d("Global", "onCommandError: ");
  }

  /**
   * Static so callers without an instance can test the link.
   */
  public static boolean isBleConnected() {
    return mBleAvailabe;
  }

  /**
   * Changes the static base URL for every later request that reads g_BASE_URL;
   * changeBaseURLToProduction restores the initial value.
   */
  public void changeBaseURLToTest() {
    g_BASE_URL = "https://qa.fleet-service.example/mobileservice/mobileservice.asmx/";
  }

  public void changeBaseURLToProduction() {
    g_BASE_URL = "https://www.fleet-service.example/mobileservice/mobileservice.asmx/";
  }

  // Every ID is accepted.
  public boolean VerifyId(String id) {
    return true;
  }
}
