// Stand-in for Paper's org.bukkit.entity.EntityType: the entity types the stand-in world can hold.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, TNT, TNT_MINECART, CREEPER, ZOMBIE, SKELETON, COW, PIG, SHEEP, CHICKEN, ARMOR_STAND, ITEM_FRAME, PAINTING,
    ITEM, ARROW, MINECART, BOAT
}
