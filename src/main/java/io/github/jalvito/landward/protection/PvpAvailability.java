package io.github.jalvito.landward.protection;

import java.util.function.BooleanSupplier;

/** Resolves the precedence between world PvP and region PvP. */
public final class PvpAvailability {
  private PvpAvailability() {
  }

  /**
   * @param worldAllowsPvp the Minecraft world PvP flag
   * @param regionBlocksPvp a lazy region evaluation, only queried when the
   *     world allows PvP
   * @return true only when both allow PvP
   */
  public static boolean allowed(boolean worldAllowsPvp,
      BooleanSupplier regionBlocksPvp) {
    // The world flag must stay on the left so that && skips the region evaluation when world PvP
    // is off.
    return worldAllowsPvp && !regionBlocksPvp.getAsBoolean();
  }
}
