// Stand-in for Paper's SoundCategory.
package org.bukkit;

public enum SoundCategory { MASTER }
