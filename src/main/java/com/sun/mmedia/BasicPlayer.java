/*
 * Implements the JSR-135 Player life cycle and StopTimeControl for a concrete subclass that
 * supplies the do* hooks along with realize() and deallocate(). The public methods check the
 * state, call the hooks and move the state through UNREALIZED, REALIZED, PREFETCHED, STARTED and
 * CLOSED. Events go to the listeners through sendEvent. start reaches realize through prefetch,
 * and the state-changing methods are synchronized, so the listeners they notify run with the
 * player's lock held.
 */
package com.sun.mmedia;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * The JSR-135 Player state machine over the do* hooks that a player implements.
 */
public abstract class BasicPlayer implements Player, StopTimeControl {
    private static final TimeBase systemTimeBase = new TimeBase() {
        public long getTime() {
            return System.currentTimeMillis() * 1000;
        }
    };

    protected int state = UNREALIZED;
    protected DataSource source;
    protected SourceStream stream;
    /**
     * Protected so that the subclass's deallocate() can clear it and cancel a pending restart.
     */
    protected boolean loopAfterEOM;
    protected long stopTime = RESET;
    /**
     * Counts the plays left, including the current one. 1 plays once, -1 plays for ever, and
     * sendEvent counts it down on each END_OF_MEDIA.
     */
    private int loopCount = 1;
    private final String[] ctrlNames;
    private final Vector listeners = new Vector();

    protected BasicPlayer(String[] ctrlNames, int[] ctrlValues) {
        this.ctrlNames = ctrlNames;
    }

    protected abstract void doPrefetch() throws MediaException;
    protected abstract boolean doStart();
    protected abstract void doStop() throws MediaException;
    protected abstract void doClose();
    protected abstract long doSetMediaTime(long now) throws MediaException;
    protected abstract long doGetMediaTime();
    protected abstract long doGetDuration();
    protected abstract Control doGetControl(String type);
    public abstract void doSetStopTime(long stopTime);

    /** Keeps and connects the source that the player plays. */
    public void setSource(DataSource source) throws IOException {
        this.source = source;
        source.connect();
    }

    /**
     * With unrealized false, only a closed player is refused. With true, an unrealized one is
     * refused as well, for calls that need realize to have run.
     */
    protected void chkClosed(boolean unrealized) {
        if (state == CLOSED || (unrealized && state == UNREALIZED)) {
            throw new IllegalStateException("player is " + (state == CLOSED ? "closed" : "unrealized"));
        }
    }

    /** A source whose locator names a protocol needs the Connector permission of that protocol. */
    protected void checkPermissions() {
        String locator = (source == null) ? null : source.getLocator();
        int colon = (locator == null) ? -1 : locator.indexOf(':');
        if (colon > 0) {
            PermissionAccessor.checkPermission("javax.microedition.io.Connector." + locator.substring(0, colon));
        }
    }

    public int getState() {
        return state;
    }

