/*
 * Runs /media, the two corner clicks and /mediacorners on one shared server and player, started
 * before all tests and closed after them. The ordered first test creates Clip.mp4, which the other
 * tests select in lower case, so they rely on it running first. Each reply is compared as a whole
 * list of lines, and messagesSince reads only the messages a player got after a mark. Placement
 * replies name the size, the starting corner and the facing, which is chosen from where the player
 * stands unless one is given.
 */
package main;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** J2 /media, J3 the corner clicks, J4 /mediacorners, on one server; the first test makes the video. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SelectionTest {
    /**
     * The second line of a successful /media reply.
     */
    private static final String HINT = "Or run: /mediacorners <x1> <y1> <z1> <x2> <y2> <z2> [north|south|east|west]";
    private static TestServer s;
    private static Player steve;

    @BeforeAll
    static void start() throws Exception {
        s = TestServer.start();
        steve = s.join("Steve");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    @Test
    @Order(1)
    void mediaChoosesAFileIgnoringCaseAndNamesEachMistake() throws Exception {
        // A text file is already present, yet the folder still counts as having no media files.
        Files.writeString(s.media("notes.txt").toPath(), "not a video");
        assertEquals(List.of("No media files found in media/"), s.run(steve, "media clip.mp4"));
        // The video's name starts with a capital, which the later lower-case and upper-case
        // selections must still find.
        s.video("Clip.mp4", "-f", "lavfi", "-i", "testsrc2=size=256x128:rate=25:duration=2");

        assertEquals(List.of("Usage: /media <filename>"), s.run(steve, "media"));
        assertEquals(List.of("File not found in media: notes.txt"), s.run(steve, "media notes.txt"));
        assertEquals(List.of("First corner: left-click a block", HINT), s.run(steve, "media CLIP.MP4"));
        // A one-block-high wall at z=5 is 2x1, and facing NORTH it starts at the corner with the
        // larger x.
        assertEquals(List.of("Media placed as 2x1 starting at 4,70,5 facing NORTH"), s.run(steve, "mediacorners 3 70 5 4 70 5"));
    }

    @Test
    void twoClicksPlaceTheDisplayFacingThePlayersSide() throws Exception {
        // Standing at z=9, south of the wall at z=5, makes the display face SOUTH.
        steve.teleport(new Location(s.server.getWorld(), 2, 64, 9));
        s.run(steve, "media clip.mp4");
        // Only messages after this mark are compared.
        int before = steve.getMessages().size();
        s.server.click(steve, 3, 65, 5);
        s.server.click(steve, 4, 64, 5);
        assertEquals(List.of("First corner set at 3,65,5", "Now left-click the opposite corner",
                "Media placed as 2x2 starting at 3,65,5 facing SOUTH"), messagesSince(before));

        s.run(steve, "media clip.mp4");
        before = steve.getMessages().size();
        s.server.click(steve, 3, 65, 5);
        // The second click shares neither x nor z with the first, so the selection is cancelled.
        // The third click then gets no reply at all, as only four messages arrive.
        s.server.click(steve, 4, 64, 6);
        s.server.click(steve, 4, 64, 5);
        assertEquals(List.of("First corner set at 3,65,5", "Now left-click the opposite corner",
                "Corners must share either X or Z.", "Selection cancelled."), messagesSince(before));
    }

    @Test
    void mediacornersPlacesForThePlayerOrTheConsoleAndNamesEachMistake() throws Exception {
        // Too few numbers give the player's usage, which shows the player name as optional; only
        // its first line is checked.
        assertEquals("Usage: /mediacorners [player] <x1> <y1> <z1> <x2> <y2> <z2> [north|south|east|west]",
                s.run(steve, "mediacorners 1 2 3").get(0));
        // The console must name the player.
        assertEquals(List.of("Usage: /mediacorners <player> <x1> <y1> <z1> <x2> <y2> <z2> [north|south|east|west]"),
                s.console("mediacorners 3 65 5 4 64 5"));
        assertEquals(List.of("Player not found or not online."), s.console("mediacorners Alex 3 65 5 4 64 5"));
        // Every bad number is reported in the same reply, not only the first.
        assertEquals(List.of("Bad number: x", "Bad number: 6x"), s.run(steve, "mediacorners 3 x 5 4 64 6x"));
        // Bad numbers and a bad facing are reported even with no pending selection, so they are
        // checked before the selection is looked up.
        assertEquals(List.of("Bad facing. Use north, south, east, or west."), s.run(steve, "mediacorners 3 65 5 4 64 5 7"));
        assertEquals(List.of("No pending media selection for that player."), s.run(steve, "mediacorners 3 65 5 4 64 5"));

        s.run(steve, "media clip.mp4");
        // The wrong-facing and non-straight-wall errors leave the pending selection in place, so
        // each following command still finds it.
        assertEquals(List.of("For a Z wall, facing must be NORTH or SOUTH."), s.run(steve, "mediacorners 3 65 5 4 64 5 east"));
        assertEquals(List.of("For an X wall, facing must be EAST or WEST."), s.run(steve, "mediacorners 3 65 5 3 64 6 north"));
        assertEquals(List.of("Corners must share either X or Z."), s.run(steve, "mediacorners 3 65 5 4 64 6"));

        int before = steve.getMessages().size();
        // The console gets its own confirmation, while the player is told the starting corner
        // 8,65,6 of the west-facing wall.
        assertEquals(List.of("Placed media for Steve as 2x2 facing WEST"), s.console("mediacorners Steve 8 65 5 8 64 6 west"));
        assertEquals(List.of("Media placed as 2x2 starting at 8,65,6 facing WEST"), messagesSince(before));
    }

    @Test
    void facingIsPickedFromWhereThePlayerStands() throws Exception {
        // Z wall at z=5: south of it (or on it) faces SOUTH, north of it NORTH; X wall at x=8 likewise EAST, WEST.
        String[][] cases = {
                {"0 64 5", "3 60 5 4 60 5", "SOUTH"}, {"0 64 4", "3 60 5 4 60 5", "NORTH"},
                {"8 64 0", "8 60 1 8 60 2", "EAST"}, {"7 64 0", "8 60 1 8 60 2", "WEST"}};
        for (String[] c : cases) {
            String[] at = c[0].split(" ");
            steve.teleport(new Location(s.server.getWorld(), Integer.parseInt(at[0]), Integer.parseInt(at[1]), Integer.parseInt(at[2])));
            s.run(steve, "media clip.mp4");
            String placed = s.run(steve, "mediacorners " + c[1]).get(0);
            // The facing is the last word of the placement reply.
            assertEquals(c[2], placed.substring(placed.lastIndexOf(' ') + 1), c[0]);
        }
    }

    private static List<String> messagesSince(int before) {
        // subList is only a view of the player's growing list, so it is copied before being
        // returned.
        List<String> all = steve.getMessages();
        return List.copyOf(all.subList(before, all.size()));
    }
}
