/*
 * Runs an ffmpeg child process that rescales a video to a fixed size and frame rate and writes the
 * frames to stdout as back-to-back JPEG or PNG images, then splits that byte stream into single
 * images and decodes each one into a BufferedImage. The constructor picks the transport and
 * decoder from the platform and config, extracts audio through the pack manager, and only then
 * starts the frame process. A caller polls readNextFrame, which parses one image into a shared
 * growable buffer and decodes it. Once no frame comes and the process is gone, it marks the
 * provider ended. stopFrames, restartFromBeginning and close tear down or replace the process, and
 * restart also resets the end state and counters.
 */
package main;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import org.bukkit.plugin.java.JavaPlugin;
import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJDecompressor;

/**
 * Frame provider with selectable FFmpeg frame transport/decoder.
 *
 * - Non-ARM systems: frame transport = MJPEG ("mjpeg"), decode = TurboJPEG
 * - Linux ARM: frame transport = PNG ("png") OR MJPEG ("mjpeg") via config/system property,
 *              decode = ImageIO (no TurboJPEG required / used)
 *
 * Config:
 * - linuxarm-frame-format: png | mjpeg   (default: png)
 *
 * Runtime override (highest):
 * - -Dcineframe.linuxarm.format=png|mjpeg
 */
public class LiveFrameProvider implements FrameProvider {

    private final JavaPlugin plugin;
    private final int debugLevel;

    /**
     * Current frame process and its stdout; startFrameProcess replaces them and stopFrames sets
     * both to null.
     */
    private Process ffmpegProc;
    private PushbackInputStream ffmpegOut;
    /**
     * Kept so restartFromBeginning can relaunch ffmpeg with the same file, size and rate.
     */
    private final File ffmpegExe;
    private final File videoFile;
    private final int width;
    private final int height;
    private final int fps;

    // -----------------------------
    // Logging
    // -----------------------------
    private void log(int lvl, String msg) {
        // Messages are emitted only when the configured debug level is at least lvl, so level 0
        // silences every message and level 5 shows all of them.
        if (debugLevel >= lvl) plugin.getLogger().info("[LiveFrameProvider] " + msg);
    }

    // -----------------------------
    // Reusable buffers (performance)
    // -----------------------------
    private static final int INITIAL_FRAME_BUFFER_CAPACITY = 24_000_000;
    private static final int IO_BUFFER_CAPACITY = 512 * 1024; // 512KB

    /** Resizable byte buffer to avoid ByteArrayOutputStream overhead and extra copies. */
    private static final class FrameBytes {
        /**
         * Only the first size bytes belong to the current frame; anything beyond is stale data
         * from earlier frames.
         */
        private byte[] data;
        private int size;

        private FrameBytes(int initialCapacity) {
            this.data = new byte[initialCapacity];
        }

        /**
         * Resets the length without zeroing, so the array and its capacity are reused by the next
         * frame.
         */
        private void clear() {
            this.size = 0;
        }

        private void append(byte b) {
            ensureCapacity(size + 1);
            data[size++] = b;
        }

        private void append(byte[] src, int off, int len) {
            if (len <= 0) return;
            ensureCapacity(size + len);
            System.arraycopy(src, off, data, size, len);
            size += len;
        }

        private byte[] array() {
            return data;
        }

        private int size() {
            return size;
        }

        /**
         * Doubles from the current length (jumping to 16 if smaller) until the request fits, then
         * copies once; for example a 24,000,000-byte array asked for 24,000,001 bytes grows to
         * 48,000,000. Capacity never shrinks.
         */
        private void ensureCapacity(int needed) {
            if (needed <= data.length) return;
            int newCap = data.length;
            while (newCap < needed) {
                newCap = (newCap < 16) ? 16 : (newCap << 1);
            }
            data = Arrays.copyOf(data, newCap);
        }
    }

    /** Reusable stream to feed bytes to ImageIO without allocating.
     * Uses protected ByteArrayInputStream fields (buf/pos/mark/count) to avoid per-frame allocation. */
    private static final class ReusableByteArrayInputStream extends ByteArrayInputStream {
        private ReusableByteArrayInputStream() {
            super(new byte[0], 0, 0);
        }

