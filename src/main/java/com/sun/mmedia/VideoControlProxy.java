/*
 * A static hook through which code outside the player can switch off its snapshot permission check
 * or set owner trust.
 */
package com.sun.mmedia;

/**
 * Lets trusted code outside the player reach its video control settings.
 */
public abstract class VideoControlProxy {
    public static VideoControlProxy vidCtrProxy;

    public abstract void disableSnapPermission(JavaMPEG1Player2 player, boolean b);

    public abstract void setIsOwnerTrusted(JavaMPEG1Player2 player, boolean f);
}
