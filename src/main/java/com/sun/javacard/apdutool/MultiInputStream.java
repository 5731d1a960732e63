/*
 * Joins several byte streams into one for the script parser. Each read tries the streams in the
 * order they were added and returns the first byte found, passing over exhausted streams that
 * return -1. It returns -1 once all of them do.
 */
package com.sun.javacard.apdutool;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 This class is used when file names follow the command line switches.
 **/

public class MultiInputStream extends InputStream {

    private Vector streams = new Vector();

    public MultiInputStream() { }

    public int read() throws IOException {
        for (int i=0; i < streams.size() ; i ++ ) {
            InputStream is = (InputStream ) streams.elementAt(i);

            int ch = is.read();
            if (ch >= 0) {
                return (ch);
            }
        }
        return (-1);
    }

    public void addStream(InputStream is) {
        streams.add(is);
    }

}
