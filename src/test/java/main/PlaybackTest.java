/*
 * Plays videos on map walls of one shared server, started once before all tests and closed after
 * them. The first test runs before the others, so the maps it creates are numbered from 0.
 * Expected pixels are palette bytes looked up in colourTable, indexed by 24-bit RGB, and each
 * map's look is reduced to its most frequent byte by dominantColour. The tests check that the
 * picture is upright and unmirrored for every facing, that frames stop and resume as a player
 * leaves and returns, and that LiveFrameProvider splits an MJPEG byte stream correctly when reads
 * end mid-marker.
 */
package main;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J5: playback on the map wall. The first test places the server's first displays, so its map ids count from 0. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlaybackTest {
    /** The picture's quadrants, top left, top right, bottom left, bottom right: colours of the map palette. */
    private static final int[] QUADRANTS = {0xFF0000, 0x007C00, 0x4040FF, 0xFFFFFF};
    /**
     * Shared by all the tests, so each test must leave displays it no longer needs removed.
     */
    private static TestServer s;
    private static Player steve;
    /**
     * Indexed by an RGB value such as 0xFF0000; colourTable[0] is black's palette byte.
     */
    private static byte[] colourTable;

    @BeforeAll
    static void start() throws Exception {
        // Sets cineframe-packet-range-check-ms to 100, so the range test's 500 ms settle time
        // outlasts several checks.
        s = TestServer.start("cineframe-packet-range-check-ms: 100");
        steve = s.join("Steve");
        colourTable = Files.readAllBytes(Path.of("target/rgb_to_map.bin"));
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /** One second of black, then the four quadrants for four seconds; no sound. */
    private static void quadrantVideo(String name) throws Exception {
        // Four solid 128x128 squares lasting 4 s at 25 fps are stacked two by two into a 256x256
        // picture, which fills a 2x2 wall of 128-pixel maps. The picture is joined after a black
        // second by concat.
        StringBuilder graph = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            graph.append(String.format("color=c=0x%06X:s=128x128:r=25:d=4[q%d];", QUADRANTS[i], i));
        }
        graph.append("[q0][q1]hstack[top];[q2][q3]hstack[bottom];[top][bottom]vstack[picture];"
                + "color=c=black:s=256x256:r=25:d=1[black];[black][picture]concat");
        s.video(name, "-filter_complex", graph.toString(), "-pix_fmt", "yuv420p");
    }

    /**
     * Builds a histogram of the unsigned bytes and returns the most common one. Ties go to the
     * lower byte, since only a strictly larger count replaces the best; a map of all 34s returns
     * 34.
     */
    private static int dominantColour(byte[] map) {
        int[] counts = new int[256];
        for (byte b : map) counts[b & 0xFF]++;
        int best = 0;
        for (int i = 1; i < 256; i++) if (counts[i] > counts[best]) best = i;
        return best;
    }

    @Test
    @Order(1)
    void everyFacingShowsThePictureUprightAndUnmirroredInFrontOfTheWall() throws Exception {
        quadrantVideo("quadrants.mp4");
        // Corners, facing, and the way the viewer's right hand points along the wall.
        Object[][] walls = {
                {"3 65 5 4 64 5 north", BlockFace.NORTH, -1, 0},
                {"3 70 5 4 69 5 south", BlockFace.SOUTH, 1, 0},
                {"8 65 1 8 64 2 east", BlockFace.EAST, 0, -1},
                {"8 70 1 8 69 2 west", BlockFace.WEST, 0, 1}};
        // Wall w gets maps w*4 to w*4+3, as each wall covers four tiles and the maps were numbered
        // from 0.
        List<String> ids = new ArrayList<>();
        for (int w = 0; w < walls.length; w++) {
            s.run(steve, "media quadrants.mp4");
            ids.add(s.place(steve, (String) walls[w][0], 4));
            int firstMap = w * 4;
            // Every map in full, then the first frame, black, as a poster.
            TestServer.await(() -> steve.getMaps().keySet().containsAll(List.of(firstMap, firstMap + 1, firstMap + 2, firstMap + 3))
                    && dominantColour(steve.getMaps().get(firstMap + 3)) == (colourTable[0] & 0xFF), 10, "poster of wall " + w);
        }
        // The quadrant video has no audio stream, so no pack URL is ever sent.
        assertNull(steve.getResourcePackUrl(), "a video without sound gets no pack");

        for (String id : ids) s.run(steve, "play " + id);
        for (int w = 0; w < walls.length; w++) {
            String[] c = ((String) walls[w][0]).split(" ");
            int x1 = Integer.parseInt(c[0]), y1 = Integer.parseInt(c[1]), z1 = Integer.parseInt(c[2]);
            int x2 = Integer.parseInt(c[3]), y2 = Integer.parseInt(c[4]), z2 = Integer.parseInt(c[5]);
            BlockFace facing = (BlockFace) walls[w][1];
            int rightX = (int) walls[w][2], rightZ = (int) walls[w][3];
            // Projects both corners onto the viewer's right-hand direction and keeps the smaller.
            // For the north wall, with right = -x and x from 3 to 4, this gives min(-3, -4) = -4,
            // so a frame at x=4 lands in column 0 and a frame at x=3 in column 1.
            int leftmost = Math.min(rightX * x1 + rightZ * z1, rightX * x2 + rightZ * z2);
            int firstMap = w * 4;
            for (TestServer.Frame f : s.frames(ids.get(w))) {
                Location l = f.location();
                // One block in front of the wall, on the facing side.
                int wallX = l.getBlockX() - (int) facing.getDirection().getX();
                int wallZ = l.getBlockZ() - (int) facing.getDirection().getZ();
                assertTrue(wallX >= Math.min(x1, x2) && wallX <= Math.max(x1, x2) && wallZ >= Math.min(z1, z2)
                        && wallZ <= Math.max(z1, z2), facing + " frame at " + l.getBlockX() + "," + l.getBlockZ());
                int column = rightX * l.getBlockX() + rightZ * l.getBlockZ() - leftmost;
                // Row 0 is the top row, counted down from the higher y.
                int row = Math.max(y1, y2) - l.getBlockY();
                // A frame in row 1, column 0 must show quadrant 2, the blue one, as its palette
                // byte.
                int expected = colourTable[QUADRANTS[row * 2 + column]] & 0xFF;
                // f.tile() is added to the wall's first map number to find the map that frame
                // shows.
                int map = firstMap + f.tile();
                TestServer.await(() -> dominantColour(steve.getMaps().get(map)) == expected, 10,
                        facing + " row " + row + " column " + column + " shows quadrant " + (row * 2 + column));
            }
        }
        // The picture stands still now: no tile changes, so none is sent.
        int still = steve.getMapPacketCount();
        Thread.sleep(300);
        assertEquals(still, steve.getMapPacketCount(), "unchanged tiles sent");
        // Each wall must still reach its own end-of-stream line, so that no display is left
        // playing for the later tests.
        for (String id : ids) TestServer.await(() -> s.logged("Playback finished (end of stream) id=" + id), 10, "end of " + id);
    }

    @Test
    void playbackPausesWhileNoPlayerIsInRangeAndResumesWhenOneComesBack() throws Exception {
        // A 20 s clip stays playing through the whole leave-and-return sequence.
        s.clip("long.mp4", 20);
        s.run(steve, "media long.mp4");
        String id = s.place(steve, "20 65 20 21 64 20", 4);
        s.run(steve, "play " + id);
        int playing = steve.getMapPacketCount();
        TestServer.await(() -> steve.getMapPacketCount() > playing + 20, 10, "frames played");

        // Moves far outside any display's range. The 500 ms wait lets the range check notice
        // before counting starts.
        steve.teleport(new Location(s.server.getWorld(), 500, 64, 500));
        Thread.sleep(500);
        int away = steve.getMapPacketCount();
        Thread.sleep(1000);
        assertEquals(away, steve.getMapPacketCount(), "maps sent to a player out of range");

        // Five blocks in front of the wall, back in range.
        steve.teleport(new Location(s.server.getWorld(), 20, 64, 25));
        TestServer.await(() -> steve.getMapPacketCount() > away + 20, 10, "playback resumed");
        // Removes the display, since the server is shared with the other tests.
        s.console("delmedia " + id);
    }

    /** Feeds JPEGs to the provider in reads that end between the two bytes of a marker. */
    @Test
    void mjpegStreamIsSplitIntoFramesWhenAMarkerStraddlesTwoReads() throws Exception {
        // A short video the provider can be built on before its input is replaced.
        s.video("small.mp4", "-f", "lavfi", "-i", "color=c=black:s=128x128:r=25:d=1");
        LiveFrameProvider live = new LiveFrameProvider(s.plugin, new File(s.folder, "plugins/CineFrame/ffmpeg"),
                s.media("small.mp4"), 128, 128, 20, s.packPort, "split");
        // Stops the provider's own frame reading, so the stream set below is the only thing read.
        live.stopFrames();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        List<Integer> cuts = new ArrayList<>();
        // Two junk bytes, then the 0xFF that begins the first JPEG's FF D8 start marker. The red
        // JPEG is then written from its second byte, so the marker is split across the first cut
        // at offset 3.
        stream.write(new byte[]{1, 2, (byte) 0xFF});
        cuts.add(stream.size());                       // FF | D8 of the first frame's start
        Color[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (Color colour : colours) {
            BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_3BYTE_BGR);
            var g = img.createGraphics();
            g.setColor(colour);
            g.fillRect(0, 0, 128, 128);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", jpeg);
            byte[] bytes = jpeg.toByteArray();
            stream.write(bytes, colour == Color.RED ? 1 : 0, bytes.length - (colour == Color.RED ? 1 : 0));
            if (colour == Color.RED) cuts.add(stream.size() - 1);    // FF | D9 of the first frame's end
        }
        // The rest, the end of the first frame with the second and third, comes in one read.
        byte[] all = stream.toByteArray();

        // A stream whose bulk reads never go past the next cut, which ends reads at offset 3, at
        // one byte before the red image ends, and at the end of the data.
        InputStream chunked = new InputStream() {
            int pos;

            @Override
            public int read() {
                return pos < all.length ? all[pos++] & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (pos >= all.length) return -1;
                int end = all.length;
                // The cuts are ascending, so the first one past pos bounds this read.
                for (int cut : cuts) if (cut > pos) { end = cut; break; }
                int n = Math.min(len, end - pos);
                System.arraycopy(all, pos, b, off, n);
                pos += n;
                return n;
            }
        };
        // Replaces the private ffmpegOut with a PushbackInputStream over the chunked data, whose
        // 512 KiB buffer lets read-ahead bytes be pushed back.
        Field out = LiveFrameProvider.class.getDeclaredField("ffmpegOut");
        out.setAccessible(true);
        out.set(live, new PushbackInputStream(chunked, 512 * 1024));

        for (Color colour : colours) {
            // JPEG is lossy, so the centre pixel only has to come within 8 of each channel of the
            // colour drawn.
            BufferedImage frame = live.readNextFrame();
            Color got = new Color(frame.getRGB(64, 64));
            assertTrue(Math.abs(got.getRed() - colour.getRed()) < 8 && Math.abs(got.getGreen() - colour.getGreen()) < 8
                    && Math.abs(got.getBlue() - colour.getBlue()) < 8, colour + " but got " + got);
        }
        // With the data used up, the next read returns null and the provider reports that it has
        // ended.
        assertNull(live.readNextFrame());
        assertTrue(live.isEnded());
        live.close();
    }
}
