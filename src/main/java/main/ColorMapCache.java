/*
 * Downloads a lookup table of 16 MiB from a configurable URL once, checks that its size is exact,
 * and keeps it in a static field so later calls reuse it from memory. The table has one byte for
 * each 24-bit RGB value, and PaletteLUT looks a colour up by masking off the top byte. get is
 * synchronized, so callers racing on the first call wait rather than download twice. Any download
 * or size failure surfaces as an IllegalStateException and leaves the cache empty, so a later call
 * tries again.
 */
package main;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.bukkit.plugin.java.JavaPlugin;

public final class ColorMapCache {
    /**
     * The system property "cineframe.lut.url" overrides the default address, read once when the
     * class loads.
     */
    private static final String DOWNLOAD_URL = System.getProperty("cineframe.lut.url", "https://lut-cdn.example/cdn/rgb_to_map.bin");
    /**
     * 16 * 1024 * 1024 = 2^24 entries, exactly one byte for every possible 24-bit RGB value.
     */
    private static final int SIZE = 16 * 1024 * 1024;

    private static final int DEBUG = 5;

    private static PaletteLUT table;

    private ColorMapCache() {}

    public static final class PaletteLUT {
        private final byte[] lut;
        public PaletteLUT(byte[] lut) {
            this.lut = lut;
        }

        public byte get(int rgb) {
            // Masking drops the alpha or high byte, so 0xFF123456 and 0x00123456 both read index
            // 0x123456 and no index can leave the table.
            return lut[rgb & 0x00FF_FFFF];
        }

        byte[] array() {
            return lut;
        }
    }

    public static synchronized PaletteLUT get(JavaPlugin plugin) {
        if (table != null) {
            plugin.getLogger().info("[ColorMapCache] Using cached LUT in memory");
            return table;
        }

        final long totalStart = System.nanoTime();
        plugin.getLogger().info("[ColorMapCache] Downloading LUT from CDN...");

        final byte[] lut = downloadTable(plugin);

        final long totalMs = (System.nanoTime() - totalStart) / 1_000_000L;
        plugin.getLogger().info("[ColorMapCache] LUT ready totalMs=" + totalMs);

        // The field is assigned only after a complete, size-checked download; if downloadTable
        // throws, table stays null.
        table = new PaletteLUT(lut);
        return table;
    }

    private static byte[] downloadTable(JavaPlugin plugin) {
        HttpURLConnection conn = null;
        try {
            final URI uri = URI.create(DOWNLOAD_URL);
            conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(30_000);

            final int code = conn.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);

            final int contentLength = conn.getContentLength();
            // getContentLength returns -1 when the server sends no length, so only a known length
            // that differs is rejected before reading the body.
            if (contentLength > 0 && contentLength != SIZE) {
                throw new IOException("Wrong LUT size from server: " + contentLength + " expected=" + SIZE);
            }

            try (InputStream in = conn.getInputStream()) {
                byte[] out = new byte[SIZE];
                byte[] buf = new byte[8192];
                int offset = 0;

                int read;
                while ((read = in.read(buf)) >= 0) {
                    // Checked before the copy so an oversized body fails with a clear message
                    // instead of an array index error.
                    if (offset + read > SIZE) {
                        throw new IOException("Downloaded LUT larger than expected: expected=" + SIZE);
                    }
                    System.arraycopy(buf, 0, out, offset, read);
                    offset += read;
                }

                // A body that ends early leaves part of the table zero-filled, so any short read
                // is rejected.
                if (offset != SIZE) {
                    throw new IOException("Downloaded LUT size wrong: " + offset + " expected=" + SIZE);
                }

                plugin.getLogger().info("[ColorMapCache] Downloaded LUT from CDN ok");
                return out;
            }
        } catch (IOException e) {
            // Unchecked wrapping lets get declare no checked exceptions; the finally block still
            // disconnects.
            throw new IllegalStateException("Failed to download LUT from CDN", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

}
