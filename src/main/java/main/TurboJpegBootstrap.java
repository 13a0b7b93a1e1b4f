/*
 * Finds, obtains and loads the TurboJPEG native library for a Bukkit plugin, once per JVM.
 * ensureLoaded works out the host platform and a release tag. It then tries, in order, a cached
 * copy in the plugin data folder, a copy bundled in the plugin jar under META-INF/lib, and a
 * download from the libjpeg-turbo GitHub releases, unpacked with the Windows installer or with ar
 * and tar on Linux. Each successful path ends in loadFile, which hands the library to System.load,
 * and the static loaded and loadedFile fields then make later calls return early. The remaining
 * helpers handle HTTP requests, child processes and directory searches for these steps.
 */
package main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

public final class TurboJpegBootstrap {

    // ==========================
    // Debug
    // ==========================
    private static final int DEBUG = 5;

    /**
     * Written only inside the synchronized ensureLoaded; volatile so that other threads see the
     * values once they are set.
     */
    private static volatile boolean loaded = false;
    private static volatile File loadedFile = null;

    /**
     * Base releases URL, which the cineframe.turbojpeg.releases system property can override; the
     * latest and download URLs below are built from it once, at class initialisation.
     */
    private static final String GH_RELEASES = System.getProperty("cineframe.turbojpeg.releases", "https://github.com/libjpeg-turbo/libjpeg-turbo/releases");
    private static final String GH_LATEST = GH_RELEASES + "/latest";
    private static final String GH_DL_FMT = GH_RELEASES + "/download/%s/%s";

    private TurboJpegBootstrap() {}

