/*
 * Combines a player's member permissions with an Admin Land's public safe-zone switches, granting
 * access when either one allows it.
 */
package io.github.jalvito.landward.protection;

import io.github.jalvito.landward.model.MemberPermissions;

final class SafeZoneAccess {
  enum DamageTarget {
    PLAYER,
    HOSTILE_MOB,
    PASSIVE_MOB,
    OTHER_ENTITY
  }

  private SafeZoneAccess() {
  }

  static boolean allowed(MemberPermissions.Permission permission, MemberPermissions member,
      boolean publicBuild, boolean publicContainers, boolean publicEntities) {
    return switch (permission) {
      case BUILD -> member.build() || publicBuild;
      case CONTAINERS -> member.containers() || publicContainers;
      case ENTITIES -> member.entities() || publicEntities;
    };
  }

  static boolean damageAllowed(DamageTarget target, MemberPermissions member,
      boolean publicAllowed) {
    // Member ENTITIES rights open damage only to other entities; players and mobs depend on the
    // public switch alone.
    return publicAllowed
        || target == DamageTarget.OTHER_ENTITY && member.entities();
  }
}
