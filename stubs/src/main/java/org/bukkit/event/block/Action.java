// Stand-in for Paper's Action.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK }
