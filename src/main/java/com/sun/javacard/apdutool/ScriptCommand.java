package com.sun.javacard.apdutool;

/**
 One command of an APDU script, as the parser hands it to ReaderWriter: its type
 (1 powerup, 2 powerdown, 3 delay, 4 APDU, 5 echo, 6 output on, 7 output off) and its data.
 **/

public class ScriptCommand {

    private int type;

    private Object data;

    public ScriptCommand(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

}
