/*
 * Drives the pause, play, autoreplay and delmedia commands and their tab completion, from both a
 * player and the console, against a fresh TestServer per test that try-with-resources closes. Each
 * display is made by /media followed by a corner placement, and its id joins the file name, the
 * world and both corners as typed. The end of a run is detected by counting the "Playback finished
 * (end of stream)" log lines for an id, so replays show up as a rising count. Timing rests on
 * fixed sleeps for "nothing sent" checks and on TestServer.await polls with a limit in seconds for
 * things that must happen.
 */
package main;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J7 /pause and /play, J8 /autoreplay, J9 /delmedia, J10 tab completion. */
class ControlTest {

    /**
     * Counts exact matches of the end-of-stream line for one id, so the result is 1 after the
     * first run and 2 after a replay. It holds the log's monitor while streaming, because server
     * threads may append to the list meanwhile.
     */
    private static long finished(TestServer s, String id) {
        synchronized (s.log) {
            return s.log.stream().filter(l -> l.equals("[CineFrame] Playback finished (end of stream) id=" + id)).count();
        }
    }

    @Test
    void pauseAndPlayResumeWhereItStoppedAndStartAgainAfterTheEnd() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.clip("my clip.mp4", 3);
            Player steve = s.join("Steve");
            // The two spaces between the words still select "my clip.mp4". Only the first reply
            // line is compared, because a usage hint follows it.
            assertEquals(List.of("First corner: left-click a block"), s.run(steve, "media my  clip.mp4").subList(0, 1));
            String id = s.place(steve, "3 65 5 4 64 5", 4);
            // The id is the file name, then "@", the world, and the two corners in the order they
            // were given.
            assertEquals("my clip.mp4@world,3,65,5-4,64,5", id);

            // A player's /play with no id picks the only display there is.
            assertEquals(List.of("Playing " + id), s.run(steve, "play"));
            Thread.sleep(1000);
            assertEquals(List.of("Paused " + id), s.console("pause " + id));
            // The short wait lets packets already in flight arrive, so the count taken next is the
            // one that must hold for the following second.
            Thread.sleep(300);
            int paused = steve.getMapPacketCount();
            Thread.sleep(1000);
            assertEquals(paused, steve.getMapPacketCount(), "maps sent while paused");

            // The clip lasts 3 s and about 1 s of it played before the pause. Resuming should
            // therefore end within about 2 s, while a restart would need the full 3 s, so the 2.7
            // s limit separates the two.
            long resumed = System.nanoTime();
            // A full id with a space in its file name is accepted as the argument.
            assertEquals(List.of("Playing " + id), s.run(steve, "play my clip.mp4@world,3,65,5-4,64,5"));
            TestServer.await(() -> finished(s, id) == 1, 10, "end of the video");
            assertTrue(System.nanoTime() - resumed < 2_700_000_000L, "resumed from the beginning");

            // After the end, the console's /play without an id starts the same display again. More
            // than 20 new map packets show that frames were really sent on the second run.
            int ended = steve.getMapPacketCount();
            assertEquals(List.of("Playing " + id), s.console("play"));
            TestServer.await(() -> finished(s, id) == 2, 10, "the video played again");
            assertTrue(steve.getMapPacketCount() > ended + 20);

