// Stand-in for the JSR-135 SourceStream, which MicroEmulator's media subset lacks.
package javax.microedition.media.protocol;

import java.io.IOException;

/**
 * JSR-135's SourceStream also extends Controllable and has getContentDescriptor, getTransferSize
 * and tell.
 */
public interface SourceStream {
    int NOT_SEEKABLE = 0;
    int SEEKABLE_TO_START = 1;
    int RANDOM_ACCESSIBLE = 2;

    int read(byte[] b, int off, int len) throws IOException;
    long getContentLength();
    int getSeekType();
    long seek(long where) throws IOException;
}
