/*
 * Runs a parsed APDU script against a card reader. The constructor wraps the script stream in a
 * ScriptParser and the reader streams in a CadClient. run takes commands from the parser until it
 * returns null and handles each by its numeric type: power, sleep and APDU commands act on the
 * CadClient, while remark and output commands only touch the log. Any parse, token, protocol, I/O
 * or array-index failure first tries to power the card down and then comes out as a
 * ReaderWriterError.
 */
package com.sun.javacard.apdutool;

import com.sun.javacard.apduio.Apdu;
import com.sun.javacard.apduio.CadClient;
import com.sun.javacard.apduio.TLP224Exception;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

/**
 This class reads commands from the parser, processes them and either sends them to the smart card
 or if they are script processing commands like powerup, powerdown
 does appropriate book-keeping housekeeping.
 **/

public class ReaderWriter implements Runnable {
    protected PrintWriter log;

    protected ScriptParser parser;

    protected CadClient cad;

    protected boolean printATR = true;

    /**
     * Holds the answer from the most recent power-up; it is null until the first one.
     */
    public byte[] ATR;

    /**
     * Constructor
     */

    public ReaderWriter (InputStream in, BufferedInputStream isock, BufferedOutputStream osock, PrintWriter log) throws IOException {
        this.log = log;
        this.parser = new ScriptParser(in);
        this.cad = new CadClient (isock, osock);
    }

    public void setPrintATR(boolean enabled) {
        printATR = enabled;
    }


    public void run() {
        // toggleLog can toggle the output
        boolean toggleLog = true;

        try {
            ScriptCommand sc = null;

            while (((sc = parser.getScriptCommand()) != null)) {

                switch (sc.getType() ) {
                case 1: // power up
                    ATR = cad.powerUp();
                    // The ATR goes to standard output through Msg.info, not to log, but only when
                    // a log exists, printATR is set and output is on.
                    if (log!=null &&
                        printATR && toggleLog) {
                        // This is only a starting capacity, since the buffer grows. Bytes 0x3B,
                        // 0x02 render as "0x3b 0x02 ", with a trailing space.
                        int len = 4 * ATR.length;
                        StringBuffer sb = new StringBuffer(len);
                        for (int j=0; j < ATR.length; j++) {
                            sb.append(Msg.toHexString(ATR[j])).append(" ");
                        }

                        String atrText = sb.toString();
                        Msg.info("readerwriter.1",
                                 new Object [] { atrText});

                    }
                    break;
                case 2: // power down
                    cad.powerDown();
                    break;
                case 3: // sleep, given in seconds
                    try {
                        // The script gives seconds, so 2 becomes 2000 ms. An interrupt ends the
                        // sleep early without notice.
                        int milliSeconds = ((Integer) sc.getData()).intValue() * 1000;
                        Thread.sleep(milliSeconds);
                    } catch (InterruptedException e) {
                    }
                    break;
                case 4: // send APDU
                    {
                        Apdu apdu = (Apdu)sc.getData();
                        byte[] cmd = apdu.getCommand();
                        // When the second command byte is 0x60, a warning is printed but the APDU
                        // is still sent. A command shorter than two bytes throws
                        // ArrayIndexOutOfBoundsException, handled below.
                        if (cmd[1] == ((byte)0x60)) {
                            Msg.warn("special.1", null);
                        }

                        cad.exchangeApdu(apdu);

                        // The APDU is logged only after exchangeApdu returns, so a failing
                        // exchange leaves no log line for it.
                        if (log != null) {
                            if (toggleLog) {
                                log.println(apdu);
                            }
                        }

                        break;
                    }
                case 5: // remark
                    if (log != null) {
                        if (toggleLog) {
                            log.println(sc.getData());
                        }
                    }
                    break;
                case 6: // output on
                    // The flag is set before printing, so the OUTPUT ON marker is always logged.
                    toggleLog = true;
                    if (log != null) {
                        if (toggleLog) {
                            log.println("OUTPUT ON;");
                        }
                    }
                    break;
                case 7: // output off
                    // The marker is printed before the flag is cleared, so OUTPUT OFF still
                    // appears when output was on.
                    if (log != null) {
                        if (toggleLog) {
                            log.println("OUTPUT OFF;");
                        }
                    }
                    toggleLog = false;
                    break;
                default:
                    // An unknown type goes through the ParseException handler below, so the card
                    // is powered down here too.
                    throw new ParseException(Msg.getMessage("parser.4"));
                }
            }
        } catch (ParseException e) {
            try {
                // Errors from this power-down are ignored, so the original failure is the one
                // reported.
                cad.powerDown();
            } catch (TLP224Exception f) {
            } catch (IOException f) {
            }
            throw new ReaderWriterError(Msg.getMessage("ParseException") +
                                        e.getMessage());
        } catch (TokenMgrError e) {
            try {
                cad.powerDown();
            } catch (TLP224Exception f) {
            } catch (IOException f) {
            }
            throw new ReaderWriterError(e.getMessage());
        } catch (TLP224Exception e) {
            try {
                cad.powerDown();
            } catch (TLP224Exception f) {
            } catch (IOException f) {
            }
            throw new ReaderWriterError(e.getMessage());
        } catch (IOException e) {
            try {
                cad.powerDown();
            } catch (TLP224Exception f) {
            } catch (IOException f) {
            }
            throw new ReaderWriterError(e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            try {
                cad.powerDown();
            } catch (TLP224Exception f) {
            } catch (IOException f) {
            }
            // The index detail is replaced by the fixed special.2 message.
            throw new ReaderWriterError(Msg.getMessage("special.2"));
        }
    }
}
