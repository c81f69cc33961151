/*
 * Serializes a StorageSnapshot into one binary file and reads it back for storage migrations.
 * write always emits the newest layout: a UTF magic string, the version number, then lands,
 * claims, members, admin land ids, per-land features and the block-protection section. read checks
 * the header and consumes the same sections in the same order, skipping what an older version
 * never held and substituting defaults. Both sides use DataOutputStream/DataInputStream framing
 * with no field tags, so each value must be read back with the matching type at the same position.
 */
package io.github.jalvito.landward.storage.migration;

import io.github.jalvito.landward.blockprotection.ProtectionBackup;
import io.github.jalvito.landward.model.ChunkPosition;
import io.github.jalvito.landward.model.ClaimedChunk;
import io.github.jalvito.landward.model.EnvironmentSettings;
import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.LandFeatures;
import io.github.jalvito.landward.model.LandMember;
import io.github.jalvito.landward.model.LandProtectionSettings;
import io.github.jalvito.landward.model.LandWarp;
import io.github.jalvito.landward.model.MemberPermissions;
import io.github.jalvito.landward.model.SafeZoneProfile;
import io.github.jalvito.landward.storage.StorageException;
import io.github.jalvito.landward.storage.StorageSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/** Versioned binary backup format for storage migrations. */
public final class StorageSnapshotBackup {
  private static final String MAGIC = "LANDWARD-BACKUP";
  /**
   * Highest layout read accepts and the only one write produces; each version >= n check in read
   * marks the first version whose files contain that field.
   */
  private static final int VERSION = 6;

