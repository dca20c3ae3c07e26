/*
 * Exercises the helpers the screens rely on, each test driving one part directly under
 * Robolectric: the SAX device-list handler, the encryption helper, the numeric input filter, the
 * support-answer parser, the drawn button, the Global message handler, BLE connection by stored
 * MAC, the confirm and summary screens, and Global's counters and stored data. Most assertions pin
 * a concrete value, so each expected string or number records what the part gives for that input.
 */
package com.evlavo.netivimbt;

import static com.evlavo.netivimbt.Harness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.text.SpannableString;
import android.widget.ListView;

import com.evlavo.deviceutils.CryptographyClass;
import com.evlavo.netivimbt.Logs.LogScreen;
import com.evlavo.netivimbt.network.CheckNetivimSupportParser;
import com.evlavo.netivimbt.summary.Sumarry;
import com.evlavo.stubs.BleDeviceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/** The parts that the screens call. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /**
     * Three Device records, two of them under Samsung; only the first sets Freq_List, Long_Wait,
     * Has_Echo, NormalFreq and NeedBoost, so the other two show what the list returns when a field
     * is absent.
     */
    private static final String DEVICES = "<Devices>"
            + "<Device><Moudle v=\"Samsung\"/><MoudleName v=\"S10\"/><Support_Voice_Rec v=\"TRUE\"/>"
            + "<NormalFreq v=\"FALSE\"/><Freq_List v=\"3\"/><Long_Wait v=\"TRUE\"/><Has_Echo v=\"true\"/>"
            + "<NeedBoost v=\"TRUE\"/></Device>"
            + "<Device><Moudle v=\"Samsung\"/><MoudleName v=\"S20\"/><Support_Voice_Rec v=\"FALSE\"/></Device>"
            + "<Device><Moudle v=\"LG\"/><MoudleName v=\"G8\"/><Support_Voice_Rec v=\"TRUE\"/></Device></Devices>";

    @Test
    public void deviceListIsBuiltFromItsXml() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlParser handler = new XmlParser();
        factory.newSAXParser().parse(new ByteArrayInputStream(DEVICES.getBytes(StandardCharsets.UTF_8)), handler);
        CustomArrayList list = handler.GetList();

        assertEquals(3, list.size());
        // Makers come back in first-seen order with the fixed entry "אחר" in front and the second
        // Samsung folded away; an unknown maker gives null, not an array holding only "אחר".
        assertArrayEquals(new String[]{"אחר", "Samsung", "LG"}, list.GetMoudles());
        assertArrayEquals(new String[]{"אחר", "S10", "S20"}, list.GetDevices("Samsung"));
        assertNull(list.GetDevices("Nokia"));
        assertTrue(list.GetSupported("Samsung", "S10"));
        assertFalse(list.GetSupported("Samsung", "S20"));
        assertEquals(3, list.GetFreqList("Samsung", "S10"));
        // A device with no Freq_List and a name not in the list both give 2.
        assertEquals(2, list.GetFreqList("LG", "G8"));
        assertEquals(2, list.GetFreqList("LG", "none"));
        assertTrue(list.GetLongWait("Samsung", "S10"));
        // Has_Echo written as lower-case true still reads as false.
        assertFalse(list.GetHasEcho("Samsung", "S10"));
        assertFalse(list.GetNormalFreq("Samsung", "S10"));
        // Absent fields default differently: NormalFreq to true, NeedBoost to false.
        assertTrue(list.GetNormalFreq("LG", "G8"));
        assertTrue(list.GetNeedBoost("Samsung", "S10"));
        assertFalse(list.GetNeedBoost("LG", "G8"));
        // clear empties the records, but GetMoudles still leads with "אחר".
        list.clear();
        assertArrayEquals(new String[]{"אחר"}, list.GetMoudles());
    }

    @Test
    public void cryptographyRoundTrips() throws Exception {
        String secret = CryptographyClass.encrypt("Netivim 1234");
        // The ciphertext must not simply be the hex of the plaintext bytes, and its length comes
        // in whole multiples of 10 characters.
        assertNotEquals(String.format("%x", new java.math.BigInteger(1, "Netivim 1234".getBytes())), secret);
        assertEquals(0, secret.length() % 10);
        // The decrypted text is compared after trim, so whitespace around it does not fail the
        // round trip.
        assertEquals("Netivim 1234", CryptographyClass.decrypt(secret).trim());
    }

    @Test
    public void digitFilterChecksTheTextAfterTheEdit() {
        // With (3, 2), the cases below accept at most three digits before the point and two after;
        // by the InputFilter contract, null keeps the edit and "" drops it.
        DigitInputFilter filter = new DigitInputFilter(3, 2);
        assertEquals("", filter.filter("1234", 0, 4, new SpannableString(""), 0, 0));
        // The filter judges the text after the edit: 12 plus 5 gives 125, and 1.5 plus 5 gives
        // 1.55, both within limits.
        assertNull(filter.filter("5", 0, 1, new SpannableString("12"), 2, 2));
        assertNull(filter.filter("5", 0, 1, new SpannableString("1.5"), 3, 3));
        // 123 plus 5 gives four whole digits and 1.55 plus 5 gives three decimals, so both edits
        // are dropped, as is pasting 1234 into an empty field.
        assertEquals("", filter.filter("5", 0, 1, new SpannableString("123"), 3, 3));
        assertEquals("", filter.filter("5", 0, 1, new SpannableString("1.55"), 4, 4));
    }

    @Test
    public void supportAnswerWithoutSpacesBetweenTagsIsRead() throws Exception {
        // Built on another thread with a 5 s limit, so a parser that blocks fails the test by
        // timeout instead of hanging it; the answer has no whitespace between its tags and an
        // empty Telephone.
        CheckNetivimSupportParser parser = java.util.concurrent.CompletableFuture.supplyAsync(() -> new CheckNetivimSupportParser(
                "<PSLCarDeviceInfoNew><TelephoneCarDevice><Result>OK</Result><Telephone></Telephone>"
                        + "<MacAddress>1923AC19023D</MacAddress><Serial>4711</Serial></TelephoneCarDevice></PSLCarDeviceInfoNew>"))
                .get(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(parser.isMsgValid());
        // The bare 12-hex-digit MAC comes back as six colon-separated pairs, and the Serial text
        // comes back as the int 4711.
        assertEquals("19:23:AC:19:02:3D", parser.getmMacFound());
        assertEquals(4711, parser.getmSerialFound());
    }

    @Test
    public void customButtonDrawsItsFaceAndLabel() {
        CustomButton button = new CustomButton(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        button.setText("אישור");
        // The background bitmap is already 120 wide right after construction, before any layout.
        assertEquals(120, button.BackGround.getWidth());
        button.layout(0, 0, 120, 48);
        // Drawing into a 120x48 bitmap of the laid-out size passes if it throws nothing; no pixels
        // are checked.
        button.draw(new Canvas(Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void messageHandlerShowsAndHidesTheCardProgress() {
        Activity screen = open(LogScreen.class);
        Global.self.SetActiveWindow(screen);
        Global.self.messageLHandler.sendEmptyMessage(1);
        idle();
        // Message 1 shows a ProgressDialog and message 2 hides it.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Global.self.messageLHandler.sendEmptyMessage(2);
        idle();
        assertFalse(progress.isShowing());
        // After a 2, another 1 leaves the dialog hidden; only after a 3 does the following 1 show
        // it again.
        Global.self.messageLHandler.sendEmptyMessage(1);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Global.self.messageLHandler.sendEmptyMessage(3);
        Global.self.messageLHandler.sendEmptyMessage(1);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Message 0 with the screen as obj finishes that screen and starts StartScreen.
        Message back = Message.obtain(Global.self.messageLHandler, 0, screen);
        back.sendToTarget();
        idle();
        next(StartScreen.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bareMacGetsItsColons() {
        // The stub answers to the colon-form, upper-case MAC while Global gets the bare lower-case
        // 1923ac19023d, so one connect attempt reaching the stub shows the address was turned into
        // that form.
        BleDeviceStub device = BleDeviceStub.install(RuntimeEnvironment.getApplication(), "19:23:AC:19:02:3D");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Global.setStarlinkMac("1923ac19023d");
        Global.setStarlinkSerial(4711);
        Global.self.attemptBleConnection();
        // The retry timer is stopped straight away, so only the single direct attempt is counted.
        Global.self.stopBleRetryTimer();
        assertEquals(1, device.connectAttempts.get());
    }

    @Test
    public void confirmBeforeSendShowsItsMessageAndAnswers() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Confirm_Before_Send.class)
                .putExtra("pdac.DATA_TO_SEND_DATA", "לסגור את המשימה?");
        Confirm_Before_Send ok = open(Confirm_Before_Send.class, intent);
        assertEquals("לסגור את המשימה?", text(ok, R.id.txtMessage));
        // Confirm ends with RESULT_OK (-1); cancel, tried on a fresh instance because the first
        // one has finished, ends with 0.
        clickText(ok, ok.getString(R.string.Button_Confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
        Confirm_Before_Send no = open(Confirm_Before_Send.class, intent);
        clickText(no, no.getString(R.string.Button_Cancel));
        assertEquals(0, shadowOf(no).getResultCode());
    }

    @Test
    public void summaryShowsItsRows() {
        Sumarry summary = open(Sumarry.class);
        ListView list = summary.findViewById(R.id.lstData);
        // Eight rows; row 0 is built through getView with no recycled view and shows the label
        // ת.ז. beside 123456789.
        assertEquals(8, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("ת.ז.", ((android.widget.TextView) row.findViewById(R.id.txtFieldName)).getText().toString());
        assertEquals("123456789", ((android.widget.TextView) row.findViewById(R.id.txtFieldValue)).getText().toString());
    }

    @Test
    public void globalKeepsItsCountersAndClearsItsData() {
        // MessageNumnber wraps, so 999 plus one gives 0, not 1000.
        Global.self.MessageNumnber = 999;
        Global.self.IncreaseMessageNumber();
        assertEquals(0, Global.self.MessageNumnber);

        knownDriver();
        Activity host = open(LogScreen.class);
        // SEND_DATA_SIGNOUT records the sign-out event text as the last event, while code 1005
        // leaves the last event empty.
        Global.self.SendData(host, "111", "4", null, 4, Const.SEND_DATA_SIGNOUT);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Event_Code_SingOut), Global.self.GetLastEvent());
        Global.self.SendData(host, "111", "6", null, 6, 1005);
        assertEquals("", Global.self.GetLastEvent());

        prefs().edit().putString("pdac.PONum", "42").putString("pdac.tmpValue1", "x").commit();
        Global.self.ClearDta();
        Global.self.ClearTmpData();
        // Cleared keys read "" rather than the null default, so ClearDta and ClearTmpData write
        // empty strings instead of removing PONum and tmpValue1.
        assertEquals("", prefs().getString("pdac.PONum", null));
        assertEquals("", prefs().getString("pdac.tmpValue1", null));
    }
}
