/*
 * Checks that a video's sound becomes a resource pack which is built, served over HTTP, sent to
 * players, played with the video, cut down on pause and sent in full again on replay. get sends
 * any method with an optional Range header, and download fetches a player's pack and checks it
 * against the SHA-1 that player was sent before unzipping it. Events such as sounds played and
 * packs sent are printed to standard output, so the first test copies that output into a buffer
 * and searches it. The other tests cover the pack server's HEAD, range and path handling, and how
 * the pack URL is chosen from each player's address.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J6: the video's sound as a resource pack. */
class SoundPackTest {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static HttpResponse<byte[]> get(String url, String method, String range) throws Exception {
        // The request carries no body, so the same helper serves both HEAD and GET.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
        if (range != null) b.header("Range", range);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Entries are keyed by name, and a repeated name keeps the last copy.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), in.readAllBytes());
        }
        return entries;
    }

    /** The pack at the player's URL, checked against the SHA-1 the player was sent. */
    private static Map<String, byte[]> download(Player p) throws Exception {
        byte[] zip = get(p.getResourcePackUrl(), "GET", null).body();
        // The bytes fetched must hash to exactly the SHA-1 the player was given.
        assertArrayEquals(p.getResourcePackHash(), MessageDigest.getInstance("SHA-1").digest(zip));
        return unzip(zip);
    }

    @Test
    void packIsBuiltServedAndSentAndPlayedAndTrimmedOnPauseAndFullAgainOnReplay() throws Exception {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Everything still reaches the real standard output, and a copy collects in console for
        // the searches below.
        System.setOut(new PrintStream(console, true) {
            @Override public void write(byte[] b, int off, int len) { super.write(b, off, len); stdout.write(b, off, len); }
        });
        // Sets cineframe-pack-cache-bucket-sec to 0.5, so pause offsets are named in steps of 500
        // ms.
        try (TestServer s = TestServer.start("cineframe-pack-cache-bucket-sec: 0.5")) {
            s.clip("clip.mp4", 5);
            Player steve = s.join("Steve");
            s.run(steve, "media clip.mp4");
            s.place(steve, "3 65 5 4 64 5", 4);
            TestServer.await(() -> steve.getResourcePackUrl() != null, 10, "pack sent");
            // The full pack is pack_0.zip under a word-character folder, and that folder name also
            // names the work folder under media_work.
            Matcher url = Pattern.compile("http://localhost:" + s.packPort + "/cineframe/(\\w+)/pack_0\\.zip").matcher(steve.getResourcePackUrl());
            assertTrue(url.matches(), steve.getResourcePackUrl());
            String fullUrl = steve.getResourcePackUrl();
            byte[] fullHash = steve.getResourcePackHash();
            File full = new File(s.folder, "plugins/CineFrame/media_work/" + url.group(1) + "/audio/full.ogg");
            assertTrue(full.length() > 0);

            Map<String, byte[]> pack = download(steve);
            assertTrue(new String(pack.get("assets/minecraft/sounds.json")).contains("\"media.video\""));
            assertTrue(new String(pack.get("pack.mcmeta")).contains("\"pack\""));
            byte[] ogg = pack.get("assets/minecraft/sounds/media/video.ogg");
            // The pack's sound has the same length as the extracted full.ogg.
            assertEquals(full.length(), ogg.length);

            Player alex = s.join("Alex");
            // A player who joins later is sent the same pack URL.
            TestServer.await(() -> steve.getResourcePackUrl().equals(alex.getResourcePackUrl()), 5, "pack sent on join");

            s.run(steve, "play");
            TestServer.await(() -> console.toString().contains("[world] sound media.video played at 4,65,4"), 5, "sound played");
            Thread.sleep(300);
            String out = console.toString();
            // The player's last stop message must come before the last play message, so the sound
            // was stopped first and then started.
            assertTrue(out.lastIndexOf("[Steve] sound media.video stopped") < out.lastIndexOf("sound media.video played"),
                    "the sound was stopped after it started");

            // After about 2.1 s of playing, the pause must send a pack named by its offset in ms.
            // That offset is a multiple of 500 between 1500 and 3000, for example pack_2000.zip.
            Thread.sleep(1800);
            s.run(steve, "pause");
            TestServer.await(() -> !steve.getResourcePackUrl().endsWith("pack_0.zip"), 10, "trimmed pack sent");
            Matcher trimmed = Pattern.compile(".*/pack_(\\d+)\\.zip").matcher(steve.getResourcePackUrl());
            assertTrue(trimmed.matches());
            int offsetMs = Integer.parseInt(trimmed.group(1));
            assertEquals(0, offsetMs % 500, "offset in buckets of 0.5 s");
            assertTrue(offsetMs >= 1500 && offsetMs <= 3000, "offset " + offsetMs);
            // The trimmed pack's sound is shorter than the full one.
            assertTrue(download(steve).get("assets/minecraft/sounds/media/video.ogg").length < ogg.length);

            s.run(steve, "play");
            TestServer.await(() -> s.logged("Playback finished"), 15, "video ended");
            // Marks how far the output had got, so only the replay's sound message is found next.
            int replay = console.size();
            s.run(steve, "play");
            TestServer.await(() -> console.toString().indexOf("sound media.video played", replay) > 0, 10, "replay's sound played");
            String replayOut = console.toString();
            // Finds the last pack line sent to Steve before the replay's sound played, and checks
            // that it is the original full URL with its hex SHA-1.
            int lastPack = replayOut.lastIndexOf("[Steve] resource pack", replayOut.indexOf("sound media.video played", replay));
            assertTrue(replayOut.startsWith("[Steve] resource pack " + fullUrl + " sha1 " + HexFormat.of().formatHex(fullHash), lastPack),
                    "the full pack is sent again before the replay's sound");
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    void packServerAnswersHeadAndRangesAndNothingOutsideItsFolder() throws Exception {
        try (TestServer s = TestServer.start()) {
            s.clip("clip.mp4", 2);
            Player steve = s.join("Steve");
            s.run(steve, "media clip.mp4");
            s.place(steve, "3 65 5 4 64 5", 4);
            TestServer.await(() -> steve.getResourcePackUrl() != null, 10, "pack sent");
            String url = steve.getResourcePackUrl();
            byte[] zip = get(url, "GET", null).body();

            // HEAD reports the full length with no body.
            HttpResponse<byte[]> head = get(url, "HEAD", null);
            assertEquals(200, head.statusCode());
            assertEquals(String.valueOf(zip.length), head.headers().firstValue("Content-Length").orElseThrow());
            assertEquals(0, head.body().length);

            // A range from byte 0 to byte 9 is inclusive, so it returns 10 bytes with 206 and a
            // Content-Range giving the total.
            HttpResponse<byte[]> first = get(url, "GET", "bytes=0-9");
            assertEquals(206, first.statusCode());
            assertEquals("bytes 0-9/" + zip.length, first.headers().firstValue("Content-Range").orElseThrow());
            assertArrayEquals(java.util.Arrays.copyOfRange(zip, 0, 10), first.body());
            // A suffix range returns the last 5 bytes.
            HttpResponse<byte[]> last = get(url, "GET", "bytes=-5");
            assertEquals(206, last.statusCode());
            assertArrayEquals(java.util.Arrays.copyOfRange(zip, zip.length - 5, zip.length), last.body());
            HttpResponse<byte[]> past = get(url, "GET", "bytes=" + zip.length + "-");
            assertEquals(416, past.statusCode());
            assertEquals("bytes */" + zip.length, past.headers().firstValue("Content-Range").orElseThrow());

            String folder = url.substring(0, url.lastIndexOf('/') + 1);
            // No trimmed pack was made for offset 1, so it is not found.
            assertEquals(404, get(folder + "pack_1.zip", "GET", null).statusCode());
            assertEquals(404, get(folder, "GET", null).statusCode());
            // Encoded ".." steps out of the pack folder, and files outside the served folder both
            // answer 404.
            assertEquals(404, get(folder + "%2e%2e/%2e%2e/config.yml", "GET", null).statusCode());
            assertEquals(404, get(folder.replaceAll("/cineframe/.*", "/config.yml"), "GET", null).statusCode());
        }
    }

    @Test
    void packUrlIsPickedByThePlayersAddress() throws Exception {
        // With only a LAN host set, a loopback player gets a localhost URL and a LAN player gets
        // the configured host. A player on a public address gets no pack.
        try (TestServer s = TestServer.start("datapack-local-host: 192.168.1.2")) {
            s.clip("clip.mp4", 2);
            Player local = s.server.join("Local", "127.0.0.1");
            Player lan = s.server.join("Lan", "192.168.1.5");
            Player remote = s.server.join("Remote", "8.8.8.8");
            s.run(local, "media clip.mp4");
            s.place(local, "3 65 5 4 64 5", 4);
            TestServer.await(() -> lan.getResourcePackUrl() != null, 10, "pack sent");
            assertTrue(local.getResourcePackUrl().startsWith("http://localhost:" + s.packPort + "/cineframe/"));
            assertTrue(lan.getResourcePackUrl().startsWith("http://192.168.1.2:" + s.packPort + "/cineframe/"));
            Thread.sleep(300);
            assertNull(remote.getResourcePackUrl(), "no public host, no pack");
        }
        // With a public https host on port 443, the URL carries no port. Without a LAN host, a LAN
        // player is sent the same public URL.
        try (TestServer s = TestServer.start("datapack-public-host: play.example.org", "datapack-public-port: 443",
                "datapack-scheme: https")) {
            s.clip("clip.mp4", 2);
            Player lan = s.server.join("Lan", "10.0.0.7");
            Player remote = s.server.join("Remote", "8.8.8.8");
            s.run(lan, "media clip.mp4");
            s.place(lan, "3 65 5 4 64 5", 4);
            TestServer.await(() -> remote.getResourcePackUrl() != null, 10, "pack sent");
            assertTrue(remote.getResourcePackUrl().startsWith("https://play.example.org/cineframe/"), remote.getResourcePackUrl());
            assertEquals(remote.getResourcePackUrl(), lan.getResourcePackUrl(), "no LAN host: the public URL");
        }
    }
}
