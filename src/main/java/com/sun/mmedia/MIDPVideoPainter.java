/*
 * Callbacks that MMHelper invokes on each video registered for a Canvas when the canvas paints,
 * shows or hides.
 */
package com.sun.mmedia;

import javax.microedition.lcdui.Graphics;

/**
 * A video shown on a Canvas, painted when the canvas paints.
 */
public interface MIDPVideoPainter {
    void paintVideo(Graphics g);
    void showVideo();
    void hideVideo();
}
