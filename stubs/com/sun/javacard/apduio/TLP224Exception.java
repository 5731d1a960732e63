/*
 * Stand-in for the card-client library's exception: the card reader's answer was malformed or
 * reported an error. Written for this project from the APDU tool's calls.
 */
package com.sun.javacard.apduio;

import java.io.IOException;

public class TLP224Exception extends IOException {

    public TLP224Exception(String message) {
        super(message);
    }
}
