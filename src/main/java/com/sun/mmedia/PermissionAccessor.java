/*
 * Grants permissions by exact name against the comma separated MIDlet-Permissions system property,
 * throwing SecurityException for anything not listed.
 */
package com.sun.mmedia;

/**
 * Checks permissions against the names granted in the system property MIDlet-Permissions,
 * comma separated as in a JAD.
 */
public class PermissionAccessor {
    public static final int PERMISSION_SNAPSHOT = 7;

    public static void checkPermissions(int permission) {
        // Only the snapshot constant has a real name. Any other number becomes a name such as
        // permission 3, which is granted only if it is listed literally.
        checkPermission((permission == PERMISSION_SNAPSHOT)
                        ? "javax.microedition.media.control.VideoControl.getSnapshot"
                        : "permission " + permission);
    }

    /** Throws SecurityException unless the name is granted. */
    public static void checkPermission(String name) {
        String[] granted = System.getProperty("MIDlet-Permissions", "").split(",");
        for (int i = 0; i < granted.length; i++) {
            // Entries are trimmed, so a list like a.b, x grants x despite the space. Matching is
            // exact and case sensitive.
            if (granted[i].trim().equals(name)) {
                return;
            }
        }
        throw new SecurityException(name + " not granted");
    }
}
