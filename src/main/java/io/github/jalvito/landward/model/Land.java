/*
 * Immutable land record: owner, name, creation time, member permissions and protection toggles.
 */
package io.github.jalvito.landward.model;

import java.time.Instant;
import java.util.UUID;

public record Land(
        UUID id,
        UUID ownerId,
        String name,
        Instant createdAt,
        MemberPermissions memberPermissions,
        LandProtectionSettings protectionSettings
) {
}
