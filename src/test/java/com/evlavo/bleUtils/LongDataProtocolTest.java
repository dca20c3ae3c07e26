/*
 * Checks the long-data protocol end to end with the real builder, parser and decryptor. encrypt()
 * makes ciphertext with the command's own key and IV, frames() cuts it the way the sender does,
 * and parseNew and then parseAdd put the message back together. The tests then check the status,
 * the decrypted payload and the card person ID, the one-byte answers in SENDING mode, and frames
 * that must be rejected.
 */
package com.evlavo.bleUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.evlavo.bleUtils.BleLongDataCommand.CmdMode;
import com.evlavo.bleUtils.BleLongDataCommand.CmdStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The long-data protocol's rules (Robolectric brings the AES/CBC/PKCS7Padding provider). */
@RunWith(RobolectricTestRunner.class)
public class LongDataProtocolTest {

    private static byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BleLongDataCommand.KEY_BYTES, "AES"),
                new IvParameterSpec(BleLongDataCommand.IV_BYTES));
        // PKCS7 pads up to the next multiple of 16 bytes: the 42-character card text gives 48
        // bytes, and "501,1" gives 16.
        return cipher.doFinal(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Cut as BleSendHelper cuts: 19 bytes a frame, headers 3 first, 1 middle, 5 last. */
    private static List<byte[]> frames(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        for (int off = 0; off < data.length; off += 19) {
            // Example for 48 bytes: offset 0 gets header 3, offset 19 gets 1 (38 < 48), and offset
            // 38 gets 5 (57 >= 48). Because offset 0 is tested first, ciphertext of 19 bytes or
            // less becomes one frame with header 3, never 7.
            int header = off == 0 ? 3 : (off + 19 >= data.length ? 5 : 1);
            frames.add(BleRequestMaker.makeBleLongDataCommand(Arrays.copyOfRange(data, off, Math.min(data.length, off + 19)), header));
        }
        return frames;
    }

    @Test
    public void framedCardMessageComesBackWhole() throws Exception {
        String card = "502,303030303,officer card of a forty byte";
        List<byte[]> frames = frames(encrypt(card));
        // 48 encrypted bytes cut into 19 + 19 + 10.
        assertEquals(3, frames.size());

        BleLongDataCommand cmd = BleLongMsgParser.parseNew(frames.get(0), CmdMode.RECEIVING);
        assertEquals(CmdStatus.WAIT, cmd.getCommandStatus());
        // parseAdd changes and returns the cached command itself; it does not make a new one.
        assertSame(cmd, BleLongMsgParser.parseAdd(cmd, frames.get(1)));
        assertEquals(CmdStatus.WAIT, cmd.getCommandStatus());
        BleLongMsgParser.parseAdd(cmd, frames.get(2));
        assertEquals(CmdStatus.FINISH, cmd.getCommandStatus());
        assertArrayEquals(card.getBytes(StandardCharsets.US_ASCII), cmd.getMsgData());
        assertEquals("303030303", cmd.getCardPersonId());
    }

    @Test
    public void messageOtherThanACardHoldsNoPerson() throws Exception {
        BleLongDataCommand cmd = BleLongMsgParser.parseNew(
                BleRequestMaker.makeBleLongDataCommand(encrypt("501,1"), 7), CmdMode.RECEIVING);
        assertEquals(CmdStatus.FINISH, cmd.getCommandStatus());
        assertEquals("0", cmd.getCardPersonId());
    }

    @Test
    public void answersToOurMessageParseToTheirStatus() {
        assertEquals(CmdStatus.WAIT, BleLongMsgParser.parseNew(
                BleRequestMaker.makeBleLongDataCommandFrameAck(), CmdMode.SENDING).getCommandStatus());
        assertEquals(CmdStatus.FINISH, BleLongMsgParser.parseNew(
                BleRequestMaker.makeBleLongDataCommandMsgAck(), CmdMode.SENDING).getCommandStatus());
        assertEquals(CmdStatus.ERROR, BleLongMsgParser.parseNew(
                BleRequestMaker.makeBleLongDataCommandError(), CmdMode.SENDING).getCommandStatus());
        assertEquals(CmdMode.SENDING, BleLongMsgParser.parseNew(
                BleRequestMaker.makeBleLongDataCommandMsgAck(), CmdMode.SENDING).getCommandMode());
    }

    @Test
    public void malformedFramesGiveError() throws Exception {
        // Rejected in turn for: unknown header 9; header 3 with no data; 21 bytes, over the limit;
        // header 5, which is a data frame but neither first nor single, so the status stays ERROR;
        // and header 7 with 3 bytes, which fails to decrypt because the length is not a multiple
        // of 16.
        assertEquals(CmdStatus.ERROR, BleLongMsgParser.parseNew(new byte[]{9, 1, 2}, CmdMode.RECEIVING).getCommandStatus());
        assertEquals(CmdStatus.ERROR, BleLongMsgParser.parseNew(new byte[]{3}, CmdMode.RECEIVING).getCommandStatus());
        assertEquals(CmdStatus.ERROR, BleLongMsgParser.parseNew(new byte[21], CmdMode.RECEIVING).getCommandStatus());
        assertEquals(CmdStatus.ERROR, BleLongMsgParser.parseNew(
                BleRequestMaker.makeBleLongDataCommand(new byte[]{1, 2}, 5), CmdMode.RECEIVING).getCommandStatus());
        assertEquals(CmdStatus.ERROR, BleLongMsgParser.parseNew(
                BleRequestMaker.makeBleLongDataCommand(new byte[]{1, 2, 3}, 7), CmdMode.RECEIVING).getCommandStatus());
    }

    @Test
    public void cachedMessageEndingInAnErrorFrameGivesError() throws Exception {
        List<byte[]> frames = frames(encrypt("502,303030303,officer card of a forty byte"));
        BleLongDataCommand cmd = BleLongMsgParser.parseNew(frames.get(0), CmdMode.RECEIVING);
        // A one-byte ERROR frame fails the data-frame check, so nothing is decrypted; the empty
        // payload splits into one field, which gives person "0".
        BleLongMsgParser.parseAdd(cmd, BleRequestMaker.makeBleLongDataCommandError());
        assertEquals(CmdStatus.ERROR, cmd.getCommandStatus());
        assertEquals("0", cmd.getCardPersonId());
    }
}
