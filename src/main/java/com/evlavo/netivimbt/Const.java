/*
 * Holds the app's shared constants: the two web-service base addresses, integer request and result
 * codes passed between activities, string keys for intent extras, broadcasts and
 * SharedPreferences, single-character status strings, and ID length bounds. It holds no state. The
 * one method, stringToBytesASCII, turns a string into bytes with one byte per character.
 */
package com.evlavo.netivimbt;

public class Const {
	public final static String PRODUCTION_URL = "https://www.mobileapi.example/mobileservice/mobileservice.asmx/";
	public final static String TEST_URL = "https://qa.mobileapi.example/mobileservice/mobileservice.asmx/";
	/**
	 * Result codes occupy 8888 to 8895 and request codes occupy 1004 to 1028. No value in this
	 * file repeats, so a new code should stay outside both blocks, because activities compare
	 * these numbers on return.
	 */
	public final static int Result_Back = 8889;
	public final static int Result_Good = 8890;
	public final static int Result_Exit  = 8891;
	public final static int GET_ID = 8892;
	public final static int Result_Bad = 8893;
	public final static int Continue_Send_data = 8894;
	public final static int BLE_TIMEOUT = 8895;
	/**
	 * Result_Redo_Data is declared last but is the lowest value of the block, 8888.
	 */
	public final static int Result_Redo_Data = 8888;
	
	/**
	 * The broadcast action name and the key of its extra, both kept as plain strings.
	 */
	public final static String BROADCAST_FROM_BLE = "evlavo.netevim.BROADCAST_FROM_BLE" ;
	public final static String BROADCAST_FROM_BLE_EXTRA_DATA = "evlavo.netevim.BROADCAST_FROM_BLE_EXTRA_DATA" ;

	/**
	 * Codes 1005 to 1028 run in declaration order. HelpScreen starts the driver ID screen with
	 * ENTER_DRIVER_ID and returns FORCE_NEW_RIDE after a reset.
	 */
	public final static int SEND_DATA = 1005;
	public final static int SEND_DATA_SIGNOUT = 1006;
	public final static int SEND_DATA_SIGNIN = 1007;
	public final static int SEND_DATA_FUEL_NEXT_DRIVE = 1008;
	public final static int SEND_DATA_FUEL_END_DRIVE = 1009;
	public final static int SEND_DATA_CARGO_NEXT_DRIVE = 1010;
	public final static int SEND_DATA_CARGO_END_DRIVE = 1011;
	public final static int SEND_DATA_TRANSPORT_NEXT_DRIVE = 1012;
	public final static int SEND_DATA_TRANSPORT_END_DRIVE = 1013;
	public final static int SEND_DATA_OTHER_NEXT_DRIVE = 1014;
	public final static int SEND_DATA_OTHER_END_DRIVE = 1015;
	public final static int SAVE_FUEL_DATA_END_DRIVE = 1016;
	public final static int SAVE_FUEL_DATA_NEXT_DRIVE = 1017;
	public final static int SAVE_CARGO_DATA_END_DRIVE = 1018;
	public final static int SAVE_CARGO_DATA_NEXT_DRIVE = 1019;
	public final static int ACTION_SignOut=1020;
	public final static int ACTION_SignIn=1021;
	public final static int ACTION_NewRide=1022;
	public final static int ACTION_EndRide=1023;
	public final static int ENTER_DRIVER_ID=1024;
	public final static int END_PRGORAM=1025;
	public final static int FORCE_NEW_RIDE=1026;
	public final static int GET_CAR_PLATE = 1027;
	public final static int SEND_OFFICER_ID = 1028;

	public final static int SEND_DRIVER_DATA = 1004;
	/**
	 * Status values are sent as one-character strings, not ints. Log_To_System is "1" even though
	 * it is listed after "0".
	 */
	public final static String Driver_Arrived = "0";
	public final static String Start_NextDrive = "2";
	public final static String End_Drive = "3";
	public final static String Pause_Task = "4";
	public final static String Resume_Task = "5";
	public final static String Report_In = "6";
	public final static String Log_To_System = "1";
	/**
	 * These are written in hex: TYPE_HEX is 4097 and TYPE_DATA is 4098.
	 */
	public final static int TYPE_HEX = 0x1001;
	public final static int TYPE_DATA = 0x1002;
 	public final static int MIN_ID_LENGTH = 4;
	public final static int MAX_ID_LENGTH = 9;

	/**
	 * Most keys below carry the "pdac." prefix. The literal itself is the stored or extra key, so
	 * changing the text loses access to values already saved under the old one.
	 */
	public static final String SIGNIN_EVENT = "pdac.SIGNIN_EVENT";
	public static final String EVENT_TAG = "pdac.DATA_TO_SEND_EVENT";
	public static final String DATA_TAG = "pdac.DATA_TO_SEND_DATA";
	public static final String DATA_TAG_ID = "pdac.DATA_TO_SEND_DATA_ID";
	public static final String ADD_START_CHAR = "pdac.ADD_START_CHAR";

