// Stand-in for Plan's com.djrapitops.plan.extension.Caller: only what LandWard calls.
package com.djrapitops.plan.extension;

import java.util.UUID;

/** Asks a registered extension for its values again. */
public interface Caller {
    void updatePlayerData(UUID playerUUID, String playerName);

    void updateServerData();
}
