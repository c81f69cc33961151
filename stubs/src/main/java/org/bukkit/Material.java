// Stand-in for Paper's org.bukkit.Material: only the materials LandWard and the stand-in world use.
package org.bukkit;

import java.util.Locale;

public enum Material implements Keyed {
    // Kinds: O = full occluding block, S = solid block that does not occlude, N = block without collision, I = item only.
    AIR('N'), STONE('O'), DIRT('O'), GRASS_BLOCK('O'), BEDROCK('O'), COBBLESTONE('O'), OAK_PLANKS('O'), OAK_LOG('O'),
    SAND('O'), GRAVEL('O'), OBSIDIAN('O'), GLASS('S'), TNT('O'), LIME_CONCRETE('O'), RED_CONCRETE('O'), COMMAND_BLOCK('O'),
    BARRIER('S'), WATER('N'), LAVA('N'), FIRE('N'), SOUL_FIRE('N'), TORCH('N'), WHEAT('N'), OAK_SAPLING('N'),
    SHORT_GRASS('N'), FARMLAND('S'), ICE('O'), SNOW('N'), CAMPFIRE('S'), SOUL_CAMPFIRE('S'), MAGMA_BLOCK('O'), CACTUS('S'),
    SWEET_BERRY_BUSH('N'), POWDER_SNOW('N'), WITHER_ROSE('N'),
    CHEST('S'), TRAPPED_CHEST('S'), ENDER_CHEST('S'), BARREL('O'), HOPPER('S'), FURNACE('O'), DISPENSER('O'), DROPPER('O'),
    SHULKER_BOX('S'), COPPER_CHEST('S'), EXPOSED_COPPER_CHEST('S'),
    OAK_DOOR('S'), SPRUCE_DOOR('S'), IRON_DOOR('S'), CRIMSON_DOOR('S'), WARPED_DOOR('S'), BAMBOO_DOOR('S'), CHERRY_DOOR('S'),
    OAK_TRAPDOOR('S'), IRON_TRAPDOOR('S'), OAK_FENCE_GATE('S'), SPRUCE_FENCE_GATE('S'),
    LEVER('N'), STONE_BUTTON('N'), OAK_BUTTON('N'), OAK_SIGN('N'), OAK_WALL_SIGN('N'), TRIPWIRE_HOOK('N'), IRON_BARS('S'),
    PLAYER_HEAD('S'), ZOMBIE_HEAD('S'), COMPARATOR('S'), REDSTONE_WIRE('N'), PISTON('O'),
    ARROW('I'), BEEF('I'), BUCKET('I'), WATER_BUCKET('I'), LAVA_BUCKET('I'), CLOCK('I'), COMPASS('I'), CREEPER_SPAWN_EGG('I'),
    ENDER_EYE('I'), ENDER_PEARL('I'), FEATHER('I'), FILLED_MAP('I'), FIRE_CHARGE('I'), FLINT_AND_STEEL('I'), GRAY_DYE('I'),
    LIME_DYE('I'), RED_DYE('I'), IRON_PICKAXE('I'), IRON_SWORD('I'), LEAD('I'), NAME_TAG('I'), PAPER('I'), SHIELD('I'),
    WRITABLE_BOOK('I'), ARMOR_STAND('I'), ITEM_FRAME('I'), PAINTING('I'), BONE_MEAL('I'),
    BLACK_STAINED_GLASS_PANE('S'), BLUE_STAINED_GLASS_PANE('S'), BROWN_STAINED_GLASS_PANE('S'), CYAN_STAINED_GLASS_PANE('S'),
    GRAY_STAINED_GLASS_PANE('S'), LIME_STAINED_GLASS_PANE('S'), MAGENTA_STAINED_GLASS_PANE('S'), ORANGE_STAINED_GLASS_PANE('S'),
    PINK_STAINED_GLASS_PANE('S'), PURPLE_STAINED_GLASS_PANE('S'), RED_STAINED_GLASS_PANE('S'), YELLOW_STAINED_GLASS_PANE('S');

    private final char kind;

    Material(char kind) {
        this.kind = kind;
    }

    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit throws IllegalArgumentException.
        if (name == null) {
            return null;
        }
        String plain = name.strip().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("[ \\-]", "_");
        try {
            return valueOf(plain);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public boolean isBlock() {
        return kind != 'I';
    }

    public boolean isItem() {
        return this != AIR && this != WATER && this != LAVA && this != FIRE && this != SOUL_FIRE && this != OAK_WALL_SIGN
                && this != REDSTONE_WIRE && this != WHEAT;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return kind == 'O' || kind == 'S';
    }

    public boolean isOccluding() {
        return kind == 'O';
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
