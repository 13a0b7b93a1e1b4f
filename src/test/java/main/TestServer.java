/*
 * Runs the plug-in on StandInServer for one test. The constructor does these steps in order: it
 * creates the data and media folders, picks a free port for datapack-port, and optionally writes
 * config.yml. It then attaches a handler to the CineFrame logger and starts the server. The
 * helpers make ffmpeg test videos, join players, run commands and capture their replies, place
 * displays, and find their item frames by persistent data tags. close() must run, normally through
 * try-with-resources, to stop the server and detach the log handler from the JVM-wide logger.
 */
package main;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import standin.DownloadServer;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The plug-in started on the stand-in server, in a fresh folder under target/, against the download
 * stand-in, with a free datapack-port and the given config.yml lines.
 */
final class TestServer implements AutoCloseable {
    /**
     * Created once per JVM in the static block and shared by every TestServer.
     */
    static final DownloadServer DOWNLOADS;

    static {
        try {
            DOWNLOADS = new DownloadServer(0, new File("target"));
        } catch (IOException e) {
            // A failure here fails class initialization, so every test that touches TestServer
            // errors.
            throw new IllegalStateException(e);
        }
        DOWNLOADS.pointPluginHere();
    }

    final File folder;
    final StandInServer server;
    final JavaPlugin plugin;
    final int packPort;
    /**
     * Synchronized because log records can be published from several threads; logged() holds its
     * lock while streaming.
     */
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Handler logHandler = new Handler() {
        @Override public void publish(LogRecord r) {
            String text = r.getMessage();
            // Appends the message of each cause in the chain, so logged() can match text from a
            // wrapped exception.
            for (Throwable t = r.getThrown(); t != null; t = t.getCause()) text += " | " + t.getMessage();
            log.add(text);
        }
        @Override public void flush() {}
        @Override public void close() {}
    };

    private TestServer(File folder, List<String> config) throws Exception {
        this.folder = folder;
        File data = new File(folder, "plugins/CineFrame");
        Files.createDirectories(new File(data, "media").toPath());
        // Binding port 0 lets the OS choose a free port, which is released when the socket closes
        // so the plug-in can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            packPort = s.getLocalPort();
        }
        // A null config leaves any existing config.yml as it is. A list, even an empty one,
        // replaces the file, with the datapack-port line first.
        if (config != null) {
            List<String> lines = new ArrayList<>(List.of("datapack-port: " + packPort));
            lines.addAll(config);
            Files.write(new File(data, "config.yml").toPath(), lines);
        }
        // Attached before the server starts, so messages logged while enabling are captured.
        Logger.getLogger("CineFrame").addHandler(logHandler);
        server = new StandInServer(folder);
        plugin = server.start();
    }

    /** With a config.yml of a free datapack-port and these lines. */
    static TestServer start(String... config) throws Exception {
        // start() with no lines still writes a config.yml that holds only the port.
        return new TestServer(newFolder(), List.of(config));
    }

    /** With the config.yml from the jar, or the one already in the folder. */
    static TestServer startIn(File folder) throws Exception {
        return new TestServer(folder, null);
    }

    static File newFolder() throws IOException {
        Files.createDirectories(new File("target").toPath());
        // Creates a new uniquely named folder under target/ on each call, so runs share plug-in
        // data only when startIn is given the same folder.
        return Files.createTempDirectory(new File("target").toPath(), "server").toFile();
    }

    File media(String name) {
        return new File(folder, "plugins/CineFrame/media/" + name);
    }

    /** Makes a video in media/ with ffmpeg from the given input and filter arguments. */
    void video(String name, String... args) throws Exception {
        // -y overwrites an existing output; the output path is added last, after the caller's
        // input and filter arguments.
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-loglevel", "error", "-y"));
        cmd.addAll(List.of(args));
        cmd.add(media(name).getPath());
        // inheritIO sends ffmpeg's errors to the test output; a nonzero exit fails the test.
        assertTrue(new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0, "ffmpeg made " + name);
    }

    /** A video of the given seconds: testsrc2 with a sine tone. */
    void clip(String name, int seconds) throws Exception {
        // testsrc2 at rate 25 gives 25 frames a second, so 6 seconds gives 150 frames; -shortest
        // ends the output at the shorter of the two inputs.
        video(name, "-f", "lavfi", "-i", "testsrc2=size=256x128:rate=25:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-shortest", "-pix_fmt", "yuv420p");
    }

    Player join(String name) {
        return server.join(name, "127.0.0.1");
    }

    /** Runs a command line and gives the messages it sent back to the sender. */
    List<String> run(CommandSender sender, String line) {
        // Any sender that is not a Player is read from the console's message list.
        List<String> messages = sender instanceof Player p ? p.getMessages() : server.getConsole().getMessages();
        // Only messages added after this size are returned, so replies sent later from another
        // thread are not included.
        int before = messages.size();
        server.command(sender, line);
        // Copied because a subList view stays tied to its backing list.
        return List.copyOf(messages.subList(before, messages.size()));
    }

    List<String> console(String line) {
        return run(server.getConsole(), line);
    }

    Set<String> ids() {
        return ((MainPlugin) plugin).getCineFrame().getIds();
    }

    /** Places the player's pending selection, waits until its item frames are in the world, gives its id. */
    String place(Player player, String corners, int tiles) {
        // Snapshot of the ids, so the new display is the one id missing from it.
        Set<String> before = Set.copyOf(ids());
        List<String> out = run(player, "mediacorners " + corners);
        assertTrue(out.get(0).startsWith("Media placed as"), out.toString());
        // Waits up to 20 s for a new id, then up to 20 s more for the expected number of tagged
        // frames.
        await(() -> ids().size() > before.size(), 20, "display started");
        String id = ids().stream().filter(i -> !before.contains(i)).findFirst().orElseThrow();
        await(() -> frames(id).size() == tiles, 20, "item frames spawned");
        return id;
    }

    record Frame(ItemFrame entity, int tile, Location location) {}

    /** The item frames tagged with this display id, in the chunks around the origin. */
    List<Frame> frames(String displayId) {
        NamespacedKey idKey = new NamespacedKey(plugin, "cineframe_display_id");
        NamespacedKey tileKey = new NamespacedKey(plugin, "cineframe_tile_index");
        List<Frame> out = new ArrayList<>();
        // Chunks -2 to 2 cover blocks -32 to 47 on x and z; frames outside that square are not
        // found.
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                for (Entity e : server.getWorld().getChunkAt(cx, cz).getEntities()) {
                    if (e instanceof ItemFrame f && displayId.equals(f.getPersistentDataContainer().get(idKey, PersistentDataType.STRING))) {
                        // The tile index is unboxed into the record's int, so a frame tagged with
                        // an id but no tile index throws here.
                        out.add(new Frame(f, f.getPersistentDataContainer().get(tileKey, PersistentDataType.INTEGER), f.getLocation()));
                    }
                }
            }
        }
        return out;
    }

    static void await(BooleanSupplier condition, int seconds, String what) {
        // The long literal keeps the product in long; for example, 20 s becomes 20,000,000,000 ns,
        // which would overflow an int.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one that turns true at the last
            // poll still passes.
            if (System.nanoTime() > end) fail("Timed out waiting for: " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    boolean logged(String text) {
        // Streaming a synchronized list needs its lock held, or an add from another thread can
        // throw.
        synchronized (log) {
            return log.stream().anyMatch(l -> l.contains(text));
        }
    }

    @Override
    public void close() {
        // Stops before detaching, so messages logged while disabling are still captured.
        server.stop();
        Logger.getLogger("CineFrame").removeHandler(logHandler);
    }
}
