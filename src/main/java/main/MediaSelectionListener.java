/*
 * Tracks per-player media placement selections: a caller registers a pending selection with
 * startSelection, the player's left clicks on blocks supply two corners, and completeSelection
 * turns those corners into a tile grid origin, size, step direction and facing before handing them
 * to CineFrame.play. The pending state lives in one static concurrent map keyed by player UUID and
 * shared by every listener instance. An entry is replaced when the first corner is set and removed
 * after a successful placement or a failed second click. completeSelection can also be called
 * directly with explicit corners and a facing override.
 */
package main;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class MediaSelectionListener implements Listener {
	/**
	 * Holds at most one selection per player; a later startSelection for the same UUID overwrites
	 * the earlier one.
	 */
	private static final ConcurrentHashMap<UUID, Pending> pending = new ConcurrentHashMap<>();

	/**
	 * The record is immutable, so setting the first corner means putting a new record in the map;
	 * first stays null until the first click.
	 */
	record Pending(UUID player, File file, CineFrame cineFrame, File mediaDir, Location first) {
	}

	/**
	 * The result is never empty, e.g. "" or "  ..  " becomes "media", "CON" becomes "_CON" and "
	 * a:b. " becomes "a_b".
	 */
	public static String safeIdName(String name) {
		String cleaned = sanitizeFileName(name);
		if (cleaned.isEmpty()) cleaned = "media";
		if (isWindowsReservedName(cleaned)) cleaned = "_" + cleaned;
		return cleaned;
	}

	private static String sanitizeFileName(String name) {
		if (name == null || name.isEmpty()) return "";
		StringBuilder out = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			// Control characters and the characters Windows forbids in file names each become one
			// underscore, so the length is unchanged at this stage.
			if (ch < 32 || ch == '\\' || ch == '/' || ch == ':' || ch == '*' || ch == '?' || ch == '"' || ch == '<' || ch == '>' || ch == '|') {
				out.append('_');
			} else {
				out.append(ch);
			}
		}

		// Leading whitespace is trimmed, while trailing dots, spaces and whitespace are trimmed,
		// e.g. "  clip.. " becomes "clip".
		int start = 0;
		int end = out.length();
		while (start < end && Character.isWhitespace(out.charAt(start))) start++;
		while (end > start) {
			char ch = out.charAt(end - 1);
			if (ch == '.' || ch == ' ' || Character.isWhitespace(ch)) {
				end--;
			} else {
				break;
			}
		}

		if (start != 0 || end != out.length()) {
			return out.substring(start, end);
		}
		return out.toString();
	}

	private static boolean isWindowsReservedName(String name) {
		// Locale.ROOT keeps the upper-casing independent of the server's default locale; only the
		// whole name is compared, so "con.mp4" is not matched.
		return switch (name.toUpperCase(Locale.ROOT)) {
			case "CON", "PRN", "AUX", "NUL",
					"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
					"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9" -> true;
			default -> false;
		};
	}

	public static void startSelection(UUID player, File file, File mediaDir, CineFrame cineFrame) {
		// A null first corner makes the player's next block left-click the first corner.
		pending.put(player, new Pending(player, file, cineFrame, mediaDir, null));
	}

	public static void startSelection(UUID player, File file, CineFrame cineFrame) {
		startSelection(player, file, null, cineFrame);
	}

	/**
	 * Each failure messages the sender when one is given and returns false, leaving the pending
	 * entry in place; only a successful placement removes it.
	 */
	public static boolean completeSelection(CommandSender sender, UUID playerId, Location corner1, Location corner2, BlockFace facingOverride) {
		Pending sel = pending.get(playerId);
		if (sel == null) {
			if (sender != null) sender.sendMessage("No pending media selection for that player.");
			return false;
		}

		if (corner1 == null || corner2 == null || corner1.getWorld() == null || corner2.getWorld() == null) {
			if (sender != null) sender.sendMessage("Bad corners.");
			return false;
		}

		if (!corner1.getWorld().equals(corner2.getWorld())) {
			if (sender != null) sender.sendMessage("Corners must be in the same world.");
			return false;
		}

		World w = corner1.getWorld();
		int x1 = corner1.getBlockX(), y1 = corner1.getBlockY(), z1 = corner1.getBlockZ();
		int x2 = corner2.getBlockX(), y2 = corner2.getBlockY(), z2 = corner2.getBlockZ();

		// If both X and Z match, the N/S check and the E/W check below both apply, so no facing
		// passes and the call returns false.
		boolean xConst = (x1 == x2);
		boolean zConst = (z1 == z2);
		if (!xConst && !zConst) {
			if (sender != null) sender.sendMessage("Corners must share either X or Z.");
			return false;
		}

		// Pick facing
		Player target = Bukkit.getPlayer(playerId);
		Location facingHint = null;
		// The hint is used only without an override: the target player's position first, otherwise
		// the sender's if the sender is a player.
		if (facingOverride == null) {
			if (target != null) facingHint = target.getLocation();
			else if (sender instanceof Player sp) facingHint = sp.getLocation();
		}
		BlockFace facing = pickFacing(xConst, zConst, x1, z1, facingHint, facingOverride);
		if (facing == null) {
			if (sender != null) sender.sendMessage("Bad facing. Use north, south, east, or west.");
			return false;
		}
		// An override such as UP or a mismatched axis is rejected here, since pickFacing returns
		// any override unchanged.
		if (zConst && (facing != BlockFace.NORTH && facing != BlockFace.SOUTH)) {
			if (sender != null) sender.sendMessage("For a Z wall, facing must be NORTH or SOUTH.");
			return false;
		}
		if (xConst && (facing != BlockFace.EAST && facing != BlockFace.WEST)) {
			if (sender != null) sender.sendMessage("For an X wall, facing must be EAST or WEST.");
			return false;
		}

		int tilesX;
		int tilesY;
		Location origin;
		int dx;
		int dy;
		int dz;

		if (zConst) {
			int xStart;
			int xEnd;
			int xStep;
		// Example: corners at x=3 and x=7 facing SOUTH give xStart 3, step +1 and tilesX 5; facing
		// NORTH gives xStart 7 and step -1.
		if (facing == BlockFace.SOUTH) {
			xStart = Math.min(x1, x2);
			xEnd = Math.max(x1, x2);
			xStep = 1;
		} else {
			xStart = Math.max(x1, x2);
			xEnd = Math.min(x1, x2);
			xStep = -1;
		}
			// Rows start at the higher Y and step down, so with y=64 and y=66 the origin is at
			// y=66 and tilesY is 3.
			int yStart = Math.max(y1, y2);
			int yEnd = Math.min(y1, y2);
			int yStep = -1;
			tilesX = Math.abs(xEnd - xStart) + 1;
			tilesY = Math.abs(yEnd - yStart) + 1;
			origin = new Location(w, xStart, yStart, z1);
			dx = xStep;
			dy = yStep;
			dz = 0;
		} else {
			int zStart;
			int zEnd;
			int zStep;
		// Same scheme on the Z axis: EAST steps Z upward from the smaller Z, WEST steps it
		// downward from the larger Z.
		if (facing == BlockFace.EAST) {
			zStart = Math.min(z1, z2);
			zEnd = Math.max(z1, z2);
			zStep = 1;
		} else {
			zStart = Math.max(z1, z2);
			zEnd = Math.min(z1, z2);
			zStep = -1;
		}
			int yStart = Math.max(y1, y2);
			int yEnd = Math.min(y1, y2);
			int yStep = -1;
			tilesX = Math.abs(zEnd - zStart) + 1;
			tilesY = Math.abs(yEnd - yStart) + 1;
			origin = new Location(w, x1, yStart, zStart);
			dx = 0;
			dy = yStep;
			dz = zStep;
		}

		String safeFileName = safeIdName(sel.file.getName());
		if (safeFileName.isEmpty()) {
			if (sender != null) sender.sendMessage("Could not process file name.");
			return false;
		}
		// The id keeps the corners in click order, e.g. "clip.mp4@world,3,66,10-7,64,10", so
		// picking the same area in the other order gives a different id.
		String id = safeFileName + "@" + w.getName() + "," + x1 + "," + y1 + "," + z1 + "-" + x2 + "," + y2 + "," + z2;

		// Start placement along computed axis and facing
		sel.cineFrame.play(sel.file, origin, id, tilesX, tilesY, facing, dx, dy, dz);
		if (target != null) {
			target.sendMessage("Media placed as " + tilesX + "x" + tilesY +
					" starting at " + origin.getBlockX() + "," + origin.getBlockY() + "," + origin.getBlockZ() +
					" facing " + facing);
		}
		// The sender gets a second confirmation only when it is not the target player, who was
		// already told above.
		if (sender != null && !(sender instanceof Player sp && sp.getUniqueId().equals(playerId))) {
			sender.sendMessage("Placed media for " + (target != null ? target.getName() : playerId) +
					" as " + tilesX + "x" + tilesY + " facing " + facing);
		}
		pending.remove(playerId);
		return true;
	}

	private static BlockFace pickFacing(boolean xConst, boolean zConst, int x1, int z1, Location facingHint, BlockFace override) {
		if (override != null) return override;
		if (facingHint != null) {
			// Example: for a wall at z=10, a player at z=12.5 gives SOUTH and a player at z=9
			// gives NORTH.
			if (zConst) return (facingHint.getZ() >= z1) ? BlockFace.SOUTH : BlockFace.NORTH;
			if (xConst) return (facingHint.getX() >= x1) ? BlockFace.EAST : BlockFace.WEST;
		}
		if (zConst) return BlockFace.SOUTH;
		if (xConst) return BlockFace.EAST;
		return null;
	}

	@EventHandler
	public void onPlayerClick(PlayerInteractEvent ev) {
		// Only block left-clicks count, which also makes the clicked block non-null below.
		if (ev.getAction() != Action.LEFT_CLICK_BLOCK) return;
		Player p = ev.getPlayer();
		Pending sel = pending.get(p.getUniqueId());
		if (sel == null) return;

		// Cancelling keeps the selection click from acting on the block.
		ev.setCancelled(true);
		Location clicked = ev.getClickedBlock().getLocation();

		if (sel.first == null) {
			pending.put(p.getUniqueId(), new Pending(sel.player, sel.file, sel.cineFrame, sel.mediaDir, clicked));
			p.sendMessage("First corner set at " + clicked.getBlockX() + "," + clicked.getBlockY() + "," + clicked.getBlockZ());
			p.sendMessage("Now left-click the opposite corner");
			return;
		}

		// second corner clicked: finish and let completeSelection choose facing from the player's position
		Location corner1 = sel.first;
		Location corner2 = clicked;
		// completeSelection has already messaged the reason on failure, and removing the entry
		// then makes the player start a new selection.
		boolean ok = completeSelection(p, p.getUniqueId(), corner1, corner2, null);
		if (!ok) {
			p.sendMessage("Selection cancelled.");
			pending.remove(p.getUniqueId());
		}
	}
}
