/*
 * Splits a list into pages of 45 entries and lays each page out above a control row, centering any
 * partly filled row.
 */
package io.github.jalvito.landward.gui;

public final class GuiGrid {
    private static final int ENTRIES_PER_PAGE = 45;

    private GuiGrid() {
    }

    public static int pages(int total) {
        if (total < 0) throw new IllegalArgumentException("Negative entry count");
        // Ceiling division with a floor of one page: 0 entries give 1 page and 46 give 2.
        return Math.max(1, (total + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
    }

    public static int page(int requested, int total) {
        // Clamps the request into range: page 5 of 46 entries becomes page 1.
        return Math.max(0, Math.min(requested, pages(total) - 1));
    }

    public static int start(int requested, int total) {
        return page(requested, total) * ENTRIES_PER_PAGE;
    }

    public static int count(int requested, int total) {
        // On the last page this is the remainder: page 1 of 46 entries holds 1.
        return Math.min(ENTRIES_PER_PAGE, total - start(requested, total));
    }

    public static int size(int count) {
        // Example: 10 entries need 2 entry rows plus the control row, so 27 slots; 0 entries still
        // get 18.
        if (count < 0 || count > ENTRIES_PER_PAGE) throw new IllegalArgumentException("Page entry count out of range");
        // Entry rows plus one control row, at least two rows
        return Math.max(18, (((count + 8) / 9) + 1) * 9);
    }

    public static int slot(int index, int count) {
        if (index < 0 || index >= count) throw new IllegalArgumentException("Invalid entry index");
        int row = index / 9;
        int entriesInRow = Math.min(9, count - row * 9);
        // Example: index 10 of 12 sits in row 1, which holds 3 entries, so the offset is 3 and the
        // slot is 13.
        return row * 9 + (9 - entriesInRow) / 2 + index % 9;
    }
}
