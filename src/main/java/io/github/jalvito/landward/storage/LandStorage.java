/*
 * Storage contract for lands, claims, members, block protections and land features; each operation
 * reports failure as StorageException. Most methods must be implemented. The three default write
 * methods throw, so a backend that does not override them rejects block-protection and feature
 * writes instead of accepting them. close does nothing unless overridden, which lets
 * try-with-resources work with any backend.
 */
package io.github.jalvito.landward.storage;

import io.github.jalvito.landward.blockprotection.BlockKey;
import io.github.jalvito.landward.blockprotection.BlockPlacement;
import io.github.jalvito.landward.blockprotection.BlockProtection;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandFeatures;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.LandProtectionSettings;
import io.github.jalvito.landward.model.MemberPermissions;

import java.util.List;
import java.util.UUID;

public interface LandStorage extends AutoCloseable {
    void initialize() throws StorageException;

    StorageSnapshot load() throws StorageException;

    void importSnapshotAtomically(StorageSnapshot snapshot) throws StorageException;

    void clearSnapshotAtomically() throws StorageException;

    void insertLand(Land land) throws StorageException;

    void insertLandWithClaim(Land land, ClaimedChunk spawnClaim) throws StorageException;

    /**
     * The default ignores every argument, including the admin flag, and always throws.
     */
    default void insertLandWithFeatures(Land land, ClaimedChunk claim,
            LandFeatures features, boolean admin) throws StorageException {
        throw new StorageException("Atomic land features are unsupported by this storage", null);
    }

    void insertAdminLandWithClaim(Land land, ClaimedChunk spawnClaim) throws StorageException;

    void updateLandName(UUID landId, String name) throws StorageException;

    void updateLandOwner(UUID landId, UUID owner) throws StorageException;

    void updateLandMemberPermissions(UUID landId, MemberPermissions permissions) throws StorageException;

    void updateAllMemberPermissions(UUID landId, MemberPermissions permissions) throws StorageException;

    void updateLandProtectionSettings(UUID landId, LandProtectionSettings settings) throws StorageException;

    void insertClaim(ClaimedChunk claim) throws StorageException;

    void deleteClaim(ClaimedChunk claim) throws StorageException;

    void deleteLand(UUID landId) throws StorageException;

    void insertMember(LandMember member) throws StorageException;

    void updateMember(LandMember member) throws StorageException;

    void deleteMember(UUID landId, UUID playerId) throws StorageException;

    /**
     * Takes four batches in one call: protections to save, protection ids to remove, placements to
     * record, and block positions to forget.
     */
    default void writeBlockProtections(List<BlockProtection> saves, List<UUID> removes,
            List<BlockPlacement> placements, List<BlockKey> forget) throws StorageException {
        throw new StorageException("Block protection persistence unsupported", null);
    }

    String type();

    default void updateFeatures(LandFeatures features) throws StorageException {
        throw new StorageException("Feature persistence is unsupported by this storage", null);
    }

    @Override
    default void close() throws StorageException {
    }
}
