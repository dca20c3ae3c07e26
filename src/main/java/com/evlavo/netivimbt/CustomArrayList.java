/*
 * Keeps a list of DeviceDetails together with a separate list of module names in first-seen order,
 * with no duplicates. Only add(DeviceDetails) and clear() update the name list. Each Get lookup
 * scans in insertion order for the first entry that matches both the module and the device, and
 * returns that entry's flag. When nothing matches, it returns a fixed default. GetMoudles and
 * GetDevices build picker arrays with "אחר" at index 0.
 */
package com.evlavo.netivimbt;

import java.util.ArrayList;

public class CustomArrayList extends ArrayList<DeviceDetails> {
	private static final long serialVersionUID = 1L;

	ArrayList<String> Moudles = new ArrayList<String>();
	
	/**
	 * Linear search with equals, so the cost of each add grows with the number of distinct
	 * modules.
	 */
	private boolean SearchMoudle(String M){
		for (String m:Moudles){
			if (m.equals(M)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean add(DeviceDetails object) {
		if (!SearchMoudle(object.GetMoudle())){
			Moudles.add(object.GetMoudle());
		}
		return super.add(object);
	}

	@Override
	public void clear() {
		super.clear();
		Moudles.clear();
	}
	
	/**
	 * For modules A and B this returns ["אחר", "A", "B"]; an empty list still returns ["אחר"].
	 */
	public String [] GetMoudles (){
		String res[] = new String[Moudles.size() +1];
		res[0] = "אחר";
		for (int i = 1 ; i < Moudles.size() +1 ; i++){
			res[i] = Moudles.get(i-1);
		}
		return res;
	}
	
	/**
	 * The first matching entry wins, so a later duplicate pair is never consulted.
	 */
	public boolean GetSupported(String Moudle , String Device){
		for (DeviceDetails D : this){   
			if (Moudle.equals (D.GetMoudle()) && Device.equals(D.GetDevice())){
				return D.GetSupport();
			}
		}
		return false;
	}

	public int GetFreqList(String Moudle , String Device){
		for (DeviceDetails D : this){
			if (Moudle.equals (D.GetMoudle()) && Device.equals(D.GetDevice())){
				return D.GetFreqList();
			}
		}
		// A default of 2 matches the _FreqList default that DeviceDetails uses.
		return 2;
	}

	public boolean GetLongWait(String Moudle , String Device){
		for (DeviceDetails D : this){
			if (Moudle.equals (D.GetMoudle()) && Device.equals(D.GetDevice())){
				return D.GetLongWait();
			}
		}
		return false;
	}

	public boolean GetHasEcho(String Moudle , String Device){
		for (DeviceDetails D : this){
			if (Moudle.equals (D.GetMoudle()) && Device.equals(D.GetDevice())){
				return D.GetHasEcho();
			}
		}
		return false;
	}

	public boolean GetNormalFreq(String Moudle , String Device){
		for (DeviceDetails D : this){
			if (Moudle.equals (D.GetMoudle()) && Device.equals(D.GetDevice())){
				return D.GetNormalFreq();
			}
		}
		return false;
	}

	public boolean GetNeedBoost(String Moudle , String Device){
		for (DeviceDetails D : this){
			if (Moudle.equals (D.GetMoudle()) && Device.equals(D.GetDevice())){
				return D.GetNeedBoost();
			}
		}
		return false;
	}
	
	/**
	 * Uses two passes: the first counts matches to size the array, the second fills it. A module
	 * with two devices gives a length-3 array.
	 */
	public String [] GetDevices (String Moudle){
		
		int count = 0;
		for (DeviceDetails D : this){
			if (D._MoudleName.equals(Moudle)){
				count++;
			}
		}
		
		if (count > 0){
			String res[] = new String[count +1];
			res[0] = "אחר";
			int counter = 1;
			for (DeviceDetails D : this){ 
				if (D._MoudleName.equals(Moudle)){
					res[counter] = D.GetDevice();
					counter++;
				}
				 
			}
			return res;		
		}
		// Returns null, not ["אחר"], when the module has no devices, so callers must check for
		// null.
		return null;	
	}
	
}
