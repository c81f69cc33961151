// Stand-in for Paper's org.bukkit.inventory.view.builder.LocationInventoryViewBuilder: only what LandWard calls.
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.inventory.InventoryView;

public interface LocationInventoryViewBuilder<V extends InventoryView> extends InventoryViewBuilder<V> {
    @Override
    LocationInventoryViewBuilder<V> copy();

    @Override
    LocationInventoryViewBuilder<V> title(Component title);

    LocationInventoryViewBuilder<V> checkReachable(boolean checkReachable);

    LocationInventoryViewBuilder<V> location(Location location);
}
