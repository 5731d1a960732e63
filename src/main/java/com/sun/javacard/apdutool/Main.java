/*
 * Runs the command-line APDU script tool: main parses options into static fields, prints a banner,
 * joins the script inputs into one stream, connects to the card reader over TCP or a serial port,
 * and hands everything to a ReaderWriter whose run method executes the script. Option parsing has
 * to finish first, because noBanner, hostName, port, serialPortName and logSpec are only read
 * after it. Most failures end the process through System.exit: usage(true), openSocket and
 * connectToSerialPort exit with status 1 instead of returning an error. The log writer is flushed
 * at the end, and it is closed only when it was opened on a file.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.ToolsVersion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 This class contains the main class ApduTool.
 **/

public class Main {


    // Options making the ApduTool silent

    public static boolean noBanner = false;

    /**
     * Passed to ReaderWriter.setPrintATR; -noatr clears it so power-up answers are not printed.
     */
    public static boolean printATR = true;

    // input is from standard input, or from one or several named files

    private static Vector inputList = new Vector();

    // log is to standard output, or to a named file

    private static String logSpec = "-";

    /**
     * Set in main once the inputs are gathered. It autoflushes on System.out when logSpec is "-";
     * otherwise it is a FileWriter on the canonical log path, and its buffered text only reaches
     * the file through the flush and close at the end of main.
     */
    private static PrintWriter logWriter;

    // this is what the apdutool connects to, default localhost

    private static String hostName = "localhost";

    // one can connect to a specific host and port. Default port 9025

    private static int port = 9025;

    // timeout setting (not used)

    private static int timeout = 0;

    // one can also connect to a specific serial port (e.g /dev/term/a)

    private static String serialPortName = null;

    /**
     * main hosts the command line argument parsing Afterwards it reads in the
     * script and sends it to the smartcard
     */

