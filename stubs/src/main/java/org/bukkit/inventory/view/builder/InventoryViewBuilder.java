// Stand-in for Paper's org.bukkit.inventory.view.builder.InventoryViewBuilder: only what LandWard calls.
package org.bukkit.inventory.view.builder;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public interface InventoryViewBuilder<V extends InventoryView> {
    InventoryViewBuilder<V> copy();

    InventoryViewBuilder<V> title(Component title);

    V build(HumanEntity player);
}
