package com.evlavo.bleUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One long-data message, as BleLongMsgParser builds it from frames.
 *
 * <p>A message's payload travels AES/CBC/PKCS7Padding-encrypted with KEY_BYTES and IV_BYTES, both
 * ways. Decrypted it is ASCII text whose fields are separated by ','; the first field is the
 * message code. Ours start "501," (BleSendHelper). A card read by the device is "502,&lt;person
 * ID&gt;": getCardPersonId() gives that ID, and "0" for any other message.
 */
public class BleLongDataCommand {

    public enum CmdMode {RECEIVING, SENDING}

    public enum CmdStatus {WAIT, FINISH, ERROR}

    public static final byte[] KEY_BYTES = {
            0x4e, 0x65, 0x74, 0x69, 0x76, 0x69, 0x6d, 0x42, 0x54, 0x2d, 0x4b, 0x65, 0x79, 0x2d, 0x31, 0x36};
    public static final byte[] IV_BYTES = {
            0x13, 0x57, 0x24, 0x68, 0x35, 0x79, 0x46, 0x0a, 0x5b, 0x1c, 0x6d, 0x2e, 0x7f, 0x30, 0x41, 0x52};

    static final String CARD_MESSAGE_CODE = "502";

    private CmdStatus mStatus;
    private final CmdMode mMode;
    // The encrypted bytes gathered so far from the data frames.
    private final ByteArrayOutputStream mEncrypted = new ByteArrayOutputStream();
    // The decrypted payload, once the last frame has come.
    private byte[] mMsgData;

    BleLongDataCommand(CmdStatus status, CmdMode mode) {
        mStatus = status;
        mMode = mode;
    }

    void append(byte[] frame) {
        mEncrypted.write(frame, 1, frame.length - 1);
    }

    void setStatus(CmdStatus status) {
        mStatus = status;
    }

    /**
     * Decrypts what was gathered. A payload that does not decrypt makes the message an ERROR.
     */
    void finish() {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY_BYTES, "AES"), new IvParameterSpec(IV_BYTES));
            mMsgData = cipher.doFinal(mEncrypted.toByteArray());
            mStatus = CmdStatus.FINISH;
        } catch (Exception e) {
            mStatus = CmdStatus.ERROR;
        }
    }

    public CmdStatus getCommandStatus() {
        return mStatus;
    }

    public CmdMode getCommandMode() {
        return mMode;
    }

    /**
     * The decrypted payload of a finished message; empty before that.
     */
    public byte[] getMsgData() {
        return mMsgData == null ? new byte[0] : mMsgData;
    }

    public String getCardPersonId() {
        String[] fields = new String(getMsgData(), StandardCharsets.US_ASCII).split(",");
        if (fields.length > 1 && fields[0].equals(CARD_MESSAGE_CODE) && !fields[1].trim().isEmpty()) {
            return fields[1].trim();
        }
        return "0";
    }
}
