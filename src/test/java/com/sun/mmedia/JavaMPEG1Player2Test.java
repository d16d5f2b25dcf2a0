/*
 * Exercises JavaMPEG1Player2 through the Player API inside a headless emulator, on clips built in
 * memory. The test class is itself the listener: every event is stored as name=data in events,
 * which count and await read, and every player made by player() is closed after each test.
 * clip(frames) runs at 25 frames per second, so N frames last N times 40000 µs; 40 frames give the
 * asserted duration of 1600000. The tests cover realize and its abort, life cycle and looping,
 * media and stop time, controls, display modes, snapshots and permissions.
 */
package com.sun.mmedia;

import static org.junit.Assert.*;

import com.sun.midp.security.SecurityToken;
import com.sun.mmedia.protocol.LocatorParser;
import example.PlayClip;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class JavaMPEG1Player2Test implements PlayerListener {
    /**
     * The permission name that must appear in MIDlet-Permissions for getSnapshot to succeed.
     */
    private static final String SNAPSHOT = "javax.microedition.media.control.VideoControl.getSnapshot";
    /**
     * Backed by a Vector so that events delivered from player threads can be added while a test
     * reads them.
     */
    private final List<String> events = new Vector<String>();
    private final List<Player> players = new Vector<Player>();

    /** A MIDlet that does nothing, so that the emulator has a device for Canvas and Item. */
    public static class Idle extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    @BeforeClass
    public static void startEmulator() {
        // Started once for the whole class, so that Canvas, Item and Image have a device to work
        // with.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", Idle.class.getName()});
    }

    @After
    public void closePlayers() {
        // Clears granted permissions so that one test's grants don't reach the next, then closes
        // every recorded player.
        System.clearProperty("MIDlet-Permissions");
        for (Player p : players) {
            p.close();
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        // Called from player threads as well as the test thread. The stored form is event=data,
        // for example endOfMedia=2000000.
        events.add(event + "=" + data);
    }

    private void await(String event, int count) throws InterruptedException {
        // Polls every 10 ms for up to 1000 rounds, about 10 s, then asserts the exact count and
        // prints all events on failure.
        for (int i = 0; i < 1000 && count(event) < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(events.toString(), count, count(event));
    }

    private int count(String event) {
        int n = 0;
        // Iterates over a copy, so events added meanwhile can't disturb the loop. Matching event=
        // keeps stopped from also counting stoppedAtTime.
        for (String e : events.toArray(new String[0])) {
            n += e.startsWith(event + "=") ? 1 : 0;
        }
        return n;
    }

    /** A 160x120, 25 frames/s sequence header and the picture start codes of the frames. */
    static byte[] clip(int frames) {
        // Holds a 12-byte header, then 8 bytes per frame, so 40 frames take 332 bytes. Frame i's
        // start code is written at 14 + 8i, and the last lands at 6 + 8 times frames, inside the
        // array. All other bytes stay zero.
        byte[] b = new byte[12 + 8 * frames];
        b[2] = 1;
        b[3] = (byte) 0xB3;
        b[4] = (byte) (160 >> 4);
        b[6] = (byte) 120;
        b[7] = 0x13;
        for (int i = 0; i < frames; i++) {
            b[14 + 8 * i] = 1;
        }
        return b;
    }

    /**
     * Builds a player the same way PlayClip does and records it for closing after the test.
     */
    private JavaMPEG1Player2 player(InputStream in, long length) throws IOException {
        JavaMPEG1Player2 p = new JavaMPEG1Player2();
        p.initSecurityToken(new SecurityToken());
        p.setSource(new PlayClip.StreamSource(in, length));
        p.addPlayerListener(this);
        players.add(p);
        return p;
    }

    private JavaMPEG1Player2 realized(int frames) throws Exception {
        byte[] b = clip(frames);
        // Passes the real length, unlike the tests that pass -1 for an unknown length.
        JavaMPEG1Player2 p = player(new ByteArrayInputStream(b), b.length);
        p.realize();
        return p;
    }

    @Test
    public void realizeReadsSizeAndDuration() throws Exception {
        JavaMPEG1Player2 p = realized(40);
        assertEquals(Player.REALIZED, p.getState());
        VideoControl vc = (VideoControl) p.getControl("VideoControl");
        assertEquals(160, vc.getSourceWidth());
        assertEquals(120, vc.getSourceHeight());
        assertEquals(1600000, p.getDuration());
        assertEquals("video/mpeg", p.getContentType());
    }

    @Test
    public void realizeRejectsOtherBytes() throws Exception {
        // 5000 bytes that aren't a clip must make realize fail and leave the player UNREALIZED.
        byte[] b = new byte[5000];
        java.util.Arrays.fill(b, (byte) 7);
        JavaMPEG1Player2 p = player(new ByteArrayInputStream(b), b.length);
        try {
            p.realize();
            fail();
        } catch (MediaException e) {
            assertEquals(Player.UNREALIZED, p.getState());
        }
    }

    @Test
    public void deallocateAbortsRealize() throws Exception {
        final byte[] b = clip(40);
        final CountDownLatch reading = new CountDownLatch(1);
        // Returns at most 16 bytes per read after a 5 ms pause. The 332-byte clip therefore needs
        // at least 21 reads, over 100 ms, which leaves deallocate time to land in the middle of
        // realize.
        InputStream slow = new ByteArrayInputStream(b) {
            public synchronized int read(byte[] buf, int off, int len) {
                reading.countDown();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return -1;
                }
                return super.read(buf, off, Math.min(len, 16));
            }
        };
        final JavaMPEG1Player2 p = player(slow, -1);
        final Exception[] thrown = new Exception[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    p.realize();
                } catch (Exception e) {
                    thrown[0] = e;
                }
            }
        };
        t.start();
        // Waits until realize is actually reading before deallocate is called.
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        p.deallocate();
        t.join(5000);
        // realize must fail with exactly this message and drop back to UNREALIZED. A new source
        // then lets the same player realize normally.
        assertEquals("realize aborted", thrown[0].getMessage());
        assertEquals(Player.UNREALIZED, p.getState());
        p.setSource(new PlayClip.StreamSource(new ByteArrayInputStream(b), b.length));
        p.realize();
        assertEquals(1600000, p.getDuration());

        // A stalled source: the read returns only once deallocate() closes the stream.
        final CountDownLatch stalled = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        // This stream blocks in read until its close() runs, and then fails with an IOException.
        final JavaMPEG1Player2 q = player(new InputStream() {
            public int read() throws IOException {
                stalled.countDown();
                try {
                    closed.await();
                } catch (InterruptedException e) {
                }
                throw new IOException("closed");
            }

            public void close() {
                closed.countDown();
            }
        }, -1);
        Thread realize = new Thread() {
            public void run() {
                try {
                    q.realize();
                } catch (MediaException e) {
                    // the read fails once the stream is closed
                }
            }
        };
        realize.start();
        assertTrue(stalled.await(5, TimeUnit.SECONDS));
        Thread deallocate = new Thread() {
            public void run() {
                q.deallocate();
            }
        };
        deallocate.start();
        deallocate.join(2000);
        // Sampled before the stream is released by hand: deallocate must have returned within 2 s
        // while realize was still stuck in the read.
        boolean waiting = deallocate.isAlive();
        // Releases the read in any case, so the realize thread can end and the test doesn't hang.
        closed.countDown();
        realize.join(5000);
        assertFalse("deallocate waits for the read", waiting);
        assertEquals(Player.UNREALIZED, q.getState());
    }

    @Test
    public void lifecycleSendsEventsAndLoops() throws Exception {
        // 50 frames last 2 s, which is why END_OF_MEDIA carries 2000000.
        JavaMPEG1Player2 p = realized(50);
        p.prefetch();
        assertEquals(Player.PREFETCHED, p.getState());
        p.start();
        assertEquals(Player.STARTED, p.getState());
        p.stop();
        assertEquals(Player.PREFETCHED, p.getState());
        assertEquals(1, count(PlayerListener.STOPPED));
        p.setMediaTime(0);
        p.setLoopCount(2);
        p.start();
        await(PlayerListener.END_OF_MEDIA, 2);
        // Three STARTED events: the first start, the start after setLoopCount, and the automatic
        // restart after the first END_OF_MEDIA.
        assertEquals(3, count(PlayerListener.STARTED));
        assertTrue(events.contains("endOfMedia=2000000"));
        // After the last loop the player stays PREFETCHED. deallocate drops it to REALIZED, and
        // close sends CLOSED as the final event.
        assertEquals(Player.PREFETCHED, p.getState());
        p.deallocate();
        assertEquals(Player.REALIZED, p.getState());
        p.close();
        assertEquals(Player.CLOSED, p.getState());
        assertEquals("closed=null", events.get(events.size() - 1));
    }

    @Test
    public void mediaTimeIsSetWithinTheClip() throws Exception {
        JavaMPEG1Player2 p = realized(40);
        // setMediaTime returns the time actually set. Values inside the clip stand, -5 becomes 0,
        // and 9000000 is held at 1600000, the end of the 40-frame clip.
        assertEquals(1000000, p.setMediaTime(1000000));
        assertEquals(1000000, p.getMediaTime());
        assertEquals(0, p.setMediaTime(-5));
        assertEquals(1600000, p.setMediaTime(9000000));
    }

    @Test
    public void playbackStopsAtTheStopTime() throws Exception {
        // 100 frames last 4 s, so the 1.8 s stop time is reached well before the end.
        JavaMPEG1Player2 p = realized(100);
        StopTimeControl stc = (StopTimeControl) p.getControl("StopTimeControl");
        stc.setStopTime(1800000);
        p.start();
        try {
            // Changing a pending stop time while the player is started is refused.
            stc.setStopTime(1900000);
            fail();
        } catch (IllegalStateException e) {
            // a stop time is set already
        }
        await(PlayerListener.STOPPED_AT_TIME, 1);
        assertTrue(events.contains("stoppedAtTime=1800000"));
        assertEquals(Player.PREFETCHED, p.getState());
        // Reaching the stop time stops the player, reports that time, and puts the stop time back
        // to RESET.
        assertEquals(StopTimeControl.RESET, stc.getStopTime());
    }

    @Test
    public void rateIsKeptInRangeAndSetsTheSpeed() throws Exception {
        JavaMPEG1Player2 p = realized(100);
        RateControl rc = (RateControl) p.getControl("RateControl");
        // Rates outside the range are held at the bounds: 1 at the minimum, 1000000 at the
        // maximum.
        assertEquals(rc.getMinRate(), rc.setRate(1));
        assertEquals(rc.getMaxRate(), rc.setRate(1000000));
        p.start();
        // At the maximum rate, the 4 s clip is already past 1.8 s by the time start returns.
        assertTrue(p.getMediaTime() > 1800000);
    }

    @Test
    public void volumeChangesAreSentOnlyWhenTheLevelChanges() throws Exception {
        VolumeControl vol = (VolumeControl) realized(40).getControl("VolumeControl");
        // 150 is held at 100. No VOLUME_CHANGED follows because the level stays at 100, while the
        // change to 30 sends one.
        assertEquals(100, vol.setLevel(150));
        assertEquals(0, count(PlayerListener.VOLUME_CHANGED));
        assertEquals(30, vol.setLevel(30));
        assertEquals(1, count(PlayerListener.VOLUME_CHANGED));
        vol.setMute(true);
        assertTrue(vol.isMuted());
        assertEquals(30, vol.getLevel());
    }

    @Test
    public void directVideoOnACanvas() throws Exception {
        JavaMPEG1Player2 p = realized(40);
        VideoControl vc = (VideoControl) p.getControl("VideoControl");
        Canvas canvas = new PlayClip.VideoCanvas();
        // Direct video returns no component; the video is painted through the canvas instead.
        assertNull(vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas));
        // A location partly off the left edge must still paint into a 176 by 176 image without
        // error.
        vc.setDisplayLocation(-40, 100);
        vc.setVisible(true);
        MIDPRendererCanvasBuddy.getMMHelper().paintVideo(canvas, Image.createImage(176, 176).getGraphics());
        vc.setDisplaySize(200, 100);
        // Each of setDisplaySize, entering full screen and leaving it sends SIZE_CHANGED, three in
        // all. Moving the location sends none.
        assertEquals(1, count(PlayerListener.SIZE_CHANGED));
        vc.setDisplayFullScreen(true);
        // Full screen takes the 176-pixel width of the emulator screen.
        assertEquals(176, vc.getDisplayWidth());
        vc.setDisplayLocation(5, 6);
        vc.setDisplayFullScreen(false);
        assertEquals(3, count(PlayerListener.SIZE_CHANGED));
        // Leaving full screen brings back the 200-pixel size and the location set while in full
        // screen.
        assertEquals(200, vc.getDisplayWidth());
        assertEquals(5, vc.getDisplayX());
        p.close();
        // Reads MMHelper's private map by reflection to check that close removed the painter,
        // leaving an empty list for the canvas.
        Field painters = MMHelper.class.getDeclaredField("painters");
        painters.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) painters.get(MIDPRendererCanvasBuddy.getMMHelper());
        assertEquals(new Vector<Object>(), registered.get(canvas));
    }

    @Test
    public void displayModeAndSizeErrors() throws Exception {
        VideoControl vc = (VideoControl) realized(40).getControl("VideoControl");
        try {
            // Display calls are refused before initDisplayMode.
            vc.setDisplayLocation(0, 0);
            fail();
        } catch (IllegalStateException e) {
            // no display mode yet
        }
        try {
            // Direct video needs a Canvas, so a String is refused.
            vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, "a canvas");
            fail();
        } catch (IllegalArgumentException e) {
            // not a Canvas
        }
        vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, new PlayClip.VideoCanvas());
        try {
            // A second initDisplayMode is refused, even with another mode.
            vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
            fail();
        } catch (IllegalStateException e) {
            // the mode is set once
        }
        try {
            vc.setDisplaySize(0, 10);
            fail();
        } catch (IllegalArgumentException e) {
            // too small
        }
    }

    @Test
    public void itemForAFormWithFocusAndZoomLabels() throws Exception {
        JavaMPEG1Player2 p = realized(40);
        VideoControl vc = (VideoControl) p.getControl("VideoControl");
        // Asking for the Item class name returns an Item for a Form.
        Item item = (Item) vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, "javax.microedition.lcdui.Item");
        vc.setDisplaySize(300, 100);
        // A request for 300 pixels is held at the 176-pixel screen width.
        assertEquals(176, vc.getDisplayWidth());
        p.setMmItemLabel(1000);
        assertEquals("F/M1", item.getLabel());
        p.setMmItemLabel(200, 150);
        assertEquals("F/M1  *3.0 DZ*1.5", item.getLabel());
    }

    @Test
    public void snapshotsAreJpegOrPng() throws Exception {
        // The space after the comma checks that PermissionAccessor trims entries.
        System.setProperty("MIDlet-Permissions", "a.b, " + SNAPSHOT);
        VideoControl vc = (VideoControl) realized(40).getControl("VideoControl");
        vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
        for (String type : new String[] {null, "encoding=png&width=160&height=120", "encoding=jpeg&quality=10"}) {
            byte[] b = vc.getSnapshot(type);
            assertEquals(160, ImageIO.read(new ByteArrayInputStream(b)).getWidth());
            // JPEG data starts with 0xFF, so a null type must give JPEG and the png type must not.
            assertEquals(type == null || type.contains("jpeg"), b[0] == (byte) 0xFF);
        }
        // Refused: an unknown encoding, a width other than the 160-pixel source, quality 0, and a
        // type with no encoding.
        for (String type : new String[] {"encoding=gif", "encoding=png&width=80", "encoding=jpeg&quality=0", "width=160"}) {
            try {
                vc.getSnapshot(type);
                fail(type);
            } catch (MediaException e) {
                // not supported
            }
        }
    }

    @Test
    public void snapshotPermission() throws Exception {
        JavaMPEG1Player2 p = realized(40);
        VideoControl vc = (VideoControl) p.getControl("VideoControl");
        vc.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
        try {
            // With no snapshot permission granted, the call is refused.
            vc.getSnapshot(null);
            fail();
        } catch (SecurityException e) {
            // not granted
        }
        // Through the static proxy, the permission check is switched off for this player.
        VideoControlProxy.vidCtrProxy.disableSnapPermission(p, true);
        assertNotNull(vc.getSnapshot(null));
    }

    @Test
    public void framePositioning() throws Exception {
        JavaMPEG1Player2 p = realized(40);
        FramePositioningControl fpc = (FramePositioningControl) p.getControl("FramePositioningControl");
        // Frame 10 at 25 frames per second is 10 times 40000, which is 400000 µs.
        assertEquals(10, fpc.seek(10));
        assertEquals(400000, p.getMediaTime());
        assertEquals(5, fpc.skip(5));
        // A seek past the last frame stops at frame 39, the last of 40.
        assertEquals(39, fpc.seek(99));
        assertEquals(1000000, fpc.mapFrameToTime(25));
        assertEquals(25, fpc.mapTimeToFrame(1000000));
        // Negative frames and times map to TIME_UNKNOWN and -1.
        assertEquals(Player.TIME_UNKNOWN, fpc.mapFrameToTime(-1));
        assertEquals(-1, fpc.mapTimeToFrame(-1));
    }

    @Test
    public void controlsAndTimeBase() throws Exception {
        JavaMPEG1Player2 p = realized(40);
        // Short and full names give the same instance, and GUIControl is the video control itself.
        assertSame(p.getControl("RateControl"), p.getControl("javax.microedition.media.control.RateControl"));
        assertSame(p.getControl("GUIControl"), p.getControl("VideoControl"));
        assertNull(p.getControl("MetaDataControl"));
        // Four distinct controls remain once getControls drops duplicates.
        assertEquals(4, p.getControls().length);
        // The player's own TimeBase and null are accepted; any other TimeBase is refused.
        p.setTimeBase(p.getTimeBase());
        p.setTimeBase(null);
        try {
            p.setTimeBase(new TimeBase() {
                public long getTime() {
                    return 0;
                }
            });
            fail();
        } catch (MediaException e) {
            // only the system time base
        }
        try {
            p.getControl(null);
            fail();
        } catch (IllegalArgumentException e) {
            // no type
        }
    }

    @Test
    public void stateErrors() throws Exception {
        byte[] b = clip(40);
        JavaMPEG1Player2 p = player(new ByteArrayInputStream(b), b.length);
        // An unrealized player reports TIME_UNKNOWN instead of throwing.
        assertEquals(Player.TIME_UNKNOWN, p.getDuration());
        try {
            p.setMediaTime(0);
            fail();
        } catch (IllegalStateException e) {
            // unrealized
        }
        try {
            p.getControl("VideoControl");
            fail();
        } catch (IllegalStateException e) {
            // unrealized
        }
        try {
            p.setLoopCount(0);
            fail();
        } catch (IllegalArgumentException e) {
            // zero loops
        }
        p.close();
        try {
            p.realize();
            fail();
        } catch (IllegalStateException e) {
            // closed
        }
    }

    @Test
    public void protocolOfTheLocatorMustBeGranted() throws Exception {
        JavaMPEG1Player2 p = new JavaMPEG1Player2();
        // A locator naming the http protocol makes realize ask for
        // javax.microedition.io.Connector.http, which is not granted.
        p.setSource(new PlayClip.StreamSource(new ByteArrayInputStream(clip(40)), -1) {
            public String getLocator() {
                return "http://localhost/clip.mpg";
            }
        });
        try {
            p.realize();
            fail();
        } catch (SecurityException e) {
            // The refused player stays UNREALIZED. It isn't added to players, so @After doesn't
            // close it.
            assertEquals(Player.UNREALIZED, p.getState());
        }
    }

    @Test
    public void locatorParserGivesKeysInOrder() {
        // The trailing x has no =, so it comes back as a key on its own.
        LocatorParser lp = new LocatorParser("encoding=png&width=160&x");
        assertEquals("encoding", lp.getParameter());
        assertEquals("png", lp.getValue());
        assertEquals("width", lp.getParameter());
        assertEquals("160", lp.getValue());
        assertEquals("x", lp.getParameter());
        assertNull(lp.getParameter());
    }
}
