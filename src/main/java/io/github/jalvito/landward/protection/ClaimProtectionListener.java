/*
 * Cancels Bukkit events that would let players, mobs, fire, liquids, pistons or explosions change
 * Land Claims against their rules. Player actions go through denyIfNeeded: landAt finds the claim
 * at the chunk touched, allowed checks admin bypass and then either Admin Land public rules
 * through SafeZoneAccess or member permissions, and deny cancels the event and tells the player
 * through ClaimBlockAccess. Environmental events ask deniedEnvironment for per-chunk rules, and
 * sameProtectionDomain stops effects crossing from one claim, or unclaimed ground, into another.
 * Player-caused damage is split by target and land type in handleEntityDamage. Every handler runs
 * at HIGH priority and skips events that are already cancelled.
 */
package io.github.jalvito.landward.protection;

import io.github.jalvito.landward.LandWardPlugin;
import io.github.jalvito.landward.admin.AdminBypassService;
import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.combat.CombatTagService;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.EnvironmentSettings;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandProtectionSettings;
import io.github.jalvito.landward.model.LandType;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.model.SafeZoneProfile;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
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
import org.bukkit.event.player.PlayerInteractEvent;

/** Enforces Land Claim protections for players and common non-player attackers. */
public final class ClaimProtectionListener implements Listener {
  private final LandWardPlugin plugin;
  private final LandManager landManager;
  private final CombatTagService combatTags;
  private final AdminBypassService adminBypasses;
  /**
   * Built in the constructor from the same plugin and manager; it decides per-block click access
   * in onInteract and sends the denial message in deny.
   */
  private final ClaimBlockAccess blockAccess;

