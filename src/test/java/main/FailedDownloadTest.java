package main;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J1: a failed download. The URLs are read once per JVM, so this class runs in its own. */
class FailedDownloadTest {

    @Test
    void colourTableOfTheWrongSizeDisablesThePluginWithItsReason() throws Exception {
        String arch = System.getProperty("os.arch").contains("aarch64") ? "linux-arm64" : "linux64";
        String wrongSize = TestServer.DOWNLOADS.base() + "/cdn/ffmpeg-" + arch + ".zip";
        System.setProperty("cineframe.lut.url", wrongSize);
        try (TestServer s = TestServer.start()) {
            assertFalse(s.plugin.isEnabled());
            assertTrue(s.logged("Wrong LUT size from server"), s.log.toString());
            assertFalse(s.logged("CineFrame enabled"));
            // No executor was set: the server answers with the command's usage.
            assertEquals(List.of("/pause [id]"), s.console("pause"));
        } finally {
            TestServer.DOWNLOADS.pointPluginHere();
        }
    }
}
