/*
 * Mutable holder for one send request; -1 and null mark unset fields.
 */
package com.evlavo.netivimbt;

public class SendBundle {

    public int EventNumber = -1;
    public int SendCode = -1;

    public String Data = null;

    public boolean signInEvent = false;
    public boolean sendStartChar = false;

}
