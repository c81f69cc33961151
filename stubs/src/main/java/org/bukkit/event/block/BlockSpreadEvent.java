// Stand-in for Paper's org.bukkit.event.block.BlockSpreadEvent: only what LandWard calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Fire, grass or growth reaching the event's block from the source block. */
public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    /**
     * This stub extends BlockEvent directly, unlike Bukkit, where BlockSpreadEvent extends
     * BlockFormEvent and so BlockGrowEvent; instanceof checks against those types fail here.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final Block source;
    private final BlockState newState;
    private boolean cancelled;

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block);
        this.source = source;
        this.newState = newState;
    }

    public Block getSource() {
        return source;
    }

    public BlockState getNewState() {
        return newState;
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
