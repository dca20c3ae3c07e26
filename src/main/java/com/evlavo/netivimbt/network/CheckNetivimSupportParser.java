package com.evlavo.netivimbt.network;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
* Parses the response of EvlavoBT service:
* 
* <PSLCarDeviceInfoNew request="1002" software="01.00"> 
* 			<TelephoneCarDevice> 
* 				<Result>OK</Result> 
* 					<Telephone></Telephone> 
* 					<MacAddress>...</MacAddress> 
* 					<Serial>...</Serial> 
* 					<History>demo</History></TelephoneCarDevice> 
* </PSLCarDeviceInfoNew>
* 
* 
* checks that the Result tag is OK, 
* and then finds the Serial and MacAddress tags
* 
* Stores whether can find the MAC address
* 
*/
public class CheckNetivimSupportParser {
	
	/**
	 * Result must read OK or the not-registered text below before MacAddress or Serial are taken.
	 */
	private static final String NAME_RESULT = "Result" ;
	private static final String SUCCESS = "OK";
	private static final String STIIL_NOT_REGISTERED = "error code= 222";
	private static final String NAME_MAC = "MacAddress" ;
	private static final String NAME_SERIAL = "Serial" ;
	protected String mData;
	
	protected boolean mValid = false;
	protected boolean finished = false;
	protected boolean stillNotRegistered = false;
	
	protected String mMacFound;
	protected int mSerialFound;
	
	 public CheckNetivimSupportParser(String xml) {

	        if (xml == null) {
	            mValid = false;
	            return;
	        }
	        
	        mData = xml;

	        XmlPullParser parser = Xml.newPullParser();
	        try {
	            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(new StringReader(xml));
	            String name;
	            String text;
	            // Skips to the first start tag. Input with no tags ends here at END_DOCUMENT and
	            // is left invalid by the MAC check at the end.
	            while (parser.getEventType() != XmlPullParser.START_TAG &&
	            		parser.getEventType() != XmlPullParser.END_DOCUMENT) {
	                parser.next();
	            }
	            // Stops early once a non-empty MAC and a positive serial are both known. Later
	            // tags are then never read.
	            while (finished == false && 
	            		parser.getEventType() != XmlPullParser.END_DOCUMENT) {
	                if (parser.getEventType() == XmlPullParser.START_TAG) {
	                    name = parser.getName();
	                    // This moves the parser onto the tag's text, so the next() at the bottom
	                    // of the loop steps past it to the end tag.
	                    text = getTagText(parser);
	                    if (NAME_RESULT.equalsIgnoreCase(name)) {
	                    	if (SUCCESS.equalsIgnoreCase(text)) {
	                            mValid = true;
	                    	} else if (STIIL_NOT_REGISTERED.equalsIgnoreCase(text)) {
	                    		mValid = true;
	                    		stillNotRegistered = true;
	                    	} else {
	                    		mValid = false;
	                    		// Returning here skips the MAC check at the end; mValid stays
	                    		// false.
	                    		return;
	                    	}
	                }
	                    else if (mValid && (NAME_MAC.equalsIgnoreCase(name))) {
                            // Holds null when the tag has no text, so an empty MacAddress counts
                            // as not found.
                            this.mMacFound= text;
                            if (text != null) {
                            	mMacFound = addColonsToMac(text);
                            }
	                    } else if (mValid && (NAME_SERIAL.equalsIgnoreCase(name))) {
                            // Serial is used only after a MAC was seen, so a Serial before
                            // MacAddress is dropped. The text must be a decimal integer;
                            // NumberFormatException is not caught here.
                            if (mMacFound != null && text != null) {
                            	this.mSerialFound = Integer.parseInt(text);
                            }
	                    }
	                    // A serial of 0 never finishes the scan.
	                    if (mMacFound != null && 
	                    		mMacFound.isEmpty() == false &&
	                    		mSerialFound > 0) {
	                    	finished = true;
	                    }
	                }
	                // A child tag that getTagText stopped on is read on the next turn.
	                if (parser.getEventType() != XmlPullParser.START_TAG) {
	                    parser.next();
	                }
	            }

	        } catch (IOException e) {
	            mValid = false;
	        } catch (XmlPullParserException e) {
	            mValid = false;
	        }
	        
	        // if didn't find MAC address and not still waiting for registration 
	        // -> invalid response
	        if (mMacFound == null && stillNotRegistered == false) {
	        	mValid = false;
	        }
	    }
	 
	 public boolean isMsgValid() {
		 return mValid;
	 }
	 
	 public int getmSerialFound() {
		 return mSerialFound;
	 }
	 
	 public String getmMacFound() {
		 return mMacFound;
	 }
	 
	 public boolean isStillNotRegistered() {
		return stillNotRegistered;
	}
	 
	 /**
	  * Steps once past the start tag. Returns the text if the next event is TEXT, or null if the
	  * element closes at once or a child tag opens. The parser is left on that event.
	  */
	 protected static String getTagText(XmlPullParser parser) throws IOException, XmlPullParserException {
	        parser.next();
	        
	        if (parser.getEventType() == XmlPullParser.TEXT) {
	            return parser.getText();
	        }
	        
	        return null;
	    }
	 
	 /**
	  * Needs at least 12 characters; any beyond 12 are dropped. For example, 001A2B3C4D5E becomes
	  * 00:1A:2B:3C:4D:5E.
	  */
	 private String addColonsToMac(String mac) {
		 return mac.substring(0, 2)+":"+
		 mac.substring(2, 4)+":"+
		 mac.substring(4, 6)+":"+
		 mac.substring(6, 8)+":"+
		 mac.substring(8, 10)+":"+
		 mac.substring(10, 12);
	 }

}
