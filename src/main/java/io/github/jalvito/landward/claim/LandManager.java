/*
 * Keeps an in-memory mirror of lands, chunk claims, members, per-land features (environment,
 * warps, safe-zone profile) and personal block protections, and sends every change through
 * LandStorage. load rebuilds all the maps from one storage snapshot. The synchronized mutators
 * check their preconditions against the maps, write to storage, and only then update the maps, so
 * a StorageException from the write ends the call before the matching map entries change. Player
 * lands are indexed by owner; administrative lands (safe zones) are listed in
 * administrativeLandIds, get a random owner id and are kept out of the owner index. Expected
 * refusals come back as status records, while the warp and protection methods refuse by throwing
 * IllegalArgumentException.
 */
package io.github.jalvito.landward.claim;

import io.github.jalvito.landward.blockprotection.BlockKey;
import io.github.jalvito.landward.blockprotection.BlockPlacement;
import io.github.jalvito.landward.blockprotection.BlockProtection;
import io.github.jalvito.landward.blockprotection.ProtectionActor;
import io.github.jalvito.landward.blockprotection.ProtectionBackup;
import io.github.jalvito.landward.blockprotection.ProtectionIndex;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.EnvironmentSettings;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandFeatures;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.LandProtectionSettings;
import io.github.jalvito.landward.model.LandType;
import io.github.jalvito.landward.model.LandWarp;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.model.SafeZoneProfile;
import io.github.jalvito.landward.storage.LandStorage;
import io.github.jalvito.landward.storage.StorageException;
import io.github.jalvito.landward.storage.StorageSnapshot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

public final class LandManager {
    /**
     * Called with (landId, chunk) when one chunk leaves a land and with (landId, null) when a
     * whole land is deleted, before the protection index is pruned. The default does nothing.
     */
    private BiConsumer<UUID, ChunkPosition> personalCleanup = (_, _) -> {
    };

    /**
     * Synchronized like the mutators, so the callback cannot be swapped while a delete or unclaim
     * is running it.
     */
    public synchronized void personalCleanup(BiConsumer<UUID, ChunkPosition> cleanup) {
        personalCleanup = cleanup;
    }

    /**
     * Holds both block placements (who placed which block, looked up by position) and block
     * protections (locks, looked up by id or by block). Pruned here whenever chunks or lands go
     * away.
     */
    private final ProtectionIndex personalProtections = new ProtectionIndex();

    /**
     * Returns the live index that this manager mutates, not a copy.
     */
    public ProtectionIndex personalProtections() {
        return personalProtections;
    }
    /**
     * Accepts 3 to 24 characters made of letters, digits, spaces, underscores or hyphens. For
     * example "North Farm" and "base_2" match, while "ab" is too short and "Land!" has a
     * disallowed character. Callers strip the input first, so outer whitespace never counts toward
     * the length.
     */
    private static final Pattern VALID_NAME = Pattern.compile("^[\\p{L}\\p{N} _-]{3,24}$");
    /**
     * Environment reported for a land that has no stored features row.
     */
    private static final EnvironmentSettings LEGACY_ENVIRONMENT = EnvironmentSettings.legacy();

    /**
     * Not final because replaceStorage swaps the backend at runtime.
     */
    private LandStorage storage;
    /**
     * Permissions copied into each new land's memberPermissions: the player set in create, the
     * administrative set in the safe-zone creators.
     */
    private MemberPermissions playerMemberDefaults;
    private MemberPermissions administrativeMemberDefaults;
    /**
     * Primary index. The other maps key on land ids, and load rejects claims or members whose land
     * is not in this map.
     */
    private final Map<UUID, Land> landsById =
            new ConcurrentHashMap<>();
    /**
     * A land missing here is treated by features() as having the legacy environment and no warps.
     */
    private final Map<UUID, LandFeatures> featuresByLand = new ConcurrentHashMap<>();
    private EnvironmentSettings playerEnvironmentDefaults = EnvironmentSettings.defaults(false);
    private EnvironmentSettings adminEnvironmentDefaults = EnvironmentSettings.defaults(true);

    /**
     * Affects only lands created afterwards. Existing lands keep the environment stored in their
     * features.
     */
    public synchronized void environmentDefaults(
            EnvironmentSettings player, EnvironmentSettings admin) {
        playerEnvironmentDefaults = player; adminEnvironmentDefaults = admin;
    }

    /**
     * Owner id to land, for player lands only, so an owner holds at most one player land and
     * create refuses a second one.
     */
    private final Map<UUID, Land> landsByOwner =
            new ConcurrentHashMap<>();
    /**
     * Lower-cased name to land, shared by player and administrative lands, so names stay unique
     * without regard to case across both kinds.
     */
    private final Map<String, Land> landsByName =
            new ConcurrentHashMap<>();
    /**
     * Chunk to the id of the land that claims it. Each chunk has at most one claimant.
     */
    private final Map<ChunkPosition, UUID> claims =
            new ConcurrentHashMap<>();
    /**
     * Per-land claim totals, kept in step with the claims map so claimCount does not have to scan.
     * Every path that adds or removes a claim also updates this map.
     */
    private final Map<UUID, Integer> claimCounts =
            new ConcurrentHashMap<>();
    /**
     * Land id to (player id to permissions). Owners are not stored here: addMember refuses the
     * owner, and transferOwnership removes the new owner's entry.
     */
    private final Map<UUID, Map<UUID, MemberPermissions>> membersByLand =
            new ConcurrentHashMap<>();
    /**
     * Being listed here is the whole test that typeOf uses to call a land ADMIN.
     */
    private final Set<UUID> administrativeLandIds = ConcurrentHashMap.newKeySet();

    /**
     * Both kinds of land start with FULL member permissions.
     */
    public LandManager(LandStorage storage) {
        this(storage, MemberPermissions.FULL, MemberPermissions.FULL);
    }

    /**
     * requireNonNull throws NullPointerException naming the missing default.
     */
    public LandManager(
            LandStorage storage,
            MemberPermissions playerMemberDefaults,
            MemberPermissions administrativeMemberDefaults) {
        this.storage = storage;
        this.playerMemberDefaults = Objects.requireNonNull(playerMemberDefaults, "playerMemberDefaults");
        this.administrativeMemberDefaults = Objects.requireNonNull(administrativeMemberDefaults, "administrativeMemberDefaults");
    }

    /**
     * Changes only the defaults for lands created later. Existing lands keep their own
     * memberPermissions, and addMember reads those, not these fields.
     */
    public synchronized void memberDefaults(
            MemberPermissions playerDefaults, MemberPermissions adminDefaults) {
        playerMemberDefaults = Objects.requireNonNull(playerDefaults, "playerDefaults");
        administrativeMemberDefaults = Objects.requireNonNull(adminDefaults, "adminDefaults");
    }

    /**
     * Validates the snapshot's protections before clearing anything, then reloads protections,
     * features, admin ids, lands, claims and members, in that order. Admin ids must be in place
     * before lands are read, and lands before claims and members, because each later step checks
     * against the earlier ones.
     */
    public synchronized void load() throws StorageException {
        StorageSnapshot snapshot = storage.load();
        ProtectionBackup.validate(snapshot);
        personalProtections.clear();
        snapshot.placements().forEach(personalProtections::put);
        snapshot.protections().forEach(personalProtections::put);
        landsById.clear();
        featuresByLand.clear();
        for (LandFeatures f : snapshot.features()) featuresByLand.put(f.landId(), f);
        landsByOwner.clear();
        landsByName.clear();
        claims.clear();
        claimCounts.clear();
        membersByLand.clear();
        administrativeLandIds.clear();
        // Filled before the land loop so that administrative lands can be kept out of
        // landsByOwner.
        administrativeLandIds.addAll(snapshot.adminLandIds());

        for (Land land : snapshot.lands()) {
            landsById.put(land.id(), land);
            // If two player lands in a snapshot shared an owner, the later one in the list would
            // hold the owner entry.
            if (!administrativeLandIds.contains(land.id())) landsByOwner.put(land.ownerId(), land);
            landsByName.put(normalizedName(land.name()), land);
        }

        for (ClaimedChunk claim : snapshot.claims()) {
            // A claim that points at a land missing from the snapshot aborts the load with
            // StorageException.
            if (!landsById.containsKey(claim.landId())) throw new StorageException("Claim references an unknown land: " + claim.landId(), null);
            claims.put(claim.position(), claim.landId());
            // Counts are rebuilt one claim at a time. For a land with three claims, merge yields
            // 1, then 2, then 3.
            claimCounts.merge(claim.landId(), 1, Integer::sum);
        }
        for (LandMember member : snapshot.members()) {
            if (!landsById.containsKey(member.landId())) throw new StorageException("Member references an unknown land: " + member.landId(), null);
            // The inner map for a land is created when its first member is read.
            membersByLand
                    .computeIfAbsent(member.landId(), _ -> new ConcurrentHashMap<>())
                    .put(member.playerId(), member.permissions());
        }
    }

