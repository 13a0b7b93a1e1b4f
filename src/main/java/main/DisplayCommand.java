/*
 * Handles the plugin's media-display commands and their tab completion. /media picks a file from
 * the media folder and starts a corner selection, which /mediacorners can finish by coordinates.
 * /play, /pause, /autoreplay and /delmedia act on a display id held by CineFrame. Dispatch and
 * completion both switch on the command's registered name, not the typed label. Arguments are
 * rejoined by combineArgs, so ids and file names may contain spaces. When no id is typed,
 * chooseDisplay uses the only active display or lists the choices.
 */
package main;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class DisplayCommand implements CommandExecutor, TabCompleter {
    private final CineFrame cineFrame;
    /**
     * Folder scanned for media files; its parent also holds the "media_work" folder that
     * cleanupMediaWorkRoot prunes.
     */
    private final File mediaDir;

    public DisplayCommand(CineFrame cineFrame, File mediaDir) {
        this.cineFrame = cineFrame;
        this.mediaDir = mediaDir;
    }

    // ── Alloc-light helpers ──────────────────────────────────────────────────

    /** Joins args with single spaces, collapsing any runs of whitespace. */
    private String combineArgs(String[] args) {
        return combineArgs(args, 0, args.length);
    }

    /** Range version: args[start..end). */
    private String combineArgs(String[] args, int start, int end) {
        // A null array or an empty range yields "", which callers treat as "nothing typed".
        if (args == null || start >= end) return "";

        // Capacity estimate: each argument's length plus one separator, minus the last separator
        // below.
        int approx = 0;
        for (int i = start; i < end; i++) {
            if (args[i] != null) approx += args[i].length() + 1;
        }

        StringBuilder sb = new StringBuilder(Math.max(0, approx - 1));

        // needSpace is raised at any whitespace or argument boundary once output exists, so
        // whitespace runs collapse to one space and none is emitted at the start or end. For
        // example {"  a", "", "b c "} gives "a b c".
        boolean needSpace = false;
        for (int i = start; i < end; i++) {
            String a = args[i];
            if (a == null || a.isEmpty()) {
                needSpace = (sb.length() > 0);
                continue;
            }

            for (int j = 0; j < a.length(); j++) {
                char c = a.charAt(j);
                if (Character.isWhitespace(c)) {
                    needSpace = (sb.length() > 0);
                    continue;
                }
                if (needSpace) {
                    sb.append(' ');
                    needSpace = false;
                }
                sb.append(c);
            }

            needSpace = (sb.length() > 0);
        }

        return sb.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender,
                             Command cmd,
                             String label,
                             String[] args) {
        // Unknown names match no case; every path returns true, so the server never prints the
        // command's usage line, and the handlers' booleans are discarded.
        switch (cmd.getName().toLowerCase(Locale.ROOT)) {
            case "media" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players can use /media.");
                    return true;
                }
                handleMedia(player, args);
                return true;
            }
            case "delmedia" -> handleRemove(sender, args);
            case "play" -> handlePlay(sender, args);
            case "pause" -> handlePause(sender, args);
            case "autoreplay" -> handleAutoReplay(sender, args);
            case "mediacorners" -> handleMediaCorners(sender, args);
        }
        return true;
    }

    private boolean handleAutoReplay(CommandSender sender, String[] args) {
        ParsedAutoReplay p = parseAutoReplayArgs(sender, args);
        if (p == null) return true;

        // p.enable is null when no on/off word was given; a null result is reported as no active
        // display with that id.
        Boolean newVal = cineFrame.setAutoReplay(p.id, p.enable);
        if (newVal == null) {
            sendMsg(sender, "No active display with id: " + p.id);
            return true;
        }

        sendMsg(sender, "Auto replay for " + p.id + ": " + (newVal ? "ON" : "OFF"));
        return true;
    }

    /**
     * enable is null when the last word was not an on/off word.
     */
    private record ParsedAutoReplay(String id, Boolean enable) {}

    private ParsedAutoReplay parseAutoReplayArgs(CommandSender sender, String[] args) {
        final String joined = combineArgs(args);
        if (joined.isEmpty()) {
            // No arguments: the id comes from chooseDisplay, which succeeds only when exactly one
            // display is active.
            final String id = chooseDisplay(sender, new String[0]);
            if (id == null) return null;
            return new ParsedAutoReplay(id, null);
        }

        // combineArgs has collapsed whitespace, so the text after the last space is the final
        // word. "my clip.mp4 off" gives id "my clip.mp4" with enable false, while "clip" alone
        // gives id "clip" with enable null.
        int lastSpace = joined.lastIndexOf(' ');
        String maybeMode = (lastSpace >= 0 ? joined.substring(lastSpace + 1) : joined).toLowerCase(Locale.ROOT);

        Boolean enable = parseOnOff(maybeMode);
        boolean hasMode = (enable != null);

        String id;
        if (hasMode) {
            // A lone mode word such as "off" applies to the single active display.
            if (lastSpace < 0) {
                id = chooseDisplay(sender, new String[0]);
                if (id == null) return null;
            } else {
                id = joined.substring(0, lastSpace);
            }
        } else {
            id = joined;
            enable = null;
        }

        id = id.trim();
        if (id.isEmpty()) {
            sendMsg(sender, "Usage: /autoreplay <id> [on|off]");
            return null;
        }

        return new ParsedAutoReplay(id, enable);
    }

    /**
     * The caller lowercases the word first; any word not listed returns null, so it stays part of
     * the id.
     */
    private Boolean parseOnOff(String s) {
        return switch (s) {
            case "on", "true", "1", "enable", "enabled", "yes" -> true;
            case "off", "false", "0", "disable", "disabled", "no" -> false;
            default -> null;
        };
    }

    private boolean handleMediaCorners(CommandSender sender, String[] args) {
        // Six coordinates are the minimum for both player and console senders.
        if (args.length < 6) {
            sendMsg(sender, "Usage: /mediacorners [player] <x1> <y1> <z1> <x2> <y2> <z2> [north|south|east|west]");
            sendMsg(sender, "This only works after /media < file> was run.");
            return true;
        }

        int idx = 0;
        Player target;

        // A player sender names another player only with seven or more arguments and a first
        // argument that is not an integer. "/mediacorners 1 2 3 4 5 6 north" therefore targets the
        // sender and treats "north" as the facing.
        if (sender instanceof Player sp) {
            if (args.length >= 7 && !isInt(args[0])) {
                target = Bukkit.getPlayerExact(args[0]);
                idx = 1;
            } else {
                target = sp;
                idx = 0;
            }
        } else {
            // The console has no position or selection of its own, so it must name a player as the
            // first of at least seven arguments.
            if (args.length < 7) {
                sendMsg(sender, "Usage: /mediacorners <player> <x1> <y1> <z1> <x2> <y2> <z2> [north|south|east|west]");
                return true;
            }
            target = Bukkit.getPlayerExact(args[0]);
            idx = 1;
        }

        if (target == null) {
            sendMsg(sender, "Player not found or not online.");
            return true;
        }

        if ((args.length - idx) < 6) {
            sendMsg(sender, "Usage: /mediacorners [player] <x1> <y1> <z1> <x2> <y2> <z2> [north|south|east|west]");
            return true;
        }

        // All six are parsed before the null check, so several bad numbers each send their own
        // message.
        Integer x1 = parseIntSafe(sender, args[idx]);
        Integer y1 = parseIntSafe(sender, args[idx + 1]);
        Integer z1 = parseIntSafe(sender, args[idx + 2]);
        Integer x2 = parseIntSafe(sender, args[idx + 3]);
        Integer y2 = parseIntSafe(sender, args[idx + 4]);
        Integer z2 = parseIntSafe(sender, args[idx + 5]);

        if (x1 == null || y1 == null || z1 == null || x2 == null || y2 == null || z2 == null) {
            return true;
        }

        BlockFace facing = null;
        // A seventh value after the coordinates is the facing; when absent, facing stays null and
        // is passed as null.
        if ((args.length - idx) >= 7) {
            facing = parseFacing(args[idx + 6]);
            if (facing == null) {
                sendMsg(sender, "Bad facing. Use north, south, east, or west.");
                return true;
            }
        }

        // Corners are placed in the target player's world, which lets the console place them for a
        // player.
        World w = target.getWorld();
        Location c1 = new Location(w, x1, y1, z1);
        Location c2 = new Location(w, x2, y2, z2);

        MediaSelectionListener.completeSelection(sender, target.getUniqueId(), c1, c2, facing);
        return true;
    }

    private BlockFace parseFacing(String s) {
        if (s == null) return null;
        return switch (s.trim().toLowerCase(Locale.ROOT)) {
            case "north", "n" -> BlockFace.NORTH;
            case "south", "s" -> BlockFace.SOUTH;
            case "east", "e" -> BlockFace.EAST;
            case "west", "w" -> BlockFace.WEST;
            default -> null;
        };
    }

    /**
     * Accepts an optional leading '-' followed by ASCII digits only, with no range check:
     * "99999999999" passes, yet Integer.parseInt rejects it.
     */
    private boolean isInt(String s) {
        if (s == null || s.isEmpty()) return false;
        int i = 0;
        if (s.charAt(0) == '-') {
            if (s.length() == 1) return false;
            i = 1;
        }
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * Catches any parse failure, including out-of-range values that isInt accepted, and reports
     * the offending text.
     */
    private Integer parseIntSafe(CommandSender sender, String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            sendMsg(sender, "Bad number: " + s);
            return null;
        }
    }

    private boolean handlePlay(CommandSender sender, String[] args) {
        String id = chooseDisplay(sender, args);
        if (id == null) return true;

        boolean ok = cineFrame.resume(id);
        sendMsg(sender, ok ? ("Playing " + id) : ("Could not play " + id));
        return true;
    }

    private boolean handlePause(CommandSender sender, String[] args) {
        String id = chooseDisplay(sender, args);
        if (id == null) return true;

        boolean ok = cineFrame.pause(id);
        sendMsg(sender, ok ? ("Paused " + id) : ("Could not pause " + id));
        return true;
    }

    /**
     * Typed text is returned as the id without checking that it exists; the caller's CineFrame
     * call decides. A null return means the sender has already been told why.
     */
    private String chooseDisplay(CommandSender sender, String[] args) {
        String idName = combineArgs(args);
        if (!idName.isEmpty()) return idName;

        Set<String> ids = cineFrame.getIds();
        if (ids.isEmpty()) {
            sendMsg(sender, "No active displays");
            return null;
        }

        if (ids.size() == 1) {
            return ids.iterator().next();
        }

        sendMsg(sender, "Pick one id: " + ids);
        return null;
    }

    private void handleMedia(Player player, String[] args) {
        String name = combineArgs(args);
        if (name.isEmpty()) {
            player.sendMessage("Usage: /media <filename>");
            return;
        }

        // listFiles returns null when the folder is missing or cannot be read, which is handled
        // the same as an empty folder.
        File[] files = mediaDir.listFiles(DisplayCommand::isMediaFile);
        if (files == null || files.length == 0) {
            player.sendMessage("No media files found in " + mediaDir.getName() + "/");
            return;
        }

        File chosen = null;
        for (File f : files) {
            // The match is exact but case-insensitive; if two names differ only in case, the first
            // one listed wins.
            if (f.getName().equalsIgnoreCase(name)) {
                chosen = f;
                break;
            }
        }

        // Re-checks existence in case the file was removed after the listing.
        if (chosen == null || !chosen.exists()) {
            player.sendMessage("File not found in " + mediaDir.getName() + ": " + name);
            return;
        }

        // Records a pending selection for this player's UUID; the corners arrive later from block
        // clicks or /mediacorners.
        MediaSelectionListener.startSelection(player.getUniqueId(), chosen, cineFrame);
        player.sendMessage("First corner: left-click a block");
        player.sendMessage("Or run: /mediacorners <x1> <y1> <z1> <x2> <y2> <z2> [north|south|east|west]");
    }

    private boolean handleRemove(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sendMsg(sender, "Usage: /delmedia <id>  |  <x> <y> <z>");
            return true;
        }

        String id = null;

        // The x y z form needs a player, because the world name comes from the sender. It matches
        // the display whose first corner is x y z: ids are "name@world,x1,y1,z1-x2,y2,z2", so for
        // example "10 64 -3" finds "clip.mp4@world,10,64,-3-13,66,-3". Any other input is taken as
        // a literal id.
        if ((args.length == 3) && (sender instanceof Player p) && isInt(args[0]) && isInt(args[1]) && isInt(args[2])) {
            try {
                int x = Integer.parseInt(args[0]);
                int y = Integer.parseInt(args[1]);
                int z = Integer.parseInt(args[2]);

                String wanted = p.getWorld().getName() + "," + x + "," + y + "," + z;

                Set<String> ids = cineFrame.getIds();
                for (String sid : ids) {
                    // Matching starts just after the last '@' (offset 0 when there is none). The
                    // trailing "-" keeps "world,10,64,-3" from matching an id whose first corner
                    // is "world,10,64,-30".
                    if (sid.startsWith(wanted + "-", sid.lastIndexOf('@') + 1)) {
                        id = sid;
                        break;
                    }
                }
            } catch (NumberFormatException ex) {
                sendMsg(sender, "Bad coordinates");
                return true;
            }
        } else {
            id = combineArgs(args);
        }

        if (id == null || id.isEmpty()) {
            sendMsg(sender, "No display found to remove");
            return true;
        }

        boolean ok = cineFrame.remove(id);
        // Pruning runs only after a successful removal.
        if (ok) cleanupMediaWorkRoot();

        sendMsg(sender, ok ? ("Removed display: " + id) : ("Failed to remove display: " + id));
        return true;
    }

    private void cleanupMediaWorkRoot() {
        // "media_work" is a sibling of the media folder, not inside it.
        Path workRoot = mediaDir.getParentFile().toPath().resolve("media_work");
        if (!Files.isDirectory(workRoot)) return;

        try {
            File[] children = workRoot.toFile().listFiles();
            if (children != null) {
                for (File child : children) {
                    // Only subdirectories are considered; plain files in the work root are left as
                    // they are.
                    if (child == null || !child.isDirectory()) continue;

                    // Only an empty directory yields a single walk entry (itself)
                    try (var s = Files.walk(child.toPath())) {
                        long count = s.count();
                        if (count <= 1) Files.deleteIfExists(child.toPath());
                    } catch (IOException ignored) {}
                }
            }

            // Runs after the child pass, so a root holding only empty subfolders is removed in the
            // same call. I/O errors are ignored because the display has already been removed.
            try (var s = Files.walk(workRoot)) {
                long count = s.count();
                if (count <= 1) Files.deleteIfExists(workRoot);
            }
        } catch (IOException ignored) {}
    }

    private void sendMsg(CommandSender sender, String msg) {
        sender.sendMessage(msg);
    }

    // ── Tab-complete helpers (alloc-light) ───────────────────────────────────

    /** Case-insensitive prefix check without allocating lowercased strings. */
    private static boolean startsWithIgnoreCase(String value, String prefix) {
        // regionMatches returns false when the prefix is longer than the value; an empty prefix
        // matches every value.
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    private static boolean isMediaFileName(String name) {
        return endsWithIgnoreCase(name, ".mp4")
                || endsWithIgnoreCase(name, ".mov")
                || endsWithIgnoreCase(name, ".webm")
                || endsWithIgnoreCase(name, ".mkv")
                || endsWithIgnoreCase(name, ".avi");
    }

    private static boolean endsWithIgnoreCase(String value, String suffix) {
        int offset = value.length() - suffix.length();
        // The offset check handles names shorter than the suffix. "clip.MP4" gives offset 4 and
        // matches ".mp4".
        return offset >= 0 && value.regionMatches(true, offset, suffix, 0, suffix.length());
    }

    private static boolean isMediaFile(File file) {
        return file != null && file.isFile() && isMediaFileName(file.getName());
    }

    /**
     * A null or empty prefix returns every active id in a new list.
     */
    private ObjectArrayList<String> matchingIds(String prefix) {
        final String p = (prefix == null) ? "" : prefix;
        final ObjectArrayList<String> out = new ObjectArrayList<>();
        for (String id : cineFrame.getIds()) {
            if (startsWithIgnoreCase(id, p)) out.add(id);
        }
        return out;
    }

    private static ObjectArrayList<String> matchingValues(String prefix, String... values) {
        final String p = (prefix == null) ? "" : prefix;
        final ObjectArrayList<String> out = new ObjectArrayList<>();
        for (String v : values) {
            if (startsWithIgnoreCase(v, p)) out.add(v);
        }
        return out;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender,
                                      Command cmd,
                                      String alias,
                                      String[] args) {

        // Completion keys on the command's name, as command handling does, so a namespaced label or
        // an alias completes too.
        if (cmd.getName().equalsIgnoreCase("media")) {
            File[] files = mediaDir.listFiles(DisplayCommand::isMediaFile);
            if (files == null) return List.of();

            // The whole typed text is used as the prefix, so names containing spaces still
            // complete, with whitespace collapsed as in combineArgs.
            final String prefix = args.length > 0 ? combineArgs(args) : "";
            final ObjectArrayList<String> out = new ObjectArrayList<>(files.length);

            for (File f : files) {
                final String nm = f.getName();
                if (startsWithIgnoreCase(nm, prefix)) out.add(nm);
            }
            return out;
        }

        if (cmd.getName().equalsIgnoreCase("autoreplay")) {
            if (args.length == 0) return new ObjectArrayList<>(cineFrame.getIds());

            // Ids are offered first; on/off is offered only when no id matches, matching the
            // parser's acceptance of a lone mode word.
            if (args.length == 1) {
                String prefix = args[0] == null ? "" : args[0];
                ObjectArrayList<String> ids = matchingIds(prefix);
                if (!ids.isEmpty()) return ids;
                return matchingValues(prefix, "on", "off");
            }

            String last = args[args.length - 1] == null ? "" : args[args.length - 1];
            // If every word but the last is exactly a known id, ignoring case, the last word is
            // completed as a mode.
            String idPart = combineArgs(args, 0, args.length - 1);

            for (String id : cineFrame.getIds()) {
                if (id.equalsIgnoreCase(idPart)) {
                    return matchingValues(last, "on", "off");
                }
            }

            // Otherwise all the typed text is treated as an id prefix.
            return matchingIds(combineArgs(args));
        }

        if (cmd.getName().equalsIgnoreCase("mediacorners")) {
            int n = args.length;
            if (n == 0) return List.of();

            int idx = 0;
            if (!(sender instanceof Player)) {
                idx = 1;
            } else {
                // Unlike handleMediaCorners, any non-empty first argument that is not an integer
                // counts as a player name here, without needing seven arguments.
                if (!args[0].isEmpty() && !isInt(args[0])) idx = 1;
            }

            // coordIndex is the position of the word being typed among x1 y1 z1 x2 y2 z2, with 6
            // for the facing. For a player typing the fourth argument with no name, n = 4 and idx
            // = 0 give coordIndex 3, and 3 % 3 = 0 suggests the targeted block's X.
            int coordIndex = n - 1 - idx;

            if (sender instanceof Player sp && coordIndex >= 0 && coordIndex <= 5) {
                // Uses the block the player is looking at within 200 blocks; null means no block
                // is in view, and nothing is suggested.
                Block b = sp.getTargetBlockExact(200);
                if (b == null) return List.of();

                Location loc = b.getLocation();
                int v;
                switch (coordIndex % 3) {
                    case 0 -> v = loc.getBlockX();
                    case 1 -> v = loc.getBlockY();
                    default -> v = loc.getBlockZ();
                }

                String suggestion = String.valueOf(v);
                String cur = args[n - 1];
                // The suggestion is dropped when it no longer fits what has already been typed.
                if (cur != null && !cur.isEmpty() && !suggestion.startsWith(cur)) return List.of();
                return List.of(suggestion);
            }

            if (coordIndex == 6) {
                return matchingValues(args[n - 1], "north", "south", "east", "west");
            }

            return List.of();
        }

        // The remaining commands each take a display id, so they complete ids from the joined
        // text; any other command gets no suggestions.
        if (!cmd.getName().equalsIgnoreCase("delmedia")
                && !cmd.getName().equalsIgnoreCase("play")
                && !cmd.getName().equalsIgnoreCase("pause")) {
            return List.of();
        }

        final String prefix = args.length > 0 ? combineArgs(args) : "";
        return matchingIds(prefix);
    }
}
