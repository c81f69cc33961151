// Stand-in for Paper's org.bukkit.block.data.type.Chest: only what LandWard calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

public interface Chest extends Directional {
    Type getType();

    void setType(Type type);

    enum Type {
        SINGLE, LEFT, RIGHT
    }
}
