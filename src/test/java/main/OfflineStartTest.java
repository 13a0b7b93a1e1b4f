/*
 * Starts the plugin with a TurboJPEG library already in its native cache while the release site
 * points at a port where nothing listens. It then checks that the plugin still enables and logs
 * that it loaded the cached file.
 */
package main;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/** J1 with the release site unreachable. TurboJPEG loads once per JVM, so this class runs in its own. */
class OfflineStartTest {

    @Test
    void cachedTurboJpegIsLoadedWhenTheReleaseSiteCannotBeReached() throws Exception {
        // The cached library is copied from an x86-64 system path, so the check is skipped on ARM.
        assumeFalse(System.getProperty("os.arch").contains("aarch64"));
        File folder = TestServer.newFolder();
        Path cached = folder.toPath().resolve("plugins/CineFrame/native/turbojpeg/2.1.5/linux-x86_64/libturbojpeg.so");
        Files.createDirectories(cached.getParent());
        Files.copy(Path.of("/usr/lib/x86_64-linux-gnu/libturbojpeg.so.0").toRealPath(), cached);
        // Binding port 0 picks a free port, and closing the socket at once leaves connections to
        // it refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("cineframe.turbojpeg.releases", "http://localhost:" + closed.getLocalPort() + "/releases");
        }
        try (TestServer s = TestServer.startIn(folder)) {
            assertTrue(s.plugin.isEnabled(), s.log.toString());
            // The log line must name the exact absolute path the library was copied to.
            assertTrue(s.logged("[TurboJpegBootstrap] using cached native: " + cached.toFile().getAbsolutePath()), s.log.toString());
        } finally {
            TestServer.DOWNLOADS.pointPluginHere();
        }
    }
}
