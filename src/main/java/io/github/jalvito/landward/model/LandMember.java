/*
 * Grants one player a permission set within the land with that id.
 */
package io.github.jalvito.landward.model;

import java.util.UUID;

public record LandMember(UUID landId, UUID playerId, MemberPermissions permissions) {
}
