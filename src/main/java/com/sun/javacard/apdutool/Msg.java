package com.sun.javacard.apdutool;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This class provides the infrastructure to output an informational/warning/error message
 * Actual messages are in the MessagesBundle.properties file.
 */


public class Msg {

    /**
     * a handle to the apdutool messages resource bundle
     */

    protected static ResourceBundle messages
        = PropertyResourceBundle.getBundle(
                                           "com/sun/javacard/apdutool/MessagesBundle");

    /**
     * system dependent end of line str could be single '\n' for UNIX '\r\n' for windows
     */

    static public String eol =
        System.getProperty( "line.separator", "\n" ) ;

    /**
     * default destination of informational messages
     */

    protected static PrintStream out = System.out;

    /**
     * default destination of warning and error messages
     */

    protected static PrintStream err = System.err;

    /**
     * Allow user to redirect out
     */

    public void setOut(PrintStream o) {
        // Although this is an instance method, it replaces the static stream shared by every
        // caller.
        out = o;
    }

    /**
     * Allow user to redirect err
     */

    public void setErr(PrintStream e) {
        err = e;
    }

    /**
     * print the given warning text as is
     */

    static public void warn(String key) {
        // The one-argument forms print their argument as literal text; only the forms that take an
        // argument array look the key up in the bundle.
        Globals.warnings++;
        err.println(key);
    }

    /**
     * print the warning message formatted with various substitution strings
     * See the MessageFormat class in the java.text package
     */

    static public void warn(String key, Object[] args) {
        Globals.warnings++;
        // A key missing from the bundle makes getString throw MissingResourceException.
        err.println(MessageFormat.format(messages.getString(key), args));
    }

    /**
     * print the given error text as is
     */

    static public void error(String key) {
        Globals.errors++;
        err.println(key);
    }

    /**
     * print an exception error message
     */

    static public void error(Exception e) {
        Globals.errors++;
        err.println(e.getMessage());
    }

    /**
     * print the error message formatted with various substitution strings
     * See the MessageFormat class in the java.text package
     */

    static public void error(String key, Object[] args) {
        Globals.errors++;
        err.println(MessageFormat.format(messages.getString(key), args));
    }

    /**
     * print the given informational text as is
     */

    static public void info(String key) {
        out.println(key);
    }

    /**
     * print the informational message formatted with various substitution strings
     * See the MessageFormat class in the java.text package
     */

    static public void info(String key, Object[] args) {
        out.println(MessageFormat.format(messages.getString(key), args));
    }

    /**
     * returns a message contained in the MessageBundle out file
     */
    static public String getMessage(String key) {
        return messages.getString(key);
    }

    /**
     * returns a formatted message contained in the MessageBundle out file
     * message
     */
    static public String getMessage(String key, Object[] args) {
        return MessageFormat.format(messages.getString(key), args);
    }


    /**
     * returns a  hex string (of length 4) representing a byte
     */

    public static String toHexString(byte bhex) {
        // Masking stops negative bytes from sign-extending, so (byte)0x80 prints as "0x80".
        int i = bhex & 0xFF;
        if (i > 0xf){
            return "0x" + Integer.toHexString(i);
        }else{
            return "0x0" + Integer.toHexString(i);
        }
    }


}
