/*
 * Plays video onto a rectangular wall of item frames holding maps, by streaming decoded frames to
 * nearby players as map data packets. CineFrame holds the running displays by id and reads its
 * clamped settings once. play() builds a LiveFrameProvider on the async scheduler, then, queued
 * for the origin's region, stops any display with the same id and starts a new MediaDisplay. Each
 * MediaDisplay spawns its frames, then runs a periodic viewer scan and a 50 ms ticker that moves
 * it between paused, playing and ended, converts frames to map colors and sends only changed
 * tiles. Stopping cancels both tasks, stops the sound and sweeps the frames away tick by tick.
 */
package main;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMapData;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

// Pure LiveFrameProvider player
public class CineFrame {

    /**
     * A message is printed only when the configured debugLevel is at least lvl, so level 0
     * silences everything and the default of 2 shows levels 1 and 2.
     */
    private void log(int lvl, String msg) {
        if (debugLevel >= lvl) plugin.getLogger().info("[CineFrame] " + msg);
    }

    private final JavaPlugin plugin;
    /**
     * Handed unchanged to every LiveFrameProvider that play() creates.
     */
    private final File ffmpegBinary;
    /**
     * Lookup table from a 24-bit RGB value to a map color byte, shared by all displays and indexed
     * in paletteAndTileInPlace.
     */
    private final ColorMapCache.PaletteLUT RGB_TO_MAP;

    /**
     * Keyed by the caller's id; play() writes it from a queued region task while the control
     * methods read it from the caller's thread, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, MediaDisplay> displays = new ConcurrentHashMap<>();
    /**
     * Runs play()'s startup job and each display's 50 ms ticker.
     */
    private final AsyncDelayedScheduler asyncScheduler;

    /**
     * PacketEvents handle through which every map data packet is sent.
     */
    private final PlayerManager playerManager = PacketEvents.getAPI().getPlayerManager();

    private final int debugLevel;
    /**
     * Viewer radius in blocks; it also sets the sound volume in playAudio.
     */
    private final int packetRangeBlocks;
    /**
     * Period of the viewer scan in ticks, derived from a millisecond setting.
     */
    private final long playerRangeCheckTicks;
    /**
     * Whole-number frame rate from 1 to 20, used as ffmpeg's output rate, for pacing in the ticker
     * and to turn frame counts into seconds.
     */
    private final double mapFps;

    // PDC keys used to tag spawned item frames.
    private final NamespacedKey pdcDisplayIdKey;
    /**
     * Both keys are written on each spawned frame; only the display id key is read back, by
     * hasOurTag during cleanup.
     */
    private final NamespacedKey pdcTileIndexKey;

