/*
 * Immutable description of one downloadable release file and its expected checksum.
 */
package io.github.jalvito.landward.update;

import java.net.URI;

public record ReleaseAsset(String version, String name, URI downloadUri, long size, String sha256) {
}