  /**
   * CREATE_NEW means an existing file at this path is never overwritten; the open then fails with
   * FileAlreadyExistsException, which is wrapped like any other IOException. writeUTF also fails
   * for strings over 65535 encoded bytes.
   */
  public void write(final Path file, final StorageSnapshot snapshot) throws StorageException {
    try {
      Files.createDirectories(file.getParent());
      try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(
              file,
              StandardOpenOption.CREATE_NEW,
              StandardOpenOption.WRITE)))) {
        output.writeUTF(MAGIC);
        output.writeInt(VERSION);
        writeLands(output, snapshot.lands());
        writeClaims(output, snapshot.claims());
        writeMembers(output, snapshot.members());
        output.writeInt(snapshot.adminLandIds().size());
        for (final UUID id : snapshot.adminLandIds()) writeUuid(output, id);
        output.writeInt(snapshot.features().size());
        for (final LandFeatures features : snapshot.features()) {
          writeUuid(output, features.landId());
          // One boolean per EnvironmentSettings.Rule constant in declaration order, with no count,
          // so writer and reader must agree on the constants' number and order.
          for (final EnvironmentSettings.Rule rule : EnvironmentSettings.Rule.values()) {
            output.writeBoolean(features.environment().allows(rule));
          }
          output.writeInt(features.warps().size());
          for (final LandWarp warp : features.warps()) {
            writeUuid(output, warp.id());
            output.writeUTF(warp.name());
            writeUuid(output, warp.worldId());
            output.writeDouble(warp.x());
            output.writeDouble(warp.y());
            output.writeDouble(warp.z());
            output.writeFloat(warp.yaw());
            output.writeFloat(warp.pitch());
          }
          // A presence flag precedes the optional safe zone; for a null zone only false is
          // written.
          final SafeZoneProfile zone = features.safeZone();
          output.writeBoolean(zone != null);
          if (zone != null) {
            output.writeInt(zone.number());
            output.writeUTF(zone.customName());
            for (final var rule : SafeZoneProfile.Rule.values()) {
              output.writeBoolean(zone.publicRules().contains(rule));
            }
          }
        }
        // The protection section comes last; read parses it only for version 5 and up and then
        // expects end of file.
        ProtectionBackup.write(output, snapshot);
      }
    } catch (final IOException exception) {
      throw new StorageException("Could not write migration backup", exception);
    }
  }

  /**
   * Example: a version 3 file yields lands with stored permissions and protection settings, then
   * claims, members and admin ids, while features stay empty and locks and placements are empty
   * lists, since those sections start at versions 4 and 5. All lists are returned as immutable
   * copies.
   */
  public StorageSnapshot read(final Path file) throws StorageException {
    try (DataInputStream input = new DataInputStream(new BufferedInputStream(
            Files.newInputStream(file)))) {
      if (!MAGIC.equals(input.readUTF())) throw new StorageException("Not a LandWard migration backup", null);
      final int version = input.readInt();
      if (version < 1 || version > VERSION) {
        throw new StorageException("Unsupported LandWard migration backup version", null);
      }
      final List<Land> lands = readLands(input, version);
      final List<ClaimedChunk> claims = readClaims(input);
      final List<LandMember> members = readMembers(input);
      final int adminCount = count(input);
      final List<UUID> adminIds = new ArrayList<>(adminCount);
      for (int index = 0; index < adminCount; index++) adminIds.add(readUuid(input));
      final List<LandFeatures> features = new ArrayList<>();
      // Before version 4 no feature count exists, so nothing is read and the list stays empty.
      if (version >= 4) {
        final int featureCount = count(input);
        for (int index = 0; index < featureCount; index++) {
          final UUID land = readUuid(input);
          final EnumSet<EnvironmentSettings.Rule> rules =
                  EnumSet.noneOf(EnvironmentSettings.Rule.class);
          for (final EnvironmentSettings.Rule rule : EnvironmentSettings.Rule.values()) {
            if (input.readBoolean()) rules.add(rule);
          }
          final int warpCount = count(input);
          final List<LandWarp> warps = new ArrayList<>();
          for (int warpIndex = 0; warpIndex < warpCount; warpIndex++) {
            warps.add(new LandWarp(
                    readUuid(input),
                    input.readUTF(),
                    readUuid(input),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readFloat(),
                    input.readFloat()));
          }
          SafeZoneProfile zone = null;
          // Version 4 and 5 files have no safe-zone flag after the warps; && short-circuits, so
          // readBoolean runs only from version 6.
          if (version >= 6 && input.readBoolean()) {
            final int number = input.readInt();
            final String name = input.readUTF();
            final EnumSet<SafeZoneProfile.Rule> access =
                    EnumSet.noneOf(SafeZoneProfile.Rule.class);
            for (final var rule : SafeZoneProfile.Rule.values()) {
              if (input.readBoolean()) access.add(rule);
            }
            zone = new SafeZoneProfile(number, name, access);
          }
          features.add(new LandFeatures(
                  land,
                  new EnvironmentSettings(rules),
                  warps,
                  zone));
        }
      }
      final ProtectionBackup.Data personal = version >= 5
              ? ProtectionBackup.read(input)
              : new ProtectionBackup.Data(List.of(), List.of());
      // A leftover byte means the layout did not match the declared version, so the file is
      // rejected rather than partly read.
      if (input.read() != -1) throw new StorageException("Migration backup has trailing data", null);
      return new StorageSnapshot(
              List.copyOf(lands),
              List.copyOf(claims),
              List.copyOf(members),
              List.copyOf(adminIds),
              List.copyOf(features),
              personal.locks(),
              personal.placements());
    } catch (final EOFException exception) {
      // Any read running past the end lands here; this handler must precede the IOException one
      // because EOFException is its subclass.
      throw new StorageException("Migration backup is incomplete", exception);
    } catch (final IOException exception) {
      throw new StorageException("Could not read migration backup", exception);
    }
  }

  /**
   * Per land: two UUIDs, UTF name, creation time as epoch milliseconds (finer precision is
   * dropped), three member-permission booleans and six protection booleans.
   */
  private void writeLands(final DataOutputStream output, final List<Land> lands) throws IOException {
    output.writeInt(lands.size());
    for (final Land land : lands) {
      writeUuid(output, land.id());
      writeUuid(output, land.ownerId());
      output.writeUTF(land.name());
      output.writeLong(land.createdAt().toEpochMilli());
      output.writeBoolean(land.memberPermissions().build());
      output.writeBoolean(land.memberPermissions().containers());
      output.writeBoolean(land.memberPermissions().entities());
      output.writeBoolean(land.protectionSettings().memberPvp());
      output.writeBoolean(land.protectionSettings().hostileMobKills());
      output.writeBoolean(land.protectionSettings().passiveMobKills());
      output.writeBoolean(land.protectionSettings().hostileMobSpawns());
      output.writeBoolean(land.protectionSettings().doors());
      output.writeBoolean(land.protectionSettings().interactions());
    }
  }

  private List<Land> readLands(final DataInputStream input, final int version)
          throws IOException, StorageException {
    final int size = count(input);
    final List<Land> lands = new ArrayList<>(size);
    for (int index = 0; index < size; index++) {
      final UUID id = readUuid(input);
      final UUID owner = readUuid(input);
      final String name = input.readUTF();
      final Instant created = Instant.ofEpochMilli(input.readLong());
      // Version 1 files lack permission booleans, so lands get MemberPermissions.FULL; protection
      // settings likewise default before version 3.
      final MemberPermissions permissions = version >= 2
              ? new MemberPermissions(input.readBoolean(), input.readBoolean(), input.readBoolean())
              : MemberPermissions.FULL;
      final LandProtectionSettings settings = version >= 3
              ? new LandProtectionSettings(
                      input.readBoolean(), input.readBoolean(), input.readBoolean(),
                      input.readBoolean(), input.readBoolean(), input.readBoolean())
              : LandProtectionSettings.DEFAULT;
      lands.add(new Land(id, owner, name, created, permissions, settings));
    }
    return lands;
  }

  private void writeClaims(final DataOutputStream output, final List<ClaimedChunk> claims)
          throws IOException {
    output.writeInt(claims.size());
    for (final ClaimedChunk claim : claims) {
      writeUuid(output, claim.position().worldId());
      output.writeInt(claim.position().x());
      output.writeInt(claim.position().z());
      writeUuid(output, claim.landId());
    }
  }

  private List<ClaimedChunk> readClaims(final DataInputStream input)
          throws IOException, StorageException {
    final int size = count(input);
    final List<ClaimedChunk> claims = new ArrayList<>(size);
    for (int index = 0; index < size; index++) {
      // Java evaluates arguments left to right, so the nested reads take world, x, z, then land
      // id, in writeClaims order.
      claims.add(new ClaimedChunk(
              new ChunkPosition(readUuid(input), input.readInt(), input.readInt()),
              readUuid(input)));
    }
    return claims;
  }

  private void writeMembers(final DataOutputStream output, final List<LandMember> members)
          throws IOException {
    output.writeInt(members.size());
    for (final LandMember member : members) {
      writeUuid(output, member.landId());
      writeUuid(output, member.playerId());
      output.writeBoolean(member.permissions().build());
      output.writeBoolean(member.permissions().containers());
      output.writeBoolean(member.permissions().entities());
    }
  }

  private List<LandMember> readMembers(final DataInputStream input)
          throws IOException, StorageException {
    final int size = count(input);
    final List<LandMember> members = new ArrayList<>(size);
    for (int index = 0; index < size; index++) {
      // Left-to-right evaluation matches writeMembers: land id, player id, then build, containers,
      // entities.
      members.add(new LandMember(
              readUuid(input), readUuid(input), new MemberPermissions(
                      input.readBoolean(), input.readBoolean(), input.readBoolean())));
    }
    return members;
  }

  /**
   * Every list length must lie in 0..1,000,000, so a corrupted count fails fast instead of driving
   * a huge allocation; the limit is per section.
   */
  private int count(final DataInputStream input) throws IOException, StorageException {
    final int value = input.readInt();
    if (value < 0 || value > 1_000_000) {
      throw new StorageException("Migration backup contains an invalid entry count", null);
    }
    return value;
  }

  /**
   * 16 bytes per UUID, most significant long first, as readUuid expects.
   */
  private void writeUuid(final DataOutputStream output, final UUID id) throws IOException {
    output.writeLong(id.getMostSignificantBits());
    output.writeLong(id.getLeastSignificantBits());
  }

  private UUID readUuid(final DataInputStream input) throws IOException {
    return new UUID(input.readLong(), input.readLong());
  }
}
