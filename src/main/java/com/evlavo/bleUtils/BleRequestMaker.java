package com.evlavo.bleUtils;

/**
 * Builds the frames of the long-data protocol (see BleLongMsgParser for their layout).
 */
public class BleRequestMaker {

    /**
     * A data frame: the header byte, then the data (at most MAX_FRAME_DATA bytes).
     */
    public static byte[] makeBleLongDataCommand(byte[] data, int header) {
        byte[] frame = new byte[data.length + 1];
        frame[0] = (byte) header;
        System.arraycopy(data, 0, frame, 1, data.length);
        return frame;
    }

    public static byte[] makeBleLongDataCommandFrameAck() {
        return new byte[]{BleLongMsgParser.FRAME_ACK};
    }

    public static byte[] makeBleLongDataCommandMsgAck() {
        return new byte[]{BleLongMsgParser.MSG_ACK};
    }

    public static byte[] makeBleLongDataCommandError() {
        return new byte[]{BleLongMsgParser.ERROR};
    }
}
