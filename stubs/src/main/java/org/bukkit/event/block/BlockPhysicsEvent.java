// Stand-in for Paper's org.bukkit.event.block.BlockPhysicsEvent: only what LandWard calls.
package org.bukkit.event.block;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class BlockPhysicsEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BlockData changed;
    private final Block sourceBlock;
    private boolean cancelled;

    public BlockPhysicsEvent(Block block, BlockData changed) {
        this(block, changed, block);
    }

    public BlockPhysicsEvent(Block block, BlockData changed, Block sourceBlock) {
        super(block);
        this.changed = changed;
        this.sourceBlock = sourceBlock;
    }

    /** The block whose change caused this update. */
    public Block getSourceBlock() {
        return sourceBlock;
    }

    public Material getChangedType() {
        return changed.getMaterial();
    }

    public BlockData getChangedBlockData() {
        return changed;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
