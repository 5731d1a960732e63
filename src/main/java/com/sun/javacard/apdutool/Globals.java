package com.sun.javacard.apdutool;

/**
 This class contains the program wide global static constants
 **/
public class Globals {

    final public static int MAJOR_VERSION = 0;
    final public static int MINOR_VERSION = 20;
    public static int errors = 0;
    public static int warnings = 0;
    
    /**
     * returns a lowercase hexadecimal string (of length 4) representing a byte
     * eg. byteHexString(0x0a) returns "0x0a"
     */

    public static String byteHexString(int i) {
        // Masking to the low 8 bits makes a negative byte print as its unsigned value, so
        // (byte)0xAB gives "0xab" rather than a sign-extended "0xffffffab".
        i &= 0xFF;
        // Values up to 0xf give a single hex digit from Integer.toHexString, so a zero is
        // prepended to keep the result four characters long.
        if(i>0xf) return "0x" + Integer.toHexString(i);
        else return "0x0" + Integer.toHexString(i);
    }

    /**
     * returns lowercase hexadecimal string (of length 6) representing a short
     * eg. shortHexString(0x0a05) returns "0x0a05"
     */

    public static String shortHexString(int i) {
        // Masking to 16 bits drops the sign extension, so -1 prints as "0xffff" and the padding
        // below always yields six characters.
        i &= 0xFFFF;
        if(i>0xfff) {
            return "0x" + Integer.toHexString(i);
        }
        else
        if(i>0xff) {
            return "0x0" + Integer.toHexString(i);
        }
        else
        if(i>0xf)  {
            return "0x00" + Integer.toHexString(i);
        }
        else
            return "0x000" + Integer.toHexString(i);
    }

    /**
     * returns lowercase hexadecimal string (of length 10) representing an int
     * eg. intHexString(0x010a05ab) returns "0x010a05ab"
     */

    public static String intHexString(int i) {
        // A negative int, or one above 0xfffffff, already has all eight hex digits from
        // Integer.toHexString, so it needs no padding.
        if(i<0 || i>0xfffffff) {
            return "0x" + Integer.toHexString(i);
        }
        else
        if(i>0xffffff) {
            // Each branch pads to eight digits; for example 0x0a05 falls in the 0xff branch and
            // becomes "0x00000a05".
            return "0x0" + Integer.toHexString(i);
        }
        else
        if(i>0xfffff) {
            return "0x00" + Integer.toHexString(i);
        }
        else
        if(i>0xffff) {
            return "0x000" + Integer.toHexString(i);
        }
        else
        if(i>0xfff) {
            return "0x0000" + Integer.toHexString(i);
        }
        else
        if(i>0xff) {
            return "0x00000" + Integer.toHexString(i);
        }
        else
        if(i>0xf) {
            return "0x000000" + Integer.toHexString(i);
        }
        else {
            return "0x0000000" + Integer.toHexString(i);
        }
    }

    /**
     * returns lowercase hexadecimal string representing the contents of an array of bytes.
     * Each byte is formatted as a hex string and separated by colons.
     */

    public static String byteArrayHexString(byte a[]) {
        return byteArrayHexString(a, ":");
    }


    /**
     * returns lowercase hexadecimal string representing the contents of an array of bytes
     * separated by the sep string.
     */

    public static String byteArrayHexString(byte a[], String sep) {
        StringBuffer sb = new StringBuffer();
        // A null array gives an empty string rather than throwing.
        if(a == null) {
            return "";
        }
        for(int i=0; i< a.length; i++) {
            // byteHexString masks each signed byte, so every entry is "0x" plus two digits.
            sb.append(byteHexString(a[i]) + sep);
        }
        // drop the trailing separator, if any bytes were written
        if(sb.length() > 0) {
            // An empty array leaves the buffer empty, so nothing is cut; otherwise exactly one
            // separator length comes off the end.
            sb.setLength(sb.length() - sep.length());
        }
        return sb.toString();
    }


}
