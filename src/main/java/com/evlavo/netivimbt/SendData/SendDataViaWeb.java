/*
 * Sends one record to a web service as a form-encoded POST and reports the outcome to a Handler.
 * The caller calls init to give the Handler, then runs the task. doInBackground reads the
 * comma-separated data in Global.self.DataBundle, the stored car plate and the last known
 * location, fills the urlPref template, and posts the query part to the base URL. It parses the
 * XML reply into nested HashMaps with parseXml and returns the text of a top-level string element.
 * onPostExecute turns that status into a Result_Good or Result_Bad message.
 */
package com.evlavo.netivimbt.SendData;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evlavo.netivimbt.Const;
import com.evlavo.netivimbt.Global;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class which sends data via web as a POST request.
 */

public class SendDataViaWeb extends AsyncTask<String, Integer, String> {

    /**
     * Nested map built by parseXml from the last reply; doInBackground reads only its "string"
     * entry.
     */
    private HashMap<String, Object> responseHashMap;
    private Context context;
    /**
     * Target for the result message; while it is null, onPostExecute sends nothing.
     */
    private Handler handler;
    /**
     * Thirteen placeholders, filled in order: the password, the plate, the latitude, the
     * longitude, then data fields 0 to 8.
     */
    private String urlPref = "SendNetivimMessage?Password=%s&Plate=%s&Latitude=%s&Longitude=%s&OfficerTZ=%s&WorkOrderNumber=%s&WorkType=%s&WorkDetails=%s&EventType=%s&WorkInfo1=%s&WorkInfo2=%s&WorkInfo3=%s&DriverTZ=%s";
    /**
     * URL-encoded and sent as the Password field.
     */
    String passwordValue = "Netivim";


    /**
     * Exact, case-sensitive match. An empty target list gives false, and so does a null candidate,
     * because target.equals(null) is false.
     */
    private static boolean isOneOfSubCat(String candidate, String... targets) {
        for (String target : targets) {
            if (target.equals(candidate)) {
                return true;
            }
        }
        return  false;
    }

    static String[] subSubCats = {"Rulesecm", "RuleContact", "Driver_WeeklyCalendarReport_FifteenMinuteIntervals",
            "EventsReport_Events", "Vehicle_WeeklyCalendarReport_FifteenMinuteIntervals"}; // cats in cats layout
    /**
     * Walks pull-parser events and keeps one level of open response node and one level of open
     * group. Text outside a response node goes into the returned map under its element name, so a
     * reply of <string>OK</string> gives {"string": "OK"}. Later elements with the same name
     * overwrite earlier ones.
     */
    private HashMap<String, Object> parseXml(InputStream inputStream, String... subCats) throws Exception {
        String nodeName = null;
        HashMap<String, Object> parentHashMap = new HashMap<>();
        HashMap<String, Object> regHashMap = new HashMap<>();
        HashMap<String, Object> secondLayerHashMap = null;

        // A failure at any stage is rethrown as a bare Exception, which doInBackground catches,
        // leaving its status empty.
        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }
        // With namespace awareness on, getName returns local names without prefixes, so the name
        // checks below match even when the reply uses prefixed tags.
        factory.setNamespaceAware(true);



        XmlPullParser xpp = null;
        try {
            xpp = factory.newPullParser();
            xpp.setInput(inputStream, "UTF-8");
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }

