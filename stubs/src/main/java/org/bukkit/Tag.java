// Stand-in for Paper's org.bukkit.Tag: the material tags LandWard reads, with the stand-in's materials.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> DOORS = of("doors", EnumSet.of(Material.OAK_DOOR, Material.SPRUCE_DOOR, Material.IRON_DOOR,
            Material.CRIMSON_DOOR, Material.WARPED_DOOR, Material.BAMBOO_DOOR, Material.CHERRY_DOOR));
    Tag<Material> TRAPDOORS = of("trapdoors", EnumSet.of(Material.OAK_TRAPDOOR, Material.IRON_TRAPDOOR));
    Tag<Material> FENCE_GATES = of("fence_gates", EnumSet.of(Material.OAK_FENCE_GATE, Material.SPRUCE_FENCE_GATE));
    Tag<Material> BUTTONS = of("buttons", EnumSet.of(Material.STONE_BUTTON, Material.OAK_BUTTON));
    Tag<Material> SIGNS = of("signs", EnumSet.of(Material.OAK_SIGN, Material.OAK_WALL_SIGN));
    Tag<Material> SHULKER_BOXES = of("shulker_boxes", EnumSet.of(Material.SHULKER_BOX));
    Tag<Material> COPPER_CHESTS = of("copper_chests", EnumSet.of(Material.COPPER_CHEST, Material.EXPOSED_COPPER_CHEST));

    boolean isTagged(T item);

    Set<T> getValues();

    private static Tag<Material> of(String name, Set<Material> values) {
        Set<Material> copy = Set.copyOf(values);
        return new Tag<>() {
            @Override
            public boolean isTagged(Material item) {
                return copy.contains(item);
            }

            @Override
            public Set<Material> getValues() {
                return copy;
            }

            @Override
            public NamespacedKey getKey() {
                return NamespacedKey.minecraft(name);
            }
        };
    }
}
