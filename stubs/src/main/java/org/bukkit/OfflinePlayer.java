// Stand-in for Paper's org.bukkit.OfflinePlayer: only what LandWard calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean isOp();

    void setOp(boolean op);

    Player getPlayer();

    boolean hasPlayedBefore();
}
