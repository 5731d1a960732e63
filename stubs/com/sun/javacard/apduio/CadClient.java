/*
 * Stand-in for the card-client library's connection to a card reader (the CAD), over any pair of
 * streams: a socket or a serial line. Written for this project from the APDU tool's calls; the
 * framing is this stand-in's own, spoken also by card.CardStandIn. A frame is a code byte, the
 * data length in two bytes (high byte first), the data, and a checksum byte, the XOR of all bytes
 * before it. The tool sends POWER_UP, POWER_DOWN or APDU; the reader answers OK with the ATR, with
 * nothing, or with the card's response (data, SW1, SW2); any other code is an error.
 */
package com.sun.javacard.apduio;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class CadClient {

    public static final int OK = 0;
    public static final int POWER_UP = 1;
    public static final int POWER_DOWN = 2;
    public static final int APDU = 3;

    private final InputStream in;
    private final OutputStream out;

    public CadClient(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** Powers the card up and returns its answer to reset. */
    public byte[] powerUp() throws IOException {
        return exchange(POWER_UP, new byte[0]);
    }

    public void powerDown() throws IOException {
        exchange(POWER_DOWN, new byte[0]);
    }

    /** Sends the command of the APDU and stores the card's response in it. */
    public void exchangeApdu(Apdu apdu) throws IOException {
        byte[] response = exchange(APDU, apdu.getCommand());
        if (response.length < 2) {
            throw new TLP224Exception("The card's response has no status word.");
        }
        apdu.setResponse(response);
    }

    private byte[] exchange(int code, byte[] data) throws IOException {
        writeFrame(out, code, data);
        byte[] frame = readFrame(in);
        if (frame[0] != OK) {
            throw new TLP224Exception("The card reader reports error " + frame[0] + ".");
        }
        return frameData(frame);
    }

    /** The data of a frame that readFrame returned, without its header and checksum. */
    public static byte[] frameData(byte[] frame) {
        return Arrays.copyOfRange(frame, 3, frame.length - 1);
    }

    /** Writes one frame and flushes it. */
    public static void writeFrame(OutputStream out, int code, byte[] data) throws IOException {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) code;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[frame.length - 1] = checksum(frame);
        out.write(frame);
        out.flush();
    }

    /** Reads one whole frame, checksum included; EOFException when the stream ends first. */
    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] frame = new byte[3];
        din.readFully(frame);
        frame = Arrays.copyOf(frame, (((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF)) + 4);
        din.readFully(frame, 3, frame.length - 3);
        if (checksum(frame) != frame[frame.length - 1]) {
            throw new TLP224Exception("A frame from the card reader has a wrong checksum.");
        }
        return frame;
    }

    private static byte checksum(byte[] frame) {
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum ^= frame[i];
        }
        return sum;
    }
}
