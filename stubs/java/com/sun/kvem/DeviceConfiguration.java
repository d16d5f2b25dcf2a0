// Stand-in for the emulator's device configuration; loading it loads the native layer stand-in.
package com.sun.kvem;

public class DeviceConfiguration {
    static {
        System.loadLibrary("mpeg1layer");
    }

    /** The emulator's OS name is the host's; other keys are read from the system properties. */
    public static String getProperty(String key) {
        return System.getProperty("com.sun.kvem.midp.MIDP.OS_NAME".equals(key) ? "os.name" : key);
    }
}
