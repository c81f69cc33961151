// Stand-in server internals: the view builder behind MenuType.ANVIL.
package io.github.jalvito.landward.standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.view.AnvilView;
import org.bukkit.inventory.view.builder.LocationInventoryViewBuilder;

public final class AnvilBuilder implements LocationInventoryViewBuilder<AnvilView> {
    private String title = "Repair & Name";
    private boolean checkReachable = true;
    private Location location;

    @Override
    public LocationInventoryViewBuilder<AnvilView> copy() {
        AnvilBuilder copy = new AnvilBuilder();
        copy.title = title;
        copy.checkReachable = checkReachable;
        copy.location = location;
        return copy;
    }

    @Override
    public LocationInventoryViewBuilder<AnvilView> title(Component title) {
        this.title = PlainTextComponentSerializer.plainText().serialize(title);
        return this;
    }

    @Override
    public LocationInventoryViewBuilder<AnvilView> checkReachable(boolean checkReachable) {
        this.checkReachable = checkReachable;
        return this;
    }

    @Override
    public LocationInventoryViewBuilder<AnvilView> location(Location location) {
        this.location = location;
        return this;
    }


    @Override
    public AnvilView build(HumanEntity player) {
        return new AnvilView(player, title);
    }
}
