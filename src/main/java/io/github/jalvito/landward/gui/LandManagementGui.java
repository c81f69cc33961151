/*
 * Builds the chest-style inventory screens through which a player manages the land they own and
 * the lands they are a member of. Each open method makes a fresh LandManagementHolder through
 * holder(), fills fixed slots with items whose text comes from the viewer's locale, and shows the
 * result with GuiLayout.open or a GuiLayout.Entries list. List screens record which land or player
 * id each slot stands for in the holder's playersBySlot map, so a later click can be turned back
 * into an id. Owner screens look up the owned land again on every open; some fall back to the
 * welcome screen and others do nothing when the player owns none. teleportToOwnedLand moves the
 * owner to the middle of one claimed chunk, either at once or after a delay, and rechecks
 * ownership and worlds when the teleport runs.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.MemberPermissions;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/** Inventory screens for managing lands and their members. */
public final class LandManagementGui {

	/**
	 * Slot indexes in a nine-wide grid: 9 is the first slot of the second row and 12 is the fourth
	 * slot of that row. They are package-visible so the same numbers can be used outside this
	 * class.
	 */
	static final int MAIN_MEMBER_LANDS_SLOT = 9;
	static final int MAIN_RENAME_SLOT = 12;
	// 54 is the largest GUI size supported by Minecraft.
	private static final int LARGE_SIZE = 54;
	// Three-row inventory size.
	private static final int COMPACT_SIZE = 27;

	private final LandWardPlugin plugin;
	private final LandManager landManager;

	public LandManagementGui(LandWardPlugin plugin, LandManager landManager) {
		this.plugin = plugin;
		this.landManager = landManager;
	}

	/**
	 * Players without a land get the welcome screen instead. For owners, the land summary sits at
	 * slot 4 in the top row and the actions fill the second row, slots 9 to 17.
	 */
	public void openMain(Player player) {
		var optionalLand = landManager.ownedBy(player.getUniqueId());
		if (optionalLand.isEmpty()) {
			openWelcome(player);
			return;
		}
		var land = optionalLand.get();
		var holder = holder(LandManagementHolder.Screen.MAIN, null,
				message(player, "gui.management-title", Map.of("name", land.name())), COMPACT_SIZE);
		var inventory = holder.getInventory();
		inventory.setItem(4, item(Material.WRITABLE_BOOK, land.name(), NamedTextColor.GOLD, List.of(
				message(player, "gui.management-claimed-chunks",
						Map.of("count", landManager.claimCount(land.id()))),
				message(player, "gui.management-owner", Map.of("name", player.getName())))));
		inventory.setItem(11, item(Material.FILLED_MAP,
				message(player, "gui.management-chunk-map"), NamedTextColor.AQUA,
				List.of(message(player, "gui.management-open-map"))));
		// Slot 9 stays empty unless the player is also a member of some land.
		addMemberLandsEntry(player, inventory, MAIN_MEMBER_LANDS_SLOT);
		inventory.setItem(16, item(Material.ENDER_EYE, message(player, "warps.title"),
				NamedTextColor.AQUA, List.of(message(player, "warps.open-hint"))));
		inventory.setItem(13, item(Material.ENDER_PEARL,
				message(player, "gui.management-teleport"), NamedTextColor.AQUA,
				List.of(message(player, "gui.management-teleport-hint"))));
		inventory.setItem(15, item(Material.COMPARATOR,
				message(player, "gui.management-settings"), NamedTextColor.YELLOW,
				List.of(message(player, "gui.management-settings-hint"))));
		// The block-protection entry is added only when it is visible for this player and land, so
		// slot 14 can stay empty.
		if (plugin.blockProtections().visible(player, land.id())) {
			inventory.setItem(14, plugin.blockProtectionGui().entry(player));
		}
		inventory.setItem(MAIN_RENAME_SLOT, item(Material.NAME_TAG,
				message(player, "gui.management-rename"), NamedTextColor.YELLOW,
				List.of(message(player, "gui.management-rename-hint"))));
		inventory.setItem(17, item(Material.HOPPER,
				message(player, "gui.management-delete-land"), NamedTextColor.RED,
				List.of(message(player, "gui.management-delete-land-hint"))));
		GuiLayout.open(player, inventory, plugin);
	}

