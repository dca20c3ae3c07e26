package com.evlavo.netivimbt.network;

import android.os.AsyncTask;

import com.evlavo.netivimbt.Global;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * An asynchronous service for looking up the car-plate and checking
 * whether Netivim is supported for this car-plate.<br>
 * It uses the EvlavoBT service, to ask for Netivim MAC address and 
 * Receiver serial No.
 * 
 * The server response is handed to a {@link ServerCommResultCallback}.
 * 
 */
public class CheckNetivimSupportTask extends AsyncTask<Void, Void, Integer> {

	String mCarPlate;
	String TAG = "CheckNetivimSupportTask";
	private final static int READ_BUFFER_SIZE = 2048;
	private final static String SERVICE_NAME = "CheckNetivimSupportNew?";
	private final static String SERIVCE_PASS = "YOUR_SERVICE_PASSWORD" ;
	private String mData;
	/**
	 * Held weakly so the task does not keep the receiver alive. If the receiver is collected, the
	 * result is dropped.
	 */
	private final WeakReference<ServerCommResultCallback> mCallback;
	
	
	public CheckNetivimSupportTask(String plateNo, ServerCommResultCallback callback) {
		mCarPlate = plateNo;
		mCallback = new WeakReference<ServerCommResultCallback>(callback);
	}
	
	/**
	 * connects to server to find out the MAC address and Serial
	 * 
	 * @return connection status (success or not)
	 */
	@Override
	protected Integer doInBackground(Void... unused) {
		URL url;
		try {
			url = new URL(Global.g_BASE_URL + SERVICE_NAME);
		} catch (MalformedURLException e) {
			return ServerCommResultCallback.STATUS_PARAM_ERROR;
		}
		
		// Starts as no network, so an IOException while reading the response returns this status.
		int res = ServerCommResultCallback.STATUS_NO_NETWORK;
		HttpsURLConnection httpConn;
		try {
			httpConn = (HttpsURLConnection) url.openConnection();
			httpConn.setRequestMethod("POST");
			// A request body needs output on; only Android's own stack turns it on by itself.
			httpConn.setDoOutput(true);
			OutputStream out = httpConn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
			writer.write("Password="+SERIVCE_PASS+"&Plate="+mCarPlate);
			writer.flush();
			writer.close();
			out.close();
			httpConn.connect();	
		} catch (IOException e)
		{
			return ServerCommResultCallback.STATUS_NO_NETWORK;
		}

		try {
			// Only a 200 reply is read. Any other code gives STATUS_SERVER_ERROR and leaves mData
			// null.
			if (httpConn.getResponseCode() == 200) {
				InputStream in = httpConn.getInputStream();
				byte[] buffer = new byte[READ_BUFFER_SIZE];
				int read;
				ByteArrayOutputStream bos = new ByteArrayOutputStream(READ_BUFFER_SIZE);
				while ((read = in.read(buffer)) > 0) 
				{
					bos.write(buffer, 0, read);
				}
				// Decoded only after all chunks are joined, so a UTF-8 character split across two
				// reads still decodes whole.
				mData = new String(bos.toByteArray(), "UTF-8");
				res = ServerCommResultCallback.STATUS_SUCCESS;
			} else {
				res = ServerCommResultCallback.STATUS_SERVER_ERROR;
			}
		} catch (IOException e)
		{
			// a failed read keeps the "no network" status
		}
		
        httpConn.disconnect();
		
		return res;
	}
	
    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread, so the callback may update views.
        ServerCommResultCallback obj = mCallback.get();
        if (obj != null) {
            obj.onServerCommResult(result, mData);
        }
    }
}
