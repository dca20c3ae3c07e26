/*
 * Renders each Data item as a summaryitem row with a name and a value text view. Recycled rows are
 * reused through a ViewData holder kept in the view's tag, so findViewById runs only when a row is
 * inflated.
 */
package com.evlavo.netivimbt.summary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavo.netivimbt.R;

public class SumarryDataAdapter extends ArrayAdapter<Data>
{
	Context _context;
	LayoutInflater _infaltor;
	private class ViewData
	{
		TextView Title;
		TextView Value;
	}
	
	public SumarryDataAdapter(Context context, int resource) 
	{
		super(context, resource);
		_infaltor = LayoutInflater.from(context);
		_context = context;
		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// The cast relies on summaryitem's root being a LinearLayout, since recycled views come
		// from this same adapter.
		LinearLayout v = (LinearLayout)convertView;
		final Data data =  getItem(position);
		ViewData vd;
	
		if(v == null) 
		{
			v = (LinearLayout) _infaltor.inflate(R.layout.summaryitem, null);
			vd = new ViewData();
			vd.Title = v.findViewById(R.id.txtFieldName);
			vd.Value = v.findViewById(R.id.txtFieldValue);
			v.setTag(vd);
		} 
		else
		{
			vd = (ViewData) v.getTag();
		}

		// For a null item, the texts keep what the recycled row last showed.
		if (data!= null)
		{
			vd.Title.setText(data.FieldName);
			vd.Value.setText(data.FieldValue);
		}
		
		return v;
	}
}