	/**
	 * HelpScreen's reset clears isVerified, PONum, Charge, CarPlate and DriverID and rewrites
	 * Officer_ID.
	 */
	public static final String DeviceType = "pdac.DeviceType";
	public static final String DriverID = "pdac.DriverID";
	public static final String DriverIDInUse = "pdac.DriverIDInUse";
	public static final String isVerified = "pdac.isVerified";
	public final static String tempCarPlate = "pdac.tempCarPlate";
	public static final String CarPlate = "pdac.CarPlate";
	public static final String ASK_ID = "pdac.ID";
	public static final String PONum = "pdac.PONum";
	public static final String RelatedVehicleLicenseNO = "pdac.RelatedVehicleLicenseNO";
	public final static String PONumFromUrl = "pdac.PONumFromUrl";
	public static final String Officer_ID = "pdac.Officer_ID";
	/**
	 * The reset puts this 9-character value back in place of a real officer ID; its length equals
	 * MAX_ID_LENGTH.
	 */
	public static final String DEFAULT_OFFICER_ID = "999999999";
	public static final String Charge = "pdac.Charge";
	public static final String NeedBoost = "pdac.NeedBoost";

	public static final String AmountOfPerformed = "pdac.AmountOfPerformed";
	public static final String didSendDriverToServer = "pdac.didSendDriverToServer";

	public static final String WorkType = "pdac.WorkType";
	
	public static final String SendData = "pdac.SendData";
	/**
	 * Unlike its neighbours, this key has no "pdac." prefix.
	 */
	public static final String SendOfficerId = "SEND_OFFICER_ID";
	/**
	 * The wording of these message texts is the value itself, so any edit changes what they equal.
	 */
	public static final String ERR_WEB_NO_VEICH = "Failed to find plate";
	public static final String ERR_WEB_NO_PERMS = "vehicle doesnt have units with netivim permission";

	/**
	 * NotifyUserScreen reads the title and message keys both from its starting intent and from
	 * messages sent to its messageHandler.
	 */
	public static final String NotifyTitle = "pdac.Task.NotifyUser.Title";
	public static final String NotifyMessage = "pdac.Task.NotifyUser.Message";
	public static final String AlterDriverID = "pdac.Task.NotifyUser.Alter_Driver_ID";

	public static final String ASKED_DRIVER_FROM_GLOBAL = "netivim.asked.driver.global";

	public static final String TaskDetails = "pdac.Task.Details";

	/**
	 * NotifyUserScreen reads this extra. A value of END_PRGORAM starts its auto-closing countdown.
	 */
	public static final String RequestCode = "pdac.Task.NotifyUser.RequestCode";
	
	public static final String tmpValue1 = "pdac.tmpValue1";
	public static final String tmpValue2 = "pdac.tmpValue2";
	public static final String tmpValue3 = "pdac.tmpValue3";
	public static final String tmpValue4 = "pdac.tmpValue4";
	public static final String tmpValue5 = "pdac.tmpValue5";
	public static final String tmpValue6 = "pdac.tmpValue6";
	public static final String tmpValue7 = "pdac.tmpValue7";
	public static final int waitUntilBleSendIsDoneTime = 500;

	/**
	 * HelpScreen reads this boolean extra to hide its driver ID button; when the extra is absent,
	 * it defaults to false.
	 */
	public static final String DONT_SHOW_SET_ID = "evlavo.netevim.DONT_SHOW_SET_ID";
	/**
	 * These key names mirror the per-device flags held by DeviceDetails.
	 */
	public static final String Has_Echo="pdac.Has_Echo";
	public static final String Long_Wait="pdac.Long_Wait";
	public static final String Freq_List="pdac.Freq_List";

	public static final String EndDrive = "pdac.EndDrive";
	public static final String NoOfCycles = "pdac.NoOfCycles";

	public static final String DRIVE_TYPE = "pdac.drive_type";

	/** get bytes array of ASCII , return empty array on null */
	public static byte[] stringToBytesASCII(String str) {
		if (str == null) {
			return new byte[0];
		}

		byte[] byteArray = new byte[str.length()];
		for (int i = 0; i < byteArray.length; i++) {
			byteArray[i] = (byte) str.charAt(i);
		}
		return byteArray;
	}

	/**
	 * HelpScreen's reset also clears these two keys.
	 */
	public static final String STARLINK_SERIAL = "netivim.starlink.serial";
	public static final String STARLINK_MAC = "netivim.starlink.mac";
}
