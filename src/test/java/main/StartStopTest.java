/*
 * Starts the plug-in through TestServer and checks what start and stop leave behind. The first
 * test starts twice in one folder. The first start must produce these: a config.yml, an executable
 * ffmpeg in the data folder that is byte-identical to the system's, a media folder, turbojpeg
 * unpacked on machines other than aarch64, and fixed console replies. The second start must leave
 * ffmpeg's modification time untouched. The second test plays a clip to a joined player and then
 * disables the plug-in. It then checks that PacketEvents is terminated, that child processes end
 * and that no more map packets arrive.
 */
package main;

import com.github.retrooper.packetevents.PacketEvents;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J1 start and J11 stop. */
class StartStopTest {

    @Test
    void startDownloadsWhatItNeedsRegistersTheCommandsAndReusesFfmpegNextTime() throws Exception {
        File folder = TestServer.newFolder();
        File data = new File(folder, "plugins/CineFrame");
        File ffmpeg = new File(data, "ffmpeg");
        try (TestServer s = TestServer.startIn(folder)) {
            assertTrue(s.plugin.isEnabled());
            assertTrue(s.logged("CineFrame enabled"));
            assertTrue(PacketEvents.getAPI().isInitialized());
            assertTrue(Files.readString(new File(data, "config.yml").toPath()).contains("datapack-port: 25564"));
            // toRealPath resolves /usr/bin/ffmpeg if it is a symlink, so the real binary's bytes
            // are compared.
            assertArrayEquals(Files.readAllBytes(Path.of("/usr/bin/ffmpeg").toRealPath()), Files.readAllBytes(ffmpeg.toPath()));
            assertTrue(ffmpeg.canExecute());
            assertTrue(new File(data, "media").isDirectory());
            // Runs only off aarch64 and expects exactly one folder under native/turbojpeg holding
            // a library above 200,000 bytes.
            if (!System.getProperty("os.arch").contains("aarch64")) {
                File[] tags = new File(data, "native/turbojpeg").listFiles();
                assertEquals(1, tags.length);
                assertTrue(new File(tags[0], "linux-x86_64/libturbojpeg.so").length() > 200_000);
                assertTrue(s.logged("[TurboJpegBootstrap] loaded OK"));
            }

            assertEquals(List.of("Only players can use /media."), s.console("media"));
            assertEquals(List.of("Usage: /delmedia <id>  |  <x> <y> <z>"), s.console("delmedia"));
            assertEquals(List.of("No active displays"), s.console("play"));
            assertEquals(List.of("No active displays"), s.console("pause"));
            assertEquals(List.of("No active displays"), s.console("autoreplay"));
            assertEquals("This only works after /media < file> was run.", s.console("mediacorners").get(1));
        }

        // Marks ffmpeg with a modification time of 1,000,000,000,000 ms; if the second start
        // rewrote the file, lastModified would no longer match.
        assertTrue(ffmpeg.setLastModified(1_000_000_000_000L));
        try (TestServer s = TestServer.startIn(folder)) {
            assertTrue(s.plugin.isEnabled());
            assertEquals(1_000_000_000_000L, ffmpeg.lastModified(), "ffmpeg was downloaded again");
        }
    }

    @Test
    void stopEndsThePlayingDisplayAndTerminatesPacketEvents() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.clip("clip.mp4", 6);
            Player steve = s.join("Steve");
            s.run(steve, "media clip.mp4");
            // The corners span x 3 to 4 and y 64 to 65 in the plane z 5; place then waits for 4
            // item frames.
            s.place(steve, "3 65 5 4 64 5", 4);
            s.run(steve, "play");
            int before = steve.getMapPacketCount();
            // More than 8 new packets within 10 s shows frames are streaming before the plug-in is
            // stopped.
            TestServer.await(() -> steve.getMapPacketCount() > before + 8, 10, "frames played");

            // Disables only the plug-in, so the server is still up while the checks below look at
            // the state after stop.
            s.server.getPluginManager().disablePlugin(s.plugin);

            assertTrue(PacketEvents.getAPI().isTerminated());
            // Every descendant process of the test JVM must be gone within 5 s.
            TestServer.await(() -> ProcessHandle.current().descendants().findAny().isEmpty(), 5, "ffmpeg ended");
            int stopped = steve.getMapPacketCount();
            // The count taken after stop must not grow over half a second, so no frame task
            // outlives disabling.
            Thread.sleep(500);
            assertEquals(stopped, steve.getMapPacketCount(), "maps still sent after stop");
        }
    }
}