    public static void main (String [] args) {
        // The option loop and the input loop share this index, so the input loop starts at the
        // first argument that is not an option, or just after "--".
        int i=0;

        // parse the command line arguments

        while (i < args.length && args[i].startsWith("-")) {
            // Each option takes its value either as the next argument or joined to the switch, so
            // "-p 9025" and "-p9025" both set port to 9025. A lone "-" matches no branch and is
            // rejected here, so standard input can only be named among the inputs after "--".
            if (args[i].equals("-help")) {
                // usage(false) only prints, so the explicit exit with status 0 follows.
                usage(false);
                System.exit(0);
            } else if (args[i].equals("-h")) {
                if (++i < args.length) {
                    hostName = args[i];
                } else {
                    // usage(true) exits with status 1, so a missing value never reaches the code
                    // below.
                    usage(true);
                }
            } else if (args[i].startsWith("-h")) {
                // This test comes after the exact "-help" and "-h" tests, so "-hcardhost" sets
                // hostName to "cardhost" while "-help" still prints usage.
                hostName = args[i].substring(2);
            }
            else if (args[i].equals("-nobanner")) {
                noBanner = true;
            }
            else if (args[i].equals("-noatr")) {
                printATR = false;
            }
            else if (args[i].equals("-p")) {
                if (++i < args.length) {
                    try {
                        // A non-numeric value such as "-p abc" ends in usage(true) and exit status
                        // 1. The range is not checked here; openSocket handles that.
                        port = Integer.parseInt(args[i]);
                    } catch (NumberFormatException e) {
                        usage(true);
                    }
                } else {
                    usage(true);
                }
            } else if (args[i].startsWith("-p")) {
                try {
                    port = Integer.parseInt(args[i].substring(2));
                } catch (NumberFormatException e) {
                    usage(true);
                }
            } else if (args[i].equals("-o")) {
                if (++i < args.length) {
                    logSpec = args[i];
                } else {
                    usage(true);
                }
            } else if (args[i].startsWith("-o")) {
                logSpec = args[i].substring(2);
            } else if (args[i].equals("-s")) {
                if (++i < args.length) {
                    // Once a serial port is named, no socket is opened, so -h and -p have no
                    // effect.
                    serialPortName = args[i];
                } else {
                    usage(true);
                }
            } else if (args[i].startsWith("-s")) {
                serialPortName = args[i].substring(2);
            } else if (args[i].equals("-version")) {
                // -version prints the banner even when -nobanner came earlier, then exits with
                // status 0.
                banner();
                System.exit(0);
            }
            else if (args[i].equals("--")) {
                // i is advanced past "--" so that it is not taken as an input name.
                i++;
                break;
            }
            else {
                Msg.error("main.6", new Object[] { args[i] });
                usage(true);
            }
            i++;
        }

        // The banner is printed only after the loop, so -nobanner anywhere among the options
        // suppresses it.
        if (!noBanner) {
            banner();
        }

        // now establish the input and log streams

        try {
            // Each remaining argument is "-" for standard input, "@name" for a list file, or a
            // path stored in canonical form. getCanonicalPath can throw IOException, which is
            // caught below and exits with status 1.
            while (i < args.length) {
                String arg = args[i++];
                if (arg.equals("-")) {
                    inputList.addElement(arg);
                } else if (arg.startsWith("@")) {
                    // Entries from a list file are added trimmed but not made canonical. A missing
                    // list file is reported and then skipped.
                    readListFromFile(inputList,arg.substring(1));
                }else {
                    File a = new File(arg);
                    String path = a.getCanonicalPath();
                    inputList.addElement(path);
                }
            }
            // With no input arguments at all, the script is read from standard input.
            if (inputList.isEmpty()) {
                inputList.addElement("-");
            }

            if (logSpec.equals("-")) {
                logWriter = new PrintWriter(System.out, true);
            } else {
                // If the log file cannot be created, the FileWriter throws IOException and the
                // tool exits with status 1 before connecting.
                logWriter = new PrintWriter(new FileWriter(new File(logSpec).getCanonicalPath()));
            }
        } catch (IOException e) {
            System.err.println(e);
            System.exit(1);
        }

        // standard input alone is used directly, otherwise all inputs are chained
        InputStream in = null;
        // A single "-" uses System.in directly; any other list is chained in the listed order
        // through MultiInputStream.
        if ((inputList.size() == 1) && "-".equals(inputList.elementAt(0)))
            in = System.in;
        else {
            MultiInputStream multiInput = new MultiInputStream();
            Enumeration e = inputList.elements();

            while (e.hasMoreElements()) {
                String s = (String) e.nextElement();
                try {
                    InputStream is;
                    // A "-" inside a longer list wraps System.in like a file and is read at its
                    // position in the list.
                    if (s.equals("-")) {
                        is = new BufferedInputStream(System.in);
                    }
                    else {
                        is = new BufferedInputStream(new FileInputStream(s));
                    }
                    multiInput.addStream(is);
                } catch (IOException fe) {
                    // A file that cannot be opened is printed and skipped; the remaining scripts
                    // still run.
                    System.err.println(fe);
                }
            }	
            in = multiInput;
        }

        Socket sock = null;

        // make a connection to the CAD. Either via serial port, or via
        // TCP/IP socket.

        if (serialPortName == null) {
            if (!noBanner) {
                Msg.info("main.0", new Object[] { hostName, ""+port });
            }
            // openSocket exits on any failure, so sock is never null when the try block below uses
            // it.
            sock = openSocket(hostName, port);

            if (!noBanner) {
                Msg.info("main.2", null);
            }
        } else {
            if (!noBanner) {
                Msg.info("main.1", new Object[] { serialPortName });
            }
        }

        int status = 0;
        try {
            ReaderWriter rw = null;
            if (serialPortName == null) {
                // TCP_NODELAY turns off Nagle's algorithm, so each short frame to the reader is
                // sent at once instead of being held back to be merged.
                sock.setTcpNoDelay(true);
                BufferedInputStream isock = new BufferedInputStream(sock.getInputStream());
                BufferedOutputStream osock = new BufferedOutputStream(sock.getOutputStream());
                rw =  new ReaderWriter(in, isock, osock, logWriter);
            } else {
                // connectToSerialPort exits on failure, so rw is set whenever this returns.
                rw = connectToSerialPort(in, serialPortName, logWriter);
            }
            // This is set before run because run reads printATR at each power-up.
            rw.setPrintATR(printATR);
            rw.run();
        }catch (ReaderWriterError rwe) {
            System.err.println(rwe.getMessage());
            status = 1;
        } catch (IOException e) {
            System.err.println(e);
            status = 1;
        }

        // The flush is needed for the file writer, which has no autoflush. System.out is flushed
        // but left open.
        logWriter.flush();
        if (!logSpec.equals("-")) {
            logWriter.close();
        }

        System.exit(status);

    }

    /**
     * Print an ApduTool banner message consisting of 2 lines:
     * the product, tool and version line, followed by the copyright banner.
     */

    private static void banner() {
        Msg.info(ToolsVersion.getProductName() + " "
                + ToolsVersion.getToolName(ToolsVersion.APDUTOOL) + ", "
                + ToolsVersion.getVersionString() + " "
                + ToolsVersion.getVersion(ToolsVersion.APDUTOOL));
        Msg.info(ToolsVersion.getCopyrightBanner());
    }

    /**
     * Print a usage message
     */

