/*
 * These checks cover Globals hex formatting. Values are zero-padded to 2, 4 or 8 digits, and
 * negative values show their unsigned bits of that width, so -1 becomes 0xffff or 0xffffffff.
 */
package com.sun.javacard.apdutool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GlobalsTest {

    @Test
    public void hexStringsHaveFixedWidthsAndIgnoreTheSign() {
        assertEquals("0x0a", Globals.byteHexString(0x0a));
        assertEquals("0xab", Globals.byteHexString((byte) 0xab));
        assertEquals("0x0a05", Globals.shortHexString(0x0a05));
        assertEquals("0xffff", Globals.shortHexString(-1));
        assertEquals("0x00000a05", Globals.intHexString(0x0a05));
        assertEquals("0x010a05ab", Globals.intHexString(0x010a05ab));
        assertEquals("0x12345678", Globals.intHexString(0x12345678));
        assertEquals("0xffffffff", Globals.intHexString(-1));
        // Arrays are joined with ":" by default or with the given separator. An empty or null
        // array gives an empty string.
        assertEquals("0x01:0xff", Globals.byteArrayHexString(new byte[] { 1, (byte) 0xff }));
        assertEquals("0x01 0x02", Globals.byteArrayHexString(new byte[] { 1, 2 }, " "));
        assertEquals("", Globals.byteArrayHexString(new byte[0]));
        assertEquals("", Globals.byteArrayHexString(null));
    }
}
