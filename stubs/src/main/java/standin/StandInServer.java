// The stand-in server: does for the plug-in what Paper does, and no more. It reads plugin.yml from the
// plug-in jar on its classpath, creates the class that `main` names, runs onLoad, onEnable and onDisable,
// runs the schedulers, fires the events and dispatches the commands. It is driven from code (the tests)
// or from a console on standard input; the working directory is the server's folder (see README).
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File folder;
    private final World world = new World("world");
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().name("Server thread").daemon().factory());
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(8,
            Thread.ofPlatform().name("Async pool-", 0).daemon().factory());
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler(serverThread);
    private final RegionScheduler regionScheduler = new RegionScheduler(globalScheduler);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(asyncPool);
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final AtomicInteger nextMapId = new AtomicInteger();
    private final ConsoleSender console = new ConsoleSender();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private JavaPlugin plugin;

    public StandInServer(File folder) { this.folder = folder; }

    /** Loads the plug-in named by plugin.yml, then runs onLoad and onEnable on the server thread. */
    public JavaPlugin start() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the classpath");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        if (declared != null) declared.forEach((cmd, props) ->
                commands.put(cmd, new PluginCommand(cmd, props == null ? "/" + cmd : String.valueOf(props.get("usage")))));

        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        onServerThread(() -> {
            plugin.onLoad();
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + name, t);
                pluginManager.disablePlugin(plugin);
            }
            return null;
        });
        return plugin;
    }

    /** Disables the plug-in and stops the schedulers. */
    public void stop() {
        if (plugin != null) onServerThread(() -> { pluginManager.disablePlugin(plugin); return null; });
        serverThread.shutdownNow();
        asyncPool.shutdownNow();
    }

    public Player join(String name, String ip) {
        return onServerThread(() -> {
            // Every player arrives at 0, 64, 0 in the one world with client port 50000, not at the
            // world's spawn as in Paper.
            Player p = new Player(name, new InetSocketAddress(ip, 50000), new Location(world, 0, 64, 0));
            // Players are only ever added, never removed on quit as in Paper; joining again under
            // a name replaces the earlier entry.
            synchronized (players) { players.put(name, p); }
            pluginManager.callEvent(new PlayerJoinEvent(p));
            return p;
        });
    }

    public void click(Player player, int x, int y, int z) {
        onServerThread(() -> {
            pluginManager.callEvent(new PlayerInteractEvent(player, Action.LEFT_CLICK_BLOCK, new Block(new Location(world, x, y, z))));
            return null;
        });
    }

    /** Runs a command line, split on single spaces as the server does for plug-in commands. */
    public void command(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return;
        }
        onServerThread(() -> { cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)); return null; });
    }

    /** The completions for a partly typed line; a trailing space is an empty last argument. */
    public List<String> tab(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand cmd = commands.get(parts[0].toLowerCase());
        if (cmd == null) return List.of();
        return onServerThread(() -> cmd.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
    }

    /** How many map packets the player got, and per map id how many distinct colours its last data holds. */
    public String maps(Player player) {
        StringBuilder sb = new StringBuilder(player.getName() + " got " + player.getMapPacketCount() + " map packets");
        new TreeMap<>(player.getMaps()).forEach((id, colours) -> {
            boolean[] seen = new boolean[256];
            int distinct = 0;
            for (byte c : colours) if (!seen[c & 0xFF]) { seen[c & 0xFF] = true; distinct++; }
            sb.append("\n  map ").append(id).append(": ").append(distinct).append(" colours");
        });
        return sb.toString();
    }

    public World getWorld() { return world; }
    public ConsoleSender getConsole() { return console; }
    public File getFolder() { return folder; }

    private <T> T onServerThread(Callable<T> task) {
        try {
            return serverThread.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    // -------- Server --------

    @Override
    public PluginManager getPluginManager() { return pluginManager; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copy, whereas Paper returns a live unmodifiable view.
        synchronized (players) { return List.copyOf(players.values()); }
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public MapView createMap(World w) { return new MapView(nextMapId.getAndIncrement()); }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return globalScheduler; }

    @Override
    public RegionScheduler getRegionScheduler() { return regionScheduler; }

    @Override
    public AsyncScheduler getAsyncScheduler() { return asyncScheduler; }

    // -------- Console --------

    public static void main(String[] args) throws Exception {
        Logger root = Logger.getLogger("");
        for (var h : root.getHandlers()) root.removeHandler(h);
        ConsoleHandler out = new ConsoleHandler() {{ setOutputStream(System.out); }};
        out.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String text = "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + formatMessage(r) + System.lineSeparator();
                if (r.getThrown() != null) text += r.getThrown() + System.lineSeparator();
                return text;
            }
        });
        root.addHandler(out);

        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.equals("stop")) {
            try {
                server.consoleLine(line);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    private void consoleLine(String line) {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
            case "tp", "look", "click" -> {
                Player p = player(w[1]);
                String[] xyz = w[2].split(" ");
                int x = Integer.parseInt(xyz[0]), y = Integer.parseInt(xyz[1]), z = Integer.parseInt(xyz[2]);
                if (p == null) return;
                if (w[0].equals("tp")) p.teleport(new Location(world, x, y, z));
                else if (w[0].equals("look")) p.setTargetBlock(new Block(new Location(world, x, y, z)));
                else click(p, x, y, z);
            }
            case "as" -> {
                Player p = player(w[1]);
                if (p != null) command(p, w[2]);
            }
            case "tab" -> {
                CommandSender sender = w[1].equals("console") ? console : player(w[1]);
                if (sender != null) System.out.println("[tab] " + tab(sender, w[2]));
            }
            case "maps" -> {
                Player p = player(w[1]);
                if (p != null) System.out.println(maps(p));
            }
            case "" -> { }
            default -> command(console, line);
        }
    }

    private Player player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) System.out.println("No player " + name + " is online.");
        return p;
    }
}
