// Stand-in for the JSR-135 PlayerListener in full; it replaces MicroEmulator's, whose values it keeps.
package javax.microedition.media;

/**
 * JSR-135 also defines device, buffering and recording events, which this stub lacks.
 */
public interface PlayerListener {
    String STARTED = "started";
    String STOPPED = "stopped";
    String STOPPED_AT_TIME = "stoppedAtTime";
    String END_OF_MEDIA = "endOfMedia";
    String DURATION_UPDATED = "durationUpdated";
    String VOLUME_CHANGED = "volumeChanged";
    String SIZE_CHANGED = "sizeChanged";
    String ERROR = "error";
    String CLOSED = "closed";

    void playerUpdate(Player player, String event, Object eventData);
}
