/*
 * Declares a closeable source that hands out BufferedImage frames one at a time, can restart or
 * stop, and reports end state, audio and pack manager.
 */
package main;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;

/**
 * Minimal interface for video frame providers.
 */
public interface FrameProvider extends Closeable {
    boolean hasAudio();
    MediaResourcePackManager getPackManager();
    boolean isEnded();
    void stopFrames();
    void restartFromBeginning() throws IOException;
    BufferedImage readNextFrame() throws IOException;
}