	/**
	 * Shows a land the player belongs to but does not own. Only member actions are offered here;
	 * there is no rename, delete or settings entry.
	 */
	public void openMemberMain(Player player, Land land) {
		var holder = holder(LandManagementHolder.Screen.MEMBER_MAIN, null,
				message(player, "gui.management-title", Map.of("name", land.name())), COMPACT_SIZE);
		// The land id is stored on the holder because this screen is not tied to the viewer's own
		// land. A later click can then tell which land was shown.
		holder.selectedLandId(land.id());
		var inventory = holder.getInventory();
		if (plugin.blockProtections().visible(player, land.id())) {
			inventory.setItem(14, plugin.blockProtectionGui().entry(player));
		}
		// The leave button depends only on whether block protections are enabled. It can therefore
		// appear even when the entry at slot 14 does not.
		if (plugin.blockProtections().enabled()) {
			inventory.setItem(15, item(Material.RED_CONCRETE,
					message(player, "block-protection.leave"), NamedTextColor.RED,
					List.of(message(player, "block-protection.leave-warning"))));
		}
		inventory.setItem(13, item(Material.ENDER_EYE, message(player, "warps.title"),
				NamedTextColor.AQUA, List.of(message(player, "warps.open-hint"))));
		inventory.setItem(4, item(Material.WRITABLE_BOOK, land.name(), NamedTextColor.GOLD, List.of(
				message(player, "gui.status-member"),
				message(player, "gui.management-claimed-chunks",
						Map.of("count", landManager.claimCount(land.id()))),
				message(player, "gui.management-owner", Map.of("name", name(player, land.ownerId()))))));
		// Slot 26 is the last slot of the three-row screen, COMPACT_SIZE - 1.
		inventory.setItem(26, item(Material.ARROW, message(player, "gui.management-back"),
				NamedTextColor.YELLOW, List.of()));
		GuiLayout.open(player, inventory, plugin);
	}

	/**
	 * With exactly one membership the land screen opens directly, and with several a chooser list
	 * opens. With none, nothing opens and the current view is left as it is.
	 */
	void openMemberships(Player player) {
		var lands = landManager.memberLands(player.getUniqueId());
		if (lands.size() == 1) {
			openMemberMain(player, lands.getFirst());
		} else if (!lands.isEmpty()) {
			openMemberLands(player, lands);
		}
	}

