// Stand-in for Paper's org.bukkit.inventory.MenuType: the anvil menu and its view builder.
package org.bukkit.inventory;

import io.github.jalvito.landward.standin.AnvilBuilder;

import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.InventoryViewBuilder;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

public interface MenuType {
    /**
     * Only ANVIL here; Paper's MenuType declares every menu type.
     */
    MenuType.Typed<AnvilView, LocationInventoryViewBuilder<AnvilView>> ANVIL = AnvilBuilder::new;

    interface Typed<V extends InventoryView, B extends InventoryViewBuilder<V>> extends MenuType {
        B builder();
    }
}