  public ClaimProtectionListener(LandWardPlugin plugin, LandManager landManager,
      CombatTagService combatTags, AdminBypassService adminBypasses) {
    this.plugin = plugin;
    this.landManager = landManager;
    this.combatTags = combatTags;
    this.adminBypasses = adminBypasses;
    this.blockAccess = new ClaimBlockAccess(plugin, landManager);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onBlockBreak(BlockBreakEvent event) {
    denyIfNeeded(event.getPlayer(), event.getBlock().getLocation(),
        MemberPermissions.Permission.BUILD, event::setCancelled);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onBlockPlace(BlockPlaceEvent event) {
    // The placed block's location is checked, not the block that was clicked against, so placing
    // into a neighbouring claim is caught.
    denyIfNeeded(event.getPlayer(), event.getBlockPlaced().getLocation(),
        MemberPermissions.Permission.BUILD, event::setCancelled);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onBlockIgnite(BlockIgniteEvent event) {
    // Because && binds tighter than ||, ignition is cancelled with no player check when the target
    // chunk forbids fire spread, or when there is an igniting block that lies in a different
    // protection domain; with no igniting block only the environment rule applies.
    if (deniedEnvironment(
        event.getBlock().getLocation(), EnvironmentSettings.Rule.FIRE_SPREAD)
        || event.getIgnitingBlock() != null && !sameProtectionDomain(
            event.getIgnitingBlock().getLocation(), event.getBlock().getLocation())) {
      event.setCancelled(true);
      return;
    }
    // The member check runs only after the environment checks pass, and only when a player caused
    // the ignition.
    Player player = event.getPlayer();
    if (player != null) {
      denyIfNeeded(player, event.getBlock().getLocation(),
          MemberPermissions.Permission.BUILD, event::setCancelled);
    }
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onInteract(PlayerInteractEvent event) {
    Block clicked = event.getClickedBlock();
    // Spawn eggs are recognised by the material name suffix and need ENTITIES rights, checked at
    // the clicked block or, for a click in the air, at the player's own position.
    boolean spawningEntity = event.getItem() != null
        && event.getItem().getType().name().endsWith("_SPAWN_EGG");
    if (spawningEntity) {
      denyIfNeeded(event.getPlayer(), clicked == null
          ? event.getPlayer().getLocation() : clicked.getLocation(),
          MemberPermissions.Permission.ENTITIES, event::setCancelled);
    }
    // Runs only if the spawn egg check did not already cancel, so the player gets at most one
    // denial message.
    if (clicked != null && !event.isCancelled()) {
      landAt(clicked.getLocation()).ifPresent(land -> {
        ClaimBlockAccess.Target target = ClaimBlockAccess.target(clicked);
        // Using a spawn egg on an ordinary buildable block was already decided by the ENTITIES
        // check above, so BUILD access is not also demanded; otherwise a member with ENTITIES but
        // not BUILD could not use eggs on the ground.
        if (spawningEntity && target == ClaimBlockAccess.Target.BUILD) {
          return;
        }
        if (!blockAccess.allowed(event.getPlayer(), land, target)) {
          deny(event.getPlayer(), land, event::setCancelled);
        }
      });
    }
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onBucketEmpty(PlayerBucketEmptyEvent event) {
    // The liquid goes into the block next to the clicked face, so that block's chunk is checked;
    // clicking the side of a block on a chunk edge can put water into the neighbouring chunk.
    Block destination = event.getBlockClicked().getRelative(event.getBlockFace());
    denyIfNeeded(event.getPlayer(), destination.getLocation(),
        MemberPermissions.Permission.BUILD, event::setCancelled);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onBucketFill(PlayerBucketFillEvent event) {
    denyIfNeeded(event.getPlayer(), event.getBlockClicked().getLocation(),
        MemberPermissions.Permission.BUILD, event::setCancelled);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onEntityPlace(EntityPlaceEvent event) {
    // The player is null when a dispenser places the entity; no member rights apply then.
    if (event.getPlayer() != null) {
      denyIfNeeded(event.getPlayer(), event.getBlock().getLocation(),
          MemberPermissions.Permission.ENTITIES, event::setCancelled);
    }
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onHangingPlace(HangingPlaceEvent event) {
    denyIfNeeded(event.getPlayer(), event.getBlock().getLocation(),
        MemberPermissions.Permission.ENTITIES, event::setCancelled);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onEntityInteract(PlayerInteractEntityEvent event) {
    denyIfNeeded(event.getPlayer(), event.getRightClicked().getLocation(),
        MemberPermissions.Permission.ENTITIES, event::setCancelled);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
    denyIfNeeded(event.getPlayer(), event.getRightClicked().getLocation(),
        MemberPermissions.Permission.ENTITIES, event::setCancelled);
  }

  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onEntityDamage(EntityDamageByEntityEvent event) {
    // Direct hits and projectiles shot by a player both go to handleEntityDamage with the victim's
    // location; damage from mobs or from projectiles with no player shooter is left alone here.
    if (event.getDamager() instanceof Player player) {
      handleEntityDamage(player, event.getEntity(),
          event.getEntity().getLocation(), event::setCancelled);
    } else if (event.getDamager() instanceof Projectile projectile
        && projectile.getShooter() instanceof Player shooter) {
      handleEntityDamage(shooter, event.getEntity(),
          event.getEntity().getLocation(), event::setCancelled);
    }
  }

  /**
   * Applies the Admin Land and Player Land hostile-mob spawn rules when a
   * creature first spawns.
   *
   * @param event the Bukkit spawn notification
   */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onCreatureSpawn(CreatureSpawnEvent event) {
    // The two checks are independent: Admin Land follows its safe-zone profile and Player Land its
    // own protection settings, only Enemy entities are affected, and spawns outside claims are
    // untouched.
    Optional<Land> land = landAt(event.getLocation());
    if (land.isPresent()
        && landManager.typeOf(land.get()) == LandType.ADMIN
        && event.getEntity() instanceof Enemy
        && !plugin.safeZoneAllows(land.get().id(),
            SafeZoneProfile.Rule.HOSTILE_MOB_SPAWNS)) {
      event.setCancelled(true);
    }
    if (land.isPresent()
        && landManager.typeOf(land.get()) == LandType.PLAYER
        && event.getEntity() instanceof Enemy && !land.get()
            .protectionSettings().hostileMobSpawns()) {
      event.setCancelled(true);
    }
  }

  /**
   * Prevents liquid movement across a protected region boundary and liquid
   * flow into chunks whose environment settings forbid it.
   *
   * @param event the Bukkit fluid transfer notification
   */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onFluidFlow(BlockFromToEvent event) {
    // Only water and lava map to a flow rule, which is checked at the destination; any other
    // moving block still gets the domain check.
    EnvironmentSettings.Rule rule = switch (event.getBlock().getType()) {
      case WATER -> EnvironmentSettings.Rule.WATER_FLOW;
      case LAVA -> EnvironmentSettings.Rule.LAVA_FLOW;
      default -> null;
    };
    if (!sameProtectionDomain(event.getBlock().getLocation(), event.getToBlock().getLocation())
        || rule != null && deniedEnvironment(event.getToBlock().getLocation(), rule)) {
      event.setCancelled(true);
    }
  }

  /**
   * Prevents fire or block growth from entering another protected domain, and
   * fire spread where the environment settings forbid it.
   *
   * @param event the Bukkit spread notification
   */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onBlockSpread(BlockSpreadEvent event) {
    // Spread of any kind is blocked across domains, while fire and soul fire are also subject to
    // FIRE_SPREAD at the destination block.
    boolean fire = event.getSource().getType() == Material.FIRE
        || event.getSource().getType() == Material.SOUL_FIRE;
    if (!sameProtectionDomain(event.getSource().getLocation(), event.getBlock().getLocation())
        || fire && deniedEnvironment(event.getBlock().getLocation(),
            EnvironmentSettings.Rule.FIRE_SPREAD)) {
      event.setCancelled(true);
    }
  }

  /** Prevents protected environmental fire destruction. */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onBlockBurn(BlockBurnEvent event) {
    // As in onBlockIgnite, with no igniting block only the destination's FIRE_SPREAD rule is
    // checked.
    Block source = event.getIgnitingBlock();
    if (deniedEnvironment(event.getBlock().getLocation(), EnvironmentSettings.Rule.FIRE_SPREAD)
        || source != null && !sameProtectionDomain(
            source.getLocation(), event.getBlock().getLocation())) {
      event.setCancelled(true);
    }
  }

  /** Prevents pistons from changing protected boundaries. */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onPistonExtend(BlockPistonExtendEvent event) {
    // The direction's getModX/Y/Z values give the one-block offset each moved block travels.
    if (!pistonMovementAllowed(event.getBlock(), event.getBlocks(), event.getDirection().getModX(),
        event.getDirection().getModY(), event.getDirection().getModZ())) {
      event.setCancelled(true);
    }
  }

  /** Prevents sticky pistons from changing protected boundaries. */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onPistonRetract(BlockPistonRetractEvent event) {
    if (!pistonMovementAllowed(event.getBlock(), event.getBlocks(), event.getDirection().getModX(),
        event.getDirection().getModY(), event.getDirection().getModZ())) {
      event.setCancelled(true);
    }
  }

  /** Preserves prohibited blocks exposed to entity explosions. */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onEntityExplode(EntityExplodeEvent event) {
    // TNT and TNT minecarts use the TNT rule; every other exploding entity uses the general
    // explosion rule.
    EntityType type = event.getEntityType();
    EnvironmentSettings.Rule rule = type == EntityType.TNT
        || type == EntityType.TNT_MINECART
        ? EnvironmentSettings.Rule.TNT_BLOCK_DAMAGE
        : EnvironmentSettings.Rule.OTHER_EXPLOSION_BLOCK_DAMAGE;
    // Removing blocks from the list keeps the explosion but spares the protected ones; blocks in
    // allowed chunks in the same blast still break.
    event.blockList().removeIf(block -> deniedEnvironment(block.getLocation(), rule));
  }

  /** Preserves prohibited blocks exposed to other explosions. */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onBlockExplode(BlockExplodeEvent event) {
    event.blockList().removeIf(block -> deniedEnvironment(block.getLocation(),
        EnvironmentSettings.Rule.OTHER_EXPLOSION_BLOCK_DAMAGE));
  }

  /**
   * Prevents mob block modifications where the environment settings forbid
   * them, and all other entity block modifications within Land Claims.
   */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onEntityChangeBlock(EntityChangeBlockEvent event) {
    // Mobs follow the per-chunk MOB_BLOCK_CHANGES rule; any other entity is refused anywhere
    // inside a claim whatever the rules say, and nothing is cancelled outside claims or land
    // worlds.
    boolean denied = event.getEntity() instanceof Mob
        ? deniedEnvironment(event.getBlock().getLocation(),
            EnvironmentSettings.Rule.MOB_BLOCK_CHANGES)
        : landAt(event.getBlock().getLocation()).isPresent();
    if (denied) {
      event.setCancelled(true);
    }
  }

  /** Prevents protected environmental damage to players. */
  @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
  public void onEnvironmentalDamage(EntityDamageEvent event) {
    if (!(event.getEntity() instanceof Player player)) {
      return;
    }
    // Only these causes map to a rule, checked at the player's own location; any other damage
    // cause passes untouched.
    EnvironmentSettings.Rule rule = switch (event.getCause()) {
      case FALL -> EnvironmentSettings.Rule.FALL_DAMAGE;
      case FIRE, FIRE_TICK -> EnvironmentSettings.Rule.FIRE_PLAYER_DAMAGE;
      case LAVA -> EnvironmentSettings.Rule.LAVA_PLAYER_DAMAGE;
      case BLOCK_EXPLOSION, ENTITY_EXPLOSION ->
          EnvironmentSettings.Rule.EXPLOSION_PLAYER_DAMAGE;
      default -> null;
    };
    if (rule != null && deniedEnvironment(player.getLocation(), rule)) {
      event.setCancelled(true);
    }
  }

  /**
   * Never denies outside land worlds or when the world is null; otherwise the land manager's
   * per-chunk rule decides, claimed or not.
   */
  private boolean deniedEnvironment(Location location, EnvironmentSettings.Rule rule) {
    World world = location.getWorld();
    return world != null && plugin.isLandWorld(world)
        && !landManager.environmentAllows(position(location), rule);
  }

  /**
   * Unclaimed locations and non-land worlds are never denied; the consumer is normally the event's
   * setCancelled.
   */
  private void denyIfNeeded(Player player, Location location,
      MemberPermissions.Permission permission, Consumer<Boolean> cancellation) {
    Optional<Land> land = landAt(location);
    if (land.isEmpty() || allowed(player, land.get(), permission)) {
      return;
    }
    deny(player, land.get(), cancellation);
  }

  private void deny(Player player, Land land, Consumer<Boolean> cancellation) {
    cancellation.accept(true);
    blockAccess.tellDenied(player, land);
  }

  /**
   * Bypass wins first. On Admin Land a permission is granted when the member has it or the
   * matching public safe-zone switch is on, so a non-member can break blocks when public BUILD is
   * enabled; on Player Land only the member permission flags count.
   */
  private boolean allowed(Player player, Land land, MemberPermissions.Permission permission) {
    if (hasBypass(player)) {
      return true;
    }
    MemberPermissions permissions = landManager.permissions(player.getUniqueId(), land.id());
    if (landManager.typeOf(land) == LandType.ADMIN) {
      return SafeZoneAccess.allowed(permission, permissions,
          plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.BUILD),
          plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.CONTAINERS),
          plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.ENTITIES));
    }
    return switch (permission) {
      case BUILD -> permissions.build();
      case CONTAINERS -> permissions.containers();
      case ENTITIES -> permissions.entities();
    };
  }

  /**
   * Pattern cases are tried in order and the first match wins, so a cow maps to PASSIVE_MOB and is
   * judged by the PASSIVE_MOB_KILLS rule, while an unmatched entity falls to OTHER_ENTITY.
   */
  private boolean adminDamageAllowed(Player player, Entity target, Land land) {
    SafeZoneAccess.DamageTarget type = switch (target) {
      case Player ignored -> SafeZoneAccess.DamageTarget.PLAYER;
      case Enemy ignored -> SafeZoneAccess.DamageTarget.HOSTILE_MOB;
      case Animals ignored -> SafeZoneAccess.DamageTarget.PASSIVE_MOB;
      default -> SafeZoneAccess.DamageTarget.OTHER_ENTITY;
    };
    boolean publicAllowed = switch (type) {
      case PLAYER -> plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.PVP);
      case HOSTILE_MOB -> plugin.safeZoneAllows(
          land.id(), SafeZoneProfile.Rule.HOSTILE_MOB_KILLS);
      case PASSIVE_MOB -> plugin.safeZoneAllows(
          land.id(), SafeZoneProfile.Rule.PASSIVE_MOB_KILLS);
      case OTHER_ENTITY -> plugin.safeZoneAllows(land.id(), SafeZoneProfile.Rule.ENTITIES);
    };
    // Member rights can only open OTHER_ENTITY damage; the three mob and player kinds depend
    // solely on the public switch.
    return SafeZoneAccess.damageAllowed(type,
        landManager.permissions(player.getUniqueId(), land.id()), publicAllowed);
  }

  private void handleEntityDamage(Player player, Entity target, Location location,
      Consumer<Boolean> cancellation) {
    Optional<Land> optionalLand = landAt(location);
    if (optionalLand.isEmpty()) {
      return;
    }
    Land land = optionalLand.get();
    boolean administrative = landManager.typeOf(land) == LandType.ADMIN;
    boolean bypass = hasBypass(player);
    if (target instanceof Player victim) {
      // Bypass grants local PvP, but plugin.pvpAllowed at the victim's location is still required
      // even for bypassing players. On Admin Land either the safe-zone PvP rule or
      // combatTags.mayFightInClaim allows the hit; on Player Land the member PvP flag decides.
      boolean localPvp = bypass || (administrative
          ? adminDamageAllowed(player, target, land)
              || combatTags.mayFightInClaim(player, victim)
          : playerLandPvpAllowed(player, victim, land));
      if (!localPvp || !plugin.pvpAllowed(location)) {
        deny(player, land, cancellation);
      }
    } else if (!bypass && (administrative ? !adminDamageAllowed(player, target, land)
        : !playerLandMobDamageAllowed(player, target, land))) {
      deny(player, land, cancellation);
    }
  }

  private boolean hasBypass(Player player) {
    // When the scheduler reports Folia, the bypass is read only if the scheduler owns the player;
    // otherwise bypass counts as off.
    return (!plugin.scheduler().folia() || plugin.scheduler().owns(player))
        && adminBypasses.isEnabled(player);
  }

  /**
   * Applies the independently configurable Private Land PvP flag.
   *
   * @param attacker the offending player
   * @param victim the damaged player
   * @param land the Private Land containing the damaged player
   * @return true when local member PvP is permitted
   */
  private boolean playerLandPvpAllowed(Player attacker, Player victim, Land land) {
    return PlayerClaimInteractionAccess.pvpAllowed(land,
        landManager.personalMember(land.id(), attacker.getUniqueId()),
        landManager.personalMember(land.id(), victim.getUniqueId()));
  }

  /** Applies independently configurable Private Land mob-damage flags. */
  private boolean playerLandMobDamageAllowed(Player player, Entity target, Land land) {
    // Member ENTITIES rights are needed first even when the kill flags are on; then Enemy targets
    // follow the hostile flag, Animals the passive flag, and any other entity is allowed.
    if (!landManager.permissions(player.getUniqueId(), land.id()).entities()) {
      return false;
    }
    LandProtectionSettings settings = land.protectionSettings();
    if (target instanceof Enemy) {
      return settings.hostileMobKills();
    }
    if (target instanceof Animals) {
      return settings.passiveMobKills();
    }
    return true;
  }

  /**
   * Allows piston movement only when the piston, source and destination are
   * unmanaged or inside the same Land Claim.
   */
  private boolean pistonMovementAllowed(
      Block piston, List<Block> blocks, int deltaX, int deltaY, int deltaZ) {
    // Each moved block is checked twice: piston against the block's current spot, then current
    // spot against destination. A piston in claim A pushing an unclaimed block fails the first
    // test; a block in A pushed into claim B's chunk fails the second. An empty list is allowed.
    for (Block block : blocks) {
      Location destination = block.getLocation().add(deltaX, deltaY, deltaZ);
      if (!sameProtectionDomain(piston.getLocation(), block.getLocation())
          || !sameProtectionDomain(block.getLocation(), destination)) {
        return false;
      }
    }
    return true;
  }

  private boolean sameProtectionDomain(Location first, Location second) {
    // Unclaimed locations map to null, so two unclaimed spots count as the same domain, and
    // Objects.equals handles the nulls.
    UUID firstLand = landAt(first).map(Land::id).orElse(null);
    UUID secondLand = landAt(second).map(Land::id).orElse(null);
    return Objects.equals(firstLand, secondLand);
  }

  private ChunkPosition position(Location location) {
    // Shifting right by 4 divides by 16 rounding down, so block x -1 is chunk -1 and x 31 is chunk
    // 1; the world must be non-null, which both callers check first.
    return new ChunkPosition(location.getWorld().getUID(),
        location.getBlockX() >> 4, location.getBlockZ() >> 4);
  }

  private Optional<Land> landAt(Location location) {
    // Locations in non-land worlds have no claim, so nothing there is protected by membership
    // rules.
    if (location.getWorld() == null || !plugin.isLandWorld(location.getWorld())) {
      return Optional.empty();
    }
    return landManager.landAt(position(location));
  }
}
