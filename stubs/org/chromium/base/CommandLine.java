package org.chromium.base;

import java.util.Arrays;
import java.util.List;

/** Stand-in for the Crosswalk runtime's command line (see org.xwalk.core.XWalkView): it keeps the switches. */
public class CommandLine {
    private static List<String> switches;

    public static boolean isInitialized() {
        return switches != null;
    }

    public static void init(String[] args) {
        switches = Arrays.asList(args);
    }
}
