/*
 * Computes feature menu slots: environment entries fill two rows of five starting at column 2, and
 * list entries fill rows of nine with any partial row centered.
 */
package io.github.jalvito.landward.gui;

final class FeatureMenuLayout {
    private FeatureMenuLayout() {}

    static int environmentSlot(int index) {
        if (index < 0 || index >= 10) throw new IllegalArgumentException("Invalid environment index");
        // Example: index 7 is row 1, column 2 + 2, which gives slot 13.
        return (index / 5) * 9 + 2 + (index % 5);
    }

    static int listSlot(int index, int count) {
        if (count < 1 || count > 45 || index < 0 || index >= count) {
            throw new IllegalArgumentException("Invalid page index");
        }
        int row = index / 9;
        // Center a partially filled row
        int currentRowCount = Math.min(9, count - row * 9);
        return row * 9 + (9 - currentRowCount) / 2 + (index % 9);
    }
}
