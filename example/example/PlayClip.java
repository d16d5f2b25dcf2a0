/*
 * Plays one MPEG-1 file as a MIDlet. startApp builds a JavaMPEG1Player2 over a StreamSource that
 * reads the file named by the clip property, realizes it, binds its VideoControl to a VideoCanvas
 * in direct video mode and starts it. Playback events come back to playerUpdate, which on
 * END_OF_MEDIA writes a snapshot, closes the player and ends the VM. VideoCanvas passes paint,
 * show and hide to the shared MMHelper, where the video painters of the canvas are kept. The order
 * matters: the control exists only after realize, and its display mode must be set before its
 * location or visibility.
 */
package example;

import com.sun.midp.security.SecurityToken;
import com.sun.mmedia.JavaMPEG1Player2;
import com.sun.mmedia.MIDPRendererCanvasBuddy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the MPEG-1 clip named by the system property "clip" on a Canvas, doing what the
 * platform's Manager and Canvas would; at the end it writes a PNG snapshot beside the clip.
 */
public class PlayClip extends MIDlet implements PlayerListener {
    /**
     * Read once when the MIDlet is built. If the property is unset it stays null, new File(null)
     * throws NullPointerException, and startApp exits with status 1.
     */
    private final String clip = System.getProperty("clip");
    private JavaMPEG1Player2 player;
    private VideoControl video;

    protected void startApp() {
        try {
            player = new JavaMPEG1Player2();
            player.initSecurityToken(new SecurityToken());
            File file = new File(clip);
            // The stream is opened before file.length() is evaluated, so a missing file fails here
            // with FileNotFoundException instead of passing length 0.
            player.setSource(new StreamSource(new FileInputStream(file), file.length()));
            // Registered before realize and start, so the STARTED event reaches playerUpdate too.
            player.addPlayerListener(this);
            player.realize();
            Canvas canvas = new VideoCanvas();
            // Only possible after realize, because getControl refuses an unrealized player; the
            // short name is expanded by BasicPlayer.
            video = (VideoControl) player.getControl("VideoControl");
            // Must come before setDisplayLocation and setVisible, which throw
            // IllegalStateException while no display mode is set.
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
            video.setDisplayLocation(8, 8);
            video.setVisible(true);
            Display.getDisplay(this).setCurrent(canvas);
            player.start();
        } catch (Exception e) {
            // Any failure during setup, including a refused permission or an unreadable clip, ends
            // the VM with status 1.
            System.out.println("cannot play " + clip + ": " + e);
            System.exit(1);
        }
    }

    public void playerUpdate(Player p, String event, Object data) {
        System.out.println(event + " " + data);
        // BasicPlayer has already set the state to PREFETCHED when this runs, and the default loop
        // count of 1 means no restart follows.
        if (event.equals(END_OF_MEDIA)) {
            try {
                // For a clip a.mpg the snapshot goes to a.mpg.png. A refused snapshot permission
                // or a write error is only printed, and the player is still closed.
                FileOutputStream out = new FileOutputStream(clip + ".png");
                out.write(video.getSnapshot("encoding=png"));
                out.close();
                System.out.println("snapshot " + clip + ".png");
            } catch (Exception e) {
                System.out.println("no snapshot: " + e);
            }
            player.close();
            System.exit(0);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Paints the video of its players, as the host's Canvas does. */
    public static class VideoCanvas extends Canvas {
        protected void paint(Graphics g) {
            MIDPRendererCanvasBuddy.getMMHelper().paintVideo(this, g);
        }

        protected void showNotify() {
            MIDPRendererCanvasBuddy.getMMHelper().showVideo(this);
        }

        protected void hideNotify() {
            MIDPRendererCanvasBuddy.getMMHelper().hideVideo(this);
        }
    }

    /** A video/mpeg source over a stream of the given length (-1: unknown), read from its start. */
    public static class StreamSource extends DataSource implements SourceStream {
        private final InputStream in;
        private final long length;

        public StreamSource(InputStream in, long length) {
            // A null locator means BasicPlayer.checkPermissions asks for no Connector permission.
            super(null);
            this.in = in;
            this.length = length;
        }

        public String getContentType() {
            return "video/mpeg";
        }

        public void connect() {
        }

        public void disconnect() {
            try {
                in.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }

        public void start() {
        }

        public void stop() {
        }

        public SourceStream[] getStreams() {
            return new SourceStream[] {this};
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
        }

        public long getContentLength() {
            return length;
        }

        public int getSeekType() {
            return NOT_SEEKABLE;
        }

        public long seek(long where) throws IOException {
            throw new IOException("not seekable");
        }
    }
}
