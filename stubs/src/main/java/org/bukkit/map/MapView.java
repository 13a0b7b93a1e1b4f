// Stand-in for Paper's MapView: an id and a renderer list that starts empty.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;

public class MapView {
    private final int id;
    private final List<Object> renderers = new ArrayList<>();

    public MapView(int id) { this.id = id; }

    public int getId() { return id; }
    public List<Object> getRenderers() { return renderers; }
}
