/*
 * Help and settings screen that hides the card-status view and, when the DONT_SHOW_SET_ID extra is
 * true, also hides the driver ID button. On creation it registers itself with Global.self, it asks
 * Global.self to check location services on each resume, and it calls Global.self.destroyApp
 * whenever it is destroyed. Its button handlers do four things: reset the stored driver and
 * vehicle data after a confirmation dialog, open the driver ID screen, open the log screen, or
 * open fixed help pages in a browser. The caller learns the outcome through the result code:
 * FORCE_NEW_RIDE after a reset, or Result_Good once the driver ID screen has been opened.
 */
package com.evlavo.netivimbt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.evlavo.netivimbt.Logs.LogScreen;

public class HelpScreen extends Activity{
    boolean dontShowSetDriverId = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		findViewById(R.id.cardStatus).setVisibility(View.GONE);
        // The extra defaults to false, so the driver ID button stays visible unless the caller
        // asks otherwise.
        dontShowSetDriverId = getIntent().getBooleanExtra(Const.DONT_SHOW_SET_ID , false);
        if(dontShowSetDriverId) {
            findViewById(R.id.DriverID).setVisibility(View.GONE);
        }

		Global.self.SetActiveWindow(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.self.checkLocationService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// destroyApp runs on every destroy of this activity, not only when the user leaves the
		// app.
		Global.self.destroyApp();
	}
	
	public void ResetDriveHandler(View v){
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    builder.setCancelable(true);
	    builder.setTitle(getString(R.string.attention_title));
	    builder.setMessage(getString(R.string.are_you_sure_delete_data_body));
	    builder.setPositiveButton(getString(R.string.Popup_Button),
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	// Only the positive button wipes data. The negative listener is empty and
	                	// just lets the dialog close.
	                	resetDataFromDevice();
	                }
	            });
	    builder.setNegativeButton(getString(R.string.Button_Cancel),new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            });
	    
	    final AlertDialog alert = builder.create();
	    alert.show();		
	}
	
	private void resetDataFromDevice(){
		// In the editor, putString with null removes the key, while Officer_ID is rewritten with
		// the default rather than removed.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Logs PONum before it is cleared, showing "No Null" when the key is absent.
		Log.d("Exit_Error", "PONum = "+sp.getString(Const.PONum, "No Null"));

		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(Const.isVerified, false); 
		edit.putString(Const.Officer_ID, Const.DEFAULT_OFFICER_ID);
		edit.putString(Const.PONum, null);  	
		edit.putString(Const.Charge, null);	
		edit.putString(Const.CarPlate, null);	
		edit.putString(Const.DriverID, null);

		edit.putString(Const.STARLINK_MAC, null);
		edit.putString(Const.STARLINK_SERIAL, null);

		// apply updates the in-memory preferences at once and writes to disk in the background.
		edit.apply();
		
		// These Global fields are updated alongside the preferences so the not-verified colour and
		// text take effect without reloading them.
		Global.backgroundColor = R.color.NotVerifiedColor;
		Global.cardState = getString(R.string.Card_Status_Not_Verified);
		
		// The result has to be set before finish so the caller receives FORCE_NEW_RIDE.
		this.setResult(Const.FORCE_NEW_RIDE);
		finish();
	}	

	
	public void EnterDriverID(View v){
		
		Intent i = new Intent(this,AskDriverID.class);
		i.putExtra(Const.AlterDriverID, true);
		// "DAILOG" is passed as the string "true", not as a boolean.
		i.putExtra("DAILOG", "true");
		this.startActivityForResult(i, Const.ENTER_DRIVER_ID);
		// This class has no onActivityResult, so the driver ID screen's own result is not read
		// here. When this screen later finishes, its caller receives Result_Good.
		this.setResult(Const.Result_Good);
	}
	
	public void OpenLogs(View v){
		Intent i = new Intent(this,LogScreen.class);
		this.startActivity(i);
	}
	
	public void Help1(View v){
		// If no app can handle ACTION_VIEW, startActivity throws ActivityNotFoundException; the
		// same holds for Help2 and Help3.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mobileapi.example/iweb2/Documents/Netivim/passengers/PassengersBook.html"));
		startActivity(browserIntent);		
	}

	public void Help2(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mobileapi.example/iweb2/Documents/Netivim/freight/FreightBook.html"));
		startActivity(browserIntent);		
	}
	
	public void Help3(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.mobileapi.example/iweb2/YouTubeNetivim.aspx"));
		startActivity(browserIntent);		
	}
}
