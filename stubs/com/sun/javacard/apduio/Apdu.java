/*
 * Stand-in for the card-client library's APDU: the command bytes of a script line and, once it has
 * been exchanged, the card's response. Written for this project from the APDU tool's calls.
 */
package com.sun.javacard.apduio;

public class Apdu {

    private final byte[] command;

    /** the card's response: its data followed by SW1 SW2 */
    private byte[] response;

    public Apdu(byte[] command) {
        this.command = command;
    }

    public byte[] getCommand() {
        return command;
    }

    void setResponse(byte[] response) {
        this.response = response;
    }

    /** One log line: the command, the response data and the status word, in hex. */
    public String toString() {
        int dataLength = response.length - 2;
        return "command: " + hex(command, 0, command.length)
            + ", response: " + hex(response, 0, dataLength)
            + ", SW1 SW2: " + hex(response, dataLength, 2);
    }

    private static String hex(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(sb.length() > 0 ? " " : "").append(String.format("%02x", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
