package com.sun.mmedia;

import com.sun.kvem.DeviceConfiguration;
import com.sun.midp.io.j2me.socket.Protocol;
import com.sun.midp.security.ImplicitlyTrustedClass;
import com.sun.midp.security.SecurityToken;
import com.sun.mmedia.protocol.LocatorParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.FramePositioningControl;
import javax.microedition.media.control.RateControl;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.media.protocol.SourceStream;

public class JavaMPEG1Player2 extends BasicPlayer 
    implements RateControl, ImplicitlyTrustedClass
{
    /**
     * Control names passed to the superclass by the public constructor; the protected constructor
     * also falls back to this list when given null.
     */
    private static final String[] allCtrls = {
        "FramePositioningControl",
        "GUIControl",
        "MetaDataControl",
        "RateControl",
        "RecordControl",
        "StopTimeControl",
        "VideoControl",
        "VolumeControl"
    };


    /**
     * Intermediate state held only while realize runs doRealize. getState reports it as
     * UNREALIZED, and deallocate uses it to tell that a realize is in progress on another thread.
     */
    private static int REALIZING = 150;
    /**
     * Guards stream, source and the abort checks, so deallocate can rewind or close the stream
     * while doRealize is reading from it.
     */
    private Object streamLock = new Object();
    /**
     * Length reported by the stream, or Long.MAX_VALUE when it reports -1 (unknown). After an
     * early end of data, doRealize reduces it to the bytes actually sent.
     */
    private long contentLength;
    public static final boolean DEBUG = true;

    public void setTimeBase(TimeBase master) 
      throws MediaException{
	super.setTimeBase(master);
    }


    // Realize the player would allow getting meta data and media info
    public synchronized void realize() throws MediaException {
        chkClosed(false);
        // States from REALIZED up count as already realized, so the call returns at once.
        if (state >= REALIZED) {
            // do nothing
            return;
        }
	// Runs before the state moves to REALIZING, so an exception here leaves the player in its
	// previous state.
	checkPermissions();
	// The state and the stream are set under streamLock, so deallocate sees a realize in progress
	// together with the stream it must interrupt.
	synchronized (streamLock) {
	    state = REALIZING;
	    // Only the first stream is used, and a stream kept from an earlier realize is reused
	    // rather than fetched again.
	    if (source != null && stream == null) {
	        // single media per open DataSource
		stream = source.getStreams()[0];
	    }
	}

        try {
	    // May block for a long time reading the DataSource; it throws MediaException both on
	    // failure and when deallocate requests an abort.
	    doRealize();
        } catch (MediaException me) {
            // Failed to realize, reset player to unrealized state
            state = UNREALIZED;
            throw me;  
        }
 
        // do not reached a state less than the current one
        if (state == REALIZING) {
            // If deallocate moved the state to UNREALIZED after the last abort check, the player
            // stays unrealized rather than being promoted.
            state = REALIZED;
        }
    }


    /**
     * realize is synchronized and holds the player monitor for its whole run, so the REALIZING
     * branch cannot lock the player and instead signals the abort under streamLock. The other
     * branch locks the player and frees native resources of a prefetched or started player,
     * returning it to REALIZED.
     */
    public void deallocate() {
	loopAfterEOM = false;
        if (state == REALIZING) {
            // doRealize is being called in another thread
            // from realize(), request an abort from realize
	    state = UNREALIZED;
	    synchronized (streamLock) {
	        requestAbortRealize();
		// rewind or close the stream so the read in doRealize returns
		if ((stream != null) && (stream.getSeekType() != SourceStream.NOT_SEEKABLE)) {
		    try {
			// If seeking fails, the stream is closed instead, so the blocked read is released
			// either way.
			stream.seek(0);
		    } catch (IOException e) {
			closeStream();
		    }
		} else {
		    closeStream();
		}
	    }
	} else {
	    synchronized(this) {
		chkClosed(false);
		// Unrealized and realized players hold nothing that deallocate releases.
		if (state <= REALIZED) {
		    return;
		}
		if (state == STARTED) {
		    // A started player is stopped before native deallocation; a MediaException from stop
		    // is ignored.
		    try {
			stop();
		    } catch (MediaException ex) {
			// shouldn't happen
		    }
		}
		doDeallocate();
		state = REALIZED;
	    }
	}
    }

    /**
     * Disconnects the source and drops both references, so no further reads can be made through
     * this player's DataSource.
     */
    private void closeStream() {
        if (source != null) {
	    source.disconnect();
	}
	stream = null;
	source = null;
    }


    // Return the player state.
    public int getState() {
        // Keeps the internal REALIZING value from reaching callers.
        return (state == REALIZING)? UNREALIZED : state;
    }


    // Native method to open the socket connection for the media data
    // And return the port number of the socket
    private static native int nOpen(int instanceID, String contentType, long contentLength, int bufferSize); 

    protected static final native boolean nInit(int instanceID);

    protected static final native boolean nRealize(int instanceID) ;

    private static native boolean nPrefetch(int instanceID);

    private static native boolean nStart(int instanceID);

    private static native boolean nStop(int instanceID);

    private static native boolean nDeallocate(int instanceID);
    private static native boolean nClose(int instanceID);

    protected static final native void nSetMute(int instanceID, boolean mute);
    private static native boolean nIsMuted(int instanceID);
    private static native int nSetLevel(int instanceID, int level);
    private static native int nGetLevel(int instanceID);

    private static native boolean nInitDisplayMode(int instanceID, int mode, String name);
    private static native void nSetVisible(int instanceID, boolean visible);
    protected static final native int nGetWidth(int instanceID);
    protected static final native int nGetHeight(int instanceID);
    private static native int nSetBounds(int instanceID, int sx, int sy,
					 int sw, int sh, int dx, int dy,
					 int dw, int dh);
    private static native int nGetSnapshot(int instanceID, 
					   int width, int height, 
					   int encoding, int quality,
					   byte[] snapshot);

    private static native int nGetScreenWidth();
    private static native int nGetScreenHeight();
    private static native int nGetScreenOffsetX();
    private static native int nGetScreenOffsetY();
    private static native int nGetDisplayWidth();
    private static native int nGetDisplayHeight();

    /**
     * The millisecond results of this and the other time natives are scaled by 1000 into
     * microsecond media times by their callers.
     */
    private static native int nSetMediaTimeMilliSeconds(int instanceID, long mediaTime);

    private static native int nGetMediaTimeMilliSeconds(int instanceID);

    private static native int nSeek(int instanceID, int frameNumber);

    private static native int nSkip(int instanceID, int framesToSkip);

    private static native int nMapFrameToTimeMilliSec(int instanceID, 
							  int frameNumber);

    private static native int nMapTimeToFrame(int instanceID, long mediaTime);

    private static native int nGetDurationMilliSeconds(int instanceID);

    private static native boolean nSetStopTime(int instanceID, long stopTime);

    private static native int nSetRate(int instanceID, int millirate);

    private static native int nGetRate(int instanceID);

    private static native int nGetMaxRate(int instanceID);

    private static native int nGetMinRate(int instanceID);

    private long duration = TIME_UNKNOWN;
    private boolean interrupted;
    private boolean started;
    /**
     * Chunk size for copying media data into the socket; it is also passed to nOpen.
     */
    private static int bufferSize = 64000;
    /**
     * Shared by all players and allocated on the first realize. Copying happens under the static
     * movieOutLock, so only one player uses it at a time.
     */
    private static byte[] buffer;
    /**
     * Key passed to every native call; the constructors set it to the player's hash code.
     */
    protected int instance; // Identifies this player instance in the native calls
    /**
     * This flag and the next make doStart wait one second after a successful native start.
     */
    private static boolean IS_LINUX = (DeviceConfiguration.getProperty("com.sun.kvem.midp.MIDP.OS_NAME").indexOf("Linux") != -1);
    private static boolean IS_SUNOS = (DeviceConfiguration.getProperty("com.sun.kvem.midp.MIDP.OS_NAME").indexOf("SunOS") != -1);
    /**
     * Screen and display geometry, read once from native code when the class loads; CANVAS_HEIGHT
     * bounds all vertical clipping.
     */
    private static int SCREEN_WIDTH = nGetScreenWidth();
    private static int SCREEN_HEIGHT = nGetScreenHeight();
    private static int SCREEN_OFFSET_X = nGetScreenOffsetX();
    private static int SCREEN_OFFSET_Y = nGetScreenOffsetY();
    private static int CANVAS_HEIGHT = SCREEN_HEIGHT;
    private static int DISPLAY_WIDTH = nGetDisplayWidth();
    private static int DISPLAY_HEIGHT = nGetDisplayHeight();
    /**
     * Negative event codes sent by the native engine over the socket; EventInThread ignores
     * non-negative codes.
     */
    private static final int STREAM_END_OF_MEDIA = -1;
    private static final int STREAM_STOPPED_AT_TIME = -2;
    private static final int STREAM_ERROR = -3;
    private static final int STREAM_DURATION_UPDATED = -4;
    /**
     * Encoding codes passed to nGetSnapshot.
     */
    private static final int JPEG_FORMAT = 0;
    private static final int PNG_FORMAT = 1;
    /**
     * Loopback socket to the native engine; movieOutStream carries media bytes out, and
     * eventInStream carries int/long event records back.
     */
    private Protocol sc;
    private DataOutputStream movieOutStream; // Data stream for writing movie data to the socket
    private DataInputStream eventInStream; // Data stream for reading media events from the socket
    protected Thread eventInThread;

    /**
     * Static, so socket setup and data copying are serialized across all players.
     */
    protected static Object movieOutLock = new Object();
    /**
     * Guards creation and clearing of eventInThread.
     */
    protected Object eventInLock  = new Object();
    
    /**
     * Non-null only after initDisplayMode in USE_GUI_PRIMITIVE mode, until doClose.
     */
    private MMItem mmItem = null;    

    /**
     * dx, dy, dw and dh are the current display rectangle. The tmp fields hold the saved rectangle
     * while full screen is on, and take any location or size set during it. Writes go through
     * dispBoundsLock.
     */
    int dx;
    int tmpdx;
    int dy;
    int tmpdy;
    int dw;
    int tmpdw;
    int dh;
    int tmpdh;
    int videoWidth;
    int videoHeight;
    /**
     * Set by requestAbortRealize and checked by doRealize between its steps; abortRealize clears
     * it so a later realize can run.
     */
    protected boolean abort = false;
    /**
     * True while setDisplayFullScreen(true) is in effect.
     */
    private boolean fsmode;
    /**
     * Last visibility passed to setVisible; MMItem.paint reapplies it on every paint.
     */
    private boolean pvis;

    private Object dispBoundsLock = new Object();
    
    /**
     * Static and set only by the first initSecurityToken call, later calls are ignored; doRealize
     * uses it to open the socket.
     */
    private static SecurityToken classSecurityToken;
    public final void initSecurityToken(SecurityToken token) {
        if (classSecurityToken == null)
          classSecurityToken = token;
    }
    
    public JavaMPEG1Player2() { 
	super(allCtrls, null);
	instance = hashCode();
    }

    protected JavaMPEG1Player2(String[] ctrlNames, int[] ctrlValues) {
	super((ctrlNames == null) ? allCtrls : ctrlNames, ctrlValues);
	instance = hashCode();
    }

    /**
     * Closes the socket, video control and native instance, clears abort and always throws, so
     * realize resets the player to UNREALIZED.
     */
    protected void abortRealize() throws MediaException {
	synchronized (streamLock) {
	    doClose();
	    abort = false;
	    throw new MediaException("realize aborted");
	}
    }
    
    protected void doRealize() throws MediaException {
	
	int port = 0;
	synchronized (streamLock) {
	    if (abort) {
		abortRealize();
	    }
	    
	    // With an unknown length, restContent starts at Long.MAX_VALUE and the copy loop runs
	    // until read returns -1.
	    contentLength = stream.getContentLength();
	    if (contentLength == -1) {
		contentLength = Long.MAX_VALUE;
	    }
        }

	synchronized (movieOutLock) {
            // The native side receives the content type, length and buffer size, and returns the
            // local port it listens on.
            port = nOpen(instance, source.getContentType(), contentLength, bufferSize);

	    if (abort) {
		abortRealize();
	    }
	    
            if (port <= 0) {
		throw new MediaException("Unable to get port for socket connection");
            }
	    
	    try {
		
		InputStream in;
		OutputStream out;
                String url = "//127.0.0.1:"+port;
		sc = new Protocol();
                sc.openPrim(classSecurityToken, url, Connector.READ_WRITE, false);
		sc.setSocketOption (SocketConnection.DELAY, 1);
		
		// The output side is written by the copy loop below, and the input side is read by
		// EventInThread.
		out = sc.openOutputStream();
		movieOutStream = new DataOutputStream(out);
		in = sc.openInputStream();
		eventInStream = new DataInputStream(in);
		
	    } catch (Exception e) {
		e.printStackTrace();
		doClose();
		throw new MediaException("Unable to open socket connection");
	    }
	    
	    if (abort) {
		abortRealize();
	    }

	    // Native initialization runs only after the socket is connected.
	    if (!nInit(instance)) {
		doClose();
            throw new MediaException("Unable to realize");
	    }
	    
	    if (abort) {
		abortRealize();
	    }
	    
	    try {
		// The source must be started before its stream is read.
		source.start();
	    }
	    catch(Exception ex) {
		doClose();
		throw new MediaException(ex.getMessage());
	    }
	    
	    if (buffer == null) {
		buffer = new byte[bufferSize];
	    }
	    
	    int numBytes;
	    int offset = 0;    
	    long restContent = contentLength;
	    
	    try {
		while (restContent > 0) {
		    // The chunk is the smaller of bufferSize and the remaining bytes; 150000 bytes go as
		    // 64000, 64000 and 22000. The offset stays 0, so each chunk overwrites the buffer.
		    numBytes = (restContent >= bufferSize) ? bufferSize : (int)restContent; 
		    SourceStream in;
		    synchronized (streamLock) {
			if (abort) {
			    abortRealize();
			}
			in = stream;
		    }
		    // The read is taken outside streamLock so deallocate() can rewind or close the
		    // stream, which makes a blocked read return; the abort flag is checked first so an
		    // aborted realize never starts another read.
		    numBytes = in.read(buffer, offset, numBytes);

		    if (numBytes == -1) {
                // The length is reduced to the bytes actually sent: with an unknown length and
                // 150000 bytes read, Long.MAX_VALUE minus (Long.MAX_VALUE minus 150000) gives
                // 150000. Closing the output then ends the data the native side receives.
                contentLength -= restContent;
                movieOutStream.close();
                break;
		    }
		    restContent -= numBytes;
		    movieOutStream.write(buffer, offset, numBytes);
		}
	    }
	    catch (MediaException me) {
		// realize aborted
		throw me;
	    }
        catch (Exception e) {
		doClose();
		throw new MediaException("Unable to realize. error reading from DataSource");
	    }
	    
	}
	
	if (abort) {
	    abortRealize();
	}

	// Native realize runs after all data has been written.
	if (!nRealize(instance)) {
	    doClose();
            throw new MediaException("Unable to realize");
	}

        videoWidth = nGetWidth(instance);
        // A width of 0 leaves videoHeight at 0 as well.
        if (videoWidth != 0) {
            videoHeight = nGetHeight(instance);
        }
	
	synchronized (eventInLock) {
	    // The thread clears this field when it exits, so a later realize starts a new one.
	    if (eventInThread == null) { // Create the thread to read information from eventInStream
		    eventInThread = new EventInThread(this);
		    eventInThread.start();
	    }
	}
    }

    protected final void requestAbortRealize() {
	abort = true;
    }

    protected void doPrefetch() throws MediaException {
        if (!nPrefetch(instance)) {
            throw new MediaException("Unable to prefetch");
        }
    }

    /**
     * The started flag makes a repeated start a no-op that reports success; on Linux and SunOS, a
     * successful start returns only after a one-second wait.
     */
    protected boolean doStart() {
	if (started) {
	    // Already started
	    return true;
	}
        if (!nStart(instance)) {
	    return false;
	}
	started = true;
        if (IS_LINUX || IS_SUNOS) {
	    try {
		Thread.sleep(1000);
	    } catch (InterruptedException e) {
		System.err.println(e.getMessage());
	    }
        }
	return true;
    }
    
    private void sleep(int msec) {
	try {
	    Thread.sleep(msec);
	} catch (Exception e) {}
    }

    /**
     * Stopping an already stopped player does nothing; started is cleared only when the native
     * stop succeeds.
     */
    protected void doStop() throws MediaException {
        if (!started) { 
	    // Already stopped
            return;
        }
        if (!nStop(instance)) {
            throw new MediaException("Failed to stop");
        }
	started = false;
    }

    protected void doDeallocate() {
	nDeallocate(instance);
    }

    /**
     * Releases in order: the video control unregisters from its canvas, the GUI item is dropped,
     * and the socket streams and socket are closed with errors ignored. nClose runs last. Each
     * reference is nulled, so a second call skips them, though nClose runs every time.
     */
    protected void doClose() {
	if (videoControl != null) {
	    ((VidCtrl)videoControl).close();
	}
	mmItem = null;
	try {
	    if (movieOutStream != null) {
		movieOutStream.close();
		movieOutStream = null;
	    }
       } catch (Exception e) {
	   // Ignore
       }
       
       try {
           if (eventInStream != null) {
	       eventInStream.close();
	       eventInStream = null;
	   }
       } catch (Exception e) {
	   // Ignore
       }

       try {
           if (sc != null) {
		sc.close();
		sc = null;
	    }
       } catch (Exception e) {
	   // Ignore
       }


       nClose(instance);
    }

    protected long doSetMediaTime(long now) throws MediaException {
	// The native result is in milliseconds: 1500 becomes 1500000 microseconds; a negative result
	// becomes a MediaException.
	long mediaTime = nSetMediaTimeMilliSeconds(instance, now) * 1000L;
	if (mediaTime < 0L) {
	    throw new MediaException("Error setting media time");
	}
	return mediaTime;
    } 

    protected long doGetMediaTime() {
        int mediaTime = nGetMediaTimeMilliSeconds(instance);
        // Negative native values mean the time is unknown.
        return (mediaTime >= 0) ? mediaTime * 1000L : TIME_UNKNOWN;
    }

    protected long doGetDuration() {
        int duration = nGetDurationMilliSeconds(instance);
        return (duration >= 0) ? duration * 1000L : TIME_UNKNOWN;
    }


    protected Control doGetControl(String type) {
        // Only fully qualified names are recognized; short names such as "VolumeControl" return
        // null.
        if (!type.startsWith("javax.microedition.media.control.")) {
            return null;
        }
        type = type.substring("javax.microedition.media.control.".length());
        // The stop-time and rate controls are the player itself; the other controls are created on
        // first request and reused, with GUIControl and VideoControl sharing one VidCtrl.
        if (type.equals("StopTimeControl")) {
	    return this;
	}
        if (type.equals("RateControl")) {
	    return this;
	}
        if (type.equals("GUIControl") || type.equals("VideoControl")) {
            if (videoControl == null) {
                videoControl = new VidCtrl();
            }
            return videoControl;
        }
        if (type.equals("FramePositioningControl")) {
            if (framePositionControl == null) {
                framePositionControl = new FramePositioningCtrl();
            }
            return framePositionControl;
        }
        if (type.equals("VolumeControl")) {
            if (volumeControl == null) {
                volumeControl = new VolumeCtrl();
            }
            return volumeControl;
        }
        return null;
    }

    /**
     * Each method passes through to native code keyed by the owning player's instance.
     */
    class VolumeCtrl implements VolumeControl {
        public void setMute(boolean mute) {
            nSetMute(instance, mute);
        }

        public boolean isMuted() {
            return nIsMuted(instance);
        }

        /**
         * Levels are clamped to 0..100, so 150 becomes 100. VOLUME_CHANGED is sent only when the
         * level returned by the native setter differs from the level read just before.
         */
        public int setLevel(int level) {
            if (level < 0) {
                level = 0;
            } else if (level > 100) {
                level = 100;
            }
            int currentLevel = getLevel();
            int newLevel = nSetLevel(instance, level);
            if (currentLevel != newLevel) {
                sendEvent(PlayerListener.VOLUME_CHANGED, this);
            }
            return newLevel;
        }

        public int getLevel() {
            return nGetLevel(instance);
        }
    }
    
     private VolumeControl volumeControl;
     private VideoControl videoControl;
     private FramePositioningControl framePositionControl;
     private StopTimeControl stopTimeControl;


    // Notify listeners that the display size changed
    void sendSizeChangedEvent() {
        // The event carries the shared VidCtrl, which is null if no video control has been
        // requested.
        sendEvent(PlayerListener.SIZE_CHANGED, videoControl);
    }

    
     /**
      * A native failure is only printed and not reported to the caller.
      */
     public void doSetStopTime(long stopTime) {
        boolean res = nSetStopTime(instance, stopTime);
	if (!res) {
	    System.err.println("Failed to set StopTime");
	}
    }

     /**
      * Rates are passed to and from native code without checks or clamping.
      */
     public int setRate(int millirate) {
	 return nSetRate(instance, millirate);
     }

     public int getRate() {
	 return nGetRate(instance);
     }

     public int getMaxRate() {
	 return nGetMaxRate(instance);
     }

     public int getMinRate() {
	 return nGetMinRate(instance);
     }

     /**
      * Static, so they are shared by all players; each setMmItemLabel overload rebuilds the label
      * from both.
      */
     private static String focusLabel;
     private static String zoomLabel;
     /**
      * Works only in GUI primitive mode. Focus values 1000, 2000, 4000 and Integer.MAX_VALUE map
      * to F/M1 through F/M4, -1000 to F/A and -1005 to F/A(L); any other value gives an empty
      * focus label.
      */
     public void setMmItemLabel(int focus) {
	 if (mmItem != null) {

	     switch (focus) {
	     case 1000:
		 focusLabel = "F/M1";
		 break;
	     case 2000:
		 focusLabel = "F/M2";
		 break;
	     case 4000:
		 focusLabel = "F/M3";
		 break;
	     case Integer.MAX_VALUE:
		 focusLabel = "F/M4";
		 break;
	     case -1000:
		 focusLabel = "F/A";
		 break;
	     case -1005:
		 focusLabel = "F/A(L)";
		 break;
	     default:
		 focusLabel = "";
	     }
	     mmItem.setLabel(focusLabel + 
			     ((zoomLabel != null)?
			      (" " + zoomLabel) : ""));
	     mmItem.mmRepaint();
	 }
     }

     public void setMmItemLabel(int opticalZoom, int digitalZoom) {
	 if (mmItem != null) {
	     // Zoom is the product of two percentages: optical 200 and digital 150 give 3.0 and the
	     // label "*3.0 DZ*1.5". Optical 200 with digital 100 gives "*2.0", and both at 100 give an
	     // empty zoom label.
	     float zoom = (float)((opticalZoom/100.0) * (digitalZoom/100.0));
	     String label = "";
	     if (digitalZoom != 100) {
		 zoomLabel = "*" + zoom + " DZ*" + (digitalZoom/100.0);
	     } else if (zoom != 1.0) {
		 zoomLabel = "*" + zoom;
	     } else {
		 zoomLabel = "";
	     }
	     
	     label = ((focusLabel != null)?
		      (focusLabel + "  ") : "") +
		 zoomLabel;
	     mmItem.setLabel(label);
	     mmItem.mmRepaint();
	 }
     }

    /**
     * Item returned in USE_GUI_PRIMITIVE mode. Its paint draws no pixels itself and instead places
     * the native video at the region derived from the Graphics translation and clip.
     */
    class MMItem extends CustomItem {	

	/**
	 * Last translation and size seen by paint; a change triggers invalidate.
	 */
	private int savedX, savedY, savedW, savedH;

	public MMItem() {
	    super("");
	}
	void mmRepaint() {
	    try {
		invalidate();
		repaint();
	    } catch (Exception ex) {}

	}

	protected void paint(Graphics g, int w, int h) {
	    int tx = g.getTranslateX();
	    int ty = g.getTranslateY();
	    int cx = g.getClipX();
	    int cy = g.getClipY();
	    int cw = g.getClipWidth();
	    int ch = g.getClipHeight();
	    
	    // The destination keeps the item's x translation and width; only its vertical extent and
	    // the matching source rows are trimmed to the clip.
	    int dstY = 0;
	    int dstH = dh;	    
	    int srcX = 0, srcY = 0, srcW = videoWidth, srcH = videoHeight;

	    if (cy > dh) {
		// Painting is out of current window bounds
		return;
	    } else if (-cy > ch) {
		// Painting is out of current window bounds
		return;
	    } else {
		dstY = ty;
		// A clip starting below the top cuts the top of the video: with dh 100, videoHeight 50, ty
		// 10, cy 20 and ch 200, dstY is 30 and dstH is 80. srcY is then 50 minus 40, that is 10,
		// and srcH is 40.
		if (cy > 0) {
		    dstY += cy;
		    dstH -= cy;
		    if (dstH > ch) {
			dstH = ch;
		    }
		    if (dstY + dstH > CANVAS_HEIGHT) {
			dstH = CANVAS_HEIGHT - dstY;
		    }
		    srcY = videoHeight - (dstH * videoHeight/dh);
		    srcH -=  srcY;
		} else {
		    // A clip ending above the bottom cuts the bottom rows: with dh 100, videoHeight 50, cy
		    // 0 and ch 60, dstH is 60. srcY works out as -20, so srcH becomes 30 and the source
		    // starts at row 0.
		    if ((dstH > (cy + ch))) {
			dstH = cy + ch;
			if (dstY + dstH > CANVAS_HEIGHT) {
			    dstH = CANVAS_HEIGHT - dstY;
			}
			srcY = videoHeight - (dstH * videoHeight/dh);
			srcY = - srcY;
			srcH +=  srcY;
			srcY = 0;
		    }		    		    
		}
	    }	   
	    
	    // This writes the shared display width, so the clamp persists beyond this paint.
	    if (dw > SCREEN_WIDTH) { // Clamp the width to the screen
		dw = SCREEN_WIDTH;
	    }

	    if (dstH == 0) {
		// Painting is out of current window bounds
		return;
	    }
	    if (dstY + dstH > CANVAS_HEIGHT) {
		dstH = CANVAS_HEIGHT - dstY;
	    }
	    
	    // The full-display bounds are used only in full-screen mode when no GUI item exists.
	    if (!fsmode || mmItem != null) {
		nSetBounds(instance, srcX, srcY, srcW, srcH, tx, dstY, dw, dstH);	
	    } else {
		nSetBounds(instance, 0, 0, videoWidth, videoHeight, 0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
	    }
	    nSetVisible(instance, pvis);
	    
	    // Invalidating on a geometry change lets the form lay the item out again with the new
	    // size.
	    if (tx != savedX || ty != savedY || w != savedW || h != savedH) {
		savedX = tx;
		savedY = ty;		
		savedW = w;
		savedH = h;
		invalidate();
	    }    		
	}
 
	protected int getMinContentWidth() { 
	    return 16; 
	}

	protected int getMinContentHeight() { 
	    return 16; 
	}

	/**
	 * Preferred size follows the current display size set through VidCtrl.
	 */
	protected int getPrefContentWidth(int h) { 
	    return dw;
	}

	protected int getPrefContentHeight(int w) { 
	    return dh; 
	}

	/**
	 * Hiding the item hides the native video and zeroes its bounds, so it does not remain on
	 * screen while the item is off screen.
	 */
	protected void hideNotify() {
	    nSetVisible(instance, false);
	    nSetBounds(instance, 0, 0, 0, 0, 0, 0, 0, 0);
	    super.hideNotify();
	}	
    } 



    /**
     * mode stays -1 until initDisplayMode, and checkState rejects other calls before that. In
     * canvas mode the control registers with an MMHelper as a painter; in GUI mode it drives an
     * MMItem.
     */
    class VidCtrl implements VideoControl, MIDPVideoPainter {
        private Canvas canvas;
        private boolean cvis;
        private boolean closed;
	private int mode = -1;
	private MMHelper mmh = null;
	
	VidCtrl() {
	    // The display size starts at the video size clamped to the screen; videoWidth and
	    // videoHeight are still 0 if the control is created before realize.
	    dw = (videoWidth > SCREEN_WIDTH)?  SCREEN_WIDTH : videoWidth;
	    dh = (videoHeight > SCREEN_HEIGHT)? SCREEN_HEIGHT : videoHeight;
	}

        public Object initDisplayMode(int mode, Object container) {
	    // The display mode can be set only once per control.
	    if (this.mode != -1) {
		throw new IllegalStateException("mode already set");
	    }
	    if (mode == USE_DIRECT_VIDEO) {
                if (!(container instanceof Canvas)) {
		    throw new IllegalArgumentException(
	                "container needs to be a Canvas for USE_DIRECT_VIDEO"
		    );
                }
		if (mmh == null) {
		    // Canvas mode needs the helper from MIDPRendererCanvasBuddy; without it the call fails
		    // with a RuntimeException.
		    mmh = MIDPRendererCanvasBuddy.getMMHelper();
		    if (mmh == null) {
			throw new RuntimeException(
		                   "initDisplayMode: unable to set the display mode"
                                   );
		    }
		}
	        this.mode = mode;
                fsmode = false;
		cvis = true;
		canvas = (Canvas)container;
   	        nInitDisplayMode(instance, mode, 
				 "Canvas" + Integer.toHexString(container.hashCode()) );
	        // Video starts hidden in canvas mode until the application calls setVisible(true).
	        setVisible(false);
	        setDisplayLocation(dx, dy);
		mmh.registerPlayer(canvas, this);
		return null;
	    } else if (mode == USE_GUI_PRIMITIVE) {
		// A null container or exactly the string "javax.microedition.lcdui.Item" is accepted.
		if (container != null && (
		    !(container instanceof String) ||
		    !container.equals("javax.microedition.lcdui.Item")
		   )) {
		    throw new IllegalArgumentException("container not valid");
		}
		this.mode = mode;
                fsmode = false;
		mmItem = new MMItem();
   	        nInitDisplayMode(instance, mode, ":" + Integer.toHexString(mmItem.hashCode()));

		// Bounds are zero until the first paint of the item supplies real ones.
		nSetBounds(instance, 0, 0, 0, 0, 0, 0, 0, 0);
	        setVisible(true);	    
		return mmItem;
	    }
	    throw new IllegalArgumentException("unsupported mode");
	}

        /**
         * Ignored in GUI mode. During full screen the location goes to the saved fields and takes
         * effect when full screen ends.
         */
        public void setDisplayLocation(int x, int y) {
	    checkState();
	    if (mode != USE_DIRECT_VIDEO) {
		return;
	    }
	    if (fsmode) {
                synchronized(dispBoundsLock) {
                    tmpdx = x;
                    tmpdy = y;
                }
	    } else {
                synchronized(dispBoundsLock) {
                    dx = x;
                    dy = y;
                }
                clipAndDraw(dx, dy, dw, dh);
	    }
        }

	private void checkState() {
	    if (mode == -1) {
		throw new IllegalStateException(
		                        "initDisplayMode not called yet");
	    }
	}

        /**
         * Clips the destination rectangle to the screen and removes the matching part of the
         * source. With videoWidth 160, dw 320 and dx -40, srcX is 20, srcW 140, dstW 280 and dstX
         * 0. With SCREEN_WIDTH 240, dx 0 and dw 320, the 80 overflowing pixels cut srcW by 40 to
         * 120 and dstW to 240.
         */
        private void clipAndDraw(int dx, int dy, int dw, int dh) {
	    if (fsmode && mmItem == null) 
	    	return;
	    int srcX = 0, srcY = 0;
	    int srcW  = videoWidth, srcH = videoHeight;
	    int dstX = dx, dstY = dy;
	    int dstW = dw, dstH = dh;	    
            if (dstX < 0) {
		srcX = (-dstX) * videoWidth/dw;
                srcW -= srcX;
                dstW += dstX;
                dstX = 0;
            }
            if (dstY < 0) {
		srcY = (-dstY) * videoHeight/dh;
                srcH -= srcY;
                dstH += dstY;
                dstY = 0;
            }
            if (dstX + dstW > SCREEN_WIDTH) {
		int diff = dstW + dstX - SCREEN_WIDTH;
                srcW -= diff * videoWidth/dw;
                dstW -= diff;
            }
            if (dstY + dstH > CANVAS_HEIGHT) {
		int diff = dstH + dstY - CANVAS_HEIGHT;
		srcH -= diff * videoHeight/dh;
		dstH -= diff;
            }
	    // Bounds are sent only in GUI mode or while the canvas video is shown.
	    if (canvas == null || cvis) {
                nSetBounds(instance, srcX, srcY, srcW, srcH, dstX, dstY, dstW, dstH);
	    }
        }

        public int getDisplayX() {
            return dx;
        }

        public int getDisplayY() {
            return dy;
        }

        public void paintVideo(Graphics g) {
	    // After hideVideo, canvas paints no longer update the native bounds.
	    if (!cvis) {
                return;
	    }
	    clipAndDraw(dx, dy, dw, dh);
        }

        public void showVideo() {
	    // showVideo and hideVideo affect only canvas mode.
	    if (canvas != null) {
		cvis = true;
            }
        }

        public void hideVideo() {
	    if (canvas != null) {
		cvis = false;
            }
        }

        public void setVisible(boolean v) {
	    checkState();
            // The flag is kept for MMItem.paint, and the canvas repaint lets paintVideo reapply
            // bounds.
            pvis = v;
            nSetVisible(instance, v);
	    if (canvas != null && cvis) {
		canvas.repaint();
	    }
        }

        public void setDisplaySize(int width, int height) 
		throws MediaException {
	    checkState();
	    if (width < 1 || height < 1) {
		throw new IllegalArgumentException("Invalid size");
	    }
	    // Only GUI mode clamps the width to the screen; canvas mode relies on clipAndDraw.
	    if (mode == USE_GUI_PRIMITIVE &&
		width > SCREEN_WIDTH) {
		// Clamp the width to the screen
		width = SCREEN_WIDTH;
	    }
            // The change is judged against the current dw and dh even in full screen, where the
            // new size is only saved for later.
            boolean sizeChanged = (dw != width) || (dh != height);
	    if (fsmode) {
                synchronized(dispBoundsLock) {
                    tmpdw = width;
                    tmpdh = height;
                }
	    } else {
                synchronized(dispBoundsLock) {
                    dw = width;
                    dh = height;
                }
		if (mmItem != null) {
		    mmItem.mmRepaint();
                } else {
		    clipAndDraw(dx, dy, dw, dh);
	        }
	    }
	    if (sizeChanged) {
		sendSizeChangedEvent();
	    }
        }

        public void setDisplayFullScreen(boolean fullScreenMode) 
		throws MediaException {
	    checkState();
            // Entering full screen saves the rectangle, and in canvas mode covers the whole
            // display. Leaving restores the saved rectangle, including any location or size set
            // meanwhile. Each actual change sends SIZE_CHANGED.
            if (fsmode != fullScreenMode) {
                fsmode = fullScreenMode;
                if (fsmode) { // Backup display attributes.
                    synchronized(dispBoundsLock) {
                        tmpdx = dx;
                        tmpdy = dy;
                        tmpdw = dw;
                        tmpdh = dh;
                    }
                    if (canvas != null) { // Set bounds to full screen dimensions
                        synchronized(dispBoundsLock) {
                            dx = 0;
                            dy = 0;
                            dw = SCREEN_WIDTH;
                            dh = SCREEN_HEIGHT;
                        }
                        nSetBounds(instance, 0, 0, videoWidth, videoHeight, 0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
		    }
		} else {                    
                    synchronized(dispBoundsLock) {
                        dx = tmpdx;
                        dy = tmpdy;
                        dw = tmpdw;
                        dh = tmpdh;
                    }
                    if (canvas != null) { // Restore the saved bounds
                        clipAndDraw(dx, dy, dw, dh);
                    } else if (mmItem != null) {
			mmItem.mmRepaint();
		    }
		}
		sendSizeChangedEvent();
            }
	    
        }


        public int getDisplayWidth() {
	    checkState();
            return dw;
        }

        public int getDisplayHeight() {
	    checkState();
            return dh;
        }

        public int getSourceWidth() {
            // Return the video size
            return videoWidth;
        }

        public int getSourceHeight() {
            // Return the video size
            return videoHeight;
        }

        public byte[] getSnapshot(String imageType) 
	    throws MediaException, SecurityException {
	    checkState();
            int encoding, quality, snapshotSize;
	    // The snapshot permission check is skipped after disableVidSnapPermission(true).
	    if (!ammsCamera) {
		PermissionAccessor.checkPermissions(PermissionAccessor.PERMISSION_SNAPSHOT);
	    }
            if (imageType == null) {
                encoding = JPEG_FORMAT;
                quality = 80;
                // Buffer sizes are estimates from the source size: for 160x120 video, JPEG gets 4
                // bytes per pixel (76800) and PNG gets 63 + (160*3+6)*120 (58383).
                snapshotSize = videoWidth*videoHeight*4;
            } else {
		LocatorParser lp = new LocatorParser(imageType);
		String key = lp.getParameter();
		// The first parameter must be encoding, with value jpeg or png; further parameters are
		// then read in any order.
		if (key == null || !key.equals("encoding")) {
		    throw new MediaException("Expected 'encoding' property ...");
		}
		String value = lp.getValue();
		if (value.equals("jpeg")) {
		    encoding = JPEG_FORMAT;
		    quality = 80;
		    snapshotSize = videoWidth*videoHeight*4;
		} else if (value.equals("png")) {
		    encoding = PNG_FORMAT;
		    quality = 100;
		    snapshotSize = 63 + ((videoWidth * 3) + 6)*videoHeight;
		} else {
		    throw new MediaException("Invalid property value" + key + "=" + value);
		}
                while ((key = lp.getParameter()) != null) {
		    value = lp.getValue();
		    if (key.equals("quality")) {
			try {
			    quality = Integer.parseInt(value);
			} catch (Exception e) {
			    quality = -1;
			}
			// Quality must be 1..100; a value that does not parse becomes -1 and is rejected.
			if (!(quality > 0 && quality <= 100)) {
			    throw new MediaException("Invalid property value" + key + "=" + value);
			}
		    } else if (key.equals("width")) {
			int reqWidth;
			try {
			    reqWidth = Integer.parseInt(value);
			} catch (Exception e) {
			    reqWidth = -1;
			}
			// A width or height other than the source size is rejected; unknown keys are ignored.
			if (reqWidth != videoWidth) {
			    // only the source width is supported
			    throw new MediaException("Invalid property value" + key + "=" + value);
			}
		    } else if (key.equals("height")) {
			int reqHeight;
			try {
			    reqHeight = Integer.parseInt(value);
			} catch (Exception e) {
			    reqHeight = -1;
			}
			if (reqHeight != videoHeight) {
			    // only the source height is supported
			    throw new MediaException("Invalid property value" + key + "=" + value);
			}
		    }
		}
            }
            byte[] snapshot = new byte[snapshotSize];
	    int len = nGetSnapshot(instance, videoWidth, videoHeight, 
				   encoding, quality, snapshot);
	    // The full buffer is returned without trimming to len, or null when the native call
	    // reports no data.
	    return (len > 0)? snapshot : null;
        }

        /**
         * Unregisters from the canvas helper at most once and only in canvas mode.
         */
        synchronized void close() {
            if (!closed && canvas != null)
                mmh.unregisterPlayer(canvas, this);

            closed = true;
        }
    }   // End class VidCtrl

    class FramePositioningCtrl implements FramePositioningControl {
        public int seek(int frameNumber) {
            return nSeek(instance, frameNumber);
        }

        public int skip(int framesToSkip) {
             return nSkip(instance, framesToSkip);
        }

        /**
         * A negative frame gives TIME_UNKNOWN; a native result of -1 stays -1, and other results
         * are scaled from milliseconds to microseconds.
         */
        public long mapFrameToTime(int frameNumber) {
            long time = TIME_UNKNOWN;
	    if (frameNumber >= 0) {
		time = nMapFrameToTimeMilliSec(instance, frameNumber);
		if (time != -1) { // Not unknown time
		    time *= 1000;
		}
            }
            return time;
        }

        /**
         * Negative times return -1 without a native call; other times are passed to native code
         * unscaled.
         */
        public int mapTimeToFrame(long mediaTime) {
	    if (mediaTime < 0L) {
		return -1;
	    }
	    return nMapTimeToFrame(instance, mediaTime);
        }

   
    }   // End class FramePositioningCtrl

    /**
     * Reads records of an int event and a long media time until the player is closed or the stream
     * is gone. An IOException nulls the stream, which ends the loop, while other exceptions are
     * swallowed and reading continues.
     */
    static class EventInThread extends Thread {
	private final JavaMPEG1Player2 player;
	
        EventInThread(JavaMPEG1Player2 player) {
            this.player = player;
       } 

        public void run() {			
	    while (player.state != CLOSED && player.eventInStream != null) { 
		// Sequentially read events from the eventInStream in a while loop and handle it
		try {
		    int event = player.eventInStream.readInt();
		    long mediaTime = player.eventInStream.readLong();
		    // Only negative codes with a non-negative media time are handled; other records are
		    // skipped.
		    if (event < 0 && mediaTime >= 0) {
		    if (event == STREAM_END_OF_MEDIA) {
			player.started = false;
			// Send EOM event to player listeners
			player.sendEvent(PlayerListener.END_OF_MEDIA, new Long(mediaTime));
		    } else if (event == STREAM_STOPPED_AT_TIME) {
			// Stopping at the stop time moves the player back to PREFETCHED and clears the stop
			// time to Long.MAX_VALUE before listeners are told.
			player.started = false;
			// Send STOPPED_AT_TIME event to player listeners
			player.updateTimeBase(false);
			player.state = PREFETCHED; // reset
			player.stopTime = Long.MAX_VALUE;	       
			player.sendEvent(PlayerListener.STOPPED_AT_TIME, new Long(mediaTime));
		    } else if (event == STREAM_ERROR) {
				// Send ERROR event to player listeners
			player.sendEvent(PlayerListener.ERROR, "Error playing video");
		    } else if (event == STREAM_DURATION_UPDATED) {
			player.sendEvent(PlayerListener.DURATION_UPDATED, new Long(mediaTime));
		    }
		    }
		} catch (IOException e) {
		    player.eventInStream = null;
		    // Simply return from this thread
		} catch (Exception e) {
		}
	    }
	    
	    // Clearing the field under eventInLock lets a later doRealize start a new reader.
	    synchronized (player.eventInLock) {
		player.eventInThread = null;
	    }
	    
        } //end of run    
    } // end of EventInThread

    /**
     * When true, getSnapshot skips its permission check; it is set through VideoControlProxyImpl.
     */
    private boolean ammsCamera = false;

    void disableVidSnapPermission(boolean bool) {
        ammsCamera = bool;
    }

    static {
	// Installs the proxy when the class loads, so the package can reach disableVidSnapPermission
	// through VideoControlProxy.
	VideoControlProxy.vidCtrProxy = new VideoControlProxyImpl();
    }
      
    /**
     * disableSnapPermission forwards to the player, and setIsOwnerTrusted does nothing.
     */
    static class VideoControlProxyImpl 
    extends VideoControlProxy {
        public void disableSnapPermission(JavaMPEG1Player2 player, boolean b) {
            player.disableVidSnapPermission(b);
        }
	public void setIsOwnerTrusted(JavaMPEG1Player2 player, boolean f) {
	    // N/A
	}
    }
}