	private void openMemberLands(Player player, List<Land> lands) {
		var holder = holder(LandManagementHolder.Screen.MEMBER_LANDS, null,
				message(player, "gui.management-members"), LARGE_SIZE);
		var inventory = holder.getInventory();
		var entries = new GuiLayout.Entries();
		for (var land : lands) {
			// The item is built lazily by a supplier, and each lambda captures its own loop
			// variable land. The slot callback stores the land id, not a player id, in
			// playersBySlot. The third argument checks whether this player can use warps on that
			// land.
			entries.add(() -> item(Material.WRITABLE_BOOK, land.name(), NamedTextColor.GOLD,
					List.of(message(player, "gui.management-owner",
							Map.of("name", name(player, land.ownerId()))),
							message(player, "gui.management-claimed-chunks",
									Map.of("count", landManager.claimCount(land.id()))),
							message(player, "gui.hint-select-land"))),
					key -> holder.playersBySlot().put(key, land.id()),
					() -> landManager.canUseWarps(player.getUniqueId(), land.id()));
		}
		// The back arrow goes in the last slot, 53, of the six-row screen.
		inventory.setItem(LARGE_SIZE - 1, item(Material.ARROW,
				message(player, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
		entries.open(player, inventory, plugin);
	}

	/** Shows the owner-only rights dashboard without mutating state. */
	public void openSettings(Player player) {
		var optionalLand = landManager.ownedBy(player.getUniqueId());
		if (optionalLand.isEmpty()) {
			openWelcome(player);
			return;
		}
		var land = optionalLand.get();
		// The screen mixes two sources. The land's protection settings drive PvP, mob kills, mob
		// spawns, doors and interactions, while the default member permissions drive build,
		// containers and entities.
		var settings = land.protectionSettings();
		var permissions = land.memberPermissions();
		var holder = holder(LandManagementHolder.Screen.SETTINGS, null,
				message(player, "gui.management-title", Map.of("name", land.name())), LARGE_SIZE);
		var inventory = holder.getInventory();
		// Protection settings sit in slots 10 to 13 of the second row. Member permissions use
		// slots 19 to 21, and the remaining settings use 23 and 24, so slot 22 stays empty.
		// Add-member and member-list buttons are at 37 and 40.
		inventory.setItem(10, permissionItem(
				player, Material.IRON_SWORD, message(player, "gui.admin-pvp"),
				settings.memberPvp()));
		inventory.setItem(11, permissionItem(
				player, Material.ZOMBIE_HEAD, message(player, "gui.admin-hostile-mob-kills"),
				settings.hostileMobKills()));
		inventory.setItem(12, permissionItem(
				player, Material.BEEF, message(player, "gui.admin-passive-mob-kills"),
				settings.passiveMobKills()));
		inventory.setItem(13, permissionItem(
				player, Material.CREEPER_SPAWN_EGG, message(player, "gui.admin-hostile-mob-spawns"),
				settings.hostileMobSpawns()));
		inventory.setItem(19, permissionItem(
				player, Material.IRON_PICKAXE, message(player, "gui.management-build"),
				permissions.build()));
		inventory.setItem(20, permissionItem(
				player, Material.CHEST, message(player, "gui.management-containers"),
				permissions.containers()));
		inventory.setItem(21, permissionItem(
				player, Material.LEAD, message(player, "gui.management-entity-interactions"),
				permissions.entities()));
		inventory.setItem(23, permissionItem(
				player, Material.OAK_DOOR, message(player, "gui.admin-doors"),
				settings.doors()));
		inventory.setItem(24, permissionItem(
				player, Material.OAK_SIGN, message(player, "gui.admin-interactions"),
				settings.interactions()));
		inventory.setItem(37, item(Material.LIME_DYE,
				message(player, "gui.management-add-member"), NamedTextColor.GREEN,
				List.of(message(player, "gui.management-choose-online"))));
		inventory.setItem(40, item(Material.PLAYER_HEAD,
				message(player, "gui.management-members"), NamedTextColor.AQUA,
				List.of(message(player, "gui.management-manage-rights"))));
		inventory.setItem(53, item(Material.ARROW, message(player, "gui.management-back"),
				NamedTextColor.YELLOW, List.of()));
		GuiLayout.open(player, inventory, plugin);
	}

	/**
	 * Owners only; a player without a land sees the welcome screen. Slot 11 confirms, slot 15
	 * cancels and slot 26 goes back.
	 */
	public void openLandDeleteConfirmation(Player player) {
		var optionalLand = landManager.ownedBy(player.getUniqueId());
		if (optionalLand.isEmpty()) {
			openWelcome(player);
			return;
		}
		var land = optionalLand.get();
		var holder = holder(LandManagementHolder.Screen.LAND_DELETE_CONFIRM, null,
				message(player, "gui.management-delete-land-title"), COMPACT_SIZE);
		// The land id is recorded when the screen opens, so a confirm click can read which land
		// was shown.
		holder.selectedLandId(land.id());
		var inventory = holder.getInventory();
		inventory.setItem(11, item(Material.HOPPER,
				message(player, "gui.management-delete-land-confirm"), NamedTextColor.GREEN,
				List.of(message(player, "gui.management-delete-land-warning",
						Map.of("name", land.name())))));
		inventory.setItem(15, item(Material.RED_DYE,
				message(player, "gui.cancel"), NamedTextColor.RED, List.of()));
		inventory.setItem(26, item(Material.ARROW,
				message(player, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
		GuiLayout.open(player, inventory, plugin);
	}

	/**
	 * Returns true once a teleport has been started or scheduled. Returns false when the player
	 * owns no land, the land has no claim, or the claim's world is not loaded. Only the first
	 * matching claim in claims() order is used.
	 */
	public boolean teleportToOwnedLand(Player player) {
		return landManager.ownedBy(player.getUniqueId())
				.flatMap(land -> landManager.claims().stream()
						.filter(claim -> claim.landId().equals(land.id()))
						.findFirst())
				.map(claim -> {
					var world = Bukkit.getWorld(claim.position().worldId());
					if (world == null) return false;
					// Chunk coordinates times 16 plus 8 give a block near the chunk's middle. For
					// example, chunk x = 3 gives 56 (inside 48..63), and chunk x = -2 gives -24
					// (inside -32..-17).
					int x = claim.position().x() * 16 + 8;
					int z = claim.position().z() * 16 + 8;
					// Read from config with a default of 2. A negative value is clamped to 0,
					// which means no delay.
					int delaySeconds = Math.max(0, plugin.getConfig().getInt(
							"teleportation.player-land-delay-seconds", 2));
					// The locale is resolved now and reused in the callback, so the result message
					// uses the locale the player had at request time.
					var locale = plugin.localeService().localeFor(player);
					// The condition runs when the teleport happens. It requires that the player
					// still owns the claim's land and that the claimed chunk still belongs to it.
					// It also requires that both the player's current world and the target world
					// are land worlds. The callback reports success or failure in chat.
					Runnable teleport = () -> plugin.scheduler().surfaceTeleport(
							player, world, x, z,
							() -> landManager.ownedBy(player.getUniqueId())
									.map(value -> value.id().equals(claim.landId()))
									.orElse(false)
									&& landManager.landAt(claim.position())
											.map(value -> value.id().equals(claim.landId()))
											.orElse(false)
									&& plugin.isLandWorld(player.getWorld())
									&& plugin.isLandWorld(world),
							ok -> player.sendMessage(plugin.localeService().message(locale, ok
									? "gui.management-teleport-complete"
									: "admin.claim-no-teleport")));
					// With no delay the teleport runs at once and no "started" message is sent.
					if (delaySeconds == 0) {
						teleport.run();
					} else {
						player.sendMessage(message(player,
								"gui.management-teleport-started",
								Map.of("seconds", delaySeconds)));
						// The delay is converted to server ticks at 20 per second, so the default
						// 2 seconds becomes 40 ticks.
						plugin.scheduler().playerLater(player, teleport,
								delaySeconds * 20L);
					}
					// True here only means the teleport was started. The condition check can still
					// fail later, and that outcome is reported by message, not by this return
					// value.
					return true;
				})
				.orElse(false);
	}

	/**
	 * The create button is at 13, the chunk map at 22, and the member-lands entry at 15 when the
	 * player has any memberships.
	 */
	public void openWelcome(Player player) {
		var holder = holder(LandManagementHolder.Screen.WELCOME, null,
				message(player, "gui.welcome-title"), COMPACT_SIZE);
		var inventory = holder.getInventory();
		inventory.setItem(13, item(Material.GRASS_BLOCK,
				message(player, "gui.welcome-create"), NamedTextColor.GREEN,
				List.of(message(player, "gui.welcome-create-hint"),
						message(player, "gui.welcome-create-details"))));
		inventory.setItem(22, item(Material.FILLED_MAP,
				message(player, "gui.management-chunk-map"), NamedTextColor.AQUA,
				List.of(message(player, "gui.management-open-map"))));
		addMemberLandsEntry(player, inventory, 15);
		GuiLayout.open(player, inventory, plugin);
	}

	/**
	 * Looks up memberships on each call. The slot is left untouched when the list is empty.
	 */
	private void addMemberLandsEntry(Player player, Inventory inventory, int slot) {
		if (landManager.memberLands(player.getUniqueId()).isEmpty()) {
			return;
		}
		inventory.setItem(slot, item(Material.WRITABLE_BOOK,
				message(player, "gui.member-lands"), NamedTextColor.GOLD,
				List.of(message(player, "gui.member-lands-hint"))));
	}

	/**
	 * Lists online players sorted by name, ignoring case. The viewer and existing members are
	 * skipped. If the viewer owns no land, the list stays empty but the screen still opens with a
	 * back button.
	 */
	public void openMembers(Player player) {
		var holder = holder(LandManagementHolder.Screen.ADD_MEMBERS, null,
				message(player, "gui.management-add-title"), LARGE_SIZE);
		var inventory = holder.getInventory();
		var entries = new GuiLayout.Entries();
		var optionalLand = landManager.ownedBy(player.getUniqueId());
		if (optionalLand.isPresent()) {
			var existing = landManager.members(optionalLand.get().id()).stream()
					.map(LandMember::playerId)
					.collect(Collectors.toSet());
			for (var target : Bukkit.getOnlinePlayers().stream()
					.sorted(Comparator.comparing(Player::getName,
							String.CASE_INSENSITIVE_ORDER)).toList()) {
				var targetId = target.getUniqueId();
				if (targetId.equals(player.getUniqueId()) || existing.contains(targetId)) {
					continue;
				}
				// The name is captured when the list is built, so the label shows the name as it
				// was when the screen opened.
				String targetName = target.getName();
				entries.add(() -> playerHead(targetId, targetName,
						message(player, "gui.management-add-player")),
						key -> holder.playersBySlot().put(key, targetId));
			}
		}
		inventory.setItem(LARGE_SIZE - 1, item(Material.ARROW,
				message(player, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
		entries.open(player, inventory, plugin);
	}

	/**
	 * Does nothing and opens no screen when the player owns no land.
	 */
	public void openMemberList(Player player) {
		var optionalLand = landManager.ownedBy(player.getUniqueId());
		if (optionalLand.isEmpty()) return;
		var holder = holder(LandManagementHolder.Screen.MEMBERS, null,
				message(player, "gui.management-members"), LARGE_SIZE);
		var inventory = holder.getInventory();
		var entries = new GuiLayout.Entries();
		// Counts added entries so an empty land can show a placeholder instead of a blank grid.
		int memberCount = 0;
		for (var member : landManager.members(optionalLand.get().id())) {
			entries.add(() -> playerHead(member.playerId(), name(player, member.playerId()),
					message(player, "gui.management-manage-rights")),
					key -> holder.playersBySlot().put(key, member.playerId()));
			memberCount++;
		}
		if (memberCount == 0) {
			// Slot 22 is near the middle of the six-row screen. The placeholder appears only when
			// the land has no members.
			inventory.setItem(22, item(Material.GRAY_DYE,
					message(player, "gui.management-no-members"), NamedTextColor.GRAY,
					List.of(message(player, "gui.management-add-member-hint"))));
		}
		inventory.setItem(LARGE_SIZE - 1, item(Material.ARROW,
				message(player, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
		entries.open(player, inventory, plugin);
	}

	/**
	 * Shows only the three default member permissions, at slots 11, 13 and 15. Nothing opens when
	 * the player owns no land.
	 */
	public void openDefaultRights(Player player) {
		var optionalLand = landManager.ownedBy(player.getUniqueId());
		if (optionalLand.isEmpty()) return;
		var permissions = optionalLand.get().memberPermissions();
		var holder = holder(LandManagementHolder.Screen.DEFAULT_RIGHTS, null,
				message(player, "gui.management-rights-title"), COMPACT_SIZE);
		var inventory = holder.getInventory();
		inventory.setItem(11, permissionItem(player, Material.IRON_PICKAXE,
				message(player, "gui.management-build"), permissions.build()));
		inventory.setItem(13, permissionItem(player, Material.CHEST,
				message(player, "gui.management-containers"), permissions.containers()));
		inventory.setItem(15, permissionItem(player, Material.LEAD,
				message(player, "gui.management-entities"), permissions.entities()));
		inventory.setItem(COMPACT_SIZE - 1, item(Material.ARROW,
				message(player, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
		GuiLayout.open(player, inventory, plugin);
	}

	/**
	 * The holder carries memberId so actions on this screen apply to that player. The screen opens
	 * even if the viewer owns no land, because the lookups below simply find nothing.
	 */
	public void openMemberActions(Player player, UUID memberId) {
		var holder = holder(LandManagementHolder.Screen.MEMBER, memberId,
				message(player, "gui.management-members"), COMPACT_SIZE);
		landManager.ownedBy(player.getUniqueId()).ifPresent(l -> holder.selectedLandId(l.id()));
		var inventory = holder.getInventory();
		// If no land is owned or the member is not found, the permissions fall back to
		// MemberPermissions.NONE. The toggles then show their values from NONE instead of failing.
		var permissions = landManager.ownedBy(player.getUniqueId())
				.flatMap(land -> landManager.members(land.id()).stream()
						.filter(member -> member.playerId().equals(memberId)).findFirst())
				.map(LandMember::permissions)
				.orElse(MemberPermissions.NONE);
		inventory.setItem(4, playerHead(memberId, name(player, memberId),
				message(player, "gui.management-configure-member")));
		// The "member" scope is passed on to GuiHints.setting. The settings screens pass null for
		// the same three toggles.
		inventory.setItem(10, permissionItem(player, Material.IRON_PICKAXE,
				message(player, "gui.management-build"), permissions.build(), "member"));
		inventory.setItem(13, permissionItem(player, Material.CHEST,
				message(player, "gui.management-containers"), permissions.containers(), "member"));
		inventory.setItem(16, permissionItem(player, Material.LEAD,
				message(player, "gui.management-entities"), permissions.entities(), "member"));
		inventory.setItem(22, item(Material.HOPPER,
				message(player, "gui.management-remove-member"), NamedTextColor.RED,
				List.of(message(player, "gui.management-remove-hint"))));
		inventory.setItem(26, item(Material.ARROW,
				message(player, "gui.management-back"), NamedTextColor.YELLOW, List.of()));
		GuiLayout.open(player, inventory, plugin);
	}

	/**
	 * The inventory is created with the holder as its owner and then attached back to the holder.
	 * This must happen before callers use holder.getInventory().
	 */
	private LandManagementHolder holder(LandManagementHolder.Screen screen, UUID member,
			String title, int size) {
		var holder = new LandManagementHolder(screen, member);
		var inventory = GuiText.inventory(holder, size, title);
		holder.inventory(inventory);
		return holder;
	}

	private ItemStack permissionItem(Player player, Material material, String label, boolean enabled) {
		return permissionItem(player, material, label, enabled, null);
	}

	private ItemStack permissionItem(Player player, Material material, String label,
			boolean enabled, String scope) {
		// The PvP toggle is checked against the viewer's current location, not the land. Where PvP
		// is not allowed, it shows as unavailable in gray whatever the stored value is.
		if (material == Material.IRON_SWORD
				&& !plugin.pvpAllowed(player.getLocation())) {
			return item(material, label + ": "
					+ message(player, "gui.management-unavailable"), NamedTextColor.GRAY,
					GuiHints.pvpUnavailable(
							key -> message(player, key)));
		}
		// Builds labels such as "Build: Allowed" in green or "Build: Denied" in red. The hint
		// lines are chosen from the material's enum name and the scope.
		return item(material, label + ": " + message(player,
						enabled ? "gui.management-allowed" : "gui.management-denied"),
				enabled ? NamedTextColor.GREEN : NamedTextColor.RED,
				GuiHints.setting(
						material.name(), false, scope, key -> message(player, key)));
	}

	private ItemStack playerHead(UUID id, String label, String lore) {
		var item = item(Material.PLAYER_HEAD, label, NamedTextColor.AQUA, List.of(lore));
		// PLAYER_HEAD items carry skull meta, so this cast holds for items made by item() above.
		var meta = (SkullMeta) item.getItemMeta();
		// Setting the owning player makes the head show that player's skin. The meta is then
		// written back because getItemMeta returns a copy.
		meta.setOwningPlayer(Bukkit.getOfflinePlayer(id));
		item.setItemMeta(meta);
		return item;
	}

	private ItemStack item(Material material, String label, NamedTextColor color,
			List<String> lore) {
		return GuiText.item(material, label, color, lore);
	}

	private String name(Player viewer, UUID id) {
		var player = Bukkit.getOfflinePlayer(id);
		// An offline player who has never been seen can have a null name. The localized
		// unknown-player text is shown instead.
		return player.getName() == null ? message(viewer, "gui.unknown-player") : player.getName();
	}

	/**
	 * The viewer's locale is looked up again on every call, so each line follows that player's
	 * current locale.
	 */
	private String message(Player player, String key) {
		return plugin.localeService().message(plugin.localeService().localeFor(player), key);
	}

	private String message(Player player, String key, Map<String, ?> placeholders) {
		return plugin.localeService().message(
				plugin.localeService().localeFor(player), key, placeholders);
	}
}