        /**
         * Points the stream at the given array without copying and limits reads to the first
         * length bytes through count, which matters because frameBuf's array is usually longer
         * than the frame it holds.
         */
        private void resetBuffer(byte[] buffer, int length) {
            this.buf = buffer;
            this.pos = 0;
            this.mark = 0;
            this.count = length;
        }
    }

    /**
     * One buffer shared by both parsers and by decodeFrame; it is overwritten on every read, so a
     * frame's bytes stay valid only until the next read.
     */
    private final FrameBytes frameBuf = new FrameBytes(INITIAL_FRAME_BUFFER_CAPACITY);
    private final ReusableByteArrayInputStream imageInput = new ReusableByteArrayInputStream();
    /**
     * Chunk buffer reused for every raw read from ffmpeg's stdout.
     */
    private final byte[] ioBuf = new byte[IO_BUFFER_CAPACITY];

    // Scratch for PNG chunk length/type reads (avoid allocations)
    private final byte[] fourByteScratch = new byte[4];

    // JPEG markers
    private static final int JPEG_SOI_1 = 0xFF;
    private static final int JPEG_SOI_2 = 0xD8;
    private static final int JPEG_EOI_1 = 0xFF;
    private static final int JPEG_EOI_2 = 0xD9;

    // PNG signature
    private static final byte[] PNG_SIG = new byte[]{
            (byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47,
            (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A
    };
    private static final int PNG_IEND = 0x49454E44; // "IEND"

    // -----------------------------
    // FFmpeg scaling (cheaper/faster)
    // -----------------------------
    private static final String SCALE_FLAGS = "fast_bilinear";

    // MJPEG q:v passed to ffmpeg (clamped to 2..31)
    private static final int JPEG_QSCALE = 5;

    // -----------------------------
    // Frame transport selection
    // -----------------------------
    private enum FrameFormat {
        MJPEG,
        PNG
    }

    private enum DecodeMode {
        TURBOJPEG,
        IMAGEIO
    }

    /**
     * Fixed at construction; when true, decodeFrame uses ImageIO whatever decodeMode says.
     */
    private final boolean linuxArm;
    private FrameFormat frameFormat;
    /**
     * Starts as TURBOJPEG off ARM, but decodeFrame switches it to IMAGEIO after a TurboJPEG
     * failure, and nothing here switches it back, not even restartFromBeginning.
     */
    private DecodeMode decodeMode;

    // TurboJPEG decoder (only initialized when decodeMode==TURBOJPEG)
    private TJDecompressor turboJpegDecoder;
    /**
     * Every TurboJPEG decode writes into this same object, so in that mode the image returned by
     * readNextFrame is overwritten by the next frame.
     */
    private BufferedImage turboJpegImage;

    private final MediaResourcePackManager packManager;

    // ffmpeg process end tracking
    private volatile boolean ended = false;
    /**
     * Volatile so isEnded and endedExitCode called from other threads see the values set by
     * markEndedOnce.
     */
    private volatile int endedExitCode = 0;
    private volatile boolean endLogged = false;

    /**
     * Counts read attempts, including ones that yield no frame, and is used only in the perf log.
     */
    private long frameCounter = 0;
    private long lastPerfLogNs = 0;

    public LiveFrameProvider(JavaPlugin plugin, File ffmpeg, File videoFile, int width, int height, int fps, int webPort) throws Exception {
        this(plugin, ffmpeg, videoFile, width, height, fps, webPort, null);
    }

    /**
     * The debug level is read first so later logs are gated. The format is chosen before
     * startFrameProcess because buildBaseCommand depends on it. Exceptions from TurboJPEG loading,
     * audio extraction or process start propagate to the caller.
     */
    public LiveFrameProvider(JavaPlugin plugin, File ffmpeg, File videoFile, int width, int height, int fps, int webPort, String workKey) throws Exception {
        this.plugin = plugin;
        this.debugLevel = readDebugLevelFromConfig(plugin);

        this.ffmpegExe = ffmpeg;
        this.videoFile = videoFile;
        this.width = width;
        this.height = height;
        this.fps = fps;

        // Makes ImageIO read streams from memory instead of building a temporary disk cache for
        // each decoded frame.
        ImageIO.setUseCache(false);

        // Decide transport + decoder
        this.linuxArm = isLinuxArm();
        if (linuxArm) {
            this.frameFormat = pickLinuxArmFrameFormat(plugin); // PNG default
            this.decodeMode = DecodeMode.IMAGEIO;
            log(1, "Linux ARM detected -> frameFormat=" + frameFormat + " decodeMode=" + decodeMode);
        } else {
            // MJPEG + TurboJPEG on non-ARM systems
            this.frameFormat = FrameFormat.MJPEG;
            this.decodeMode = DecodeMode.TURBOJPEG;
            log(1, "Non-ARM -> frameFormat=MJPEG decodeMode=TURBOJPEG");
        }

        // Load TurboJPEG if needed (non-ARM)
        if (!linuxArm && decodeMode == DecodeMode.TURBOJPEG) {
            TurboJpegBootstrap.ensureLoaded(plugin);
        }

        this.packManager = new MediaResourcePackManager(plugin, ffmpeg, webPort, workKey);

        // Extract audio before starting the frame process
        log(1, "Extracting audio for pack (if present)...");
        packManager.extractWholeAudio(videoFile);

        // Start the frame process last
        log(1, "Starting ffmpeg frame process...");
        startFrameProcess(ffmpeg, videoFile, width, height, fps, SCALE_FLAGS, JPEG_QSCALE);

        log(1, "LiveFrameProvider ready. linuxArm=" + linuxArm + " format=" + frameFormat + " mode=" + decodeMode);
    }

    public boolean hasAudio() {
        return packManager.hasAudio();
    }

    /**
     * Killing the process ends its stdout, and closing the stream releases it. Clearing both
     * fields makes later parser calls return -1, so readNextFrame treats the provider as ended.
     */
    public synchronized void stopFrames() {
        if (ffmpegProc != null) {
            try {
                ffmpegProc.destroyForcibly();
            } catch (Exception ignored) {
            }
        }
        try {
            if (ffmpegOut != null) ffmpegOut.close();
        } catch (IOException ignored) {
        }

        ffmpegOut = null;
        ffmpegProc = null;
    }

    /**
     * The end flags must be reset because readNextFrame returns null at once while ended is true;
     * the new process plays the same file from its first frame.
     */
    public synchronized void restartFromBeginning() throws IOException {
        stopFrames();

        ended = false;
        endedExitCode = 0;
        endLogged = false;
        frameCounter = 0;
        lastPerfLogNs = 0;

        startFrameProcess(ffmpegExe, videoFile, width, height, fps, SCALE_FLAGS, JPEG_QSCALE);
    }

    /**
     * Clamps the configured value to 0..5, so 9 becomes 5 and -1 becomes 0. A missing key yields
     * 5, and any error reading the config yields 2.
     */
    private static int readDebugLevelFromConfig(JavaPlugin plugin) {
        try {
            int v = plugin.getConfig().getInt("cineframe-debug-level", 5);
            if (v < 0) v = 0;
            if (v > 5) v = 5;
            return v;
        } catch (Throwable ignored) {
            return 2;
        }
    }

    /**
     * True only when os.name mentions linux and os.arch mentions arm or aarch64, so both 32-bit
     * and 64-bit ARM names match.
     */
    private static boolean isLinuxArm() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        boolean linux = os.contains("linux") || os.contains("nux");
        boolean arm = arch.contains("arm") || arch.contains("aarch64");
        return linux && arm;
    }

    /**
     * A non-blank system property always wins: mjpeg, jpg or jpeg select MJPEG, and any other
     * value, say webp, selects PNG. Without it, only a config value equal to mjpeg, ignoring case
     * and surrounding spaces, selects MJPEG; everything else, including a config error, gives PNG.
     */
    private FrameFormat pickLinuxArmFrameFormat(JavaPlugin plugin) {
        // Runtime override (highest priority)
        String prop = System.getProperty("cineframe.linuxarm.format", "").trim().toLowerCase(Locale.ROOT);
        if (!prop.isEmpty()) {
            if (prop.equals("mjpeg") || prop.equals("jpg") || prop.equals("jpeg")) return FrameFormat.MJPEG;
            return FrameFormat.PNG;
        }

        // Config (default: png)
        try {
            String cfg = plugin.getConfig().getString("linuxarm-frame-format", "png");
            if (cfg != null && cfg.trim().equalsIgnoreCase("mjpeg")) return FrameFormat.MJPEG;
        } catch (Throwable ignored) {
        }

        // Default: PNG
        return FrameFormat.PNG;
    }

    public MediaResourcePackManager getPackManager() {
        return packManager;
    }

    // -----------------------------
    // Playback feeding (used by runner)
    // -----------------------------
    public boolean isEnded() {
        return ended;
    }

    public int endedExitCode() {
        return endedExitCode;
    }

    /**
     * Read and decode errors are logged and treated like a missing frame. If the process is still
     * alive the loop parks and retries, so one bad frame is skipped rather than ending playback.
     * After end of stream each retry returns -1 at once, so the loop polls until the process
     * exits.
     */
    public BufferedImage readNextFrame() throws IOException {
        if (ended) return null;

        BufferedImage img = null;
        while (true) {
            try {
                img = readOneFrameInternal();
            } catch (Throwable t) {
                log(1, "readNextFrame error: " + t.getMessage());
                t.printStackTrace();
                img = null;
            }

            if (img != null) return img;

            // frame not available (or decode failed) -> check process alive. A process that
            // stopFrames has cleared counts as ended too.
            if (ffmpegProc == null || !ffmpegProc.isAlive()) {
                markEndedOnce();
                return null;
            }

            // small backoff to avoid busy-spin when ffmpeg hasn't produced data yet
            LockSupport.parkNanos(250_000L); // 0.25ms
        }
    }

    /**
     * exitValue throws while the process still runs, and the field is null after stopFrames; both
     * cases leave the recorded code at 0.
     */
    private void markEndedOnce() {
        if (ended) return;
        ended = true;

        int code = 0;
        try {
            code = ffmpegProc.exitValue();
        } catch (Exception ignored) {
        }
        endedExitCode = code;

        if (!endLogged) {
            endLogged = true;
            log(1, "ffmpeg process ended. exitCode=" + endedExitCode);
        }
    }

    /**
     * A parsed length of zero or less means end of stream or no open stream and yields null. At
     * debug level 3 or more, read and decode times are logged at most once per 300 ms, truncated
     * to whole milliseconds.
     */
    private BufferedImage readOneFrameInternal() throws IOException {
        frameCounter++;

        long t0 = System.nanoTime();
        int len;

        if (frameFormat == FrameFormat.MJPEG) {
            len = readOneJpegFrameBytes();
            if (len <= 0) return null;
        } else {
            len = readOnePngFrameBytes();
            if (len <= 0) return null;
        }

        long t1 = System.nanoTime();
        BufferedImage img = decodeFrame(frameBuf.array(), len);
        long t2 = System.nanoTime();

        if (debugLevel >= 3) {
            long now = System.nanoTime();
            if (now - lastPerfLogNs > 300_000_000L) { // 300ms
                lastPerfLogNs = now;
                log(3, "Frame#" + frameCounter + " bytes=" + len + " readMs=" + ((t1 - t0) / 1_000_000) + " decodeMs=" + ((t2 - t1) / 1_000_000) + " format=" + frameFormat + " mode=" + decodeMode);
            }
        }

        return img;
    }

    /**
     * After a TurboJPEG failure the decoder is freed, decodeMode becomes IMAGEIO for every later
     * frame, and the same bytes are retried with ImageIO so this frame is not lost.
     */
    private BufferedImage decodeFrame(byte[] data, int length) throws IOException {
        // Linux ARM or ImageIO mode
        if (linuxArm || decodeMode != DecodeMode.TURBOJPEG || frameFormat == FrameFormat.PNG) {
            return decodeWithImageIO(data, length);
        }

        // TurboJPEG mode (non-ARM)
        try {
            return decodeJPEGTurbo(data, length);
        } catch (Throwable t) {
            // fallback once to ImageIO
            log(1, "TurboJPEG decode failed. Switching to ImageIO. error=" + t.getMessage());
            t.printStackTrace();
            closeTurboDecoder();
            decodeMode = DecodeMode.IMAGEIO;
            return decodeWithImageIO(data, length);
        }
    }

    /**
     * ImageIO.read returns null when no reader recognises the data; that is turned into an
     * IOException, and other throwables are wrapped, so callers only ever see IOException.
     */
    private BufferedImage decodeWithImageIO(byte[] data, int length) throws IOException {
        // IMPORTANT: only decode bytes[0..length)
        try {
            imageInput.resetBuffer(data, length);
            BufferedImage img = ImageIO.read(imageInput);
            if (img == null) {
                throw new IOException("ImageIO returned null (bad frame?) len=" + length + " format=" + frameFormat);
            }
            return img;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable t) {
            throw new IOException("ImageIO decode failed: " + t.getMessage(), t);
        }
    }

    /**
     * Creates the decompressor lazily and allocates a new output image only when the cached one no
     * longer matches width by height in 3-byte BGR, the same size ffmpeg's scale filter produces.
     */
    private BufferedImage decodeJPEGTurbo(byte[] data, int length) throws IOException {
        try {
            TJDecompressor tj = turboJpegDecoder;
            if (tj == null) {
                tj = new TJDecompressor();
                turboJpegDecoder = tj;
            }

            tj.setJPEGImage(data, length);

            BufferedImage out = turboJpegImage;
            if (out == null || out.getWidth() != width || out.getHeight() != height || out.getType() != BufferedImage.TYPE_3BYTE_BGR) {
                out = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
                turboJpegImage = out;
            }

            tj.decompress(out, TJ.FLAG_FASTDCT);
            return out;

        } catch (Exception e) {
            throw new IOException("TurboJPEG decode failed", e);
        }
    }

    /**
     * Clears both fields before closing so any later TurboJPEG decode starts fresh; close errors
     * are ignored.
     */
    private void closeTurboDecoder() {
        TJDecompressor tj = turboJpegDecoder;
        turboJpegDecoder = null;
        turboJpegImage = null;
        if (tj != null) {
            try {
                tj.close();
            } catch (Exception ignored) {
            }
        }
    }

    // -----------------------------
    // Frame parsing: MJPEG concatenated JPEG
    // -----------------------------
    private int readOneJpegFrameBytes() throws IOException {
        // Copies one JPEG, from its SOI marker through its EOI marker, into frameBuf and returns
        // its length, or -1 at end of stream. Bytes before the SOI are dropped, and bytes after
        // the EOI are pushed back for the next call. prevFF carries a trailing 0xFF across reads
        // so a marker split between two reads is still found.
        frameBuf.clear();

        PushbackInputStream in = ffmpegOut;
        if (in == null) return -1;

        boolean started = false;
        boolean prevFF = false;

        while (true) {
            int n = in.read(ioBuf);
            if (n == -1) return -1;

            int start = 0;

            if (!started) {
                // SOI split across reads: the previous read ended in 0xFF and this one starts with
                // 0xD8, so both marker bytes are appended and copying continues from index 1.
                if (prevFF && (ioBuf[0] & 0xFF) == JPEG_SOI_2) {
                    frameBuf.append((byte) JPEG_SOI_1);
                    frameBuf.append((byte) JPEG_SOI_2);
                    started = true;
                    start = 1;
                } else {
                    int soiIndex = findMarker(ioBuf, 0, n, JPEG_SOI_1, JPEG_SOI_2);
                    if (soiIndex < 0) {
                        // No SOI in this chunk, so it is discarded, but a trailing 0xFF is
                        // remembered in case the next read begins with 0xD8.
                        prevFF = ((ioBuf[n - 1] & 0xFF) == JPEG_SOI_1);
                        continue;
                    }
                    started = true;
                    start = soiIndex;
                }
            }

            // EOI split across reads: the 0xFF is already in frameBuf, so only the 0xD9 is
            // appended and the rest of this read is pushed back. The start == 0 test keeps this
            // from firing on the read that just began the frame.
            if (started && prevFF && start == 0 && (ioBuf[0] & 0xFF) == JPEG_EOI_2) {
                frameBuf.append(ioBuf, 0, 1);
                if (n > 1) in.unread(ioBuf, 1, n - 1);
                return frameBuf.size();
            }

            // findMarker returns the index of the 0xFF, so the frame ends two bytes later. For
            // example, a pair at indexes 10 and 11 gives endExclusive 12, and bytes 12 to n-1 are
            // unread.
            int eoiIndex = findMarker(ioBuf, start, n, JPEG_EOI_1, JPEG_EOI_2);
            if (eoiIndex >= 0) {
                int endExclusive = eoiIndex + 2;
                frameBuf.append(ioBuf, start, endExclusive - start);

                if (n > endExclusive) in.unread(ioBuf, endExclusive, n - endExclusive);
                return frameBuf.size();
            }

            // The whole chunk belongs to the frame; a trailing 0xFF is remembered for the
            // split-EOI check on the next read.
            frameBuf.append(ioBuf, start, n - start);
            prevFF = ((ioBuf[n - 1] & 0xFF) == JPEG_EOI_1);
        }
    }

    // -----------------------------
    // Frame parsing: PNG stream
    // -----------------------------
    private int readOnePngFrameBytes() throws IOException {
        // Copies one PNG into frameBuf: the signature found by scanForPngSig, then each chunk's
        // length, type, data and CRC, stopping after the IEND chunk. Returns the total length, or
        // -1 if the stream ends mid-image or no stream is open.
        frameBuf.clear();

        PushbackInputStream in = ffmpegOut;
        if (in == null) return -1;

        if (!scanForPngSig(in)) return -1;

        byte[] four = fourByteScratch;

        while (true) {
            if (!readFully(in, four, 0, 4)) return -1;
            frameBuf.append(four, 0, 4);
            int length = readIntBigEndian(four);

            if (!readFully(in, four, 0, 4)) return -1;
            frameBuf.append(four, 0, 4);
            int type = readIntBigEndian(four);

            // chunk data + CRC
            int toRead = length + 4;
            // toRead is the data length from the chunk header plus the 4-byte CRC; an IEND chunk
            // has length 0, so only its CRC is read. Each read is capped at ioBuf's size.
            while (toRead > 0) {
                int n = in.read(ioBuf, 0, Math.min(toRead, ioBuf.length));
                if (n < 0) return -1;
                frameBuf.append(ioBuf, 0, n);
                toRead -= n;
            }

            if (type == PNG_IEND) return frameBuf.size();
        }
    }

    /**
     * Reads one byte at a time and drops everything before the signature. After a mismatch,
     * matching restarts at 1 if the byte could begin a new signature, otherwise at 0. Returns
     * false at end of stream.
     */
    private boolean scanForPngSig(PushbackInputStream in) throws IOException {
        int matched = 0;
        while (true) {
            int b = in.read();
            if (b == -1) return false;

            byte bb = (byte) b;
            if (bb == PNG_SIG[matched]) {
                matched++;
                if (matched == PNG_SIG.length) {
                    frameBuf.append(PNG_SIG, 0, PNG_SIG.length);
                    return true;
                }
            } else {
                matched = (bb == PNG_SIG[0]) ? 1 : 0;
            }
        }
    }

    // -----------------------------
    // Helpers
    // -----------------------------
    private static int findMarker(byte[] data, int start, int end, int first, int second) {
        // Starting at start + 1 means a pair is found only when both bytes lie within [start,
        // end); returns the index of the first byte or -1.
        for (int i = start + 1; i < end; i++) {
            if ((data[i - 1] & 0xFF) == first && (data[i] & 0xFF) == second) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * Combines the four bytes most significant first, the order PNG uses for chunk lengths and
     * types.
     */
    private static int readIntBigEndian(byte[] b) {
        return ((b[0] & 0xFF) << 24) |
                ((b[1] & 0xFF) << 16) |
                ((b[2] & 0xFF) << 8) |
                (b[3] & 0xFF);
    }

    /**
     * Loops because a single read may return fewer bytes than asked; returns false if the stream
     * ends before len bytes arrive.
     */
    private boolean readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int read = 0;
        while (read < len) {
            int n = in.read(buf, off + read, len - read);
            if (n < 0) return false;
            read += n;
        }
        return true;
    }

    // -----------------------------
    // FFmpeg process
    // -----------------------------
    private void startFrameProcess(File ffmpeg, File videoFile, int width, int height, int fps, String scaleFlags, int jpegQScale) throws IOException {
        // jpegQScale is used for MJPEG (mjpeg q:v). For PNG we ignore it.
        jpegQScale = Math.max(2, Math.min(31, jpegQScale));

        // After clamping, the default quality of 5 passes unchanged, while 0 would become 2 and 40
        // would become 31.
        String[] baseCmd = buildBaseCommand(ffmpeg, videoFile, width, height, fps, scaleFlags, jpegQScale);
        if (debugLevel >= 2) {
            log(2, "ffmpeg cmd:");
            for (int i = 0; i < baseCmd.length; i++) log(2, "  [" + i + "] " + baseCmd[i]);
        }

        ProcessBuilder pb = new ProcessBuilder(baseCmd);
        // stderr stays separate so log text never mixes into the image stream; startErrorLogger
        // drains it so a full pipe cannot stall ffmpeg.
        pb.redirectErrorStream(false);
        ffmpegProc = pb.start();

        // Pushback capacity equals ioBuf's size, so the JPEG parser can always unread the
        // remainder of one full read.
        ffmpegOut = new PushbackInputStream(
                ffmpegProc.getInputStream(),
                IO_BUFFER_CAPACITY
        );

        startErrorLogger(ffmpegProc);
    }

    /**
     * Both variants read the input at its native rate (-re), resample to fps, scale to width by
     * height, and write images back to back to stdout; only the codec differs, and q:v is passed
     * only for MJPEG. ffmpeg logs at info from debug level 4, otherwise errors only.
     */
    private String[] buildBaseCommand(File ffmpeg, File videoFile, int width, int height, int fps, String scaleFlags, int jpegQScale) {
        final String ffLogLevel = (debugLevel >= 4) ? "info" : "error";

        if (frameFormat == FrameFormat.MJPEG) {
            return new String[]{
                    ffmpeg.getAbsolutePath(),
                    "-re",
                    "-threads", "0",
                    "-hide_banner",
                    "-loglevel", ffLogLevel,
                    "-nostdin",
                    "-i", videoFile.getAbsolutePath(),
                    "-vf", "fps=" + fps + ",scale=" + width + ":" + height + ":flags=" + scaleFlags,
                    "-f", "image2pipe",
                    "-vcodec", "mjpeg",
                    "-q:v", String.valueOf(jpegQScale),
                    "-"
            };
        }

        // PNG transport
        return new String[]{
                ffmpeg.getAbsolutePath(),
                "-re",
                "-threads", "0",
                "-hide_banner",
                "-loglevel", ffLogLevel,
                "-nostdin",
                "-i", videoFile.getAbsolutePath(),
                "-vf", "fps=" + fps + ",scale=" + width + ":" + height + ":flags=" + scaleFlags,
                "-f", "image2pipe",
                "-vcodec", "png",
                "-"
        };
    }

    @Override
    public void close() {
        // Stops the process, frees TurboJPEG resources, then closes the pack manager, ignoring any
        // exception from it.
        stopFrames();
        closeTurboDecoder();
        try {
            packManager.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a virtual thread named after the video file and reads stderr until the process
     * closes it; every line is consumed, but lines are printed only at debug level 4 or more.
     */
    private void startErrorLogger(Process proc) {
        Thread.ofVirtual().name("FFmpegErrorLogger-" + videoFile.getName()).start(() -> {
            try (var r = new BufferedReader(new InputStreamReader(proc.getErrorStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (debugLevel >= 4) plugin.getLogger().info("[FFmpeg] " + line);
                }
            } catch (IOException e) {
                if (debugLevel >= 4) log(4, "FFmpeg stderr logger ended: " + e.getMessage());
            }
        });
    }
}
