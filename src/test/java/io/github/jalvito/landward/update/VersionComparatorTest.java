/*
 * Checks VersionComparator.isNewer: parts compare as numbers, so 1.10.0 beats 1.9.2, while a
 * leading v, a missing trailing zero or a -beta suffix don't make a release newer.
 */
package io.github.jalvito.landward.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {
    @Test
    void comparesPartsAsNumbers() {
        assertTrue(VersionComparator.isNewer("v1.10.0", "1.9.2"));
        assertFalse(VersionComparator.isNewer("1.9.2", "v1.10.0"));
    }

    @Test
    void sameReleaseIsNotNewer() {
        assertFalse(VersionComparator.isNewer("v1.2", "1.2.0"));
        assertFalse(VersionComparator.isNewer("1.0.0-beta", "1.0.0"));
    }
}
