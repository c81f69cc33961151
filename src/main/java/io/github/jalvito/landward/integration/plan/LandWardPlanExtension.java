/*
 * Exposes land, claim and membership figures to Plan by forwarding every provider to the
 * LandManager passed to the constructor. No figure is computed or cached here, so each one is
 * whatever that manager returns at the moment Plan calls the method. The per-player land name and
 * chunk count carry the "ownsLand" condition, so Plan reads them only for players whose ownsLand
 * returned true. Every per-player provider makes its own lookup.
 */
package io.github.jalvito.landward.integration.plan;

import com.djrapitops.plan.extension.DataExtension;
import com.djrapitops.plan.extension.annotation.BooleanProvider;
import com.djrapitops.plan.extension.annotation.Conditional;
import com.djrapitops.plan.extension.annotation.NumberProvider;
import com.djrapitops.plan.extension.annotation.PluginInfo;
import com.djrapitops.plan.extension.annotation.StringProvider;

import io.github.jalvito.landward.claim.LandManager;
import io.github.jalvito.landward.model.Land;

import java.util.UUID;

/**
 * LandWard's statistics in Plan: land and claim counts for the server, and for each player the
 * land they own and the lands they are a member of.
 */
@PluginInfo(name = "LandWard")
public final class LandWardPlanExtension implements DataExtension {
    /**
     * The only source of every figure; the extension keeps no state of its own.
     */
    private final LandManager lands;

    public LandWardPlanExtension(LandManager lands) {
        this.lands = lands;
    }

    /**
     * Its description counts safe zones too, while the two providers below give player lands and
     * safe zones separately.
     */
    @NumberProvider(text = "Lands", description = "Player lands and safe zones")
    public long totalLandCount() {
        return lands.totalLandCount();
    }

    @NumberProvider(text = "Player lands")
    public long playerLandCount() {
        return lands.playerLandCount();
    }

    @NumberProvider(text = "Safe zones", description = "Administrative lands")
    public long administrativeLandCount() {
        return lands.administrativeLandCount();
    }

    @NumberProvider(text = "Player claimed chunks")
    public long playerClaimCount() {
        return lands.playerClaimCount();
    }

    @NumberProvider(text = "Safe zone chunks", description = "Chunks claimed by administrative lands")
    public long administrativeClaimCount() {
        return lands.administrativeClaimCount();
    }

    @NumberProvider(text = "Land memberships", description = "Members of player lands")
    public long playerMembershipCount() {
        return lands.playerMembershipCount();
    }

    /** The condition for the owned land's name and chunk count. */
    @BooleanProvider(text = "Owns a land", conditionName = "ownsLand")
    public boolean ownsLand(UUID playerUUID) {
        // Looked up on every call and not cached, so ownedLand and ownedChunks below repeat the
        // same lookup.
        return lands.ownedBy(playerUUID).isPresent();
    }

    @Conditional("ownsLand")
    @StringProvider(text = "Land")
    public String ownedLand(UUID playerUUID) {
        // The empty name is used only if the player no longer owns a land by the time of this
        // second lookup, after ownsLand was checked.
        return lands.ownedBy(playerUUID).map(Land::name).orElse("");
    }

    @Conditional("ownsLand")
    @NumberProvider(text = "Land chunks")
    public long ownedChunks(UUID playerUUID) {
        // Two lookups: the player's land, then its chunk count by the land's id. It gives 0 if
        // ownership is gone by this call.
        return lands.ownedBy(playerUUID).map(land -> lands.claimCount(land.id())).orElse(0);
    }

    @NumberProvider(text = "Member of lands", description = "Lands of other owners the player is a member of")
    public long memberLandCount(UUID playerUUID) {
        // Depends only on the player id; it is not conditioned on ownsLand, so players without a
        // land of their own report it too.
        return lands.memberLandCount(playerUUID);
    }
}
