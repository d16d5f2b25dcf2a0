/*
 * Maps each Canvas to the video painters registered on it. It relays the canvas's paint, show and
 * hide calls to every painter in registration order.
 */
package com.sun.mmedia;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps the video painters of each Canvas, through which a canvas paints, shows and hides them.
 */
public class MMHelper {
    private final Hashtable painters = new Hashtable();

    /**
     * The list for a canvas is created on its first registration. Registering the same painter
     * twice makes it paint twice.
     */
    public synchronized void registerPlayer(Canvas c, MIDPVideoPainter vp) {
        Vector v = (Vector) painters.get(c);
        if (v == null) {
            painters.put(c, v = new Vector());
        }
        v.addElement(vp);
    }

    /**
     * Removes one occurrence and leaves the list in the map even when it is empty, as the direct
     * video test expects after close.
     */
    public synchronized void unregisterPlayer(Canvas c, MIDPVideoPainter vp) {
        Vector v = (Vector) painters.get(c);
        if (v != null) {
            v.removeElement(vp);
        }
    }

    // what: 0 paints, 1 shows, 2 hides
    private synchronized void forEach(Canvas c, int what, Graphics g) {
        // Runs under this helper's lock, so registration waits until painting finishes. A canvas
        // that was never registered does nothing.
        Vector v = (Vector) painters.get(c);
        for (int i = 0; v != null && i < v.size(); i++) {
            MIDPVideoPainter vp = (MIDPVideoPainter) v.elementAt(i);
            if (what == 0) {
                vp.paintVideo(g);
            } else if (what == 1) {
                vp.showVideo();
            } else {
                vp.hideVideo();
            }
        }
    }

    public void paintVideo(Canvas c, Graphics g) {
        forEach(c, 0, g);
    }

    public void showVideo(Canvas c) {
        forEach(c, 1, null);
    }

    public void hideVideo(Canvas c) {
        forEach(c, 2, null);
    }
}
