/*
 * Stand-in for the card reader and the card in it, the device that the APDU tool talks to. It
 * listens on a TCP port of this machine (default 9025) and serves one connection after another
 * until it is stopped, speaking the framing of the CadClient stand-in: power up answers a fixed
 * ATR, an APDU is answered with its data field echoed back and 90 00 (67 00 when it is shorter
 * than the 5-byte header), and power down is acknowledged.
 *
 * java -cp target/apdutool.jar card.CardStandIn [port]
 */
package card;

import com.sun.javacard.apduio.CadClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class CardStandIn {

    static final byte[] ATR = { 0x3b, 0x02, 0x14, 0x50 };

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 9025;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        while (true) {
            try (Socket sock = server.accept()) {
                serve(new BufferedInputStream(sock.getInputStream()),
                      new BufferedOutputStream(sock.getOutputStream()));
            } catch (IOException e) {
                System.err.println(e);
            }
        }
    }

    static void serve(InputStream in, OutputStream out) throws IOException {
        while (true) {
            byte[] frame;
            try {
                frame = CadClient.readFrame(in);
            } catch (EOFException e) {
                return;
            }
            switch (frame[0]) {
            case CadClient.POWER_UP:
                CadClient.writeFrame(out, CadClient.OK, ATR);
                break;
            case CadClient.POWER_DOWN:
                CadClient.writeFrame(out, CadClient.OK, new byte[0]);
                break;
            case CadClient.APDU:
                CadClient.writeFrame(out, CadClient.OK, answer(CadClient.frameData(frame)));
                break;
            default:
                CadClient.writeFrame(out, frame[0], new byte[0]);
            }
        }
    }

    /** The data field (the Lc bytes after the header) followed by 90 00, or 67 00 for a short command. */
    static byte[] answer(byte[] command) {
        if (command.length < 5) {
            return new byte[] { 0x67, 0x00 };
        }
        int lc = Math.min(command[4] & 0xFF, command.length - 5);
        byte[] response = Arrays.copyOfRange(command, 5, 5 + lc + 2);
        response[lc] = (byte) 0x90;
        return response;
    }
}
