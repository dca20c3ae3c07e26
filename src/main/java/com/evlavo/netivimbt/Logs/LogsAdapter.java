/*
 * Adapter that turns each Data entry into a summaryitem row showing event number, value, timestamp
 * and one of two fixed acknowledgement texts chosen by GotAck. getView reuses recycled rows and
 * keeps each row's four TextViews in a ViewData holder stored as the row's tag.
 */
package com.evlavo.netivimbt.Logs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlavo.netivimbt.R;

public class LogsAdapter extends ArrayAdapter<Data> {

    LayoutInflater _infaltor;

    public LogsAdapter(Context context, int resource) {
        super(context, resource);
        _infaltor = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout Item = (LinearLayout)convertView;
        ViewData Data;
        Data dataItem = getItem(position);
        // A new row is inflated and its views are looked up once, with the holder set as its tag.
        // A recycled row takes the holder back from that tag.
        if (Item == null){
            Item = (LinearLayout) _infaltor.inflate(R.layout.summaryitem,null);
            Data = new ViewData();
            Data.Event = Item.findViewById(R.id.txtFieldName);
            Data.Value = Item.findViewById(R.id.txtFieldValue);
            Data.TimeStamp = Item.findViewById(R.id.txtTimeStamp);
            Data.SendOK = Item.findViewById(R.id.txtSendGood);
            Item.setTag(Data);

        }
        else{
            Data = (ViewData)Item.getTag();
        }

        if (dataItem != null){

            // Appending an empty string turns the int into text, because setText with a bare int
            // would be read as a resource id.
            Data.Event.setText(dataItem.Event + "");
            Data.Value.setText(dataItem.Value);
            Data.TimeStamp.setText(dataItem.TimeStamp);
            if (dataItem.GotAck){
                Data.SendOK.setText("התקבלה תגובה תקינה");
            }
            else {
                Data.SendOK.setText("לא התקבלה תגובה");
            }
        }

        return Item;
    }

    private class ViewData{
        TextView Event,Value,TimeStamp,SendOK;
    }
}
