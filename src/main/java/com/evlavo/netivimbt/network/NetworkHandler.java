/*
 * Checks for a newer app version and can send the user to the store. RunCheck starts a background
 * task that downloads a pipe-separated text. On the UI thread the task compares that text with the
 * Server_Ver string resource. When they differ it calls Global.self.NotifyUser with either New_Ver
 * or New_Ver_Force. OpenMarket opens this app's own store page.
 */
package com.evlavo.netivimbt.network;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.evlavo.netivimbt.Global;
import com.evlavo.netivimbt.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NetworkHandler 
{
	ConnectionTask CheckVer;
	public static int New_Ver=0xFFEE;
	public static int New_Ver_Force=0xFEEE;
	
	public void ReadyCheck()
	{
		// A new task is built on each call, since an AsyncTask instance can be executed only once.
		CheckVer = new ConnectionTask();
	}
	
	public void RunCheck()
	{
		ReadyCheck();
		CheckVer.execute("http://updates.example/netevim.txt");
	}
	
	byte[] Buffer = new byte[1024];
	int ByteRead = 0;
	
	/**
	 * Synchronized because Buffer and ByteRead are shared instance fields. Each chunk read is
	 * decoded on its own with the platform default charset.
	 */
	private synchronized String ReadDataFromServer(URLConnection con) throws IOException
	{	
		StringBuilder Data = new StringBuilder();
		InputStream readStream = con.getInputStream();
		try {
			while ((ByteRead = readStream.read(Buffer)) > 0) 			
				 Data.append(new String(Buffer,0,ByteRead));
		} finally {
			readStream.close();
		}
		return Data.toString();
	}
	
	
	private class ConnectionTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... urls) 
		{
			URL Verfile = null;
			String urlStr = urls[0];
			String TempData = null;
			
			try 
			{
				Verfile = new URL(urlStr);
				if (isCancelled())
					return null;
				URLConnection con = Verfile.openConnection();
				TempData = ReadDataFromServer(con);
			} 
			catch ( Exception e) 
			{
				// Any failure, including a malformed URL, leaves TempData null, and onPostExecute
				// then does nothing.
				e.printStackTrace();
			} 
			
			return TempData;
		}
		
		/**
		 * Returns false, meaning an update is due, only when all of these hold: both strings split
		 * into the same number of '|' tokens, the local one has Netevim as its first token and
		 * Netevim plus a newline as its third, and the second tokens differ. For example, server
		 * Netevim|2.1|Netevim\n against local Netevim|2.0|Netevim\n gives false.
		 */
		private boolean compareTokenStrings(String Str1, String Str2)
		{
			if ((Str1 == null)||(Str2 == null))
				return true;
			
			String[] Token1 = Str1.split("\\|");
			String[] Token2 = Str2.split("\\|");
			
			if (Token1.length != Token2.length)
				return true;
			
			if (!Token2[0].equals("Netevim"))
				return true;
			
			if (!Token2[2].equals("Netevim\n"))
				return true;
			
			return 	Token2[1].equals(Token1[1]);
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			if (result != null)
			{
				if (!compareTokenStrings(result,Global.self.getString(R.string.Server_Ver)))
				{
					String[] Data = result.split("\\|");
					// Exactly three tokens prompt with New_Ver_Force. With more tokens, the server
					// version is compared with versionName: a mismatch forces the update and a
					// match only suggests it.
					if (Data.length == 3)//check if its a forced update
					{
						Global.self.NotifyUser(Global.self.ActiveWindow, "גירסא לא עדכנית","אנא עדכן לגירסא החדשה",New_Ver_Force);
					}
					else
					{
						String CurrentVer = Global.self.getResources().getString(R.string.versionName);
					
						if (!Data[1].equals(CurrentVer))
						{
							Global.self.NotifyUser(Global.self.ActiveWindow, "גירסא לא עדכנית","אנא עדכן לגירסא החדשה",New_Ver_Force);
						}//Update immediate
						else
						{
							Global.self.NotifyUser(Global.self.ActiveWindow, "גירסא לא עדכנית","אנא עדכן לגירסא החדשה",New_Ver);
						}//Suggest update
					}
				}
			}
		}
	}
	
	public void OpenMarket()
	{
		 final String appPackageName = Global.self.getPackageName();
		 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
		 intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
	                 Intent.FLAG_ACTIVITY_NEW_TASK |
	                 Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
	                 Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		 Global.self.startActivity(intent);
	}
}
