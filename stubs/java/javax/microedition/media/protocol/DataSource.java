// Stand-in for the JSR-135 DataSource, which MicroEmulator's media subset lacks.
package javax.microedition.media.protocol;

import java.io.IOException;

/**
 * Unlike JSR-135, this does not implement Controllable, so it has no getControls or getControl.
 */
public abstract class DataSource {
    private final String locator;

    public DataSource(String locator) {
        this.locator = locator;
    }

    public String getLocator() {
        return locator;
    }

    public abstract String getContentType();
    public abstract void connect() throws IOException;
    public abstract void disconnect();
    public abstract void start() throws IOException;
    public abstract void stop() throws IOException;
    public abstract SourceStream[] getStreams();
}