    /**
     * Wrapper that never throws. Any Throwable, including UnsatisfiedLinkError from System.load or
     * UnsupportedOperationException for an unknown platform, is logged with its stack trace and
     * reported as false.
     */
    public static boolean tryEnsureLoaded(JavaPlugin plugin) {
        try {
            ensureLoaded(plugin);
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("[TurboJpegBootstrap] TurboJPEG load failed: " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Synchronized so that two callers cannot write into or load from the same folder at once.
     * Throws IOException for file and network failures, and UnsupportedOperationException for an
     * unknown OS or for macOS when no bundled copy exists.
     */
    public static synchronized File ensureLoaded(JavaPlugin plugin) throws IOException {
        if (loaded && loadedFile != null) {
            plugin.getLogger().info("[TurboJpegBootstrap] already loaded: " + loadedFile.getAbsolutePath());
            return loadedFile;
        }

        // Boolean.getBoolean is true only when the property is set to the text true, in any letter
        // case.
        if (Boolean.getBoolean("cineframe.disable_turbojpeg")) {
            throw new IOException("TurboJPEG disabled by system property cineframe.disable_turbojpeg=true");
        }

        Platform p = detectPlatform();
        plugin.getLogger().info("[TurboJpegBootstrap] platform os=" + p.os + " arch=" + p.arch);

        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IOException("Failed to create plugin folder: " + dataFolder.getAbsolutePath());
        }

        // The tag is resolved first because it names the cache folder. If the online lookup fails
        // and no cached tag holds a large enough library, the original network error is rethrown.
        String tag;
        try {
            tag = resolveLatestTag(plugin);
        } catch (IOException e) {
            // Without the release site, a library already cached under an earlier tag is used.
            tag = cachedTag(new File(dataFolder, "native/turbojpeg"), p.os + "-" + p.arch + "/" + nativeLibName(p.os));
            if (tag == null) throw e;
        }
        plugin.getLogger().info("[TurboJpegBootstrap] latest tag=" + tag);

        // The layout is native/turbojpeg/<tag>/<os>-<arch>/<libName>, which is the same layout
        // cachedTag scans, e.g. native/turbojpeg/<tag>/linux-aarch64/libturbojpeg.so.
        File nativeDir = new File(dataFolder, "native/turbojpeg/" + tag + "/" + p.os + "-" + p.arch);
        if (!nativeDir.exists() && !nativeDir.mkdirs()) {
            throw new IOException("Failed to create native folder: " + nativeDir.getAbsolutePath());
        }

        String libName = nativeLibName(p.os);
        File outLib = new File(nativeDir, libName);

        // Cache
        if (outLib.isFile() && outLib.length() > 200_000) {
            // A file of 200,000 bytes or less counts as missing here, as in every other size check
            // in this class, so a short file is replaced by the bundled or downloaded copy instead
            // of being loaded.
            plugin.getLogger().info("[TurboJpegBootstrap] using cached native: " + outLib.getAbsolutePath());
            loadFile(outLib);
            // The flags are set only after System.load returns, so a load that throws leaves them
            // unset and the next call tries again.
            loaded = true;
            loadedFile = outLib;
            return outLib;
        }

        // 1) Try bundled single-platform native from the plugin resources
        if (tryExtractBundled(outLib, p.os, p.arch, libName)) {
            plugin.getLogger().info("[TurboJpegBootstrap] extracted bundled native: " + outLib.getAbsolutePath());
            loadFile(outLib);
            loaded = true;
            loadedFile = outLib;
            return outLib;
        }

        // 2) Download from GitHub and extract (platform-specific)
        if (p.os.equals("windows")) {
            // Only Windows and Linux can be downloaded. macOS reaches the else branch only when no
            // bundled copy exists, and it fails there with UnsupportedOperationException.
            extractWindowsFromInstaller(plugin, tag, p, outLib);
        } else if (p.os.equals("linux")) {
            extractLinuxFromDeb(plugin, tag, p, outLib);
        } else {
            throw new UnsupportedOperationException("Unsupported OS for GitHub bootstrap: " + p.os);
        }

        // The extractors copy whatever matching file they find, so the size is checked again
        // before loading.
        if (!outLib.isFile() || outLib.length() <= 200_000) {
            throw new IOException("TurboJPEG native library was not created correctly: " + outLib.getAbsolutePath());
        }

        loadFile(outLib);
        loaded = true;
        loadedFile = outLib;

        plugin.getLogger().info("[TurboJpegBootstrap] loaded OK: " + outLib.getAbsolutePath());
        return outLib;
    }

    /**
     * Grants read and execute to all users, not only the owner; failures to set these are ignored
     * and System.load is still attempted. System.load needs an absolute path.
     */
    private static void loadFile(File f) {
        try {
            f.setReadable(true, false);
            f.setExecutable(true, false);
        } catch (Throwable ignored) {}
        System.load(f.getAbsolutePath());
    }

    /**
     * Returns the tag folder whose lib path, relative to that folder, is larger than the size
     * floor. Names are tried in reverse string order, not numeric order: of tags a2 and a10, a2 is
     * tried first. File.length is 0 for a missing file, so absent entries are skipped. Returns
     * null when the folder is missing or no tag qualifies.
     */
    private static String cachedTag(File tagsDir, String lib) {
        String[] tags = tagsDir.list();
        if (tags == null) return null;
        Arrays.sort(tags, Comparator.reverseOrder());
        for (String t : tags) {
            if (new File(tagsDir, t + "/" + lib).length() > 200_000) return t;
        }
        return null;
    }

    /**
     * Any OS other than windows or linux gets the macOS file name.
     */
    private static String nativeLibName(String os) {
        if (os.equals("windows")) return "turbojpeg.dll";
        if (os.equals("linux")) return "libturbojpeg.so";
        return "libturbojpeg.dylib";
    }

    // ----------------------------
    // Bundled extraction (META-INF/lib layout)
    // ----------------------------

    private static boolean tryExtractBundled(File outLib, String os, String arch, String libName) {
        // Returns false when no bundled folder matches the platform, the resource is absent,
        // copying fails, or the copied file is at or below the size floor. In that last case the
        // short file stays at outLib.
        String dir = bundledDir(os, arch);
        if (dir == null) return false;

        String resPath = "/META-INF/lib/" + dir + "/" + libName;

        try (InputStream in = TurboJpegBootstrap.class.getResourceAsStream(resPath)) {
            if (in == null) return false;
            Files.copy(in, outLib.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return outLib.length() > 200_000;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Maps the platform to a folder name inside the jar. aarch64 returns null on every OS, so
     * those hosts always go to the download path.
     */
    private static String bundledDir(String os, String arch) {
        if (os.equals("windows")) {
            if (arch.equals("x86_64")) return "windows_64";
            if (arch.equals("x86")) return "windows_32";
        }
        if (os.equals("linux")) {
            if (arch.equals("x86_64")) return "linux_64";
            if (arch.equals("x86")) return "linux_32";
            // aarch64 not bundled -> will download
        }
        if (os.equals("osx")) {
            if (arch.equals("x86_64")) return "osx_64";
            if (arch.equals("x86")) return "osx_32";
        }
        return null;
    }

    // ----------------------------
    // Windows extraction (installer .exe -> silent extract)
    // ----------------------------

    private static void extractWindowsFromInstaller(JavaPlugin plugin, String tag, Platform p, File outLib) throws IOException {
        // Installer suffix per architecture: vc-arm64, vc-x86, otherwise vc-x64.
        String suffix;
        if (p.arch.equals("aarch64")) suffix = "vc-arm64";
        else if (p.arch.equals("x86")) suffix = "vc-x86";
        else suffix = "vc-x64";

        // Builds the asset name libjpeg-turbo-<tag>-<suffix>.exe and fetches it from
        // download/<tag>/ under the releases URL.
        String installerName = "libjpeg-turbo-" + tag + "-" + suffix + ".exe";
        String url = String.format(GH_DL_FMT, tag, installerName);

        plugin.getLogger().info("[TurboJpegBootstrap] downloading Windows installer: " + installerName);

        File workDir = outLib.getParentFile();
        File installer = new File(workDir, installerName);
        downloadToFile(url, installer);

        // Silent extract to a temp dir inside workDir
        File installDir = new File(workDir, "install");
        if (!installDir.exists() && !installDir.mkdirs()) {
            throw new IOException("Failed to create install dir: " + installDir.getAbsolutePath());
        }

        // /S runs silently, /D=<path> sets the install path.
        String target = installDir.getAbsolutePath();

        ProcessBuilder pb = new ProcessBuilder(installer.getAbsolutePath(), "/S", "/D=" + target);
        pb.directory(workDir);
        pb.redirectErrorStream(true);
        // runAndCapture waits for the installer and throws if it exits non-zero; the output it
        // returns is kept only to explain a missing DLL.
        String out = runAndCapture(pb);

        // Find turbojpeg.dll inside installDir recursively
        Path found = findFirst(installDir.toPath(), "turbojpeg.dll");
        if (found == null) {
            throw new IOException("Could not find turbojpeg.dll after install. Output: " + out);
        }

        Files.copy(found, outLib.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ----------------------------
    // Linux extraction (.deb -> ar + data.tar.* -> extract libturbojpeg.so*)
    // ----------------------------

    private static void extractLinuxFromDeb(JavaPlugin plugin, String tag, Platform p, File outLib) throws IOException {
        // Requires: ar + tar on the system
        if (!commandExistsLinux("ar") || !commandExistsLinux("tar")) {
            // Both tools are checked before anything is downloaded, so a host without them fails
            // without any network use.
            throw new IOException("TurboJPEG Linux ARM needs 'ar' and 'tar' installed on the server (binutils + tar).");
        }

        // Map arch to Debian package naming: arm64/amd64/i386
        String debArch;
        if (p.arch.equals("aarch64")) debArch = "arm64";
        else if (p.arch.equals("x86")) debArch = "i386";
        else debArch = "amd64";

        String debName = "libjpeg-turbo-official_" + tag + "_" + debArch + ".deb";
        String url = String.format(GH_DL_FMT, tag, debName);

        plugin.getLogger().info("[TurboJpegBootstrap] downloading Linux package: " + debName);

        File workDir = outLib.getParentFile();
        File debFile = new File(workDir, debName);
        downloadToFile(url, debFile);

        // Extract deb
        Path extractDir = new File(workDir, "deb_extract").toPath();
        // Cleared first so that files left by an earlier run cannot be picked up by the searches
        // below; deletion errors are ignored inside deleteDirectory.
        deleteDirectory(extractDir);
        Files.createDirectories(extractDir);

        // ar x package.deb
        ProcessBuilder ar = new ProcessBuilder("ar", "x", debFile.getAbsolutePath());
        ar.directory(extractDir.toFile());
        ar.redirectErrorStream(true);
        // ar writes the archive members, such as data.tar.*, into extractDir because that is its
        // working directory.
        runAndCapture(ar);

        // Find data.tar.* (data.tar.xz / data.tar.gz / data.tar.zst etc.)
        Path dataTar = findFirstStartsWith(extractDir, "data.tar");
        // Only the top level of extractDir is searched, which is where ar left the members.
        if (dataTar == null) {
            throw new IOException("No data.tar.* found in deb: " + debName);
        }

        // Extract data.tar.* with tar (supports auto-detect decompression)
        ProcessBuilder tar = new ProcessBuilder("tar", "-xf", dataTar.getFileName().toString());
        // The tar path is relative and resolves against this working directory, so the package
        // tree unpacks beside the deb members.
        tar.directory(extractDir.toFile());
        tar.redirectErrorStream(true);
        runAndCapture(tar);

        // Locate libturbojpeg.so or libturbojpeg.so.*
        Path best = findLargestStartsWith(extractDir, "libturbojpeg.so");
        // When several names match, such as libturbojpeg.so and libturbojpeg.so.N, the largest
        // file anywhere in the tree is the one copied.
        if (best == null) {
            throw new IOException("No libturbojpeg.so* found after extraction: " + debName);
        }

        Files.copy(best, outLib.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static boolean commandExistsLinux(String cmd) {
        try {
            // Asks the shell whether cmd resolves; exit code 0 means it was found. Any exception,
            // including a failure to start sh, counts as absent.
            ProcessBuilder pb = new ProcessBuilder("sh", "-c", "command -v " + cmd + " >/dev/null 2>&1");
            pb.redirectErrorStream(true);
            Process pr = pb.start();
            return pr.waitFor() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    // ----------------------------
    // GitHub resolve + download (shared)
    // ----------------------------

    private static String resolveLatestTag(JavaPlugin plugin) throws IOException {
        // Use HEAD and follow redirect chain; fallback to GET if HEAD not allowed.
        URI uri = URI.create(GH_LATEST);

        // Follows at most 8 redirects by hand. Automatic redirects are turned off on each
        // connection so that every Location header can be read, and the tag is taken from the URL
        // the chain ends on.
        for (int i = 0; i < 8; i++) {
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(60_000);
            c.setRequestMethod("HEAD");

            int code;
            try {
                // If the HEAD request throws an IOException, the same URL is tried again on a new
                // connection with the default GET method.
                code = c.getResponseCode();
            } catch (IOException e) {
                c = (HttpURLConnection) uri.toURL().openConnection();
                c.setRequestProperty("User-Agent", "Mozilla/5.0");
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15_000);
                c.setReadTimeout(60_000);
                code = c.getResponseCode();
            }

            // A status outside 3xx ends the chain. The tag is the path text after the last /tag/,
            // e.g. .../releases/tag/<name> gives <name>; any other final URL falls through to the
            // exception below.
            if (code < 300 || code >= 400) {
                String path = uri.getPath();
                int idx = path.lastIndexOf("/tag/");
                if (idx >= 0) {
                    String tag = path.substring(idx + "/tag/".length());
                    if (!tag.isBlank()) return tag;
                }
                break;
            }

            String loc = c.getHeaderField("Location");
            // A 3xx response without a Location header stops the loop and fails. A relative
            // Location is resolved against the current URL.
            if (loc == null) break;
            uri = uri.resolve(loc);
        }

        throw new IOException("Could not resolve latest libjpeg-turbo tag from GitHub");
    }

    /**
     * Follows redirects automatically, unlike resolveLatestTag, and accepts only status 200. The
     * response body replaces any existing file at out.
     */
    private static void downloadToFile(String url, File out) throws IOException {
        URI uri = URI.create(url);
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setRequestProperty("User-Agent", "Mozilla/5.0");
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(60_000);

        int code = c.getResponseCode();
        if (code != 200) {
            throw new IOException("Download failed: HTTP " + code + " for " + url);
        }

        try (InputStream in = c.getInputStream()) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the output to the end of the stream before waitFor, so the child never blocks on a
     * full pipe; callers merge stderr into it. Text is kept only while the buffer is under 8000
     * characters, checked before each append, but reading continues so the pipe is drained. A
     * non-zero exit throws with the command and the captured text, and an interrupt restores the
     * interrupt flag and throws.
     */
    private static String runAndCapture(ProcessBuilder pb) throws IOException {
        Process p = pb.start();

        StringBuilder sb = new StringBuilder(512);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (sb.length() < 8000) sb.append(line).append('\n');
            }
        }

        int code;
        try {
            code = p.waitFor();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new IOException("Command interrupted: " + String.join(" ", pb.command()));
        }

        if (code != 0) {
            throw new IOException("Command failed (" + code + "): " + String.join(" ", pb.command()) + "\n" + sb);
        }
        return sb.toString();
    }

    // ----------------------------
    // File search helpers
    // ----------------------------

    private static Path findFirst(Path root, String fileName) throws IOException {
        // Recursive and ignores letter case; returns null when no regular file matches.
        try (Stream<Path> s = Files.walk(root)) {
            Optional<Path> p = s.filter(Files::isRegularFile)
                    .filter(x -> x.getFileName().toString().equalsIgnoreCase(fileName))
                    .findFirst();
            return p.orElse(null);
        }
    }

    private static Path findFirstStartsWith(Path root, String prefix) throws IOException {
        // Lists only the direct children of root, not subfolders, and matches a case-insensitive
        // prefix.
        try (Stream<Path> s = Files.list(root)) {
            Optional<Path> p = s.filter(Files::isRegularFile)
                    .filter(x -> x.getFileName().toString().toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                    .findFirst();
            return p.orElse(null);
        }
    }

    private static Path findLargestStartsWith(Path root, String prefix) throws IOException {
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(Files::isRegularFile)
                    .filter(x -> x.getFileName().toString().toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)))
                    .max(Comparator.comparingLong(x -> {
                        // A file whose size cannot be read counts as 0 bytes instead of failing
                        // the whole search.
                        try { return Files.size(x); } catch (IOException e) { return 0L; }
                    }))
                    .orElse(null);
        }
    }

    private static void deleteDirectory(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            // Reverse path order puts each entry before its parent folder, so folders are already
            // empty when they are deleted. Failures are ignored and leave those entries behind.
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (IOException ignored) {}
            });
        }
    }

    // ----------------------------
    // Platform detection
    // ----------------------------

    private record Platform(String os, String arch) {}

    private static Platform detectPlatform() {
        // Missing properties become empty strings, which match no OS and make this method throw.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String archName = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        String os;
        // Tests run in order, so any OS name containing win becomes windows before the other tests
        // are reached.
        if (osName.contains("win")) os = "windows";
        else if (osName.contains("linux") || osName.contains("nux")) os = "linux";
        else if (osName.contains("mac") || osName.contains("darwin")) os = "osx";
        else throw new UnsupportedOperationException("Unsupported OS: " + osName);

        String arch;
        // Unknown architectures fall to the last branch: a name containing 64, e.g. ppc64le,
        // becomes x86_64, and anything else becomes x86.
        if (archName.equals("amd64") || archName.equals("x86_64")) arch = "x86_64";
        else if (archName.equals("aarch64") || archName.equals("arm64")) arch = "aarch64";
        else if (archName.equals("x86") || isIntel32Arch(archName)) arch = "x86";
        else arch = archName.contains("64") ? "x86_64" : "x86";

        return new Platform(os, arch);
    }

    // Matches i386 .. i686
    private static boolean isIntel32Arch(String archName) {
        // For i686: the length is 4, the first character is i, the digit 6 lies in 3..6, and 8 and
        // 6 follow, so the result is true. i786 fails the digit range.
        return archName.length() == 4
                && archName.charAt(0) == 'i'
                && archName.charAt(2) == '8'
                && archName.charAt(3) == '6'
                && archName.charAt(1) >= '3'
                && archName.charAt(1) <= '6';
    }
}
