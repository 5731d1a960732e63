package com.sun.javacard;

import com.sun.javacard.apdutool.Globals;

/**
 This class gives the product, tool and version text that the tools print in their banners.
 **/

public class ToolsVersion {

    /**
     * the number under which the APDU tool asks for its name and version
     */

    public static final int APDUTOOL = 6;

    public static String getProductName() {
        return "Smart Card Tools";
    }

    public static String getToolName(int tool) {
        return (tool == APDUTOOL) ? "APDU Tool" : "Tool " + tool;
    }

    public static String getVersionString() {
        return "version";
    }

    public static String getVersion(int tool) {
        return Globals.MAJOR_VERSION + "." + Globals.MINOR_VERSION;
    }

    public static String getCopyrightBanner() {
        return "Copyright (c) 2026 the APDU tool developers. All rights reserved.";
    }

}