        boolean insideResponseNode = false;
        int layerCount  = 0;
        int secondLayerCount = 0;
        int eventType = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new Exception();
        }

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                nodeName = xpp.getName();
                // Each response element starts a fresh regHashMap and resets the group counter.
                if (nodeName.equals("ECRDownloads") || nodeName.equals("POSDownloads") || isOneOfSubCat(nodeName, subCats)) {
                    insideResponseNode = true;
                    if (isOneOfSubCat(nodeName, subSubCats)) {
                        secondLayerHashMap = new HashMap<>();
                    } else {
                        regHashMap = new HashMap<>();
                        secondLayerCount = 0;
                    }
                }
            }
            else if (eventType == XmlPullParser.TEXT) {
                // nodeName is set to "" at every end tag, so whitespace text between a closing tag
                // and the next opening tag is dropped.
                if (nodeName.length() > 0) {
                    if (insideResponseNode) {
                        if (secondLayerHashMap != null) {
                            secondLayerHashMap.put(nodeName, xpp.getText());
                        } else {
                            regHashMap.put(nodeName, xpp.getText());
                        }
                    } else {
                        parentHashMap.put(nodeName, xpp.getText());
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                if (insideResponseNode) {
                    if (xpp.getName().equals("ECRDownloads") || xpp.getName().equals("POSDownloads") || isOneOfSubCat(xpp.getName(), subCats) || isOneOfSubCat(xpp.getName(), subSubCats)) {
                        if (isOneOfSubCat(xpp.getName(), subSubCats)) {
                            // Groups get numbered keys within their response node, so two Rulesecm
                            // groups become Rulesecm0 and Rulesecm1.
                            regHashMap.put(xpp.getName() + secondLayerCount++, secondLayerHashMap);
                            secondLayerHashMap = null;
                        } else {
                            // Response elements get numbered keys that are not reset during a
                            // parse, so successive Command elements become Command0, Command1 and
                            // so on.
                            parentHashMap.put(xpp.getName() + layerCount++, regHashMap);
                            insideResponseNode = false;
                            secondLayerCount = 0;
                        }
                    }
                }
                nodeName = "";
            }
            try {
                eventType = xpp.next();
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception();
            }
        }
        return parentHashMap;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Must be called before the task runs, or the result is only logged.
     */
    public void init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }


    /**
     * Returns the input unchanged if the encoding is unsupported; Java requires every platform to
     * support UTF-8.
     */
    private String toUrlEncode(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) { }
        return str;
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays "" if an exception is caught before a reply is parsed, which onPostExecute reports
        // as Result_Bad.
        String l_CheckStatus = "";
        URL url;
        InputStream is = null;
        HttpURLConnection urlConnection;
        HttpsURLConnection urlSslConnection;
        try {
            urlPref = Global.g_BASE_URL + urlPref;
            // Fields 0 to 8 of the comma-separated data fill OfficerTZ through DriverTZ in that
            // order, and any fields after the ninth are ignored. Trailing empty fields are kept,
            // so "a,b,,,,,,," gives 9 parts.
            String[] dataValues = Global.self.DataBundle.Data.split(",", -1);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Global.self.getApplicationContext());
            // Sent as an empty Plate value when no plate has been saved.
            String plateValue = preferences.getString("pdac.CarPlate", "");

            String encodedPassword = URLEncoder.encode(passwordValue, "UTF-8");

            // A null result reaches onPostExecute and is reported with code Result_Bad.
            if (dataValues.length < 9) {
                return null;
            } else {
                // Sent as "00" when no location checker or last fix is available.
                String lat = "00", lon = "00";
                if (Global.self.locChecker != null) {
                    if (Global.self.locChecker.get() != null) {
                        Location loc = Global.self.locChecker.get().getLastLoc();
                        if (loc != null) {
                            // Locale.ENGLISH keeps a decimal point whatever the device locale, so
                            // a latitude of 32.0853 becomes "32.085300".
                            lat = String.format(Locale.ENGLISH, "%f", loc.getLatitude());
                            lon = String.format(Locale.ENGLISH, "%f", loc.getLongitude());
                        }
                    }
                }
                // Each value is percent-encoded so that commas, ampersands or spaces in the data
                // cannot break the query.
                String URL2call = String.format(urlPref, toUrlEncode(encodedPassword), toUrlEncode(plateValue), toUrlEncode(lat), toUrlEncode(lon),toUrlEncode( dataValues[0]), toUrlEncode(dataValues[1]), toUrlEncode(dataValues[2]), toUrlEncode(dataValues[3]), toUrlEncode(dataValues[4]), toUrlEncode(dataValues[5]), toUrlEncode(dataValues[6]), toUrlEncode(dataValues[7]), toUrlEncode(dataValues[8]));
                // The fields, the password among them, go in a POST body as CheckNetivimSupportNew's
                // do, and not in the URL.
                String body = URL2call.substring(URL2call.indexOf('?') + 1);
                // The first '?' comes from the template and separates the endpoint from the fields
                // that make up the body.
                url = new URL(URL2call.substring(0, URL2call.indexOf('?')));
                // The two branches differ only in the connection type, which is chosen by the URL
                // scheme.
                if (URL2call.startsWith("https")) {
                    urlSslConnection = (HttpsURLConnection) url.openConnection();
                    urlSslConnection.setRequestMethod("POST");
                    urlSslConnection.setDoOutput(true);
                    // Getting the output stream already opens the connection, so the connect()
                    // call that follows adds nothing.
                    urlSslConnection.getOutputStream().write(body.getBytes("UTF-8"));
                    urlSslConnection.connect();
                    // The HTTP error text becomes the status, and onPostExecute reports it as
                    // Result_Bad.
                    if (urlSslConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {  // check data from server in ok format
                        l_CheckStatus = "Server returned HTTP " + urlSslConnection.getResponseCode()
                                + " " + urlSslConnection.getResponseMessage();
                        return l_CheckStatus;
                    }

                    is = urlSslConnection.getInputStream();
                } else {
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.getOutputStream().write(body.getBytes("UTF-8"));
                    urlConnection.connect();
                    if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {  // check data from server in ok format
                        l_CheckStatus = "Server returned HTTP " + urlConnection.getResponseCode()
                                + " " + urlConnection.getResponseMessage();
                        return l_CheckStatus;
                    }
                    is = urlConnection.getInputStream();
                }
                // "Command" marks the reply's response elements; any top-level text elements stay
                // in the outer map.
                responseHashMap = parseXml(is, "Command");
                // Null when the reply has no top-level string element, and that is then reported
                // as Result_Bad.
                l_CheckStatus = (String) responseHashMap.get("string");

            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The response stream is closed on every outcome.
            if (is != null) try { is.close(); } catch (IOException e) { }
        }

        return l_CheckStatus;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Logs every result, including null and HTTP error texts.
        Log.d("webSend", "result = " + s);
        // Only an exact "OK" is reported as Result_Good. Anything else, including null, "" or an HTTP
        // error text, is reported as Result_Bad.
        if (s != null && s.equals("OK")) {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = Const.Result_Good;
                msg.obj = s;
                handler.sendMessage(msg);
            }
        } else {
            if (handler != null) {
                Message msg = handler.obtainMessage();
                msg.what = Const.Result_Bad;
                msg.obj = s;
                handler.sendMessage(msg);
            }
        }
    }
}