            // Unknown ids are named back in the failure message for both commands.
            assertEquals(List.of("Could not play nope"), s.console("play nope"));
            assertEquals(List.of("Could not pause nope"), s.console("pause nope"));
            s.run(steve, "media my clip.mp4");
            String second = s.place(steve, "3 70 5 4 69 5", 4);
            // With two displays, /pause without an id lists the ids instead of choosing one.
            assertEquals(List.of("Pick one id: " + s.ids()), s.console("pause"));
            assertTrue(s.ids().containsAll(List.of(id, second)));
        }
    }

    @Test
    void autoReplayTogglesOrSetsAndStartsTheVideoAgainAtItsEnd() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.clip("my clip.mp4", 2);
            Player steve = s.join("Steve");
            s.run(steve, "media my clip.mp4");
            String id = s.place(steve, "3 65 5 4 64 5", 4);

            // With one display and no mode given, the first call turns auto replay ON, so a new
            // display starts with it off.
            assertEquals(List.of("Auto replay for " + id + ": ON"), s.console("autoreplay"));
            // Naming the id without a mode toggles again, back to OFF.
            assertEquals(List.of("Auto replay for " + id + ": OFF"), s.console("autoreplay " + id));
            // An explicit "off" sets the value instead of toggling, so it stays OFF.
            assertEquals(List.of("Auto replay for " + id + ": OFF"), s.console("autoreplay " + id + " off"));
            // A player may give only the mode, with the single display implied.
            assertEquals(List.of("Auto replay for " + id + ": ON"), s.run(steve, "autoreplay on"));
            assertEquals(List.of("No active display with id: nope"), s.console("autoreplay nope on"));

            s.run(steve, "play");
            // The clip lasts 2 s, so two end-of-stream lines within 15 s can only come from auto
            // replay starting it again.
            TestServer.await(() -> finished(s, id) >= 2, 15, "two runs through the video");
        }
    }

    @Test
    void delmediaRemovesTheDisplayByIdOrFirstCornerAndCleansUp() throws Exception {
        try (TestServer s = TestServer.start()) {
            // Frames at 0, 5 and 10 s: after the first, the player waits inside LiveFrameProvider for the next.
            s.video("gap.mp4", "-f", "lavfi", "-i", "testsrc2=size=256x128:rate=1:duration=3", "-f", "lavfi",
                    "-i", "sine=duration=10", "-vf", "setpts=N*5/TB", "-fps_mode", "vfr", "-bf", "0", "-pix_fmt", "yuv420p");
            Player steve = s.join("Steve");
            s.run(steve, "media gap.mp4");
            String id = s.place(steve, "3 65 5 4 64 5", 4);
            s.clip("clip.mp4", 2);
            s.run(steve, "media clip.mp4");
            // A second display, three blocks wide and two high, so six frames, which must survive
            // the removal of the first.
            String other = s.place(steve, "3 70 5 5 69 5", 6);
            // The gap video has sound, so playing it makes a resource pack whose URL is kept for
            // the 404 check after removal.
            s.run(steve, "play " + id);
            TestServer.await(() -> steve.getResourcePackUrl() != null, 10, "pack sent");
            String pack = steve.getResourcePackUrl();
            // An empty folder under media_work, which the removal is expected to clear away.
            File empty = new File(s.folder, "plugins/CineFrame/media_work/empty");
            assertTrue(empty.mkdirs());
            // Gives the player time to show the first frame and start waiting for the frame at 5
            // s.
            Thread.sleep(500);

            // 4 64 5 is the display's second corner, not its first, so a player gets no match.
            assertEquals(List.of("No display found to remove"), s.run(steve, "delmedia 4 64 5"));
            // The console's coordinate form does not match the display, and the coordinates are
            // echoed back in the failure message.
            assertEquals(List.of("Failed to remove display: 3 65 5"), s.console("delmedia 3 65 5"));
            assertEquals(List.of("Failed to remove display: nope"), s.console("delmedia nope"));
            assertEquals(List.of("Removed display: " + id), s.run(steve, "delmedia 3 65 5"));

            // Only the six-frame display is left.
            assertEquals(List.of(other), List.copyOf(s.ids()));
            assertFalse(empty.exists());
            TestServer.await(() -> s.frames(id).isEmpty(), 5, "item frames removed");
            assertEquals(6, s.frames(other).size());
            // No thread may still have LiveFrameProvider on its stack, so the reader that was
            // waiting for the next frame must have been released by the removal.
            TestServer.await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .noneMatch(f -> f.getClassName().equals("main.LiveFrameProvider")), 5, "no thread reading frames");
            int packets = steve.getMapPacketCount();
            Thread.sleep(300);
            assertEquals(packets, steve.getMapPacketCount());
            // The removed display's pack URL must answer 404 instead of still serving the zip.
            HttpResponse<Void> served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(pack)).build(),
                    HttpResponse.BodyHandlers.discarding());
            assertEquals(404, served.statusCode(), "pack still served");

            assertEquals(List.of("Removed display: " + other), s.console("delmedia " + other));
            // Once the last display is removed, no child process of this JVM may remain.
            TestServer.await(() -> ProcessHandle.current().descendants().findAny().isEmpty(), 5, "ffmpeg ended");
        }
    }

    @Test
    void tabCompletesFilesIdsModesCoordinatesAndFacings() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.clip("clip.mp4", 2);
            s.clip("Trailer.webm", 1);
            // A text file in the media folder must not be offered as a file name.
            java.nio.file.Files.writeString(s.media("notes.txt").toPath(), "not a video");
            Player steve = s.join("Steve");
            // The suggestions are sorted before comparing, since their order is not fixed.
            assertEquals(List.of("Trailer.webm", "clip.mp4"), s.server.tab(steve, "media ").stream().sorted().toList());
            // A prefix matches regardless of case: "t" finds "Trailer.webm".
            assertEquals(List.of("Trailer.webm"), s.server.tab(steve, "media t"));

            s.run(steve, "media clip.mp4");
            String id = s.place(steve, "3 65 5 4 64 5", 4);
            // For each id-taking command, the console gets the id from the prefix "cl" of its file
            // name, and a prefix that matches nothing gives no suggestions.
            for (String command : List.of("play", "pause", "delmedia")) {
                assertEquals(List.of(id), s.server.tab(s.server.getConsole(), command + " cl"));
                assertEquals(List.of(), s.server.tab(steve, command + " x"));
            }
            assertEquals(List.of(id), s.server.tab(steve, "autoreplay "));
            assertEquals(List.of("on", "off"), s.server.tab(steve, "autoreplay " + id + " "));
            assertEquals(List.of("off"), s.server.tab(steve, "autoreplay " + id + " of"));
            // A single "o" may be either an id or a mode, and here only the modes match.
            assertEquals(List.of("on", "off"), s.server.tab(steve, "autoreplay o"));

            // Coordinate slots are completed from the block the player looks at: 7, 66, -9.
            steve.setTargetBlock(new Block(new Location(s.server.getWorld(), 7, 66, -9)));
            assertEquals(List.of("7"), s.server.tab(steve, "mediacorners "));
            assertEquals(List.of("66"), s.server.tab(steve, "mediacorners 7 "));
            // With a player name first, every coordinate slot moves one place to the right, so the
            // third number is z.
            assertEquals(List.of("-9"), s.server.tab(steve, "mediacorners Steve 7 66 "));
            // The fourth number starts the second corner, so x is offered again.
            assertEquals(List.of("7"), s.server.tab(steve, "mediacorners 7 66 -9 "));
            // A typed 8 does not match the suggested 7, so nothing is offered.
            assertEquals(List.of(), s.server.tab(steve, "mediacorners 7 66 -9 8"));
            // After all six numbers, the four facings are offered.
            assertEquals(List.of("north", "south", "east", "west"), s.server.tab(steve, "mediacorners 7 66 -9 7 65 -9 "));
            assertEquals(List.of("south"), s.server.tab(s.server.getConsole(), "mediacorners Steve 1 2 3 4 5 6 s"));
            // The console has no target block, so it gets no coordinate suggestions.
            assertEquals(List.of(), s.server.tab(s.server.getConsole(), "mediacorners Steve 1 "));
        }
    }
}
