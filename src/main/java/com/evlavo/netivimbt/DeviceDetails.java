/*
 * Capability record for one device model, parsed from string fields. A flag is true only when its
 * string is exactly "TRUE", so "true" or "True" count as false. The three constructors take more
 * fields in turn. The optional fields fall back to defaults when null: NormalFreq true, FreqList
 * 2, and LongWait, HasEcho and NeedBoost false. The first two constructors never assign
 * _NeedBoost, so it stays at Java's default of false. CustomArrayList uses the getters to answer
 * lookups by module and device.
 */
package com.evlavo.netivimbt;

public class DeviceDetails {
	
	String _MoudleName;
	String _DeviceName;
	boolean _SupportVoice_Rec;
	boolean _NormalFreq;
	boolean _NeedBoost;
	boolean _LongWait;
	boolean _HasEcho;
	int _FreqList;


	public DeviceDetails(String moudleName, String deviceName,
			String supportVoice_Rec) {
		super();
		_MoudleName = moudleName;
		_DeviceName = deviceName;
		// supportVoice_Rec must be non-null in every constructor, because equals is called on it
		// directly.
		_SupportVoice_Rec = supportVoice_Rec.equals("TRUE");
		_NormalFreq = true;
		_FreqList = 2;
		_LongWait = false;
		_HasEcho = false;
	}

	public DeviceDetails(String moudleName, String deviceName, String supportVoice_Rec, String normalFreq ) {
		super();
		_MoudleName = moudleName;
		_DeviceName = deviceName;
		_SupportVoice_Rec = supportVoice_Rec.equals("TRUE");
		// A null normalFreq counts as true, but any non-null string other than "TRUE" gives false.
		if (normalFreq == null)
			_NormalFreq = true;
		else
			_NormalFreq = normalFreq.equals("TRUE");
		_FreqList = 2;
		_LongWait = false;
		_HasEcho = false;
	}

	public DeviceDetails(String _MoudleName, String _DeviceName,
						 String _SupportVoice_Rec, String _NormalFreq, String _FreqList,
						 String _LongWait, String _HasEcho, String _NeedBoost) {
		super();
		this._MoudleName = _MoudleName;
		this._DeviceName = _DeviceName;
		this._SupportVoice_Rec = _SupportVoice_Rec.equals("TRUE");;
		if (_LongWait == null)
			this._LongWait = false;
		else this._LongWait = _LongWait.equals("TRUE");

		if (_NormalFreq == null)
			this._NormalFreq = true;
		else this._NormalFreq = _NormalFreq.equals("TRUE");

		if (_FreqList == null)
			this._FreqList = 2;
		else this._FreqList = Integer.valueOf(_FreqList);

		if (_HasEcho == null)
			this._HasEcho = false;
		else this._HasEcho = _HasEcho.equals("TRUE");

		if (_NeedBoost == null)
			this._NeedBoost = false;
		else this._NeedBoost = _NeedBoost.equals("TRUE");
	}

	public String GetMoudle(){
		return _MoudleName;
	}
	
	public String GetDevice(){
		return _DeviceName;
	}
	
	public boolean GetSupport(){
		return _SupportVoice_Rec;
	}

	public boolean GetNormalFreq(){
		return _NormalFreq;
	}

	public boolean GetNeedBoost(){
		return _NeedBoost;
	}
	public boolean GetLongWait(){
		return _LongWait;
	}
	public boolean GetHasEcho(){
		return _HasEcho;
	}

	public int GetFreqList(){
		return _FreqList;
	}


}
