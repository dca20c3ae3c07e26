package com.evlavo.bleUtils;

/**
 * Parses the frames of the long-data protocol on LONG_EVENT_NOTIFICATION_CHARACTERISTIC.
 *
 * <p>A frame is at most 20 bytes: a header byte, then up to 19 data bytes. Data frames carry a
 * piece of the encrypted message: header 3 is the first of several, 1 a middle one, 5 the last,
 * and 7 a whole message in one frame. Control frames are one byte: FRAME_ACK (the other side took
 * a frame and waits for the next), MSG_ACK (it took the whole message) and ERROR.
 *
 * <p>SENDING (our message goes out): the answers parse as FRAME_ACK -> WAIT, MSG_ACK -> FINISH,
 * ERROR -> ERROR. RECEIVING (the device's message comes in): a first frame gives WAIT, each
 * middle frame WAIT, and the last frame FINISH with the decrypted payload. Anything else, such as
 * an unknown header, a data frame without data or out of order, or an ERROR frame, gives ERROR.
 */
public class BleLongMsgParser {

    public static final int MAX_FRAME_DATA = 19;

    static final byte HEADER_MIDDLE = 1;
    static final byte HEADER_FIRST = 3;
    static final byte HEADER_LAST = 5;
    static final byte HEADER_SINGLE = 7;
    static final byte FRAME_ACK = 0x10;
    static final byte MSG_ACK = 0x20;
    static final byte ERROR = 0x40;

    public static BleLongDataCommand parseNew(byte[] frame, BleLongDataCommand.CmdMode mode) {
        BleLongDataCommand command = new BleLongDataCommand(BleLongDataCommand.CmdStatus.ERROR, mode);
        if (frame == null || frame.length == 0) {
            return command;
        }
        if (mode == BleLongDataCommand.CmdMode.SENDING) {
            if (frame.length == 1 && frame[0] == FRAME_ACK) {
                command.setStatus(BleLongDataCommand.CmdStatus.WAIT);
            } else if (frame.length == 1 && frame[0] == MSG_ACK) {
                command.setStatus(BleLongDataCommand.CmdStatus.FINISH);
            }
            return command;
        }
        if (!isDataFrame(frame)) {
            return command;
        }
        command.append(frame);
        if (frame[0] == HEADER_FIRST) {
            command.setStatus(BleLongDataCommand.CmdStatus.WAIT);
        } else if (frame[0] == HEADER_SINGLE) {
            command.finish();
        }
        return command;
    }

    /**
     * Adds the next frame to a message that is being received, and returns that same message.
     */
    public static BleLongDataCommand parseAdd(BleLongDataCommand cached, byte[] frame) {
        if (frame == null || !isDataFrame(frame) || (frame[0] != HEADER_MIDDLE && frame[0] != HEADER_LAST)) {
            cached.setStatus(BleLongDataCommand.CmdStatus.ERROR);
            return cached;
        }
        cached.append(frame);
        if (frame[0] == HEADER_LAST) {
            cached.finish();
        } else {
            cached.setStatus(BleLongDataCommand.CmdStatus.WAIT);
        }
        return cached;
    }

    private static boolean isDataFrame(byte[] frame) {
        byte h = frame[0];
        return frame.length > 1 && frame.length <= MAX_FRAME_DATA + 1
                && (h == HEADER_FIRST || h == HEADER_MIDDLE || h == HEADER_LAST || h == HEADER_SINGLE);
    }
}