    /**
     * Swaps only the backend. The maps keep their current contents until load is called against
     * the new storage.
     */
    public synchronized void replaceStorage(LandStorage replacement) {
        this.storage = Objects.requireNonNull(replacement, "replacement");
    }

    /**
     * Checks run in this order: name format, whether the caller already owns a land, name taken,
     * chunk taken. Each refusal returns the conflicting land where there is one. One storage call
     * then writes the land, its first claim and its features, with false marking it as a player
     * land.
     */
    public synchronized CreateResult create(UUID ownerId, String requestedName, ChunkPosition initialPosition)
            throws StorageException {
        // Stripped before validation and storage, so "  Home  " is stored as "Home".
        String name = requestedName.strip();
        if (!VALID_NAME.matcher(name).matches()) {
            return new CreateResult(CreateStatus.INVALID_NAME, null);
        }
        if (landsByOwner.containsKey(ownerId)) {
            return new CreateResult(CreateStatus.ALREADY_OWNER, landsByOwner.get(ownerId));
        }
        // The comparison ignores case, so "home" collides with an existing "Home".
        if (landsByName.containsKey(normalizedName(name))) {
            return new CreateResult(CreateStatus.NAME_TAKEN, landsByName.get(normalizedName(name)));
        }

        UUID claimedBy = claims.get(initialPosition);
        if (claimedBy != null) {
            return new CreateResult(CreateStatus.CHUNK_ALREADY_CLAIMED, landsById.get(claimedBy));
        }

        // A new land gets a random id, the current player member defaults, and default protection
        // settings.
        Land land = new Land(UUID.randomUUID(), ownerId, name, Instant.now(),
                playerMemberDefaults, LandProtectionSettings.DEFAULT);
        LandFeatures features = new LandFeatures(
                land.id(), playerEnvironmentDefaults, List.of());
        storage.insertLandWithFeatures(
                land, new ClaimedChunk(initialPosition, land.id()), features, false);
        landsById.put(land.id(), land);
        landsByOwner.put(ownerId, land);
        landsByName.put(normalizedName(name), land);
        featuresByLand.put(land.id(), features);
        claims.put(initialPosition, land.id());
        // The initial chunk is the land's only claim, so the count starts at 1.
        claimCounts.put(land.id(), 1);
        return new CreateResult(CreateStatus.CREATED, land);
    }

    /**
     * A negative maximumChunks means no limit. Adjacency is enforced only when requireAdjacent is
     * set and the land already has chunks.
     */
    public synchronized ClaimResult claim(
            UUID ownerId, ChunkPosition position, int maximumChunks, boolean requireAdjacent)
            throws StorageException {
        Land land = landsByOwner.get(ownerId);
        if (land == null) {
            return new ClaimResult(ClaimStatus.NO_LAND, null, 0);
        }

        UUID existingLandId = claims.get(position);
        if (existingLandId != null) {
            // The claimCount returned is always that of the caller's land, even when the chunk
            // belongs to another land.
            return new ClaimResult(
                    existingLandId.equals(land.id()) ? ClaimStatus.ALREADY_YOURS : ClaimStatus.ALREADY_CLAIMED,
                    landsById.get(existingLandId),
                    claimCount(land.id()));
        }

        int currentCount = claimCount(land.id());
        // With a maximum of 5 and 5 chunks owned, the claim is refused. A maximum of 0 refuses
        // every claim, and -1 skips the check.
        if (maximumChunks >= 0 && currentCount >= maximumChunks) {
            return new ClaimResult(ClaimStatus.LIMIT_REACHED, land, currentCount);
        }
        // A chunk counts as adjacent only if it shares an edge with one of this land's chunks, as
        // isAdjacent checks.
        if (requireAdjacent && currentCount > 0 && !isAdjacent(position, land.id())) {
            return new ClaimResult(ClaimStatus.NOT_ADJACENT, land, currentCount);
        }

        // Written to storage before memory, so a failed insert leaves the chunk unclaimed in the
        // maps.
        storage.insertClaim(new ClaimedChunk(position, land.id()));
        claims.put(position, land.id());
        claimCounts.put(land.id(), currentCount + 1);
        return new ClaimResult(ClaimStatus.CLAIMED, land, currentCount + 1);
    }

    /**
     * Adds a chunk to a player's land without checking claim limits or adjacency.
     */
    public synchronized boolean adminClaimPlayerLand(UUID landId, ChunkPosition position) throws StorageException {
        // Returns false for an unknown land, an administrative land, or a chunk that is already
        // taken. Administrative lands grow through claimAdministration or claimSafeZone instead.
        Land land = landsById.get(landId);
        if (land == null || isAdministrative(land) || claims.containsKey(position)) return false;
        storage.insertClaim(new ClaimedChunk(position, land.id()));
        claims.put(position, land.id());
        claimCounts.merge(land.id(), 1, Integer::sum);
        return true;
    }

    /**
     * Uses "Safe Zone" as the name in case a new administrative land has to be created.
     */
    public synchronized AdminClaimResult claimAdministration(ChunkPosition position)
            throws StorageException {
        return claimAdministration("Safe Zone", position);
    }

    /**
     * A free chunk is added to an existing administrative land. requestedName matters only when no
     * administrative land exists yet and one is created with this chunk.
     */
    public synchronized AdminClaimResult claimAdministration(
            String requestedName, ChunkPosition position) throws StorageException {
        UUID existing = claims.get(position);
        if (existing != null) {
            return new AdminClaimResult(AdminClaimStatus.ALREADY_CLAIMED, landsById.get(existing));
        }

        // Picks whichever administrative land the concurrent set yields first. With several safe
        // zones, this follows the set's iteration order, not creation order.
        Land administrativeLand = administrativeLandIds.stream()
                .map(landsById::get)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);

        if (administrativeLand == null) {
            // May return the name with a numeric suffix if the base name is taken.
            String name = nextAdministrativeName(requestedName);
            // The owner id is random, so no player owns this land and it is never put into
            // landsByOwner.
            administrativeLand = new Land(
                    UUID.randomUUID(), UUID.randomUUID(), name, Instant.now(),
                    administrativeMemberDefaults, LandProtectionSettings.DEFAULT);
            LandFeatures features = new LandFeatures(
                    administrativeLand.id(), adminEnvironmentDefaults, List.of());
            // The true flag marks the land as administrative in storage.
            storage.insertLandWithFeatures(administrativeLand,
                    new ClaimedChunk(position, administrativeLand.id()), features, true);
            landsById.put(administrativeLand.id(), administrativeLand);
            landsByName.put(normalizedName(administrativeLand.name()), administrativeLand);
            administrativeLandIds.add(administrativeLand.id());
            featuresByLand.put(administrativeLand.id(), features);
            claims.put(position, administrativeLand.id());
            claimCounts.put(administrativeLand.id(), 1);
            return new AdminClaimResult(AdminClaimStatus.CREATED, administrativeLand);
        }

