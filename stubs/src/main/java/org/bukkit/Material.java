// Stand-in for Paper's Material: the items the plug-in names.
package org.bukkit;

public enum Material { AIR, FILLED_MAP }
