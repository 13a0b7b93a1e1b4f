// The download stand-in: one small HTTP server on a loopback port in place of the three download servers
// that the plug-in calls (the FFmpeg CDN, the colour-table CDN and libjpeg-turbo's release downloads). It
// serves this machine's ffmpeg as a zip, the colour table computed from the map palette, and a .deb made
// from Debian's libturbojpeg0. The three system properties in the README point the plug-in at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadServer {
    private static final String RELEASES = "/libjpeg-turbo/libjpeg-turbo/releases";
    /** The ffmpeg target and the Debian architecture of this machine. */
    private static final String[] TARGET = System.getProperty("os.arch").equals("aarch64")
            ? new String[]{"linux-arm64", "arm64"} : new String[]{"linux64", "amd64"};

    /** Base colours of the map palette, ids 1 to 61, as r, g, b; id 0 is transparent. */
    private static final int[] BASE_COLOURS = {
            127, 178, 56, 247, 233, 163, 199, 199, 199, 255, 0, 0, 160, 160, 255, 167, 167, 167, 0, 124, 0,
            255, 255, 255, 164, 168, 184, 151, 109, 77, 112, 112, 112, 64, 64, 255, 143, 119, 72, 255, 252, 245,
            216, 127, 51, 178, 76, 216, 102, 153, 216, 229, 229, 51, 127, 204, 25, 242, 127, 165, 76, 76, 76,
            153, 153, 153, 76, 127, 153, 127, 63, 178, 51, 76, 178, 102, 76, 51, 102, 127, 51, 153, 51, 51,
            25, 25, 25, 250, 238, 77, 92, 219, 213, 74, 128, 255, 0, 217, 58, 129, 86, 49, 112, 2, 0,
            209, 177, 161, 159, 82, 36, 149, 87, 108, 112, 108, 138, 186, 133, 36, 103, 117, 53, 160, 77, 78,
            57, 41, 35, 135, 107, 98, 87, 92, 92, 122, 73, 88, 76, 62, 92, 76, 50, 35, 76, 82, 42,
            142, 60, 46, 37, 22, 16, 189, 48, 49, 148, 63, 97, 92, 25, 29, 22, 126, 134, 58, 142, 140,
            86, 44, 62, 20, 180, 133, 100, 100, 100, 216, 175, 147, 127, 167, 150};
    private static final int[] SHADES = {180, 220, 255, 135};

    private static byte[] colourTable;

    private final HttpServer server;
    private final File cacheDir;

    /** Port 0 takes a free port. The colour table is kept in cacheDir once computed. */
    public DownloadServer(int port, File cacheDir) throws IOException {
        this.cacheDir = cacheDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The three properties that point the plug-in at this server. */
    public void pointPluginHere() {
        System.setProperty("cineframe.ffmpeg.cdn", base() + "/cdn/");
        System.setProperty("cineframe.lut.url", base() + "/cdn/rgb_to_map.bin");
        System.setProperty("cineframe.turbojpeg.releases", base() + RELEASES);
    }

    public static void main(String[] args) throws IOException {
        DownloadServer s = new DownloadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766, new File("."));
        System.out.println("Download stand-in on " + s.base());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            String version = path.startsWith(RELEASES) ? turboJpegVersion() : "";
            if (path.equals("/cdn/ffmpeg-" + TARGET[0] + ".zip")) {
                send(ex, 200, ffmpegZip());
            } else if (path.equals("/cdn/rgb_to_map.bin")) {
                send(ex, 200, colourTable());
            } else if (path.equals(RELEASES + "/latest")) {
                ex.getResponseHeaders().set("Location", RELEASES + "/tag/" + version);
                send(ex, 302, null);
            } else if (path.equals(RELEASES + "/tag/" + version)) {
                // An empty 200 reply, where GitHub serves the release's HTML page.
                send(ex, 200, null);
            } else if (path.equals(RELEASES + "/download/" + version + "/libjpeg-turbo-official_" + version + "_" + TARGET[1] + ".deb")) {
                send(ex, 200, turboJpegDeb(version));
            } else {
                send(ex, 404, null);
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            System.out.println("[downloads] " + path + " failed: " + e);
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        boolean noBody = body == null || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] ffmpegZip() throws IOException {
        Path ffmpeg = Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .map(dir -> Path.of(dir, "ffmpeg")).filter(Files::isExecutable).findFirst()
                .orElseThrow(() -> new IOException("ffmpeg is not installed"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("ffmpeg"));
            Files.copy(ffmpeg.toRealPath(), zip);
        }
        return bytes.toByteArray();
    }

    /** For each 24-bit colour the id of the nearest map colour (base x 4 + shade), by squared RGB distance. */
    private synchronized byte[] colourTable() throws IOException {
        if (colourTable != null) return colourTable;
        File cache = new File(cacheDir, "rgb_to_map.bin");
        if (cache.length() == 1 << 24) return colourTable = Files.readAllBytes(cache.toPath());

        int n = BASE_COLOURS.length / 3 * 4;
        int[] ids = new int[n], pr = new int[n], pg = new int[n], pb = new int[n];
        for (int i = 0; i < n; i++) {
            int base = i / 4, shade = SHADES[i % 4];
            ids[i] = (base + 1) * 4 + i % 4;
            pr[i] = BASE_COLOURS[base * 3] * shade / 255;
            pg[i] = BASE_COLOURS[base * 3 + 1] * shade / 255;
            pb[i] = BASE_COLOURS[base * 3 + 2] * shade / 255;
        }
        byte[] table = new byte[1 << 24];
        IntStream.range(0, 256).parallel().forEach(r -> {
            for (int g = 0; g < 256; g++) {
                for (int b = 0; b < 256; b++) {
                    int best = 0, bestDistance = Integer.MAX_VALUE;
                    for (int i = 0; i < n; i++) {
                        int dr = r - pr[i], dg = g - pg[i], db = b - pb[i];
                        int d = dr * dr + dg * dg + db * db;
                        if (d < bestDistance) { bestDistance = d; best = i; }
                    }
                    table[r << 16 | g << 8 | b] = (byte) ids[best];
                }
            }
        });
        Files.write(cache.toPath(), table);
        return colourTable = table;
    }

    private static String turboJpegVersion() throws IOException, InterruptedException {
        String version = run("dpkg-query", "-W", "-f=${Version}", "libturbojpeg0").trim();
        // 1:2.1.5-2 is upstream 2.1.5.
        return version.replaceFirst("^\\d+:", "").replaceFirst("-[^-]*$", "");
    }

    /** A .deb holding Debian's libturbojpeg.so*, built with dpkg-deb. */
    private static byte[] turboJpegDeb(String version) throws IOException, InterruptedException {
        Path lib = null;
        for (String file : run("dpkg", "-L", "libturbojpeg0").split("\n")) {
            Path p = Path.of(file);
            if (p.getFileName() != null && p.getFileName().toString().startsWith("libturbojpeg.so")
                    && Files.isRegularFile(p, java.nio.file.LinkOption.NOFOLLOW_LINKS)) lib = p;
        }
        if (lib == null) throw new IOException("libturbojpeg0 is not installed");

        Path root = Files.createTempDirectory("turbojpeg-deb");
        try {
            // The package holds just this one library at Debian's path, while the official
            // libjpeg-turbo .deb installs its files under /opt/libjpeg-turbo.
            Path target = root.resolve("pkg").resolve(lib.toString().substring(1));
            Files.createDirectories(target.getParent());
            Files.copy(lib, target, StandardCopyOption.REPLACE_EXISTING);
            Files.createDirectories(root.resolve("pkg/DEBIAN"));
            Files.writeString(root.resolve("pkg/DEBIAN/control"), "Package: libjpeg-turbo-official\nVersion: " + version
                    + "\nArchitecture: " + TARGET[1] + "\nMaintainer: stand-in <none@localhost>\nDescription: libturbojpeg\n");
            run("dpkg-deb", "--root-owner-group", "--build", root.resolve("pkg").toString(), root.resolve("out.deb").toString());
            return Files.readAllBytes(root.resolve("out.deb"));
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + " failed: " + out);
        return out;
    }
}