    public synchronized void prefetch() throws MediaException {
        chkClosed(false);
        // The Player state constants rise from UNREALIZED to STARTED, so this also makes prefetch
        // a no-op while started. CLOSED was already refused above.
        if (state >= PREFETCHED) {
            return;
        }
        realize();
        doPrefetch();
        state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        chkClosed(false);
        if (state == STARTED) {
            return;
        }
        prefetch();
        // A false return leaves the state PREFETCHED, and no STARTED event is sent.
        if (!doStart()) {
            throw new MediaException("Unable to start");
        }
        state = STARTED;
        updateTimeBase(true);
        sendEvent(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public synchronized void stop() throws MediaException {
        chkClosed(false);
        if (state != STARTED) {
            return;
        }
        doStop();
        state = PREFETCHED;
        updateTimeBase(false);
        sendEvent(PlayerListener.STOPPED, new Long(getMediaTime()));
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        // deallocate() runs before doClose so that resources are freed through the usual path. The
        // CLOSED event, with null data, goes out only after the state is CLOSED.
        deallocate();
        doClose();
        state = CLOSED;
        sendEvent(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        chkClosed(true);
        // Negative times become 0. Holding times past the end, for example 9000000 down to 1600000
        // for a 1.6 s clip, is left to doSetMediaTime, whose result is returned.
        return doSetMediaTime((now < 0) ? 0 : now);
    }

    public long getMediaTime() {
        chkClosed(false);
        return (state < REALIZED) ? TIME_UNKNOWN : doGetMediaTime();
    }

    public long getDuration() {
        chkClosed(false);
        return (state < REALIZED) ? TIME_UNKNOWN : doGetDuration();
    }

    public String getContentType() {
        chkClosed(true);
        return source.getContentType();
    }

    /** -1 loops for ever. */
    public synchronized void setLoopCount(int count) {
        // Refused while started, or with 0. A negative count such as -5 also loops for ever,
        // because only counts above 1 are counted down.
        chkClosed(false);
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener l) {
        chkClosed(false);
        if (l != null) {
            listeners.addElement(l);
        }
    }

    public void removePlayerListener(PlayerListener l) {
        chkClosed(false);
        listeners.removeElement(l);
    }

    /**
     * Sends the event to every listener in order. END_OF_MEDIA while started makes the player
     * PREFETCHED, and starts it again from 0 while loops remain and deallocate() has not
     * cleared loopAfterEOM.
     */
    protected void sendEvent(String type, Object data) {
        // Example with loopCount 2: the first END_OF_MEDIA sets loopAfterEOM and drops the count
        // to 1, so playback restarts from 0. The second finds the count at 1, clears the flag, and
        // the player stays PREFETCHED. END_OF_MEDIA arriving while not STARTED is passed on
        // without these changes.
        boolean eom = type.equals(PlayerListener.END_OF_MEDIA) && state == STARTED;
        if (eom) {
            state = PREFETCHED;
            updateTimeBase(false);
            loopAfterEOM = (loopCount != 1);
            if (loopCount > 1) {
                loopCount--;
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, type, data);
        }
        if (eom && loopAfterEOM) {
            try {
                // The stream rewinds to 0 before start(). start finds the player PREFETCHED, so
                // its prefetch returns at once.
                doSetMediaTime(0);
                // The flag is read again after the seek, so a deallocate() that cleared it in the
                // meantime stops the restart.
                if (loopAfterEOM) {
                    start();
                }
            } catch (MediaException e) {
                // A failed seek or restart is reported as an ERROR event carrying the exception
                // message, instead of being thrown to the caller of sendEvent.
                sendEvent(PlayerListener.ERROR, e.getMessage());
            }
        }
    }

    public Control getControl(String type) {
        if (type == null) {
            throw new IllegalArgumentException("null control type");
        }
        chkClosed(true);
        // Short names get the standard package, so RateControl and
        // javax.microedition.media.control.RateControl reach the same hook lookup.
        if (type.indexOf('.') < 0) {
            type = "javax.microedition.media.control." + type;
        }
        return doGetControl(type);
    }

    public Control[] getControls() {
        chkClosed(true);
        Vector v = new Vector();
        for (int i = 0; i < ctrlNames.length; i++) {
            Control c = getControl(ctrlNames[i]);
            // contains compares with equals, so one control reachable under two names, such as the
            // video control also returned for GUIControl, is listed once.
            if (c != null && !v.contains(c)) {
                v.addElement(c);
            }
        }
        Control[] controls = new Control[v.size()];
        v.copyInto(controls);
        return controls;
    }

    public synchronized void setStopTime(long time) {
        chkClosed(true);
        // Once the player has started with a stop time pending, the time can't be changed until
        // stopTime is back to RESET. Before start it can be replaced freely.
        if (state == STARTED && stopTime != RESET) {
            throw new IllegalStateException("stop time already set");
        }
        stopTime = time;
        doSetStopTime(time);
    }

    public long getStopTime() {
        return stopTime;
    }

    /** Only the system TimeBase, in microseconds from the system clock, is taken. */
    public void setTimeBase(TimeBase master) throws MediaException {
        chkClosed(true);
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        // Nothing is stored: null and the system TimeBase are accepted as no-ops, and any other
        // TimeBase is refused.
        if (master != null && master != systemTimeBase) {
            throw new MediaException("only the system TimeBase is supported");
        }
    }

    public TimeBase getTimeBase() {
        chkClosed(true);
        return systemTimeBase;
    }

    /**
     * Called when the player starts or stops. The native clock follows the system TimeBase,
     * the only one taken, so there is nothing to bring in step.
     */
    protected void updateTimeBase(boolean started) {
    }
}
