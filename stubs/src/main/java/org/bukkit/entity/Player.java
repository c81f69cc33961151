// Stand-in for Paper's org.bukkit.entity.Player: only what LandWard calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    String getLocale();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    int getTotalExperience();

    void setTotalExperience(int exp);

    void giveExp(int amount);
}
