/*
 * Finds or fetches an ffmpeg executable for the running platform and keeps it in the plugin's data
 * folder. download reads the OS, architecture and ABI system properties, and detectTarget maps
 * them to a Target that names the zip, the entry to extract and the output file. An existing
 * output file is reused if validateBinary accepts it. Otherwise downloadToFile fetches the zip
 * from the configurable CDN base, extractByBasename copies out the first entry whose basename
 * matches, and the zip is deleted. The result is then validated again and, on non-Windows hosts,
 * made executable.
 */
package main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.plugin.java.JavaPlugin;

public class FFmpegBootstrap {

    /**
     * Can be overridden with the system property cineframe.ffmpeg.cdn; the zip name is appended
     * directly, so the value needs its trailing slash.
     */
    private static final String CDN_BASE = System.getProperty("cineframe.ffmpeg.cdn", "https://downloads.example/cdn/");

    public static File download(JavaPlugin plugin) throws IOException {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String archName = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        String abi = System.getProperty("sun.arch.abi", "").toLowerCase(Locale.ROOT); // e.g. gnueabihf

        // Throws UnsupportedOperationException before any file work when no build matches the
        // platform.
        Target target = detectTarget(osName, archName, abi);

        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IOException("Failed to create plugin data folder: " + dataFolder.getAbsolutePath());
        }

        File outputFile = new File(dataFolder, target.outputName);

        // Existing binary: validate and reuse.
        if (outputFile.exists()) {
            // A file that fails validation is deleted and then replaced by a fresh download
            // instead of being reused.
            if (validateBinary(outputFile, target)) {
                // Execute permission for all users is set on every reuse, not only after a
                // download.
                if (!target.isWindows) outputFile.setExecutable(true, false);
                return outputFile;
            }
            outputFile.delete();
        }

        // Windows: also accept a previously extracted "ffmpeg-temp.exe".
        if (target.isWindows) {
            // A valid file here is returned as is, so on Windows callers may get this file rather
            // than the one named by outputName.
            File old = new File(dataFolder, "ffmpeg-temp.exe");
            if (old.exists()) {
                if (validateBinary(old, target)) {
                    return old;
                }
                old.delete();
            }
        }

        String downloadUrl = CDN_BASE + target.zipName;

        // Named per target key, for example ffmpeg-linux64.zip, and deleted once extraction
        // returns, whether or not the entry was found.
        File zipFile = new File(dataFolder, "ffmpeg-" + target.key + ".zip");

        downloadToFile(downloadUrl, zipFile);

        boolean extracted = extractByBasename(zipFile, outputFile, target.wantedName);
        Files.deleteIfExists(zipFile.toPath());

        // outputFile can be missing when no zip entry matched; both cases throw, and nothing is
        // left behind.
        if (!extracted || !outputFile.exists()) {
            throw new IOException("FFmpeg not found in zip. Wanted " + target.wantedName + " from " + target.zipName);
        }

        // The extracted file must pass the same size and header checks as a reused one; on failure
        // it is deleted, so the next call downloads again.
        if (!validateBinary(outputFile, target)) {
            outputFile.delete();
            throw new IOException("Downloaded ffmpeg is not valid for " + target.key + ". Check the zip on the CDN.");
        }

        if (!target.isWindows) {
            outputFile.setReadable(true, false);
            outputFile.setExecutable(true, false);
        }

