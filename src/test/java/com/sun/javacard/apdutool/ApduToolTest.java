/*
 * These tests run Main end to end against card.CardStandIn. startCard starts the card server once
 * for the whole class, on a loopback port, in a background thread. Each test writes its scripts
 * into a temporary folder with script and launches the tool in a child JVM through run. It then
 * checks the exit status and the out, err and millis fields. Each call to run overwrites those
 * three fields, so assertions must read them right after the run they belong to. The serial test
 * needs socat on the path.
 */
package com.sun.javacard.apdutool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import card.CardStandIn;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as a user does, in a child JVM, against the card stand-in on a free port.
 */
public class ApduToolTest {

    /**
     * These are the bytes of CardStandIn.ATR, printed the way the tool prints them, including the
     * trailing space.
     */
    private static final String ATR = "ATR: 0x3b 0x02 0x14 0x50 ";

    /**
     * The port is kept as text because it is passed as a command-line argument and also appears in
     * expected output.
     */
    private static String port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String out;
    private String err;
    private long millis;

    @BeforeClass
    public static void startCard() throws Exception {
        port = "" + freePort();
        Thread card = new Thread(() -> {
            try {
                CardStandIn.main(new String[] { port });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // The thread is a daemon so that the server's endless accept loop does not keep the test
        // JVM alive.
        card.setDaemon(true);
        card.start();
        // This loop tries to connect up to 101 times, 50 ms apart, about five seconds in all, and
        // then rethrows the last failure. Closing each probe socket makes the server's serve end
        // on EOFException, so it is free for the next connection.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", Integer.parseInt(port))) {
                return;
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick any free port. The socket is closed on return, which leaves
        // the number free for the card server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs the tool with these arguments and standard input; returns its exit status. */
    private int run(String stdin, String... args) throws Exception {
        // The child uses the same Java installation and class path as the test, so it finds Main
        // and the stub libraries.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(Arrays.asList(args));
        File outFile = tmp.newFile();
        File errFile = tmp.newFile();
        long start = System.currentTimeMillis();
        // Output goes to files rather than pipes, so a tool that prints a lot cannot block on a
        // full pipe while the test waits for it.
        Process p = new ProcessBuilder(cmd).redirectOutput(outFile).redirectError(errFile).start();
        p.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
        // Closing standard input gives the tool end of input. Runs that read their script from
        // standard input depend on this to finish.
        p.getOutputStream().close();
        assertTrue("the tool did not end", p.waitFor(60, TimeUnit.SECONDS));
        // The elapsed time includes JVM start-up, so it is only used as a lower bound.
        millis = System.currentTimeMillis() - start;
        out = read(outFile);
        err = read(errFile);
        return p.exitValue();
    }

    private String script(String text) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static String read(File f) throws IOException {
        // CRLF is turned into LF so the expected texts can use \n on any platform.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
    }

    @Test
    public void runsAScriptFileOverTcp() throws Exception {
        // The first APDU has Lc 2 with data ab CD, which the card echoes back in lowercase. The
        // second has Lc 0, so its response data is empty.
        String s = script("// select\npowerup;\n0x80 0x10 0x01 0x02 0x02 0xab 0xCD 0x00;\n0x00 0xA4 0x04 0x00 0x00;\npowerdown;\n");
        assertEquals(0, run("", "-h", "localhost", "-p", port, s));
        assertEquals("", err);
        assertEquals("Smart Card Tools APDU Tool, version 0.20\n"
                + "Copyright (c) 2026 the APDU tool developers. All rights reserved.\n"
                + "Opening connection to localhost on port " + port + ".\n"
                + "Connected.\n"
                + ATR + "\n"
                + "command: 80 10 01 02 02 ab cd 00, response: ab cd, SW1 SW2: 90 00\n"
                + "command: 00 a4 04 00 00, response: , SW1 SW2: 90 00\n", out);
    }

    @Test
    public void delayEchoAndOutputOffAndOn() throws Exception {
        String s = script("Echo \"before\";\nDELAY 1;\noutput off;\n0x00 0x01 0x00 0x00 0x01 0x11;\n"
                + "echo \"hidden\";\noutput on;\n0x00 0x02 0x00 0x00 0x01 0x22;\n");
        // The port here is joined to -p, which checks that an option value may be attached to the
        // option.
        assertEquals(0, run("", "-nobanner", "-p" + port, s));
        // The OUTPUT OFF; and OUTPUT ON; markers are still printed, but the echo and the APDU
        // between them are not. The DELAY 1 step must make the run last at least 1000 ms.
        assertEquals("before\nOUTPUT OFF;\nOUTPUT ON;\ncommand: 00 02 00 00 01 22, response: 22, SW1 SW2: 90 00\n", out);
        assertTrue("delay 1 took " + millis + " ms", millis >= 1000);
    }

    @Test
    public void readsStandardInputFilesAndListsInOrder() throws Exception {
        // With no input arguments, the script is read from standard input.
        run("echo \"stdin\";", "-nobanner", "-p", port);
        assertEquals("stdin\n", out);
        String one = script("echo \"one\";\n");
        String three = script("echo \"three\";\n");
        // An argument of - reads standard input at that position, so output follows the order of
        // the arguments.
        run("echo \"two\";\n", "-nobanner", "-p", port, one, "-", three);
        assertEquals("one\ntwo\nthree\n", out);
        // In a list file, entries are trimmed and blank lines are skipped. The order of the lines
        // is kept: three, then one.
        String list = script("  " + three + "  \n\n" + one + "\n");
        run("", "-nobanner", "-p", port, "@" + list);
        assertEquals("three\none\n", out);
    }

    @Test
    public void writesTheLogToAFileWithoutBannerOrAtr() throws Exception {
        File log = new File(tmp.getRoot(), "log.txt");
        String s = script("powerup;\n0x00 0x01 0x00 0x00 0x01 0x7f;\npowerdown;\n");
        // With -o the log goes to the file and standard output stays empty. -noatr leaves out the
        // ATR line.
        assertEquals(0, run("", "-nobanner", "-noatr", "-o", log.getPath(), "-p", port, s));
        assertEquals("", out);
        assertEquals("command: 00 01 00 00 01 7f, response: 7f, SW1 SW2: 90 00\n", read(log));
    }

    @Test
    public void helpVersionAndUnknownOption() throws Exception {
        assertEquals(0, run("", "-help"));
        assertTrue(out, out.startsWith("Usage: apdutool [options] [inputs]\n"));
        assertTrue(out, out.contains("@listfile"));
        assertEquals(0, run("", "-version"));
        assertEquals("Smart Card Tools APDU Tool, version 0.20\n"
                + "Copyright (c) 2026 the APDU tool developers. All rights reserved.\n", out);
        // An unknown option ends with status 1 and prints the usage on standard error.
        assertEquals(1, run("", "-bogus"));
        assertTrue(err, err.startsWith("Unknown option: -bogus\nUsage: apdutool"));
    }

    @Test
    public void scriptErrorsEndTheRunAfterTheApdusBeforeThem() throws Exception {
        // This APDU has only 4 bytes, shorter than the 5-byte header, so the card answers 67 00
        // with no data.
        String apdu = "0x00 0x01 0x00 0x00;\n";
        String logged = "command: 00 01 00 00, response: , SW1 SW2: 67 00\n";
        // Each case runs the first APDU and then stops at the bad second line with status 1, so
        // only that APDU is logged.
        assertEquals(1, run(apdu + "powerup 0x01;\n" + apdu, "-nobanner", "-p", port));
        assertEquals(logged, out);
        assertTrue(err, err.startsWith("Script error: Encountered \" <HEXBYTE> \"0x01 \"\" at line 2"));
        assertEquals(1, run(apdu + "0x01 $;\n", "-nobanner", "-p", port));
        assertEquals(logged, out);
        assertTrue(err, err.startsWith("Lexical error at line 2, column 6."));
        assertEquals(1, run(apdu + "0x01;\n" + apdu, "-nobanner", "-p", port));
        assertEquals(logged, out);
        assertEquals("Error: the APDU is too short; it needs at least the CLA and INS bytes.\n", err);
        // An invalid INS byte only causes a warning; the APDU is still sent and the run ends with
        // 0.
        assertEquals(0, run("0x00 0x60 0x00 0x00;\n", "-nobanner", "-p", port));
        assertEquals("command: 00 60 00 00, response: , SW1 SW2: 67 00\n", out);
        assertEquals("Warning: INS 0x60 is not a valid instruction; the APDU is sent as it is.\n", err);
    }

    @Test
    public void connectionFailuresEndWithStatusOne() throws Exception {
        // The reserved .invalid domain never resolves, which gives the unknown-host path.
        assertEquals(1, run("", "-nobanner", "-h", "nohost.invalid", "-p", port));
        assertEquals("Unknown host: nohost.invalid\n", err);
        // A newly found free port has no listener, so the connection is refused.
        assertEquals(1, run("", "-nobanner", "-p", "" + freePort()));
        assertTrue(err, err.startsWith("java.net.ConnectException"));
    }

    @Test
    public void runsAScriptOverASerialLine() throws Exception {
        File link = new File(tmp.getRoot(), "cardport");
        // socat creates a pseudo-terminal, links it at cardport, and relays its bytes to the
        // card's TCP port.
        Process socat = new ProcessBuilder("socat", "pty,link=" + link + ",raw,echo=0", "tcp:localhost:" + port)
                .inheritIO().start();
        try {
            // This waits up to about five seconds for socat to create the link.
            for (int i = 0; !link.exists() && i < 100; i++) {
                Thread.sleep(50);
            }
            String s = script("powerup;\n0x80 0x10 0x00 0x00 0x04 0x03 0x0a 0x0d 0x11;\npowerdown;\n");
            assertEquals(0, run("", "-s", link.getPath(), s));
            assertEquals("", err);
            // The test checks only the end of the output, because the banner comes first.
            assertTrue(out, out.endsWith("Opening connection to serial port " + link + ".\nConnected.\n" + ATR + "\n"
                    + "command: 80 10 00 00 04 03 0a 0d 11, response: 03 0a 0d 11, SW1 SW2: 90 00\n"));
        } finally {
            // socat is stopped even when an assertion fails, so it does not outlive the test.
            socat.destroy();
        }
    }

    @Test
    public void aSerialPortThatIsNoDeviceFileListsThePorts() throws Exception {
        assertEquals(1, run("", "-nobanner", "-s", "/nonexistent/port"));
        // The pattern accepts both results, because the serial devices under /dev depend on the
        // machine.
        assertTrue(out, out.matches("Could not open the serial port.\nAvailable serial ports:\n"
                + "(No serial ports were found.|(/dev/tty(S|USB|ACM)[0-9]+\n)+)\n?"));
    }
}
