/*
 * Hands out one MMHelper, made when the class loads, that players and canvases share.
 */
package com.sun.mmedia;

/**
 * Gives the one MMHelper shared by the players and the canvases.
 */
public class MIDPRendererCanvasBuddy {
    private static final MMHelper mmHelper = new MMHelper();

    public static MMHelper getMMHelper() {
        return mmHelper;
    }
}
