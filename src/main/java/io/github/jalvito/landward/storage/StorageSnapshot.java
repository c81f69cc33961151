/*
 * Holds the full contents of one storage backend as seven lists, which migration, backup and
 * clearing pass around and compare as a whole.
 */
package io.github.jalvito.landward.storage;

import io.github.jalvito.landward.blockprotection.BlockPlacement;
import io.github.jalvito.landward.blockprotection.BlockProtection;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandFeatures;
import io.github.jalvito.landward.model.LandMember;

import java.util.List;
import java.util.UUID;

public record StorageSnapshot(List<Land> lands, List<ClaimedChunk> claims,
        List<LandMember> members, List<UUID> adminLandIds, List<LandFeatures> features,
        List<BlockProtection> protections, List<BlockPlacement> placements) {
    /**
     * Fills protections and placements with empty immutable lists, so such a snapshot counts as
     * empty in those categories and compares equal to any other empty list.
     */
    public StorageSnapshot(List<Land> lands, List<ClaimedChunk> claims, List<LandMember> members,
            List<UUID> adminLandIds, List<LandFeatures> features) {
        this(lands, claims, members, adminLandIds, features, List.of(), List.of());
    }

    /**
     * Chains through the five-argument constructor, so features, protections and placements all
     * end up empty.
     */
    public StorageSnapshot(List<Land> lands, List<ClaimedChunk> claims, List<LandMember> members,
            List<UUID> adminLandIds) {
        this(lands, claims, members, adminLandIds, List.of());
    }
}
