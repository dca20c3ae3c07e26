package com.evlavo.netivimbt.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evlavo.bleUtils.BleLongDataCommand;
import com.evlavo.bleUtils.BleRequestMaker;
import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BleSendHelper {

    byte [] leftBytesToSendViaBle;
    static BleSendHelper instance;
    Handler bleResponse = null;

    public static BleSendHelper getInstance() {
        if(instance == null) {
            instance = new BleSendHelper();
        }
        return  instance;
    }

    Handler _bleResponse = new Handler(Looper.getMainLooper()) {

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            Log.d("BLE BleCommMgr", "bleResponse");
            if ((msg.what == Const.Result_Bad) || (msg.what == Const.BLE_TIMEOUT))
            {
                Log.d("BLE BleCommMgr", "Error when trying to send data via BLE");
                if (bleResponse != null) {
                    Message _msg = Message.obtain(msg);
                    bleResponse.sendMessage(_msg);
                }
            }

            if (msg.what == Const.Continue_Send_data) {
                Log.d("BLE BleCommMgr", "Continue_Send_data");
                BleSendHelper.getInstance().continueSendData();
            }
            if (msg.what == Const.Result_Good) {

                final String res = ( String )(msg.obj);
                if (res != null) {
                    Log.d("SendDataViaWeb", "send OK res =" + res);
                }
                if (bleResponse != null) {
                    Message _msg = Message.obtain(msg);
                    bleResponse.sendMessage(_msg);
                }
            }
        }
    };


    public void startSendingData(boolean wanted, boolean finished, String message, Handler response) {
        bleResponse = response;
        // A new message starts with its first frame, even when an earlier one was cut off.
        leftBytesToSendViaBle = null;

        if (Global.self.g_mBleManager != null) {
            Global.self.g_mBleManager.setSendDataWindowHandler(_bleResponse);
        }

        StringBuilder fullMsg = new StringBuilder();
        fullMsg.append("501,");
        if (finished) {
            fullMsg.append('\u0001');
        }
        fullMsg.append(message);

        Log.d("BleCommMgr", "fullSendData = " + fullMsg.toString());
        byte[] sendingData = Const.stringToBytesASCII(fullMsg.toString());

        StringBuilder sb = new StringBuilder();
        for (byte b : sendingData) {
            if (sb.length() > 0) sb.append(",");
            sb.append(String.format("%02x", b));
        }
        Log.d("BleCommMgr", "leftBytesToSendViaBle = " + sb.toString());

        //Encrypt 501 BLEdata
        Key aesKey = new SecretKeySpec(BleLongDataCommand.KEY_BYTES, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(BleLongDataCommand.IV_BYTES));
            sendingData = cipher.doFinal(sendingData);    //information to be sent via BLE
        } catch (Exception e) {
            Log.d("SendDataWindow", "decryptMsgData:Exception!");
            Log.d("BleCommMgr", "decryptMsgData:Exception!");
        }

        new SendDataViaBle().execute(sendingData);
    }

    public void continueSendData() {
        Log.d("BleCommMgr", "continueSendData leftBytesToSendViaBle = " + leftBytesToSendViaBle);
        if (leftBytesToSendViaBle != null && Global.isBleConnected()) {
            if (Global.self.g_mBleManager != null) {
                new BleSendHelper.SendDataViaBle().execute(leftBytesToSendViaBle);
            }
        }
    }

    private class SendDataViaBle extends AsyncTask<byte[], Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(byte[] ...params) {
            String resp = "Executed";
            byte [] ble_msg_bytes;
            int header;
            if(params[0].length >= 19) {
                ble_msg_bytes = new byte[19];
            }
            else {
                ble_msg_bytes = new byte[params[0].length];
            }

            if (params[0].length > 19) {
                if( leftBytesToSendViaBle == null)  header = 3; //first BLE message to send
                else header = 1;                                  // 2nd/3rd of middle  BLE message

                leftBytesToSendViaBle = new byte[params[0].length - 19];
                System.arraycopy(params[0], 19, leftBytesToSendViaBle, 0, leftBytesToSendViaBle.length);
                System.arraycopy(params[0], 0, ble_msg_bytes, 0, 19);
            }
            else if ( params[0].length == 19) {
                if( leftBytesToSendViaBle != null)  {
                    header = 5;
                    leftBytesToSendViaBle = null;
                }
                else {
                    header = 7;         // full BLE message to send
                }
                ble_msg_bytes = params[0];
            }
            else {
                if( leftBytesToSendViaBle != null)  {
                    header = 5; //last BLE message to send
                    leftBytesToSendViaBle = null;
                }
                else header = 7;
                System.arraycopy(params[0], 0, ble_msg_bytes, 0, params[0].length);
            }

            if (Global.self.g_mBleManager != null) {
                Global.self.g_mBleManager.initiateSendData(BleRequestMaker.makeBleLongDataCommand(ble_msg_bytes, header));
            }
            return resp;
        }

        @Override
        protected void onProgressUpdate(Void ...values) {
        }
        @Override
        protected void onPostExecute(String result) {
            Log.d("onPostExecute","onPostExecute: ");
        }
    }
}
