/*
 * Plugin entry point: builds and loads the PacketEvents API at load time. On enable it initialises
 * that API, obtains the ffmpeg binary, loads TurboJPEG except on Linux ARM, creates the media
 * folder, the async scheduler and the CineFrame controller, and binds one DisplayCommand to the
 * media commands. If ffmpeg or TurboJPEG cannot be obtained, the plugin is disabled and setup
 * stops early. On disable it shuts down CineFrame, closes the scheduler and terminates
 * PacketEvents.
 */
package main;

import com.github.retrooper.packetevents.PacketEvents;

import io.github.retrooper.packetevents.factory.spigot.SpigotPacketEventsBuilder;

import java.io.File;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public class MainPlugin extends JavaPlugin {
    private File ffmpegBinary;
    private CineFrame cineFrame;
    private AsyncDelayedScheduler asyncScheduler;

    /**
     * Uses the same os.name and os.arch test as LiveFrameProvider, so the plugin and each provider
     * agree on whether TurboJPEG is needed.
     */
    private static boolean isLinuxArm() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        boolean linux = os.contains("linux") || os.contains("nux");
        boolean arm = arch.contains("arm") || arch.contains("aarch64");
        return linux && arm;
    }

    @Override
    public void onLoad() {
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        PacketEvents.getAPI().load();
    }

    @Override
    public void onEnable() {
        PacketEvents.getAPI().init();
        saveDefaultConfig();

        try {
            ffmpegBinary = FFmpegBootstrap.download(this);
        } catch (Exception e) {
            getLogger().severe("Failed to download FFmpeg binary: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // TurboJPEG: nur auf Nicht-ARM-Systemen laden.
        // Linux ARM nutzt ImageIO fuer die Frames.
        boolean linuxArm = isLinuxArm();
        if (!linuxArm) {
            try {
                TurboJpegBootstrap.ensureLoaded(this);
            } catch (Exception e) {
                getLogger().severe("Failed to load TurboJPEG native library: " + e.getMessage());
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
        } else {
            getLogger().warning("Linux ARM detected: TurboJPEG is not required. Using ImageIO fallback for frames.");
        }

        File mediaDir = new File(getDataFolder(), "media");
        // mkdirs also creates the plugin's data folder if it is missing.
        if (!mediaDir.exists()) mediaDir.mkdirs();

        asyncScheduler = new AsyncDelayedScheduler(this);
        cineFrame = new CineFrame(this, ffmpegBinary, asyncScheduler);

        Bukkit.getPluginManager().registerEvents(new MediaSelectionListener(), this);

        DisplayCommand dc = new DisplayCommand(cineFrame, mediaDir);
        String[] cmds = {"media", "delmedia", "play", "pause", "autoreplay", "mediacorners"};
        // One DisplayCommand instance is both executor and tab completer for all six names; a name
        // that getCommand cannot find is skipped.
        for (String c : cmds) {
            PluginCommand pc = this.getCommand(c);
            if (pc != null) {
                pc.setExecutor(dc);
                pc.setTabCompleter(dc);
            }
        }

        getLogger().info("CineFrame enabled");
    }

    @Override
    public void onDisable() {
        // Each shutdown step has its own try, so a failure in one still lets the next run; the
        // null checks cover an onEnable that returned early.
        try {
            if (cineFrame != null) cineFrame.shutdown();
        } catch (Exception ignored) {}

        try {
            if (asyncScheduler != null) asyncScheduler.close();
        } catch (Exception ignored) {}

        PacketEvents.getAPI().terminate();
    }

    public CineFrame getCineFrame() {
        return cineFrame;
    }
}
