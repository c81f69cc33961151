package io.github.jalvito.landward.update;

/** Compares release versions such as v1.10.0 and 1.9.2 part by part as numbers. */
final class VersionComparator {
    private VersionComparator() {
    }

    /**
     * A leading v is ignored and a missing part counts as 0, so 1.2 equals v1.2.0. Only the
     * leading digits of a part count: 1.0.0-beta equals 1.0.0.
     */
    static boolean isNewer(final String latest, final String current) {
        final String[] latestParts = parts(latest);
        final String[] currentParts = parts(current);
        for (int index = 0; index < Math.max(latestParts.length, currentParts.length); index++) {
            final int difference = Long.compare(number(latestParts, index), number(currentParts, index));
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    private static String[] parts(final String version) {
        return version.trim().replaceFirst("^[vV]", "").split("\\.");
    }

    private static long number(final String[] parts, final int index) {
        final String digits = index < parts.length ? parts[index].replaceFirst("^(\\d{0,18}).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
