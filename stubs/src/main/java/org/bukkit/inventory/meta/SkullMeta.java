// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: the head's owner.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/**
 * A class here; Bukkit's SkullMeta is an interface.
 */
public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean hasOwner() {
        return owner != null;
    }

    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    public SkullMeta clone() {
        return (SkullMeta) super.clone();
    }
}
