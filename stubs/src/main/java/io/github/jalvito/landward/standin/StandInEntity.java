// Stand-in server internals: a non-player entity of the world (mob, animal, armour stand, hanging, TNT...), known by its number.
package io.github.jalvito.landward.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class StandInEntity implements Entity {
    private final int number;
    private final EntityType type;
    private final UUID uuid = UUID.randomUUID();
    private Location location;

    StandInEntity(int number, EntityType type, Location location) {
        this.number = number;
        this.type = type;
        this.location = location.clone();
    }

    /** The entity of the type: creepers, zombies and skeletons are enemies, cows, pigs, sheep and chickens animals. */
    static StandInEntity create(int number, EntityType type, Location location) {
        return switch (type) {
            case CREEPER, ZOMBIE, SKELETON -> new Monster(number, type, location);
            case COW, PIG, SHEEP, CHICKEN -> new Animal(number, type, location);
            case ARMOR_STAND -> new Stand(number, type, location);
            case ITEM_FRAME, PAINTING -> new Frame(number, type, location);
            case TNT, TNT_MINECART, MINECART, BOAT -> new StandInEntity(number, type, location);
            default -> throw new IllegalArgumentException("The stand-in world holds no " + type);
        };
    }

    /** The number the launcher lines name it by. */
    public int number() {
        return number;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    public String getName() {
        return type + " " + number;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public void setOp(boolean op) {
    }

    @Override
    public boolean isPermissionSet(String name) {
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location destination) {
        // Always succeeds, even for a removed entity, where Bukkit returns false.
        location = destination.clone();
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        return CompletableFuture.completedFuture(teleport(destination));
    }

    @Override
    public EntityScheduler getScheduler() {
        // Always throws, unlike Paper, whose Entity.getScheduler also works on servers that are
        // not Folia.
        throw new UnsupportedOperationException("The stand-in server is not Folia");
    }

    @Override
    public boolean isValid() {
        return getWorld().getEntities().contains(this);
    }

    @Override
    public void remove() {
        getWorld().removeEntity(this);
    }

    @Override
    public String toString() {
        return getName();
    }

    static class Living extends StandInEntity implements LivingEntity {
        private double health = 10;

        Living(int number, EntityType type, Location location) {
            super(number, type, location);
        }

        @Override
        public double getHealth() {
            return health;
        }

        @Override
        public void setHealth(double health) {
            // Any value is taken, unlike Bukkit, which throws IllegalArgumentException for health
            // below zero or above the maximum; at zero or less the entity is taken out of its
            // world at once.
            this.health = health;
            if (health <= 0) {
                remove();
            }
        }
    }

    static final class Monster extends Living implements Mob, Enemy {
        Monster(int number, EntityType type, Location location) {
            super(number, type, location);
        }
    }

    static final class Animal extends Living implements Animals {
        Animal(int number, EntityType type, Location location) {
            super(number, type, location);
        }
    }

    static final class Stand extends Living implements ArmorStand {
        Stand(int number, EntityType type, Location location) {
            super(number, type, location);
        }
    }

    static final class Frame extends StandInEntity implements Hanging {
        Frame(int number, EntityType type, Location location) {
            super(number, type, location);
        }
    }
}
