// Stand-in server internals: a player, recording and printing every message, component and action bar it receives.
package io.github.jalvito.landward.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView crafting;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private String locale = "en_us";
    private boolean op;
    private boolean online;
    private boolean playedBefore;
    private Location location;
    private InventoryView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private int level;
    private float exp;
    private int totalExperience;
    private double health = 20;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = uuidOf(name);
        this.crafting = new InventoryView(this, new Inventory(this, InventoryType.CRAFTING, 5, "Crafting"), "Crafting");
        this.view = crafting;
    }

    /** Offline-mode UUID, as a server without authentication derives it from the name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void joined(Location spawn, String locale) {
        this.location = location == null ? spawn.clone() : location;
        if (locale != null) {
            this.locale = locale.toLowerCase(Locale.ROOT);
        }
        online = true;
        server.loadAround(this.location);
    }

    void quit() {
        online = false;
        playedBefore = true;
    }

    /** Everything this player received, as plain text; action bars start with "actionbar: ". */
    public List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    private void receive(String prefix, String text) {
        for (String line : text.split("\n", -1)) {
            received.add((prefix.isEmpty() ? "" : "actionbar: ") + line);
            server.print("[" + name + prefix + "] " + line);
        }
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    public boolean isCraftingView() {
        return view == crafting;
    }

    // Messages

    @Override
    public void sendMessage(String message) {
        receive("", ChatColor.stripColor(message));
    }

    @Override
    public void sendMessage(Component message) {
        receive("", ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(message)));
    }

    @Override
    public void sendActionBar(Component message) {
        receive(" actionbar", ChatColor.stripColor(PlainTextComponentSerializer.plainText().serialize(message)));
    }

    // Identity

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public void remove() {
    }

    // Permissions

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    private Map<String, Boolean> effective() {
        Map<String, Boolean> effective = new LinkedHashMap<>(server.getPluginManager().defaultPermissions(op));
        permissions.forEach((node, value) -> server.getPluginManager().grant(effective, node, value));
        return effective;
    }

    @Override
    public boolean isPermissionSet(String node) {
        return effective().containsKey(node.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean value = effective().get(node.toLowerCase(Locale.ROOT));
        return value != null ? value : server.getPluginManager().defaultValue(node, op);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> infos = new LinkedHashSet<>();
        effective().forEach((node, value) -> infos.add(new PermissionAttachmentInfo(node, value)));
        return infos;
    }

    // Position

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Stand-in: moves the player without an event (the launcher fires PlayerMoveEvent itself). */
    public void setLocation(Location location) {
        this.location = location.clone();
        server.loadAround(location);
    }

    @Override
    public boolean teleport(Location destination) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(),
                PlayerTeleportEvent.TeleportCause.PLUGIN);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        setLocation(event.getTo());
        return true;
    }

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        // The teleport runs at once on the calling thread, so the returned future is already
        // complete; on Paper the future may complete later, once the destination's chunks are
        // loaded.
        return CompletableFuture.completedFuture(teleport(destination));
    }

    /**
     * Always throws here, unlike Paper, where every entity, players included, returns a working
     * EntityScheduler on a server that is not Folia as well.
     */
    @Override
    public EntityScheduler getScheduler() {
        throw new UnsupportedOperationException("The stand-in server is not Folia");
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // Takes any value, unlike Paper, which throws IllegalArgumentException for health below
        // zero or above the maximum and kills the player when it is set to zero.
        this.health = health;
    }

    // Experience

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        // Stores any value, whereas Paper rejects progress outside 0 to 1 with
        // IllegalArgumentException.
        this.exp = exp;
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public void setTotalExperience(int exp) {
        totalExperience = exp;
    }

    private int needed() {
        return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2;
    }

    /** Adds points (or takes them when negative), moving the level up or down across level boundaries. */
    @Override
    public void giveExp(int amount) {
        exp += (float) amount / needed();
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + amount));
        while (exp < 0) {
            float points = exp * needed();
            if (level > 0) {
                level--;
                exp = 1 + points / needed();
            } else {
                exp = 0;
            }
        }
        while (exp >= 1) {
            exp = (exp - 1) * needed();
            level++;
            exp /= needed();
        }
    }

    // Inventories

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        InventoryView opened = new InventoryView(this, inventory, inventory.title());
        openInventory(opened);
        return view == opened ? opened : null;
    }

    /** Closes what is open (InventoryCloseEvent), then opens unless InventoryOpenEvent is cancelled. */
    @Override
    public void openInventory(InventoryView opened) {
        if (view != crafting) {
            closeInventory();
        }
        InventoryOpenEvent event = new InventoryOpenEvent(opened);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || view != crafting) {
            return;
        }
        view = opened;
        opened.getTopInventory().getViewers().add(this);
    }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == crafting) {
            return;
        }
        view = crafting;
        closing.getTopInventory().getViewers().remove(this);
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