        return outputFile;
    }

    /**
     * Redirects are followed first, so a redirect that ends in a 200 succeeds; any other final
     * status is an error. The body streams straight into out and replaces an earlier file of that
     * name.
     */
    private static void downloadToFile(String downloadUrl, File out) throws IOException {
        URL url = URI.create(downloadUrl).toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setInstanceFollowRedirects(true);
        // Allows 15 s to connect and 60 s between reads; a stalled transfer surfaces as an
        // exception from download.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);

        int code = connection.getResponseCode();
        if (code != 200) {
            connection.disconnect();
            throw new IOException("Failed to download: " + downloadUrl + " (HTTP " + code + ")");
        }

        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Matches on the last path segment only, without regard to case, so folders inside the zip are
     * ignored and bin/FFmpeg.exe matches ffmpeg.exe. Backslashes are turned into slashes first.
     * Only the first match is copied, and the method returns false when no entry matches.
     */
    private static boolean extractByBasename(File zipFile, File outputFile, String wantedBasename) throws IOException {
        String wantedLower = wantedBasename.toLowerCase(Locale.ROOT);

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;

                String name = entry.getName().replace('\\', '/');
                String base = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                if (base.equals(wantedLower)) {
                    Files.copy(zis, outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return true;
                }
            }
        }
        return false;
    }

    // ====== Target selection ======

    private static Target detectTarget(String osName, String archName, String abi) {
        boolean isWindows = osName.contains("win");
        boolean isLinux = osName.contains("linux") || osName.contains("nux");
        boolean isMac = osName.contains("mac") || osName.contains("darwin");

        boolean isArm64 = archName.equals("aarch64") || archName.equals("arm64");
        // amd64 and x86_64 match exactly; other arch names that contain 64 but not arm also count
        // as x64.
        boolean isX64 = archName.equals("amd64") || archName.equals("x86_64") || (archName.contains("64") && !archName.contains("arm") && !isArm64);
        boolean isX86 = archName.equals("x86") || isIntel32Arch(archName); // i386/i686 etc

        if (isWindows) {
            // Only a 64-bit Windows build is provided.
            if (!isX64) throw new UnsupportedOperationException("Unsupported Windows arch: " + archName);
            return new Target("windows64", true, "ffmpeg-windows64.zip", "ffmpeg.exe", "ffmpeg.exe");
        }

        if (isMac) {
            // Only an x64 macOS build is provided.
            if (!isX64) throw new UnsupportedOperationException("Unsupported mac arch (no zip provided): " + archName);
            return new Target("macos64", false, "ffmpeg-macos64.zip", "ffmpeg", "ffmpeg");
        }

        if (isLinux) {
            if (isArm64) {
                return new Target("linux-arm64", false, "ffmpeg-linux-arm64.zip", "ffmpeg", "ffmpeg");
            }
            if (isX64) {
                return new Target("linux64", false, "ffmpeg-linux64.zip", "ffmpeg", "ffmpeg");
            }
            if (isX86) {
                return new Target("linux32", false, "ffmpeg-linux32.zip", "ffmpeg", "ffmpeg");
            }

            // 32-bit ARM choices: hard-float vs soft-float.
            if (archName.startsWith("arm")) {
                // Common: armv7 + gnueabihf => hard-float
                boolean hardFloat = abi.contains("gnueabihf") || archName.contains("v7") || archName.contains("armv7");
                // Example: os.arch arm with sun.arch.abi gnueabihf, or armv7l with an empty ABI,
                // gives linux-armhf32; plain arm with an empty ABI falls through to linux-armel32.
                if (hardFloat) {
                    return new Target("linux-armhf32", false, "ffmpeg-linux-armhf32.zip", "ffmpeg", "ffmpeg");
                }
                return new Target("linux-armel32", false, "ffmpeg-linux-armel32.zip", "ffmpeg", "ffmpeg");
            }

            throw new UnsupportedOperationException("Unsupported Linux arch: " + archName + " (abi=" + abi + ")");
        }

        throw new UnsupportedOperationException("Unsupported OS: " + osName);
    }

    /**
     * Accepts exactly four characters in the form i, then 3 to 6, then 8 and 6. So i686 passes and
     * i786 fails, while x86 is caught by the equals test in the caller.
     */
    private static boolean isIntel32Arch(String archName) {
        // i386/i486/i586/i686
        return archName.length() == 4
                && archName.charAt(0) == 'i'
                && archName.charAt(2) == '8'
                && archName.charAt(3) == '6'
                && (archName.charAt(1) >= '3' && archName.charAt(1) <= '6');
    }

    // ====== Binary validation ======

    private static boolean validateBinary(File file, Target target) {
        // Rejects files under 100 000 bytes before opening them. At most the first 64 bytes are
        // then read, and at least 16 are required; any IOException counts as invalid instead of
        // propagating.
        if (file.length() < 100_000) return false;

        try (InputStream in = new FileInputStream(file)) {
            byte[] hdr = new byte[64];
            int read = in.read(hdr);
            if (read < 16) return false;

            // Dispatch is by key prefix, so every linux-* target goes to the ELF check.
            if (target.key.startsWith("windows")) return isValidWindowsPE(hdr, file);
            if (target.key.startsWith("linux")) return isValidLinuxELF(hdr, target);
            if (target.key.startsWith("macos")) return isValidMachO(hdr);

            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * After the MZ start, the 32-bit little-endian pointer at 0x3C locates the PE signature.
     * RandomAccessFile reads big-endian, hence reverseBytes: bytes 80 00 00 00 give 128.
     */
    private static boolean isValidWindowsPE(byte[] hdr, File file) throws IOException {
        if (!(hdr[0] == 'M' && hdr[1] == 'Z')) return false;

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(0x3C);
            int peOffset = Integer.reverseBytes(raf.readInt());
            // The upper bound keeps the four signature bytes plus the two-byte machine field
            // inside the file.
            if (peOffset <= 0 || peOffset > raf.length() - 6) return false;

            raf.seek(peOffset);
            int p0 = raf.read();
            int p1 = raf.read();
            int p2 = raf.read();
            int p3 = raf.read();
            if (!(p0 == 'P' && p1 == 'E' && p2 == 0 && p3 == 0)) return false;

            // Read the same way, little-endian; only the three listed machine values are accepted.
            int machine = Short.toUnsignedInt(Short.reverseBytes(raf.readShort())); // little endian
            return machine == 0x8664 || machine == 0x014c || machine == 0xAA64;
        }
    }

    private static boolean isValidLinuxELF(byte[] hdr, Target target) {
        if ((hdr[0] & 0xff) != 0x7f || hdr[1] != 'E' || hdr[2] != 'L' || hdr[3] != 'F') return false;

        // e_machine is at offset 18 (2 bytes), read as little endian
        ByteBuffer bb = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 18 lies inside the 64-byte buffer, and bytes past a short read stay zero, so a
        // 16-byte header yields 0 here rather than throwing.
        int eMachine = Short.toUnsignedInt(bb.getShort(18));

        // Strict checks per variant
        if (target.key.equals("linux32")) return eMachine == 3; // EM_386
        if (target.key.equals("linux64")) return eMachine == 62; // EM_X86_64
        if (target.key.equals("linux-arm64")) return eMachine == 183; // EM_AARCH64
        if (target.key.equals("linux-armhf32") || target.key.equals("linux-armel32")) return eMachine == 40; // EM_ARM

        // Reached only for linux keys not listed above; every linux key that detectTarget creates
        // is covered.
        return true;
    }

    private static boolean isValidMachO(byte[] hdr) {
        // The first four bytes are assembled big-endian. Each accepted value is listed next to its
        // byte-reversed form, so files in either byte order pass.
        int magic = ((hdr[0] & 0xff) << 24) | ((hdr[1] & 0xff) << 16) | ((hdr[2] & 0xff) << 8) | (hdr[3] & 0xff);
        return magic == 0xcafebabe
                || magic == 0xbebafeca
                || magic == 0xfeedface
                || magic == 0xcefaedfe
                || magic == 0xfeedfacf
                || magic == 0xcffaedfe
                || magic == 0xcafebabf
                || magic == 0xbfbafeca;
    }

    /**
     * One platform build. key drives the validation dispatch and the zip file name, zipName is
     * appended to the CDN base, wantedName is the basename of the entry in the zip, and outputName
     * is the file written to the data folder.
     */
    private static final class Target {
        final String key;
        final boolean isWindows;
        final String zipName;
        final String outputName;
        final String wantedName;

        Target(String key, boolean isWindows, String zipName, String outputName, String wantedName) {
            this.key = key;
            this.isWindows = isWindows;
            this.zipName = zipName;
            this.outputName = outputName;
            this.wantedName = wantedName;
        }
    }
}
