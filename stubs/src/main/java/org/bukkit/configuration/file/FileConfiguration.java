// Stand-in for Paper's FileConfiguration: config.yml read with SnakeYAML. A getter with a default returns
// the default when the key is absent or of another type.
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) { this.values = values; }

    public boolean contains(String key) { return values.containsKey(key); }

    public int getInt(String key) { return getInt(key, 0); }

    public int getInt(String key, int def) {
        return values.get(key) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String key, long def) {
        return values.get(key) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String key, double def) {
        return values.get(key) instanceof Number n ? n.doubleValue() : def;
    }

    public String getString(String key, String def) {
        return values.get(key) instanceof String s ? s : def;
    }

    public boolean getBoolean(String key, boolean def) {
        return values.get(key) instanceof Boolean b ? b : def;
    }
}
