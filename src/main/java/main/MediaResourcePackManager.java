/*
 * Extracts a video's audio track with an external ffmpeg executable and packages it as a resource
 * pack zip. The audio can be trimmed to a start offset. The zip is served over an embedded HTTP
 * server and offered to online and joining players. extractWholeAudio is the entry point: it
 * probes for audio, extracts or reuses full.ogg, builds or reuses the zero-offset pack, binds the
 * server and schedules a send. rebuildTrimmedPack later queues offsets that one background worker
 * turns into new zips. Each new pack replaces curZip, packHash and the three URLs, re-registers
 * the HTTP context and clears the delivered set so each player is offered it once. One HttpServer
 * per port is shared across instances through a static reference-counted map that close releases.
 */
package main;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class MediaResourcePackManager implements Listener, AutoCloseable {

    /**
     * Registry shared by every instance in the JVM, keyed by port, so managers with different keys
     * serve from one bound server under different context paths.
     */
    private static final Map<Integer, ServerSlot> SERVERS = new ConcurrentHashMap<>();

    /**
     * Pairs one bound server with its executor; refs counts the managers using it, starting at 1
     * for the creator, and changes only inside SERVERS.compute in initServer and releaseServer.
     */
    private static final class ServerSlot {
        final HttpServer server;
        final ExecutorService executor;
        final AtomicInteger refs = new AtomicInteger(1);

        ServerSlot(HttpServer s, ExecutorService e) {
            this.server = s;
            this.executor = e;
        }
    }

    private final JavaPlugin plugin;
    private final File ffmpegExe;

    /**
     * Port the embedded server binds; it is also the default for the public, local and loopback
     * URL ports.
     */
    private final int webPort;

    /**
     * The three URL targets are chosen per player in pickPackUrlForPlayer; an empty host leaves
     * that target's URL null, so it is never chosen.
     */
    private final String publicHost;
    private final String publicScheme;
    private final int publicPort;

    private final String localHost;
    private final String localScheme;
    private final int localPort;

    private final String loopbackHost;
    private final String loopbackScheme;
    private final int loopbackPort;

    private final boolean debugPackUrl;
    private final boolean httpDebug;
    private final boolean httpLogHeaders;

    /**
     * Per-instance tree media_work/<instanceId>; the HTTP handler serves any regular file inside
     * it, which is how pack_<millis>.zip files become downloadable.
     */
    private final File workDir;
    private final File audioDir;
    private final File packDir;
    private final File sourceMetaFile;
    private final File packMetaFile;
    /**
     * Width in seconds of the offset rounding grid; offsets that round to the same multiple share
     * one cached trim and one zip.
     */
    private final double cacheBucketSec;

    /**
     * instanceId is the sanitized key; contextPath "/cineframe/<instanceId>" prefixes every pack
     * URL and the registered HTTP context.
     */
    private final String instanceId;
    private final String contextPath;

    /**
     * Set by initServer and cleared by releaseServer; sending and context updates do nothing while
     * these are null.
     */
    private volatile HttpServer httpServer;
    private volatile ServerSlot serverSlot;

    /**
     * Written by builds, possibly on the worker thread, and read when sending to players, hence
     * volatile; null when the host is unset or after close.
     */
    private volatile String publicPackUrl;
    private volatile String localPackUrl;
    private volatile String loopbackPackUrl;

    /**
     * SHA-1 of curZip, sent with the URL so the client can check the download; null before the
     * first pack and after close, which blocks every send.
     */
    private volatile byte[] packHash;
    private volatile File curZip;

    /**
     * Players already offered the current pack; updateContext clears it on each new pack, so a
     * player is offered each pack at most once.
     */
    private final Set<UUID> delivered = ConcurrentHashMap.newKeySet();

    /**
     * True while a build worker runs; queuedOffsetSec holds only the newest requested offset, so
     * requests arriving during a build collapse into one.
     */
    private final AtomicBoolean building = new AtomicBoolean(false);
    private final AtomicReference<Double> queuedOffsetSec = new AtomicReference<>();

    /**
     * Set by extractWholeAudio; rebuildTrimmedPack ignores requests while it is false.
     */
    private volatile boolean audioPresent = false;

    // 0..5; higher values log more detail (4+ logs ffmpeg output)
    private final int debugLevel;

    /**
     * Flipped once by close; the worker loop, sendToAll and maybeSend check it and stop.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Clamps the configured level to 0..5, e.g. 7 becomes 5 and -1 becomes 0; any failure while
     * reading config gives 2.
     */
    private static int readDebugLevelFromConfig(JavaPlugin plugin) {
        try {
            int v = plugin.getConfig().getInt("cineframe-debug-level", 2);
            if (v < 0) v = 0;
            if (v > 5) v = 5;
            return v;
        } catch (Throwable ignored) {
            return 2;
        }
    }

    public MediaResourcePackManager(JavaPlugin plugin, File ffmpegExe, int webPort) {
        this(plugin, ffmpegExe, webPort, null);
    }

    /**
     * Derives every path from the sanitized key, then reads host, scheme and port settings, each
     * port defaulting to webPort. No server is started here; initServer runs only once
     * extractWholeAudio has a pack.
     */
    public MediaResourcePackManager(JavaPlugin plugin, File ffmpegExe, int webPort, String key) {
        this.plugin = plugin;
        this.ffmpegExe = ffmpegExe;
        this.webPort = webPort;

        // A null or blank key yields a random 32-hex-character id, so managers created without a
        // key never share a work directory or context.
        this.instanceId = sanitizeKey(key);
        this.contextPath = "/cineframe/" + instanceId;

        this.workDir = new File(plugin.getDataFolder(), "media_work/" + this.instanceId);
        this.audioDir = new File(workDir, "audio");
        this.packDir = new File(workDir, "pack");
        this.sourceMetaFile = new File(workDir, "source.properties");
        this.packMetaFile = new File(workDir, "pack.properties");
        this.cacheBucketSec = readCacheBucketSec(plugin);

        plugin.saveDefaultConfig();

        this.debugLevel = readDebugLevelFromConfig(plugin);

        this.publicHost = plugin.getConfig().getString("datapack-public-host", "").trim();
        this.publicScheme = plugin.getConfig().getString("datapack-scheme", "http").trim();
        this.publicPort = plugin.getConfig().getInt("datapack-public-port", webPort);

        this.localHost = plugin.getConfig().getString("datapack-local-host", "").trim();
        this.localScheme = plugin.getConfig().getString("datapack-local-scheme", "http").trim();
        this.localPort = plugin.getConfig().getInt("datapack-local-port", webPort);

        this.loopbackHost = plugin.getConfig().getString("datapack-loopback-host", "localhost").trim();
        this.loopbackScheme = plugin.getConfig().getString("datapack-loopback-scheme", "http").trim();
        this.loopbackPort = plugin.getConfig().getInt("datapack-loopback-port", webPort);

        this.debugPackUrl = plugin.getConfig().getBoolean("datapack-debug-pack-url", false);
        this.httpDebug = plugin.getConfig().getBoolean("datapack-http-debug", false);
        this.httpLogHeaders = plugin.getConfig().getBoolean("datapack-http-log-headers", false);

        if (debugLevel >= 2) {
            plugin.getLogger().info("[PackMgr] workDir=" + workDir.getAbsolutePath());
            plugin.getLogger().info("[PackMgr] port=" + webPort + " context=" + this.contextPath);
        }

        // A missing host only logs a warning; its URL stays null and routing falls through to the
        // next choice.
        if (publicHost.isEmpty()) {
            plugin.getLogger().warning("datapack-public-host is missing in config.yml. Remote users will fail until set.");
        }
        if (localHost.isEmpty()) {
            plugin.getLogger().warning("datapack-local-host is missing in config.yml. LAN users will fail unless they are true loopback.");
        }

        // Listener registration goes through SchedulerCompat.runGlobal, not inline, so onJoin may
        // only start firing after the constructor returns.
        SchedulerCompat.runGlobal(plugin, () -> Bukkit.getPluginManager().registerEvents(this, plugin));
    }

    /**
     * Clamps the bucket to 0.01..1.0 seconds, e.g. 0.001 becomes 0.01 and 5 becomes 1.0; any
     * failure gives 0.1.
     */
    private static double readCacheBucketSec(JavaPlugin plugin) {
        try {
            double v = plugin.getConfig().getDouble("cineframe-pack-cache-bucket-sec", 0.1);
            if (v < 0.01) v = 0.01;
            if (v > 1.0) v = 1.0;
            return v;
        } catch (Throwable ignored) {
            return 0.1;
        }
    }

    /**
     * Keeps ASCII letters, digits, '.', '_' and '-' and turns every other char into '_', e.g. "my
     * room/1" becomes "my_room_1". The result is used as both a directory name and a URL path
     * segment.
     */
    private static String sanitizeKey(String key) {
        if (key == null || key.isBlank()) return UUID.randomUUID().toString().replace("-", "");
        StringBuilder sb = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '_' || ch == '-') {
                sb.append(ch);
            } else {
                sb.append('_');
            }
        }
        String out = sb.toString();
        if (out.isEmpty()) out = UUID.randomUUID().toString().replace("-", "");
        return out;
    }

    // -------- Public API --------

    public boolean isBuilding() {
        return building.get();
    }

    public boolean hasAudio() {
        return audioPresent;
    }

    /**
     * Returns false only when the probe finds no audio stream; ffmpeg failures throw. Extraction
     * is skipped when full.ogg is non-empty and source.properties matches the video's canonical
     * path, length and modification time.
     */
    public boolean extractWholeAudio(File videoFile) throws Exception {
        long t0 = System.nanoTime();
        if (debugLevel >= 1) plugin.getLogger().info("[PackMgr] extractWholeAudio video=" + videoFile.getAbsolutePath());

        boolean reuseAudio = canReuseExtractedAudio(videoFile);
        if (reuseAudio) {
            audioPresent = true;
            if (debugLevel >= 1) {
                plugin.getLogger().info("[PackMgr] Reusing extracted audio from " + audioDir.getAbsolutePath());
            }
        } else {
            audioPresent = probeHasAudioStream(videoFile);
            if (!audioPresent) {
                if (debugLevel >= 1) plugin.getLogger().info("[PackMgr] No audio detected. Skipping audio pack build.");
                return false;
            }
            // Wipes the whole work tree, including zips, trims and metadata cached for an earlier
            // source, so none of them is reused for the new video.
            cleanDir(workDir.toPath());
            Files.createDirectories(audioDir.toPath());

            // Drops video (-vn) and writes stereo 44.1 kHz Ogg Vorbis at quality 5, overwriting
            // any old file (-y); verbose ffmpeg logging only from debug level 4.
            List<String> cmd = Arrays.asList(
                    ffmpegExe.getAbsolutePath(),
                    "-y", "-hide_banner",
                    "-loglevel", (debugLevel >= 4 ? "info" : "error"),
                    "-i", videoFile.getAbsolutePath(),
                    "-vn", "-ac", "2", "-ar", "44100",
                    "-c:a", "libvorbis", "-q:a", "5",
                    new File(audioDir, "full.ogg").getAbsolutePath()
            );
            runCmd(cmd, "extract");
            // Metadata is written only after a successful extract, so a failed run leaves no match
            // and the next call extracts again.
            writeSourceMeta(videoFile);
        }

        // Skipping buildPack here also skips its updateContext call, but initServer calls
        // updateContext itself, so the context and delivered set are still reset.
        if (canReuseBuiltPack(0d)) {
            loadExistingPackArtifacts(0d);
            initServer();
            SchedulerCompat.runGlobalDelayed(plugin, this::sendToAll, 40L);
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            if (debugLevel >= 1) plugin.getLogger().info("[PackMgr] Reused existing pack done ms=" + ms);
            return true;
        }

        buildPack(0d);
        initServer();
        SchedulerCompat.runGlobalDelayed(plugin, this::sendToAll, 40L);
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        if (debugLevel >= 1) plugin.getLogger().info("[PackMgr] extractWholeAudio done ms=" + ms);
        return true;
    }

    /**
     * Negative offsets clamp to 0. Only the newest request survives: calling with 3.0 then 5.0
     * before the worker takes the value builds only 5.0.
     */
    public void rebuildTrimmedPack(double offsetSec) {
        if (!audioPresent || closed.get()) return;

        if (offsetSec < 0d) offsetSec = 0d;
        queuedOffsetSec.set(offsetSec);

        if (debugLevel >= 2) plugin.getLogger().info("[PackMgr] rebuildTrimmedPack queued offsetSec=" + offsetSec);

        startBuildWorkerIfNeeded();
    }

    /**
     * compareAndSet allows at most one worker. It drains the queue until empty, logging a failed
     * build and moving on to the next offset. In finally, an offset queued after the last
     * getAndSet but while building was still true would have found no worker to start, so the
     * queue is checked again. A new worker is started in that case; otherwise the final pack is
     * sent to everyone.
     */
    private void startBuildWorkerIfNeeded() {
        if (!building.compareAndSet(false, true)) return;

        SchedulerCompat.runAsyncNow(plugin, () -> {
            try {
                while (!closed.get()) {
                    Double next = queuedOffsetSec.getAndSet(null);
                    if (next == null) break;

                    try {
                        buildPack(next);
                    } catch (Exception ex) {
                        plugin.getLogger().severe("pack rebuild failed: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            } finally {
                building.set(false);
                if (!closed.get()) {
                    if (queuedOffsetSec.get() != null) {
                        startBuildWorkerIfNeeded();
                    } else {
                        sendToAll();
                    }
                }
            }
        });
    }

    /**
     * Requires both a non-empty full.ogg and source metadata matching the given video.
     */
    private boolean canReuseExtractedAudio(File videoFile) {
        File full = new File(audioDir, "full.ogg");
        return full.isFile() && full.length() > 0L && sourceMetaMatches(videoFile);
    }

    /**
     * Any non-empty zip for the offset's bucket counts as reusable; its hash is recomputed when
     * loaded.
     */
    private boolean canReuseBuiltPack(double offsetSec) {
        File zip = getPackZipFile(offsetSec);
        return zip.isFile() && zip.length() > 0L;
    }

    /**
     * Snaps to the nearest multiple of cacheBucketSec, then rounds to 3 decimals to drop float
     * noise; with a 0.1 bucket, 12.37 gives 123.7, rint 124, then 12.4. Non-positive offsets give
     * 0.
     */
    private double normalizeOffsetSec(double offsetSec) {
        if (offsetSec <= 0d) return 0d;
        double bucket = cacheBucketSec;
        double rounded = Math.rint(offsetSec / bucket) * bucket;
        if (rounded < 0d) rounded = 0d;
        return Math.round(rounded * 1000d) / 1000d;
    }

    /**
     * Millisecond string of the normalized offset, e.g. 12.4 gives "12400" (pack_12400.zip,
     * trim_12400.ogg) and 0 gives "0".
     */
    private String offsetKey(double offsetSec) {
        double normalized = normalizeOffsetSec(offsetSec);
        long millis = Math.round(normalized * 1000d);
        return Long.toString(millis);
    }

    private File getPackZipFile(double offsetSec) {
        return new File(workDir, "pack_" + offsetKey(offsetSec) + ".zip");
    }

    private File getTrimmedAudioFile(double offsetSec) {
        return new File(audioDir, "trim_" + offsetKey(offsetSec) + ".ogg");
    }

    // -------- Build / Trim --------

    private void buildPack(double offsetSec) throws Exception {
        // Every file name below comes from the normalized offset, so any offset in the same bucket
        // hits the same cached trim and zip.
        double normalizedOffsetSec = normalizeOffsetSec(offsetSec);
        long t0 = System.nanoTime();
        if (debugLevel >= 2) plugin.getLogger().info("[PackMgr] buildPack start offsetSec=" + normalizedOffsetSec);

        if (canReuseBuiltPack(normalizedOffsetSec)) {
            loadExistingPackArtifacts(normalizedOffsetSec);
            updateContext();
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            if (debugLevel >= 1) {
                plugin.getLogger().info("[PackMgr] Reused cached pack offsetSec=" + normalizedOffsetSec + " ms=" + ms);
            }
            return;
        }

        // packDir is a staging tree rebuilt from scratch on each build; only the zipped copy in
        // workDir is kept.
        cleanDir(packDir.toPath());
        Files.createDirectories(packDir.toPath());
        Files.createDirectories(audioDir.toPath());

        File src = new File(audioDir, "full.ogg");
        File cachedTrimmed = getTrimmedAudioFile(normalizedOffsetSec);
        File dst = new File(packDir, "video.ogg");

        // Trimming reads full.ogg from extractWholeAudio; without it the build throws, and the
        // worker logs the failure.
        if (!src.isFile() || src.length() <= 0L) {
            throw new IOException("Missing extracted audio source: " + src.getAbsolutePath());
        }

        if (cachedTrimmed.isFile() && cachedTrimmed.length() > 0L) {
            if (debugLevel >= 2) {
                plugin.getLogger().info("[PackMgr] Reusing cached trimmed audio offsetSec=" + normalizedOffsetSec);
            }
        } else if (normalizedOffsetSec <= 1.0e-4) {
            Files.copy(src.toPath(), cachedTrimmed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // -ss before -i seeks the input, so the output starts at the offset; encoding settings
            // match the extract step.
            List<String> cmd = Arrays.asList(
                    ffmpegExe.getAbsolutePath(),
                    "-y", "-hide_banner",
                    "-loglevel", (debugLevel >= 4 ? "info" : "error"),
                    "-ss", Double.toString(normalizedOffsetSec),
                    "-i", src.getAbsolutePath(),
                    "-vn", "-ac", "2", "-ar", "44100",
                    "-c:a", "libvorbis", "-q:a", "5",
                    cachedTrimmed.getAbsolutePath()
            );
            // A failed trim leaves no partial file behind to be reused as cached audio.
            try { runCmd(cmd, "trim"); } catch (Exception e) { Files.deleteIfExists(cachedTrimmed.toPath()); throw e; }
            // Returns before touching curZip, packHash or the URLs, so players keep the previous
            // pack, whose zip still sits in workDir.
            if (!cachedTrimmed.isFile() || cachedTrimmed.length() <= 0L) {
                plugin.getLogger().warning("[PackMgr] Trim produced no file at offset " + normalizedOffsetSec + ", keeping previous pack.");
                return;
            }
        }

        // Copies rather than moves so the trimmed file stays cached; the copy is then moved to
        // assets/minecraft/sounds/media/video.ogg.
        Files.copy(cachedTrimmed.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Path soundsDir = packDir.toPath().resolve("assets/minecraft/sounds/media");
        Files.createDirectories(soundsDir);
        Files.move(dst.toPath(), soundsDir.resolve("video.ogg"), StandardCopyOption.REPLACE_EXISTING);

        // Registers the sound event media.video, pointing at media/video.ogg, played as a stream
        // at volume 4.0.
        String json =
                "{\n" +
                        "  \"media.video\": {\"sounds\": [{\"name\":\"media/video\",\"stream\":true,\"volume\":4.0}]}\n" +
                        "}";
        Files.writeString(packDir.toPath().resolve("assets/minecraft/sounds.json"), json);

        // Pack metadata the client reads; the format bounds are written as given.
        String mcmeta =
                "{\n" +
                        "  \"pack\": {\n" +
                        "    \"description\": \"Media Pack\",\n" +
                        "    \"min_format\": [75, 0],\n" +
                        "    \"max_format\": 75\n" +
                        "  }\n" +
                        "}";
        Files.writeString(packDir.toPath().resolve("pack.mcmeta"), mcmeta);

        // Writes to a .tmp file and then renames it over the final name, atomically where the
        // filesystem allows and as a plain replace otherwise, so a half-written zip is never found
        // under the final name.
        File nextZip = getPackZipFile(normalizedOffsetSec);
        File tmpZip = new File(nextZip.getAbsolutePath() + ".tmp");
        zipFolder(packDir.toPath(), tmpZip.toPath());
        try {
            Files.move(tmpZip.toPath(), nextZip.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            Files.move(tmpZip.toPath(), nextZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // curZip, hash and URLs are published before updateContext clears delivered, so a send
        // after the clear uses the new pack.
        curZip = nextZip;

        packHash = sha1(nextZip);
        // Records the normalized offset in pack.properties.
        writePackOffsetSec(normalizedOffsetSec);

        publicPackUrl = publicHost.isEmpty() ? null : buildUrl(publicScheme, publicHost, publicPort, nextZip.getName());
        localPackUrl = localHost.isEmpty() ? null : buildUrl(localScheme, localHost, localPort, nextZip.getName());
        loopbackPackUrl = loopbackHost.isEmpty() ? null : buildUrl(loopbackScheme, loopbackHost, loopbackPort, nextZip.getName());

        updateContext();

        long ms = (System.nanoTime() - t0) / 1_000_000L;
        if (debugLevel >= 1) {
            plugin.getLogger().info("[PackMgr] buildPack done ms=" + ms + " zip=" + nextZip.getName() + " size=" + nextZip.length());
        }
    }

    /**
     * Points the current pack at an existing zip, hashing the file so the hash matches the bytes
     * served. It does not touch the HTTP context; callers follow with updateContext or initServer.
     */
    private void loadExistingPackArtifacts(double offsetSec) throws Exception {
        File nextZip = getPackZipFile(offsetSec);
        curZip = nextZip;
        packHash = sha1(nextZip);

        publicPackUrl = publicHost.isEmpty() ? null : buildUrl(publicScheme, publicHost, publicPort, nextZip.getName());
        localPackUrl = localHost.isEmpty() ? null : buildUrl(localScheme, localHost, localPort, nextZip.getName());
        loopbackPackUrl = loopbackHost.isEmpty() ? null : buildUrl(loopbackScheme, loopbackHost, loopbackPort, nextZip.getName());
    }

    /**
     * Fingerprint of the source video: canonical path, byte length and modification time, plus the
     * file name, which sourceMetaMatches does not compare.
     */
    private void writeSourceMeta(File videoFile) throws IOException {
        Properties props = new Properties();
        props.setProperty("path", canonicalPath(videoFile));
        props.setProperty("length", Long.toString(videoFile.length()));
        props.setProperty("modified", Long.toString(videoFile.lastModified()));
        props.setProperty("name", videoFile.getName());

        Files.createDirectories(workDir.toPath());
        try (FileOutputStream out = new FileOutputStream(sourceMetaFile)) {
            props.store(out, "CineFrame source meta");
        }
    }

    /**
     * An unreadable file counts as a mismatch and forces re-extraction; missing keys compare
     * against "" and so never match.
     */
    private boolean sourceMetaMatches(File videoFile) {
        if (!sourceMetaFile.isFile()) return false;
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(sourceMetaFile)) {
            props.load(in);
        } catch (IOException ignored) {
            return false;
        }
        return canonicalPath(videoFile).equals(props.getProperty("path", ""))
                && Long.toString(videoFile.length()).equals(props.getProperty("length", ""))
                && Long.toString(videoFile.lastModified()).equals(props.getProperty("modified", ""));
    }

    private void writePackOffsetSec(double offsetSec) throws IOException {
        Properties props = new Properties();
        props.setProperty("offsetSec", Double.toString(offsetSec));
        try (FileOutputStream out = new FileOutputStream(packMetaFile)) {
            props.store(out, "CineFrame pack meta");
        }
    }

    /**
     * Falls back to the absolute path when canonicalization fails; writer and reader both use
     * this, so they compare like with like.
     */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException ignored) {
            return file.getAbsolutePath();
        }
    }

    // -------- HTTP --------

    private void initServer() throws IOException {
        // compute runs atomically per port. An existing slot gets refs + 1; otherwise a server is
        // bound on all interfaces with backlog 128 and one virtual thread per request. A bind
        // failure leaves the map unchanged and leaves initServer as UncheckedIOException, not
        // IOException.
        ServerSlot slot = SERVERS.compute(webPort, (port, existing) -> {
            if (existing != null) {
                existing.refs.incrementAndGet();
                return existing;
            }

            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(port), 128);
                ThreadFactory tf = Thread.ofVirtual().name("CineFramePackHttp-" + port + "-", 0).factory();
                ExecutorService exec = Executors.newThreadPerTaskExecutor(tf);
                server.setExecutor(exec);
                server.start();

                if (debugLevel >= 1) plugin.getLogger().info("[PackMgr] HTTP server started on port " + port);

                return new ServerSlot(server, exec);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        // From here this instance holds one reference on the slot until releaseServer.
        this.serverSlot = slot;
        this.httpServer = slot.server;
        updateContext();
    }

    /**
     * Registers a fresh FileHandler for the context and clears delivered, so the next send offers
     * the new pack to every online player. The old context is removed first because createContext
     * rejects a path that is already registered.
     */
    private void updateContext() {
        HttpServer server = this.httpServer;
        if (server == null) return;

        removeContextQuietly();

        server.createContext(contextPath + "/", new FileHandler(plugin, workDir, contextPath, httpDebug, httpLogHeaders));

        delivered.clear();

        if (debugLevel >= 2) plugin.getLogger().info("[PackMgr] HTTP context updated for " + contextPath);
    }

    /**
     * removeContext throws when the path is not registered, e.g. on first registration; that is
     * swallowed.
     */
    private void removeContextQuietly() {
        HttpServer server = this.httpServer;
        if (server == null) return;
        try {
            server.removeContext(contextPath + "/");
        } catch (Exception ignored) {}
    }

    // -------- Sending --------

    public void sendToAll() {
        if (closed.get()) return;
        if (packHash == null || httpServer == null) return;

        SchedulerCompat.runGlobal(plugin, () -> {
            if (closed.get()) return;
            if (packHash == null || httpServer == null) return;

            for (Player p : Bukkit.getOnlinePlayers()) {
                SchedulerCompat.runEntity(plugin, p, () -> maybeSend(p));
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // A joining player is not yet in delivered for the current pack, so maybeSend offers it
        // unless no URL fits.
        SchedulerCompat.runEntity(plugin, e.getPlayer(), () -> maybeSend(e.getPlayer()));
    }

    /**
     * Needs a hash, a server and an existing zip. delivered.add returns false for a player already
     * offered this pack, so repeated sendToAll calls don't prompt again. The false argument leaves
     * the player free to decline the pack.
     */
    private void maybeSend(Player p) {
        if (closed.get()) return;
        if (packHash == null || httpServer == null || curZip == null || !curZip.isFile()) return;

        String url = pickPackUrlForPlayer(p);
        if (url == null) return;

        if (delivered.add(p.getUniqueId())) {
            if (debugPackUrl) debugPackChoice(p, url);
            if (debugLevel >= 2) plugin.getLogger().info("[PackMgr] Sending resource pack to " + p.getName() + " url=" + url);
            p.setResourcePack(url, packHash, false);
        }
    }

    // -------- Routing --------

    private String pickPackUrlForPlayer(Player p) {
        String ip = getPlayerIp(p);

        if (ip != null && (ip.equals("127.0.0.1") || ip.equals("::1") || ip.equals("0:0:0:0:0:0:0:1"))) {
            if (loopbackPackUrl != null) return loopbackPackUrl;
        }
        if (ip != null && isPrivateIpv4(ip) && localPackUrl != null) return localPackUrl;

        return publicPackUrl;
    }

    /**
     * Null when the address is unknown; only the public URL is then considered.
     */
    private String getPlayerIp(Player p) {
        if (p.getAddress() == null || p.getAddress().getAddress() == null) return null;
        return p.getAddress().getAddress().getHostAddress();
    }

    private void debugPackChoice(Player p, String chosenUrl) {
        String ip = getPlayerIp(p);
        if (ip == null) ip = "unknown";
        plugin.getLogger().info("Pack for " + p.getName() + " ip=" + ip + " url=" + chosenUrl);
    }

    private boolean isPrivateIpv4(String ip) {
        int len = ip.length();
        int idx = 0;

        int a = 0;
        int digits = 0;
        while (idx < len) {
            char ch = ip.charAt(idx);
            if (ch == '.') break;
            if (ch < '0' || ch > '9') return false;
            a = a * 10 + (ch - '0');
            if (a > 255) return false;
            idx++;
            digits++;
        }
        // Zero digits means an empty octet, as with a leading dot, which is rejected.
        if (digits == 0) return false;
        if (idx >= len || ip.charAt(idx) != '.') return false;
        idx++;

        int b = 0;
        digits = 0;
        while (idx < len) {
            char ch = ip.charAt(idx);
            if (ch == '.') break;
            if (ch < '0' || ch > '9') return false;
            b = b * 10 + (ch - '0');
            if (b > 255) return false;
            idx++;
            digits++;
        }
        if (digits == 0) return false;
        if (idx >= len || ip.charAt(idx) != '.') return false;
        idx++;

        // The third and fourth octets are only validated; their values never affect the result.
        for (int octet = 0; octet < 2; octet++) {
            int value = 0;
            digits = 0;
            while (idx < len) {
                char ch = ip.charAt(idx);
                if (ch == '.') break;
                if (ch < '0' || ch > '9') return false;
                value = value * 10 + (ch - '0');
                if (value > 255) return false;
                idx++;
                digits++;
            }
            if (digits == 0) return false;
            if (octet == 0) {
                if (idx >= len || ip.charAt(idx) != '.') return false;
                idx++;
            } else {
                if (idx != len) return false;
            }
        }

        if (a == 10) return true;
        if (a == 192 && b == 168) return true;
        return a == 172 && b >= 16 && b <= 31;
    }

    private String buildUrl(String schemeIn, String hostIn, int portIn, String fileName) {
        String host = sanitizeHost(hostIn);

        String scheme = (schemeIn == null || schemeIn.isBlank())
                ? "http"
                : schemeIn.trim().toLowerCase(Locale.ROOT);

        boolean defaultPort =
                (scheme.equals("http") && portIn == 80) ||
                        (scheme.equals("https") && portIn == 443);

        String portPart = defaultPort ? "" : (":" + portIn);

        String encodedName;
        try {
            // The multi-argument URI constructor percent-encodes characters not allowed in a path,
            // such as spaces, and getRawPath returns that encoded form; on failure the path is
            // used unencoded.
            encodedName = new URI(null, null, contextPath + "/" + fileName, null).getRawPath();
        } catch (Exception e) {
            encodedName = contextPath + "/" + fileName;
        }

        return scheme + "://" + host + portPart + encodedName;
    }

    private static String sanitizeHost(String host) {
        if (host == null) return "127.0.0.1";
        host = host.trim();
        if (host.isEmpty()) return "127.0.0.1";
        host = host.replace("http://", "").replace("https://", "");
        int slash = host.indexOf('/');
        if (slash >= 0) host = host.substring(0, slash);
        return host;
    }

    // -------- ffmpeg helpers --------

    private boolean probeHasAudioStream(File videoFile) throws Exception {
        // Maps the first audio stream and copies it to the null muxer, so exit 0 means an audio
        // stream exists. A mapping error that says no streams matched returns false; any other
        // failure throws with the captured output.
        List<String> cmd = Arrays.asList(
                ffmpegExe.getAbsolutePath(),
                "-hide_banner",
                "-loglevel", "error",
                "-nostdin",
                "-i", videoFile.getAbsolutePath(),
                "-map", "0:a:0",
                "-c", "copy",
                "-f", "null",
                "-"
        );

        // stderr is merged into stdout and read to the end before waitFor, so ffmpeg cannot stall
        // on a full pipe; only about the first 16000 chars are kept.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (out.length() < 16000) out.append(line).append('\n');
                if (debugLevel >= 5) plugin.getLogger().info("[PackMgr][ffmpeg-probe] " + line);
            }
        }

        int code = p.waitFor();
        if (code == 0) return true;

        String msg = out.toString().toLowerCase(Locale.ROOT);
        if (msg.contains("matches no streams") || (msg.contains("stream map") && msg.contains("no streams"))) {
            return false;
        }

        throw new IOException("ffmpeg audio probe failed (exit " + code + ")\n" + out);
    }

    /**
     * Blocks the calling thread until ffmpeg exits; a nonzero exit throws IOException carrying the
     * head of the merged output.
     */
    private void runCmd(List<String> cmd, String tag) throws Exception {
        if (debugLevel >= 2) plugin.getLogger().info("[PackMgr] runCmd tag=" + tag + " cmd=" + cmd);

        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder sb = new StringBuilder();

        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (debugLevel >= 4) plugin.getLogger().info("[PackMgr][ffmpeg-" + tag + "] " + line);
                if (sb.length() < 16000) sb.append(line).append('\n');
            }
        }

        int code = p.waitFor();
        if (code != 0) throw new IOException("ffmpeg " + tag + " exit " + code + "\n" + sb);
    }

    // -------- Zip helpers --------

    private static void zipFolder(Path src, Path dest) throws IOException {
        try (ZipOutputStream zs = new ZipOutputStream(Files.newOutputStream(dest));
             Stream<Path> walk = Files.walk(src)) {

            walk.filter(p -> !Files.isDirectory(p)).forEach(p -> {
                try {
                    ZipEntry z = new ZipEntry(src.relativize(p).toString().replace('\\', '/'));
                    zs.putNextEntry(z);
                    Files.copy(p, zs);
                    zs.closeEntry();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /**
     * Streams the file through SHA-1 in 64 KiB chunks (flip to read, clear to refill) and returns
     * the 20-byte digest.
     */
    private static byte[] sha1(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.READ)) {
            ByteBuffer buf = ByteBuffer.allocate(1 << 16);
            while (ch.read(buf) != -1) {
                buf.flip();
                md.update(buf);
                buf.clear();
            }
        }
        return md.digest();
    }

    /**
     * Reverse order puts children before their parents, so each directory is empty when deleted;
     * individual delete failures are ignored and may leave entries behind.
     */
    private static void cleanDir(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> walk = Files.walk(p)) {
            walk.sorted(Comparator.reverseOrder()).forEach(t -> {
                try {
                    Files.deleteIfExists(t);
                } catch (IOException ignored) {}
            });
        }
    }

    // -------- HTTP File Handler --------

    private static class FileHandler implements HttpHandler {
        /**
         * Serves regular files below one root for one context. rootPrefix, the canonical root plus
         * a separator, is what every resolved path must start with.
         */
        private final File rootCanon;
        private final String rootPrefix;
        private final JavaPlugin plugin;
        private final String contextPath;
        private final boolean debug;
        private final boolean logHeaders;

        FileHandler(JavaPlugin plugin, File root, String contextPath, boolean debug, boolean logHeaders) {
            this.plugin = plugin;
            this.rootCanon = canonicalFile(root);
            this.rootPrefix = rootCanon.getPath() + File.separator;
            // A trailing '/' is ensured so that stripping the prefix leaves just the file name.
            this.contextPath = contextPath.endsWith("/") ? contextPath : (contextPath + "/");
            this.debug = debug;
            this.logHeaders = logHeaders;
        }

        private static File canonicalFile(File file) {
            try {
                return file.getCanonicalFile();
            } catch (IOException ignored) {
                return file.getAbsoluteFile();
            }
        }

        /**
         * Counts as a client disconnect only a SocketException whose message mentions broken pipe,
         * connection reset or socket closed; any other wording is handled as an error.
         */
        private static boolean isClientAbort(IOException e) {
            if (!(e instanceof SocketException)) return false;
            String m = e.getMessage();
            if (m == null) return false;
            m = m.toLowerCase(Locale.ROOT);
            return m.contains("broken pipe") || m.contains("connection reset") || m.contains("socket closed");
        }

        /**
         * Strips the context, resolves and checks the file, then answers HEAD with headers only, a
         * Range request with 206 and anything else with 200. Client disconnects end quietly; other
         * failures get a 500 only if headers were not yet sent.
         */
        @Override
        public void handle(HttpExchange ex) throws IOException {
            long startNs = System.nanoTime();

            String method = ex.getRequestMethod();
            String path = (ex.getRequestURI() != null) ? ex.getRequestURI().getPath() : null;
            if (path == null) path = "/";
            String remote = String.valueOf(ex.getRemoteAddress());
            String range = ex.getRequestHeaders().getFirst("Range");
            String ua = ex.getRequestHeaders().getFirst("User-Agent");

            if (debug) {
                plugin.getLogger().info("[PackHTTP] " + remote + " " + method + " " + path
                        + " range=" + (range == null ? "-" : range)
                        + " ua=" + (ua == null ? "-" : ua));
                if (logHeaders) {
                    for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
                        plugin.getLogger().info("[PackHTTP] H " + e.getKey() + ": " + e.getValue());
                    }
                }
            }

            // status and bytesServed only feed the final debug log; responseStarted stops a 500
            // from being sent after headers are out.
            int status = 500;
            long bytesServed = 0L;
            boolean responseStarted = false;
            boolean clientAbort = false;

            try {
                // For example, "/cineframe/abc/pack_0.zip" becomes "pack_0.zip"; a request for the
                // bare context leaves "" and gets 404.
                String rawPath = path;
                if (rawPath.startsWith(contextPath)) rawPath = rawPath.substring(contextPath.length());
                if (rawPath.startsWith("/")) rawPath = rawPath.substring(1);
                if (rawPath.isEmpty()) {
                    status = 404;
                    ex.sendResponseHeaders(404, -1);
                    return;
                }

                // Canonicalizing resolves ".." and symlinks, so a path ending up outside the root
                // fails the prefix check and gets 404, as do directories, missing files and the
                // root itself.
                File f = new File(rootCanon, rawPath).getCanonicalFile();
                if (!f.getPath().startsWith(rootPrefix) || !f.exists() || !f.isFile()) {
                    status = 404;
                    ex.sendResponseHeaders(404, -1);
                    return;
                }

                long size = f.length();
                Headers h = ex.getResponseHeaders();
                h.set("Content-Type", "application/zip");
                h.set("Cache-Control", "no-store");
                h.set("Accept-Ranges", "bytes");

                // Every response asks the client to close the connection after this exchange.
                h.set("Connection", "close");

                // Length -1 in sendResponseHeaders means no body follows.
                if ("HEAD".equalsIgnoreCase(method)) {
                    h.set("Content-Length", String.valueOf(size));
                    status = 200;
                    ex.sendResponseHeaders(200, -1);
                    return;
                }

                // Handles one bytes range. With size 1000: "bytes=100-199" serves 100..199,
                // "bytes=900-" serves 900..999, "bytes=-100" serves 900..999, "bytes=-0" serves
                // the whole file with 200. Unparsable numbers, including lists such as "0-1,5-6",
                // also fall back to the whole file.
                long start = 0L;
                long end = size - 1L;
                boolean partial = false;

                if (range != null) {
                    String rr = range.trim().toLowerCase(Locale.ROOT);
                    if (rr.startsWith("bytes=")) {
                        rr = rr.substring("bytes=".length()).trim();
                        int dash = rr.indexOf('-');
                        if (dash >= 0) {
                            String a = rr.substring(0, dash).trim();
                            String b = rr.substring(dash + 1).trim();
                            try {
                                if (!a.isEmpty() && !b.isEmpty()) {
                                    start = Long.parseLong(a);
                                    end = Long.parseLong(b);
                                    partial = true;
                                } else if (!a.isEmpty()) {
                                    start = Long.parseLong(a);
                                    partial = true;
                                } else if (!b.isEmpty()) {
                                    long suffix = Long.parseLong(b);
                                    if (suffix > 0L) {
                                        start = Math.max(0L, size - suffix);
                                        partial = true;
                                    }
                                }
                            } catch (NumberFormatException ignored) {
                                start = 0L;
                                end = size - 1L;
                                partial = false;
                            }
                        }
                    }
                }

                if (start < 0L) start = 0L;
                if (end >= size) end = size - 1L;

                if (start >= size || end < start) {
                    status = 416;
                    h.set("Content-Range", "bytes */" + size);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }

                // Inclusive range length, e.g. 100..199 gives 100.
                long len = end - start + 1L;

                if (partial) {
                    // 206 when a byte range was requested, 200 for simple sequential download.
                    h.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
                    h.set("Content-Length", String.valueOf(len));
                    status = 206;
                    ex.sendResponseHeaders(206, len);
                } else {
                    h.set("Content-Length", String.valueOf(size));
                    status = 200;
                    ex.sendResponseHeaders(200, size);
                }

                // From here the status is fixed; later errors can only cut the body short.
                responseStarted = true;

                try (BufferedOutputStream out = new BufferedOutputStream(ex.getResponseBody(), 1 << 18);
                     FileInputStream fis = new FileInputStream(f)) {

                    // skip may move less than asked, so it loops until start is reached or skip
                    // makes no progress.
                    if (start > 0L) {
                        long skipped = 0L;
                        while (skipped < start) {
                            long s = fis.skip(start - skipped);
                            if (s <= 0L) break;
                            skipped += s;
                        }
                    }

                    byte[] buf = new byte[1 << 18];
                    long remaining = len;

                    // Copies at most len bytes in 256 KiB chunks and stops early at end of file. A
                    // write failing from a client disconnect ends the copy quietly; other write
                    // errors propagate.
                    while (remaining > 0L) {
                        int want = (int) Math.min(buf.length, remaining);
                        int n = fis.read(buf, 0, want);
                        if (n < 0) break;

                        try {
                            out.write(buf, 0, n);
                            bytesServed += n;
                            remaining -= n;
                        } catch (IOException ioe) {
                            if (isClientAbort(ioe)) {
                                clientAbort = true;
                                break;
                            }
                            throw ioe;
                        }
                    }

                    // Flushing the buffered tail can also fail from a disconnect, which is treated
                    // the same way.
                    try {
                        out.flush();
                    } catch (IOException ioe) {
                        if (!isClientAbort(ioe)) throw ioe;
                        clientAbort = true;
                    }
                }

            } catch (IOException ioe) {
                // Client disconnects are swallowed. Other errors are logged only in debug mode and
                // get a 500 only when no headers have been sent.
                if (isClientAbort(ioe) || clientAbort) {
                    // Quiet on normal client aborts so logs are not noisy.
                } else {
                    if (debug) plugin.getLogger().warning("[PackHTTP] error " + remote + " " + method + " " + path + " : " + ioe);
                    if (!responseStarted) {
                        try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception e) {
                if (debug) plugin.getLogger().warning("[PackHTTP] error " + remote + " " + method + " " + path + " : " + e);
                if (!responseStarted) {
                    try { ex.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
                }
            } finally {
                // Runs on every path, including the early 404, 416 and HEAD returns, so each
                // exchange is ended.
                try { ex.close(); } catch (Exception ignored) {}

                if (debug) {
                    long ms = (System.nanoTime() - startNs) / 1_000_000L;
                    plugin.getLogger().info("[PackHTTP] done " + remote + " " + method + " " + path
                            + " status=" + status
                            + " bytes=" + bytesServed
                            + " ms=" + ms);
                }
            }
        }
    }

    /**
     * Clears the fields before releasing, so concurrent sends and context updates see null and
     * return.
     */
    private void releaseServer() {
        ServerSlot slot = this.serverSlot;
        this.serverSlot = null;
        this.httpServer = null;

        if (slot == null) return;
        // Only the last holder stops the server and its executor. The count drops inside compute,
        // which initServer also uses for this port, so a manager starting at the same moment
        // either joins the slot first or binds the port anew once it is stopped. A newer slot
        // already registered for this port is left alone.
        SERVERS.compute(webPort, (port, current) -> {
            if (slot.refs.decrementAndGet() != 0) return current;
            // stop(0) does not wait for exchanges in progress, and shutdownNow interrupts the
            // handler threads still running.
            try { slot.server.stop(0); } catch (Exception ignored) {}
            slot.executor.shutdownNow();
            return current == slot ? null : current;
        });
    }

    /**
     * Idempotent through compareAndSet. While the plugin is enabled the listener is removed
     * through SchedulerCompat.runGlobal, otherwise directly. Clearing packHash makes any send
     * already scheduled return without sending. Files on disk are kept, so a later instance with
     * the same key can reuse them.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;

        if (plugin.isEnabled()) {
            SchedulerCompat.runGlobal(plugin, () -> HandlerList.unregisterAll(this));
        } else {
            HandlerList.unregisterAll(this);
        }

        delivered.clear();
        packHash = null;
        publicPackUrl = null;
        localPackUrl = null;
        loopbackPackUrl = null;

        removeContextQuietly();
        releaseServer();
    }
}
