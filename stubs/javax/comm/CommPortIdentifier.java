/*
 * Stand-in for the javax.comm serial-port library, with only what the APDU tool calls. A serial
 * port is what it is on Linux, a device file such as /dev/ttyS0 (or a pseudo-terminal's link).
 */
package javax.comm;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    /** The port of that name; FileNotFoundException when no such device file exists. */
    public static CommPortIdentifier getPortIdentifier(String name) throws FileNotFoundException {
        if (!new File(name).exists()) {
            throw new FileNotFoundException(name);
        }
        return new CommPortIdentifier(name);
    }

    /** The serial device files present: /dev/ttyS*, /dev/ttyUSB* and /dev/ttyACM*. */
    public static Enumeration getPortIdentifiers() {
        Vector ports = new Vector();
        String[] names = new File("/dev").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.matches("tty(S|USB|ACM)[0-9]+")) {
                    ports.addElement(new CommPortIdentifier("/dev/" + name));
                }
            }
        }
        return ports.elements();
    }

    public String getName() {
        return name;
    }

    public CommPort open(String owner, int timeout) {
        return new CommPort(name);
    }
}
