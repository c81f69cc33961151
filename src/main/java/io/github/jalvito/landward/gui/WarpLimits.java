/*
 * Turns granted permission nodes into a warp limit: -1 for the unlimited node, else the highest
 * numeric node, else the fallback.
 */
package io.github.jalvito.landward.gui;

import java.util.Set;

/** Resolves warp-count permissions. */
final class WarpLimits {
  private WarpLimits() {}

  static int resolve(Set<String> positiveNodes, int fallback) {
    if (positiveNodes.contains("landward.warps.unlimited")) return -1;
    int highestExplicit = -1;
    for (String node : positiveNodes) {
      if (!node.matches("landward\\.warps\\.[0-9]+")) continue;
      try {
        highestExplicit =
            Math.max(highestExplicit, Integer.parseInt(node.substring("landward.warps.".length())));
      } catch (NumberFormatException ignored) {
        // Values too large for an int are ignored.
      }
    }
    // A node of 0 still counts as explicit; with none found, a negative fallback becomes 0.
    return highestExplicit >= 0 ? highestExplicit : Math.max(0, fallback);
  }
}
