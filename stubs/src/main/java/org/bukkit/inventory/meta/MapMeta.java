// Stand-in for Paper's MapMeta: holds the map view.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public class MapMeta {
    private MapView view;

    public void setMapView(MapView view) { this.view = view; }
}
