package com.sun.javacard.apdutool;

/**
 Error raised when processing an APDU script fails.
 **/

public class ReaderWriterError extends Error {

    /**
     * An Error, so run() can throw it without declaring it and Main catches it.
     */
    public ReaderWriterError () {
 	super();
    }

    public ReaderWriterError (String text) {
 	super(text);
    }
    
}
