// Stand-in server internals: the launcher's lines for buckets, entities, spawns, explosions, fire, liquids, pistons, moves and damage.
package io.github.jalvito.landward.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Fires each action's event; what is not cancelled happens, and the world prints it as "[world] ...". */
final class WorldActions {
    private static final int PISTON_LIMIT = 12;
    private final StandInServer server;
    private int lastNumber;

    WorldActions(StandInServer server) {
        this.server = server;
    }

    private boolean cancelled(Event event) {
        server.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    private void print(String line) {
        server.print("[world] " + line);
    }

    private static String at(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private void change(Block block, Material type) {
        block.setType(type);
        print("block " + at(block) + " is now " + type);
    }

    private void add(StandInEntity entity) {
        lastNumber = entity.number();
        entity.getWorld().addEntity(entity);
        print("entity " + entity.number() + ": " + entity.getType() + " at " + at(entity.getLocation().getBlock()));
    }

    /** The entity of that number in any world. */
    StandInEntity entity(String number) {
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof StandInEntity own && String.valueOf(own.number()).equals(number)) {
                    return own;
                }
            }
        }
        throw new IllegalArgumentException("No entity " + number);
    }

    private static EntityType type(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            throw new IllegalArgumentException("No entity type " + name);
        }
    }

    /** water or lava: the bucket is emptied onto the block's top; empty: the empty bucket takes the liquid in the block. */
    void bucket(Player player, Block clicked, String kind) {
        if (kind.equals("empty")) {
            Material liquid = clicked.getType();
            if (liquid != Material.WATER && liquid != Material.LAVA) {
                throw new IllegalArgumentException("No water or lava at " + at(clicked));
            }
            player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
            PlayerBucketFillEvent event = new PlayerBucketFillEvent(player, clicked, clicked, BlockFace.UP, Material.BUCKET,
                    new ItemStack(liquid == Material.WATER ? Material.WATER_BUCKET : Material.LAVA_BUCKET), EquipmentSlot.HAND);
            if (!cancelled(event)) {
                player.getInventory().setItemInMainHand(event.getItemStack());
                change(clicked, Material.AIR);
            }
            return;
        }
        Material liquid = switch (kind) {
            case "water" -> Material.WATER;
            case "lava" -> Material.LAVA;
            default -> throw new IllegalArgumentException("A bucket holds water, lava or is empty, not " + kind);
        };
        Material bucket = liquid == Material.WATER ? Material.WATER_BUCKET : Material.LAVA_BUCKET;
        player.getInventory().setItemInMainHand(new ItemStack(bucket));
        Block target = clicked.getRelative(BlockFace.UP);
        PlayerBucketEmptyEvent event = new PlayerBucketEmptyEvent(player, target, clicked, BlockFace.UP, bucket,
                new ItemStack(Material.BUCKET), EquipmentSlot.HAND);
        if (!cancelled(event)) {
            player.getInventory().setItemInMainHand(event.getItemStack());
            change(target, liquid);
        }
    }

    /**
     * A player (or, with none, a dispenser) sets an armour stand, minecart or boat on the block's top, or hangs an
     * item frame or painting on it.
     */
    void place(Player player, String typeName, Block block) {
        StandInEntity entity = StandInEntity.create(lastNumber + 1, type(typeName),
                block.getLocation().add(0.5, 1, 0.5));
        if (entity instanceof LivingEntity && !(entity instanceof ArmorStand)) {
            throw new IllegalArgumentException("A " + entity.getType() + " is spawned, not placed");
        }
        Event event = entity instanceof Hanging hanging
                ? new HangingPlaceEvent(hanging, player, block, BlockFace.UP, EquipmentSlot.HAND,
                        new ItemStack(Material.valueOf(entity.getType().name())))
                : new EntityPlaceEvent(entity, player, block, BlockFace.UP, EquipmentSlot.HAND);
        if (!cancelled(event)) {
            add(entity);
        }
    }

    /** Right-click on an entity; on an armour stand the player swaps the held item with it. */
    void interact(Player player, StandInEntity entity) {
        Event event = entity instanceof ArmorStand stand
                ? new PlayerArmorStandManipulateEvent(player, stand, player.getInventory().getItemInMainHand(),
                        new ItemStack(Material.AIR), EquipmentSlot.HAND, EquipmentSlot.HAND)
                : new PlayerInteractEntityEvent(player, entity);
        if (!cancelled(event)) {
            print(player.getName() + " uses " + entity);
        }
    }

    /** A creature spawns naturally at the position of the first world. */
    void spawn(String typeName, int x, int y, int z) {
        World world = server.getWorlds().getFirst();
        StandInEntity entity = StandInEntity.create(lastNumber + 1, type(typeName), new Location(world, x + 0.5, y, z + 0.5));
        if (!(entity instanceof LivingEntity living)) {
            throw new IllegalArgumentException("A " + entity.getType() + " is no creature");
        }
        if (!cancelled(new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.NATURAL))) {
            add(entity);
        }
    }

    /** The entity hurts the victim; unless the event is cancelled the victim loses health. */
    void hit(Entity attacker, Entity victim) {
        damage(victim, new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1));
    }

    /** Damage from the world: fall 3, fire 1, lava 4, explosion (without an exploding entity) 5. */
    void damage(Player player, String cause) {
        EntityDamageEvent event = switch (cause) {
            case "fall" -> new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FALL, 3);
            case "fire" -> new EntityDamageEvent(player, EntityDamageEvent.DamageCause.FIRE, 1);
            case "lava" -> new EntityDamageEvent(player, EntityDamageEvent.DamageCause.LAVA, 4);
            case "explosion" -> new EntityDamageEvent(player, EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, 5);
            default -> throw new IllegalArgumentException("No damage cause " + cause);
        };
        damage(player, event);
    }

    private void damage(Entity victim, EntityDamageEvent event) {
        if (cancelled(event) || !(victim instanceof LivingEntity living)) {
            return;
        }
        living.setHealth(Math.max(0, living.getHealth() - event.getFinalDamage()));
        print(victim.getName() + " takes " + event.getFinalDamage() + " " + event.getCause() + " damage, health "
                + living.getHealth());
    }

    /**
     * tnt (power 4) or creeper (3) explodes as an entity, bed (5) as a block: the solid blocks within power - 1 of the
     * centre that stay in blockList() are destroyed, and players within twice the power take damage.
     */
    void explode(int x, int y, int z, String kind) {
        World world = server.getWorlds().getFirst();
        Block centre = world.getBlockAt(x, y, z);
        Location location = centre.getLocation().add(0.5, 0.5, 0.5);
        float power = switch (kind) {
            case "tnt" -> 4;
            case "creeper" -> 3;
            case "bed" -> 5;
            default -> throw new IllegalArgumentException("No explosion " + kind);
        };
        List<Block> blocks = new ArrayList<>();
        int radius = (int) power - 1;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = centre.getRelative(dx, dy, dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && block.getType().isSolid()
                            && block.getType() != Material.BEDROCK && block.getType() != Material.OBSIDIAN) {
                        blocks.add(block);
                    }
                }
            }
        }
        StandInEntity source = kind.equals("bed") ? null
                : StandInEntity.create(0, kind.equals("tnt") ? EntityType.TNT : EntityType.CREEPER, location);
        Event event = source == null ? new BlockExplodeEvent(centre, blocks, 1 / power)
                : new EntityExplodeEvent(source, location, blocks, 1 / power);
        if (cancelled(event)) {
            return;
        }
        blocks.forEach(block -> block.setType(Material.AIR));
        print(kind + " explosion at " + at(centre) + " destroys " + blocks.size() + " blocks");
        for (Player player : world.getPlayers()) {
            double distance = player.getLocation().distance(location);
            if (distance <= 2 * power) {
                double impact = 1 - distance / (2 * power);
                double amount = Math.round(((impact * impact + impact) / 2 * 7 * 2 * power + 1) * 10) / 10.0;
                damage(player, source == null
                        ? new EntityDamageEvent(player, EntityDamageEvent.DamageCause.BLOCK_EXPLOSION, amount)
                        : new EntityDamageByEntityEvent(source, player, EntityDamageEvent.DamageCause.ENTITY_EXPLOSION, amount));
            }
        }
    }

    /** Fire from the block (lava, fire) or lit by the player on it, in the block on the face. */
    void ignite(Block block, BlockFace face, Player player) {
        Block target = block.getRelative(face);
        BlockIgniteEvent event = player != null
                ? new BlockIgniteEvent(target, BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL, player)
                : new BlockIgniteEvent(target, block.getType() == Material.LAVA
                        ? BlockIgniteEvent.IgniteCause.LAVA : BlockIgniteEvent.IgniteCause.SPREAD, block);
        if (!cancelled(event)) {
            change(target, Material.FIRE);
        }
    }

    /** The block spreads into the empty block on the face (fire, grass); fire burns away a block that is not empty. */
    void spread(Block source, BlockFace face) {
        Block target = source.getRelative(face);
        if (target.getType().isAir()) {
            BlockSpreadEvent event = new BlockSpreadEvent(target, source, new Blocks.State(target, source.getBlockData()));
            if (!cancelled(event)) {
                change(target, source.getType());
            }
        } else if (source.getType() == Material.FIRE || source.getType() == Material.SOUL_FIRE) {
            if (!cancelled(new BlockBurnEvent(target, source))) {
                change(target, Material.AIR);
            }
        } else {
            throw new IllegalArgumentException("Only fire burns a block that is not empty");
        }
    }

    /** Water or lava flows from the block into the block on the face. */
    void flow(Block source, BlockFace face) {
        if (source.getType() != Material.WATER && source.getType() != Material.LAVA) {
            throw new IllegalArgumentException("No water or lava at " + at(source));
        }
        if (!cancelled(new BlockFromToEvent(source, face))) {
            change(source.getRelative(face), source.getType());
        }
    }

    /**
     * A piston at the block facing the face pushes the row of blocks in front of it (at most 12) one step on; pull: a
     * sticky piston draws the block two steps in front back beside it.
     */
    void piston(Block piston, BlockFace face, boolean pull) {
        List<Block> moved = new ArrayList<>();
        BlockFace direction = pull ? face.getOppositeFace() : face;
        if (pull) {
            Block pulled = piston.getRelative(face, 2);
            if (!pulled.getType().isAir() && piston.getRelative(face).getType().isAir()) {
                moved.add(pulled);
            }
        } else {
            for (Block next = piston.getRelative(face); !next.getType().isAir() && !next.isLiquid();
                    next = next.getRelative(face)) {
                if (moved.size() == PISTON_LIMIT) {
                    print("piston at " + at(piston) + " cannot move more than " + PISTON_LIMIT + " blocks");
                    return;
                }
                moved.add(next);
            }
        }
        Event event = pull ? new BlockPistonRetractEvent(piston, moved, direction)
                : new BlockPistonExtendEvent(piston, moved, direction);
        if (cancelled(event)) {
            return;
        }
        for (Block block : moved.reversed()) {
            block.getRelative(direction).setBlockData(block.getBlockData());
            block.setType(Material.AIR);
        }
        print("piston at " + at(piston) + " moves " + moved.size() + " blocks");
    }

    /** A mob (or other entity) turns the block into the material. */
    void change(StandInEntity entity, Block block, Material type) {
        if (!cancelled(new EntityChangeBlockEvent(entity, block, Blocks.create(type)))) {
            change(block, type);
        }
    }

    /** The player walks to the position; if the move is cancelled the player stays. */
    void move(StandInPlayer player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        if (!cancelled(event)) {
            player.setLocation(event.getTo());
        }
    }
}
