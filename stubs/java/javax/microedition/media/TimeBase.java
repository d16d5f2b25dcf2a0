// Stand-in for the JSR-135 TimeBase, which MicroEmulator's media subset lacks.
package javax.microedition.media;

public interface TimeBase {
    long getTime();
}
