/*
 * Runs the screen where a driver enters an order number, picks a work type and confirms the ride.
 * The work type is either transport, which also needs a passenger count, or cargo, which is split
 * into cargo, fuel and other. The choice is tracked in Action_Type and also written as a text code
 * to "pdac.drive_type", which ConfirmData and OpenNextWindow read back. onPause saves the inputs
 * and the visibility of the verify rows to preferences, and after onStart the main-looper handler
 * reads them, clears them and rebuilds the screen through RestoreValue. A confirmed ride is sent
 * through Global.self.SendData, and a good result opens MiddleMenu.
 */
package com.evlavo.netivimbt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evlavo.netivimbt.middlemenu.MiddleMenu;

import java.lang.ref.WeakReference;

public class StartScreen extends BackgroundActivity implements BasicFunctions
{

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Both menu items open AskDriverID with the same extras. The item is then passed on to the
	 * superclass in every case, whether or not an activity was started.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		Intent i = null;
		switch (item.getItemId())
		{
		case R.id.menu_help:
			i = new Intent(this, AskDriverID.class);
			i.putExtra("DAILOG", "true");		
			i.putExtra("pdac.Task.NotifyUser.Alter_Driver_ID", true);		
			break;
		case R.id.menu_settings:
			i = new Intent(this, AskDriverID.class);
			i.putExtra("DAILOG", "true");		
			i.putExtra("pdac.Task.NotifyUser.Alter_Driver_ID", true);		
			break;
		default:
			break;
		}

