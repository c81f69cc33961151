// Stand-in server internals: the Paper server the launcher runs — world, players, plug-ins, commands, scheduler.
package io.github.jalvito.landward.standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public final class StandInServer implements Server {
    private final Path folder;
    private final Consumer<String> output;
    private final Thread mainThread;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final Scheduler scheduler = new Scheduler();
    private final Console console = new Console(this);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Logger logger;
    private int spawnRadius = 16;

    StandInServer(Path folder, Consumer<String> output, Thread mainThread) {
        this.folder = folder;
        this.output = output;
        this.mainThread = mainThread;
        this.logger = new StandInLogger("server", output);
        worlds.add(new World("world"));
        try {
            for (World world : worlds) {
                world.load(folder.resolve(world.getName()).resolve("blocks.txt"));
            }
            // Players seen before keep their names across restarts, as in the server's user cache.
            if (Files.exists(folder.resolve("players.txt"))) {
                Files.readAllLines(folder.resolve("players.txt")).forEach(name -> player(name.strip()));
            }
            if (Files.exists(folder.resolve("ops.txt"))) {
                Files.readAllLines(folder.resolve("ops.txt")).forEach(name -> player(name.strip()).setOp(true));
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        // The spawn chunks are loaded before any plug-in, as on the server.
        World first = worlds.getFirst();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                first.loadChunk((first.getSpawnLocation().getBlockX() >> 4) + x, (first.getSpawnLocation().getBlockZ() >> 4) + z, false);
            }
        }
    }

    /** Loads the chunks within view of a location (2 chunks around), as when a player arrives there. */
    void loadAround(Location location) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                location.getWorld().loadChunk((location.getBlockX() >> 4) + x, (location.getBlockZ() >> 4) + z, false);
            }
        }
    }

    void print(String line) {
        output.accept(line);
    }

    /** The server's working folder. */
    public Path folder() {
        return folder;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    Logger pluginLogger(String name) {
        return new StandInLogger(name, output);
    }

    /** A player known by name (online or not), created on first use. */
    public synchronized StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), ignored -> new StandInPlayer(this, name));
    }

    public synchronized StandInPlayer knownPlayer(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public void setSpawnRadius(int radius) {
        spawnRadius = radius;
    }

    /** Registers plugin.yml's commands under their names and aliases, and always as plugin:name. */
    void registerCommands(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        plugin.getDescription().getCommands().forEach((name, body) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            if (body.get("description") != null) {
                command.setDescription(body.get("description").toString());
            }
            if (body.get("usage") != null) {
                command.setUsage(body.get("usage").toString());
            }
            if (body.get("permission") != null) {
                command.setPermission(body.get("permission").toString());
            }
            if (body.get("permission-message") != null) {
                command.setPermissionMessage(body.get("permission-message").toString());
            }
            List<String> aliases = new ArrayList<>();
            if (body.get("aliases") instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (body.get("aliases") != null) {
                aliases.add(body.get("aliases").toString());
            }
            command.setAliases(aliases);
            List<String> labels = new ArrayList<>(List.of(name));
            labels.addAll(aliases);
            for (String label : labels) {
                String lower = label.toLowerCase(Locale.ROOT);
                commands.putIfAbsent(lower, command);
                commands.putIfAbsent(prefix + lower, command);
            }
        });
    }

    private static String[] words(String line, boolean keepTrailing) {
        String trimmed = line.startsWith("/") ? line.substring(1) : line;
        return keepTrailing ? trimmed.split(" ", -1) : trimmed.split(" ");
    }

    /** Tab completions for a partial command line, as the client would ask for them. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = words(line, true);
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || words.length == 1) {
            List<String> labels = new ArrayList<>();
            commands.forEach((label, known) -> {
                if (label.startsWith(words[0].toLowerCase(Locale.ROOT)) && known.testPermissionSilent(sender)) {
                    labels.add(label);
                }
            });
            return labels;
        }
        String[] args = java.util.Arrays.copyOfRange(words, 1, words.length);
        return command.tabComplete(sender, words[0], args);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = words(commandLine, false);
        if (words.length == 0 || words[0].isEmpty()) {
            return false;
        }
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable error) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), error);
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    void shutdown() {
        for (Plugin plugin : pluginManager.plugins().reversed()) {
            pluginManager.disablePlugin(plugin);
        }
        try {
            for (World world : worlds) {
                world.save(folder.resolve(world.getName()).resolve("blocks.txt"));
            }
            List<String> ops = new ArrayList<>();
            players.values().stream().filter(StandInPlayer::isOp).forEach(player -> ops.add(player.getName()));
            Files.write(folder.resolve("ops.txt"), ops);
            Files.write(folder.resolve("players.txt"), players.values().stream().map(StandInPlayer::getName).toList());
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save the world", error);
        }
        scheduler.shutdown();
        pluginManager.clear();
        commands.clear();
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        // A fixed string, whereas Paper reports the build it is running; getBukkitVersion below is
        // fixed in the same way.
        return "stand-in (MC: 1.21.10)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.10-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false, as if authentication were off; Paper returns the online-mode setting from
        // server.properties, which is on by default.
        return false;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public synchronized Collection<? extends Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (StandInPlayer player : players.values()) {
            if (player.isOnline()) {
                online.add(player);
            }
        }
        return java.util.Collections.unmodifiableList(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        // Returns the first online player whose name starts with the text, in the order the server
        // first knew them; Bukkit instead picks, among all such players, the one whose name is
        // closest in length to the text.
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        StandInPlayer player = knownPlayer(name);
        return player != null && player.isOnline() ? player : null;
    }

    /** A player this server has seen, or an unknown one without a name. */
    @Override
    public synchronized OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return null;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public boolean isOp() {
                return false;
            }

            @Override
            public void setOp(boolean op) {
            }

            @Override
            public Player getPlayer() {
                return null;
            }

            @Override
            public boolean hasPlayedBefore() {
                return false;
            }
        };
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return player(name);
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : worlds) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    /** Stand-in: adds another flat world. */
    public World createWorld(String name) {
        World world = getWorld(name);
        if (world == null) {
            world = new World(name);
            worlds.add(world);
        }
        return world;
    }

    @Override
    public int getSpawnRadius() {
        return spawnRadius;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots.");
        }
        return new Inventory(owner, InventoryType.CHEST, size, title);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        // Throws, unlike Paper, which also provides a global region scheduler on servers that are
        // not Folia and runs its tasks on the main thread.
        throw new UnsupportedOperationException("The stand-in server is not Folia");
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        // Throws, unlike Paper, which also provides a region scheduler on servers that are not
        // Folia and runs its tasks on the main thread.
        throw new UnsupportedOperationException("The stand-in server is not Folia");
    }

    @Override
    public boolean isOwnedByCurrentRegion(Location location) {
        return isPrimaryThread();
    }

    @Override
    public boolean isOwnedByCurrentRegion(Entity entity) {
        return isPrimaryThread();
    }
}