    /**
     * Clamps the configured value into [min, max], so a packet range of 0 becomes 1 and 1000
     * becomes 512. If reading throws, def is returned as given, without clamping.
     */
    private static int readIntInRange(JavaPlugin plugin, String key, int def, int min, int max) {
        try {
            int v = plugin.getConfig().getInt(key, def);
            if (v < min) v = min;
            if (v > max) v = max;
            return v;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Same clamping scheme as readIntInRange, for long settings.
     */
    private static long readLongInRange(JavaPlugin plugin, String key, long def, long min, long max) {
        try {
            long v = plugin.getConfig().getLong(key, def);
            if (v < min) v = min;
            if (v > max) v = max;
            return v;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Same clamping scheme for doubles; no rounding happens here, the caller rounds.
     */
    private static double readDoubleInRange(JavaPlugin plugin, String key, double def, double min, double max) {
        try {
            double v = plugin.getConfig().getDouble(key, def);
            if (v < min) v = min;
            if (v > max) v = max;
            return v;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * All settings are read once here, so config changes take effect only for a new CineFrame.
     */
    public CineFrame(JavaPlugin plugin, File ffmpegBinary, AsyncDelayedScheduler asyncScheduler) {
        this.plugin = plugin;
        this.ffmpegBinary = ffmpegBinary;
        this.RGB_TO_MAP = ColorMapCache.get(plugin);
        this.asyncScheduler = asyncScheduler;

        this.debugLevel = readIntInRange(plugin, "cineframe-debug-level", 2, 0, 5);
        this.packetRangeBlocks = readIntInRange(plugin, "cineframe-packet-range-blocks", 64, 1, 512);
        // The interval is given in milliseconds and turned into 50 ms ticks below: 1000 gives 20
        // ticks, and 60 gives 1 through integer division, with 1 as the floor.
        long checkMs = readLongInRange(plugin, "cineframe-packet-range-check-ms", 1000L, 50L, 600000L);
        this.playerRangeCheckTicks = Math.max(1L, checkMs / 50L);
        // Capped at 20 because the ticker renders at most one frame per 50 ms run, and rounded
        // because ffmpeg produces whole frames per second, the rate the ticker must consume at.
        this.mapFps = Math.round(readDoubleInRange(plugin, "cineframe-map-fps", 20.0, 1.0, 20.0));

        // Keys are namespaced by the plugin, so tags written by other plugins under the same names
        // do not collide.
        this.pdcDisplayIdKey = new NamespacedKey(plugin, "cineframe_display_id");
        this.pdcTileIndexKey = new NamespacedKey(plugin, "cineframe_tile_index");

        log(2, "Debug level set to " + debugLevel);
        log(2, "Packet range blocks=" + packetRangeBlocks + " checkTicks=" + playerRangeCheckTicks);
        log(2, "Map FPS=" + mapFps);
    }

    /**
     * A read-only live view, so it reflects displays added or removed after the call.
     */
    public Set<String> getIds() { return Collections.unmodifiableSet(displays.keySet()); }

    /**
     * Both return false only for an unknown id; the pause or start itself is carried out later by
     * that display's ticker.
     */
    public boolean pause(String id) { MediaDisplay d = displays.get(id); if (d == null) return false; d.requestPause(); return true; }
    public boolean resume(String id) { MediaDisplay d = displays.get(id); if (d == null) return false; d.requestPlay(); return true; }

    /**
     * A null enable toggles the flag; the method returns null for an unknown id, which callers can
     * tell apart from false.
     */
    public Boolean setAutoReplay(String id, Boolean enable) {
        MediaDisplay d = displays.get(id);
        if (d == null) return null;
        return d.setAutoReplay(enable);
    }

    /**
     * Taking the entry out of the map before stopping means later lookups by this id no longer
     * find a display that is shutting down.
     */
    public boolean remove(String id) {
        MediaDisplay d = displays.remove(id);
        if (d != null) { d.stop(); return true; }
        return false;
    }

    /**
     * Snapshot first, then clear, so new lookups fail at once; each stop is wrapped so one failing
     * display does not keep the rest running.
     */
    public void shutdown() {
        MediaDisplay[] arr = displays.values().toArray(new MediaDisplay[0]);
        displays.clear();
        for (MediaDisplay d : arr) if (d != null) {
            try { d.stop(); } catch (Exception ignored) {}
        }
    }

    /**
     * Returns at once and does all the work later; reusing an id replaces the running display with
     * that id once the new provider is built.
     */
    public void play(File video, Location origin, String id,
                     int tilesX, int tilesY, BlockFace facing,
                     int dx, int dy, int dz) {
        log(1, "play requested id=" + id
                + " video=" + video.getName()
                + " origin=" + origin.getWorld().getName() + ":" + origin.getBlockX() + "," + origin.getBlockY() + "," + origin.getBlockZ()
                + " tiles=" + tilesX + "x" + tilesY
                + " facing=" + facing
                + " steps=" + dx + "," + dy + "," + dz);

        // Use the configured map FPS as the live ffmpeg output fps
        final int ffmpegFps = Math.max(1, (int) Math.round(mapFps));

        // Read on the caller's thread and passed into the provider and the work key.
        final int datapackPort = ConfigPortReader.getDatapackPort(plugin);

        asyncScheduler.scheduleWithDelay(() -> {
            try {
                // Source frame size is the tile grid in pixels: 3 by 2 tiles give 384 by 256.
                int w = tilesX * MediaDisplay.TILE_SIZE;
                int h = tilesY * MediaDisplay.TILE_SIZE;

                // Per-video key passed to LiveFrameProvider
                final String workKey = buildWorkKey(video, w, h, ffmpegFps, datapackPort);

                log(1, "Starting LiveFrameProvider id=" + id + " size=" + w + "x" + h + " fps=" + ffmpegFps + " mapFps=" + mapFps + " port=" + datapackPort + " workKey=" + workKey);

                // Built off the game threads; if construction throws, the catch below logs it, no
                // display is created, and an existing display with this id keeps running.
                LiveFrameProvider live = new LiveFrameProvider(
                        plugin, ffmpegBinary, video, w, h, ffmpegFps, datapackPort, workKey);

                // Spawning and the map swap run in a task queued for the origin's region, where
                // the item frames are created.
                SchedulerCompat.runRegion(plugin, origin, () -> {
                    // The old display is stopped before the new one is stored, so two displays
                    // never share one id in the map.
                    MediaDisplay old = displays.remove(id);
                    if (old != null) {
                        try { old.stop(); } catch (Exception ignored) {}
                    }
                    MediaDisplay d = new MediaDisplay(
                            id, origin, tilesX, tilesY, facing,
                            dx, dy, dz,
                            w, live
                    );
                    displays.put(id, d);
                    // Starting spawns the frames; the viewer scan and ticker begin only after
                    // every tile's spawn job has finished.
                    d.start();
                });

            } catch (Exception ex) {
                plugin.getLogger().severe("Video start failed: " + ex.getMessage());
                ex.printStackTrace();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds a short hex key that changes whenever the file path, size, modification time, output
     * size, fps or port changes, from the first 12 bytes of a SHA-256 digest of those values.
     */
    private static String buildWorkKey(File video, int width, int height, int fps, int port) {
        String path;
        // A canonical path lets different spellings of one file give the same key; if it cannot be
        // resolved, the absolute path is used.
        try { path = video.getCanonicalPath(); } catch (IOException e) { path = video.getAbsolutePath(); }
        String seed = path + "|" + video.length() + "|" + video.lastModified()
                + "|" + width + "x" + height + "|" + fps + "|" + port;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(seed.getBytes(StandardCharsets.UTF_8));
            // Two hex digits per byte, so 12 bytes give 24 characters.
            char[] out = new char[Math.min(12, digest.length) << 1];
            int pos = 0;
            for (int i = 0; i < 12 && i < digest.length; i++) {
                int v = digest[i] & 0xFF;
                // High nibble then low nibble, lowercase: a byte of 0xA3 masks to 163 and writes
                // "a" then "3".
                out[pos++] = Character.forDigit(v >>> 4, 16);
                out[pos++] = Character.forDigit(v & 15, 16);
            }
            return new String(out);
        } catch (Exception ignored) {
            // If the digest cannot be produced, the seed's String hash in hex is used as the key
            // instead.
            return Integer.toHexString(seed.hashCode());
        }
    }

      /**
       * One screen: it owns the frames, map packets, pixel buffers, playback state and the tasks
       * of one display, and is created and started on the origin's region.
       */
      private class MediaDisplay {

          // -----------------------------
          // Constants / fixed sizes
          // -----------------------------
          private static final int TILE_SIZE = 128;
          private static final int TILE_PIXELS = TILE_SIZE * TILE_SIZE; // 16384
          private static final int TILE_ROW_SHIFT = 7;                  // log2(128) => (y << 7) == (y * 128)
          /**
           * Sound event key that playAudio starts at the screen center and stopAudio stops on each
           * player.
           */
          private static final String AUDIO_KEY = "media.video";
          /**
           * Shared empty array, so "no viewers" never allocates and length checks stay simple.
           */
          private static final Player[] NO_PLAYERS = new Player[0];

          // -----------------------------
          // Immutable content / placement
          // -----------------------------
          private final String id;
          /**
           * Anchor block from which getFrameLocation offsets every tile and the screen center.
           */
          private final Location origin;
          private final int tilesX, tilesY;
          private final BlockFace facing;
          /**
           * Block step between neighboring tiles along each axis; which axes a row or column uses
           * depends on facing in getFrameLocation.
           */
          private final int dx, dy, dz;

          // Cached facing deltas (avoid repeated getX/Y/Z calls)
          private final double facingX, facingY, facingZ;

          /**
           * Width of the whole source frame in pixels (tilesX*128), used as the row stride when
           * cutting tiles.
           */
          private final int widthPx;
          /**
           * Provides decoded frames and the audio pack; it is closed in stop and rewound in
           * doFullReplayReset.
           */
          private final LiveFrameProvider live;

          // -----------------------------
          // Tile storage (double-buffered)
          // -----------------------------
          private final ItemFrame[] frames;                 // global index -> ItemFrame
          /**
           * One reusable packet per tile carrying its map id; it stays null until that tile's
           * frame has spawned.
           */
          private final WrapperPlayServerMapData[] wrappers; // global index -> packet
          /**
           * Map color bytes of the most recently converted frame, 128 by 128 per tile.
           */
          private final byte[][] currTiles;                 // global index -> pixel data
          /**
           * What viewers last received per tile; sendMaps copies curr into it, and diffs compare
           * against it.
           */
          private final byte[][] prevTiles;                 // global index -> previous pixel data

          // Changed tiles since last transmit (reused arrays)
          private final int[] changedTileIndices;           // size tilesX*tilesY
          /**
           * Reused list of the packets to send in one sendMaps call, filled from the front.
           */
          private final WrapperPlayServerMapData[] changedPacketsScratch; // size tilesX*tilesY

          // Map tile -> source pixel offset *units* for the source frame (not bytes, not *3).
          // Units: "pixels", where bytes offset = tileSourceOffsets[idx] * 3 for BGR24.
          private final int[] tileSourceOffsets;            // global index -> src pixel offset (units)

          // -----------------------------
          // Runtime state
          // -----------------------------
          private enum State { PAUSED, PLAYING, ENDED, STOPPED }

          /**
           * Written by the ticker and by stop, read from region and entity tasks, hence volatile.
           * STOPPED is final: the control methods and the ticker ignore a stopped display.
           */
          private volatile State state = State.PAUSED;
          /**
           * Set by requestPause only while playing, consumed by the ticker.
           */
          private volatile boolean wantPause = false;

          /**
           * Raised by requestPlay, by a dormant resume, by a finished prime and by auto-replay;
           * the ticker clears it when it starts or restarts.
           */
          private volatile boolean startRequested = false;
          /**
           * True when playback was paused because viewers or chunks went away rather than by
           * request, which lets the ticker resume it on its own.
           */
          private volatile boolean pausedBecauseDormant = false;

          /**
           * Makes the next start rewind the stream via doFullReplayReset instead of continuing.
           */
          private volatile boolean restartFromBeginning = false;
          private volatile boolean autoReplay = false;
          /**
           * After a rewind, the ticker first shows the first frame as a still and, with
           * autoStartAfterPrime, then raises the start request itself.
           */
          private volatile boolean primeBeforeStart = false;
          private volatile boolean autoStartAfterPrime = false;

          /**
           * The audio pack trimmed to audioRebuildOffsetSec still has to be rebuilt before the
           * sound may start again.
           */
          private volatile boolean audioRebuildQueued = false;
          private volatile double audioRebuildOffsetSec = 0.0;

          /**
           * Pacing state: playback must have reached framesBase plus the frames elapsed since
           * segmentStartNs; framesSent counts frames read from the stream.
           */
          private long segmentStartNs = 0L;
          private long framesBase = 0L;
          private long framesSent = 0L;

          /**
           * A paused screen already shows a picture, so no still frame needs to be read.
           */
          private boolean posterSent = false;
          /**
           * The end-of-stream log line is written once per run through the video.
           */
          private boolean endLogged = false;

          // -----------------------------
          // Viewer / chunk logic
          // -----------------------------
          private final long rangeSq;

          // true if the tiles are physically mirrored in world vs "logical" ordering
          // used to map logical tile column to source column
          private final boolean flipX;

          // Screen center, also cached as primitives for per-player distance checks.
          private final Location screenCenter;
          /**
           * Cached so refreshViewers can compare player positions against plain doubles.
           */
          private final World screenWorld;
          private final double screenCenterX;
          private final double screenCenterY;
          private final double screenCenterZ;

          /**
           * Replaced as a whole and never changed in place, so each reader copies the reference
           * once and works on that snapshot.
           */
          private volatile Player[] viewers = NO_PLAYERS;
          /**
           * Periodic viewer scan; null while not tracking.
           */
          private ScheduledTask viewerTask;
          /**
           * The 50 ms playback ticker, started once all frames are spawned.
           */
          private ScheduledTask tickerTask;

          // Chunks the display's frames live in
          private final LongOpenHashSet requiredChunks = new LongOpenHashSet();
          /**
           * Result of the last chunk check in refreshViewers; playback and sends need it to be
           * true.
           */
          private volatile boolean requiredChunksLoaded = false;

          // -----------------------------
          // Precomputed tile geometry
          // -----------------------------
          private int changedTileCount = 0;

          // Per-tile frame locations (global index order)
          // Used for: spawning, chunk loading, associating frames
          private final Location[] tileLocations;

          // Frame target block positions, grouped by chunk key; the inner list
          // is compared against exact block positions.
          private static final class IntTripleList {
              private int[] data = new int[12]; // 4 blocks by 3 coords by default
              /**
               * Counts ints stored, three per block, not blocks.
               */
              private int size;

              /**
               * Grows to at least double: adding a fifth block needs 15 ints, more than 12, so the
               * array grows to 24.
               */
              void add(int x, int y, int z) {
                  final int next = size + 3;
                  if (next > data.length) data = Arrays.copyOf(data, Math.max(next, data.length << 1));
                  data[size]     = x;
                  data[size + 1] = y;
                  data[size + 2] = z;
                  size = next;
              }

              /**
               * Linear scan over triples; each list holds one entry per tile in its chunk.
               */
              boolean matches(int x, int y, int z) {
                  for (int i = 0; i < size; i += 3) {
                      if (data[i] == x && data[i + 1] == y && data[i + 2] == z) return true;
                  }
                  return false;
              }
          }

          /**
           * Chunk X in the high 32 bits, chunk Z in the low 32. Z is masked so a negative Z does
           * not sign-extend over X: (-1, 5) packs to 0xFFFFFFFF00000005, and shifting right by 32
           * and casting to int recover -1 and 5.
           */
          private static long packChunkKey(int chunkX, int chunkZ) {
              return ((long) chunkX << 32) | ((long) chunkZ & 0xFFFF_FFFFL);
          }

          /**
           * Target block positions of this screen's frames, grouped by packed chunk key, used by
           * the cleanup sweep to find frames by position.
           */
          private final Long2ObjectOpenHashMap<IntTripleList> targetsByChunk = new Long2ObjectOpenHashMap<>();

          /**
           * Per-tick cleanup job started by stop; it cancels itself when done.
           */
          private ScheduledTask removalTask;

          /**
           * Computes every fixed piece of geometry up front: tile locations, source pixel offsets,
           * chunk set, targets per chunk and the screen center.
           */
          MediaDisplay(String id, Location origin, int tilesX, int tilesY, BlockFace facing,
                       int dx, int dy, int dz,
                       int widthPx, LiveFrameProvider live) {

              this.id = id;
              this.origin = origin;
              this.tilesX = tilesX;
              this.tilesY = tilesY;
              this.facing = facing;
              this.dx = dx;
              this.dy = dy;
              this.dz = dz;

              // Cache facing deltas once
              Vector fd = facing.getDirection();
              this.facingX = fd.getX();
              this.facingY = fd.getY();
              this.facingZ = fd.getZ();

              this.widthPx = widthPx;
              this.live = live;

              // Tiles are indexed row-major in one flat range, index r*tilesX+c.
              int total = tilesX * tilesY;
              this.frames = new ItemFrame[total];
              this.wrappers = new WrapperPlayServerMapData[total];

              // Two 16384-byte buffers per tile: a 4 by 3 screen holds 12 tiles, 393216 bytes in
              // all.
              this.prevTiles = new byte[total][TILE_PIXELS];
              this.currTiles = new byte[total][TILE_PIXELS];

              this.changedTileIndices = new int[total];
              this.changedPacketsScratch = new WrapperPlayServerMapData[total];

              this.tileSourceOffsets = new int[total];

              // A 64-block range gives rangeSq 4096; widening to long keeps the square from
              // overflowing.
              long r = packetRangeBlocks;
              this.rangeSq = r * r;

              // Mirror-ordering detection:
              // (SOUTH, EAST) toggled mirror-ordering check
              this.flipX = (facing == BlockFace.SOUTH || facing == BlockFace.EAST);

              // Screen center (block + offset + center to enable local fast distance)
              World w = origin.getWorld();

              // Center computed from block coords + cached facing deltas
              double baseX = origin.getBlockX() + 0.5 + this.facingX;
              double baseY = origin.getBlockY() + 0.5 + this.facingY;
              double baseZ = origin.getBlockZ() + 0.5 + this.facingZ;

              // The center lies halfway between the first and last tile: dx 1 with 3 columns moves
              // it 1.0 block from the first tile. dx*(tilesX-1) is computed in ints before the
              // division by 2.0.
              double cx = baseX + (dx * (tilesX - 1) / 2.0);
              double cy = baseY + (dy * (tilesY - 1) / 2.0);
              // On UP and DOWN screens rows run along Z, so the row count sets the Z extent; on
              // wall facings columns can run along Z.
              double cz = baseZ + (dz * (((facing == BlockFace.UP || facing == BlockFace.DOWN) ? tilesY : tilesX) - 1) / 2.0);

              this.screenCenter = new Location(w, cx, cy, cz);
              this.screenWorld = w;
              this.screenCenterX = cx;
              this.screenCenterY = cy;
              this.screenCenterZ = cz;

              // Precompute per-tile locations AND source offsets AND chunk targets
              this.tileLocations = new Location[tilesX * tilesY];
              // With no world, tileLocations stays null, no chunks are recorded and spawnFrames
              // recomputes locations itself.
              if (w != null) {
                  for (int r2 = 0; r2 < tilesY; r2++) {
                      for (int c = 0; c < tilesX; c++) {
                          int idx = getTileIndex(r2, c);

                          // Source offset in pixels
                          int srcCol = flipX ? (tilesX - 1 - c) : c;
                          // Offset in pixels of the tile's top-left source pixel: with widthPx
                          // 384, row 1 and source column 2 give 1*128*384 + 2*128 = 49408.
                          tileSourceOffsets[idx] = r2 * TILE_SIZE * widthPx + srcCol * TILE_SIZE;

                          // Tile location (for spawning + chunk association)
                          Location loc = getFrameLocation(w, r2, c);
                          tileLocations[idx] = loc;

                          // Associate each target block to the chunk containing it
                          int bx = loc.getBlockX();
                          int by = loc.getBlockY();
                          int bz = loc.getBlockZ();

                          // Shifting right by 4 floors toward negative infinity, so block -1 lies
                          // in chunk -1, not 0.
                          int chX = bx >> 4;
                          int chZ = bz >> 4;

                          long ck = packChunkKey(chX, chZ);
                          // The set lets areRequiredChunksLoaded and ensureChunksLoadedOnce visit
                          // each chunk once, however many tiles it holds.
                          requiredChunks.add(ck);

                          IntTripleList list = targetsByChunk.get(ck);
                          if (list == null) {
                              list = new IntTripleList();
                              targetsByChunk.put(ck, list);
                          }
                          list.add(bx, by, bz);
                      }
                  }
              }
          }

          // -----------------------------
          // Control API
          // -----------------------------
          void requestPause() {
              // Pausing clears any pending start, including a dormant auto-resume; wantPause is
              // raised only while playing, for the ticker to act on.
              if (state == State.STOPPED) return;
              startRequested = false;
              pausedBecauseDormant = false;
              if (state == State.PLAYING) wantPause = true;
          }

          /**
           * An ended display is rewound before it plays again; the start itself happens on the
           * ticker's next run with viewers present.
           */
          void requestPlay() {
              if (state == State.STOPPED) return;
              if (state == State.ENDED) restartFromBeginning = true;
              pausedBecauseDormant = false;
              startRequested = true;
          }

          Boolean setAutoReplay(Boolean enable) {
              if (enable == null) autoReplay = !autoReplay;
              else autoReplay = enable;
              return autoReplay;
          }

          // -----------------------------
          // Lifecycle
          // -----------------------------
          void start() {
              // With no world the display stays registered but spawns nothing and never starts its
              // ticker.
              World world = origin.getWorld();
              if (world == null) return;

              // The callback runs on whichever region task finishes last and re-checks STOPPED,
              // since stop may have come during spawning.
              spawnFrames(world, () -> {
                  if (state == State.STOPPED) return;
                  refreshViewers();
                  startViewerTracking();
                  startTicker();
              });
          }

          /**
           * STOPPED is set first so every queued spawn, scan and ticker job sees it and backs out.
           */
          void stop() {
              state = State.STOPPED;

              stopViewerTracking();
              if (tickerTask != null) tickerTask.cancel();

              stopAudio();

              try {
                  // Closing the provider ends its frame stream; any failure here is ignored so
                  // cleanup below still runs.
                  live.close();
              } catch (Exception ignored) {
              }

              // Must run on the existing chunks' 'owning thread'
              SchedulerCompat.runRegion(plugin, origin, this::scheduleRemovalJob);
          }

          private void startViewerTracking() {
              // Guarded so a second start does not create a second periodic scan.
              if (viewerTask != null) return;
              // First scan one tick from now, then every playerRangeCheckTicks on the global
              // scheduler.
              viewerTask = SchedulerCompat.runGlobalAtFixedRate(
                      plugin,
                      this::refreshViewers,
                      1L,
                      playerRangeCheckTicks
              );
          }

          private void stopViewerTracking() {
              // The field is cleared before cancelling so a concurrent start sees no task.
              ScheduledTask task = viewerTask;
              viewerTask = null;

              if (task != null) {
                  try {
                      task.cancel();
                  } catch (Exception ignored) {
                  }
              }

              // Emptying viewers and the chunk flag makes isDisplayActive false, so the ticker
              // stops sending.
              viewers = NO_PLAYERS;
              requiredChunksLoaded = false;
          }

          /**
           * Reports false as soon as one chunk is unloaded; an empty set counts as loaded.
           */
          private boolean areRequiredChunksLoaded(World world) {
              if (world == null) return false;
              if (requiredChunks.isEmpty()) return true;

              LongIterator it = requiredChunks.iterator();
              while (it.hasNext()) {
                  long chunkKey = it.nextLong();
                  // Unpacks packChunkKey: the arithmetic shift restores X with its sign, the int
                  // cast keeps the low 32 bits as Z.
                  int chunkX = (int) (chunkKey >> 32);
                  int chunkZ = (int) chunkKey;
                  if (!world.isChunkLoaded(chunkX, chunkZ)) return false;
              }

              return true;
          }

          /**
           * Active means all frame chunks were loaded at the last scan and at least one player was
           * in range; the ticker pauses playback as dormant otherwise.
           */
          private boolean isDisplayActive() {
              Player[] arr = viewers;
              return requiredChunksLoaded && arr.length > 0;
          }

          /**
           * Compares by reference, which is enough to spot players newly in range between two
           * scans.
           */
          private static boolean containsPlayerRef(Player[] arr, Player target) {
              for (Player p : arr) {
                  if (p == target) return true;
              }
              return false;
          }

          /**
           * Rebuilds the viewer list in stages: a region task for the screen center checks chunks,
           * then each online player's own scheduler measures that player's distance, and the last
           * finished check publishes the new list.
           */
          private void refreshViewers() {
              if (state == State.STOPPED) {
                  viewers = NO_PLAYERS;
                  requiredChunksLoaded = false;
                  return;
              }

              // Fixed at construction, so a null world stays null and the display never gains
              // viewers.
              World w = this.screenWorld;
              if (w == null) {
                  viewers = NO_PLAYERS;
                  requiredChunksLoaded = false;
                  return;
              }

              // Must run on the screen center region.
              SchedulerCompat.runRegion(plugin, screenCenter, () -> {
                  // Checked again because stop may run between queuing and running this task.
                  if (state == State.STOPPED) {
                      viewers = NO_PLAYERS;
                      requiredChunksLoaded = false;
                      return;
                  }

                  // If any input chunks aren't loaded, do nothing (dormant).
                  boolean chunksLoaded = areRequiredChunksLoaded(w);
                  // Published before the early return, so an unloaded chunk turns the display
                  // inactive even if viewers are unchanged.
                  requiredChunksLoaded = chunksLoaded;
                  if (!chunksLoaded) {
                      viewers = NO_PLAYERS;
                      return;
                  }

                  // Its size is taken as the number of checks to wait for.
                  Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
                  if (onlinePlayers.isEmpty()) {
                      viewers = NO_PLAYERS;
                      return;
                  }

                  // Gather results from other player region threads
                  final Player[] old = viewers; // may be stale during the scan
                  // Sized for every online player; getAndIncrement gives each player task its own
                  // slot even when tasks run on different threads at once.
                  final Player[] nextPlayers = new Player[onlinePlayers.size()];
                  final AtomicInteger nextPlayerCount = new AtomicInteger();

                  // One count per online player; the task that brings it to zero publishes the
                  // result.
                  final AtomicInteger remaining = new AtomicInteger(onlinePlayers.size());

                  // Runs exactly once per player; only the last call proceeds, copying the filled
                  // slots into a right-sized array.
                  Runnable finishOne = () -> {
                      if (remaining.decrementAndGet() != 0) return;

                      int count = nextPlayerCount.get();
                      // With no hits the shared empty array is used.
                      Player[] arr = (count == 0) ? NO_PLAYERS : Arrays.copyOf(nextPlayers, count);
                      viewers = arr;

                      if (arr.length == 0) return;

                      // Send full data to only newly-added viewers
                      if (old.length == 0) {
                          // With no previous viewers, everyone in range needs the full picture.
                          sendFullMapsToPlayers(arr);
                      } else {
                          // Only players missing from the list captured at scan start get full
                          // maps; the rest already receive diffs.
                          Player[] added = new Player[arr.length];
                          int addedCount = 0;
                          for (Player p2 : arr) {
                              if (!containsPlayerRef(old, p2)) added[addedCount++] = p2;
                          }
                          if (addedCount > 0) {
                              sendFullMapsToPlayers(addedCount == added.length
                                      ? added
                                      : Arrays.copyOf(added, addedCount));
                          }
                      }
                  };

                  for (Player p : onlinePlayers) {
                      // A null entry still counts, or the scan would never finish.
                      if (p == null) {
                          finishOne.run();
                          continue;
                      }

                      // The player task and the retired callback can each call finishPlayer; this
                      // flag lets only the first of them count.
                      AtomicBoolean completed = new AtomicBoolean(false);
                      Runnable finishPlayer = () -> {
                          // counts each player once, also when the entity is retired
                          if (completed.compareAndSet(false, true)) finishOne.run();
                      };

                      // Queues the distance check on the player's own scheduler one tick on; the
                      // second runnable runs if the player entity is retired first.
                      boolean scheduled = p.getScheduler().execute(
                              plugin,
                              () -> {
                                  try {
                                      // A player in another world is skipped, but the finally
                                      // block still counts them.
                                      if (p.getWorld() != w) return;
                                      Location ploc = p.getLocation();
                                      double ddx = ploc.getX() - screenCenterX;
                                      double ddy = ploc.getY() - screenCenterY;
                                      double ddz = ploc.getZ() - screenCenterZ;
                                      double d2 = ddx * ddx + ddy * ddy + ddz * ddz;
                                      // Squared distance check: a player 30 blocks away in X and
                                      // 40 in Z is 2500 squared, inside 4096 for a 64-block range.
                                      if (d2 <= rangeSq) nextPlayers[nextPlayerCount.getAndIncrement()] = p;
                                  } finally {
                                      finishPlayer.run();
                                  }
                              },
                              finishPlayer,
                              1L
                      );
                      // When execute refuses the task, the player is counted at once so the scan
                      // can finish.
                      if (!scheduled) finishPlayer.run();
                  }
              });
          }

          /**
           * Marks the display ended when the stream yields no more frames, stops sound and frame
           * production, and logs once per run through the video.
           */
          private void finishNaturalEnd() {
              state = State.ENDED;
              pausedBecauseDormant = false;
              stopAudio();

              try {
                  // Stops frame production; a later play rewinds the provider in
                  // doFullReplayReset.
                  live.stopFrames();
              } catch (Exception ignored) {
              }

              if (!endLogged) {
                  endLogged = true;
                  log(1, "Playback finished (end of stream) id=" + id);
              }

              // Auto-replay queues a rewind and a start, which the ticker carries out on its next
              // run with viewers present.
              if (autoReplay) {
                  restartFromBeginning = true;
                  startRequested = true;
              }
          }

          // -----------------------------
          // Audio
          // -----------------------------
          private void stopAudio() {
              // With no audio track there is nothing to stop.
              if (!live.hasAudio()) return;

              World w = screenCenter.getWorld();
              if (w == null) return;

              // Stops are sent from each player's own scheduler, one per online player, within the
              // screen's world.
              SchedulerCompat.runGlobal(plugin, () -> {
                  for (Player p : Bukkit.getOnlinePlayers()) {
                      SchedulerCompat.runEntity(plugin, p, () -> {
                          if (p.getWorld() != w) return; // only players in the screen's world
                          try {
                              p.stopSound(AUDIO_KEY, SoundCategory.MASTER);
                          } catch (Exception ignored) {
                          }
                      });
                  }
              });
          }

          /**
           * Sound starts at the screen center only when the provider has audio.
           */
          private void playAudio() {
              if (!live.hasAudio()) return;

              World w = screenCenter.getWorld();
              if (w == null) return;

              // Volumes above 1 let the client hear the sound up to 16 blocks per unit, so a
              // 64-block range gives 4.0; ranges under 16 blocks keep 1.0.
              final float audioVolume = Math.max(1.0f, packetRangeBlocks / 16.0f);

              // Must run on the screen center region, two ticks on, so that the stops that stopAudio
              // sends to each player one tick on reach them before this sound starts.
              SchedulerCompat.runGlobalDelayed(plugin, () -> SchedulerCompat.runRegion(plugin, screenCenter, () -> {
                  try {
                      // Playback failures are swallowed so a sound problem never stops video.
                      w.playSound(screenCenter, AUDIO_KEY, SoundCategory.MASTER, audioVolume, 1.0f);
                  } catch (Exception ignored) {
                  }
              }), 2L);
          }

          // -----------------------------
          // Geometry helpers
          // -----------------------------
          private int getTileIndex(int r, int c) {
              // Row-major: row 1, column 2 on a 3-wide screen is index 5.
              return r * tilesX + c;
          }

          /**
           * Places tile (r, c) in the world: steps from the origin by dx, dy, dz along the axes
           * the facing uses, then centers in the block and moves one block toward the facing.
           * NORTH from origin (10, 64, 20) with dx 1, dy 1, dz 0, r 1, c 2 lands at (12.5, 65.5,
           * 19.5).
           */
          private Location getFrameLocation(World world, int r, int c) {
              // --- 1. Tile position from origin block ---
              double x = origin.getBlockX();
              double y = origin.getBlockY();
              double z = origin.getBlockZ();

              double ox = 0.5;
              double oy = 0.5;
              double oz = 0.5;

              // Walls use X or Z for columns and Y for rows; UP and DOWN lay rows along Z.
              switch (facing) {
                  case NORTH -> {
                      x += (c * dx);
                      y += (r * dy);
                      z += dz;
                  }
                  case SOUTH -> {
                      // SOUTH counts columns from the other end along X, so column 0 takes the
                      // highest X step.
                      x += ((tilesX - 1 - c) * dx);
                      y += (r * dy);
                      z += dz;
                  }
                  case EAST -> {
                      x += dx;
                      y += (r * dy);
                      z += (c * dz);
                  }
                  case WEST -> {
                      x += dx;
                      y += (r * dy);
                      // WEST likewise reverses columns along Z.
                      z += ((tilesX - 1 - c) * dz);
                  }
                  case UP -> {
                      x += (c * dx);
                      y += dy;
                      z += (r * dz);
                  }
                  case DOWN -> {
                      x += (c * dx);
                      y += dy;
                      // DOWN reverses rows along Z.
                      z += ((tilesY - 1 - r) * dz);
                  }
                  // Any other facing is placed like NORTH.
                  default -> {
                      x += (c * dx);
                      y += (r * dy);
                      z += dz;
                  }
              }

              // --- 2. Offset toward facing (cached directional vector) ---
              x += ox + facingX;
              // Adding the facing direction puts the frame in the block in front of the tile
              // position, on the side the screen faces.
              y += oy + facingY;
              z += oz + facingZ;

              // A new Location each call, so callers may keep it.
              return new Location(world, x, y, z);
          }

          // -----------------------------
          // Frame setup
          // -----------------------------
          private void spawnFrames(World world, Runnable onComplete) {
              // Counts down from the tile count; the spawn job that brings it to zero runs
              // onComplete.
              AtomicInteger remaining = new AtomicInteger(wrappers.length);

              for (int r = 0; r < tilesY; r++) {
                  for (int c = 0; c < tilesX; c++) {
                      int idx = getTileIndex(r, c);
                      Location loc = tileLocations[idx];
                      // Locations are null only when the world was null at construction.
                      if (loc == null) loc = getFrameLocation(world, r, c);

                      final Location tileLocation = loc;

                      // Must run on each spawn chunk's owning region thread.
                      SchedulerCompat.runRegion(plugin, tileLocation, () -> {
                          // The finally block counts the tile even if the display was stopped or
                          // the spawn threw, so onComplete still runs; a failed tile leaves its
                          // packet null.
                          try {
                              // if stop() is called, disregard this job
                              if (state == State.STOPPED) return;
                              spawnFrameTile(world, idx, tileLocation);
                          } finally {
                              if (remaining.decrementAndGet() == 0) onComplete.run();
                          }
                      });

                  }
              }
          }

          /**
           * Spawns one frame, tags it for cleanup, gives it a fresh map, and stores the frame and
           * its reusable packet under idx.
           */
          private void spawnFrameTile(World world, int idx, Location loc) {
              // The facing is applied inside the spawn callback, before the entity is added to the
              // world.
              ItemFrame frame = world.spawn(loc, ItemFrame.class, fr ->
                      fr.setFacingDirection(facing, true));

              // Tag the frame so the cleanup pass can find it.
              try {
                  // The tags let the cleanup sweep find this frame by display id even if it moves
                  // off its target block.
                  frame.getPersistentDataContainer().set(pdcDisplayIdKey, PersistentDataType.STRING, id);
                  frame.getPersistentDataContainer().set(pdcTileIndexKey, PersistentDataType.INTEGER, idx);
              } catch (Exception ignored) {
              }

              // A new map per tile; clearing its renderers means the server draws nothing into it,
              // so its pixels come only from the packets sent here.
              MapView mv = Bukkit.createMap(world);
              mv.getRenderers().clear();

              ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
              MapMeta meta = (MapMeta) mapItem.getItemMeta();
              meta.setMapView(mv);
              mapItem.setItemMeta(meta);

              frame.setItem(mapItem);

              // stop may have landed during this spawn; the new frame is emptied and removed
              // instead of being stored.
              if (state == State.STOPPED) { clearAndRemove(frame); return; }

              frames[idx] = frame;
              // Packet for this map id covering the whole 128 by 128 area from (0, 0); its data
              // buffer is replaced through setData before each send.
              wrappers[idx] = new WrapperPlayServerMapData(
                      mv.getId(), (byte) 0, false, false, Collections.emptyList(),
                      TILE_SIZE, TILE_SIZE, 0, 0, new byte[TILE_PIXELS]
              );
          }

          // -----------------------------
          // Playback lifecycle
          // -----------------------------
          private void invalidatePrevTilesFast() {
              // Fills the sent-state with -1 bytes, so on the next diff every tile whose pixels
              // are not all -1 counts as changed and is resent.
              for (int i = 0; i < prevTiles.length; i++) Arrays.fill(prevTiles[i], (byte) -1);
          }

          /**
           * Rewinds to the start and returns to PAUSED with a prime queued, so the ticker's next
           * runs show the first frame and then start again by themselves.
           */
          private void doFullReplayReset() {
              restartFromBeginning = false;
              endLogged = false;
              stopAudio();

              // Rewinding the provider comes before counters reset, so frame numbers start again
              // at the stream's first frame.
              try { live.restartFromBeginning(); } catch (Exception ignored) { }

              framesSent = 0L;
              framesBase = 0L;
              segmentStartNs = 0L;
              wantPause = false;

              state = State.PAUSED;
              pausedBecauseDormant = false;

              posterSent = false;
              // primeBeforeStart makes the next paused run read and show the first frame;
              // autoStartAfterPrime then raises startRequested.
              primeBeforeStart = true;
              autoStartAfterPrime = true;

              invalidatePrevTilesFast();

              // A pack trimmed by a pause goes back to the full one, which the start branch builds
              // (from the cache) and sends before the sound starts.
              audioRebuildQueued = audioRebuildOffsetSec > 0.0;
              audioRebuildOffsetSec = 0.0;
          }

          /**
           * Pauses now and records how far playback got, for the audio pack. canDoWorkNow rebuilds
           * the trimmed pack at once; otherwise the rebuild is queued for the next start.
           */
          private void pausePlayback(boolean dueToDormant, boolean canDoWorkNow) {
              state = State.PAUSED;
              pausedBecauseDormant = dueToDormant;

              stopAudio();

              // Seconds played come from frames read: 300 frames at 20 fps give 15.0.
              double playedSec = framesSent / mapFps;

              if (live.hasAudio()) {
                  audioRebuildOffsetSec = playedSec;
                  // Pauses requested by the player rebuild here; dormant pauses pass false and
                  // leave it to the start branch.
                  if (canDoWorkNow) {
                      try { live.getPackManager().rebuildTrimmedPack(playedSec); } catch (Exception ignored) {}
                      audioRebuildQueued = false;
                  } else {
                      audioRebuildQueued = true;
                  }
              } else {
                  audioRebuildQueued = false;
              }

              // The screen already shows a frame, so the paused branch will not read another as a
              // still, which would move the stream forward.
              if (framesSent > 0) posterSent = true;
          }

          /**
           * Every 50 ms on the async scheduler this runs the state machine: pause when inactive or
           * asked, handle start, rewind and audio rebuilds, show stills while paused, and while
           * playing read frames to keep pace with the clock.
           */
          private void startTicker() {
              tickerTask = asyncScheduler.scheduleAtFixedRate(() -> {
                  if (state == State.STOPPED) return;

                  // Read once, so every branch of this run sees the same answer while a scan may
                  // be replacing viewers.
                  final boolean activeNow = isDisplayActive();

                  if (state == State.PLAYING) {
                      // Losing viewers or chunks while playing pauses as dormant; wantPause is
                      // dropped, so the pause is recorded as dormant and the rebuild is deferred.
                      if (!activeNow) {
                          wantPause = false;
                          pausePlayback(true, false);
                          return;
                      }
                      // A requested pause takes effect here and rebuilds the trimmed audio pack at
                      // once.
                      if (wantPause) {
                          wantPause = false;
                          pausePlayback(false, true);
                          return;
                      }
                  } else {
                      // Not playing and inactive: nothing to do; pending requests wait for viewers
                      // to return.
                      if (!activeNow) return;
                  }

                  // A dormant pause resumes by itself once the screen is active again; a requested
                  // pause cleared the dormant flag and stays paused.
                  if (state == State.PAUSED && pausedBecauseDormant && !startRequested) startRequested = true;

                  if ((state == State.PAUSED || state == State.ENDED) && startRequested) {
                      // Start requests are held while inactive.
                      if (!activeNow) return;

                      // A rewind takes a whole run; the prime in a later run raises the start
                      // again.
                      if (restartFromBeginning) {
                          doFullReplayReset();
                          startRequested = false;
                          return;
                      }

                      // The trimmed pack is rebuilt before the sound may start, waiting while a
                      // build is running; the rebuild uses one run, and the next run checks
                      // isBuilding again before starting.
                      if (audioRebuildQueued && live.hasAudio()) {
                          if (live.getPackManager().isBuilding()) return;
                          try {
                              live.getPackManager().rebuildTrimmedPack(audioRebuildOffsetSec);
                          } catch (Exception ignored) {
                          }
                          audioRebuildQueued = false;
                          return;
                      }

                      // Playback waits for any pack build to finish.
                      if (live.hasAudio() && live.getPackManager().isBuilding()) return;

                      startRequested = false;
                      // Re-anchoring the clock at the current frame means time spent paused is not
                      // counted as frames owed.
                      segmentStartNs = System.nanoTime();
                      framesBase = framesSent;

                      // Stopping first means no player hears two copies; playAudio starts the new
                      // sound two ticks later.
                      stopAudio();
                      playAudio();
                      state = State.PLAYING;
                      pausedBecauseDormant = false;
                  }

                  if (state == State.PAUSED) {
                      if (!activeNow) return;

                      // After a rewind: show the stream's first frame, count it as sent so
                      // playback continues with the next one, then raise the start request.
                      if (primeBeforeStart && !posterSent) {
                          try {
                              BufferedImage peek = live.readNextFrame();
                              // An empty stream ends playback right here.
                              if (peek == null) { finishNaturalEnd(); return; }
                              sendFrame(peek);
                              posterSent = true;
                              if (framesSent < 1) framesSent = 1;
                              primeBeforeStart = false;

                              if (autoStartAfterPrime) {
                                  autoStartAfterPrime = false;
                                  startRequested = true;
                              }
                          } catch (Exception ignored) {
                          }
                          return;
                      }

                      // Paused with nothing on screen and no start pending: read one frame and
                      // show it as a still, without counting it in framesSent.
                      if (!posterSent && !startRequested) {
                          try {
                              BufferedImage peek = live.readNextFrame();
                              if (peek == null) { finishNaturalEnd(); return; }
                              sendFrame(peek);
                              posterSent = true;
                          } catch (Exception ignored) {
                          }
                          return;
                      }
                  }

                  if (state != State.PLAYING) return;

                  // Frames owed so far: framesBase 100, 1.26 s elapsed at 20 fps gives 100 +
                  // floor(25.2) = 125.
                  final long nowNs = System.nanoTime();
                  final double elapsed = (nowNs - segmentStartNs) / 1_000_000_000.0;
                  long shouldFrame = framesBase + (long) Math.floor(elapsed * mapFps);

                  long behind = shouldFrame - framesSent;
                  // After a stall of more than 10 frames, say 1 s at 20 fps, the clock restarts at
                  // the current frame instead of reading 20 frames in one run; the lost time is
                  // not caught up.
                  if (behind > 10L) {
                      segmentStartNs = nowNs;
                      framesBase = framesSent;
                      shouldFrame = framesSent;
                  }

                  try {
                      // Reads every owed frame to keep the stream in step with the clock, but
                      // converts and sends only the last: with framesSent 120 and shouldFrame 125,
                      // frames 120 to 124 are read and only 124 is sent.
                      while (framesSent < shouldFrame) {
                          BufferedImage img = live.readNextFrame();

                          // Running out of frames ends playback; an exception while reading just
                          // ends this run's catch-up.
                          if (img == null) { finishNaturalEnd(); return; }

                          if (framesSent == shouldFrame - 1L) sendFrame(img);
                          framesSent++;
                      }
                  } catch (Exception ignored) {
                  }

                  // A pause asked for during the frame reading is applied in this same run.
                  if (wantPause) {
                      wantPause = false;
                      pausePlayback(false, true);
                  }

              }, 0, 50L, TimeUnit.MILLISECONDS);
          }

          // -----------------------------
          // Rendering / packet send
          // -----------------------------
          private synchronized void sendFrame(BufferedImage img) {
              // Synchronized with sendFullMapsToPlayers because both load data into the same
              // shared packets. With no loaded chunks or no viewers the frame is dropped before
              // conversion, so prevTiles keeps the last sent content and the next frame is diffed
              // against that.
              if (!requiredChunksLoaded) return;

              Player[] playerArr = viewers;
              if (playerArr.length == 0) return;

              // Conversion fills currTiles and changedTileIndices, which sendMaps then reads.
              paletteAndTileInPlace(img);
              sendMaps(false);
          }

          /**
           * Converts a whole frame into per-tile map color bytes in currTiles and lists every tile
           * that differs from prevTiles. Each tile is read from its precomputed source offset,
           * with widthPx as the row width; prevTiles is not updated here.
           */
          private void paletteAndTileInPlace(BufferedImage img) {
              changedTileCount = 0;

              int type = img.getType();
              final int total = currTiles.length;

              // One byte per 24-bit RGB value, indexed as red << 16 | green << 8 | blue.
              byte[] lut = RGB_TO_MAP.array();

              // Two pixel layouts are read directly from the raster's backing array; other types
              // take the conversion at the end.
              if (type == BufferedImage.TYPE_3BYTE_BGR) {
                  // Interpret source as packed BGR24: index = (src*3)
                  byte[] bgr = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

                  // Three bytes per pixel, so each source row spans widthPx*3 bytes.
                  final int rowStrideBytes = widthPx * 3;

                  for (int idx = 0; idx < total; idx++) {
                      byte[] tile = currTiles[idx];
                      byte[] prev = prevTiles[idx];

                      // src is in pixels; bytes start at src*3
                      int srcBase = (tileSourceOffsets[idx] * 3);

                      for (int y = 0; y < TILE_SIZE; y++) {
                          // Start of tile row y in the source, in bytes, and in the tile, in
                          // pixels.
                          int src = srcBase + (y * rowStrideBytes);
                          int dst = y << TILE_ROW_SHIFT; // y * 128

                          for (int x = 0; x < TILE_SIZE; x++) {
                              int b = bgr[src] & 0xFF;
                              int g = bgr[src + 1] & 0xFF;
                              int rr = bgr[src + 2] & 0xFF;
                              // Bytes come blue, green, red: B 10, G 20, R 30 give index (30 <<
                              // 16) | (20 << 8) | 10 = 1971210.
                              tile[dst + x] = lut[(rr << 16) | (g << 8) | b];
                              src += 3;
                          }
                      }

                      // The whole 16384-byte tile is compared; unchanged tiles get no packet.
                      if (!Arrays.equals(tile, prev)) changedTileIndices[changedTileCount++] = idx;
                  }
                  return;
              }

              // Packed ints, one per pixel, so offsets and strides are in pixels, not bytes.
              if (type == BufferedImage.TYPE_INT_RGB) {
                  int[] rgbArr = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

                  for (int idx = 0; idx < total; idx++) {
                      byte[] tile = currTiles[idx];
                      byte[] prev = prevTiles[idx];

                      final int srcBase = tileSourceOffsets[idx];

                      for (int y = 0; y < TILE_SIZE; y++) {
                          int src = srcBase + (y * widthPx);
                          int dst = y << TILE_ROW_SHIFT; // y * 128

                          for (int x = 0; x < TILE_SIZE; x++) {
                              // The mask drops the top byte, leaving the 24-bit RGB index.
                              tile[dst + x] = lut[rgbArr[src + x] & 0xFFFFFF];
                          }
                      }

                      if (!Arrays.equals(tile, prev)) changedTileIndices[changedTileCount++] = idx;
                  }
                  return;
              }

              // Fallback for other image types: convert to INT_RGB first.
              BufferedImage rgbImg = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
              Graphics2D g = rgbImg.createGraphics();
              g.drawImage(img, 0, 0, null);
              g.dispose();
              // The converted image is TYPE_INT_RGB, so this recursion goes only one level deep.
              paletteAndTileInPlace(rgbImg);
          }

          /**
           * Gives newly arrived viewers the whole picture, since they would otherwise only receive
           * changed tiles. It sends currTiles, the last converted frame, and leaves prevTiles
           * untouched; before any conversion those tiles are all zero.
           */
          private synchronized void sendFullMapsToPlayers(Player[] players) {
              if (state == State.STOPPED) return;
              if (!requiredChunksLoaded) return;
              if (players == null || players.length == 0) return;

              for (int i = 0; i < wrappers.length; i++) {
                  WrapperPlayServerMapData pkt = wrappers[i];
                  if (pkt == null) continue;
                  // Shared packets get their data refreshed before sending, as a diff send may
                  // have pointed them at the same buffer.
                  pkt.setData(currTiles[i]);
                  for (Player p : players) {
                      if (p == null) continue;
                      playerManager.sendPacket(p, pkt);
                  }
              }
          }

          /**
           * Copies each tile to be sent into prevTiles and sends its packet to every current
           * viewer. forceAll sends every tile; otherwise only the tiles listed by the last
           * conversion.
           */
          private void sendMaps(boolean forceAll) {
              if (!requiredChunksLoaded) return;

              Player[] playerArr = viewers;
              if (playerArr.length == 0) return;

              int changedCount = 0;

              // The full pass covers tiles whose packet is null too, keeping prevTiles in step
              // with currTiles.
              if (forceAll) {
                  for (int i = 0; i < wrappers.length; i++) {
                      byte[] curr = currTiles[i];
                      byte[] prev = prevTiles[i];
                      // Copying before sending is what makes the next diff relative to what
                      // viewers were sent.
                      System.arraycopy(curr, 0, prev, 0, TILE_PIXELS);

                      WrapperPlayServerMapData pkt = wrappers[i];
                      // A tile whose frame never spawned has no packet and is skipped after the
                      // copy.
                      if (pkt == null) {
                          continue;
                      }

                      pkt.setData(curr);
                      changedPacketsScratch[changedCount++] = pkt;
                  }
              } else {
                  for (int order = 0; order < changedTileCount; order++) {
                      int idx = changedTileIndices[order];
                      byte[] curr = currTiles[idx];
                      byte[] prev = prevTiles[idx];
                      System.arraycopy(curr, 0, prev, 0, TILE_PIXELS);

                      WrapperPlayServerMapData pkt = wrappers[idx];
                      if (pkt == null) {
                          continue;
                      }

                      pkt.setData(curr);
                      changedPacketsScratch[changedCount++] = pkt;
                  }
              }

              // Reset so a later call without a new conversion sends nothing.
              changedTileCount = 0;
              if (changedCount == 0) return;

              // Each viewer gets every changed packet, built once and shared by all.
              for (Player player : playerArr) {
                  if (player == null) {
                      continue;
                  }
                  for (int i = 0; i < changedCount; i++) {
                      playerManager.sendPacket(player, changedPacketsScratch[i]);
                  }
              }
          }

          // -----------------------------
          // Cleanup helpers
          // -----------------------------
          private boolean hasOurTag(ItemFrame fr) {
              // True only for frames carrying this display's id in the tag written at spawn;
              // errors count as no match.
              try {
                  String tag = fr.getPersistentDataContainer().get(pdcDisplayIdKey, PersistentDataType.STRING);
                  return id.equals(tag);
              } catch (Exception ignored) {
                  return false;
              }
          }

          /**
           * Matches by exact block position within the chunk's target list, so frames without the
           * tag at a target block count too.
           */
          private boolean matchesAnyTarget(long chunkKey, ItemFrame fr) {
              IntTripleList targets = targetsByChunk.get(chunkKey);
              if (targets == null) return false;

              Location l = fr.getLocation();
              return targets.matches(l.getBlockX(), l.getBlockY(), l.getBlockZ());
          }

          /**
           * The map item is taken out before removal, each step guarded on its own so one failure
           * does not skip the other.
           */
          private void clearAndRemove(ItemFrame fr) {
              try {
                  fr.setItem(new ItemStack(Material.AIR));
              } catch (Exception ignored) {
              }
              try {
                  fr.remove();
              } catch (Exception ignored) {
              }
          }

          /**
           * Sweeps every tick on the origin's region until the frames are gone. It ends at once
           * when a pass removes something and finds nothing left, after 40 consecutive passes
           * finding nothing, or after 400 passes in any case.
           */
          private void scheduleRemovalJob() {
              // At 20 ticks a second, 400 passes take about 20 s and 40 quiet passes about 2 s.
              final int MAX_TRIES = 400;
              final int QUIET_TICKS_NEEDED = 40;

              final AtomicInteger tries = new AtomicInteger();
              final AtomicInteger quiet = new AtomicInteger();

              removalTask = SchedulerCompat.runRegionAtFixedRate(
                      plugin,
                      origin,
                      () -> {
                          int currentTry = tries.incrementAndGet();

                          // -1 means chunks are not ready; otherwise removed is in the high 32
                          // bits and remaining in the low.
                          long packed = removeFramesGuaranteedPassPacked();

                          // Chunks still loading: quiet passes start counting again.
                          if (packed == -1L) {
                              quiet.set(0);
                              if (currentTry >= MAX_TRIES) {
                                  clearFrameRefs();
                                  cancelRemovalTask();
                              }
                              return;
                          }

                          int removed = (int) (packed >> 32);
                          int remaining = (int) packed;

                          if (remaining <= 0) {
                              // Removed something and found nothing left: finished.
                              if (removed > 0) {
                                  clearFrameRefs();
                                  cancelRemovalTask();
                                  return;
                              }

                              // Nothing found at all: only enough consecutive quiet passes end the
                              // job, in case frames show up on a later pass.
                              int quietNow = quiet.incrementAndGet();
                              if (quietNow >= QUIET_TICKS_NEEDED || currentTry >= MAX_TRIES) {
                                  clearFrameRefs();
                                  cancelRemovalTask();
                              }
                              return;
                          }

                          // Frames are still present: the quiet count restarts and the next tick
                          // tries again.
                          quiet.set(0);
                          if (currentTry >= MAX_TRIES) {
                              clearFrameRefs();
                              cancelRemovalTask();
                          }
                      },
                      1L, 1L
              );
          }

          /**
           * The field is cleared before cancelling so the reference is dropped even if cancel
           * throws.
           */
          private void cancelRemovalTask() {
              ScheduledTask task = removalTask;
              removalTask = null;

              if (task != null) {
                  try {
                      task.cancel();
                  } catch (Exception ignored) {
                  }
              }
          }

          /**
           * Dropping the references lets the entities be collected once removal is done.
           */
          private void clearFrameRefs() {
              Arrays.fill(frames, null);
          }

          /**
           * Asks every unloaded chunk to load, without generating new ones, and returns false if
           * any was unloaded, so that pass reports not ready and a later pass does the work.
           */
          private boolean ensureChunksLoadedOnce(World w) {
              boolean allLoaded = true;

              LongIterator it = requiredChunks.iterator();
              while (it.hasNext()) {
                  long chunkKey = it.nextLong();
                  int chunkX = (int) (chunkKey >> 32);
                  int chunkZ = (int) chunkKey;

                  if (!w.isChunkLoaded(chunkX, chunkZ)) {
                      allLoaded = false;
                      try {
                          w.getChunkAt(chunkX, chunkZ).load(false);
                      } catch (Exception ignored) {
                      }
                  }
              }

              return allLoaded;
          }

          // Returns (removed << 32 | remaining), or -1 when chunks are not ready yet.
          private long removeFramesGuaranteedPassPacked() {
              World w = origin.getWorld();
              // With no world there is nothing to sweep; this encodes removed 1, remaining 0,
              // which the job treats as finished.
              if (w == null) return 1L << 32;

              // Any chunk that was unloaded makes the whole pass wait, so both sweeps below see
              // every target chunk.
              if (!ensureChunksLoadedOnce(w)) return -1L;

              int removed = 0;

              // Fast-path: remove tracked frames first.
              for (ItemFrame fr : frames) {
                  // Tracked frames are removed first; invalid ones are skipped as they are already
                  // gone.
                  if (fr == null) {
                      continue;
                  }
                  if (!fr.isValid()) {
                      continue;
                  }
                  clearAndRemove(fr);
                  removed++;
              }

              // Sweep chunks for any item frames that match our panel blocks or PDC tag.
              ObjectIterator<Long2ObjectMap.Entry<IntTripleList>> it = targetsByChunk.long2ObjectEntrySet().fastIterator();
              // Then each target chunk is scanned for frames missed by the tracked list.
              while (it.hasNext()) {
                  Long2ObjectMap.Entry<IntTripleList> e = it.next();
                  long chunkKey = e.getLongKey();
                  int chunkX = (int) (chunkKey >> 32);
                  int chunkZ = (int) chunkKey;

                  Chunk chunk;
                  try {
                      chunk = w.getChunkAt(chunkX, chunkZ);
                  } catch (Exception ignored) {
                      // Any failure reading a chunk marks the pass as not ready, like an unloaded
                      // chunk.
                      return -1L;
                  }

                  Entity[] ents;
                  try {
                      ents = chunk.getEntities();
                  } catch (Exception ignored) {
                      return -1L;
                  }

                  for (Entity ent : ents) {
                      if (!(ent instanceof ItemFrame fr)) continue;

                      // A frame goes if it carries this display's id or stands on one of this
                      // screen's target blocks.
                      if (!hasOurTag(fr) && !matchesAnyTarget(chunkKey, fr)) continue;

                      clearAndRemove(fr);
                      removed++;
                  }
              }

              // Second pass: check if anything matching is still present after this pass.
              int remaining = 0;

              // Second scan only needs to know whether anything matching survives, so remaining is
              // 0 or 1.
              it = targetsByChunk.long2ObjectEntrySet().fastIterator();
              while (it.hasNext()) {
                  Long2ObjectMap.Entry<IntTripleList> e = it.next();
                  long chunkKey = e.getLongKey();
                  int chunkX = (int) (chunkKey >> 32);
                  int chunkZ = (int) chunkKey;

                  Chunk chunk;
                  try {
                      chunk = w.getChunkAt(chunkX, chunkZ);
                  } catch (Exception ignored) {
                      return -1L;
                  }

                  Entity[] ents;
                  try {
                      ents = chunk.getEntities();
                  } catch (Exception ignored) {
                      return -1L;
                  }

                  for (Entity ent : ents) {
                      if (!(ent instanceof ItemFrame fr)) continue;

                      // The first surviving match is enough; the loops stop there.
                      if (hasOurTag(fr) || matchesAnyTarget(chunkKey, fr)) {
                          remaining = 1;
                          break;
                      }
                  }

                  if (remaining > 0) break;
              }

              // Packs both counts for the job: removed 3 with remaining 1 gives
              // 0x0000000300000001, which the job unpacks with a right shift by 32 and an int
              // cast.
              return (((long) removed) << 32) | (remaining & 0xFFFF_FFFFL);
          }
      }

}