		if(i!=null)
			startActivity(i);
		return super.onOptionsItemSelected(item);

	}
	
	LinearLayout WorkTypes;
	LinearLayout CargoType;
	TextView ID_Source, OP_Source, ID_Shown, OP_Shown, Work_Shown, Charge_Source;
	TableRow Verify_ID, Verify_OP, Verify_WorkType;
	LinearLayout OPLine, IDLine, ChargeLine;
	ImageView Cargo, Fuel, Other,okButtonImageView;
	TextView okButtonTextView;
	Drawable RadioOn, RadioOff;

	/**
	 * These are distinct state codes shared by Action_Type, LastKnownAction_Type and PointOn.
	 * Action_Type is saved as its decimal text, so TRANSPORT is stored as "104" and RestoreValue
	 * compares against String.valueOf of these constants.
	 */
	final int NOTHING = 100, ID = 101, OP = 102, Charge = 103, TRANSPORT = 104, 
			CARGO = 105, FUEL = 106, OTHER = 107, CARGO_TYPE = 108, TRANSPORT_TYPE = 109;
	/**
	 * PointOn records which input last gained focus, and ChangeVisible acts on it.
	 * LastKnownAction_Type keeps the last choice even after SelectWorkType resets Action_Type to
	 * NOTHING, so the cargo radios can be lit again later.
	 */
	int PointOn = ID, Action_Type = NOTHING, LastKnownAction_Type = NOTHING;
	/**
	 * This is the delay in milliseconds before switchFocus runs after the passenger line is shown.
	 */
	final int focusTimeWait = 25;

		
	private WeakReference<Context> mContext;
	/**
	 * Every message sent here, whatever its content, triggers one restore. It is bound to the main
	 * looper, so RestoreValue changes views on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler MessageHandler = new Handler(Looper.getMainLooper())
	{
		@Override
        public synchronized void dispatchMessage(Message msg)
        {	 

    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	
    		String tmpValue1 = prefs.getString("pdac.tmpValue1", "");
    		String tmpValue2 = prefs.getString("pdac.tmpValue2", "");
    		String tmpValue3 = prefs.getString("pdac.tmpValue3", "");
    		String tmpValue4 = prefs.getString("pdac.WorkType", "");
    		String tmpValue5 = prefs.getString("pdac.tmpValue5", "");
    		String tmpValue6 = prefs.getString("pdac.tmpValue6", "");
    		String tmpValue7 = prefs.getString("pdac.tmpValue7", "");
       		// The keys are blanked before the restore, so each saved state is used once. A later
       		// start with no pause in between finds empty strings, and the work-type chooser is
       		// shown again.
       		Editor edit = prefs.edit();
    		edit.putString("pdac.tmpValue1", "");
    		edit.putString("pdac.tmpValue2", "");
    		edit.putString("pdac.tmpValue3", "");
    		edit.putString("pdac.WorkType", "");
    		edit.putString("pdac.tmpValue5", "");
    		edit.putString("pdac.tmpValue6", "");
    		edit.putString("pdac.tmpValue7", "");
    		edit.apply();
			
			RestoreValue(tmpValue1, tmpValue2, tmpValue3, tmpValue4, tmpValue5, tmpValue6, tmpValue7);
        	
        }        
		
	};
	
	
	/**
	 * The state is written on every pause so that the next onStart can rebuild it. The
	 * visibilities are stored as int text, so a VISIBLE row (0) is saved as "0" and a GONE row (8)
	 * as "8".
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());   		
		Editor edit = prefs.edit();
    	edit.putString("pdac.tmpValue2", OP_Source.getText().toString());
    	edit.putString("pdac.tmpValue3", Charge_Source.getText().toString());
    	edit.putString("pdac.WorkType", String.valueOf(Action_Type));
    	edit.putString("pdac.tmpValue5", String.valueOf(Verify_ID.getVisibility()));
    	edit.putString("pdac.tmpValue6", String.valueOf(Verify_OP.getVisibility()));
    	edit.putString("pdac.tmpValue7", String.valueOf(Verify_WorkType.getVisibility()));
    	edit.apply();
		
		// The screen is unregistered as the active window after the state is saved. onResume and
		// onStart register it again.
		Global.self.SetActiveWindowNull(this); 
		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
    	Global.self.SetActiveWindow(this);
		Global.self.checkLocationService();
	}


	@Override
	protected void onStart() 
	{
		super.onStart();
		
        // Queues the restore to run 100 ms after the start. Both this method and onCreate have
        // bound all views by then, so RestoreValue finds none of them null.
        MessageHandler.sendEmptyMessageDelayed(0, 100);
        
  		Global.self.SetActiveWindow(this);
  		
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

  		// The default "0" makes a missing key fail the "> 0" test, so nothing happens. For
  		// example, "0042" passes as above 0 and the text "0042" is shown unchanged, and so does a
  		// number of any length.
  		String NumFromUrl = prefs.getString("pdac.PONumFromUrl", "0");
  		
  		if (NumFromUrl == "");
  		else if (NumFromUrl.matches("[0-9]+") && new java.math.BigInteger(NumFromUrl).signum() > 0) 
  		{
  			Editor edit = prefs.edit();
  			edit.putString("pdac.PONumFromUrl", null);
  			edit.apply();
  			OP_Source.setText(NumFromUrl);
  		}
  		
	}	

	/**
	 * Rebuilds the inputs, the verify rows and the work-type panels from the strings the handler
	 * read. A saved visibility of "0" (VISIBLE) means that row was on screen at pause time, so the
	 * matching summary is rebuilt and shown.
	 */
	private void RestoreValue(String tmpValue1, String tmpValue2, String tmpValue3, String tmpValue4, String tmpValue5, String tmpValue6, String tmpValue7)
	{
		// Both focus listeners are detached so the setText and visibility changes below do not
		// fire ChangeVisible. Both are reattached at the end of this method.
		OP_Source.setOnFocusChangeListener(null);
		Charge_Source.setOnFocusChangeListener(null);

		String TypeOfWork = getString(R.string.Type_Of_Work);
		
		// Verify_ID is shown only when tmpValue1 is not empty and its saved visibility was
		// VISIBLE. An empty tmpValue1 hides it.
		if (tmpValue1.length() > 0)
		{
			if (Integer.valueOf(tmpValue5) == 0)
			{
				Verify_ID.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			Verify_ID.setVisibility(View.GONE);
		}
		
		if (tmpValue2.length() > 0 && tmpValue6 != null)
        {
        	OP_Source.setText(tmpValue2);
			
        	// The order number is always put back. The verify row replaces the input line only if
        	// that row was visible at pause time.
        	if (Integer.valueOf(tmpValue6) == 0)
			{
				OP_Shown.setText("מספר פקודת עבודה שנקלטה היא " + OP_Source.getText());
				OPLine.setVisibility(View.GONE);
				Verify_OP.setVisibility(View.VISIBLE);
			}
        }
		
        if (tmpValue4.length() > 0)
        {
            // Both type fields take the saved code, so the branches below and any later
            // SetRadioChecked call see the same value.
            LastKnownAction_Type = Action_Type = Integer.valueOf(tmpValue4);
            
			Log.d("RestoreValue", "Charge_Value = " + tmpValue3);
            
            Charge_Source.setText(tmpValue3);
			
            // A transport ride with a passenger count sets the drive type back to "TRANSPORT". A
            // transport code with an empty count matches no branch and leaves the panels
            // unchanged.
            if (tmpValue4.equals(String.valueOf(TRANSPORT)) && tmpValue3.length() > 0)
            {
  	    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  	    		Editor editor = preferences.edit();
  	    		editor.putString("pdac.drive_type", "TRANSPORT");
  	    		editor.apply();
  		    	
  	    		// Example: a saved count of "12" with the verify row visible hides the chooser and
  	    		// the count line and shows a summary built from "12".
  	    		if (Integer.valueOf(tmpValue7) == 0)
	  			{
	  	  			WorkTypes.setVisibility(View.GONE);
	  	  			ChargeLine.setVisibility(View.GONE);
					Verify_WorkType.setVisibility(View.VISIBLE);
					ChargeLine.setVisibility(View.GONE);
				
					String TypeOfWorkTitle = getString(R.string.Type_Of_Work);

					Work_Shown.setText(String.format(TypeOfWorkTitle, "הסעים - " + Charge_Source.getText() + " נוסעים"));
	  			}
            }
            else if (tmpValue4.equals(String.valueOf(TRANSPORT_TYPE)))
            {
            	// Transport is chosen but has no count yet, so the count line is shown again and
            	// focus is nudged after focusTimeWait ms, as Cancel does.
            	Verify_WorkType.setVisibility(View.VISIBLE);
            	Work_Shown.setText(String.format(TypeOfWork, "הסעים - "));

            	WorkTypes.setVisibility(View.GONE);
            	ChargeLine.setVisibility(View.VISIBLE);
            	Charge_Source.postDelayed(new Runnable(){ @Override public void run(){
            		switchFocus();
            	}}, focusTimeWait);
            }
            else if (tmpValue4.equals(String.valueOf(CARGO_TYPE)))
            {
            	// LastKnownAction_Type was just set to CARGO_TYPE, which SetRadioChecked has no
            	// case for, so the radio images keep their current drawables.
            	WorkTypes.setVisibility(View.GONE);
            	CargoType.setVisibility(View.VISIBLE);
            	SetRadioChecked();
  	    		Verify_WorkType.setVisibility(View.VISIBLE);
  	    		Work_Shown.setText(String.format(TypeOfWork, "תובלה - "));
            }
            else if (tmpValue4.equals(String.valueOf(CARGO)))
            {
            	// The cargo, fuel and other branches differ only in the image they switch on, the
            	// drive-type text ("CARGO", "GAS", "OTHER") and the summary. None of them resets
            	// the other radio images.
            	WorkTypes.setVisibility(View.GONE);
            	CargoType.setVisibility(View.GONE);
  	    		Verify_WorkType.setVisibility(View.VISIBLE);
  	    	
  	    		Cargo.setImageDrawable(RadioOn);
  	    		
  	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  	      		Editor edit = prefs.edit();
  	      		edit.putString("pdac.drive_type", "CARGO");
  	      		edit.apply();
  	      		Work_Shown.setText(String.format(TypeOfWork, "תובלה - מטען "));
            }
            else if (tmpValue4.equals(String.valueOf(FUEL)))
            {
            	WorkTypes.setVisibility(View.GONE);
            	CargoType.setVisibility(View.GONE);
  	    		Verify_WorkType.setVisibility(View.VISIBLE);
  	    	
  	    		Fuel.setImageDrawable(RadioOn);
  	    		
  	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  	      		Editor edit = prefs.edit();
  	      		edit.putString("pdac.drive_type", "GAS");
  	      		edit.apply();
  	      		Work_Shown.setText(String.format(TypeOfWork, "תובלה - דלק "));
            }
            else if (tmpValue4.equals(String.valueOf(OTHER)))
            {
            	WorkTypes.setVisibility(View.GONE);
            	CargoType.setVisibility(View.GONE);
  	    		Verify_WorkType.setVisibility(View.VISIBLE);
  	    	
  	    		Other.setImageDrawable(RadioOn);
  	    		
  	    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  	      		Editor edit = prefs.edit();
  	      		edit.putString("pdac.drive_type", "OTHER");
  	      		edit.apply();
  	      		Work_Shown.setText(String.format(TypeOfWork, "תובלה - אחר "));
            }
        }
        else
        {
        	// When no type was saved, the chooser is shown and Action_Type keeps its current
        	// value.
        	Verify_WorkType.setVisibility(View.GONE);
        	WorkTypes.setVisibility(View.VISIBLE);
        }
        
        OP_Source.setOnFocusChangeListener(OPFocusChange);
        Charge_Source.setOnFocusChangeListener(ChargeFocusChange);
        // A touch on the order field calls switchFocus 200 ms later. By that time the touch has
        // normally given the field focus, which switchFocus requires before it does anything.
        OP_Source.setOnTouchListener(new OnTouchListener(){ @Override public boolean onTouch(View v, MotionEvent event){

        	if (event.getAction() == MotionEvent.ACTION_DOWN)
        	{
	    		v.postDelayed(new Runnable(){ @Override public void run(){
	    			switchFocus();
	    		}}, 200);
	    	}
			
			// Returning false lets the field handle the touch as usual, placing the cursor and
			// taking focus.
			return false;
        }});
	}

	
	/**
	 * Moves focus to the count field and, 25 ms later, back to the order field. Both charge
	 * listeners stay detached until then, so the round trip does not run ChargeFocusChange or
	 * ChangeVisible for the count.
	 */
	private void switchFocus()
	{
		ChargeLine.setOnFocusChangeListener(null);
		Charge_Source.setOnFocusChangeListener(null);

		if (OP_Source.isFocused())
		{
			Charge_Source.requestFocus();
			// The listeners are attached again inside this runnable only, after focus has come
			// back to OP_Source.
			Charge_Source.postDelayed(new Runnable(){ @Override public void run(){
				OP_Source.requestFocus();
				Charge_Source.setOnFocusChangeListener(ChargeFocusChange);
				ChargeLine.setOnFocusChangeListener(ChargeFocusChange);
			}}, 25);
		}
	}
	
	/**
	 * The screen is unregistered before the superclass finishes the activity.
	 */
	@Override
	public void finish()
	{
    	Global.self.SetActiveWindowNull(this);
		super.finish();
	}
	
	/**
	 * The view bindings in HideButtons and InitTitles must run before anything else here and
	 * before the restore queued by onStart, since every later method uses those fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.startscreen);
		
        TextView cardStatusTV=findViewById(R.id.cardStatus);
        cardStatusTV.setBackgroundResource(Global.backgroundColor);
        cardStatusTV.setText(Global.cardState);
         // make round card status TextView
        cardStatusTV.setClipToOutline(true);
        // A 150-pixel corner radius on the outline, together with setClipToOutline, rounds the
        // clipped background of the status view.
        cardStatusTV.setOutlineProvider(new ViewOutlineProvider(){@Override public void getOutline(View view,Outline outline){int r=150;outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),r);}});

		RadioOn = getResources().getDrawable(R.drawable.radioon);
		RadioOff = getResources().getDrawable(R.drawable.radiooff);
		
		HideButtons();
		InitTitles();
		Global.self.SetActiveWindow(this);

		// A stored order number means a ride is already in progress. The screen hands off straight
		// to MiddleMenu with no send data and closes itself.
		if (OngingTask())
		{
			Intent i = new Intent(this, MiddleMenu.class);
			i.putExtra("OngingTask", "TRUE");	
		    i.putExtra("pdac.DATA_TO_SEND_DATA", (String)null);
		    startActivity(i);
		    finish();

		}
		else
		{
			
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Putting null removes the key, so no driver ID stays marked in use when a new ride
            // starts.
            prefs.edit().putString("pdac.DriverIDInUse", null).apply();
			ClearTaskDetails();
		}
	}
	
	
	/**
	 * destroyApp runs each time this screen is destroyed, including after the finish calls in
	 * onCreate and onActivityResult.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    Global.self.destroyApp();
	    
	}
	
	private void ClearTaskDetails()
	{	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		Editor edit = prefs.edit();
		edit.putString("pdac.Task.Details", "");
		edit.apply();
	}
	
	@Override
	public void Option1(View v){}
	@Override
	public void Option2(View v){}
	@Override
	public void Option3(View v){}
	
	/**
	 * Handles the button that InitTitles labels as transport. "TRANSPORT_1" marks transport with
	 * no passenger count yet, and ConfirmData refuses to go on while the count is empty in that
	 * state.
	 */
	@Override
	public void Cancel(View v)
	{
		String TypeOfWork = getString(R.string.Type_Of_Work);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
 		Editor edit = prefs.edit();
 		edit.putString("pdac.drive_type", "TRANSPORT_1");
 		edit.apply();
 		
 	    Action_Type = TRANSPORT_TYPE;
 		LastKnownAction_Type = TRANSPORT_TYPE;
		
 		Verify_WorkType.setVisibility(View.VISIBLE);
	  	Work_Shown.setText(String.format(TypeOfWork, "הסעים - "));
		
		WorkTypes.setVisibility(View.GONE);
		ChargeLine.setVisibility(View.VISIBLE);
    	Charge_Source.postDelayed(new Runnable(){ @Override public void run(){
    		switchFocus();
    	}}, focusTimeWait);
	}
	
	/**
	 * Handles the button that InitTitles labels as cargo. It opens the cargo sub-choice panel but
	 * leaves "pdac.drive_type" unchanged, so after SelectWorkType cleared it, confirming is
	 * refused until a radio is clicked.
	 */
	@Override
	public void Confirm(View v)
	{
		String TypeOfWork = getString(R.string.Type_Of_Work);
		
		WorkTypes.setVisibility(View.GONE);
		CargoType.setVisibility(View.VISIBLE);
		// SetRadioChecked runs before the type fields become CARGO_TYPE, so it lights the previous
		// sub-choice. For example, an earlier FUEL lights the fuel image.
		SetRadioChecked();
 		Action_Type = CARGO_TYPE;
 		LastKnownAction_Type = CARGO_TYPE;
		Verify_WorkType.setVisibility(View.VISIBLE);
 		Work_Shown.setText(String.format(TypeOfWork, "תובלה - "));
	}
 
	/**
	 * Wipes every saved field and the task details, and empties and hides the count line, so the
	 * next restore shows the empty chooser.
	 */
	private void ClearData()
	{
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  	
   		Editor edit = prefs.edit();
   		edit.putString("pdac.tmpValue1", "");
   		edit.putString("pdac.tmpValue2", "");
   		edit.putString("pdac.tmpValue3", "");
   		edit.putString("pdac.WorkType", "");
   		edit.putString("pdac.tmpValue5", "");
   		edit.putString("pdac.tmpValue6", "");
   		edit.putString("pdac.tmpValue7", "");
 		edit.putString("pdac.Task.Details", "");
 		
 		// NOTHING makes both confirm paths refuse until a type is chosen again.
 		Action_Type = NOTHING;
		edit.apply();
		
		Charge_Source.setText("");
		ChargeLine.setVisibility(View.GONE);
	}
	
	/**
	 * The result checks below are independent. After the FORCE_NEW_RIDE branch calls finish, the
	 * later checks still run for the same result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		
		Log.d("ClearData", "StartScreen resultCode = " + resultCode);
		
		// A forced new ride resets the screen state and opens AskCarPlate in its place.
		if (resultCode == Const.FORCE_NEW_RIDE) {
			
			Log.d("ClearData", "StartScreen Clear Data");
			
			ClearData();
			HideButtons();
			InitTitles();
			
			Intent i = new Intent(this, AskCarPlate.class);
			startActivity(i);
			
			finish();
		}
		
	    // For request code 2, the screen first registers again as the active window, and a
	    // RESULT_OK result saves the details and order number through ReallySend.
	    if (requestCode == 2)
		{
			Global.self.SetActiveWindow(this);
			
			if (resultCode == RESULT_OK) 
	    	{
			
				ReallySend();
	    	}				    	
		}
		else if (resultCode == Const.Result_Exit) {
			// Result_Exit closes the screen only when the request code is not 2.
			finish();
	    }
	    
		// SEND_DATA is the request code OpenNextWindow passes to SendData. Any result other than Result_Good
		// drops "pdac.PONum", so OngingTask reads false on the next start.
		if(requestCode == Const.SEND_DATA) {
		if (resultCode == Const.Result_Good)
		{
			OpenMiddleMenu();
			finish();
		}
		else
		{
			SendCanceled();
		}
		}
	}
	 
	/**
	 * Saves the shown work-type summary as the task details, then stores the order number and
	 * count.
	 */
	public void ReallySend()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		Editor edit = prefs.edit();
		edit.putString("pdac.Task.Details", Work_Shown.getText().toString());
		edit.apply();
		StoreData();
	}
	
	/**
	 * Builds the comma-separated data for MiddleMenu from the officer ID, the order number, the
	 * type fields for Action_Type and a fixed tail.
	 */
	private void OpenMiddleMenu()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
    	String ID = preferences.getString("pdac.Officer_ID", "");
		// StoreData writes "pdac.PONum" first, so the next onCreate sees an ongoing task.
		StoreData();
		String DATA_TO_SEND_DATA = ID + "," + OP_Source.getText().toString();
		
		// Example: with ID "123" and order "4567", TRANSPORT with count "12" gives
		// "123,4567,2,12,1,,,". FUEL gives "123,4567,1,1,1,,,". Any other type adds nothing here
		// and gives "123,4567,1,,,".
		switch(Action_Type)
		{
		case TRANSPORT:
			DATA_TO_SEND_DATA += (",2," + Charge_Source.getText().toString());
			break; 
		case CARGO:
			DATA_TO_SEND_DATA += ",1,2";
			break; 
		case FUEL:
			DATA_TO_SEND_DATA += ",1,1";
			break; 
		case OTHER:
			DATA_TO_SEND_DATA += ",1,3";
			break; 
		}
		
		DATA_TO_SEND_DATA += ",1,,,";

		Intent i = new Intent(this, MiddleMenu.class);
	    i.putExtra("pdac.DATA_TO_SEND_DATA", DATA_TO_SEND_DATA);
	    i.putExtra("pdac.DATA_TO_SEND_DATA_ID", DATA_TO_SEND_DATA);
		
	    // Request code 4097 is shared with ShowMenu. onActivityResult tells the two apart only by
	    // their result codes.
	    startActivityForResult(i,4097);
		
	}

	/**
	 * Stops with a notice if the stored officer ID fails VerifyId. Otherwise it saves the task
	 * details and order data, then sends with argument 5 for "TRANSPORT" or 4 for every other
	 * drive type.
	 */
	@Override
	public void OpenNextWindow()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

    	String ID = preferences.getString("pdac.Officer_ID", "");
		
    	if (!Global.self.VerifyId(ID)) {
            String title = this.getResources().getString(R.string.ID_CHECK_TITLE);
            String message = this.getResources().getString(R.string.ID_CHECK_MESSAGE);
            Global.self.NotifyUser(this, title, message, -1);
            return;
    	}
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		Editor edit = prefs.edit();
		edit.putString("pdac.Task.Details", Work_Shown.getText().toString());
		edit.apply();
		// The order number is stored before the send. SendCanceled removes it again if the send
		// result is not Result_Good.
		StoreData();
		
		if (prefs.getString("pdac.drive_type", "").equals("TRANSPORT"))
			Global.self.SendData(this, ID, Const.Log_To_System, null, 5, Const.SEND_DATA);
		else 
			Global.self.SendData(this, ID, Const.Log_To_System, null, 4, Const.SEND_DATA);
	}
	
	/**
	 * This method hides nothing. It only binds the radio images and the two type panels, which
	 * RestoreValue, the click handlers and SetRadioChecked all use.
	 */
	@Override
	public void HideButtons()
	{
		Cargo = findViewById(R.id.imgrdiBtnCargo);
		Fuel = findViewById(R.id.imgrdiBtnFuel);
		Other = findViewById(R.id.imgrdiBtnOther);
		WorkTypes = findViewById(R.id.worktype);
		CargoType = findViewById(R.id.CargoType);
	}
	
	/**
	 * Sets the button captions and binds the input lines, text fields, verify rows and confirm
	 * button views, then attaches the focus listeners.
	 */
	@Override
	public void InitTitles()
	{
		TextView txt = findViewById(R.id.txtConfirm);
		txt.setText("תובלה");
		txt = findViewById(R.id.txtCancel);
		txt.setText("הסעים");
		
		txt = findViewById(R.id.ConfirmButton).findViewById(R.id.txtCustomImageText);
		
		txt.setText("אישור");
		
		OPLine = findViewById(R.id.line2);
		ChargeLine = findViewById(R.id.line3);
		okButtonImageView = findViewById(R.id.button1);
		okButtonTextView = findViewById(R.id.textView5);
		
		
		txt = OPLine.findViewById(R.id.txtTitle);
		txt.setText(R.string.Ask_For_Order_title);
				
		txt = ChargeLine.findViewById(R.id.txtTitle);
		txt.setText(R.string.Enter_Passngers_title);

		// Append a two-character length limit to the passengers input's existing filters
		InputFilter[] filtersArray = ((TextView) ChargeLine.findViewById(R.id.txtInput)).getFilters();
		InputFilter filter = new InputFilter.LengthFilter(2);
		InputFilter[] newFilters;
		if (filtersArray != null) {
		    newFilters = new InputFilter[filtersArray.length+1];
		    for (int i=0; i<filtersArray.length; i++)
		        newFilters[i] = filtersArray[i];
		    newFilters[newFilters.length-1] = filter;
		}
		else {
		    newFilters = new InputFilter[] { filter };
		}
		((TextView) ChargeLine.findViewById(R.id.txtInput)).setFilters(newFilters);
		
		// Both inputs share the txtInput ID and are told apart only by the line layout they are
		// looked up from.
		OP_Source = OPLine.findViewById(R.id.txtInput);
		Charge_Source = ChargeLine.findViewById(R.id.txtInput);
		
		OP_Source.setOnFocusChangeListener(OPFocusChange);
		Charge_Source.setOnFocusChangeListener(ChargeFocusChange);
		
		OP_Shown = findViewById(R.id.txtVerifyOP);
		Work_Shown = findViewById(R.id.txtVerifyWork);
		
		Verify_WorkType = findViewById(R.id.VerifyWork);
		Verify_ID = findViewById(R.id.VerifyID);
		Verify_OP = findViewById(R.id.VerifyOP);
	}
	
	/**
	 * The cargo image is switched on only when the clicked view is a TextView. The fuel and other
	 * images are always switched off, and the sub-choice panel closes with a summary.
	 */
	public void Click_Cargo(View v)
	{
		if (v instanceof TextView)
			Cargo.setImageDrawable(RadioOn);
		Fuel.setImageDrawable(RadioOff);
		Other.setImageDrawable(RadioOff);
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
  		Editor edit = prefs.edit();
  		edit.putString("pdac.drive_type", "CARGO");
  		edit.apply();
  		
  		Verify_WorkType.setVisibility(View.VISIBLE);
  		CargoType.setVisibility(View.GONE);
  		
  		String TypeOfWork = getString(R.string.Type_Of_Work);
  		String TypeOfWork2 = getString(R.string.StartScreen_Cargo_Picked);
  		
  		Work_Shown.setText(String.format(TypeOfWork, TypeOfWork2));
  		Action_Type = CARGO;
  		LastKnownAction_Type = CARGO;
	}
	
	/**
	 * Follows the same steps as Click_Cargo, but stores the drive type "GAS" and sets the type
	 * fields to FUEL.
	 */
	public void Click_Fuel(View v)
	{
		if (v instanceof TextView)
			Fuel.setImageDrawable(RadioOn);
		
		Cargo.setImageDrawable(RadioOff);
		Other.setImageDrawable(RadioOff);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
  		Editor edit = prefs.edit();
  		edit.putString("pdac.drive_type", "GAS");
  		edit.apply();
  		
  		Verify_WorkType.setVisibility(View.VISIBLE);
  		CargoType.setVisibility(View.GONE);
  		
 		String TypeOfWork = getString(R.string.Type_Of_Work);
  		String TypeOfWork2 = getString(R.string.StartScreen_Fuel_Picked);
  		
  		Work_Shown.setText(String.format(TypeOfWork, TypeOfWork2));
  		Action_Type = FUEL;
  		LastKnownAction_Type = FUEL;
	}
	
	/**
	 * Lights the radio image for a cargo sub-choice kept in LastKnownAction_Type. Any other value
	 * leaves all three images unchanged.
	 */
	private void SetRadioChecked()
	{
		switch(LastKnownAction_Type)
		{
		case CARGO:
			Cargo.setImageDrawable(RadioOn);
			Other.setImageDrawable(RadioOff);
			Fuel.setImageDrawable(RadioOff);
			break;
		case FUEL:
			Fuel.setImageDrawable(RadioOn);
			Other.setImageDrawable(RadioOff);
			Cargo.setImageDrawable(RadioOff);
			break;
		case OTHER:
			Other.setImageDrawable(RadioOn);
			Cargo.setImageDrawable(RadioOff);
			Fuel.setImageDrawable(RadioOff);
			break;
		}
	}
	
	/**
	 * Follows the same steps as Click_Cargo, but stores the drive type "OTHER" and sets the type
	 * fields to OTHER.
	 */
	public void Click_Other(View v)
	{
		if (v instanceof TextView)
			Other.setImageDrawable(RadioOn);
		Cargo.setImageDrawable(RadioOff);
		Fuel.setImageDrawable(RadioOff);
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
  		Editor edit = prefs.edit();
  		edit.putString("pdac.drive_type", "OTHER");
  		edit.apply();
  		
  		Verify_WorkType.setVisibility(View.VISIBLE);
  		CargoType.setVisibility(View.GONE);

  		String TypeOfWork = getString(R.string.Type_Of_Work);
  		String TypeOfWork2 = getString(R.string.StartScreen_Other_Picked);
  		
  		Work_Shown.setText(String.format(TypeOfWork, TypeOfWork2));
  		Action_Type = OTHER;
  		LastKnownAction_Type = OTHER;
	}
	
	/**
	 * Reopens the chooser and clears both Action_Type and the drive type, so confirming is refused
	 * until a type is picked again. LastKnownAction_Type is kept for the radios.
	 */
	public void SelectWorkType(View v)
	{
		WorkTypes.setVisibility(View.VISIBLE);	
		Verify_WorkType.setVisibility(View.GONE);
		Action_Type = NOTHING;
		
  		ChargeLine.setVisibility(View.GONE);
  		CargoType.setVisibility(View.GONE);
  		
  		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
  		Editor edit = prefs.edit();
  		edit.putString("pdac.drive_type", "");
  		edit.apply();
	}
	
	/**
	 * Hides the ID verify row and points PointOn at the order field.
	 */
	public void SelectID(View v)
	{
		Verify_ID.setVisibility(View.GONE);
		PointOn = OP;
	}
	
	/**
	 * Brings back the order input in place of its verify row.
	 */
	public void SelectOP(View v)
	{
		OPLine.setVisibility(View.VISIBLE);
		Verify_OP.setVisibility(View.GONE);
	}
	
	/**
	 * Going on needs a non-empty order number, a chosen Action_Type and a non-empty drive type.
	 * Any missing part shows the popup instead of sending.
	 */
	public void ConfirmData(View v)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
		boolean CanProceed = OP_Source.getText().toString().length() == 0 ? false : true;
		CanProceed = Action_Type == NOTHING ? false : CanProceed;
		CanProceed = prefs.getString("pdac.drive_type", "").equals("") ? false : CanProceed;
		
		// For transport with a pending count, an empty count blocks the send. A non-empty count is
		// first turned into "TRANSPORT" by UpdateChargeData, so OpenNextWindow then sends with
		// argument 5.
		if (prefs.getString("pdac.drive_type", "").equals("TRANSPORT_1"))
		{
			CanProceed = Charge_Source.getText().toString().length() == 0 ? false : CanProceed;
			
			if (Charge_Source.getText().toString().length() > 0)
				UpdateChargeData();
		}

		if(CanProceed)
		{
			OpenNextWindow();
		}
		else
		{
			Global.self.NotifyUser(this, getString(R.string.Popup_title), getString(R.string.Popup_Message), -1);
		}
		
	}
	
	OnFocusChangeListener IdFocusChange = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true)
			{
				PointOn = ID;
				return;
			}
			
			if (PointOn != ID)
			{
				ChangeVisible();
			}
		}
	};
	
    /**
     * Gaining focus points PointOn at the order field. On losing focus, ChangeVisible runs only if
     * PointOn no longer holds OP.
     */
    OnFocusChangeListener OPFocusChange = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true)
			{
				PointOn = OP;
				return;
			}
			
			if (PointOn != OP)
			{
				ChangeVisible();
			}
		}
    };
    
	/**
	 * Gaining focus hides the chooser. Losing focus always runs ChangeVisible, which updates the
	 * passenger summary when PointOn still holds Charge.
	 */
	OnFocusChangeListener ChargeFocusChange = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus == true)
			{
				PointOn = Charge;
				WorkTypes.setVisibility(View.GONE);
				return;
			}
			
			ChangeVisible();
		}
	};
	
	OnClickListener CustomButtomClick = new OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			boolean CanProceed = OP_Source.getText().toString().length() == 0 ? false : true;
			CanProceed = Action_Type == NOTHING ? false : CanProceed;
			CanProceed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("pdac.drive_type", "").equals("") ? false : CanProceed;

			if (CanProceed)
			{
				OpenNextWindow();
			}
			else
			{
				Global.self.NotifyUser(StartScreen.this, getString(R.string.Popup_title), getString(R.string.Popup_Message), -1);
			}
		}
	};
	
	/**
	 * Acts on the field last marked in PointOn. For the order field it shows the verify row, for
	 * the count it updates the passenger summary, and other values do nothing.
	 */
	public void ChangeVisible()
	{
		switch (PointOn) 
		{
			case OP:
				OP_Shown.setText("פקודת עבודה שנקלטה היא  " + OP_Source.getText());
				OPLine.setVisibility(View.GONE);
				Verify_OP.setVisibility(View.VISIBLE);
				break;
			case Charge:
				Log.d("Debug 1", "ChangeVisible Charge");
				UpdateChargeData();
				break;
		}
		
		// Resetting PointOn makes a repeated call do nothing until a field gains focus again.
		PointOn = NOTHING;
	}
	
	/**
	 * An empty count changes nothing and leaves the count line open. A count such as "7" hides the
	 * line, shows a seven-passenger summary and sets the drive type and both type fields to
	 * transport.
	 */
	private void UpdateChargeData()
	{
		if (Charge_Source.getText().length() > 0)
		{
			Verify_WorkType.setVisibility(View.VISIBLE);
			ChargeLine.setVisibility(View.GONE);
			
			String TypeOfWork = getString(R.string.Type_Of_Work);
			
			Work_Shown.setText(String.format(TypeOfWork, "הסעים - " + Charge_Source.getText() + " נוסעים"));
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    		Editor edit = prefs.edit();
    		edit.putString("pdac.drive_type", "TRANSPORT");
    		edit.apply();
    		Action_Type = TRANSPORT;
    		LastKnownAction_Type = TRANSPORT;
		}
	}
	
	/**
	 * Any stored "pdac.PONum", even an empty string, counts as an ongoing task. Only a removed key
	 * reads false.
	 */
	private boolean OngingTask()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		if(prefs.getString("pdac.PONum", null)== null)
			return false;
		else
			return true;
	}
	
	/**
	 * Writing "pdac.PONum" marks a ride as ongoing for the next onCreate.
	 */
	private void StoreData()
	{		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Editor edit = prefs.edit();
		edit.putString("pdac.PONum", OP_Source.getText().toString());
		edit.putString("pdac.Charge", Charge_Source.getText().toString());
		edit.apply();
			
	}
	
	/**
	 * Putting null removes "pdac.PONum", so OngingTask reads false again, and the stored count is
	 * blanked.
	 */
	private void SendCanceled()
	{		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Editor edit = prefs.edit();
		edit.putString("pdac.PONum", null);
		edit.putString("pdac.Charge", "");
		edit.apply();
	}
	
	public void ShowMenu(View v)
	{
		Intent iHelp = new Intent(StartScreen.this,HelpScreen.class);
		// 4097 is the same request code used by OpenMiddleMenu. onActivityResult reacts to it only
		// through the result codes FORCE_NEW_RIDE and Result_Exit.
		startActivityForResult(iHelp,4097);	
	}
	
	
}
