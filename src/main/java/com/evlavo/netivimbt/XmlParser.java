/*
 * SAX handler that builds a list of DeviceDetails from an XML device list. startElement copies the
 * first attribute of each known child element into a field. Each closing Device element packs
 * those fields into a DeviceDetails, appends it to Items and resets the fields to null. GetList
 * returns the accumulated list once parsing is done.
 */
package com.evlavo.netivimbt;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParser extends DefaultHandler {

    CustomArrayList Items=new CustomArrayList();

    String Moudle,Name,Support,NormalFreq,FreqList,LongWait,HasEcho,NeedBoost;

    final String Device_TAG="Device",Moudle_TAG="Moudle",Name_TAG="MoudleName",Support_TAG="Support_Voice_Rec",NormalFreq_TAG="NormalFreq",FreqList_TAG="Freq_List",LongWait_TAG="Long_Wait",HasEcho_TAG="Has_Echo",NeedBoost_TAG="NeedBoost";




    private void StoreInDB() {

        DeviceDetails D = new DeviceDetails(Moudle,Name,Support,NormalFreq,FreqList,LongWait,HasEcho,NeedBoost);
        Items.add(D);

        // Resetting the fields stops values from one Device carrying over into the next when it
        // omits an element.
        Moudle=null;Name=null;Support=null;NormalFreq=null;FreqList=null;LongWait=null;HasEcho=null;NeedBoost=null;


    }

    public CustomArrayList GetList(){
        return  Items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Only the attribute at index 0 is read, whatever its name; an element with no attributes
        // yields null.
        if (localName.equals(Moudle_TAG)){
            Moudle=attributes.getValue(0);
        }
        if (localName.equals(Name_TAG)){
            Name=attributes.getValue(0);
        }
        if (localName.equals(Support_TAG)){
            Support=attributes.getValue(0);
        }
        if (localName.equals(NormalFreq_TAG)){
            NormalFreq=attributes.getValue(0);
        }
        if (localName.equals(FreqList_TAG)){
            FreqList=attributes.getValue(0);
        }
        if (localName.equals(LongWait_TAG)){
            LongWait=attributes.getValue(0);
        }
        if (localName.equals(HasEcho_TAG)){
            HasEcho=attributes.getValue(0);
        }
        if (localName.equals(NeedBoost_TAG)){
            NeedBoost=attributes.getValue(0);
        }

        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // A closing Device stores whatever was collected since the previous one, with null for any
        // element that did not appear.
        if (localName.equals(Device_TAG)){
            StoreInDB();
        }
    }
}
