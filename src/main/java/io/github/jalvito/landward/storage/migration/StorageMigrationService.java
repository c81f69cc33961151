/*
 * Copies land data from one storage backend to another of a different type, reports a backend's
 * contents, and empties a backend, writing and re-reading a snapshot backup before importing or
 * clearing. migrate runs migrateVerified through named phases recorded in a MigrationContext, so
 * any failure is rethrown with the phase reached, a scrubbed reason, the backup state and whether
 * an import completed. Snapshots are compared category by category as sets in sameSnapshot, and
 * SnapshotDifference explains a mismatch. A non-empty target is never imported into; it is
 * accepted only when it already matches the source.
 */
package io.github.jalvito.landward.storage.migration;

import io.github.jalvito.landward.blockprotection.ProtectionBackup;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandFeatures;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.LandWarp;
import io.github.jalvito.landward.storage.LandStorage;
import io.github.jalvito.landward.storage.StorageException;
import io.github.jalvito.landward.storage.StorageSnapshot;

import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StorageMigrationService {
    /**
     * Second-level precision alone could repeat a name; backupPath appends a random suffix so two
     * backups in the same second still get distinct files.
     */
    private static final DateTimeFormatter BACKUP_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private final Path backupDirectory;
    private final StorageSnapshotBackup backups;
    private final Clock clock;

    public StorageMigrationService(Path backupDirectory) {
        this(backupDirectory, new StorageSnapshotBackup(), Clock.systemUTC());
    }

    /**
     * Accepts the backup writer and clock as arguments, so a fixed clock can pin the timestamp
     * used in backup file names.
     */
    StorageMigrationService(Path backupDirectory, StorageSnapshotBackup backups, Clock clock) {
        this.backupDirectory = backupDirectory;
        this.backups = backups;
        this.clock = clock;
    }

    /**
     * Wraps any StorageException or RuntimeException from the verified run in a new
     * StorageException whose message summarizes where the run stopped, keeping the original
     * failure as its cause.
     */
    public MigrationResult migrate(LandStorage source, LandStorage target) throws StorageException {
        MigrationContext context = new MigrationContext();
        try {
            return migrateVerified(source, target, context);
        } catch (StorageException | RuntimeException failure) {
            // Puts the message on one line, replaces JDBC URLs, and masks key=value secrets while
            // keeping the key's case, so "PWD: x" becomes "PWD=<redacted>"; a null message becomes
            // the text "null".
            String reason = String.valueOf(failure.getMessage())
                    .replaceAll("[\\r\\n\\t]", " ")
                    .replaceAll("(?i)jdbc:[^\\s;]+", "<JDBC URL omitted>")
                    .replaceAll("(?i)(password|passwd|pwd|token|secret)\\s*[:=]\\s*[^\\s;]+",
                            "$1=<redacted>");
            // Walks the cause chain and appends the SQL state and vendor code of the first
            // SQLException found; if there is none, nothing is added.
            for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
                if (cause instanceof SQLException sql) {
                    reason += "; SQLState=" + sql.getSQLState()
                            + " vendorCode=" + sql.getErrorCode()
                            + " cause=" + sql.getClass().getSimpleName();
                    break;
                }
            }
            throw new StorageException("phase=" + context.phase
                    + " direction=" + source.type() + "->" + target.type()
                    + "; " + reason
                    + "; backup=" + (context.backup == null ? "not created"
                    : context.backup.getFileName() + " ("
                    + (context.backupVerified ? "verified" : "not verified") + ")")
                    + "; source not modified; target="
                    + (context.imported ? "contains imported copy, not activated" : "not activated"),
                    failure);
        }
    }

    /**
     * Updated by migrateVerified as it goes; phase starts at CHECK_TYPES so a failed type check is
     * reported under that name.
     */
    private static final class MigrationContext {
        String phase = "CHECK_TYPES";
        Path backup;
        boolean backupVerified;
        boolean imported;
    }

    /**
     * Steps run in a fixed order: the source is validated and the target inspected before any
     * backup is written, and the backup is read back and compared before the target is touched.
     */
    private MigrationResult migrateVerified(LandStorage source, LandStorage target,
            MigrationContext context) throws StorageException {
        // Types compare case-insensitively, so two backends whose type names differ only in case
        // are refused.
        if (source.type().equalsIgnoreCase(target.type()))
            throw new StorageException("Source and target storage types must differ", null);
        context.phase = "READ_SOURCE";
        StorageSnapshot sourceSnapshot = source.load();
        context.phase = "VALIDATE_SOURCE";
        validate(sourceSnapshot);
        context.phase = "CONNECT_TARGET";
        target.initialize();
        context.phase = "INSPECT_TARGET";
        // Loaded before the backup so the target's prior contents can be judged once the backup is
        // verified.
        StorageSnapshot targetBefore = target.load();
        Path backup = backupPath(source.type() + "-to-" + target.type());
        context.backup = backup;
        context.phase = "WRITE_BACKUP";
        backups.write(backup, sourceSnapshot);
        context.phase = "VERIFY_BACKUP";
        StorageSnapshot backupSnapshot = backups.read(backup);
        // A round trip through the backup file must reproduce the source exactly; otherwise the
        // run stops before anything is written to the target.
        if (!sameSnapshot(sourceSnapshot, backupSnapshot)) throw new StorageException(
                "Backup verification failed: " + SnapshotDifference.describe(sourceSnapshot,
                backupSnapshot), null);
        context.backupVerified = true;
        context.phase = "CHECK_TARGET_CONTENTS";
        // A non-empty target equal to the source counts as already migrated and returns success
        // without importing; any other non-empty target aborts the run.
        if (!isEmpty(targetBefore)) {
            if (sameSnapshot(sourceSnapshot, targetBefore))
                return new MigrationResult(backup, sourceSnapshot.lands().size(),
                        sourceSnapshot.claims().size(), sourceSnapshot.members().size());
            throw new StorageException("Target contains different LandWard data; no data overwritten. "
                    + SnapshotDifference.describe(sourceSnapshot, targetBefore), null);
        }
        context.phase = "IMPORT_TARGET";
        target.importSnapshotAtomically(sourceSnapshot);
        // Set only after the import returns, so a failure inside the import is reported as "not
        // activated" without the imported-copy note.
        context.imported = true;
        context.phase = "READ_TARGET";
        StorageSnapshot targetAfter = target.load();
        context.phase = "VERIFY_TARGET";
        // Re-reading the target confirms that the stored data, not just the import call, matches
        // the source.
        if (!sameSnapshot(sourceSnapshot, targetAfter)) throw new StorageException(
                "Target verification failed: " + SnapshotDifference.describe(sourceSnapshot,
                targetAfter), null);
        return new MigrationResult(backup, sourceSnapshot.lands().size(),
                sourceSnapshot.claims().size(), sourceSnapshot.members().size());
    }

    /**
     * Initializes the backend before loading, so inspecting works even on a backend that has not
     * been set up yet.
     */
    public StorageStatus inspect(LandStorage target) throws StorageException {
        target.initialize();
        StorageSnapshot snapshot = target.load();
        return new StorageStatus(target.type(), snapshot.lands().size(), snapshot.claims().size(),
                snapshot.members().size(), isEmpty(snapshot));
    }

    /**
     * Backs up and verifies the current contents before clearing, then reloads to confirm the
     * target is empty; an already-empty target returns at once with no backup and zero counts.
     */
    public ClearResult clear(LandStorage target) throws StorageException {
        target.initialize();
        StorageSnapshot snapshot = target.load();
        if (isEmpty(snapshot)) return new ClearResult(null, 0, 0, 0, true);
        Path backup = backupPath(target.type() + "-before-clear");
        backups.write(backup, snapshot);
        if (!sameSnapshot(snapshot, backups.read(backup))) throw new StorageException(
                "The target backup could not be verified", null);
        target.clearSnapshotAtomically();
        if (!isEmpty(target.load()))
            throw new StorageException("Target verification failed after clearing", null);
        return new ClearResult(backup, snapshot.lands().size(), snapshot.claims().size(),
                snapshot.members().size(), false);
    }

    /**
     * Builds "landward-<operation lowercased>-<yyyyMMdd-HHmmss>-<first 8 characters of a random
     * UUID>.lwbak" inside the backup directory, with the time read from the injected clock.
     */
    private Path backupPath(String operation) {
        String timestamp = BACKUP_TIME.format(LocalDateTime.now(clock));
        return backupDirectory.resolve("landward-" + operation.toLowerCase(Locale.ROOT)
                + "-" + timestamp + "-" + UUID.randomUUID().toString().substring(0, 8)
                + ".lwbak");
    }

    /**
     * Rejects a source snapshot that could not be stored consistently: duplicate IDs, names,
     * owners, positions or members, and any reference to an unknown land.
     */
    private void validate(StorageSnapshot snapshot) throws StorageException {
        ProtectionBackup.validate(snapshot);
        Set<UUID> landIds = new HashSet<>();
        Set<String> names = new HashSet<>();
        Set<UUID> owners = new HashSet<>();
        Set<UUID> admins = Set.copyOf(snapshot.adminLandIds());
        for (Land land : snapshot.lands()) {
            if (!landIds.add(land.id()))
                throw new StorageException("Source has duplicate land IDs", null);
            // Names are unique regardless of case, so "Home" and "home" clash.
            if (!names.add(land.name().toLowerCase(Locale.ROOT)))
                throw new StorageException("Source has duplicate land names", null);
            // Admin lands are exempt from the one-land-per-owner rule; every other owner may
            // appear only once.
            if (!admins.contains(land.id()) && !owners.add(land.ownerId()))
                throw new StorageException("Source has duplicate player land owners", null);
        }
        if (!landIds.containsAll(admins))
            throw new StorageException("Source references an unknown administrative land", null);
        Map<ChunkPosition, UUID> claimsByPosition = new HashMap<>();
        for (ClaimedChunk claim : snapshot.claims()) {
            if (!landIds.contains(claim.landId()))
                throw new StorageException("Source claim references an unknown land", null);
            // The first land to claim a position is kept; a second claim on the same chunk is an
            // error, even for the same land.
            if (claimsByPosition.putIfAbsent(claim.position(), claim.landId()) != null)
                throw new StorageException("Source has duplicate claim positions", null);
        }
        Set<UUID> featureLands = new HashSet<>();
        Set<UUID> warpIds = new HashSet<>();
        Set<Integer> zoneNumbers = new HashSet<>();
        for (LandFeatures features : snapshot.features()) {
            if (!landIds.contains(features.landId()) || !featureLands.add(features.landId()))
                throw new StorageException("Invalid feature land reference", null);
            // A safe zone may only sit on an admin land, and its number must be unique across the
            // snapshot.
            if (features.safeZone() != null && (!admins.contains(features.landId())
                    || !zoneNumbers.add(features.safeZone().number())))
                throw new StorageException("Invalid Safe Zone identity", null);
            // Warps belong only to player lands and must point into a chunk claimed by that land.
            for (LandWarp warp : features.warps()) {
                // Warp IDs must be unique across all lands, not only within one.
                if (admins.contains(features.landId()) || !warpIds.add(warp.id())
                        || !features.landId().equals(claimsByPosition.get(warp.chunk())))
                    throw new StorageException("Invalid warp destination or identity", null);
            }
        }
        Set<String> memberKeys = new HashSet<>();
        for (LandMember member : snapshot.members()) {
            if (!landIds.contains(member.landId()))
                throw new StorageException("Source member references an unknown land", null);
            // The land:player key allows a player to belong to several lands but only once to
            // each.
            if (!memberKeys.add(member.landId() + ":" + member.playerId()))
                throw new StorageException("Source has duplicate land members", null);
        }
    }

    /**
     * Empty means all seven lists are empty, so a target holding only protections or placements
     * still counts as non-empty.
     */
    private boolean isEmpty(StorageSnapshot snapshot) {
        return snapshot.lands().isEmpty() && snapshot.claims().isEmpty()
                && snapshot.members().isEmpty() && snapshot.adminLandIds().isEmpty()
                && snapshot.features().isEmpty() && snapshot.protections().isEmpty()
                && snapshot.placements().isEmpty();
    }

    /**
     * Order and duplicates are ignored because each list becomes a set, so [a, a, b] matches [b,
     * a]; Set.copyOf throws NullPointerException on a null element.
     */
    private boolean sameSnapshot(StorageSnapshot first, StorageSnapshot second) {
        return Set.copyOf(first.lands()).equals(Set.copyOf(second.lands()))
                && Set.copyOf(first.claims()).equals(Set.copyOf(second.claims()))
                && Set.copyOf(first.members()).equals(Set.copyOf(second.members()))
                && Set.copyOf(first.adminLandIds()).equals(Set.copyOf(second.adminLandIds()))
                && Set.copyOf(first.features()).equals(Set.copyOf(second.features()))
                && Set.copyOf(first.protections()).equals(Set.copyOf(second.protections()))
                && Set.copyOf(first.placements()).equals(Set.copyOf(second.placements()));
    }

    public record MigrationResult(Path backup, int lands, int claims, int members) {}

    public record StorageStatus(String type, int lands, int claims, int members, boolean empty) {}

    /**
     * alreadyEmpty is true only on the early return, where backup is null and the counts are zero.
     */
    public record ClearResult(Path backup, int lands, int claims, int members, boolean alreadyEmpty) {}
}
