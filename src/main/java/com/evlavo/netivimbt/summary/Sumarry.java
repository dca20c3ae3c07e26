/*
 * Shows a fixed summary list. onCreate builds eight literal label/value rows, hands them to a
 * SumarryDataAdapter and attaches it to the lstData list. The BasicFunctions callbacks do nothing
 * here. Resuming rechecks the location service, and destroying tears down the app through
 * Global.self.
 */
package com.evlavo.netivimbt.summary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.evlavo.netivimbt.BasicFunctions;
import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.R;

public class Sumarry extends Activity implements BasicFunctions{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.summary);
		ListView lst = findViewById(R.id.lstData);
		// Resource id 0 goes unused, because the adapter inflates summaryitem itself in getView.
		SumarryDataAdapter adapter = new SumarryDataAdapter(this, 0);
		Data data1 = new Data();
		data1.FieldName = "ת.ז.";
		data1.FieldValue ="123456789";
		adapter.add(data1);
		Data data2 = new Data();
		data2.FieldName = "קוד עבודה";
		data2.FieldValue ="55";
		adapter.add(data2);
		Data data3 = new Data();
		data3.FieldName = "סוג אירוע";
		data3.FieldValue ="07";
		adapter.add(data3);
		Data data4 = new Data();
		data4.FieldName = "סוג עבודה";
		data4.FieldValue ="תובלה - הובלת מטען";
		adapter.add(data4);
		Data data5= new Data();
		data5.FieldName = "מספר רישוי של הרכב שפרק/העמיס";
		data5.FieldValue ="8844412";
		adapter.add(data5);
		Data data6 = new Data();
		data6.FieldName = "משקל שנפרק/הועמס";
		data6.FieldValue ="2500";
		adapter.add(data6);
		// Rows seven and eight repeat the labels of rows five and six with their own values, so
		// the list shows two plate and weight pairs.
		Data data7 = new Data();
		data7.FieldName = "מספר רישוי של הרכב שפרק/העמיס";
		data7.FieldValue ="8844412";
		adapter.add(data7);
		Data data8 = new Data();
		data8.FieldName = "משקל שנפרק/הועמס";
		data8.FieldValue ="500";
		adapter.add(data8);
		lst.setAdapter(adapter);
		
	}
	@Override
	public void Option1(View view) {
		
	}
	@Override
	public void Option2(View view) {
		
	}
	@Override
	public void Option3(View view) {
		
	}
	@Override
	public void Confirm(View view) {
		
	}
	@Override
	public void Cancel(View view) {
		
	}
	@Override
	public void InitTitles() {
		
	}
	@Override
	public void OpenNextWindow() {
		
	}
	@Override
	public void HideButtons() {
		
	}
	
	protected void onResume() 
	{
		super.onResume();
		
		// Runs on every return to the foreground, not only on first start.
		Global.self.checkLocationService();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
		Global.self.destroyApp();
	}
}