    private static void usage(boolean error) {
        // With error set the process exits with status 1, so callers never continue after
        // usage(true).
        if (error) {
            Msg.error("main.5", null);
            System.exit(1);
        } else {
            Msg.info("main.5", null);
        }
    }

    /**
     * Open a socket
     */
    private static Socket openSocket(String hostName, int port) {
        Socket sock = null;
        try {
            // The Socket constructor resolves the host and connects at once.
            sock = new Socket(hostName, port);
        } catch (UnknownHostException e) {
            Msg.error("main.4", new Object[] { hostName });
            System.exit(1);
        } catch (IOException e) {
            System.err.println(e);
            System.exit(1);
        }catch (IllegalArgumentException e) {
            // The Socket constructor throws IllegalArgumentException for a port outside 0 to
            // 65535, for example -p 70000.
            Msg.error("main.8", new Object [] { e.getLocalizedMessage() });
            System.exit(1);
        }

        // This is reached only with a connected socket, because every failure branch above exits.
        return(sock);
    }

    /**
     * Read in lines of a file and put them in a vector.
     * Trim leading and trailing whitespace from each line.
     * Drop any lines that are empty at this point.
     */

    static void readListFromFile (Vector v, String filePath) {
        BufferedReader br = null;
        String line = null;

        try {
            br = new BufferedReader(new FileReader(filePath));
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines that are blank after trimming are dropped, so empty lines in a list file
                // add no inputs.
                if (line.length() > 0) {
                    v.addElement(line);
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            // On a read error, v keeps the lines added so far and main goes on with them.
            System.err.println(e);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Hook up with serial port (e.g. /dev/term/a)
     */
    private static ReaderWriter connectToSerialPort(InputStream input, String portName,PrintWriter l) {
        InputStream inStream = null;
        OutputStream outStream = null;

        // javax.comm is accessed through reflection only
        try {
            // javax.comm is looked up at run time, so the tool loads without it. If it is absent,
            // ClassNotFoundException leads to message main.9 and exit status 1.
            Class cpClass = Class.forName("javax.comm.CommPort");
            Class cpiClass = Class.forName("javax.comm.CommPortIdentifier");

            // CommPortIdentifier.getPortIdentifier(portName)
            Method getPortIdentifier = cpiClass.getMethod("getPortIdentifier",new Class [] { String.class });
            // getPortIdentifier is static, so it is invoked with a null receiver.
            Object portid = getPortIdentifier.invoke(null,new Object [] { portName });

            // portId.open("apdutool", 30000)
            Method open = cpiClass.getMethod("open",new Class [] { String.class, int.class });
            Object commport = open.invoke(portid,new Object [] {"apdutool", new Integer(30000)});

            // serialPort.getInputStream() and serialPort.getOutputStream()
            Method getInputStream = cpClass.getMethod("getInputStream");
            Method getOutputStream = cpClass.getMethod("getOutputStream");

            // These methods are looked up on CommPort and called on the object returned by open.
            inStream = (InputStream) getInputStream.invoke(commport);
            outStream = (OutputStream) getOutputStream.invoke(commport);

            BufferedInputStream  inputStream = new BufferedInputStream(inStream);
            BufferedOutputStream outputStream = new BufferedOutputStream(outStream);

            if (!noBanner) {
                Msg.info("main.2", null);
            }
            // The serial streams get the same buffering and ReaderWriter setup as the socket path.
            return(new ReaderWriter(input, inputStream, outputStream, l));

        } catch (ClassNotFoundException e) {
            Msg.info("main.9", null);
            System.exit(1);
        } catch (Exception f) {
            // Anything else, including what getPortIdentifier or open throws (it arrives wrapped
            // in InvocationTargetException), prints main.10 and then tries to list the ports that
            // do exist.
            Msg.info("main.10", null);

            // list the available ports before giving up
            try {
                Class portIdentifierClass;
                portIdentifierClass = Class.forName("javax.comm.CommPortIdentifier");
                Method getPortIdentifiers = portIdentifierClass.getMethod("getPortIdentifiers");
                Method getName = portIdentifierClass.getMethod("getName");
                Enumeration e = (Enumeration) getPortIdentifiers.invoke(null);

                Msg.info("main.11", null);
                if ((e == null) || (! e.hasMoreElements())) {
                    Msg.info("main.12", null);
                } else {
                    Object portIdentifier;
                    while (e.hasMoreElements()) {
                        portIdentifier = e.nextElement();
                        // Port names go straight to System.out, one per line.
                        System.out.println(getName.invoke(portIdentifier));
                    }
                }
            } catch (Exception ee) {
            }
            finally {
                // The exit runs whether or not listing worked, so every failure on the serial path
                // ends with status 1.
                System.exit(1);
            }
        }
        return(null);
    }


}
