/*
 * Finds the JAR for one release version in a GitHub release JSON body and returns it as a
 * ReleaseAsset, or null if none qualifies.
 */
package io.github.jalvito.landward.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;

final class ReleaseMetadataParser {
  private ReleaseMetadataParser() {
  }

  /**
   * Example: version v2.1.0 looks for LandWard-2.1.0.jar; the first asset passing every check wins
   * and keeps the original version string.
   */
  static ReleaseAsset releaseAsset(final String body, final String version) {
    try {
      final JsonObject root = JsonParser.parseString(body).getAsJsonObject();
      if (!root.has("assets") || !root.get("assets").isJsonArray()) return null;
      final String numeric = version.replaceFirst("^[vV]", "");
      final String expected = "LandWard-" + numeric + ".jar";
      for (final JsonElement element : root.getAsJsonArray("assets")) {
        try {
          final JsonObject asset = element.getAsJsonObject();
          if (!expected.equals(asset.get("name").getAsString())) continue;
          final URI uri = URI.create(asset.get("browser_download_url").getAsString());
          final String path = "/" + UpdateChecker.REPOSITORY + "/releases/download/";
          // The URL must be https on github.com with no user info, port, query or fragment, and a
          // path naming this tag with or without v.
          if (!"https".equalsIgnoreCase(uri.getScheme())
                  || !"github.com".equalsIgnoreCase(uri.getHost())
                  || uri.getUserInfo() != null || uri.getPort() != -1
                  || uri.getQuery() != null || uri.getFragment() != null
                  || (!uri.getPath().equals(path + numeric + "/" + expected)
                  && !uri.getPath().equals(path + "v" + numeric + "/" + expected))) {
            continue;
          }
          final String digest = asset.get("digest").getAsString();
          final long size = asset.get("size").getAsLong();
          // The sha256: prefix is stripped so the stored checksum is bare hex.
          if (!digest.matches("sha256:[a-fA-F0-9]{64}") || size <= 0) continue;
          return new ReleaseAsset(version, expected, uri, size, digest.substring("sha256:".length()));
        } catch (final RuntimeException ignored) {
          // Ignore malformed or unrelated entries and continue searching.
        }
      }
      return null;
    } catch (final RuntimeException ignored) {
      return null;
    }
  }
}
