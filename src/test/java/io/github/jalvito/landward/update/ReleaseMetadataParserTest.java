/*
 * Checks that ReleaseMetadataParser.releaseAsset reads an asset's name, SHA-256 digest and size
 * from release JSON. It returns null when the asset's download URL belongs to another owner, or to
 * another host and scheme.
 */
package io.github.jalvito.landward.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ReleaseMetadataParserTest {
    /**
     * Sixty-four hex characters, the length of a hex SHA-256. The JSON carries it after a sha256:
     * prefix, which the parser drops.
     */
    private static final String DIGEST = "ab".repeat(32);

    /**
     * Builds a release tagged v1.2.0 with one asset. Only the download URL changes between cases.
     */
    private static String release(final String url) {
        return "{\"tag_name\":\"v1.2.0\",\"assets\":[{\"name\":\"LandWard-1.2.0.jar\",\"browser_download_url\":\""
                + url + "\",\"digest\":\"sha256:" + DIGEST + "\",\"size\":42}]}";
    }

    @Test
    void acceptsTheAssetOfTheRepositoryTheCheckerAsks() {
        final ReleaseAsset asset = ReleaseMetadataParser.releaseAsset(release(
                "https://github.com/example-maintainer/LandWard/releases/download/v1.2.0/LandWard-1.2.0.jar"), "v1.2.0");
        assertEquals("LandWard-1.2.0.jar", asset.name());
        assertEquals(DIGEST, asset.sha256());
        assertEquals(42, asset.size());
    }

    @Test
    void refusesAnAssetOutsideTheRepositorysReleaseDownloads() {
        assertNull(ReleaseMetadataParser.releaseAsset(release(
                "https://github.com/someone-else/LandWard/releases/download/v1.2.0/LandWard-1.2.0.jar"), "v1.2.0"));
        // Same path, but plain http on a loopback port, is refused too.
        assertNull(ReleaseMetadataParser.releaseAsset(release(
                "http://127.0.0.1:8080/example-maintainer/LandWard/releases/download/v1.2.0/LandWard-1.2.0.jar"), "v1.2.0"));
    }
}
