/*
 * Plain record of one log entry: event number, value, timestamp and acknowledgement flag.
 */
package com.evlavo.netivimbt.Logs;

public class Data {

    public int Event;

    public String Value;

    public String TimeStamp;

    public boolean GotAck;


}
