/*
 * One label and value pair shown as a summary row.
 */
package com.evlavo.netivimbt.summary;

public class Data 
{
	String FieldName;
	String FieldValue;
}
