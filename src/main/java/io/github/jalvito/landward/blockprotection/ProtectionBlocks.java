/*
 * Turns Bukkit blocks into protection keys and units. supported() lists the materials that may be
 * protected. part() returns the block's key, its material name and the full unit, which adds the
 * other door half or the other half of a double chest. It also returns a shape string combining
 * the material with orientation details.
 */
package io.github.jalvito.landward.blockprotection;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;

public final class ProtectionBlocks {
  private ProtectionBlocks() {}

  public static BlockKey key(final Block b) {
    return new BlockKey(b.getWorld().getUID(), b.getX(), b.getY(), b.getZ());
  }

  public static boolean supported(final Material m) {
    return m == Material.CHEST
        || m == Material.TRAPPED_CHEST
        || Tag.COPPER_CHESTS.isTagged(m)
        || m == Material.BARREL
        || Tag.SHULKER_BOXES.isTagged(m)
        || Tag.DOORS.isTagged(m)
        || Tag.TRAPDOORS.isTagged(m)
        || Tag.FENCE_GATES.isTagged(m)
        || m == Material.LEVER
        || Tag.BUTTONS.isTagged(m);
  }

  public record Part(BlockKey key, String material, List<BlockKey> unit, String shape) {}

  public static Part part(final Block b) {
    // part() throws for unsupported materials, so callers check supported() first.
    if (!supported(b.getType())) throw new IllegalArgumentException("unsupported");
    final BlockKey key = key(b);
    final ArrayList<BlockKey> unit = new ArrayList<>();
    unit.add(key);
    BlockData data = b.getBlockData();
    var shape = b.getType().name();
    if (data instanceof Door d) {
      unit.add(
          new BlockKey(
              key.world(),
              key.x(),
              key.y() + (d.getHalf() == Bisected.Half.TOP ? -1 : 1),
              key.z()));
      // Shape adds facing and hinge; for a single chest or any other block it stays the bare
      // material name.
      shape = shape + ":" + d.getFacing() + ":" + d.getHinge();
    } else if (data instanceof Chest c && c.getType() != Chest.Type.SINGLE) {
      // Direction from this half towards the other half of a double chest.
      var face =
          switch (c.getFacing()) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            // Facings other than the four horizontal ones are rejected.
            default -> throw new IllegalArgumentException("unsupported");
          };
      if (c.getType() == Chest.Type.RIGHT) face = face.getOppositeFace();
      unit.add(
          new BlockKey(
              key.world(), key.x() + face.getModX(), key.y(), key.z() + face.getModZ()));
      shape = shape + ":" + c.getFacing();
    }
    // The unit list is unmodifiable and always starts with the block's own key.
    return new Part(key, b.getType().name(), List.copyOf(unit), shape);
  }
}
