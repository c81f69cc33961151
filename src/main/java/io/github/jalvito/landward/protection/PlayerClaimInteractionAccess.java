package io.github.jalvito.landward.protection;

import io.github.jalvito.landward.model.Land;
import io.github.jalvito.landward.model.MemberPermissions;

import java.util.UUID;

final class PlayerClaimInteractionAccess {
  private PlayerClaimInteractionAccess() {
  }
  static boolean allowed(UUID playerId, Land land, MemberPermissions permissions,
      boolean member, ClaimBlockAccess.Target target) {
    // The owner is allowed every target, whatever the member flag or permissions say.
    if (land.ownerId().equals(playerId)) {
      return true;
    }
    if (!member) {
      return false;
    }
    // For members, doors and controls follow the land-wide settings rather than the member's own
    // permissions.
    return switch (target) {
      case BUILD -> permissions.build();
      case CONTAINER -> permissions.containers();
      case DOOR -> land.protectionSettings().doors();
      case CONTROL -> land.protectionSettings().interactions();
    };
  }

  /**
   * @param land the Private Land being interacted with
   * @param attackerMember whether the player dealing damage belongs to the Land
   * @param victimMember whether the player receiving damage belongs to the Land
   * @return true only when member PvP is enabled and both participants belong
   * to the Land
   */
  static boolean pvpAllowed(Land land, boolean attackerMember, boolean victimMember) {
    // If either player is not a member, PvP is denied even when the flag is on.
    return land.protectionSettings().memberPvp() && attackerMember && victimMember;
  }
}
