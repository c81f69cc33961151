// Stand-in server internals: block data (doors, chests, switches, gates) and block states (containers hold inventories).
package io.github.jalvito.landward.standin;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Switch;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Blocks {
    private static final Set<BlockFace> HORIZONTAL = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH,
            BlockFace.WEST);

    private Blocks() {
    }

    public static BlockData create(Material type) {
        if (Tag.DOORS.isTagged(type)) {
            return new DoorData(type);
        }
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST || Tag.COPPER_CHESTS.isTagged(type)) {
            return new ChestData(type);
        }
        if (type == Material.LEVER || Tag.BUTTONS.isTagged(type)) {
            return new SwitchData(type);
        }
        if (Tag.TRAPDOORS.isTagged(type) || Tag.FENCE_GATES.isTagged(type)) {
            return new GateData(type);
        }
        return new Data(type);
    }

    /** Block data from its text form, as getAsString writes it: minecraft:oak_door[facing=north,half=lower,...]. */
    public static BlockData parse(String text) {
        int open = text.indexOf('[');
        String name = open < 0 ? text : text.substring(0, open);
        BlockData data = create(Material.matchMaterial(name));
        if (open < 0) {
            return data;
        }
        for (String property : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] pair = property.split("=", 2);
            String value = pair[1].toUpperCase(Locale.ROOT);
            switch (pair[0]) {
                case "facing" -> ((Directional) data).setFacing(BlockFace.valueOf(value));
                case "type" -> ((Chest) data).setType(Chest.Type.valueOf(value));
                case "half" -> ((Door) data).setHalf(value.equals("UPPER") ? Door.Half.TOP : Door.Half.BOTTOM);
                case "hinge" -> ((Door) data).setHinge(Door.Hinge.valueOf(value));
                case "open" -> ((Openable) data).setOpen(Boolean.parseBoolean(pair[1]));
                case "powered" -> ((Powerable) data).setPowered(Boolean.parseBoolean(pair[1]));
                case "face" -> ((Switch) data).setAttachedFace(Switch.AttachedFace.valueOf(value));
                default -> {
                }
            }
        }
        return data;
    }

    /** The inventory type and size of a container block, or null for other blocks. */
    public static InventoryType containerType(Material type) {
        return switch (type) {
            case CHEST, TRAPPED_CHEST, COPPER_CHEST, EXPOSED_COPPER_CHEST -> InventoryType.CHEST;
            case BARREL -> InventoryType.BARREL;
            case SHULKER_BOX -> InventoryType.SHULKER_BOX;
            case HOPPER -> InventoryType.HOPPER;
            case DISPENSER -> InventoryType.DISPENSER;
            case DROPPER -> InventoryType.DROPPER;
            case FURNACE -> InventoryType.FURNACE;
            default -> null;
        };
    }

    public static BlockState state(Block block) {
        InventoryType container = containerType(block.getType());
        if (container == InventoryType.HOPPER) {
            return new HopperState(block, container);
        }
        return container == null ? new State(block) : new ContainerState(block, container);
    }

    /** The other half of a double chest, or null. */
    public static Block chestPartner(Block block) {
        if (!(block.getBlockData() instanceof Chest chest) || chest.getType() == Chest.Type.SINGLE) {
            return null;
        }
        BlockFace side = clockwise(chest.getFacing());
        Block partner = block.getRelative(chest.getType() == Chest.Type.LEFT ? side : side.getOppositeFace());
        return partner.getType() == block.getType() && partner.getBlockData() instanceof Chest other
                && other.getFacing() == chest.getFacing() && other.getType() != chest.getType()
                && other.getType() != Chest.Type.SINGLE ? partner : null;
    }

    public static BlockFace clockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            default -> face;
        };
    }

    static class Data implements BlockData {
        private final Material material;

        Data(Material material) {
            this.material = material;
        }

        @Override
        public Material getMaterial() {
            return material;
        }

        String properties() {
            return "";
        }

        @Override
        public String getAsString() {
            String properties = properties();
            return material.getKey() + (properties.isEmpty() ? "" : "[" + properties + "]");
        }

        @Override
        public Data clone() {
            try {
                return (Data) super.clone();
            } catch (CloneNotSupportedException impossible) {
                throw new AssertionError(impossible);
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BlockData data && data.getAsString().equals(getAsString());
        }

        @Override
        public int hashCode() {
            return getAsString().hashCode();
        }

        @Override
        public String toString() {
            return getAsString();
        }
    }

    static class DirectionalData extends Data implements Directional {
        private BlockFace facing = BlockFace.NORTH;

        DirectionalData(Material material) {
            super(material);
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            if (!HORIZONTAL.contains(facing)) {
                throw new IllegalArgumentException("Invalid face " + facing);
            }
            this.facing = facing;
        }

        @Override
        public Set<BlockFace> getFaces() {
            return HORIZONTAL;
        }

        @Override
        String properties() {
            return "facing=" + name(facing);
        }
    }

    static final class ChestData extends DirectionalData implements Chest {
        private Type type = Type.SINGLE;

        ChestData(Material material) {
            super(material);
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public void setType(Type type) {
            this.type = type;
        }

        @Override
        String properties() {
            return super.properties() + ",type=" + name(type);
        }
    }

    static final class DoorData extends GateData implements Door {
        private Half half = Half.BOTTOM;
        private Hinge hinge = Hinge.LEFT;

        DoorData(Material material) {
            super(material);
        }

        @Override
        public Half getHalf() {
            return half;
        }

        @Override
        public void setHalf(Half half) {
            this.half = half;
        }

        @Override
        public Hinge getHinge() {
            return hinge;
        }

        @Override
        public void setHinge(Hinge hinge) {
            this.hinge = hinge;
        }

        @Override
        String properties() {
            return super.properties() + ",half=" + (half == Half.TOP ? "upper" : "lower") + ",hinge=" + name(hinge);
        }
    }

    /** Trapdoors and fence gates; doors add their half and hinge. */
    static class GateData extends DirectionalData implements Openable, Powerable {
        private boolean open;
        private boolean powered;

        GateData(Material material) {
            super(material);
        }

        @Override
        public boolean isOpen() {
            return open;
        }

        @Override
        public void setOpen(boolean open) {
            this.open = open;
        }

        @Override
        public boolean isPowered() {
            return powered;
        }

        @Override
        public void setPowered(boolean powered) {
            this.powered = powered;
        }

        @Override
        String properties() {
            return super.properties() + ",open=" + open + ",powered=" + powered;
        }
    }

    /** Levers and buttons; placed on the floor unless told otherwise. */
    static final class SwitchData extends DirectionalData implements Switch {
        private AttachedFace face = AttachedFace.FLOOR;
        private boolean powered;

        SwitchData(Material material) {
            super(material);
        }

        @Override
        public AttachedFace getAttachedFace() {
            return face;
        }

        @Override
        public void setAttachedFace(AttachedFace face) {
            this.face = face;
        }

        @Override
        public boolean isPowered() {
            return powered;
        }

        @Override
        public void setPowered(boolean powered) {
            this.powered = powered;
        }

        @Override
        String properties() {
            return "face=" + name(face) + "," + super.properties() + ",powered=" + powered;
        }
    }

    private static String name(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /** A snapshot of a block; update writes it back. */
    static class State implements BlockState {
        private final Block block;
        private final BlockData data;

        State(Block block) {
            this(block, block.getBlockData());
        }

        /** The block as it would be with other data (a spread or growth to come). */
        State(Block block, BlockData data) {
            this.block = block;
            this.data = data;
        }

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public Material getType() {
            return data.getMaterial();
        }

        @Override
        public BlockData getBlockData() {
            return data.clone();
        }

        @Override
        public World getWorld() {
            return block.getWorld();
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }

        @Override
        public int getX() {
            return block.getX();
        }

        @Override
        public int getY() {
            return block.getY();
        }

        @Override
        public int getZ() {
            return block.getZ();
        }

        @Override
        public boolean update(boolean force) {
            return update(force, true);
        }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!force && block.getType() != getType()) {
                return false;
            }
            block.setBlockData(data, applyPhysics);
            return true;
        }
    }

    /** A container: its inventory lives in the world while the block stays; a double chest shows both halves. */
    static class ContainerState extends State implements InventoryHolder {
        private final InventoryType type;

        ContainerState(Block block, InventoryType type) {
            super(block);
            this.type = type;
        }

        /** This block's own inventory. */
        public Inventory getBlockInventory() {
            return getWorld().containerInventory(getBlock(),
                    () -> new Inventory(this, type, type.getDefaultSize(), title(getType())));
        }

        @Override
        public Inventory getInventory() {
            Block partner = Blocks.chestPartner(getBlock());
            if (partner == null) {
                return getBlockInventory();
            }
            ContainerState other = (ContainerState) Blocks.state(partner);
            boolean left = ((Chest) getBlockData()).getType() == Chest.Type.LEFT;
            DoubleChest holder = new DoubleChest(left ? this : other, left ? other : this);
            Inventory combined = new Inventory(holder, InventoryType.CHEST, 54, "Large Chest");
            Inventory first = ((ContainerState) holder.getLeftSide()).getBlockInventory();
            Inventory second = ((ContainerState) holder.getRightSide()).getBlockInventory();
            for (int i = 0; i < 27; i++) {
                combined.setItem(i, first.getItem(i));
                combined.setItem(27 + i, second.getItem(i));
            }
            holder.setInventory(combined);
            return combined;
        }

        private static String title(Material type) {
            String[] words = type.name().toLowerCase(Locale.ROOT).split("_");
            StringBuilder title = new StringBuilder();
            for (String word : words) {
                title.append(title.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1));
            }
            return title.toString();
        }
    }

    static final class HopperState extends ContainerState implements Hopper {
        HopperState(Block block, InventoryType type) {
            super(block, type);
        }
    }
}
