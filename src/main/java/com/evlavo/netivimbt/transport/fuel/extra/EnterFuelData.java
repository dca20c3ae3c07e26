/*
 * Collects an ID and fuel figures (one amount, or a pair of delivery amounts) and hands the fuel
 * values back to the caller as one comma-joined string. onCreate binds the views and focus
 * listeners through InitTitles. Each onStart posts a delayed message whose handler restores field
 * text and row visibility from seven temporary default-preference keys, clears those keys, and
 * then loads the fuel fields from the intent extra pdac.DATA_TO_SEND_DATA. onPause writes the
 * seven keys unless Back was the last key or the screen is finishing, and finish blanks them, so
 * saved state only carries across a pause that is not an exit. Confirm validates the fields
 * through GatherData and returns the string as the result extra.
 */
package com.evlavo.netivimbt.transport.fuel.extra;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.DigitInputFilter;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.HelpScreen;
import com.evlavo.netivimbt.R;

public class EnterFuelData extends Activity implements BasicFunctions
{
	/**
	 * Read in onCreate from the extra pdac.EndDrive, which defaults to true when absent; it picks
	 * which of two title texts InitTitles shows.
	 */
	boolean EndRide = false;		
	/**
	 * Selects the fuel layout: false uses the single amount row Fuel_Line1, true uses the pair
	 * Fuel_Line2 and Fuel_Line3. It is saved as pdac.tmpValue2 and read by SelectFuel.
	 */
	boolean IsChecked = false; 
	/**
	 * Set by onKeyDown to true only when the most recent key was Back; onPause then skips writing
	 * the temporary keys.
	 */
	boolean SkipSave = false;		
	/**
	 * Markers stored in PointOn; they must stay distinct because ChangeVisible switches on them.
	 */
	final int NOTHING  = 100;	
	final int ID = 101;			
	final int Fuel_Line_1 = 102;
	final int Fuel_Line_2 = 103;	
	final int Fuel_Line_3 = 104;	
	/**
	 * Holds the marker of the field that last gained focus, and is reset to NOTHING by
	 * ChangeVisible after each focus loss.
	 */
	int PointOn = NOTHING;			
	Drawable Checked = null;		
	Drawable UnChecked = null;		
	/**
	 * Each *_Source is the txtInput view inside its row layout; Fuel_Shown is the summary text
	 * that ChangeVisible and RestoreValue build.
	 */
	TextView ID_Source; 			
	TextView Id_Shown; 			
	TextView Fuel_Line1_Source;
	TextView Fuel_Line2_Source;
	TextView Fuel_Line3_Source;
	TextView Fuel_Shown; 			
	LinearLayout ID_Line;			
	LinearLayout Fuel_Line1;
	LinearLayout Fuel_Line2;	
	LinearLayout Fuel_Line3;		
	ImageView fuel_ChekcBox;		
	/**
	 * Summary rows shown in place of the input rows; their visibility is saved as pdac.tmpValue6
	 * and pdac.tmpValue7.
	 */
	TableRow Verify_ID;			
	TableRow Verify_Fuel;			
	/*
	 * Handler to keep values between screens
	 */
	Handler MessageHandler = new Handler(Looper.getMainLooper())
	{
		// Overriding dispatchMessage runs this body for any message posted to the handler,
		// whatever its contents. The keys are read first and then blanked in one apply, so a saved
		// state is restored once. A later start with no pause in between finds empty strings,
		// which RestoreValue treats as false.
		@Override
		public void dispatchMessage(Message msg)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String id_named = prefs.getString("pdac.tmpValue1", "");
			String checked_named = prefs.getString("pdac.tmpValue2", "");
			String line1_named = prefs.getString("pdac.tmpValue3", "");
			String line2_named = prefs.getString("pdac.tmpValue4", "");
			String line3_named = prefs.getString("pdac.tmpValue5", "");
			String visible_id = prefs.getString("pdac.tmpValue6", "");
			String visible_fuel = prefs.getString("pdac.tmpValue7", "");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pdac.tmpValue1", "");
			editor.putString("pdac.tmpValue2", "");
			editor.putString("pdac.tmpValue3", "");
			editor.putString("pdac.tmpValue4", "");
			editor.putString("pdac.tmpValue5", "");
			editor.putString("pdac.tmpValue6", "");
			editor.putString("pdac.tmpValue7", "");
			editor.apply();
			// RestoreValue runs before FillData, so when the intent carries pdac.DATA_TO_SEND_DATA
			// its first three fields replace the restored fuel text and all three fuel rows become
			// visible.
			RestoreValue(id_named, checked_named, line1_named, line2_named, line3_named, visible_id, visible_fuel);
			FillData();
		}
	};
	/**
	 * Gaining focus only records which field is active; the summary is rebuilt when focus leaves,
	 * through ChangeVisible.
	 */
	OnFocusChangeListener IdFocusChange = new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus) PointOn = ID;			
			else ChangeVisible();								
		}
	};
	OnFocusChangeListener Fuel_Line_1_FocusChange = new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus) PointOn = Fuel_Line_1;				
			else ChangeVisible();								
		}
	};
	OnFocusChangeListener Fuel_Line_2_FocusChange = new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus) PointOn = Fuel_Line_2;				
			else ChangeVisible();								
		}
	};
	OnFocusChangeListener Fuel_Line_3_FocusChange = new OnFocusChangeListener()
	{
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus) PointOn = Fuel_Line_3;				
			else ChangeVisible();								
		}
	};
	/*
	 * Real test of lose of focus
	 */
	public void ChangeVisible()
	{
		String res;
		switch(PointOn)
		{
			case ID:					
				break;
			case Fuel_Line_1:			
				res = String.format(getString(R.string.Fuel_Opt1_Line_Result), Fuel_Line1_Source.getText());				
				Fuel_Shown.setText(res);
				break;
			case Fuel_Line_2:			
			case Fuel_Line_3:
				if (Fuel_Line2_Source.getText().length()>0 && Fuel_Line3_Source.getText().length()>0)
				{
					String res_text1 = getString(R.string.Fuel_Opt1_Line_Result);
					String res_text2 = getString(R.string.Fuel_Opt2_Line_Result);					
					String res1 = String.format(res_text1, Fuel_Line2_Source.getText());
					String res2 = String.format(res_text2, Fuel_Line3_Source.getText());
					res = res1+" "+res2;
					Fuel_Shown.setText(res);
				}
				break;
			default:
		}			
		PointOn = NOTHING;								
	}
	/*
	 * Overridden methods from BasicFunctions
	 */

	public void HideButtons()																		
	{		
	}
	/**
	 * Must run after setContentView. Every row layout has children with the same IDs, txtInput and
	 * txtTitle, so each input and title is looked up inside its own row rather than on the
	 * activity.
	 */
	public void InitTitles()
	{
		ID_Line = findViewById(R.id.line1);
		Fuel_Line1 = findViewById(R.id.line2);
		Fuel_Line2 = findViewById(R.id.line3);
		Fuel_Line3 = findViewById(R.id.line4);
		fuel_ChekcBox = findViewById(R.id.imgcheckBox);
		Verify_Fuel = findViewById(R.id.VerifyFuel);
		Verify_ID = findViewById(R.id.VerifyID);
		Id_Shown = findViewById(R.id.txtID);
		Fuel_Shown= findViewById(R.id.txtFuel);
		// Only the choice between the two fixed title strings depends on EndRide; the rest of the
		// setup is the same for both.
		if (!EndRide)
			((TextView)findViewById(R.id.txtTitle)).setText("\u00e0\u00e9\u00f9\u00e5\u00f8 \u00fa\u00e7\u00e9\u00ec\u00fa \u00f0\u00f1\u00e9\u00f2\u00e4 \u00ec\u00e9\u00f2\u00e3 \u00e4\u00e1\u00e0");
		else
			((TextView)findViewById(R.id.txtTitle)).setText("\u00e0\u00e9\u00f9\u00e5\u00f8 \u00f1\u00e9\u00e5\u00ed \u00f0\u00f1\u00e9\u00f2\u00e4");		
		ID_Source=ID_Line.findViewById(R.id.txtInput);
		Fuel_Line1_Source=Fuel_Line1.findViewById(R.id.txtInput);
		Fuel_Line2_Source=Fuel_Line2.findViewById(R.id.txtInput);
		Fuel_Line3_Source=Fuel_Line3.findViewById(R.id.txtInput);
		((TextView)Fuel_Line1.findViewById(R.id.txtTitle)).setText(R.string.Enter_Fuel_title);
		((TextView)Fuel_Line2.findViewById(R.id.txtTitle)).setText(R.string.Tanks_Deleveried_Title);
		((TextView)Fuel_Line3.findViewById(R.id.txtTitle)).setText(R.string.Tanks_Deleveried_Detail_Title);
		
		ID_Source.setOnFocusChangeListener(IdFocusChange);
		Fuel_Line1_Source.setOnFocusChangeListener(Fuel_Line_1_FocusChange);
		Fuel_Line2_Source.setOnFocusChangeListener(Fuel_Line_2_FocusChange);
		Fuel_Line3_Source.setOnFocusChangeListener(Fuel_Line_3_FocusChange);
		// Only the three fuel inputs get decimal number entry and DigitInputFilter(10, 2); the ID
		// input keeps whatever its layout defines.
		Fuel_Line1_Source.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		Fuel_Line2_Source.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);		
		Fuel_Line3_Source.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		Fuel_Line1_Source.setFilters(new InputFilter[]{new DigitInputFilter(10, 2)});
		Fuel_Line2_Source.setFilters(new InputFilter[]{new DigitInputFilter(10, 2)});
		Fuel_Line3_Source.setFilters(new InputFilter[]{new DigitInputFilter(10, 2)});
	}
	public void Option1(View v)											
	{
	}
	public void Option2(View v)											
	{		
	}
	public void Option3(View v)											
	{
	}
	public void Cancel(View v)											
	{
	}
	public void ShowMenu(View v)											
	{
		// Whatever HelpScreen returns under request code 4097 reaches onActivityResult, which
		// passes the result code on and closes this screen too.
		Intent i = new Intent(this, HelpScreen.class);
		startActivityForResult(i, 4097);		
	}
	public void OpenNextWindow()										
	{	
	}
	/**
	 * Switches the ID from its summary row back to the editable row.
	 */
	public void SelectID(View v)										
	{
		Verify_ID.setVisibility(View.GONE);
		ID_Line.setVisibility(View.VISIBLE);		
	}
	/**
	 * Reopens fuel editing: it hides the summary, shows the checkbox and its label, and then shows
	 * either the single amount row or the pair, depending on IsChecked.
	 */
	public void SelectFuel(View v)										
	{
		Verify_Fuel.setVisibility(View.GONE);
		fuel_ChekcBox.setVisibility(View.VISIBLE);
		findViewById(R.id.txtFuelCheckBox).setVisibility(View.VISIBLE);
		if (!IsChecked)
			Fuel_Line1.setVisibility(View.VISIBLE);
		else
		{
			Fuel_Line2.setVisibility(View.VISIBLE);
			Fuel_Line3.setVisibility(View.VISIBLE);
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Reset on every key, so a Back pressed earlier does not keep suppressing saves after
		// other keys.
		SkipSave = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
			SkipSave = true;
		return super.onKeyDown(keyCode, event);
	}
	/*
	 * Closing screen
	 */
	@Override
	public void finish()
	{
		// Blanking the keys on close means the next time this screen opens, RestoreValue gets
		// empty strings and shows fresh input rows.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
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
	@Override
	protected void onPause()
	{
		super.onPause();
		// Skipped when Back was the last key pressed or the screen is closing, so the keys that
		// finish() blanks stay blank. Otherwise the current fields and row visibility are written.
		if (!SkipSave && !isFinishing())
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pdac.tmpValue1", ID_Source.getText().toString());
			editor.putString("pdac.tmpValue2", Boolean.toString(IsChecked));
			editor.putString("pdac.tmpValue3", Fuel_Line1_Source.getText().toString());
			editor.putString("pdac.tmpValue4", Fuel_Line2_Source.getText().toString());
			editor.putString("pdac.tmpValue5", Fuel_Line3_Source.getText().toString());
			editor.putString("pdac.tmpValue6", Boolean.toString(Verify_ID.getVisibility() == View.VISIBLE));
			editor.putString("pdac.tmpValue7", Boolean.toString(Verify_Fuel.getVisibility() == View.VISIBLE));
			editor.apply();
		}
		// Runs on every pause, whether or not the state was saved.
		Global.self.SetActiveWindowNull(this);
	}
	/*
	 * First time we open and show what user entered in screen
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The 100 ms delay lets onStart return before MessageHandler runs. The message is posted
		// on every start, so each return to the screen reapplies the saved values and then the
		// intent data.
		MessageHandler.sendEmptyMessageDelayed(0, 100);
		Global.self.g_ActiveWindow = this;
	}
	
	/**
	 * Boolean.valueOf yields true only for "true" (ignoring case), so the empty strings left after
	 * clearing count as false. A true visible_fuel means the fuel was last shown as a summary, so
	 * the input rows and checkbox are hidden and Verify_Fuel is shown. A false value restores the
	 * input rows with the saved text. Verify_ID is only ever made visible here, never hidden.
	 */
	private void RestoreValue(String id_named, String checked_named, String line1_named, String line2_named, String line3_named,
							  String visible_id, String visible_fuel)
	{
		String res;		
		String res_text1;
		String res_text2;
		String res1;
		String res2;
		boolean checked = Boolean.valueOf(checked_named).booleanValue();
		ID_Source.setText(id_named);
		if (Boolean.valueOf(visible_id))
			Verify_ID.setVisibility(View.VISIBLE);
		// In the pair layout the single amount row is hidden in both sub-cases; only the pair rows
		// toggle between input and summary.
		if (checked)
		{																	
			Fuel_Line1.setVisibility(View.GONE);
			if (Boolean.valueOf(visible_fuel))
			{				
				res_text1 = getString(R.string.Fuel_Opt1_Line_Result);
				res_text2 = getString(R.string.Fuel_Opt2_Line_Result);					
				res1 = String.format(res_text1, Fuel_Line2_Source.getText());
				res2 = String.format(res_text2, Fuel_Line3_Source.getText());
				res = res1+" "+res2;
				Fuel_Shown.setText(res);
				Fuel_Line3.setVisibility(View.GONE);
				Fuel_Line2.setVisibility(View.GONE);
				fuel_ChekcBox.setVisibility(View.GONE);
				findViewById(R.id.txtFuelCheckBox).setVisibility(View.GONE);				
				Verify_Fuel.setVisibility(View.VISIBLE);
			}
			else
			{				
				Fuel_Line3.setVisibility(View.VISIBLE);
				Fuel_Line2.setVisibility(View.VISIBLE);
				fuel_ChekcBox.setVisibility(View.VISIBLE);
				findViewById(R.id.txtFuelCheckBox).setVisibility(View.VISIBLE);
				Verify_Fuel.setVisibility(View.GONE);
				Fuel_Line2_Source.setText(line2_named);
				Fuel_Line3_Source.setText(line3_named);
			}
		}
		else
		{			
			// In the single layout both sub-cases leave the pair rows as they are; only
			// Fuel_Line1, the checkbox and its label toggle.
			if (Boolean.valueOf(visible_fuel))
			{
				res = String.format(getString(R.string.Fuel_Opt1_Line_Result), Fuel_Line1_Source.getText());				
				Fuel_Shown.setText(res);
				Fuel_Line1.setVisibility(View.GONE);
				fuel_ChekcBox.setVisibility(View.GONE);
				findViewById(R.id.txtFuelCheckBox).setVisibility(View.GONE);				
				Verify_Fuel.setVisibility(View.VISIBLE);
			}
			else
			{				
				Fuel_Line1.setVisibility(View.VISIBLE);
				fuel_ChekcBox.setVisibility(View.VISIBLE);
				findViewById(R.id.txtFuelCheckBox).setVisibility(View.VISIBLE);
				Verify_Fuel.setVisibility(View.GONE);
				Fuel_Line1_Source.setText(line1_named);
			}
		}	
	}
	/*
	 * Default onCreate method
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{				
		super.onCreate(savedInstanceState);
		// The layout must be set before InitTitles, because every view lookup there depends on it.
		setContentView(R.layout.transport_fuel_extradata);		
		EndRide = getIntent().getBooleanExtra("pdac.EndDrive", true);		
		Checked = getResources().getDrawable(R.drawable.checkbox_v);
		UnChecked = getResources().getDrawable(R.drawable.checkbox);
		HideButtons();
		InitTitles();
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
        Global.self.destroyApp();
    }
	/*
	 * Fill extra screen if user wants to pick up tank data
	 */
	@SuppressWarnings("unused")
	private void FillData1() 
	{
		String res;
		String DataToSend = getIntent().getStringExtra("pdac.DATA_TO_SEND_DATA");
		if (DataToSend!=null)
		{
			String Splited[] = DataToSend.replaceAll("([0-9]*),([0-9]*),([0-9]*),([0-9]*),([0-9]*),([0-9]*)", "$6").split(",", -1);	
			if (Splited[0].equals("1"))											
			{
				IsChecked = true;
				fuel_ChekcBox.setImageDrawable(Checked);
				Fuel_Line2_Source.setText(Splited[1]);
				Fuel_Line3_Source.setText(Splited[2]);
				Fuel_Line1_Source.setOnFocusChangeListener((OnFocusChangeListener) null);
				Fuel_Line1.setVisibility(View.GONE);
				Fuel_Line2.setVisibility(View.VISIBLE);
				Fuel_Line3.setVisibility(View.VISIBLE);
				Fuel_Line2_Source.setOnFocusChangeListener(Fuel_Line_2_FocusChange);
				Fuel_Line3_Source.setOnFocusChangeListener(Fuel_Line_3_FocusChange);				
				String res1 = getString(R.string.Fuel_Opt1_Line_Result);
				String res2 = getString(R.string.Fuel_Opt2_Line_Result);
				String res3 = String.format(res1, Fuel_Line2_Source.getText());
				String res4 = String.format(res2, Fuel_Line3_Source.getText());
				res = res3+" "+res4;
				Fuel_Shown.setText(res);
				Fuel_Line3.setVisibility(View.GONE);
				Fuel_Line2.setVisibility(View.GONE);
				fuel_ChekcBox.setVisibility(View.GONE);
				findViewById(R.id.txtFuelCheckBox).setVisibility(View.GONE);
				Verify_Fuel.setVisibility(View.VISIBLE);
			}
			else												
			{
				IsChecked = false;
				fuel_ChekcBox.setImageDrawable(UnChecked);
				Fuel_Line1_Source.setText(Splited[1]);
				Fuel_Line2_Source.setOnFocusChangeListener((OnFocusChangeListener) null);
				Fuel_Line3_Source.setOnFocusChangeListener((OnFocusChangeListener) null);
				Fuel_Line1.setVisibility(View.VISIBLE);
				Fuel_Line2.setVisibility(View.GONE);
				Fuel_Line3.setVisibility(View.GONE);
				Fuel_Line1_Source.setOnFocusChangeListener(Fuel_Line_1_FocusChange);
				res = String.format(getString(R.string.Fuel_Opt1_Line_Result), Fuel_Line1_Source.getText());				
				Fuel_Shown.setText(res);
				Fuel_Line1.setVisibility(View.GONE);
				fuel_ChekcBox.setVisibility(View.GONE);
				findViewById(R.id.txtFuelCheckBox).setVisibility(View.GONE);				
				Verify_Fuel.setVisibility(View.VISIBLE);
			}
		}
	}
	/*
	 * Fill extra screen if user is deleveird tank data
	 */
	private void FillData() 
	{
		// All three fuel fields are set from the extra and all three rows are shown together,
		// whatever IsChecked holds; the checkbox image is set to Checked. Indexing up to
		// Splited[2] needs at least two commas in the extra.
		String DataToSend = getIntent().getStringExtra("pdac.DATA_TO_SEND_DATA");
		if (DataToSend!=null)
		{
			// The pattern only rewrites runs of six comma-separated digit groups; text in the
			// format GatherData builds has fewer commas and passes through unchanged, so
			// "12.5,3,40," splits to ["12.5", "3", "40", ""], and "12.5,,," keeps its empty fields.
			String Splited[] = DataToSend.replaceAll("([0-9]*),([0-9]*),([0-9]*),([0-9]*),([0-9]*),([0-9]*)", "$6").split(",", -1);				
			fuel_ChekcBox.setImageDrawable(Checked);
			Fuel_Line1_Source.setText(Splited[0]);
			Fuel_Line2_Source.setText(Splited[1]);
			Fuel_Line3_Source.setText(Splited[2]);
			Fuel_Line1_Source.setOnFocusChangeListener((OnFocusChangeListener) null);
			Fuel_Line1.setVisibility(View.VISIBLE);
			Fuel_Line2.setVisibility(View.VISIBLE);
			Fuel_Line3.setVisibility(View.VISIBLE);
			// Attaches the three fuel focus listeners again, so focus loss on any fuel row keeps
			// rebuilding the summary after the fields are loaded.
			Fuel_Line1_Source.setOnFocusChangeListener(Fuel_Line_1_FocusChange);
			Fuel_Line2_Source.setOnFocusChangeListener(Fuel_Line_2_FocusChange);
			Fuel_Line3_Source.setOnFocusChangeListener(Fuel_Line_3_FocusChange);
		}
	}	
	/*
	 * Get data that user entered
	 */
	@SuppressWarnings("unused")
	private String GatherData1()
	{
		String DataToSend = "";
		if (IsChecked)
		{
			if (Fuel_Line2_Source.getText().toString().length()>0 && Fuel_Line3_Source.getText().toString().length()>0)
				DataToSend = "1,"+Fuel_Line2_Source.getText().toString();
			DataToSend+=","+Fuel_Line3_Source.getText().toString()+",";
		}
		else
		{
			if (Fuel_Line1_Source.getText().toString().length()>0)
				DataToSend = "0,"+Fuel_Line1_Source.getText().toString()+",,";
		}
		return DataToSend;
	}
	/*
	 * Get data that user entered
	 */
	private String GatherData()
	{
		// Returns null when exactly one of the two delivery fields is filled; both empty or both
		// filled pass, and the amount field may be empty.
		if ((Fuel_Line2_Source.getText().toString().length() == 0 && Fuel_Line3_Source.getText().toString().length() != 0) ||
			(Fuel_Line2_Source.getText().toString().length() != 0 && Fuel_Line3_Source.getText().toString().length() == 0))
			return null;		
		// The result always has three fields and a trailing comma: "12.5", "3" and "40" give
		// "12.5,3,40,", and three empty fields give ",,,". It is therefore never empty, and
		// FillData can read it back.
		String DataToSend = Fuel_Line1_Source.getText().toString()+","+Fuel_Line2_Source.getText().toString();
		DataToSend+=","+Fuel_Line3_Source.getText().toString()+",";		
		return DataToSend;
	}	
	/*
	 * Confirm method
	 */
	@Override
	public void Confirm(View v)                                              
	{	
		// The result code is set before validation, so it is already Result_Good if the screen is closed
		// without a valid confirm.
		setResult(Const.Result_Good);
		String DataToSend = GatherData();		
		// A null result shows the error through Global.self.NotifyUser and leaves the screen open
		// for correction.
		if (DataToSend==null)
		{
			String Error_Title = getString(R.string.Fuel_Error_Title);
			String Error_Message = getString(R.string.Fuel_Error_Message);
			Global.self.NotifyUser(this, Error_Title, Error_Message, -1);
		}
		else if (DataToSend.length()>0)
		{			
			Intent intent = new Intent();
			intent.putExtra("pdac.DATA_TO_SEND_DATA", DataToSend);
			// This replaces the code-only result with one that carries the data string.
			setResult(Const.Result_Good, intent);  
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Whatever result HelpScreen returns, including cancel, becomes this screen's result, and
		// this screen closes right away.
		setResult(resultCode);
		finish();
	    super.onActivityResult(requestCode, resultCode, data);
	}	
}
