// Stand-in for Paper's org.bukkit.GameEvent: only what LandWard calls.
package org.bukkit;

public final class GameEvent implements Keyed {
    public static final GameEvent BLOCK_OPEN = new GameEvent("block_open");
    public static final GameEvent BLOCK_CLOSE = new GameEvent("block_close");
    private final NamespacedKey key;

    private GameEvent(String name) {
        key = NamespacedKey.minecraft(name);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