        storage.insertClaim(new ClaimedChunk(position, administrativeLand.id()));
        claims.put(position, administrativeLand.id());
        claimCounts.merge(administrativeLand.id(), 1, Integer::sum);
        return new AdminClaimResult(AdminClaimStatus.CLAIMED, administrativeLand);
    }

    /**
     * Ids whose land has been removed are skipped. Sorting by creation time, then by id, gives a
     * stable order even when two zones share a timestamp.
     */
    public List<Land> safeZones() {
        return administrativeLandIds.stream().map(landsById::get).filter(Objects::nonNull)
                .sorted(Comparator.comparing(Land::createdAt).thenComparing(Land::id)).toList();
    }

    /**
     * Returns null for a null id, for a land without stored features, or for features that carry
     * no profile.
     */
    public SafeZoneProfile safeZone(UUID id) {
        if (id == null) return null;
        LandFeatures features = featuresByLand.get(id);
        return features == null ? null : features.safeZone();
    }

    /**
     * Gives each administrative land without a profile a new number, with the land's name as
     * display name and the given rules. The number is recomputed on each pass: with existing
     * numbers 1 and 4 and two unnumbered zones, they get 5 and then 6.
     */
    public synchronized void initializeSafeZones(Set<SafeZoneProfile.Rule> defaults) throws StorageException {
        for (Land land : safeZones()) {
            if (safeZone(land.id()) == null) {
                updateSafeZone(land.id(), new SafeZoneProfile(
                        nextSafeZoneNumber(), land.name(), defaults));
            }
        }
    }

    /**
     * Highest existing profile number plus one, or 1 when no zone has a profile.
     */
    private int nextSafeZoneNumber() {
        return safeZones().stream().map(land -> safeZone(land.id())).filter(Objects::nonNull)
                .mapToInt(SafeZoneProfile::number)
                .max().orElse(0) + 1;
    }

    /**
     * The land's internal name "safe-zone:" plus its id is unique and keeps display names out of
     * landsByName. The display name lives only in the profile, so two zones may share one.
     */
    public synchronized AdminClaimResult createSafeZone(String name, ChunkPosition position,
                                                        Set<SafeZoneProfile.Rule> defaults)
            throws StorageException {
        UUID existing = claims.get(position);
        if (existing != null)
            return new AdminClaimResult(AdminClaimStatus.ALREADY_CLAIMED, landsById.get(existing));
        // Validation throws IllegalArgumentException before anything is written, so a bad name
        // changes nothing.
        String display = validSafeZoneName(name);
        UUID id = UUID.randomUUID();
        Land land = new Land(id, UUID.randomUUID(), "safe-zone:" + id,
                Instant.now(), administrativeMemberDefaults, LandProtectionSettings.DEFAULT);
        SafeZoneProfile profile = new SafeZoneProfile(
                nextSafeZoneNumber(), display, defaults);
        LandFeatures features = new LandFeatures(
                id, adminEnvironmentDefaults, List.of(), profile);
        ClaimedChunk claim = new ClaimedChunk(position, id);
        storage.insertLandWithFeatures(land, claim, features, true);
        landsById.put(id, land);
        landsByName.put(normalizedName(land.name()), land);
        featuresByLand.put(id, features);
        administrativeLandIds.add(id);
        claimCounts.put(id, 1);
        claims.put(position, id);
        return new AdminClaimResult(AdminClaimStatus.CREATED, land);
    }

    /**
     * Quietly ignores ids that are not administrative and chunks that are already taken. No limit
     * or adjacency rule applies.
     */
    public synchronized void claimSafeZone(UUID zoneId, ChunkPosition position) throws StorageException {
        if (!administrativeLandIds.contains(zoneId) || claims.containsKey(position)) return;
        storage.insertClaim(new ClaimedChunk(position, zoneId));
        claims.put(position, zoneId);
        claimCounts.merge(zoneId, 1, Integer::sum);
    }

    /**
     * Does nothing unless the id is administrative and already has a profile. The number and rules
     * are kept, and an invalid name throws.
     */
    public synchronized void renameSafeZone(UUID zoneId, String name) throws StorageException {
        SafeZoneProfile zone = safeZone(zoneId);
        if (!administrativeLandIds.contains(zoneId) || zone == null) return;
        updateSafeZone(zoneId, new SafeZoneProfile(
                zone.number(), validSafeZoneName(name), zone.publicRules()));
    }

    public synchronized void toggleSafeZoneRule(UUID zoneId,
                                                SafeZoneProfile.Rule rule) throws StorageException {
        SafeZoneProfile zone = safeZone(zoneId);
        if (!administrativeLandIds.contains(zoneId) || zone == null) return;
        // Copies into a new EnumSet so the profile's own set is left untouched. remove returns
        // false when the rule was absent, and then it is added. So {A} toggling A gives {}, and
        // toggling B gives {A, B}.
        var rules = EnumSet.noneOf(SafeZoneProfile.Rule.class);
        rules.addAll(zone.publicRules());
        if (!rules.remove(rule)) rules.add(rule);
        updateSafeZone(zoneId, new SafeZoneProfile(
                zone.number(), zone.customName(), rules));
    }

    /**
     * Keeps the land's environment and warps and replaces only the profile. features() throws
     * IllegalArgumentException for an unknown land.
     */
    private void updateSafeZone(UUID zoneId,
                                SafeZoneProfile profile)
            throws StorageException {
        LandFeatures current = features(zoneId);
        saveFeatures(new LandFeatures(zoneId, current.environment(), current.warps(), profile));
    }

    /**
     * An empty or all-whitespace name is accepted as no custom name. Anything else must match
     * VALID_NAME after stripping.
     */
    private static String validSafeZoneName(String name) {
        String display = name.strip();
        if (!display.isEmpty() && !VALID_NAME.matcher(display).matches()) {
            throw new IllegalArgumentException("Invalid Safe Zone name");
        }
        return display;
    }

    /**
     * Refuses to remove the owner's last chunk and returns LAST_CHUNK instead.
     */
    public synchronized UnclaimResult unclaim(UUID ownerId, ChunkPosition position) throws StorageException {
        Land land = landsByOwner.get(ownerId);
        if (land == null) return new UnclaimResult(UnclaimStatus.NO_LAND, null, 0);
        return unclaim(land, position, false);
    }

    /**
     * The caller states which land it expects the owner to have. A mismatch returns NO_LAND rather
     * than acting on another land. Here, unclaiming the last chunk deletes the whole land.
     */
    public synchronized UnclaimResult unclaimFromMap(
            UUID ownerId, ChunkPosition position, UUID expectedLandId) throws StorageException {
        Land land = landsByOwner.get(ownerId);
        if (land == null || !land.id().equals(expectedLandId)) {
            return new UnclaimResult(UnclaimStatus.NO_LAND, null, 0);
        }
        return unclaim(land, position, true);
    }

    /**
     * Checks run in this order: chunk unclaimed, chunk owned by another land, last chunk. Only
     * then is the single claim removed.
     */
    private UnclaimResult unclaim(Land land, ChunkPosition position, boolean deleteLast)
            throws StorageException {
        UUID claimedBy = claims.get(position);
        if (claimedBy == null) {
            // UNCLAIMED means the chunk had no claim at all, unlike UNCLAIMED_SUCCESS.
            return new UnclaimResult(UnclaimStatus.UNCLAIMED, null, claimCount(land.id()));
        }
        if (!claimedBy.equals(land.id())) {
            return new UnclaimResult(UnclaimStatus.NOT_YOURS, landsById.get(claimedBy), claimCount(land.id()));
        }

        int count = claimCount(land.id());
        if (count <= 1) {
            if (!deleteLast) return new UnclaimResult(UnclaimStatus.LAST_CHUNK, land, count);
            // Deletes the land instead of leaving one with zero chunks, so the returned count is
            // 0.
            deleteLand(land);
            return new UnclaimResult(UnclaimStatus.UNCLAIMED_SUCCESS, land, 0);
        }

        // Storage first. Then protections and placements in the chunk go through the cleanup
        // callback and the index, and warps located in the chunk are dropped from the cached
        // features.
        storage.deleteClaim(new ClaimedChunk(position, land.id()));
        forgetPersonalChunk(land.id(), position);
        forgetChunkWarps(land.id(), position);
        claims.remove(position);
        claimCounts.put(land.id(), count - 1);
        return new UnclaimResult(UnclaimStatus.UNCLAIMED_SUCCESS, land, count - 1);
    }

    /**
     * Deletes whatever land the owner index lists for this player, with no further check.
     */
    public synchronized Optional<Land> deleteOwnedLand(UUID ownerId) throws StorageException {
        Land land = landsByOwner.get(ownerId);
        if (land == null) return Optional.empty();
        deleteLand(land);
        return Optional.of(land);
    }

    /**
     * Requires the expected id to be a player land that this owner owns. Otherwise nothing is
     * deleted.
     */
    public synchronized Optional<Land> deleteOwnedLand(
            UUID ownerId, UUID expectedLandId) throws StorageException {
        Land land = landsById.get(expectedLandId);
        if (land == null || isAdministrative(land) || !land.ownerId().equals(ownerId)) {
            return Optional.empty();
        }
        deleteLand(land);
        return Optional.of(land);
    }

    /**
     * Deletes any player land by id. Administrative ids are refused.
     */
    public synchronized Optional<Land> deletePlayerLandById(UUID landId) throws StorageException {
        Land land = landsById.get(landId);
        if (land == null || isAdministrative(land)) return Optional.empty();
        deleteLand(land);
        return Optional.of(land);
    }

    /**
     * Targets the first land from administrativeLand(), which with several zones depends on set
     * order.
     */
    public synchronized Optional<Land> deleteAdministrativeLand() throws StorageException {
        Land land = administrativeLand().orElse(null);
        if (land == null) return Optional.empty();
        deleteLand(land);
        return Optional.of(land);
    }

    public synchronized Optional<Land> deleteAdministrativeLand(
            UUID expectedLandId) throws StorageException {
        Land land = landsById.get(expectedLandId);
        if (land == null || !isAdministrative(land)) return Optional.empty();
        deleteLand(land);
        return Optional.of(land);
    }

    /**
     * Deletes from storage first, then runs the whole-land callback (null chunk), prunes
     * protections and placements, and removes the land from every index. For an administrative
     * land the owner-index removal finds nothing, because its random owner id was never indexed.
     */
    private void deleteLand(Land land) throws StorageException {
        storage.deleteLand(land.id());
        personalCleanup.accept(land.id(), null);
        // Both predicates say what to keep: the first filters protections, the second placements.
        // Entries of other lands survive.
        personalProtections.prune(
                p -> !p.landId().equals(land.id()),
                p -> !p.landId().equals(land.id()));
        // Scans every claim in the world, so the cost grows with the total number of claims.
        claims.entrySet().removeIf(entry -> entry.getValue().equals(land.id()));
        featuresByLand.remove(land.id());
        claimCounts.remove(land.id());
        landsById.remove(land.id());
        landsByOwner.remove(land.ownerId());
        landsByName.remove(normalizedName(land.name()));
        membersByLand.remove(land.id());
        administrativeLandIds.remove(land.id());
    }

    /**
     * Acts on whichever land currently holds the chunk.
     */
    public synchronized AdminUnclaimResult adminUnclaim(ChunkPosition position) throws StorageException {
        return adminUnclaim(position, claims.get(position));
    }

    /**
     * landId must match the chunk's current claimant, or UNCLAIMED is returned and nothing
     * changes. Unlike the owner path, removing a land's last chunk always deletes the land, for
     * player and administrative lands alike.
     */
    public synchronized AdminUnclaimResult adminUnclaim(
            ChunkPosition position, UUID landId) throws StorageException {
        if (landId == null || !landId.equals(claims.get(position))) {
            return new AdminUnclaimResult(AdminUnclaimStatus.UNCLAIMED, null, 0);
        }

        Land land = landsById.get(landId);
        int count = claimCount(landId);
        if (count <= 1) {
            deleteLand(land);
            return new AdminUnclaimResult(AdminUnclaimStatus.LAND_DELETED, land, 0);
        }

        storage.deleteClaim(new ClaimedChunk(position, landId));
        forgetPersonalChunk(landId, position);
        forgetChunkWarps(landId, position);
        claims.remove(position);
        claimCounts.put(landId, count - 1);
        return new AdminUnclaimResult(AdminUnclaimStatus.CLAIM_REMOVED, land, count - 1);
    }

    /**
     * Empty for an unclaimed chunk.
     */
    public Optional<Land> landAt(ChunkPosition position) {
        return Optional.ofNullable(claims.get(position))
                .map(landsById::get);
    }

    /**
     * Throws IllegalArgumentException for an unknown land. A land without stored features gets a
     * fresh legacy value that is not saved.
     */
    public LandFeatures features(UUID landId) {
        if (!landsById.containsKey(landId)) throw new IllegalArgumentException("Unknown land");
        LandFeatures features = featuresByLand.get(landId);
        return features != null ? features
                : new LandFeatures(landId, LEGACY_ENVIRONMENT, List.of());
    }

    /**
     * Empty when the land is unknown, has no stored features, or has no warp with that id.
     */
    public Optional<LandWarp> findWarp(UUID landId, UUID warpId) {
        LandFeatures features = featuresByLand.get(landId);
        if (features == null || !landsById.containsKey(landId)) return Optional.empty();
        return features.warps().stream().filter(warp -> warp.id().equals(warpId)).findFirst();
    }

    /**
     * Unclaimed chunks allow every rule.
     */
    public boolean environmentAllows(ChunkPosition position, EnvironmentSettings.Rule rule) {
        UUID landId = claims.get(position);
        if (landId == null) return true;
        LandFeatures features = featuresByLand.get(landId);
        if (features != null) return features.environment().allows(rule);
        // This method is not synchronized, so the claim is read again. If the chunk no longer
        // belongs to that land, the rule is allowed; otherwise the legacy environment decides.
        return !landId.equals(claims.get(position)) || LEGACY_ENVIRONMENT.allows(rule);
    }

    /**
     * Replaces only the environment and keeps warps and the safe-zone profile. No owner check
     * happens here; toggleEnvironment does that.
     */
    public synchronized void environment(UUID landId, EnvironmentSettings settings)
            throws StorageException {
        LandFeatures current = features(landId);
        saveFeatures(new LandFeatures(
                landId, settings, current.warps(), current.safeZone()));
    }

    /**
     * Ignored silently unless the land exists and the actor is an admin or its owner. It flips the
     * one rule: a rule that was allowed becomes denied.
     */
    public synchronized void toggleEnvironment(
            UUID landId, UUID actor, boolean admin, EnvironmentSettings.Rule rule)
            throws StorageException {
        Land land = landsById.get(landId);
        if (land == null || !admin && !land.ownerId().equals(actor)) return;
        EnvironmentSettings settings = features(landId).environment();
        environment(landId, settings.with(rule, !settings.allows(rule)));
    }

    /**
     * Throws unless the land is a player land owned by this caller and the warp's chunk is claimed
     * by that land. A negative limit means unlimited; with a limit of 3 and 3 warps, the add is
     * refused.
     */
    public synchronized void addWarp(
            UUID owner, UUID landId, LandWarp warp, int limit) throws StorageException {
        Land land = landsById.get(landId);
        if (land == null || isAdministrative(land) || !land.ownerId().equals(owner)
                || !landId.equals(claims.get(warp.chunk())))
            throw new IllegalArgumentException("Warp destination is outside owned land");
        LandFeatures current = features(landId);
        if (limit >= 0 && current.warps().size() >= limit)
            throw new IllegalArgumentException("Warp limit reached");
        ArrayList<LandWarp> warps = new ArrayList<>(current.warps());
        warps.add(warp);
        saveFeatures(new LandFeatures(landId, current.environment(), warps));
    }

    /**
     * Throws "Not the owner" for unknown, administrative or foreign lands, and "Warp removed" if
     * the id is gone. Other warps keep their order.
     */
    public synchronized void renameWarp(
            UUID owner, UUID landId, UUID warpId, String name) throws StorageException {
        Land land = landsById.get(landId);
        if (land == null || !land.ownerId().equals(owner) || isAdministrative(land))
            throw new IllegalArgumentException("Not the owner");
        LandFeatures current = features(landId);
        if (current.warps().stream().noneMatch(warp -> warp.id().equals(warpId)))
            throw new IllegalArgumentException("Warp removed");
        saveFeatures(new LandFeatures(
                landId, current.environment(),
                current.warps().stream()
                        .map(warp -> warp.id().equals(warpId) ? warp.renamed(name) : warp)
                        .toList()));
    }

    /**
     * An id that is not present still rewrites the features unchanged.
     */
    public synchronized void deleteWarp(
            UUID owner, UUID landId, UUID warpId) throws StorageException {
        Land land = landsById.get(landId);
        if (land == null || !land.ownerId().equals(owner) || isAdministrative(land))
            throw new IllegalArgumentException("Not the owner");
        LandFeatures current = features(landId);
        saveFeatures(new LandFeatures(
                landId, current.environment(),
                current.warps().stream().filter(warp -> !warp.id().equals(warpId)).toList()));
    }

    /**
     * True for the owner or any member of a player land. Administrative lands never qualify.
     */
    public boolean canUseWarps(UUID player, UUID landId) {
        Land land = landsById.get(landId);
        return land != null && !isAdministrative(land) && (land.ownerId().equals(player)
                || membersByLand.getOrDefault(landId, Map.of()).containsKey(player));
    }

    /**
     * Storage before the cache, so a failed write leaves the cached features as they were.
     */
    private void saveFeatures(LandFeatures features) throws StorageException {
        storage.updateFeatures(features);
        featuresByLand.put(features.landId(), features);
    }

    /**
     * Changes only the cached features. Warps outside the chunk and the safe-zone profile are
     * kept.
     */
    private void forgetChunkWarps(UUID landId, ChunkPosition position) {
        LandFeatures current = featuresByLand.get(landId);
        if (current != null)
            featuresByLand.put(landId, new LandFeatures(landId, current.environment(),
                    current.warps().stream().filter(
                            warp -> !warp.chunk().equals(position)).toList(),
                    current.safeZone()));
    }

    /**
     * Only player lands appear, because administrative lands are never owner-indexed.
     */
    public Optional<Land> ownedBy(UUID ownerId) {
        return Optional.ofNullable(landsByOwner.get(ownerId));
    }

    /**
     * Sorted by name without regard to case.
     */
    public List<Land> playerLands() {
        return landsById.values().stream()
                .filter(land -> !administrativeLandIds.contains(land.id()))
                .sorted(Comparator.comparing(Land::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Owners are not listed unless they also have a member entry, which addMember prevents.
     */
    public List<Land> memberLands(UUID playerId) {
        return landsById.values().stream()
                .filter(land -> !administrativeLandIds.contains(land.id()))
                .filter(land -> membersByLand.getOrDefault(
                        land.id(), Map.of()).containsKey(playerId))
                .sorted(Comparator.comparing(Land::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Refuses administrative or unknown lands, same-owner transfers, and new owners who already
     * hold a land. The land record is rebuilt with the new owner and swapped into both indexes.
     */
    public synchronized TransferResult transferOwnership(
            UUID landId, UUID newOwnerId) throws StorageException {
        Land current = landsById.get(landId);
        if (current == null || administrativeLandIds.contains(landId))
            return new TransferResult(TransferStatus.NOT_PLAYER_LAND, current);
        if (current.ownerId().equals(newOwnerId))
            return new TransferResult(TransferStatus.UNCHANGED, current);
        Land existing = landsByOwner.get(newOwnerId);
        if (existing != null && !existing.id().equals(landId))
            return new TransferResult(TransferStatus.NEW_OWNER_ALREADY_OWNS_LAND, current);

        storage.updateLandOwner(landId, newOwnerId);
        // Everything but the owner is carried over.
        Land updated = new Land(
                current.id(), newOwnerId, current.name(), current.createdAt(),
                current.memberPermissions(), current.protectionSettings());
        landsById.put(landId, updated);
        // The old owner entry is removed before the new one is added, so the previous owner can
        // create a land again.
        landsByOwner.remove(current.ownerId());
        landsByOwner.put(newOwnerId, updated);
        // The new owner is taken out of the member map, since owners are never members.
        Map<UUID, MemberPermissions> members = membersByLand.get(landId);
        if (members != null && members.containsKey(newOwnerId))
            members.remove(newOwnerId);
        // The previous owner loses their protection membership on this land unless they are also
        // listed as a member.
        if (!membersByLand.getOrDefault(landId, Map.of())
                .containsKey(current.ownerId()))
            personalProtections.removeMember(landId, current.ownerId());
        return new TransferResult(TransferStatus.TRANSFERRED, updated);
    }

    /**
     * Checks run in this order: owner has a land, name format, name taken by another land, same
     * name. A change in case only, such as "home" to "Home", passes the taken check (same land)
     * and is not UNCHANGED, because equals compares with case.
     */
    public synchronized RenameResult rename(UUID ownerId, String requestedName)
            throws StorageException {
        Land current = landsByOwner.get(ownerId);
        if (current == null) return new RenameResult(RenameStatus.NO_LAND, null);

        String name = requestedName.strip();
        if (!VALID_NAME.matcher(name).matches()) {
            return new RenameResult(RenameStatus.INVALID_NAME, current);
        }

        Land existing = landsByName.get(normalizedName(name));
        if (existing != null && !existing.id().equals(current.id())) {
            return new RenameResult(RenameStatus.NAME_TAKEN, existing);
        }

        if (current.name().equals(name)) {
            return new RenameResult(RenameStatus.UNCHANGED, current);
        }

        storage.updateLandName(current.id(), name);
        Land renamed = new Land(
                current.id(), current.ownerId(), name, current.createdAt(), current.memberPermissions(), current.protectionSettings());
        landsById.put(renamed.id(), renamed);
        landsByOwner.put(ownerId, renamed);
        // The old key is removed before the new one is put. For a change in case only both keys
        // are equal, and the put restores the entry.
        landsByName.remove(normalizedName(current.name()));
        landsByName.put(normalizedName(name), renamed);
        return new RenameResult(RenameStatus.RENAMED, renamed);
    }

    /**
     * 0 for a land with no claims or an unknown id.
     */
    public int claimCount(UUID landId) {
        return claimCounts.getOrDefault(landId, 0);
    }

    public int totalClaimCount() {
        return claims.size();
    }

    public int totalLandCount() {
        return landsById.size();
    }

    /**
     * All lands minus administrative ones.
     */
    public int playerLandCount() {
        return landsById.size() - administrativeLandIds.size();
    }

    /** Counts below 501 are exact (every warp scanned); larger totals stop there. */
    public long[] usageCounts() {
        long warps = 0;
        // Adds each land's warp total and stops once the sum passes 500. Lands holding 300, 250
        // and 100 warps give 550, not 650.
        for (var f : featuresByLand.values()) if ((warps += f.warps().size()) > 500) break;
        // Order: player lands, all claims, administrative lands, warps.
        return new long[]{landsById.size() - administrativeLandIds.size(),
                claims.size(), administrativeLandIds.size(), warps};
    }

    public int administrativeLandCount() {
        return administrativeLandIds.size();
    }

    /**
     * Scans every claim, counting those whose land is not administrative.
     */
    public int playerClaimCount() {
        return (int) claims.values().stream()
                .filter(landId -> !administrativeLandIds.contains(landId)).count();
    }

    public int administrativeClaimCount() {
        return (int) claims.values().stream()
                .filter(administrativeLandIds::contains).count();
    }

    /**
     * Total member entries across player lands. A player in two lands counts twice.
     */
    public int playerMembershipCount() {
        return membersByLand.entrySet().stream()
                .filter(entry -> !administrativeLandIds.contains(entry.getKey()))
                .mapToInt(entry -> entry.getValue().size()).sum();
    }

    /**
     * Counts lands where the player has a member entry but is not the owner.
     */
    public int memberLandCount(UUID playerId) {
        return (int) membersByLand.entrySet().stream()
                .filter(entry -> entry.getValue().containsKey(playerId))
                .filter(entry -> !landsById.get(entry.getKey()).ownerId().equals(playerId))
                .count();
    }

    /**
     * Builds a new list of claim records from the current map entries.
     */
    public List<ClaimedChunk> claims() {
        return claims.entrySet().stream()
                .map(entry -> new ClaimedChunk(entry.getKey(), entry.getValue()))
                .toList();
    }


    public Optional<Land> land(UUID landId) {
        return Optional.ofNullable(landsById.get(landId));
    }

    /**
     * ADMIN exactly when the id is in administrativeLandIds.
     */
    public LandType typeOf(Land land) {
        return administrativeLandIds.contains(land.id()) ? LandType.ADMIN : LandType.PLAYER;
    }

    public boolean isAdministrative(Land land) {
        return typeOf(land) == LandType.ADMIN;
    }

    /**
     * The first present land in the set's iteration order, or empty when none exists.
     */
    public Optional<Land> administrativeLand() {
        return administrativeLandIds.stream()
                .map(landsById::get)
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * Single-zone form that targets the first administrative land.
     */
    public synchronized MemberResult addAdministrativeMember(UUID memberId) throws StorageException {
        return addAdministrativeMember(
                administrativeLand().map(Land::id).orElse(null), memberId);
    }

    /**
     * zoneId must name an administrative land. A new member gets that land's memberPermissions,
     * and an existing member is returned unchanged with ALREADY_MEMBER.
     */
    public synchronized MemberResult addAdministrativeMember(
            UUID zoneId, UUID memberId) throws StorageException {
        Land land = zoneId == null || !administrativeLandIds.contains(zoneId) ? null : landsById.get(zoneId);
        if (land == null) {
            return new MemberResult(MemberStatus.NO_LAND, null, MemberPermissions.NONE);
        }

        // Creates the land's empty member map before the storage write, if it is missing.
        Map<UUID, MemberPermissions> members = membersByLand.computeIfAbsent(
                land.id(), _ -> new ConcurrentHashMap<>());
        if (members.containsKey(memberId)) {
            return new MemberResult(MemberStatus.ALREADY_MEMBER, land, members.get(memberId));
        }

        LandMember member = new LandMember(land.id(), memberId, land.memberPermissions());
        storage.insertMember(member);
        members.put(memberId, member.permissions());
        return new MemberResult(MemberStatus.ADDED, land, member.permissions());
    }

    /**
     * Single-zone form that targets the first administrative land.
     */
    public synchronized MemberResult removeAdministrativeMember(UUID memberId) throws StorageException {
        return removeAdministrativeMember(
                administrativeLand().map(Land::id).orElse(null), memberId);
    }

    /**
     * The member's entry is deleted in storage, dropped from the protection index for this land,
     * and then removed from the member map.
     */
    public synchronized MemberResult removeAdministrativeMember(
            UUID zoneId, UUID memberId) throws StorageException {
        Land land = zoneId == null || !administrativeLandIds.contains(zoneId) ? null : landsById.get(zoneId);
        if (land == null) {
            return new MemberResult(MemberStatus.NO_LAND, null, MemberPermissions.NONE);
        }

        Map<UUID, MemberPermissions> members = membersByLand.getOrDefault(land.id(), Map.of());
        if (!members.containsKey(memberId)) {
            return new MemberResult(MemberStatus.NOT_MEMBER, land, MemberPermissions.NONE);
        }

        storage.deleteMember(land.id(), memberId);
        personalProtections.removeMember(land.id(), memberId);
        membersByLand.get(land.id()).remove(memberId);
        return new MemberResult(MemberStatus.REMOVED, land, MemberPermissions.NONE);
    }

    /**
     * Sorted by player id for a stable order. The owner is not included.
     */
    public List<LandMember> members(UUID landId) {
        return membersByLand.getOrDefault(landId, Map.of()).entrySet().stream()
                .map(entry -> new LandMember(landId, entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparing(LandMember::playerId))
                .toList();
    }

    /**
     * The owner gets FULL, a member gets their stored set, anyone else gets NONE. Administrative
     * lands have random owners, so only members get anything there.
     */
    public MemberPermissions permissions(UUID playerId, UUID landId) {
        Land land = landsById.get(landId);
        if (land != null && land.ownerId().equals(playerId)) {
            return MemberPermissions.FULL;
        }
        return membersByLand
                .getOrDefault(landId, Map.of())
                .getOrDefault(playerId, MemberPermissions.NONE);
    }

    /**
     * Works on the caller's own land. The owner cannot add themselves, and a new member starts
     * with the land's memberPermissions.
     */
    public synchronized MemberResult addMember(UUID ownerId, UUID memberId) throws StorageException {
        Land land = landsByOwner.get(ownerId);
        if (land == null) {
            return new MemberResult(MemberStatus.NO_LAND, null, MemberPermissions.NONE);
        }
        if (ownerId.equals(memberId)) {
            return new MemberResult(MemberStatus.CANNOT_ADD_OWNER, land, MemberPermissions.FULL);
        }

        Map<UUID, MemberPermissions> members = membersByLand.computeIfAbsent(
                land.id(), _ -> new ConcurrentHashMap<>());
        if (members.containsKey(memberId)) {
            return new MemberResult(MemberStatus.ALREADY_MEMBER, land, members.get(memberId));
        }

        LandMember member = new LandMember(land.id(), memberId, land.memberPermissions());
        storage.insertMember(member);
        members.put(memberId, member.permissions());
        return new MemberResult(MemberStatus.ADDED, land, member.permissions());
    }

    /**
     * First checks that selectedLand is owned by this caller, then delegates to the owner-indexed
     * form.
     */
    public synchronized MemberResult removeMember(
            UUID ownerId, UUID selectedLand, UUID memberId) throws StorageException {
        Land land = landsById.get(selectedLand);
        if (land == null || !land.ownerId().equals(ownerId))
            return new MemberResult(MemberStatus.NO_LAND, land, MemberPermissions.NONE);
        return removeMember(ownerId, memberId);
    }

    /**
     * Deletes the member from storage, then from the protection index for this land, then from the
     * member map.
     */
    public synchronized MemberResult removeMember(UUID ownerId, UUID memberId) throws StorageException {
        Land land = landsByOwner.get(ownerId);
        if (land == null) {
            return new MemberResult(MemberStatus.NO_LAND, null, MemberPermissions.NONE);
        }

        Map<UUID, MemberPermissions> members = membersByLand.getOrDefault(land.id(), Map.of());
        if (!members.containsKey(memberId)) {
            return new MemberResult(MemberStatus.NOT_MEMBER, land, MemberPermissions.NONE);
        }

        storage.deleteMember(land.id(), memberId);
        personalProtections.removeMember(land.id(), memberId);
        membersByLand.get(land.id()).remove(memberId);
        return new MemberResult(MemberStatus.REMOVED, land, MemberPermissions.NONE);
    }

    /**
     * Changes one permission for one member of the owner's land. Non-members get NOT_MEMBER.
     */
    public synchronized MemberResult updateMemberPermission(
            UUID ownerId,
            UUID memberId,
            MemberPermissions.Permission permission,
            boolean enabled)
            throws StorageException {
        Land land = landsByOwner.get(ownerId);
        if (land == null) {
            return new MemberResult(MemberStatus.NO_LAND, null, MemberPermissions.NONE);
        }

        Map<UUID, MemberPermissions> members = membersByLand.getOrDefault(land.id(), Map.of());
        MemberPermissions current = members.get(memberId);
        if (current == null) {
            return new MemberResult(MemberStatus.NOT_MEMBER, land, MemberPermissions.NONE);
        }

        MemberPermissions updated = current.with(permission, enabled);
        storage.updateMember(new LandMember(land.id(), memberId, updated));
        membersByLand.get(land.id()).put(memberId, updated);
        return new MemberResult(MemberStatus.PERMISSION_UPDATED, land, updated);
    }

    /**
     * Single-zone form that targets the first administrative land.
     */
    public synchronized MemberResult updateAdministrativeMemberPermission(
            UUID memberId,
            MemberPermissions.Permission permission,
            boolean enabled)
            throws StorageException {
        return updateAdministrativeMemberPermission(
                administrativeLand().map(Land::id).orElse(null),
                memberId, permission, enabled);
    }

    /**
     * Same as the owner form, but the land must be administrative.
     */
    public synchronized MemberResult updateAdministrativeMemberPermission(
            UUID zoneId,
            UUID memberId,
            MemberPermissions.Permission permission,
            boolean enabled)
            throws StorageException {
        Land land = zoneId == null || !administrativeLandIds.contains(zoneId) ? null : landsById.get(zoneId);
        if (land == null) {
            return new MemberResult(MemberStatus.NO_LAND, null, MemberPermissions.NONE);
        }

        Map<UUID, MemberPermissions> members = membersByLand.getOrDefault(land.id(), Map.of());
        MemberPermissions current = members.get(memberId);
        if (current == null) {
            return new MemberResult(MemberStatus.NOT_MEMBER, land, MemberPermissions.NONE);
        }

        MemberPermissions updated = current.with(permission, enabled);
        storage.updateMember(new LandMember(land.id(), memberId, updated));
        membersByLand.get(land.id()).put(memberId, updated);
        return new MemberResult(MemberStatus.PERMISSION_UPDATED, land, updated);
    }

    /**
     * Changes the land's default for members added later. Members already added keep their own
     * stored permissions. Returns NONE when the caller owns no land.
     */
    public synchronized MemberPermissions updateAllMemberPermissions(
            UUID ownerId,
            MemberPermissions.Permission permission,
            boolean enabled) throws StorageException {
        Land current = landsByOwner.get(ownerId);
        if (current == null) {
            return MemberPermissions.NONE;
        }

        MemberPermissions updated = current.memberPermissions().with(permission, enabled);
        storage.updateLandMemberPermissions(current.id(), updated);
        Land land = new Land(
                current.id(), current.ownerId(), current.name(), current.createdAt(), updated, current.protectionSettings());
        landsById.put(land.id(), land);
        landsByOwner.put(land.ownerId(), land);
        return updated;
    }

    /**
     * Returns DEFAULT when the caller owns no land. Otherwise the land record is rebuilt with the
     * changed setting.
     */
    public synchronized LandProtectionSettings updateProtectionSetting(
            UUID ownerId,
            LandProtectionSettings.Setting setting,
            boolean enabled) throws StorageException {
        Land current = landsByOwner.get(ownerId);
        if (current == null) {
            return LandProtectionSettings.DEFAULT;
        }

        LandProtectionSettings updated = current.protectionSettings().with(setting, enabled);
        storage.updateLandProtectionSettings(current.id(), updated);
        Land land = new Land(
                current.id(), current.ownerId(), current.name(), current.createdAt(), current.memberPermissions(), updated);
        landsById.put(land.id(), land);
        landsByOwner.put(land.ownerId(), land);
        return updated;
    }

    /**
     * True for the owner or a member of a player land. Unknown and administrative lands give
     * false.
     */
    public boolean personalMember(UUID landId, UUID player) {
        Land land = landsById.get(landId);
        return land != null && !isAdministrative(land)
                && (land.ownerId().equals(player)
                || membersByLand.getOrDefault(landId, Map.of()).containsKey(player));
    }

    /**
     * Admin managers pass on any player land. Others must be members and either own the protection
     * with the own permission, or own the land with the landManage permission. A protection owner
     * without own passes only through the second branch.
     */
    public boolean managePersonal(ProtectionActor actor, BlockProtection p) {
        Land land = landsById.get(p.landId());
        return land != null && !isAdministrative(land)
                && (actor.adminManage() || personalMember(p.landId(), actor.id())
                && (p.owner().equals(actor.id()) && actor.own()
                || land.ownerId().equals(actor.id()) && actor.landManage()));
    }

    /**
     * adminBypass returns true before any land check. Otherwise the player must be a member and
     * either own the protection, be in its shared set, or be the land owner when ownerBypass is
     * set.
     */
    public boolean personalAccess(
            UUID player, BlockProtection p, boolean ownerBypass, boolean adminBypass) {
        if (adminBypass) return true;
        Land land = landsById.get(p.landId());
        return personalMember(p.landId(), player) && (p.owner().equals(player)
                || p.shared().contains(player)
                || ownerBypass && land != null && land.ownerId().equals(player));
    }

    /**
     * Ignored silently if the placer is not a member of a player land or the block's chunk is not
     * claimed by that land. Forgetting first clears any earlier lock or placement at that position
     * before the new placement is stored.
     */
    public synchronized void recordPlacement(BlockPlacement p) throws StorageException {
        if (!personalMember(p.landId(), p.owner())
                || !p.landId().equals(claims.get(p.position().chunk()))) return;
        storage.writeBlockProtections(
                List.of(), List.of(), List.of(p), List.of());
        personalProtections.forget(p.position());
        personalProtections.put(p);
    }

    /**
     * In the calls made here, the four lists passed to writeBlockProtections are: protections to
     * save, protection ids to delete, placements to save, positions to forget.
     */
    public synchronized void forgetPersonal(
            List<BlockKey> positions) throws StorageException {
        storage.writeBlockProtections(List.of(), List.of(), List.of(), positions);
        positions.forEach(personalProtections::forget);
    }

    /**
     * Forgets the position only while its lock and placement both still equal what the caller
     * read. If either has changed since, nothing happens.
     */
    public synchronized void forgetPersonalIfCurrent(
            BlockKey position, BlockProtection lock, BlockPlacement placement)
            throws StorageException {
        if (Objects.equals(lock, personalProtections.at(position))
                && Objects.equals(placement, personalProtections.placement(position)))
            forgetPersonal(List.of(position));
    }

    /**
     * Locks one or two blocks for the actor. Each block must lie in a chunk claimed by this land
     * and be unlocked. Its recorded placement must match the actor, material and the caller's
     * generation. A block with no placement record can be locked only by the land owner, and only
     * when no generation is given for it.
     */
    public synchronized BlockProtection protect(
            ProtectionActor actor, UUID landId, String material, List<BlockKey> blocks,
            Map<BlockKey, UUID> generations, int maximum) throws StorageException {
        // If the land were null, personalMember would be false, so the check below throws before
        // land is used.
        Land land = landsById.get(landId);
        if (!actor.create() || !personalMember(landId, actor.id())
                || blocks.isEmpty() || blocks.size() > 2)
            throw new IllegalArgumentException("denied");
        for (BlockKey b : blocks) {
            if (!landId.equals(claims.get(b.chunk()))
                    || personalProtections.at(b) != null)
                throw new IllegalArgumentException("changed");
            BlockPlacement found = personalProtections.placement(b);
            if (found == null) {
                if (!land.ownerId().equals(actor.id()) || generations.containsKey(b))
                    throw new IllegalArgumentException("unknown-owner");
            } else if (!found.owner().equals(actor.id())
                    || !found.material().equals(material)
                    || !found.generation().equals(generations.get(b)))
                throw new IllegalArgumentException("unknown-owner");
        }
        // Counts the actor's protections on every land. With a maximum of 2 and 2 existing, the
        // request throws "limit"; a negative maximum means unlimited.
        long count = personalProtections.all().stream()
                .filter(p -> p.owner().equals(actor.id())).count();
        if (maximum >= 0 && count >= maximum)
            throw new IllegalArgumentException("limit");
        // New locks start with an empty shared set, the current time in milliseconds, and revision
        // 0.
        BlockProtection p = new BlockProtection(
                UUID.randomUUID(), landId, actor.id(), material, blocks, Set.of(),
                System.currentTimeMillis(), 0L);
        storage.writeBlockProtections(
                List.of(p), List.of(), List.of(), List.of());
        personalProtections.put(p);
        return p;
    }

    /**
     * Extends a one-block chest lock to a double chest. The revision must match the one the caller
     * read, and the new block must be the actor's own unlocked placement of the same material, in
     * a chunk claimed by the same land.
     */
    public synchronized BlockProtection extendPersonalChest(
            ProtectionActor actor, UUID id, long revision, BlockPlacement placed)
            throws StorageException {
        BlockProtection p = personalProtections.get(id);
        if (p == null || p.revision() != revision || !actor.create()
                || !actor.own() || !p.owner().equals(actor.id())
                || !personalMember(p.landId(), actor.id())
                || !p.storage() || p.blocks().size() != 1
                || !p.material().endsWith("CHEST")
                || !p.landId().equals(placed.landId())
                || !p.owner().equals(placed.owner())
                || !p.material().equals(placed.material())
                || personalProtections.at(placed.position()) != null
                || !p.landId().equals(claims.get(placed.position().chunk())))
            throw new IllegalArgumentException("changed");
        BlockKey first = p.blocks().getFirst(), second = placed.position();
        // The two blocks must be in the same world and at the same height, at a distance of
        // exactly 1 along x and z. (10,64,5) and (11,64,5) give 1 and pass; (11,64,6) gives 2 and
        // throws.
        if (!first.world().equals(second.world()) || first.y() != second.y()
                || Math.abs(first.x() - second.x())
                + Math.abs(first.z() - second.z()) != 1)
            throw new IllegalArgumentException("changed");
        // Keeps the id, shared set and creation time, and bumps the revision so stale callers are
        // refused.
        BlockProtection expanded = new BlockProtection(
                p.id(), p.landId(), p.owner(), p.material(),
                List.of(first, second), p.shared(), p.created(), p.revision() + 1);
        storage.writeBlockProtections(
                List.of(expanded), List.of(), List.of(placed), List.of());
        personalProtections.put(placed);
        personalProtections.put(expanded);
        return expanded;
    }

    /**
     * Removes one block from a storage lock owned by the actor. Breaking one half of a two-block
     * chest leaves a one-block lock with its revision increased; breaking the only block removes
     * the lock and returns null.
     */
    public synchronized BlockProtection breakPersonalStorage(
            ProtectionActor actor, UUID id, long revision, BlockKey destroyed)
            throws StorageException {
        BlockProtection p = personalProtections.get(id);
        if (p == null || p.revision() != revision || !p.storage()
                || !actor.own() || !p.owner().equals(actor.id())
                || !personalMember(p.landId(), actor.id())
                || !p.blocks().contains(destroyed))
            throw new IllegalArgumentException("changed");
        List<BlockKey> remaining = p.blocks().stream()
                .filter(b -> !b.equals(destroyed)).toList();
        var saved = remaining.isEmpty() ? null
                : new BlockProtection(
                p.id(), p.landId(), p.owner(), p.material(), remaining, p.shared(),
                p.created(), p.revision() + 1);
        // Passes the shrunk lock to save (if any), the old id to delete, and the destroyed
        // position to forget.
        storage.writeBlockProtections(
                saved == null ? List.of() : List.of(saved), List.of(p.id()),
                List.of(), List.of(destroyed));
        // Forgetting the position clears its entry in the index, and putting the shrunk lock back
        // indexes the blocks that remain.
        personalProtections.forget(destroyed);
        if (saved != null) personalProtections.put(saved);
        return saved;
    }

    /**
     * An admin manager, or the lock's owner with the own permission who is still a member, may set
     * the shared set. Every listed player must be a member of the land and not the lock owner. The
     * given set replaces the old one.
     */
    public synchronized void sharePersonal(
            ProtectionActor actor, UUID id, long revision, Set<UUID> shared)
            throws StorageException {
        BlockProtection p = personalProtections.get(id);
        if (p == null || p.revision() != revision || !(actor.adminManage()
                || p.owner().equals(actor.id()) && actor.own()
                && personalMember(p.landId(), actor.id())))
            throw new IllegalArgumentException("changed");
        if (shared.stream().anyMatch(m -> m.equals(p.owner())
                || !personalMember(p.landId(), m)))
            throw new IllegalArgumentException("changed");
        BlockProtection updated = p.sharing(shared);
        storage.writeBlockProtections(
                List.of(updated), List.of(), List.of(), List.of());
        personalProtections.put(updated);
    }

    /**
     * Needs the current revision and managePersonal rights, then deletes by id from storage and
     * the index.
     */
    public synchronized void removePersonal(
            ProtectionActor actor, UUID id, long revision) throws StorageException {
        BlockProtection p = personalProtections.get(id);
        if (p == null || p.revision() != revision || !managePersonal(actor, p))
            throw new IllegalArgumentException("changed");
        storage.writeBlockProtections(
                List.of(), List.of(id), List.of(), List.of());
        personalProtections.remove(id);
    }

    /**
     * The owner cannot leave and gets NOT_MEMBER. Others go through removeMember with the owner's
     * id, which finds no land for administrative lands because their owners are not indexed.
     */
    public synchronized MemberResult leavePersonalLand(
            UUID member, UUID landId) throws StorageException {
        Land land = landsById.get(landId);
        if (land == null || land.ownerId().equals(member))
            return new MemberResult(MemberStatus.NOT_MEMBER, land, MemberPermissions.NONE);
        return removeMember(land.ownerId(), member);
    }

    /**
     * Both predicates say what to keep. Any protection of this land with a block in the chunk is
     * dropped entirely, even a two-block lock with only one half there. Placements of this land in
     * the chunk are dropped too.
     */
    private void forgetPersonalChunk(UUID landId, ChunkPosition chunk) {
        personalCleanup.accept(landId, chunk);
        personalProtections.prune(p -> !p.landId().equals(landId)
                        || p.blocks().stream().noneMatch(b -> b.chunk().equals(chunk)),
                p -> !p.landId().equals(landId)
                        || !p.position().chunk().equals(chunk));
    }

    /**
     * Only the four edge neighbours count. For (3,7) it checks (4,7), (2,7), (3,8) and (3,6);
     * diagonal chunks do not qualify.
     */
    private boolean isAdjacent(ChunkPosition position, UUID landId) {
        return belongsTo(position.worldId(), position.x() + 1, position.z(), landId)
                || belongsTo(position.worldId(), position.x() - 1, position.z(), landId)
                || belongsTo(position.worldId(), position.x(), position.z() + 1, landId)
                || belongsTo(position.worldId(), position.x(), position.z() - 1, landId);
    }

    private boolean belongsTo(UUID worldId, int x, int z, UUID landId) {
        return landId.equals(claims.get(new ChunkPosition(worldId, x, z)));
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, so name keys match on
     * every server.
     */
    private String normalizedName(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * A null or invalid name falls back to "Safe Zone". If the name is taken, suffixes 2 to 9999
     * are tried, so "Safe Zone" becomes "Safe Zone 2". If all of them are taken, it throws
     * IllegalStateException.
     */
    private String nextAdministrativeName(String requestedName) {
        String base = requestedName == null ? "Safe Zone" : requestedName.strip();
        if (!VALID_NAME.matcher(base).matches()) base = "Safe Zone";
        if (!landsByName.containsKey(normalizedName(base))) return base;
        for (int number = 2; number < 10_000; number++) {
            String candidate = base + " " + number;
            if (!landsByName.containsKey(normalizedName(candidate))) return candidate;
        }
        throw new IllegalStateException("Could not find an available administrative land name");
    }

    /**
     * land is the created land, or the conflicting one for ALREADY_OWNER, NAME_TAKEN and
     * CHUNK_ALREADY_CLAIMED.
     */
    public record CreateResult(CreateStatus status, Land land) {
    }

    public enum CreateStatus {
        CREATED,
        INVALID_NAME,
        ALREADY_OWNER,
        NAME_TAKEN,
        CHUNK_ALREADY_CLAIMED
    }

    /**
     * claimCount is the caller's land total after the call, or 0 for NO_LAND.
     */
    public record ClaimResult(ClaimStatus status, Land land, int claimCount) {
    }

    public enum ClaimStatus {
        CLAIMED,
        NO_LAND,
        ALREADY_YOURS,
        ALREADY_CLAIMED,
        LIMIT_REACHED,
        NOT_ADJACENT
    }

    public record RenameResult(RenameStatus status, Land land) {
    }

    public enum RenameStatus {
        RENAMED,
        UNCHANGED,
        NO_LAND,
        INVALID_NAME,
        NAME_TAKEN
    }

    public record TransferResult(TransferStatus status, Land land) {
    }

    public enum TransferStatus {
        TRANSFERRED,
        UNCHANGED,
        NOT_PLAYER_LAND,
        NEW_OWNER_ALREADY_OWNS_LAND
    }

    /**
     * claimCount is the land's remaining total, 0 when the land was deleted.
     */
    public record UnclaimResult(UnclaimStatus status, Land land, int claimCount) {
    }

    /**
     * UNCLAIMED means the chunk had no claim; LAST_CHUNK means the owner path refused to empty the
     * land.
     */
    public enum UnclaimStatus {
        UNCLAIMED_SUCCESS,
        NO_LAND,
        UNCLAIMED,
        NOT_YOURS,
        LAST_CHUNK
    }

    public record AdminUnclaimResult(AdminUnclaimStatus status, Land land, int claimCount) {
    }

    /**
     * UNCLAIMED means the chunk was not held by the given land, so nothing changed.
     */
    public enum AdminUnclaimStatus {
        CLAIM_REMOVED,
        LAND_DELETED,
        UNCLAIMED
    }

    public record AdminClaimResult(AdminClaimStatus status, Land land) {
    }

    public enum AdminClaimStatus {
        CREATED,
        CLAIMED,
        ALREADY_CLAIMED
    }

    /**
     * permissions is NONE on refusals and on removal, and FULL for CANNOT_ADD_OWNER.
     */
    public record MemberResult(
            MemberStatus status, Land land, MemberPermissions permissions) {
    }

    public enum MemberStatus {
        ADDED,
        REMOVED,
        PERMISSION_UPDATED,
        NO_LAND,
        CANNOT_ADD_OWNER,
        ALREADY_MEMBER,
        NOT_MEMBER
    }
}
