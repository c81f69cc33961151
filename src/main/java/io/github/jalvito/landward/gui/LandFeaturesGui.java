/*
 * Builds chest menus for one land's features: a category hub, environment rule toggles, a paged
 * warp list, single-warp actions and a delete confirmation. Each menu's state rides on its
 * inventory holder, so click and drag handlers recognise these menus by type. Navigation always
 * rebuilds the menu through open with a fresh Holder, and authorization is checked again on every
 * open and click. Warp names are typed into an anvil prompt tracked per player in inputs: prepare
 * shows a preview, clicking the result slot submits, and closing discards the prompt. Teleports go
 * to a WarpTeleportService that the constructor registers as a listener and shutdown stops.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.EnvironmentSettings;
import io.github.jalvito.landward.model.LandWarp;
import io.github.jalvito.landward.storage.StorageException;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.view.AnvilView;

public final class LandFeaturesGui implements Listener {
  private final LandWardPlugin plugin;
  private final LandManager lands;
  private final WarpTeleportService teleports;
  /**
   * At most one pending anvil prompt per player UUID. Handlers act on an entry only when the
   * event's top inventory is that prompt's anvil, so other anvils the player opens are left alone.
   */
  private final Map<UUID, Input> inputs = new ConcurrentHashMap<>();

  /**
   * A null warp means the prompt creates a new warp; otherwise it renames that warp.
   */
  private record Input(UUID land, UUID warp, AnvilView view) {}

  private enum Screen {
    CATEGORIES,
    ENVIRONMENT,
    WARPS,
    WARP,
    DELETE
  }

  /**
   * Per-menu state, read back in the handlers through the inventory's holder. entries is filled
   * only on the WARPS screen, mapping each slot to the warp shown there. ownerActions records
   * whether owner-only buttons were laid out, so handle can find the teleport button.
   */
  private static final class Holder implements InventoryHolder {
    final UUID land;
    final boolean admin;
    final Screen screen;
    final int page;
    final UUID warp;
    final Map<Integer, UUID> entries = new HashMap<>();
    /**
     * Assigned in open after construction, because createInventory needs the holder first.
     */
    Inventory inventory;
    boolean ownerActions;

    Holder(UUID land, boolean admin, Screen screen, int page, UUID warp) {
      this.land = land;
      this.admin = admin;
      this.screen = screen;
      this.page = page;
      this.warp = warp;
    }

    @Override
    public Inventory getInventory() {
      return inventory;
    }
  }

  public LandFeaturesGui(LandWardPlugin plugin, LandManager lands) {
    this.plugin = plugin;
    this.lands = lands;
    this.teleports = new WarpTeleportService(plugin, lands);
    plugin.getServer().getPluginManager().registerEvents(teleports, plugin);
  }

  public void shutdown() {
    inputs.clear();
    teleports.shutdown();
  }

  /**
   * Owners and admin sessions start on the category hub, and everyone else goes straight to the
   * warp list. A missing land counts as not owned and then fails authorization in open.
   */
  public void open(Player player, UUID land, boolean admin) {
    boolean owner =
        lands.land(land).map(value -> value.ownerId().equals(player.getUniqueId())).orElse(false);
    open(player, new Holder(land, admin, admin || owner ? Screen.CATEGORIES : Screen.WARPS, 0, null));
  }

  public void openWarps(Player player, UUID land, boolean admin) {
    open(player, new Holder(land, admin, Screen.WARPS, 0, null));
  }

  /**
   * Requires the player to be in a land world and the land to exist. Admin sessions also need the
   * admin permission; other sessions need warp-use rights on the land.
   */
  private boolean authorized(Player player, UUID land, boolean admin) {
    return plugin.isLandWorld(player.getWorld())
        && lands.land(land).isPresent()
        && (admin
            ? player.hasPermission("landward.admin")
            : lands.canUseWarps(player.getUniqueId(), land));
  }

  /**
   * Authorization plus either admin mode or ownership of the land.
   */
  private boolean manages(Player player, Holder holder) {
    return authorized(player, holder.land, holder.admin)
        && (holder.admin
            || lands.land(holder.land)
                .map(land -> land.ownerId().equals(player.getUniqueId()))
                .orElse(false));
  }

  /**
   * The back button sits at size - 9 and close at size - 1, so both are in the last row. For
   * example, WARPS (54) puts them at 45 and 53, ENVIRONMENT (36) at 27 and 35, and the 27-slot
   * screens at 18 and 26.
   */
  private void open(Player player, Holder holder) {
    if (!authorized(player, holder.land, holder.admin)) {
      player.closeInventory();
      return;
    }
    // False in admin mode even when the admin owns the land, so admin sessions never get
    // owner-only warp buttons.
    boolean owner = !holder.admin && manages(player, holder);
    holder.ownerActions = owner;
    int size =
        holder.screen == Screen.ENVIRONMENT ? 36 : holder.screen == Screen.WARPS ? 54 : 27;
    holder.inventory =
        Bukkit.createInventory(
            holder,
            size,
            text(
                player,
                holder.screen == Screen.ENVIRONMENT
                    ? "features.environment"
                    : holder.screen == Screen.CATEGORIES
                        ? "features.categories"
                        : "warps.title"));
    GuiLayout.fill(holder.inventory);
    holder.inventory.setItem(size - 9,
        button(player, Material.ARROW, "gui.management-back", "features.back-hint"));
    holder.inventory.setItem(size - 1,
        button(player, Material.BARRIER, "gui.close", "features.close-hint"));
    switch (holder.screen) {
      case CATEGORIES -> {
        holder.inventory.setItem(12,
            button(player, Material.PLAYER_HEAD, "features.access", "features.access-hint"));
        if (manages(player, holder))
          holder.inventory.setItem(13, button(player, Material.FLINT_AND_STEEL,
              "features.environment", "features.environment-hint"));
      }
      case ENVIRONMENT -> {
        // Returns before openInventory, so a non-manager never sees this screen.
        if (!manages(player, holder)) return;
        EnvironmentSettings settings = lands.features(holder.land).environment();
        EnvironmentSettings.Rule[] rules = EnvironmentSettings.Rule.values();
        // Indexed in step with Rule.values(), so this array needs at least as many entries as
        // there are rules.
        Material[] icons =
            new Material[] {
              Material.FLINT_AND_STEEL,
              Material.FEATHER,
              Material.TNT,
              Material.FIRE_CHARGE,
              Material.SHIELD,
              Material.CAMPFIRE,
              Material.LAVA_BUCKET,
              Material.GRASS_BLOCK,
              Material.WATER_BUCKET,
              Material.BUCKET
            };
        for (int i = 0; i < rules.length; i++) {
          int slot = FeatureMenuLayout.environmentSlot(i);
          // A rule named SOME_RULE gives the key features.some-rule and the hint key
          // features.some-rule-hint.
          String key =
              "features." + rules[i].name().toLowerCase(Locale.ROOT).replace('_', '-');
          holder.inventory.setItem(slot, item(player, icons[i], text(player, key), List.of(
              text(player, settings.allows(rules[i]) ? "features.allowed" : "features.denied"),
              text(player, key + "-hint"), text(player, "features.scope"), text(player, "features.toggle"))));
        }
      }
      case WARPS -> {
        List<LandWarp> list = lands.features(holder.land).warps().stream()
            .sorted(Comparator.comparing(LandWarp::name, String.CASE_INSENSITIVE_ORDER))
            .toList();
        // Forty-five warps fit on a page. With 0 or 45 warps the last page is 0, because -1 / 45
        // and 44 / 45 both truncate to 0; with 46 it is 1. A page past the end, for example after
        // a delete, is clamped here.
        int page = Math.min(holder.page, Math.max(0, (list.size() - 1) / 45));
        if (page != holder.page) {
          // The reopen uses the clamped page, so the next pass passes this check and the recursion
          // stops.
          open(player, new Holder(holder.land, holder.admin, Screen.WARPS, page, null));
          return;
        }
        // For example, 100 warps on page 2 give min(45, 100 - 90) = 10 entries.
        int count = Math.min(45, list.size() - page * 45);
        for (int i = 0; i < count; i++) {
          int slot = FeatureMenuLayout.listSlot(i, count);
          LandWarp warp = list.get(page * 45 + i);
          // Clicks resolve through this map, so each click targets the warp id that was drawn in
          // that slot.
          holder.entries.put(slot, warp.id());
          holder.inventory.setItem(slot, item(player, Material.ENDER_PEARL, warp.name(),
              List.of(destination(warp), text(player, "warps.select-hint"))));
        }
        // Previous (48), create (49) and next (50) share the bottom row with back (45) and close
        // (53).
        if (page > 0)
          holder.inventory.setItem(48, button(player, Material.RED_STAINED_GLASS_PANE,
              "features.previous", "features.previous"));
        if ((page + 1) * 45 < list.size())
          holder.inventory.setItem(50, button(player, Material.BLUE_STAINED_GLASS_PANE,
              "features.next", "features.next"));
        if (owner) {
          // A negative limit is shown as unlimited.
          int limit = WarpTeleportService.limit(player,
              plugin.getConfig().getInt("teleportation.warps.base-limit", 3));
          holder.inventory.setItem(49, item(player, Material.LIME_DYE, text(player, "warps.create"),
              List.of(text(player, "warps.create-hint"), list.size() + " / " + (limit < 0 ? "∞" : limit))));
        }
      }
      case WARP -> {
        LandWarp warp = lands.findWarp(holder.land, holder.warp).orElse(null);
        // The warp was removed, so the player falls back to the list on the same page.
        if (warp == null) {
          open(player, new Holder(holder.land, holder.admin, Screen.WARPS, holder.page, null));
          return;
        }
        holder.inventory.setItem(4, item(player, Material.NAME_TAG, warp.name(),
            List.of(destination(warp))));
        // Teleport is centred when alone and moves left to make room for rename and delete. handle
        // picks the matching slot through ownerActions.
        holder.inventory.setItem(owner ? 12 : 13,
            button(player, Material.ENDER_PEARL, "warps.teleport", "warps.teleport-click"));
        if (owner) {
          holder.inventory.setItem(13, button(player, Material.NAME_TAG,
              "warps.rename", "warps.rename-hint"));
          holder.inventory.setItem(14, button(player, Material.HOPPER,
              "warps.delete", "warps.delete-hint"));
        }
      }
      case DELETE -> {
        // Confirmation is drawn only in owner mode; otherwise the screen is not shown.
        if (!owner) return;
        holder.inventory.setItem(13, button(player, Material.RED_DYE,
            "warps.delete", "warps.confirm-delete"));
      }
    }
    player.openInventory(holder.inventory);
  }

  /**
   * Falls back to the world UUID when the world is not loaded. Locale.ROOT keeps a dot as the
   * decimal separator, for example "name | 10.50 / 64.00 / -3.25".
   */
  private String destination(LandWarp warp) {
    World world = Bukkit.getWorld(warp.worldId());
    return (world == null ? warp.worldId().toString() : world.getName())
        + " | "
        + String.format(Locale.ROOT, "%.2f / %.2f / %.2f", warp.x(), warp.y(), warp.z());
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void click(InventoryClickEvent event) {
    if (!(event.getWhoClicked() instanceof Player player)) return;
    Input input = inputs.get(player.getUniqueId());
    // All clicks in the prompt's anvil are cancelled so its items cannot be taken. A null capture
    // leaves the prompt open.
    if (input != null && event.getView().getTopInventory().equals(input.view().getTopInventory())) {
      event.setCancelled(true);
      // Slot 2 is the anvil's result slot
      if (event.getRawSlot() == 2) {
        String name = AnvilTextInput.capture(input.view().getRenameText());
        if (name != null) {
          GuiLayout.afterClick(event, player, plugin, () -> submit(player, input, name));
        }
      }
      return;
    }
    if (!(event.getView().getTopInventory().getHolder() instanceof Holder holder)) return;
    // Cancelled before the range check, so clicks in the player's own inventory are blocked as
    // well while the menu is open.
    event.setCancelled(true);
    int slot = event.getRawSlot();
    // Raw slots outside the top inventory, including -999 for clicks outside the window, do no
    // action.
    if (slot < 0 || slot >= holder.inventory.getSize()) return;
    // Storage failures and invalid or missing data from handle become chat messages instead of
    // escaping the handler.
    GuiLayout.afterClick(event, player, plugin, () -> {
      try {
        handle(player, holder, slot);
      } catch (StorageException exception) {
        tell(player, "general.storage-error");
      } catch (IllegalArgumentException | NoSuchElementException exception) {
        tell(player, "warps.invalid");
      }
    });
  }

  private void handle(Player player, Holder holder, int slot) throws StorageException {
    // The teleport button is matched against the layout recorded at open and hands off to the
    // teleport service after closing the menu.
    if (holder.screen == Screen.WARP && slot == (holder.ownerActions ? 12 : 13)) {
      player.closeInventory();
      teleports.begin(player, holder.land, holder.warp, holder.admin);
      return;
    }
    if (!authorized(player, holder.land, holder.admin)) {
      player.closeInventory();
      return;
    }
    if (slot == holder.inventory.getSize() - 1) {
      player.closeInventory();
      return;
    }
    // Back goes from WARPS and CATEGORIES to the admin or management menus, from ENVIRONMENT to
    // CATEGORIES, and from WARP or DELETE to the list on the same page.
    if (slot == holder.inventory.getSize() - 9) {
      if (holder.screen == Screen.WARPS) {
        if (holder.admin)
          new ClaimAdminGui(plugin, lands).openPlayerClaimDetails(player, holder.land);
        else if (manages(player, holder))
          new LandManagementGui(plugin, lands).openMain(player);
        else
          new LandManagementGui(plugin, lands).openMemberMain(
              player, lands.land(holder.land).orElseThrow());
      } else if (holder.screen == Screen.CATEGORIES) {
        // Admin sessions on administrative lands go to the safe-zone view; other admin sessions go
        // to the claim details.
        if (!holder.admin)
          new LandManagementGui(plugin, lands).openMain(player);
        else if (lands.land(holder.land).filter(lands::isAdministrative).isPresent())
          new ClaimAdminGui(plugin, lands).openSafeZone(player, holder.land);
        else
          new ClaimAdminGui(plugin, lands).openPlayerClaimDetails(player, holder.land);
      } else {
        open(player, new Holder(
            holder.land,
            holder.admin,
            holder.screen == Screen.WARP || holder.screen == Screen.DELETE
                ? Screen.WARPS
                : Screen.CATEGORIES,
            holder.page,
            null));
      }
      return;
    }
    switch (holder.screen) {
      case CATEGORIES -> {
        // The access button leads to a different menu for admins on administrative lands, admins
        // on player claims, and owners.
        if (slot == 12) {
          if (holder.admin
              && lands.isAdministrative(lands.land(holder.land).orElseThrow()))
            new ClaimAdminGui(plugin, lands).openAdminSettings(player, holder.land);
          else if (holder.admin)
            new ClaimAdminGui(plugin, lands).openPlayerClaimMembers(player, holder.land);
          else if (manages(player, holder))
            new LandManagementGui(plugin, lands).openSettings(player);
        } else if (slot == 13 && manages(player, holder)) {
          open(player, new Holder(holder.land, holder.admin, Screen.ENVIRONMENT, 0, null));
        }
      }
      case ENVIRONMENT -> {
        if (!manages(player, holder)) return;
        // The clicked slot is matched against the same layout positions open used. After a toggle
        // the same holder is reopened, which builds a fresh inventory showing the new allowed or
        // denied state.
        for (int i = 0; i < EnvironmentSettings.Rule.values().length; i++) {
          if (slot == FeatureMenuLayout.environmentSlot(i)) {
            EnvironmentSettings.Rule rule = EnvironmentSettings.Rule.values()[i];
            lands.toggleEnvironment(holder.land, player.getUniqueId(), holder.admin, rule);
            open(player, holder);
            return;
          }
        }
      }
      case WARPS -> {
        if (slot == 48 && holder.page > 0)
          open(player, new Holder(holder.land, holder.admin, Screen.WARPS, holder.page - 1, null));
        else if (slot == 50
            && lands.features(holder.land).warps().size() > (holder.page + 1) * 45)
          open(player, new Holder(holder.land, holder.admin, Screen.WARPS, holder.page + 1, null));
        else if (slot == 49 && !holder.admin && manages(player, holder))
          input(player, holder.land, null);
        else if (holder.entries.containsKey(slot))
          open(player, new Holder(holder.land, holder.admin, Screen.WARP, holder.page,
              holder.entries.get(slot)));
      }
      case WARP -> {
        // Rename and delete need the warp's world to be loaded and to be a land world.
        if (!destinationWorldEnabled(holder.land, holder.warp)) {
          tell(player, "warps.unavailable");
          return;
        }
        if (slot == 13 && holder.ownerActions && manages(player, holder))
          input(player, holder.land, holder.warp);
        else if (slot == 14 && holder.ownerActions && manages(player, holder))
          open(player, new Holder(holder.land, false, Screen.DELETE, holder.page, holder.warp));
      }
      case DELETE -> {
        if (!destinationWorldEnabled(holder.land, holder.warp)) {
          tell(player, "warps.unavailable");
          return;
        }
        if (slot == 13 && !holder.admin && manages(player, holder)) {
          lands.deleteWarp(player.getUniqueId(), holder.land, holder.warp);
          // Reopens the same page; open clamps it if that page became empty.
          open(player, new Holder(holder.land, false, Screen.WARPS, holder.page, null));
        }
      }
    }
  }

  /**
   * Opens an anvil prompt whose name tag is seeded with a single space for a new warp or the
   * current name for a rename. A missing warp produces a message instead of a prompt.
   */
  private void input(Player player, UUID land, UUID warp) {
    String seed = " ";
    if (warp != null) {
      LandWarp selected = lands.findWarp(land, warp).orElse(null);
      if (selected == null) {
        tell(player, "warps.destination-missing");
        return;
      }
      seed = selected.name();
    }
    player.closeInventory();
    AnvilView view =
        NativeAnvilInput.create(player, text(player, warp == null ? "warps.create" : "warps.rename"));
    view.getTopInventory().setItem(
        0, item(player, Material.NAME_TAG, seed, List.of()));
    Input input = new Input(land, warp, view);
    // Stored before openInventory. If the anvil did not become the open top inventory, the entry
    // is dropped again, and the two-argument remove only drops this exact Input.
    inputs.put(player.getUniqueId(), input);
    player.openInventory(view);
    if (!view.getTopInventory().equals(player.getOpenInventory().getTopInventory())) {
      inputs.remove(player.getUniqueId(), input);
    }
  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void prepare(PrepareAnvilEvent event) {
    Input input = inputs.get(event.getView().getPlayer().getUniqueId());
    if (input == null
        || !input.view().getTopInventory().equals(event.getView().getTopInventory())) {
      return;
    }
    String name = AnvilTextInput.capture(input.view().getRenameText());
    event.setResult(name == null
        ? null
        : item((Player) event.getView().getPlayer(), Material.NAME_TAG, name,
            List.of(text((Player) event.getView().getPlayer(), "gui.anvil-confirm"))));
    input.view().setRepairCost(0);
    input.view().setMaximumRepairCost(Integer.MAX_VALUE);
  }

  /**
   * Clears the anvil first so its items are not handed back on close. The close then fires the
   * close handler, which removes this prompt. The check uses non-admin rights, and a rename also
   * needs a usable destination world.
   */
  private void submit(Player player, Input input, String name) {
    input.view().getTopInventory().clear();
    player.closeInventory();
    if (!authorized(player, input.land(), false)) return;
    if (input.warp() != null && !destinationWorldEnabled(input.land(), input.warp())) {
      tell(player, "warps.unavailable");
      return;
    }
    try {
      if (input.warp() == null) {
        // A new warp stores the player's current position and facing, and the warp limit is passed
        // along for the land manager to enforce.
        Location location = player.getLocation();
        lands.addWarp(
            player.getUniqueId(),
            input.land(),
            new LandWarp(
                UUID.randomUUID(),
                name,
                location.getWorld().getUID(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch()),
            WarpTeleportService.limit(
                player,
                plugin.getConfig().getInt("teleportation.warps.base-limit", 3)));
      } else {
        lands.renameWarp(player.getUniqueId(), input.land(), input.warp(), name);
      }
    } catch (IllegalArgumentException exception) {
      tell(player, "warps.invalid");
    } catch (StorageException exception) {
      tell(player, "general.storage-error");
    }
    // Reopens the first page of the list whether the change succeeded or failed.
    open(player, new Holder(input.land(), false, Screen.WARPS, 0, null));
  }

  @EventHandler
  public void close(InventoryCloseEvent event) {
    Input input = inputs.get(event.getPlayer().getUniqueId());
    if (input != null
        && input.view().getTopInventory().equals(event.getView().getTopInventory())) {
      input.view().getTopInventory().clear();
      inputs.remove(event.getPlayer().getUniqueId(), input);
    }
  }

  @EventHandler
  public void drag(InventoryDragEvent event) {
    Inventory inventory = event.getView().getTopInventory();
    Input input = inputs.get(event.getWhoClicked().getUniqueId());
    if (inventory.getHolder() instanceof Holder
        || (input != null && inventory.equals(input.view().getTopInventory()))) {
      event.setCancelled(true);
    }
  }

  private ItemStack button(Player player, Material material, String key, String hint) {
    return item(player, material, text(player, key), List.of(text(player, hint)));
  }

  /**
   * False when the warp is gone, its world is not loaded, or that world is not a land world.
   */
  private boolean destinationWorldEnabled(UUID land, UUID warp) {
    return lands.findWarp(land, warp)
        .map(value -> Bukkit.getWorld(value.worldId()))
        .filter(Objects::nonNull)
        .map(plugin::isLandWorld)
        .orElse(false);
  }

  /**
   * Builds a display item with a label and lore, with attribute lines hidden.
   */
  private ItemStack item(Player player, Material material, String label, List<String> lore) {
    ItemStack item = new ItemStack(material);
    ItemMeta meta = item.getItemMeta();
    meta.setDisplayName(label);
    meta.setLore(lore);
    meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
    item.setItemMeta(meta);
    return item;
  }

  /**
   * Resolves a message key in the player's own locale.
   */
  private String text(Player player, String key) {
    return plugin.localeService().message(plugin.localeService().localeFor(player), key);
  }

  private void tell(Player player, String key) {
    player.sendMessage(text(player, key));
  }
}
