/*
 * Finds a height at which a player can safely stand at a warp, as a future that is empty when no
 * such height is found. inspectChunks splits the player's footprint by chunk, runs inspect for
 * each piece as a chunk task, and safe combines the pieces into one verdict. If the stored height
 * fails, the highest floor found just below it is tried once more.
 */
package io.github.jalvito.landward.gui;

import io.github.jalvito.landward.model.LandWarp;
import io.github.jalvito.landward.platform.PlatformScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.util.BoundingBox;

/** Confirms a warp still sits on a safe floor. */
final class WarpSafety {
  private static final double MAX_FLOOR_DROP = 1.0;

  private WarpSafety() {}

  static CompletableFuture<OptionalDouble> landingHeight(
      PlatformScheduler scheduler, World world, LandWarp warp) {
    // The feet must be at least one block above the world bottom and the 1.8-tall body must end
    // below the top, or no blocks are read.
    if (world == null
        || warp.y() < world.getMinHeight() + 1
        || warp.y() + 1.8 >= world.getMaxHeight()) {
      return CompletableFuture.completedFuture(OptionalDouble.empty());
    }
    return inspectChunks(scheduler, world, warp, warp.y())
        .thenCompose(
            parts -> {
              if (safe(parts)) return CompletableFuture.completedFuture(OptionalDouble.of(warp.y()));
              // Highest floor from any piece, or negative infinity if none found one; a warp at y
              // 64.5 over a full block yields 64.0 to retry at.
              double fallback =
                  parts.stream().mapToDouble(Part::floor).max().orElse(Double.NEGATIVE_INFINITY);
              // Floors never lie above the tried height, so one equal to warp.y is the height that
              // just failed and is not retried.
              if (fallback < world.getMinHeight() + 1 || fallback >= warp.y()) {
                return CompletableFuture.completedFuture(OptionalDouble.empty());
              }
              return inspectChunks(scheduler, world, warp, fallback)
                  .thenApply(retryParts -> safe(retryParts) ? OptionalDouble.of(fallback) : OptionalDouble.empty());
            });
  }

  private static boolean safe(List<Part> parts) {
    return parts.stream().allMatch(Part::clear) && parts.stream().anyMatch(Part::supported);
  }

  private record Part(boolean clear, boolean supported, double floor) {}

  private static CompletableFuture<List<Part>> inspectChunks(
      PlatformScheduler scheduler, World world, LandWarp warp, double landingY) {
    List<CompletableFuture<Part>> futures = new ArrayList<>();
    // Block columns under the 0.6-wide footprint; at x 15.8 they are 15 and 16, which lie in
    // chunks 0 and 1, so two tasks run.
    int minX = (int) Math.floor(warp.x() - 0.3);
    int maxX = (int) Math.floor(warp.x() + 0.3);
    int minZ = (int) Math.floor(warp.z() - 0.3);
    int maxZ = (int) Math.floor(warp.z() + 0.3);
    for (int chunkX = minX >> 4; chunkX <= (maxX >> 4); chunkX++) {
      for (int chunkZ = minZ >> 4; chunkZ <= (maxZ >> 4); chunkZ++) {
        int startX = Math.max(minX, chunkX << 4);
        int endX = Math.min(maxX, (chunkX << 4) + 15);
        int startZ = Math.max(minZ, chunkZ << 4);
        int endZ = Math.min(maxZ, (chunkZ << 4) + 15);
        futures.add(
            scheduler.atChunk(
                world, chunkX, chunkZ, () -> inspect(world, warp, landingY, startX, endX, startZ, endZ)));
      }
    }
    // Fails if any chunk task fails; otherwise each join returns at once and the results keep the
    // loop order.
    return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
        .thenApply(ignored -> futures.stream().map(CompletableFuture::join).toList());
  }

  private static Part inspect(
      World world,
      LandWarp warp,
      double landingY,
      int startX,
      int endX,
      int startZ,
      int endZ) {
    // Outside the world border the piece reports blocked, unsupported and floorless.
    if (!world.getWorldBorder().isInside(new Location(world, warp.x(), landingY, warp.z()))) {
      return new Part(false, false, Double.NEGATIVE_INFINITY);
    }
    BoundingBox player =
        new BoundingBox(
            warp.x() - 0.299999,
            landingY + 1.0E-7,
            warp.z() - 0.299999,
            warp.x() + 0.299999,
            landingY + 1.8 - 1.0E-7,
            warp.z() + 0.299999);
    // A thin slab just under the feet: any collision shape reaching into it supports the player,
    // including a block whose top equals the landing height.
    BoundingBox support =
        new BoundingBox(
            player.getMinX(), landingY - 0.06, player.getMinZ(), player.getMaxX(), landingY + 1.0E-7, player.getMaxZ());
    boolean clear = true;
    boolean supported = false;
    double floor = Double.NEGATIVE_INFINITY;
    // Scans from two blocks below the feet up to the head; at landing height 64.0 that is y 62 to
    // 65.
    int minBlockY = Math.max(world.getMinHeight(), (int) Math.floor(landingY) - 2);
    int maxBlockY = (int) Math.floor(player.getMaxY());
    for (int x = startX; x <= endX; x++) {
      for (int z = startZ; z <= endZ; z++) {
        for (int y = minBlockY; y <= maxBlockY; y++) {
          Block block = world.getBlockAt(x, y, z);
          BoundingBox blockBox = new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
          // Hazards are tested against the whole block cell, not its collision shape, so fire and
          // other blocks without collision still count.
          if ((player.overlaps(blockBox) || support.overlaps(blockBox))
              && (block.isLiquid() || dangerous(block.getType()))) {
            clear = false;
          }
          for (BoundingBox shape : block.getCollisionShape().getBoundingBoxes()) {
            shape.shift(x, y, z);
            if (shape.overlaps(player)) clear = false;
            if (shape.overlaps(support)) supported = true;
            double shapeTop = shape.getMaxY();
            // The floor is the highest shape top at most MAX_FLOOR_DROP below the landing height
            // whose horizontal extent overlaps the footprint.
            if (shapeTop > floor
                && shapeTop <= landingY
                && landingY - shapeTop <= MAX_FLOOR_DROP
                && shape.getMinX() < player.getMaxX()
                && shape.getMaxX() > player.getMinX()
                && shape.getMinZ() < player.getMaxZ()
                && shape.getMaxZ() > player.getMinZ()) {
              floor = shapeTop;
            }
          }
        }
      }
    }
    return new Part(clear, supported, floor);
  }

  private static boolean dangerous(Material material) {
    return switch (material) {
      case FIRE,
          SOUL_FIRE,
          LAVA,
          MAGMA_BLOCK,
          CAMPFIRE,
          SOUL_CAMPFIRE,
          CACTUS,
          SWEET_BERRY_BUSH,
          POWDER_SNOW,
          WITHER_ROSE -> true;
      default -> false;
    };
  }
}
