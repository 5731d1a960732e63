/*
 * Stand-in for the javax.comm serial-port library's open port, with only what the APDU tool
 * calls: streams that read and write the port's device file.
 */
package javax.comm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommPort {

    private final String name;

    CommPort(String name) {
        this.name = name;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(name);
    }

    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(name);
    }
}
